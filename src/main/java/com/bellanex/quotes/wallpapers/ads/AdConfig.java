package com.bellanex.quotes.wallpapers.ads;

/**
 * Ad placement values passed to AdLoader.
 */
public final class AdConfig {

    /** The ad placement of the content screens. */
    public static final int CONTENT = 1;

    private AdConfig() {
    }
}
