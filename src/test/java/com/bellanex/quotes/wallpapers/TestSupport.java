package com.bellanex.quotes.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

final class TestSupport {

    /** Runs the main looper until the condition holds, while Glide decodes on its own threads. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A ten-second cap, polling every 20 ms; the final assert fails the test on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Glide delivers its results as work posted to the main looper, so the looper has to
            // be run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits until every image the activity asked for is on its view (ImageCallback clears the
     * tag), so that no Glide load outlives the test: the next test's looper would drop it.
     */
    static <T extends Activity> T settled(T activity) throws InterruptedException {
        idleUntil(() -> pendingImages(activity.getWindow().getDecorView()) == 0);
        return activity;
    }

    private static int pendingImages(View view) {
        // An ImageView with a tag is still waiting for its image; ImageCallback or a cache hit
        // clears the tag.
        int pending = (view instanceof ImageView) && (view.getTag() != null) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pending += pendingImages(((ViewGroup) view).getChildAt(i));
            }
        }
        return pending;
    }

    static String[] galleryArray(String gallery, String kind) {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Arrays are named Gallery<id>_<kind>, as in Gallery126542_photo_titles; for a name that
        // is not there getIdentifier gives 0 and getStringArray then throws.
        return resources.getStringArray(resources.getIdentifier("Gallery" + gallery + "_" + kind, "array",
                RuntimeEnvironment.getApplication().getPackageName()));
    }

    static String assetPath(String gallery, int position) {
        return "Gallery" + gallery + "/gallery_736234_498785_" + gallery + "/" + galleryArray(gallery, "photo_files")[position];
    }

    /** The viewer's page that holds the photo at that position, found by its title. */
    static View page(Activity viewer, String gallery, int position) {
        String title = galleryArray(gallery, "photo_titles")[position];
        ViewGroup pager = viewer.findViewById(R.id.pager);
        // Matched by title, because the pager's children are in no set order and only pages near
        // the current one exist.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView pageTitle = pager.getChildAt(i).findViewById(R.id.photo_title);
            if (title.contentEquals(pageTitle.getText())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page titled " + title);
    }

    /** The viewer is on that page, which shows its title and, once loaded, its own photo. */
    static View assertPageShows(Activity viewer, String gallery, int position) throws InterruptedException {
        settled(viewer);
        assertEquals(position, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        View page = page(viewer, gallery, position);
        ImageView photo = page.findViewById(R.id.photo);
        assertNotNull(photo.getDrawable());
        // The very same object, not just an equal one: the view must show the drawable the cache
        // holds.
        assertSame(ImageCache.getInstance(viewer).load(assetPath(gallery, position), null), photo.getDrawable());
        return page;
    }

    static byte[] asset(String path) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return readAll(in);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 only at the end of the stream; shorter reads are appended as they come.
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Builds the view's context menu and picks the entry with that title. */
    static MenuItem contextItem(View view, int titleResId) {
        // Builds the menu as a long press would, with no touch event needed.
        ContextMenu menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        String title = view.getContext().getString(titleResId);
        for (int i = 0; i < menu.size(); i++) {
            // Matched by title text, so the title string must be unique within the menu.
            if (menu.getItem(i).getTitle().equals(title)) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** The stream of the ACTION_SEND that a share chooser wraps. */
    static Uri sharedStream(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** The "set as" chooser wraps ATTACH_DATA on the copy's MediaStore row. */
    static void assertSetAsChooser(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // Only the prefix is checked, since the row id varies.
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    /** The context's next MediaStore lookups find that _id, or nothing, in a cursor the test can check. */
    static RoboCursor mediaStoreFinds(Context context, Object... id) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media._ID));
        // No id gives an empty cursor, meaning the lookup finds no row.
        cursor.setResults(id.length == 0 ? new Object[0][] : new Object[][] {id});
        // Only queries on the external images URI get this cursor.
        shadowOf(context.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor);
        return cursor;
    }
}
