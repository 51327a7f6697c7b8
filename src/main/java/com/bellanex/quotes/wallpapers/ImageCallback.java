package com.bellanex.quotes.wallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts a loaded image on its view unless the view has been given another path since.
 */
public class ImageCallback {
    private final ImageView view;
    private final String assetPath;

    public ImageCallback(ImageView view, String assetPath) {
        this.view = view;
        this.assetPath = assetPath;
    }

    public void onImageLoaded(BitmapDrawable drawable) {
        // The tag holds the path still awaited; a view since given another path, or a null tag,
        // ignores this image.
        if (assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            // A cleared tag marks the view as done; TestSupport counts tagged ImageViews as still
            // loading.
            view.setTag(null);
        }
    }
}
