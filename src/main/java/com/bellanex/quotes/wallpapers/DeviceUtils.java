package com.bellanex.quotes.wallpapers;

import android.os.Build;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Amazon's Fire devices give apps no access to the wallpaper, so the screens drop every
     * wallpaper action there.
     */
    public static boolean isWallpaperRestricted() {
        // Case-insensitive, and a null manufacturer gives false.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
