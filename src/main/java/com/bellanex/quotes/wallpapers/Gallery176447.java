/*
 * Shows the photos listed in a string-array resource as pages of a ViewPager, each page a
 * PhotoViewerFragment built from the matching file, title and caption entries, and lets the user
 * share the current photo, set it as wallpaper or toggle captions from the options menu or a
 * context menu. Caption visibility lives in captionsVisible, survives recreation through the
 * saved-instance bundle, and is pushed to live pages through updateFragmentState and the adapter's
 * map of weak fragment references. Setting a wallpaper first checks write-storage permission; once
 * it is granted, applyWallpaper copies the asset into the public Pictures folder, finds or inserts
 * its media-store row and offers it to a set-as chooser, with WallpaperManager.setStream as the
 * direct route. A receiver registered in onCreate and unregistered in onDestroy hears
 * wallpaper-changed broadcasts and shows a success toast only while wallpaperPending is set by
 * that direct route.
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
import android.content.res.AssetManager;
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
 * Pager of bundled photo assets, with a share action and a set-as-wallpaper action. onPageScrolled
 * and onPageSelected update captions as pages move.
 */
public class Gallery176447 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Base name for saved wallpaper copies; uniqueFilePath appends a counter when the name is
     * taken, giving wallpaper.jpg, then wallpaper1.jpg, wallpaper2.jpg and so on.
     */
    private static final String WALLPAPER_FILENAME = "wallpaper";
    private static final String IMAGE_FILENAME = "image";
    private static final String DEFAULT_FILENAME_EXTENSION = ".jpg";
    private static final String PROJECT_NAME = "Death Quotes Wallpapers";
    /**
     * Bundle key for captionsVisible, written in onSaveInstanceState and read back in both
     * onCreate and onRestoreInstanceState.
     */
    private static final String KEY_INSTANCE_STATE_CAPTIONS = "CaptionState";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; any other request
     * code falls through to the superclass handler there.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETAS = 2;
    /**
     * Context menu groups are what onContextItemSelected switches on; the reserved group is
     * consumed there without any action.
     */
    private static final int MENU_GROUP_CONTEXT_WALLPAPER = 1;
    private static final int MENU_GROUP_CONTEXT_RESERVED = 2;
    private static final int MENU_GROUP_CONTEXT_SHARE = 3;
    /**
     * Both context items use item id 0, so the group id is the only thing that tells the wallpaper
     * and share actions apart.
     */
    private static final int MENU_ITEM_WALLPAPER = 0;
    private static final int MENU_ITEM_SHARE = 0;

    /**
     * Held as a field so onOptionsItemSelected can walk its fragments map when captions are
     * toggled.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int currentIndex = -1;
    private boolean restoreIndex = false;
    /**
     * Computed once per instance from DeviceUtils; when false, the wallpaper entries are left out
     * of both menus and applyWallpaper does nothing.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before WallpaperManager.setStream and cleared on IOException or after the receiver
     * toasts, so the success toast appears only after this activity set the wallpaper directly.
     */
    private boolean wallpaperPending = false;
    /**
     * Initial value only; onCreate overwrites it from the saved bundle or from captionsEnabled.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Obtained in onCreate and handed to every page fragment that getItem creates, so pages share
     * one cache instance.
     */
    private ImageCache imageCache = null;

    
    // Invoked only when saving the image to gallery to set the wallpaper.
    private Uri saveImageToGallery(int index, boolean isWallpaper) {
        // Get the asset file name of the current photo
        String photoFile = getPhotoPath(index);
        // getPhotoPath returns an empty string for an index outside the file array; in that case
        // nothing is copied and the method returns null.
        if (photoFile != "") {
            // Get an URI to the photo asset
            Uri photoFileUri = Uri.parse(photoFile);
            if (photoFileUri != null) {
                // Extract only the last path segment to use as the filename
                String photoFileName = photoFileUri.getLastPathSegment();
                // Store the file extension
                String fileExtension = photoFileName.substring(photoFileName
                        .lastIndexOf("."));
                // Separate file name and extension
                if (isWallpaper) {
                    // In wallpaper mode the base name is replaced by "wallpaper" while the asset's
                    // own extension is kept, so sunset.png is saved as wallpaper.png or a numbered
                    // variant; otherwise the asset name is kept as is.
                    if (photoFileName == null || "".equals(photoFileName)) {
                        photoFileName = WALLPAPER_FILENAME;
                        fileExtension = DEFAULT_FILENAME_EXTENSION;
                    } else {
                        fileExtension = photoFileName.substring(photoFileName
                                .lastIndexOf("."));
                        photoFileName = WALLPAPER_FILENAME;
                    }
                } else {
                    if (photoFileName == null || "".equals(photoFileName)) {
                        photoFileName = IMAGE_FILENAME;
                        fileExtension = DEFAULT_FILENAME_EXTENSION;
                    }
                }
                // Determine the path to the app folder in the SD card.
                // The public pictures directory is used so the gallery
                // apps recognise the saved images
                File appDirectory = null;
                // From FROYO on, the public Pictures directory comes from the platform API; older
                // builds assemble the same Pictures/<project> path under the external storage root
                // by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    appDirectory = new File(Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + PROJECT_NAME);
                } else {
                    appDirectory = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator
                            + PROJECT_NAME);
                }
                // The folder and any missing parents are created before uniqueFilePath probes it
                // for free names.
                if (!appDirectory.exists()) {
                    appDirectory.mkdirs();
                }
                // Get the absolute path to the storage directory
                String storageDirectory = appDirectory.getAbsolutePath();
                // Check if a file with the same name already exists
                String destinationFilename = null;
                if (storageDirectory != null) {
                    destinationFilename = uniqueFilePath(storageDirectory, photoFileName, fileExtension);
                }
                // Convert the destination filename to URI and create a File
                // object from it
                Uri destinationFileUri = null;
                File destinationFile = null;
                if (destinationFilename != null) {
                    destinationFileUri = Uri.parse(destinationFilename);
                    if (destinationFileUri != null) {
                        destinationFile = new File(destinationFileUri.getPath());
                    }
                }
                if (destinationFile != null) {
                    // Extract the photo from asset and copy to file storage
                    // directory
                    try {
                        // openFd gives a descriptor that copyAssetToFile reads through
                        // createInputStream.
                        AssetManager assetManager = getResources().getAssets();
                        AssetFileDescriptor assetFd = assetManager
                                .openFd(photoFile);
                        copyAssetToFile(assetFd, destinationFile);
                        // Invoke media scanner to make sure the file is
                        // recognised
                        Intent mediaScannerIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                destinationFileUri);
                        sendBroadcast(mediaScannerIntent);
                    } catch (IOException e) {
                        // A failed copy is only logged; the destination URI below is still
                        // returned, so callers cannot assume the file exists.
                        e.printStackTrace();
                    }
                }
                return destinationFileUri;
            }
        }
        return null;
    }

    
    // Returns a new unique filename for a file with the path and/or file name
    // provided
    private static String uniqueFilePath(String path, String filenameCore,
                                         String filenameExtension) {
        // First tries the bare name; only if that exists does the loop count up from 1 until a
        // name is free, so the counter skips 0.
        String filename = filenameCore + filenameExtension;
        File fileCheck = new File(path, filename);
        if (fileCheck.exists()) {
            int idx = 0;
            do {
                idx++;
                filename = filenameCore + idx + filenameExtension;
                fileCheck = new File(path, filename);
            } while (fileCheck.exists());
        }
        return "file://" + path + File.separator + filename;
    }

    
    // Check the storage permission before setting the wallpaper
    private int permissionRequestCode;

    /**
     * Entry point for both wallpaper menu actions; it either applies the wallpaper now or defers
     * it to onRequestPermissionsResult after the permission prompt.
     */
    private void setWallpaperWithPermission() {
        // Stored for the dialog listener below, which reads the field when the user taps OK; the
        // value matches the case in onRequestPermissionsResult.
        permissionRequestCode = PERMISSION_REQUEST_WRITE_SETAS;
        // When the permission is already granted, the wallpaper is applied immediately to the
        // pager's current page.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before, so an explanation dialog is
            // shown first and the request is made only if they tap OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't
                // block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // OK requests the permission; Cancel just closes the dialog, so no wallpaper is
                // set and no result callback follows.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(
                                                Gallery176447.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                // The dialog is built and shown without blocking; the request happens later from
                // the listener.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener).create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_REQUEST_WRITE_SETAS);
            }
        } else {
            // Permission has already been granted
            applyWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Handles the context menu built in onCreateContextMenu, acting on the page the pager
     * currently shows.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = pager.getCurrentItem();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_CONTEXT_WALLPAPER: {
                    // Each feature flag is checked again here, so a disabled action does nothing
                    // but still consumes the event by returning true.
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    break;
                }
                case MENU_GROUP_CONTEXT_SHARE: {
                    if (shareEnabled) {
                        // createShareIntent returns null when the current index has no photo path,
                        // in which case nothing is started.
                        Intent shareIntent = createShareIntent(index);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_CONTEXT_RESERVED: {
                    break;
                }
                // Unknown groups go to the superclass, so items added elsewhere keep their own
                // handling.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is created first; setContentView is supplied to it below, so the pager
        // and ad views looked up next must already exist.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176447_activity_title);
        // Check for saved state of the captions in a screen orientation change
        if (savedInstanceState != null) {
            // A missing key defaults to visible captions.
            captionsVisible = savedInstanceState.getBoolean(
                    KEY_INSTANCE_STATE_CAPTIONS, true);
        } else {
            captionsVisible = captionsEnabled;
        }
        // Get the data source helper
        imageCache = ImageCache.getInstance(this);
        // Register for the broadcast receiver of WALLPAPER_CHANGED action to
        // notify if the wallpaper is set successfully
        IntentFilter wallpaperSetIntentFilter = new IntentFilter(
                Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, since
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperReceiver, wallpaperSetIntentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages, for example 32px on a display with
        // density 2.0.
        int marginPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                        .getDisplayMetrics());
        pager.setPageMargin(marginPx);
        pager.setAdapter(pagerAdapter);
        // The activity is the listener, so onPageScrolled and onPageSelected keep page captions in
        // line with captionsVisible.
        pager.setOnPageChangeListener(this);
        // Open the page passed in the intent extras
        if (restoreIndex) {
            Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }
        // The ad goes into the layout's contentAdLayout container; onDelayedAdLoad loads into the
        // same container again.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    /**
     * Items are added only for enabled features, and their group ids are what
     * onContextItemSelected dispatches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(MENU_GROUP_CONTEXT_WALLPAPER, MENU_ITEM_WALLPAPER, 0,
                    R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_CONTEXT_SHARE, MENU_ITEM_SHARE, 0,
                    R.string.photo_context_menu_share);
        }
    }

    /**
     * The inflated menu is trimmed of disabled items, and the share item is added in code with the
     * R.id.share id that onOptionsItemSelected matches.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        // Remove items if needed
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // The share item uses order 0 in group 0 and is shown in the action bar with an icon
            // when there is room.
            MenuItem menuItemShare = menu.add(0, R.id.share,
                    0, R.string.options_menu_share);
            if (menuItemShare != null) {
                menuItemShare
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                // Set action bar share icon
                if (menuItemShare != null) {
                    menuItemShare
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItemShare
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; after this no wallpaper-changed broadcast
        // reaches the receiver.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Returns true for share, captions and wallpaper items; anything else is passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean useDefaultHandling = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            // Shares the photo on the page currently shown; a local index is used, not the
            // currentIndex field.
            case R.id.share: {
                int currentIndex = pager.getCurrentItem();
                Intent shareIntent = createShareIntent(currentIndex);
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            // The visible page is updated with animate true; every other live page gets false and
            // is skipped when it is the current index.
            case R.id.captions: {
                // Toggle the captions visibility state
                captionsVisible = !captionsVisible;
                // The visible page is updated with animate true. Every other live
                // page gets false and is skipped when it is the current index.
                int currentIndex = pager.getCurrentItem();
                // Modify directly the current visible page without waiting for
                // its destroy
                updateFragmentState(currentIndex, captionsVisible, true);
                // Change the captions visibility state of the other
                // instantiated pages
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment pageFragment = null;
                    // The map is keyed by position; destroyed pages keep a cleared reference and
                    // never-created ones have no entry, so pageFragment may stay null.
                    WeakReference<Fragment> ref = pagerAdapter.fragments.get(i);
                    if (ref != null) {
                        pageFragment = ref.get();
                    }
                    // Casting null yields null, so the null check further down covers both a
                    // missing entry and a cleared reference.
                    PhotoViewerFragment fragment = (PhotoViewerFragment) pageFragment;
                    // Check for nulls and current visible page
                    if (i == currentIndex) {
                        continue;
                    }
                    if (fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                break;
            }
            case R.id.set_as_wallpaper: {
                // Goes through the same permission check as the context menu action.
                setWallpaperWithPermission();
                break;
            }
            default: {
                useDefaultHandling = true;
            }
        }
        if (useDefaultHandling) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Required by OnPageChangeListener; scroll state changes need no handling here.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * position is the leftmost page on screen, so this page and the one sliding in get the current
     * caption state; with 5 photos and position 4, index 5 is out of range and updateFragmentState
     * ignores it.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Update the captions of the current and the next page while scrolling
        updateFragmentState(position, captionsVisible, false);
        updateFragmentState(position + 1, captionsVisible, false);
    }

    /**
     * Clears the pager's activeView before the newly selected page is brought in line with
     * captionsVisible.
     */
    @Override
    public void onPageSelected(int position) {
        // Update the captions of the selected page
        pager.activeView = null;
        updateFragmentState(position, captionsVisible, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Resumes the deferred wallpaper action from setWallpaperWithPermission; denial or
     * cancellation leaves everything unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETAS: {
                // For set as wallpaper image saving
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set wallpaper for the current
                    // page
                    applyWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default: {
                super
                        .onRequestPermissionsResult(requestCode, permissions,
                                grantResults);
            }
        }
    }

    /**
     * Reads the same key as onCreate, before the superclass restores view state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean(
                    KEY_INSTANCE_STATE_CAPTIONS, true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The superclass saves its state first; the caption flag is then added under
     * KEY_INSTANCE_STATE_CAPTIONS.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean(KEY_INSTANCE_STATE_CAPTIONS,
                    captionsVisible);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Supplies the layout to the base class; it must contain the pager and contentAdLayout ids
     * that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * adapter.instantiateItem returns the fragment already attached for that position, or creates
     * one through getItem; the range check keeps positions such as -1 or getCount() out.
     */
    private void updateFragmentState(int index, boolean showCaptions,
                                     boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
                    .instantiateItem(pager, index);
            if (fragment != null) {
                // Modify directly the fragment if it exists
                fragment.setCaptionsVisible(showCaptions, animate);
            }
        }
    }

    /**
     * Does nothing when wallpaper is disabled; otherwise it picks the chooser route or the direct
     * WallpaperManager route.
     */
    private void applyWallpaper(int index) {
        if (wallpaperEnabled) {
            // From Gingerbread on, or if the chooser is preferred, the image is
            // saved and offered to the set-as chooser; otherwise it is set directly
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                    || WallpaperHelper.useChooser()) {
                if (wallpaperEnabled) {
                    String photoFile = getPhotoPath(index);
                    if (photoFile != "") {
                        // Save the image to the gallery and set as wallpaper
                        Uri destinationFileUri = saveImageToGallery(index, wallpaperEnabled);
                        File destinationFile = new File(
                                destinationFileUri.getPath());
                        String path = destinationFile.getAbsolutePath();
                        ContentResolver contentResolver = getContentResolver();
                        // Looks up the media-store row whose DATA column equals the saved file's
                        // absolute path, to get a content URI other apps can open.
                        Cursor cursor = contentResolver
                                .query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        new String[]{MediaStore.Images.Media._ID},
                                        MediaStore.Images.Media.DATA + "=? ",
                                        new String[]{path}, null);
                        Uri contentUri = null;
                        // A found row with _ID 42 becomes EXTERNAL_CONTENT_URI/42; if no row
                        // exists yet, for instance because the scan has not finished, a row is
                        // inserted for the file when it exists on disk.
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor
                                    .getColumnIndex(MediaStore.MediaColumns._ID));
                            contentUri = Uri.withAppendedPath(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (destinationFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, path);
                            contentUri = contentResolver
                                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // The cursor is closed on both branches before the intent is built.
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (contentUri != null) {
                            // ACTION_ATTACH_DATA with an image type lists apps that can use the
                            // image, such as a wallpaper setter; the grant flags let the chosen
                            // app read and write the content URI.
                            Intent setAsIntent = new Intent(
                                    Intent.ACTION_ATTACH_DATA);
                            setAsIntent.setDataAndType(contentUri, "image/*");
                            setAsIntent.putExtra("mimeType", "image/*");
                            setAsIntent
                                    .addFlags(
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    .addFlags(
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserDialog = Intent.createChooser(
                                    setAsIntent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chooser start as its own task.
                            chooserDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserDialog);
                            } catch (ActivityNotFoundException e) {
                                // If the device doesn't have an app to handle
                                // the intent to set as wallpaper, show the
                                // built-in set wallpaper dialog if it is
                                // supported
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                } else {
                                    // Set the photo directly
                                    try {
                                        if (photoFile != "") {
                                            try {
                                                // Set before setStream so the wallpaper-changed
                                                // broadcast that follows produces the success toast;
                                                // it is reset if opening the asset fails.
                                                wallpaperPending = true;
                                                AssetManager assetManager = getResources()
                                                        .getAssets();
                                                InputStream wallpaperAsset = assetManager
                                                        .open(photoFile);
                                                WallpaperManager wallpaperManager = WallpaperManager
                                                        .getInstance(this);
                                                wallpaperManager
                                                        .setStream(wallpaperAsset);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ex) {
                                                wallpaperPending = false;
                                                Toast
                                                        .makeText(
                                                                this,
                                                                R.string.failed_to_set_wallpaper,
                                                                Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    } catch (NullPointerException e2) {
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Direct route for the remaining case; it sets the wallpaper from the bundled
                // asset stream without saving a copy.
                String photoFile = getPhotoPath(index);
                // Set the photo directly
                if (photoFile != "") {
                    try {
                        // As on the fallback route, the flag is raised first so
                        // WallpaperSetReceiver can confirm success, and it is cleared with an
                        // error toast on IOException.
                        wallpaperPending = true;
                        AssetManager assetManager = getResources().getAssets();
                        InputStream wallpaperAsset = assetManager
                                .open(photoFile);
                        WallpaperManager wallpaperManager = WallpaperManager
                                .getInstance(this);
                        wallpaperManager.setStream(wallpaperAsset);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Joins the fixed asset folder prefix with the file name at index; any index outside the array
     * gives an empty string, which callers treat as no photo.
     */
    private String getPhotoPath(int index) {
        String photoFile = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery176447_photo_files);
        if (index >= 0 && index < photoFiles.length) {
            if (photoFiles[index] != "") {
                photoFile = "Gallery176447/gallery_736234_498785_176447/" + photoFiles[index];
            }
        }
        return photoFile;
    }

    
    // Invoked only when sharing is enabled.
    private Intent createShareIntent(int index) {
        Intent shareImageIntent = null;
        if (shareEnabled) {
            if (shareEnabled) {
                // Sent as image/jpeg whatever the asset's extension.
                shareImageIntent = new Intent(Intent.ACTION_SEND);
                shareImageIntent.setType("image/jpeg");
                String photoFile = getPhotoPath(index);
                if (photoFile != "") {
                    // The stream URI is the FileAssetProvider authority followed by the asset
                    // path, so the receiving app reads the bundled asset through that provider.
                    shareImageIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/"
                                    + photoFile));
                } else {
                    // No photo path means no share intent, and the method returns null.
                    shareImageIntent = null;
                }
            }
            if (shareImageIntent != null) {
                // Wrapped in a chooser titled with share_using, so the user picks the target app
                // each time.
                return Intent.createChooser(shareImageIntent,
                        getString(R.string.share_using));
            }
        }
        return null;
    }

    
    // Copies the photo asset to the destination file.
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor,
                                        File destinationFile) throws IOException {
        // The copy runs in 8 KB chunks.
        final int BUFFER_SIZE = 8192;

        // Extract the photo from asset
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // Create the buffers and open the streams
            byte[] buffer = new byte[BUFFER_SIZE];
            inputStream = new BufferedInputStream(
                    assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(
                    destinationFile));

            // Copy the bytes and write to the file
            int bytes;
            // read returns -1 at end of stream; only the bytes actually read are written, so a
            // short final chunk such as 1,000 of 8,192 bytes is not padded.
            while ((bytes = inputStream.read(buffer)) != -1) {
                // Write the bytes to storage
                outputStream.write(buffer, 0, bytes);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Logged and rethrown, so saveImageToGallery's own catch still sees the failure.
            throw e;
        } finally {
            // Closing the buffered output stream flushes any bytes still held in its buffer to the
            // file.
            try {
                // Close the streams in the finally block
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * One resolver is shared by all instances of this activity and used only by isParentReachable.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type label reported to the base class's analytics.
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176447_activity_title);
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts, so the toolbar stays
     * pinned on this screen; any other style is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int defaultResId = super.getDetailOverridesResId();
        if (defaultResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (defaultResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return defaultResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base class not to apply its custom window colour on this screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes array resource.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail activity for the base class.
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared resolver with the "material" argument.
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

    /**
     * Inner class so it can read and clear the activity's wallpaperPending flag. Wallpaper-changed
     * broadcasts arrive for any change, and the flag limits the toast to changes made by the
     * direct setStream route.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                // Notify the user that the photo was set as wallpaper
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and saves only their state; the
     * weak-reference map lets the activity reach the fragments that are still alive without
     * keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Position to weak fragment reference, filled in instantiateItem and cleared, but never
         * removed, in destroyItem.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // The base class removes the fragment first; the entry is then cleared so the caption
            // toggle skips this position.
            super.destroyItem(container, position, object);
            // Remove the weak reference
            WeakReference<Fragment> ref = fragments.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public int getCount() {
            // The page count is the length of the photo file array, read from resources on every
            // call.
            return getResources().getStringArray(
                    R.array.Gallery176447_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res
                        .getStringArray(R.array.Gallery176447_photo_files);
                String[] photoTitles = res
                        .getStringArray(R.array.Gallery176447_photo_titles);
                String[] photoCaptions = res
                        .getStringArray(R.array.Gallery176447_photo_captions);
                // The titles and captions arrays must each have an entry at position, or the
                // lookups below throw ArrayIndexOutOfBoundsException; each new page starts with
                // the current captionsVisible value.
                if (photoFiles != null && photoTitles != null
                        && photoCaptions != null) {
                    return PhotoViewerFragment
                            .newInstance(
                                    "Gallery176447/gallery_736234_498785_176447/"
                                            + photoFiles[position],
                                    photoTitles[position],
                                    photoCaptions[position], captionsVisible,
                                    imageCache);
                }
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the existing fragment for this position or one made by
            // getItem; any earlier reference for the position is cleared and replaced so the map
            // tracks the live instance.
            Object instance = super.instantiateItem(container, position);
            if (instance != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) instance;
                WeakReference<Fragment> ref = fragments.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragments
                        .put(position, new WeakReference<Fragment>(fragment));
            }
            return instance;
        }
    }
}
