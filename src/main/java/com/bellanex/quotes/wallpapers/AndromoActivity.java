package com.bellanex.quotes.wallpapers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: applies the screen's detail overrides to the theme, sets its content and
 * sets up the action bar from the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The screens keep no background image, so the base picks the unpinned plain overrides; detail
     * screens swap it for the pinned one.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView, so every view inflated afterwards sees
        // the overridden theme attributes.
        getTheme().applyStyle(getDetailOverridesResId(), true);
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar is only hidden, so the up flag below is still set on it.
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply finishes this screen and returns to whatever started it; no parent task is
        // built.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A screen can go up to its parent when the launcher lists it among its screens.
     */
    public static class ParentResolver {
        /**
         * True only when the activity's own class name is in the array its
         * getParentClassNamesArray returns.
         */
        public boolean isParentReachable(Activity activity, String theme) {
            return (activity instanceof AndromoActivity) && Arrays.asList(
                    ((AndromoActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }
}
