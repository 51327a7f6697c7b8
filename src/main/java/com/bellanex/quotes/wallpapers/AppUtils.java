/*
 * Returns the content-screen ad placement from AdConfig, whatever context is passed in.
 */
package com.bellanex.quotes.wallpapers;

import android.content.Context;

import com.bellanex.quotes.wallpapers.ads.AdConfig;

public final class AppUtils {

    private AppUtils() {
    }

    public static int getAdPlacement(Context context) {
        return AdConfig.CONTENT;
    }
}
