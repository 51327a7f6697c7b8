package com.bellanex.quotes.wallpapers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class PhotoViewPager extends ViewPager {

    /** The view in use on the page shown; the screens clear it when another page is selected. */
    View activeView;

    /**
     * Only the constructor for layout inflation exists, so the pager has to be declared in XML.
     */
    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
