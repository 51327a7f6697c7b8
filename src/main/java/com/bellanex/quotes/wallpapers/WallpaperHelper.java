package com.bellanex.quotes.wallpapers;

import android.app.Activity;
import android.content.Intent;

public final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /**
     * Consulted only below Gingerbread: those devices take the asset stream directly.
     */
    public static boolean useChooser() {
        return false;
    }

    /**
     * The app ships no wallpaper setter of its own, and a device that takes no "set as" chooser has
     * no picker to offer either, so the screens set the stream directly.
     */
    public static boolean hasFallback() {
        return false;
    }

    /**
     * Leaves the choice to whatever app handles ACTION_SET_WALLPAPER; no photo is passed with it.
     */
    public static void openFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
