/*
 * Shows a fixed set of bundled asset images in a swipeable pager with captions, and lets the user
 * share the current image or set it as wallpaper. The photo list comes from string array
 * resources, and both getPhotoPath and the adapter's getItem prefix each name with the same asset
 * folder, so fragments, sharing and wallpaper all address the same asset. Setting a wallpaper goes
 * through checkStoragePermission and, after a grant if one is needed, setAsWallpaper.
 * setAsWallpaper copies the asset into public Pictures storage with saveWallpaperImage, resolves a
 * MediaStore Uri for it and offers a chooser, falling back to WallpaperManager. The
 * captionsVisible flag is shared by the menu handlers, the page callbacks and every fragment, and
 * wallpaperChangePending links the direct WallpaperManager path to the broadcast receiver that
 * confirms success.
 */
package com.bellanex.quotes.wallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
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
 * Detail activity for one photo gallery; it listens to its own pager for page changes so caption
 * visibility stays in sync while the user swipes.
 */
public class Gallery176433 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Member variables
     **/
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * Registered in onCreate and unregistered in onDestroy; it only shows a message while
     * wallpaperChangePending is set.
     */
    private final BroadcastReceiver // Receiver for wallpaper change broadcast - for handling set-as-wallpaper operation
            wallpaperChangeReceiver = new WallpaperChangeReceiver();
    int currentPosition = -1;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager photoPager; // the pager control
    /**
     * Always set to 2 before a permission request, and onRequestPermissionsResult matches that
     * same literal 2 to resume the wallpaper flow.
     */
    private int permissionRequestCode; // permission request code for managing permission state
    /**
     * While false, onCreate ignores any "index_position" extra and the pager opens on the first
     * photo.
     */
    private boolean startIndexEnabled = false; // enable the use of start index
    /**
     * Computed once when the activity object is built; it gates the wallpaper menu entries and the
     * whole body of setAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted(); // enable set-as-wallpaper
    private boolean shareEnabled = true; // enable share functionality
    private boolean captionsByDefault = true; // default state of captions
    /**
     * Set to true only just before WallpaperManager.setStream is called, and cleared either by the
     * receiver after the change broadcast arrives or by the IOException handler.
     */
    private boolean wallpaperChangePending = false; // indicates that User is in the process of setting
    // wallpaper
    private boolean captionsVisible = captionsByDefault; // current state of captions
    /**
     * Obtained in onCreate and handed to every fragment the adapter creates, so all pages share
     * one cache.
     */
    private ImageCache imageCache = null;

    private Uri saveWallpaperImage(int position, boolean forWallpaper) { // save current image to shared location
        Uri resultUri = null;
        final String photoPath = getPhotoPath(position);

        if (photoPath != "") {
            Uri srcImageFileUri = Uri.parse(photoPath); // get Uri for shared image

            if (srcImageFileUri != null) {
                java.io.File destFile = null;
                // Parsing the relative asset path as a Uri makes the last path segment the bare
                // file name, for example "photo.jpg".
                String fileName = srcImageFileUri.getLastPathSegment();
                // The extension keeps its leading dot, so "photo.jpg" gives ".jpg", which
                // uniqueFileUri appends after the base name.
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));

                if (forWallpaper) {
                    // if image is being saved as wallpaper, override file name
                    if (fileName == null || "".equals(fileName)) {
                        fileExtension = ".jpg";
                        fileName = "wallpaper";
                    } else {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    // if fileUri has no file name associated with it, set file name to default
                    fileExtension = ".jpg";
                    fileName = "image";
                }

                File wallpaperFolder;

                // getExternalStoragePublicDirectory exists only from API 8, so older devices build
                // the same Pictures path by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    File images = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");

                    wallpaperFolder = new File(images.getAbsolutePath());
                } else {
                    File images = new File(
                            Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");

                    wallpaperFolder = new File(images.getAbsolutePath());
                }

                // mkdirs also creates any missing parent directories, so the copy below has a
                // folder to write into on first use.
                if (!wallpaperFolder.exists()) {
                    wallpaperFolder.mkdirs(); // create wallpaper folder if it does not exist
                }

                String destFilePath = wallpaperFolder.getAbsolutePath();

                if (destFilePath != null) {
                    destFilePath = uniqueFileUri(destFilePath, fileName, fileExtension); // determine file name under wallpaper folder
                }

                if (destFilePath != null) {
                    // Parsing and then taking getPath strips the file scheme again, giving the
                    // absolute path that File needs.
                    resultUri = Uri.parse(destFilePath); // get Uri for shared image

                    if (resultUri != null) {
                        destFile = new File(resultUri.getPath());
                    }
                }

                if (destFile != null) {
                    AssetFileDescriptor imageAssetFileDescriptor;

                    try {
                        // openFd only works for assets stored uncompressed in the package; a
                        // compressed asset makes it throw, and that exception is caught below like
                        // any other IOException.
                        imageAssetFileDescriptor = getResources().getAssets().openFd(photoPath);

                        // copy image into the file located in wallpaper folder
                        copyAssetToFile(imageAssetFileDescriptor, destFile);

                        // notify media scanner about the new image shared from the application
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri);

                        sendBroadcast(scanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return resultUri;
    }

    private static String uniqueFileUri(String folder, String name, String pathSuffix) {
        // Algorithm that determines unique file name
        File mediaFile;
        String uniqueFile = name + pathSuffix;

        int num = 0;

        mediaFile = new File(folder, uniqueFile);

        while (mediaFile.exists()) {
            num++;
            uniqueFile = name + num + pathSuffix;
            mediaFile = new File(folder, uniqueFile);
        }

        return "file://" + folder + File.separator + uniqueFile;
    }

    /**
     * Starts the wallpaper flow. If storage write permission is already granted it calls
     * setAsWallpaper for the current page at once. Otherwise it requests the permission, first
     * showing a rationale dialog when the system asks for one, and onRequestPermissionsResult
     * continues the flow after a grant.
     */
    private void checkStoragePermission() { // check for WRITE_EXTERNAL_STORAGE permission and show rationale if
        // required
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(Gallery176433.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(Gallery176433.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int i) {
                        // Only the positive button requests the permission; Cancel falls through
                        // and simply closes the dialog, leaving the flow stopped.
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request for external storage permission
                                ActivityCompat.requestPermissions(Gallery176433.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);

                                break;
                        }
                        return;
                    }
                };
                // prompt user to grant permission
                new AlertDialog.Builder(Gallery176433.this).setMessage(getString(R.string.file_save_permission_request))
                        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
            } else {
                // request for external storage permission
                ActivityCompat.requestPermissions(Gallery176433.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            setAsWallpaper(photoPager.getCurrentItem());
        }
    }

    /**
     * Sets caption visibility on the fragment at position and ignores positions outside 0 to
     * count-1. instantiateItem returns the live fragment, creating it through getItem if needed,
     * and also refreshes its fragmentCache entry.
     */
    private void updateFragmentState(int position, boolean captionsVisible, boolean animate) {
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            PhotoViewerFragment thisFragment = (PhotoViewerFragment) pagerAdapter
                    .instantiateItem(this.photoPager, position);

            if (thisFragment != null) {
                thisFragment.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    /**
     * Streams the asset into the file in 8 KB chunks, for example a 20000-byte image takes reads
     * of 8192, 8192 and 3616 bytes. Errors are printed and rethrown. Closing the buffered output
     * stream flushes its last bytes, so the file is complete only after the finally block runs.
     */
    private static void copyAssetToFile(AssetFileDescriptor srcAssetFileDescriptor,
            File destinationFile) throws IOException { // helper routine that copies asset content to a file
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] buffer = new byte[8192];

            inputStream = new BufferedInputStream(srcAssetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));

            int numBytesRead;

            while ((numBytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, numBytesRead);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException closeException) {
                closeException.printStackTrace();
                throw closeException;
            }
        }
    }

    /**
     * Builds a chooser for sending the photo at position, or returns null when sharing is off or
     * the position has no photo. The stream is a content Uri under the app's asset file provider
     * with the asset path appended, declared as image/jpeg, so receiving apps read the bytes
     * through that provider instead of from a file.
     */
    private Intent createShareIntent(int position) { // helper function that creates in intent and returns a chooser for
        // sharing the image from the application
        Intent resultIntent = null;
        Intent intent;

        if (shareEnabled) {
            if (shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");

                String photoPath = getPhotoPath(position);

                if (photoPath != "") {
                    intent.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath));
                } else {
                    intent = null;
                }
            } else {
                intent = null;
            }

            if (intent != null) {
                resultIntent = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }

        return resultIntent;
    }

    /**
     * Maps a pager position to its asset path, or returns "" when the position is outside the
     * photo array, for example -1 or the array length. Callers treat "" as the signal that there
     * is no photo. The array is read from resources on every call.
     */
    private String getPhotoPath(int position) {
        String photoPath;

        // get photo file path
        String[] photoFiles = getResources().getStringArray(R.array.Gallery176433_photo_files);

        if ((position >= 0) && (position < photoFiles.length) && (photoFiles[position] != "")) {
            photoPath = "Gallery176433/gallery_736234_498785_176433/" + photoFiles[position];
        } else {
            photoPath = "";
        }

        return photoPath;
    }

    /**
     * Applies the photo at position as wallpaper. On Gingerbread and later, or when
     * WallpaperHelper.useChooser() is true, it saves a public copy, finds or creates its
     * MediaStore entry, and opens an ACTION_ATTACH_DATA chooser. If no activity can handle that
     * chooser, it uses WallpaperHelper's fallback when there is one, or else sets the asset
     * directly through WallpaperManager. On older devices without the chooser option, it always
     * takes the direct WallpaperManager path.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) ||
                    WallpaperHelper.useChooser()) {
                if (wallpaperEnabled) {
                    Intent setWallpaperIntent;
                    String photoPath = getPhotoPath(position);

                    if (photoPath != "") {
                        // wallpaperEnabled is true inside this branch, so the copy is saved under
                        // the "wallpaper" base name.
                        Uri imageFileUri = saveWallpaperImage(position, wallpaperEnabled);
                        File imageFile = new File(imageFileUri.getPath());
                        String absoluteFilePath = imageFile.getAbsolutePath();
                        Uri imageUri = null;
                        String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};

                        // Determine content Uri for the image file
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, MediaStore.Images.ImageColumns.DATA + "=? ",
                                new String[]{absoluteFilePath},
                                null);

                        if (cursor != null && cursor.moveToFirst()) {
                            int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                            int id = cursor.getInt(idColumnIndex);
                            // Builds the standard external images Uri with the row id appended,
                            // for example .../images/media/42.
                            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else {
                            // The scan broadcast is handled asynchronously, so the row may not
                            // exist yet; inserting a row with just the path gives a content Uri
                            // right away.
                            if (imageFile.exists()) {
                                ContentValues values = new ContentValues();

                                values.put(MediaStore.Images.Media.DATA, absoluteFilePath);
                                imageUri = getContentResolver()
                                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (imageUri != null) {
                            // ACTION_ATTACH_DATA with an image type lets the user choose a
                            // wallpaper or contact-photo handler, and the grant flags let that
                            // handler open the MediaStore Uri.
                            setWallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            setWallpaperIntent.setDataAndType(imageUri, "image/*");
                            setWallpaperIntent.putExtra("mimeType", "image/*");
                            setWallpaperIntent.addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooser = Intent.createChooser(setWallpaperIntent,
                                    getString(R.string.set_as_chooser_title));

                            // Needed when the chooser is started as a new task rather than inside
                            // the activity's current task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                } else {
                                    try {
                                        String photoFilePath = getPhotoPath(position);

                                        if (photoFilePath != "") {
                                            // Set before setStream so that the receiver, on the
                                            // change broadcast, shows the success toast.
                                            wallpaperChangePending = true;

                                            InputStream bitmapStream = getResources().getAssets()
                                                    .open(photoFilePath);

                                            WallpaperManager.getInstance(this).setStream(bitmapStream);
                                            getActivityTitleForAnalytics();
                                        }
                                    } catch (IOException ioException) {
                                        // Reset on failure so that a later wallpaper change from
                                        // elsewhere does not show a success message.
                                        wallpaperChangePending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    } catch (NullPointerException npe) {
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                try {
                    String photoPath = getPhotoPath(position);

                    if (photoPath != "") {
                        // Same direct path as the fallback above: mark the change as pending, then
                        // hand the raw asset stream to WallpaperManager.
                        wallpaperChangePending = true;

                        InputStream bitmapStream = getResources().getAssets()
                                .open(photoPath);

                        WallpaperManager.getInstance(this).setStream(bitmapStream);
                        getActivityTitleForAnalytics();
                    }
                } catch (IOException ioException) {
                    // Reset on failure so that a later wallpaper change from elsewhere does not
                    // show a success message.
                    wallpaperChangePending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * During a swipe the pages at position and position+1 are both on screen, so both get the
     * current caption state without animation. updateFragmentState ignores position+1 when it goes
     * past the last page.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // update fragment(s) on page scroll
        updateFragmentState(position, captionsVisible, false);
        updateFragmentState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int currentIndex) {
        photoPager.activeView = null;
        // Applies the shared caption state to the newly selected page, in case that page was
        // created or restored while captions were in a different state.
        updateFragmentState(currentIndex, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176433_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned detail styles for their pinned versions and returns any other style
     * id unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();

        // Replace unpinned detail override styles with their pinned counterparts
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activity class names come from a resource array rather than code.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver
                .isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() { // get outta here
        super.onBackPressed();
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu: 1 starts the wallpaper flow, 3 opens
     * the share chooser, 2 is consumed with no action, and any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = photoPager.getCurrentItem();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // set as wallpaper option selected
                    if (wallpaperEnabled) {
                        // Goes through the permission check rather than calling setAsWallpaper
                        // directly, because saving the copy writes to external storage.
                        checkStoragePermission();
                    }

                    break;
                case 2:
                    break;
                case 3: // share option selected
                    if (shareEnabled) {
                        Intent resultIntent = createShareIntent(position);

                        if (resultIntent != null) {
                            startActivity(resultIntent);
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Restores caption state, registers the wallpaper receiver, wires the pager to the adapter and
     * to this listener, optionally jumps to a start index, and loads the content ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176433_activity_title);

        // The key and default match onSaveInstanceState and onRestoreInstanceState; a missing key
        // yields true.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsByDefault;
        }

        imageCache = ImageCache.getInstance(this);

        // Register receiver to handle wallpaper change broadcast
        final IntentFilter wallpaperChangeFilter = new IntentFilter(
                Intent.ACTION_WALLPAPER_CHANGED);

        registerReceiver(wallpaperChangeReceiver, wallpaperChangeFilter);

        // Set up the pager widget.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        photoPager = findViewById(R.id.pager);

        final Resources resources = getResources();
        // The 16dp gap is converted with the screen density and then truncated: at density 2.0 it
        // becomes 32px, and at 1.5 it becomes 24px.
        final float PAGE_MARGIN_DP = 16; // gap between pages, in dp
        final float convertedMargin = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, PAGE_MARGIN_DP,
                        resources.getDisplayMetrics());
        final int gapBetweenPages = (int) convertedMargin;

        photoPager.setPageMargin(gapBetweenPages);
        photoPager.setAdapter(pagerAdapter);
        photoPager.setOnPageChangeListener(this);

        if (startIndexEnabled) {
            int startIndex = -1;
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                startIndex = bundle.getInt("index_position", -1);
            }

            // Without an index extra the default stays -1 and the pager stays on page 0.
            if (startIndex != -1) {
                photoPager.setCurrentItem(startIndex, false);
            }
        }

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    /**
     * Items use group ids 1 and 3 with item id 0, so onContextItemSelected must tell them apart by
     * group id, not by item id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflates the options menu, removes the captions toggle when captions are not on by default,
     * and removes the wallpaper entry when wallpaper is disabled. When sharing is enabled, it adds
     * a share item with id R.id.share that is always shown as an action bar icon and is handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem share;

        // Create the Options Menu
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsByDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // Render share button as action bar icon
            share = menu.add(0, R.id.share, 0, R.string.options_menu_share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the same content ad into the same layout as onCreate when the base activity triggers a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        /**
         * Load banner ad(s)
         **/
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    /**
     * Unregistering pairs with the registration in onCreate; unregistering a receiver that is not
     * registered throws IllegalArgumentException, so the two calls must stay matched.
     */
    @Override
    public void onDestroy() {
        // Activity is terminating...
        super.onDestroy();

        // Unregister the wallpaper change receiver
        unregisterReceiver(wallpaperChangeReceiver);
    }

    /**
     * Handles the wallpaper, captions and share actions and passes everything else to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper: // show option to set current photo as wallpaper
                checkStoragePermission();

                return true;
            case R.id.captions: // change caption state
                // The toggle updates the shared flag first, so fragments created later through
                // getItem also pick up the new state.
                captionsVisible = !captionsVisible;

                int currentFragmentPosition = this.photoPager.getCurrentItem();

                // Change caption visibility of the current fragment
                updateFragmentState(currentFragmentPosition, captionsVisible, true);

                // Change the caption visibility of all cached fragments to match it.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cachedFragment = null;
                    // Entries can be cleared by destroyItem or by garbage collection, so get() may
                    // return null and such positions are skipped.
                    WeakReference<Fragment> fragmentReference = pagerAdapter.fragmentCache.get(i);

                    if (fragmentReference != null) {
                        cachedFragment = fragmentReference.get();
                    }

                    PhotoViewerFragment thisFragment = (PhotoViewerFragment) cachedFragment;

                    if ((i != currentFragmentPosition) &&
                            (thisFragment != null)) {
                        thisFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }

                return true;
            case R.id.share: // brings up share dialog
                Intent resultIntent = createShareIntent(this.photoPager.getCurrentItem());
                if (resultIntent != null) {
                    startActivity(resultIntent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        /**
         * Activity paused
         **/
        super.onPause();
    }

    /**
     * Request code 2 is the one set by checkStoragePermission. grantResults can be empty, so its
     * length is checked before the first result is read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 2: // set as wallpaper
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(photoPager.getCurrentItem());
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }
    }

    /**
     * Reads the caption state before calling the superclass, so any fragment state restored during
     * that call sees the saved value.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Get the saved caption state
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        /**
         * Activity resumed
         **/
        super.onResume();
    }

    /**
     * The value is saved under "CaptionState", the key that onCreate and onRestoreInstanceState
     * read.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save caption state
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onStart() {
        /**
         * Activity starting
         **/
        super.onStart();
    }

    @Override
    protected void onStop() {
        /**
         * Activity stopping
         **/
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must contain R.id.pager and R.id.contentAdLayout, which onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.photo_main);
    }

    // Adapter for the viewpager using FragmentStatePagerAdapter
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by pager position; entries are cleared but never removed, so a key may map to a
         * reference whose fragment is gone.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Clear the cached reference as it may be stale by now.
            WeakReference<Fragment> thisItem = fragmentCache.get(position);

            if (thisItem != null) {
                thisItem.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count comes from the file-name array, and getItem indexes the titles and
            // captions arrays by the same position, so those arrays need at least as many entries.
            String[] photoFiles = getResources().getStringArray(R.array.Gallery176433_photo_files);

            return photoFiles.length;
        }

        /**
         * Creates the fragment for position with the folder-prefixed asset path, its title and
         * caption, the current caption state and the shared image cache. It returns null only when
         * resources or any of the arrays are null.
         */
        @Override
        public final Fragment getItem(int position) {
            Fragment newFragment = null;
            String photoPath;

            if (getResources() != null) {
                // get photo file path
                String[] photoFiles = getResources()
                        .getStringArray(R.array.Gallery176433_photo_files);

                // get photo title
                String[] photoTitles = getResources()
                        .getStringArray(R.array.Gallery176433_photo_titles);

                // get photo captions
                String[] photoCaptions = getResources()
                        .getStringArray(R.array.Gallery176433_photo_captions);

                // add subfolder path to file names
                if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
                    photoPath = "Gallery176433/gallery_736234_498785_176433/" + photoFiles[position];

                    newFragment = PhotoViewerFragment
                            .newInstance(photoPath, photoTitles[position], photoCaptions[position],
                                    captionsVisible, imageCache);
                }
            }

            return newFragment;
        }

        /**
         * Every call, including those from updateFragmentState, replaces the weak reference at
         * position with one to the fragment returned by the superclass, which may be an existing
         * fragment or a new one.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object thisInstance = super.instantiateItem(container, position);

            if (thisInstance != null) {
                PhotoViewerFragment thisFragment = (PhotoViewerFragment) thisInstance;
                WeakReference<Fragment> weakFragmentReference = fragmentCache.get(position);

                // If there is existing reference, then clear it before putting a new one in
                if (weakFragmentReference != null) {
                    weakFragmentReference.clear();
                }

                // Put a weak reference to the fragment in the hash map.
                weakFragmentReference = new WeakReference<Fragment>(thisFragment);
                fragmentCache.put(position, weakFragmentReference);
            }

            return thisInstance;
        }

    }

    /**
     * Reacts to system wallpaper-change broadcasts and confirms success only for changes this
     * activity started directly through WallpaperManager.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) { // custom receiver class for inbound wallpaper
            // change broadcast
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                        .show();
                // Cleared right after the toast, so each pending change shows at most one success
                // message.
                wallpaperChangePending = false;
            }
        }
    }
}
