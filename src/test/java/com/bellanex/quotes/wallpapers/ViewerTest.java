/*
 * Runs one shared set of Robolectric checks against every photo viewer activity named in VIEWERS,
 * with the parameterized runner building one ViewerTest per name. The constructor resolves each
 * name to an Activity subclass in this package and cuts it down to the gallery key that
 * TestSupport uses to find that gallery's captions, assets and pages. Each test starts the viewer
 * through start(), which waits on TestSupport.settled before any view is read. It then drives
 * menus and the pager directly and reads the outcome from Robolectric shadows. Menus are built
 * fresh on every call, so no menu object carries over between steps.
 */
package com.bellanex.quotes.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs every photo viewer shares, run over each viewer class in the build. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ViewerTest {
    /**
     * Simple class names in this package; the one ending in _Content is handled differently by
     * several tests below.
     */
    private static final String[] VIEWERS = {
        "Gallery126542_Content",
        "Gallery176402",
        "Gallery176403",
        "Gallery176404",
        "Gallery176407",
        "Gallery176412",
        "Gallery176413",
        "Gallery176414",
        "Gallery176423",
        "Gallery176429",
        "Gallery176433",
        "Gallery176447",
        "Gallery176469",
        "Gallery176470",
        "Gallery176471",
        "Gallery176472",
        "Gallery176473",
        "Gallery176475",
        "Gallery176478",
        "Gallery176482",
        "Gallery176483",
        "Gallery176485",
        "Gallery176486",
        "Gallery176487",
        "Gallery176488",
        "Gallery176490",
        "Gallery176492",
        "Gallery176493",
        "Gallery176494",
        "Gallery176495",
        "Gallery176496",
        "Gallery176497",
        "Gallery176498",
        "Gallery176533",
        "Gallery176534",
        "Gallery176535",
        "Gallery176536",
        "Gallery176537",
        "Gallery176538",
        "Gallery176539",
        "Gallery176540",
        "Gallery176541",
        "Gallery176543",
        "Gallery176563",
        "Gallery176564",
        "Gallery176566",
        "Gallery176569",
        "Gallery176571",
        "Gallery176576",
        "Gallery176578",
    };

    /**
     * The name pattern labels each run with its viewer name, so a failure points at the class that
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> viewers() {
        // Each row holds exactly one element because the constructor takes a single String; the
        // order of VIEWERS sets the order of runs.
        List<Object[]> viewers = new ArrayList<>();
        for (String viewer : VIEWERS) {
            viewers.add(new Object[] {viewer});
        }
        return viewers;
    }

    private final Class<? extends Activity> viewerClass;
    private final String gallery;
    /**
     * Filled before every test, since it depends on gallery and is indexed by page position.
     */
    private String[] captions;

    public ViewerTest(String viewer) throws ClassNotFoundException {
        // Class.forName throws ClassNotFoundException if a listed name has no class, and
        // asSubclass throws ClassCastException if it is not an Activity; either one fails
        // construction.
        viewerClass = Class.forName(ViewerTest.class.getPackage().getName() + "." + viewer).asSubclass(Activity.class);
        // For example, "Gallery126542_Content" becomes "Gallery126542" and then "126542", while
        // "Gallery176402" becomes "176402".
        gallery = viewer.replace("_Content", "").substring("Gallery".length());
    }

    @Before
    public void readCaptions() {
        captions = TestSupport.galleryArray(gallery, "photo_captions");
    }

    @Test
    public void launcherListsTheViewerByItsTitleAndOpensIt() {
        if (viewerClass == Gallery126542_Content.class) {
            return; // It opens from the photo index, under the index's own title.
        }
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        // The title resource is looked up by its built name at runtime, so each gallery needs a
        // string named "Gallery" plus its key plus "_activity_title".
        String title = RuntimeEnvironment.getApplication().getString(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("Gallery" + gallery + "_activity_title", "string", dashboard.getPackageName()));
        // Scans every row, and only the first row whose item equals the title is clicked; if no
        // row matches, the loop ends and the error below is thrown.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                assertEquals(viewerClass.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
                return;
            }
        }
        throw new AssertionError("the launcher does not list " + title);
    }

    @Test
    public void pagesShowEachPhotoWithTitleAndCaption() throws Exception {
        Activity viewer = start().get();
        assertPageShows(viewer, 0);
        // The photo index's viewer starts with its captions off; the others show them.
        assertEquals(viewer instanceof Gallery126542_Content ? View.GONE : View.VISIBLE, caption(viewer, 0).getVisibility());
        // Needs at least two pages; the assertion that follows checks page 1 against captions[1].
        pager(viewer).setCurrentItem(1);
        assertPageShows(viewer, 1);
    }

    @Test
    public void captionsItemHidesAndShowsCaptionsAndRecreationKeepsIt() throws Exception {
        ActivityController<? extends Activity> controller = start();
        Activity viewer = controller.get();
        if (viewer instanceof Gallery126542_Content) {
            // The photo index's viewer offers no captions.
            assertNull(optionsMenu(viewer).findItem(R.id.captions));
            return;
        }
        // Three toggles go on, off, on, off, so captions are hidden going into the recreation.
        toggleCaptions(viewer);
        assertEquals(View.GONE, caption(viewer, 0).getVisibility());
        toggleCaptions(viewer);
        assertEquals(View.VISIBLE, caption(viewer, 0).getVisibility());
        toggleCaptions(viewer);

        // recreate() destroys the activity and builds a new one, so the settled new instance has
        // to be read, and the hidden state must survive it.
        viewer = TestSupport.settled(controller.recreate().get());
        assertEquals(View.GONE, caption(viewer, 0).getVisibility());
        // A page made after the recreation follows the kept choice, and the item turns it back on.
        pager(viewer).setCurrentItem(2);
        TestSupport.settled(viewer);
        assertEquals(View.GONE, caption(viewer, 2).getVisibility());
        toggleCaptions(viewer);
        assertEquals(View.VISIBLE, caption(viewer, 2).getVisibility());
    }

    @Test
    public void shareFromOptionsAndContextMenuStreamsThePageShown() throws Exception {
        Activity viewer = start().get();
        pager(viewer).setCurrentItem(1);
        TestSupport.settled(viewer);
        // Both share paths must stream this same provider URI for page 1's asset, not for page 0.
        Uri expected = Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath(1));

        viewer.onOptionsItemSelected(optionsMenu(viewer).findItem(R.id.share));
        assertEquals(expected, TestSupport.sharedStream(shadowOf(viewer).getNextStartedActivity()));

        // The context item is taken from the long press on the photo of the current page, which is
        // page 1 here.
        viewer.onContextItemSelected(contextItem(viewer, R.string.photo_context_menu_share));
        assertEquals(expected, TestSupport.sharedStream(shadowOf(viewer).getNextStartedActivity()));
    }

    @Test
    public void wallpaperCopiesThePageShownAndOffersIt() throws Exception {
        // Granted up front so the wallpaper item copies the file at once instead of stopping at
        // the permission request.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity viewer = start().get();
        pager(viewer).setCurrentItem(1);
        TestSupport.settled(viewer);

        // The first copy is expected as wallpaper.jpg, byte for byte equal to page 1's asset, and
        // the media store cursor must be closed afterwards.
        RoboCursor notFound = TestSupport.mediaStoreFinds(viewer);
        viewer.onOptionsItemSelected(optionsMenu(viewer).findItem(R.id.set_as_wallpaper));
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Death Quotes Wallpapers");
        assertArrayEquals(TestSupport.asset(assetPath(1)), Files.readAllBytes(new File(album, "wallpaper.jpg").toPath()));
        TestSupport.assertSetAsChooser(shadowOf(viewer).getNextStartedActivity());
        assertTrue(notFound.isClosed());

        // The second copy is expected under wallpaper1.jpg, and the chooser's inner intent must
        // point at the id 7 that this cursor returns.
        RoboCursor found = TestSupport.mediaStoreFinds(viewer, 7);
        viewer.onContextItemSelected(contextItem(viewer, R.string.photo_context_menu_wallpaper));
        assertTrue(new File(album, "wallpaper1.jpg").exists());
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        TestSupport.assertSetAsChooser(chooser);
        assertEquals("7", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getLastPathSegment());
        assertTrue(found.isClosed());
    }

    @Test
    public void wallpaperAsksForStoragePermissionAndGoesOnOnceGranted() throws Exception {
        // No permission is granted yet, so the wallpaper item has to ask for it.
        Activity viewer = start().get();
        viewer.onOptionsItemSelected(optionsMenu(viewer).findItem(R.id.set_as_wallpaper));
        ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
        // The same request code, 2, is passed back in onRequestPermissionsResult below.
        assertEquals(2, request.requestCode);
        // Robolectric records a permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(viewer).getNextStartedActivity().getAction());

        // Granted before the result is delivered, so that any permission check the viewer makes
        // while handling it succeeds.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        TestSupport.assertSetAsChooser(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void withNoSetAsActivityTheWallpaperIsSetDirectlyAndToasted() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity viewer = start().get();
        // A change made elsewhere shows no toast.
        viewer.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // Runs the queued broadcast delivery before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(application);
        // There is no system wallpaper yet, so a non-null file afterwards shows that this viewer
        // set it.
        assertNull(wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM));
        // Makes starting an intent that no activity resolves fail as it would on a device, leaving
        // the viewer without a set-as activity.
        shadowOf(application).checkActivities(true);
        viewer.onOptionsItemSelected(optionsMenu(viewer).findItem(R.id.set_as_wallpaper));
        assertNotNull(wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM));
        // After the viewer's own change, the same broadcast must now bring up the success toast.
        viewer.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(viewer.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    /**
     * setup() runs the lifecycle up to a resumed, visible activity; settled then waits before the
     * controller is returned.
     */
    private ActivityController<? extends Activity> start() throws InterruptedException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(viewerClass).setup();
        TestSupport.settled(controller.get());
        return controller;
    }

    private String assetPath(int position) {
        return TestSupport.assetPath(gallery, position);
    }

    private static ViewPager pager(Activity viewer) {
        return viewer.findViewById(R.id.pager);
    }

    private View caption(Activity viewer, int position) {
        // Runs main-looper tasks due within one second of simulated time, so posted page creation
        // and visibility changes land before the view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return TestSupport.page(viewer, gallery, position).findViewById(R.id.photo_caption);
    }

    private void assertPageShows(Activity viewer, int position) throws InterruptedException {
        // TestSupport checks the page and returns it; position must lie within captions.
        View page = TestSupport.assertPageShows(viewer, gallery, position);
        assertEquals(captions[position], ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
    }

    private static void toggleCaptions(Activity viewer) {
        viewer.onOptionsItemSelected(optionsMenu(viewer).findItem(R.id.captions));
    }

    private static Menu optionsMenu(Activity viewer) {
        // A new RoboMenu on each call means every lookup sees the menu as the viewer builds it in
        // its current state.
        RoboMenu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The entry of the page shown's context menu, as a long press on its photo builds it. */
    private MenuItem contextItem(Activity viewer, int titleResId) {
        // Uses the pager's current item, so callers have to set and settle the pager first.
        View photo = TestSupport.page(viewer, gallery, pager(viewer).getCurrentItem()).findViewById(R.id.photo);
        return TestSupport.contextItem(photo, titleResId);
    }
}
