package com.bellanex.quotes.wallpapers;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Prefers ARGB_8888 decoding: full colour and alpha at 4 bytes per pixel.
 */
public class GlideConfiguration implements GlideModule {
	@Override
	public final void a(final GlideBuilder glideBuilder) {
		glideBuilder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
