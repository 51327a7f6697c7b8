/*
 * An Android activity that pages through photos bundled as app assets, whose file names, titles
 * and captions come from three parallel string-array resources. PhotoPagerAdapter builds one
 * PhotoViewerFragment per file entry and keeps weak references to the fragments it hands out, so
 * the activity can push the shared captionState to live pages on scroll, on selection and on the
 * captions menu toggle. Sharing sends a content Uri for the asset through a chooser. Setting a
 * wallpaper first checks the storage permission, then either streams the asset straight into
 * WallpaperManager or copies it to the public pictures folder and offers it through an
 * ACTION_ATTACH_DATA chooser. A receiver registered in onCreate and unregistered in onDestroy
 * shows the success message only while a direct set is pending.
 */
package com.bellanex.quotes.wallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bellanex.quotes.wallpapers.ads.AdConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the pager's page listener in onCreate, so every scroll and selection goes
 * through refreshFragment with the current captionState.
 */
public class Gallery176486 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    // used to decide whether the parent activity is reachable
    private static ParentResolver parentResolver = new ParentResolver();

    // view pager
    PhotoViewPager pager;
    /**
     * Created in onCreate before it is attached to the pager; refreshFragment and the captions
     * loop read its count and fragment cache, so neither may run before onCreate.
     */
    PhotoPagerAdapter pagerAdapter;
    int selectedIndex = -1;

    // when set, the pager starts at the position passed in the intent extras
    private boolean restorePosition = false;

    // wallpaper support, disabled on devices that don't allow it
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    /**
     * Set to 2 in setWallpaperWithPermission before any permission request, and
     * onRequestPermissionsResult matches the literal 2, so the two values must stay equal.
     */
    private int permissionRequestCode;

    // share support
    private boolean shareEnabled = true;

    // caption support
    private boolean captionsEnabled = true;
    /**
     * Java runs field initializers in textual order, so captionsEnabled is already true here and
     * captions start visible unless a saved state says otherwise.
     */
    private boolean captionState = captionsEnabled;
    /**
     * Stays null until onCreate; fragments receive it in getItem, which the pager only calls after
     * the adapter is set in onCreate.
     */
    private ImageCache imageCache = null;

    // receives broadcast messages when the wallpaper is changed
    private final BroadcastReceiver wallpaperReceiver = new WallpaperResultReceiver();

    /**
     * Raised only just before a direct WallpaperManager.setStream call; the chooser path never
     * raises it, so the receiver shows no toast for wallpapers set through another app.
     */
    private boolean wallpaperPending = false;
    /**
     * Non-static inner class, so it reads and clears the activity's wallpaperPending flag
     * directly.
     */
    private final class WallpaperResultReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                // show message telling user it was set successfully
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared after the first broadcast so a later WALLPAPER_CHANGED broadcast, for
                // example from another app, does not repeat the message.
                wallpaperPending = false;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The pager calls this many times during a drag, with position being the page on the left of
     * the visible pair; refreshing position and position + 1 covers both pages that can be partly
     * on screen, and position + 1 past the last page is dropped by the bounds check in
     * refreshFragment.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // refresh the current page and the one after it
        refreshFragment(position, captionState, false);
        refreshFragment(position + 1, captionState, false);
    }

    /**
     * Applies the caption state to the newly selected page without animation so it matches pages
     * that were changed while it was offscreen.
     */
    @Override
    public void onPageSelected(int position) {
        // reset the pager's page state before refreshing
        pager.activeView = null;

        // make sure captions displayed or not
        refreshFragment(position, captionState, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176486_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps each unpinned detail style from the base class to its pinned counterpart, so for
        // example UnpinnedNoImage becomes PinnedNoImage; any other style id is returned unchanged.
        int result = super.getDetailOverridesResId();
        if(result == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if(result == R.style.DetailOverrides_UnpinnedNoImage)
            result = R.style.DetailOverrides_PinnedNoImage;
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The current pager index is used for every action below, not the view the menu was opened
        // on.
        int pos = this.pager.getCurrentItem();
        // if in an unresolved state don't handle any context menus
        if(pos == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Group ids match the ones onCreateContextMenu gives its items: 1 for wallpaper and 3 for
        // share; group 2 is consumed without any action.
        switch(menuItem.getGroupId())
        {
            case 1:
                // set as wallpaper
                if(wallpaperEnabled)
                    setWallpaperWithPermission();
                // Returns true even when wallpaper support is off, so the selection is treated as
                // handled and not passed on.
                return true;
            case 2:
                // not used
                return true;
            case 3:
                // share
                if(shareEnabled) {
                    // Null when the position has no file name in the photo array, in which case
                    // nothing is started.
                    Intent intent = createShareIntent(pos);
                    if(intent != null)
                        startActivity(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must run before findViewById below, which needs the photo_main layout that
        // setContentView() supplies.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176486_activity_title);
        // A saved bundle wins over the default; a bundle without the key yields true, the same as
        // the default.
        captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

        // image cache handed to the photo fragments
        imageCache = ImageCache.getInstance(this);

        // register for wallpaper broadcast notifications
        IntentFilter wallpaperFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Paired with unregisterReceiver in onDestroy; removing either side leaks the receiver or
        // unregisters one that was never registered.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        // FragmentStatePagerAdapter keeps only nearby fragments alive and saves the state of the
        // rest, which is why instantiateItem and destroyItem keep the weak-reference cache in
        // step.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // instantiate the main content area
        pager = findViewById(R.id.pager);

        // the page margin defaults to 0, need to add margins as desired
        float pageMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics());
        // Converts 16 dp to pixels for the current density, so at a density of 2.0 the gap between
        // pages is 32 px; the cast drops any fraction.
        pager.setPageMargin((int) pageMargin);

        pager.setAdapter(pagerAdapter);

        // set a listener
        pager.setOnPageChangeListener(this);

        // start at the position passed in the intent extras
        if(this.restorePosition) {
            // -1 marks a missing extra, so the pager keeps its default first page unless
            // index_position is supplied.
            int position = -1;
            Bundle b = this.getIntent().getExtras();
            if (b != null)
                position = b.getInt("index_position", -1);

            // Jumps without a scroll animation so the first frame already shows the requested
            // photo.
            if (position != -1)
                pager.setCurrentItem(position, false);
        }

        // make sure the ad gets loaded
        LinearLayout container = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same container.
        AdLoader.loadAd(this, container, AdConfig.CONTENT);

    }

    /**
     * On creating the context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Items are added by group id only, since onContextItemSelected switches on the group and
        // ignores item ids.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Group 1 is wallpaper; when wallpaper support is off on this device no item is added.
        if (wallpaperEnabled)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

        // Group 3 is share.
        if (shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        // Items for disabled features are removed after inflation, so the XML can list all
        // options.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // based on the availability of a specific feature ensure that the menu is enabled/disabled
        if(menu != null) {
            if (!captionsEnabled)
                menu.removeItem(R.id.captions);

            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);

        }

        if(shareEnabled) {
            // Added in code rather than XML so it appears only while sharing is on; its id
            // R.id.share is what onOptionsItemSelected handles.
            final MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        // Pass through to super
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, container, AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Unregisters after super.onDestroy, matching the registration made in onCreate.
        super.onDestroy();
        // unregister from wallpaper broadcast notifications
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Unlike the context menu, this path does not check wallpaperEnabled here;
            // setPhotoAsWallpaper checks it before doing any work.
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            case R.id.share: {
                Intent intent = createShareIntent(pager.getCurrentItem());
                if(intent != null)
                    startActivity(intent);
                return true;
            }
            case R.id.captions:
                // Only the visible page animates the change; every other page still held by the
                // adapter is updated silently below.
                captionState = !captionState;
                int currentItem = pager.getCurrentItem();
                refreshFragment(currentItem, captionState, true);

                // update the other cached pages without animation
                for(int position = 0; position < pagerAdapter.getCount(); position++) {
                    Fragment cached = null;
                    // The reference may be missing for pages never created, or emptied by
                    // destroyItem or garbage collection; both cases leave cached null and are
                    // skipped.
                    WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(position);
                    if(reference != null)
                        cached = reference.get();
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if(position != currentItem && fragment != null)
                        fragment.setCaptionsVisible(captionState, false);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Gets permissions result callback method
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // 2 is the code set by setWallpaperWithPermission; other codes fall through to the base
        // class.
        switch (requestCode) {
            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the page that is current when the answer arrives, which can differ from
                    // the page shown when the user asked to set the wallpaper.
                    setPhotoAsWallpaper(pager.getCurrentItem());
                }

                // Returns without calling super, so the base class never sees this request code.
                return;
            }

        }
        // Super on request permissions result
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Repeats the restore from onCreate so captionState is correct even if the base class
        // reads it during restore; a missing key gives true.
        if(state != null)
            captionState = state.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved under the same key that onCreate and onRestoreInstanceState read.
        if(state != null)
            state.putBoolean("CaptionState", captionState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must contain views with ids pager and contentAdLayout, which onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.photo_main);
    }

    /**
     * Ignores positions outside 0 to getCount() - 1, so with five photos a call for position 5
     * from onPageScrolled on the last page does nothing; instantiateItem returns the fragment the
     * adapter already holds for the position or creates one through getItem.
     */
    private void refreshFragment(int position, boolean captionState, boolean hasAnimation) {

        if(position >= 0) {
            if(position < pagerAdapter.getCount()) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
                if(fragment != null)
                    fragment.setCaptionsVisible(captionState, hasAnimation);
            }
        }
    }

    /**
     * Returns the asset path of the photo at the given position, or an empty string
     */
    private String getPhotoAssetPath(int position) {
        // Read on every call; the same array drives the page count and getItem, so positions line
        // up across all three.
        String[] photoFiles = getResources().getStringArray(R.array.Gallery176486_photo_files);
        // Out-of-range positions and blank entries both yield the empty string, which callers
        // treat as no photo.
        if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
            // For an entry a.jpg the result is that file under the gallery's asset folder, the
            // same path getItem passes to the fragment.
            return "Gallery176486/gallery_736234_498785_176486/" + photoFiles[position];
        }
        return "";
    }

    /**
     * Builds a chooser for sharing the photo at the given position
     */
    private Intent createShareIntent(int position) {
        // Returns null when sharing is off or the position has no photo; callers check for null
        // before starting it.
        if (shareEnabled) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                // The stream Uri points at the app's asset provider with the asset path appended,
                // so receiving apps read the photo through that provider.
                intent.putExtra(Intent.EXTRA_STREAM,
                        Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath));
            } else {
                intent = null;
            }
            if (intent != null) {
                // Wrapping in a chooser makes the system ask which app to use each time.
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Returns a file Uri in the given directory whose file name is not taken yet
     */
    private static String getUniqueFileUri(String directory, String baseName, String extension) {
        // Adds a counter before the extension until the name is free: with wallpaper and .jpg it
        // tries wallpaper.jpg, then wallpaper1.jpg, wallpaper2.jpg and so on.
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        int counter = 0;
        while (file.exists()) {
            counter++;
            fileName = baseName + counter + extension;
            file = new File(directory, fileName);
        }
        // Returns a file scheme string, which copyPhotoToPictures parses back into a Uri and a
        // File.
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Copies the photo asset into the public pictures folder and returns its file Uri
     */
    private Uri copyPhotoToPictures(int position, boolean asWallpaper) {
        // Returns null when the position has no photo; otherwise returns the target Uri even if
        // the copy below fails.
        String assetPath = getPhotoAssetPath(position);
        File destination = null;
        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // The extension keeps its dot, so sunset.png gives .png.
                String extension = fileName.substring(fileName.lastIndexOf("."));
                // For wallpapers the base name becomes wallpaper while the original extension is
                // kept, so repeated sets create wallpaper.png, wallpaper1.png and so on.
                if (asWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }
                File directory;
                // From API 8 the shared pictures directory comes from the platform; older builds
                // build the same Pictures path under the external storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Death Quotes Wallpapers");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                            + File.separator + "Death Quotes Wallpapers");
                }
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String path = directory.getAbsolutePath();
                if (path != null) {
                    // Picks a name not yet used in the folder, so earlier copies are never
                    // overwritten.
                    path = getUniqueFileUri(path, fileName, extension);
                }
                Uri fileUri;
                if (path != null) {
                    // The path is a file Uri string, so getPath on the parsed Uri recovers the
                    // plain file system path for the File.
                    fileUri = Uri.parse(path);
                    if (fileUri != null) {
                        destination = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }
                if (destination != null) {
                    try {
                        // openFd gives a descriptor over the asset's bytes; if it or the copy
                        // throws, the error is only printed, and the Uri below is still returned
                        // although the file may be missing or partial.
                        copyAsset(getResources().getAssets().openFd(assetPath), destination);
                        // let the media scanner pick up the new file
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Callers that need the file to exist check it themselves, as setPhotoAsWallpaper
                // does with file.exists().
                return fileUri;
            }
        }
        return null;
    }

    /**
     * Copies the content of an asset into the given file
     */
    private static void copyAsset(AssetFileDescriptor descriptor, File destination) throws IOException {
        // Rethrows any read or write error after printing it, so the caller decides what a failed
        // copy means.
        InputStream input = null;
        OutputStream output = null;
        try {
            // Copies in 8 KB chunks; read returns -1 at the end of the asset, and only the bytes
            // actually read are written, so the last short chunk is copied exactly.
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(destination));
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // Closing the buffered output flushes its remaining bytes to the file, so the copy is
            // complete only after this block runs.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Sets photo as wallpaper
     */
    private void setWallpaperWithPermission() {
        // Set permission request code to 2
        permissionRequestCode = 2;
        // Check self permission
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Check whether permission is granted or not.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // With the permission already granted the wallpaper is set at once; otherwise the
            // result comes back through onRequestPermissionsResult with code 2.
            setPhotoAsWallpaper(pager.getCurrentItem());
        } else {
            // Check whether the permission rationale should be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Set permission listener of negative/positive message
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    /**
                     * On clicking
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button leads to the system permission prompt; cancel
                        // just closes the rationale dialog and nothing is set.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request Write external storage permission
                                ActivityCompat.requestPermissions(Gallery176486.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // dismiss the dialog
                                break;
                        }
                    }
                };
                // Create rational dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Set message
                builder.setMessage(getString(R.string.file_save_permission_request));
                // Set positive button
                builder.setPositiveButton(android.R.string.ok, listener);
                // Set negative button
                builder.setNegativeButton(android.R.string.cancel, listener);
                // Create dialog
                AlertDialog dialog = builder.create();
                // Show dialog
                dialog.show();
            } else {
                // Request Write external storage permission
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
    }

    /**
     * Does nothing when wallpaper support is off or the position has no photo; otherwise takes the
     * direct WallpaperManager path on very old builds, or the copy and chooser path with direct
     * setting as a last resort.
     */
    private void setPhotoAsWallpaper(int position) {
        String assetPath;

        // The direct path runs only below API 9 and only when WallpaperHelper does not ask for the
        // chooser.
        if (wallpaperEnabled) {
            // old devices set the wallpaper directly from the asset
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper.useChooser()) {
                assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    try {
                        // the receiver shows the success message while this is pending
                        wallpaperPending = true;
                        // A successful setStream leads to a WALLPAPER_CHANGED broadcast, and the
                        // receiver shows the success toast because wallpaperPending is now true.
                        InputStream stream = this.getResources().getAssets().open(assetPath);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        // set wallpaper
                        manager.setStream(stream);
                        getActivityTitleForAnalytics();
                        return;
                    } catch (IOException ex) {
                        // show message telling user it failed to set it
                        wallpaperPending = false;
                        // Lowering the flag first keeps a later unrelated broadcast from showing a
                        // success message.
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            }
            if (wallpaperEnabled) {
                assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    // wallpaperEnabled is true here, so the copy is named wallpaper plus the
                    // asset's extension.
                    Uri origUri = copyPhotoToPictures(position, wallpaperEnabled);
                    // need to convert origUri to a content Uri so the chooser targets can read it
                    Uri imageUri;
                    File file = new File(origUri.getPath());
                    String filePath = file.getAbsolutePath();
                    ContentResolver resolver = getContentResolver();
                    // Looks up the copied file in MediaStore by its absolute path so the chooser
                    // targets get a content Uri instead of a file Uri.
                    Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                        int id = cursor.getInt(idColumn);
                        // For a row whose id is 42 the result is the external images content Uri
                        // with /42 appended.
                        imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (file.exists()) {
                        // insert the image into the media store if it doesn't already exist
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        ContentResolver cr = getContentResolver();
                        // The scan requested by copyPhotoToPictures may not have finished yet, so
                        // the file is added to MediaStore here by its path.
                        imageUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        imageUri = null;
                    }
                    // The cursor is closed whichever branch chose the Uri.
                    if (cursor != null) {
                        cursor.close();
                    }

                    // A null Uri, from a missing file or a failed insert, ends the method with no
                    // message.
                    if (imageUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(imageUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The grant flags let the app chosen in the chooser read the image through
                        // the content Uri.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));

                        // NEW_TASK lets the chosen wallpaper app run in its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();

                        try {
                            startActivity(chooserIntent);
                            return;
                        } catch (ActivityNotFoundException ex2) {
                            // With no app able to handle ACTION_ATTACH_DATA, WallpaperHelper's
                            // fallback is preferred over setting the wallpaper directly.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(Gallery176486.this);
                                return;
                            }
                            // no chooser target, set the wallpaper directly from the asset
                            try {
                                if (assetPath != "") {
                                    try {
                                        // Set before the stream is opened so the success toast
                                        // appears once the broadcast arrives, mirroring the direct
                                        // path above.
                                        wallpaperPending = true;
                                        InputStream stream = this.getResources().getAssets().open(assetPath);
                                        WallpaperManager.getInstance(this).setStream(stream);
                                        getActivityTitleForAnalytics();
                                        return;
                                    } catch (IOException ex) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                return;
                            } catch (NullPointerException ex) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * The adapter class for the Photo Viewer pager
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        // caches the weak references to fragments in the PhotoPagerAdapter
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        /**
         * @param fm fragment manager
         */
        public PhotoPagerAdapter(FragmentManager fm) {
            // The fragment manager passed in owns the page fragments; the adapter only keeps weak
            // references to them.
            super(fm);
        }

        /**
         * The map entry is kept but its reference is emptied, so later lookups for this position
         * see null until instantiateItem stores a new one.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // destroy the associated fragment
            super.destroyItem(container, position, object);

            // clear the weak reference in the cache
            WeakReference<Fragment> fragmentReference = fragmentCache.get(position);
            if(fragmentReference != null)
                fragmentReference.clear();
        }

        /**
         * Re-reads the file array on every call, so the page count always matches what getItem and
         * getPhotoAssetPath index.
         */
        @Override
        public final int getCount() {
            // return the number of images in the gallery
            return getResources().getStringArray(R.array.Gallery176486_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            // The three arrays are indexed by the same position, so titles and captions must have
            // at least as many entries as the file array or getItem throws for the later pages.
            String[] mediaPaths;
            String[] mediaTitles;
            String[] mediaCaptions;
            String mediaPath = "";
            String title = "";
            String caption = "";
            PhotoViewerFragment lightBoxFragment = null;

            // create the fragment for the page
            Resources resources = getResources();
            // If resources are unavailable the method returns null and no page fragment is
            // created.
            if(resources != null) {
                mediaPaths = resources.getStringArray(R.array.Gallery176486_photo_files);
                mediaTitles = resources.getStringArray(R.array.Gallery176486_photo_titles);
                mediaCaptions = resources.getStringArray(R.array.Gallery176486_photo_captions);

                if(mediaPaths != null && mediaTitles != null && mediaCaptions != null) {
                    // Uses the same folder prefix as getPhotoAssetPath, so the viewer shows the
                    // same file that sharing and wallpaper use.
                    mediaPath = "Gallery176486/gallery_736234_498785_176486/" + mediaPaths[position];
                    title = mediaTitles[position];
                    caption = mediaCaptions[position];
                    // New pages take the caption state current at creation, so pages made after a
                    // toggle already match.
                    lightBoxFragment = PhotoViewerFragment.newInstance(mediaPath, title, caption, captionState, imageCache);
                }
            }
            return lightBoxFragment;
        }

        // overridden to keep a reference to the fragment of each position
        // instantiateItem is also used to get the fragment instance for the page at a specific position
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // returns the fragment from super's instantiateItem
            Object fragment = super.instantiateItem(container, position);
            // Called both by the pager and by refreshFragment; each call refreshes the cache entry
            // for the position.
            if (fragment != null) {
                    // Every page fragment comes from getItem, which only creates
                    // PhotoViewerFragment instances, so the cast holds.
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    // keep a weak reference to the fragment in the fragment cache for the specified position
                    WeakReference<Fragment> cachedFragment = fragmentCache.get(position);
                    // clear the existing reference
                    if (cachedFragment != null)
                        cachedFragment.clear();
                    // The new reference replaces the emptied one, so the captions loop in
                    // onOptionsItemSelected always finds the latest fragment for each position.
                    fragmentCache.put(position, new WeakReference<Fragment>(photoFragment));
            }

            // return the fragment
            return fragment;
        }
    }
}
