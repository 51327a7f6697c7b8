/*
 * Each page keeps its asset path, title, caption and caption visibility in its arguments bundle,
 * so a page the fragment manager rebuilds can lay itself out again. The image cache is held only
 * in a field and is refetched from the application-wide instance when it is missing. onCreateView
 * tags the photo with its path before asking the cache. The drawable then goes on either at once
 * or later through ImageCallback, and the tag is cleared in both cases. Caption changes are
 * written to the arguments first and reach the views only while a view exists.
 */
package com.bellanex.quotes.wallpapers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a photo viewer: the photo with its title and caption.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";
    /**
     * Length of each caption fade, in milliseconds.
     */
    private static final long FADE_MILLIS = 200;

    private ImageCache imageCache;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
            boolean captionsVisible, ImageCache cache) {
        final PhotoViewerFragment fragment = new PhotoViewerFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        // Kept out of the arguments bundle, so a page recreated from saved state starts with this
        // field null.
        fragment.imageCache = cache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final View page = inflater.inflate(R.layout.photo_viewer_page, container, false);
        final String assetPath = args.getString(ARG_ASSET_PATH);
        final ImageView photo = (ImageView) page.findViewById(R.id.photo);
        ((TextView) page.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) page.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        if (imageCache == null) {
            // A page the fragment manager recreated has lost the screen's cache.
            imageCache = ImageCache.getInstance(getActivity());
        }
        // A long press on the photo opens the screen's context menu.
        getActivity().registerForContextMenu(photo);
        // The tag is set before the load because, on a cache miss, ImageCallback applies the
        // drawable only while the tag still equals this path; a view tagged with another path
        // since then ignores the late result.
        photo.setTag(assetPath);
        final BitmapDrawable cached = imageCache.load(assetPath, new ImageCallback(photo, assetPath));
        if (cached != null) {
            photo.setImageDrawable(cached);
            // Clearing the tag marks the image as on its view, the same state ImageCallback leaves
            // after a load that finished later.
            photo.setTag(null);
        }
        // No animation here, so a new page starts in its final state, with both alpha and
        // visibility set.
        showCaptions(page, args.getBoolean(ARG_CAPTIONS_VISIBLE), false);
        return page;
    }

    /**
     * Shows or hides the title and caption, at once or with a short fade. The choice is kept in
     * the arguments, so the page keeps it when it is recreated.
     */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        // Written before the view check, so a page whose view does not exist yet still opens in
        // the new state.
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        if (getView() != null) {
            showCaptions(getView(), visible, animate);
        }
    }

    private static void showCaptions(View page, boolean visible, boolean animate) {
        fade(page.findViewById(R.id.photo_title), visible, animate);
        fade(page.findViewById(R.id.photo_caption), visible, animate);
    }

    private static void fade(final View view, final boolean visible, boolean animate) {
        // Stops any fade still running, so the rest of it cannot overwrite the alpha set below.
        view.animate().cancel();
        if (!animate) {
            view.setAlpha(visible ? 1f : 0f);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }
        // Made visible before fading in either direction, since a GONE view would not show a
        // fade-in.
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(visible ? 1f : 0f).setDuration(FADE_MILLIS).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility is set only once the fade ends, so a fading-out view stays visible
                // until its alpha reaches zero and only then gives up its layout space.
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }
}
