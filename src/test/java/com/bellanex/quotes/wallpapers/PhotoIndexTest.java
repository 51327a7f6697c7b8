/*
 * Drives the gallery screens under Robolectric: the launcher, the photo index Gallery126542, its
 * viewer Gallery126542_Content, and the asset provider that shares photos. Screens are waited on
 * through TestSupport.settled until every requested image is on its view, so no Glide load runs
 * past the end of a test. Context-menu actions are picked through TestSupport.contextItem, which
 * builds the menu a long press would. Started intents are read back from the shadow activity one
 * at a time, in the order they were issued.
 */
package com.bellanex.quotes.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoIndexTest {
    /**
     * The asset behind index position 1; the share and wallpaper tests compare their output with
     * its bytes.
     */
    static final String PHOTO_2 = "Gallery126542/gallery_736234_498785_126542/photo2.jpg";

    @Test
    public void launcherListsTheIndexAndOpensIt() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        // Row 0 shows the label from the manifest entry of the first class in the launcher array.
        assertEquals("All Photos", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        // Compared by class name, because performItemClick only records the started intent and
        // nothing is actually launched.
        assertEquals(Gallery126542.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void indexShowsAThumbnailPerPhotoThroughGlideConfiguration() throws Exception {
        RecyclerView recycler = startIndex().findViewById(R.id.recycler);
        // One item for each photo in the gallery.
        assertEquals(3, recycler.getAdapter().getItemCount());
        ImageView thumbnail = recycler.getChildAt(2).findViewById(R.id.thumbnail);
        // Glide decodes JPEGs as RGB_565 unless GlideConfiguration is applied.
        assertEquals(Bitmap.Config.ARGB_8888, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getConfig());
    }

    @Test
    public void tapOpensTheViewerAtThatPhoto() throws Exception {
        Gallery126542 index = startIndex();
        RecyclerView recycler = index.findViewById(R.id.recycler);
        // Clicks the second thumbnail, which should pass its position as index_position.
        recycler.getChildAt(1).performClick();
        Intent open = shadowOf(index).getNextStartedActivity();
        assertEquals(Gallery126542_Content.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("index_position", -1));
        // Starting the viewer from the recorded intent checks the receiving side: page 1 is
        // current, shows its title, and holds the drawable the cache returns for that path.
        TestSupport.assertPageShows(Robolectric.buildActivity(Gallery126542_Content.class, open).setup().get(), "126542", 1);
    }

    @Test
    public void viewerOnARestrictedDeviceOffersNoWallpaper() throws Exception {
        // The manufacturer that DeviceUtils.isWallpaperRestricted matches.
        ShadowBuild.setManufacturer("Amazon");
        // Settled before the menu is built, so no image load is still running when the test ends.
        Gallery126542_Content viewer = TestSupport.settled(Robolectric.buildActivity(Gallery126542_Content.class).setup().get());
        RoboMenu menu = new RoboMenu(viewer);
        // Called directly on a fresh RoboMenu, so only the items the activity adds are present.
        viewer.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.set_as_wallpaper));
        assertNotNull(menu.findItem(R.id.share));
    }

    @Test
    public void contextMenuShareServesThePhotoThroughTheProvider() throws Exception {
        Gallery126542 index = startIndex();
        // Position 1 selects PHOTO_2; true means the screen consumed the item.
        assertTrue(index.onContextItemSelected(contextItem(index, 1, R.string.photo_context_menu_share)));
        Uri stream = TestSupport.sharedStream(shadowOf(index).getNextStartedActivity());
        // The authority is the provider's class name and the path is the asset path; openAssetFile
        // strips the leading slash.
        assertEquals("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + PHOTO_2, stream.toString());
        // Answered by FileAssetProvider.getType.
        assertEquals("image/jpeg", index.getContentResolver().getType(stream));
        try (InputStream in = index.getContentResolver().openInputStream(stream)) {
            // The bytes read through the provider must equal the packaged asset.
            assertArrayEquals(TestSupport.asset(PHOTO_2), TestSupport.readAll(in));
        }
        try {
            // A path with no asset behind it must surface as FileNotFoundException from
            // openAssetFile.
            index.getContentResolver().openInputStream(Uri.parse(stream + ".missing"));
            // Reached only if the open succeeded.
            throw new AssertionError("a missing asset was served");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void screensTheLauncherListsGoUpAndTheViewerDoesNot() throws Exception {
        Gallery126542 index = startIndex();
        // Checks the DISPLAY_HOME_AS_UP bit, which the base onCreate sets from isParentReachable.
        assertTrue((index.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The home item reaches AndromoActivity.onOptionsItemSelected, which finishes the screen
        // rather than starting another one.
        index.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(index.isFinishing());

        Gallery126542_Content viewer = TestSupport.settled(Robolectric.buildActivity(Gallery126542_Content.class).setup().get());
        // The bit is clear, so isParentReachable returned false for the viewer.
        assertEquals(0, viewer.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void wallpaperWithPermissionCopiesThePhotoAndOffersIt() throws Exception {
        // Granted before the index starts, so the wallpaper action finds the permission already
        // held.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery126542 index = startIndex();
        // Folder where the copies are expected to appear.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Death Quotes Wallpapers");

        // No id is passed, so the MediaStore lookup finds nothing; the cursor is kept so the test
        // can check that it gets closed.
        RoboCursor notFound = TestSupport.mediaStoreFinds(index);
        index.onContextItemSelected(contextItem(index, 1, R.string.photo_context_menu_wallpaper));
        // The first copy is named wallpaper.jpg and must match the asset byte for byte.
        assertArrayEquals(TestSupport.asset(PHOTO_2), Files.readAllBytes(new File(album, "wallpaper.jpg").toPath()));
        TestSupport.assertSetAsChooser(shadowOf(index).getNextStartedActivity());
        // The code that ran the empty lookup must close its cursor.
        assertTrue(notFound.isClosed());

        // A second request while wallpaper.jpg already exists.
        index.onContextItemSelected(contextItem(index, 1, R.string.photo_context_menu_wallpaper));
        // A taken name gets a number appended: wallpaper.jpg first, then wallpaper1.jpg.
        assertTrue(new File(album, "wallpaper1.jpg").exists());
        TestSupport.assertSetAsChooser(shadowOf(index).getNextStartedActivity());
    }

    @Test
    public void wallpaperWithoutPermissionAsksAndGoesOnOnceGranted() throws Exception {
        Gallery126542 index = startIndex();
        ShadowActivity shadow = shadowOf(index);
        // No permission is granted in this test, so the wallpaper entry must ask for it.
        index.onContextItemSelected(contextItem(index, 0, R.string.photo_context_menu_wallpaper));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The request code the screen uses for this permission; the result delivered below must
        // carry the same code.
        assertEquals(2, request.requestCode);
        // Robolectric records the permission request as a started activity with this action, so it
        // is consumed here before checking that nothing else was started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        // No chooser yet: the copy waits for the grant.
        assertNull(shadow.getNextStartedActivity());

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A granted result with the same code resumes the waiting wallpaper action.
        index.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        TestSupport.assertSetAsChooser(shadow.getNextStartedActivity());
    }

    @Test
    public void wallpaperRationaleDialogAsksOnOk() throws Exception {
        Gallery126542 index = startIndex();
        // With the rationale flag set, the screen explains first instead of requesting straight
        // away.
        shadowOf(index.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        index.onContextItemSelected(contextItem(index, 0, R.string.photo_context_menu_wallpaper));
        // No request yet, because the dialog comes first.
        assertNull(shadowOf(index).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button handlers are posted through a Handler, so the looper must run before the
        // request appears.
        shadowOf(Looper.getMainLooper()).idle();
        // OK leads to the same request code as the direct path.
        assertEquals(2, shadowOf(index).getLastRequestedPermission().requestCode);
    }

    private static Gallery126542 startIndex() throws InterruptedException {
        // Settled so that every thumbnail has loaded before a test inspects or long-presses items.
        return TestSupport.settled(Robolectric.buildActivity(Gallery126542.class).setup().get());
    }

    /** The entry of the photo's context menu, as a long press builds it. */
    private static MenuItem contextItem(Gallery126542 index, int position, int titleResId) {
        RecyclerView recycler = index.findViewById(R.id.recycler);
        // The child view at that position stands in for the long-pressed item.
        return TestSupport.contextItem(recycler.getChildAt(position), titleResId);
    }
}
