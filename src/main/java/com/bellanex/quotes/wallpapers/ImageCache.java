package com.bellanex.quotes.wallpapers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.LruCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Loads asset images through Glide and keeps the loaded drawables in memory, one cache for the
 * application.
 */
public class ImageCache {
    /**
     * One instance for the process; it is rebuilt whenever a different application context
     * arrives.
     */
    private static ImageCache instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> drawables;

    private ImageCache(Context context) {
        this.context = context;
        // Sized in kilobytes: an eighth of what the VM may use.
        drawables = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Must be in kilobytes like the maximum size. With 256 MB for the VM the limit is
                // 262144 / 8 = 32768 KB; a 1080×1920 ARGB_8888 bitmap is 8294400 bytes, 8100 KB,
                // so about four fit.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageCache getInstance(Context context) {
        // Keeping the application context, not the activity, stops the singleton holding a
        // finished screen.
        final Context application = context.getApplicationContext();
        // Reference comparison: a different Application object drops the old cache with everything
        // in it.
        if ((instance == null) || (instance.context != application)) {
            instance = new ImageCache(application);
        }
        return instance;
    }

    /**
     * Returns the cached drawable of the asset, or null after starting its load; the callback then
     * gets the drawable on the main thread.
     */
    public BitmapDrawable load(final String assetPath, final ImageCallback callback) {
        final BitmapDrawable cached = drawables.get(assetPath);
        if (cached != null) {
            return cached;
        }
        Glide.with(context).load(Uri.parse("file:///android_asset/" + assetPath)).asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                        final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                        // Cached even without a callback, so the next load of the same path
                        // returns at once.
                        drawables.put(assetPath, drawable);
                        if (callback != null) {
                            callback.onImageLoaded(drawable);
                        }
                    }
                });
        // Null means pending; two calls before the first load ends start two loads.
        return null;
    }
}
