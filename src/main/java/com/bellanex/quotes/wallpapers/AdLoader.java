package com.bellanex.quotes.wallpapers;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it serves no ad and collapses the ad
 * container so the content takes its room.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, int placement) {
        // A null layout is allowed and leaves nothing to hide; otherwise the container always
        // collapses to GONE.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
