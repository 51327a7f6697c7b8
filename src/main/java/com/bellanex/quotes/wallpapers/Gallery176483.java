/*
 * Shows a swipeable pager of photos bundled as app assets, each page a fragment built from
 * parallel string arrays of file names, titles and captions. The caption flag captionsVisible is
 * shared state: it is restored from saved state, handed to each new fragment and pushed to live
 * fragments through refreshFragment on page events and on the captions toggle. Setting a wallpaper
 * first checks the write-storage permission, then copies the asset into a public Pictures
 * subfolder, registers it with MediaStore and opens an ACTION_ATTACH_DATA chooser, falling back to
 * a helper intent or WallpaperManager.setStream. A receiver registered in onCreate and
 * unregistered in onDestroy shows a toast when the wallpaper changes while a set is pending.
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
 * Acts as its own page-change listener, so onPageScrolled and onPageSelected keep caption
 * visibility in step as the user swipes.
 */
public class Gallery176483 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    // scroll to the position passed in the intent extras
    private boolean useIntentIndex = false;

    // enable set as wallpaper and share image
    private boolean canSetWallpaper = !DeviceUtils.isWallpaperRestricted();
    /**
     * Gates the share action everywhere it appears: the options menu item, the context menu group
     * 3 and createShareIntent itself.
     */
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the captions toggle and new activities start with
     * captions hidden.
     */
    private boolean captionsDefault = true;
    // set wallpaper events
    private boolean wallpaperPending = false;
    /**
     * Overwritten in onCreate and onRestoreInstanceState from the "CaptionState" key, so this
     * initializer only matters before those run.
     */
    private boolean captionsVisible = captionsDefault;

    // set detail page layout
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps the two unpinned detail styles to their pinned counterparts and passes any other
        // style id through unchanged; for example DetailOverrides_UnpinnedNoImage becomes
        // DetailOverrides_PinnedNoImage.
        int resId = super.getDetailOverridesResId();

        switch (resId) {
            case R.style.DetailOverrides_UnpinnedWithBackgroundImage: {
                resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
                break;
            }

            case R.style.DetailOverrides_UnpinnedNoImage: {
                resId = R.style.DetailOverrides_PinnedNoImage;
                break;
            }
        }

        return resId;
    }

    // set a custom status bar color
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // define detail page options menu
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // define the parent path
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();

        // Reads the parent path from a string array resource on every call rather than caching it.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static resolver with this activity and the "material" key.
        return parentResolver.isParentReachable(this, "material");
    }

    /**
     * Inner class so it can read and clear the outer wallpaperPending flag; a wallpaper change
     * that this activity did not start shows no toast.
     */
    private class WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // handle wallpaper set / intent chooser after-results
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared after the first toast so further change broadcasts stay silent until the
                // next set request.
                wallpaperPending = false;
            }
        }
    }
    /**
     * Assigned in onCreate before the adapter exists, because getItem passes this cache to every
     * fragment it creates.
     */
    private ImageCache imageCache = null;
    /**
     * Final so the exact instance registered in onCreate is the one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int lastPosition = -1;

    private Uri copyAssetToPictures(int index, boolean forWallpaper) {

        File photoFile = null;
        String assetName = getPhotoAssetPath(index);

        // if there is an asset at the specified position, copy it to Pictures folder
        if (assetName != "") {

            Uri imageUri = Uri.parse(assetName);

            if (imageUri != null) {

                String baseName = imageUri.getLastPathSegment();
                // The extension keeps its dot, taken from the last dot onward: "a.b.jpg" gives
                // ".jpg".
                String extName = baseName.substring(baseName.lastIndexOf("."));

                if (forWallpaper) {
                    // use "wallpaper" label for file name
                    if ((baseName != null) && (!"".equals(baseName))) {
                        extName = baseName.substring(baseName.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        baseName = "wallpaper";
                        extName = ".jpg";
                    }
                } else {
                    if ((baseName != null) && (!"".equals(baseName))) {
                        // use original file name
                    } else {
                        baseName = "image";
                        extName = ".jpg";
                    }
                }

                File savePath;

                // create path to Pictures folder
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // API 8 and later use the platform's public Pictures directory; older releases
                    // build the same path by hand under external storage.
                    savePath = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
                } else {
                    savePath = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
                }

                // create Pictures folder if necessary
                if (!savePath.exists()) {
                    // mkdirs also creates any missing parent directories.
                    savePath.mkdirs();
                }

                String imageFile = savePath.getAbsolutePath();
                if (imageFile != null) {
                    imageFile = uniqueFileUri(imageFile, baseName, extName);
                }

                // return file URI
                if (imageFile != null) {
                    imageUri = Uri.parse(imageFile);

                    if (imageUri != null) {
                        photoFile = new File(imageUri.getPath());
                    }
                } else {
                    imageUri = null;
                }

                // copy image to Pictures folder
                if (photoFile != null) {

                    try {
                        // An IOException from openFd or the copy is caught below, so the media
                        // scan is skipped but the URI is still returned.
                        copyStream(getResources().getAssets().openFd(assetName), photoFile);

                        // update Gallery
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                        // The scan broadcast makes the new file visible to gallery and picker
                        // apps.
                        this.sendBroadcast(scanIntent);

                    } catch (IOException e) {
                        // asset could not be copied, the file URI is still returned
                        e.printStackTrace();
                    }
                }

                return imageUri;
            }
        }

        return null;
    }

    private static String uniqueFileUri(String folder, String base, String ext) {

        int index = 0;
        String fileName = base + ext;
        File imageFile = new File(folder, fileName);

        while (imageFile.exists()) {
            index++;
            fileName = base + index + ext;
            imageFile = new File(folder, fileName);
        }

        return "file://" + folder + File.separator + fileName;
    }

    /**
     * Copies the whole asset into fileTo through buffered streams in 8 KB chunks, logging and
     * rethrowing any IOException so the caller sees the failure; both streams are closed in the
     * finally block.
     */
    private static void copyStream(AssetFileDescriptor fd, File fileTo) throws IOException {

        InputStream in = null;
        OutputStream out = null;

        try {

            in = new BufferedInputStream(fd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(fileTo));

            byte[] buf = new byte[8192];
            int len;
            // read returns -1 only at end of stream; each chunk writes exactly len bytes, so a
            // short final read is not padded.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Positions outside 0..count-1 are ignored, which lets onPageScrolled pass index + 1 on the
     * last page. instantiateItem returns the fragment the pager already holds or builds one
     * through getItem, and the override below records it in the weak-reference map.
     */
    private void refreshFragment(int position, boolean show, boolean animate) {

        if ((position >= 0) && (position < pagerAdapter.getCount())) {

            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(show, animate);
            }
        }
    }

    /**
     * Creates a chooser for sharing the photo at the given position.
     */
    private Intent createShareIntent(int position) {
        // Returns null when sharing is disabled or no asset exists at position; otherwise it
        // returns a chooser wrapping an ACTION_SEND intent whose stream is a content URI made from
        // the provider authority followed by the asset path.
        Intent shareIntent = null;
        String photoPath = "";
        Uri photoUri = null;

        if (canShare) {

            // set file share type
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");

            // get the photo at the specified position
            photoPath = getPhotoAssetPath(position);

            // photo found
            if (photoPath != "") {
                // Sharing points at the asset provider, so unlike setting a wallpaper no file is
                // copied to external storage.
                photoUri = Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath);

                // only provide content
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);

                // no photo found
            } else {
                shareIntent = null;
            }

            // not sharing
        } else {
            shareIntent = null;
        }

        // create chooser for the share intent
        if (shareIntent != null) {
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return shareIntent;
    }

    /**
     * Turns a pager position into an asset path by prefixing the gallery folder to the matching
     * photo_files entry, so position 2 yields the folder followed by photo_files[2]. Out-of-range
     * positions and empty entries yield "", which callers treat as no photo.
     */
    private String getPhotoAssetPath(int position) {
        /* based on asset pattern: Gallery<photo id>/gallery_<post id>_<blog id>_<photo id>/<photo_file> */
        Resources res = getResources();

        String photoPath = "";
        String photoFiles[] = res.getStringArray(R.array.Gallery176483_photo_files);

        if ((position >= 0) && (position < photoFiles.length)) {
            if (photoFiles[position] != "") {
                photoPath = "Gallery176483/gallery_736234_498785_176483/" + photoFiles[position];
            }
        }

        return photoPath;
    }

    /**
     * Sets the photo at the given position as wallpaper, through a "set as" chooser
     * or directly from an input stream.
     */
    private void setWallpaper(int position) {

        // On API 9 and later, or when WallpaperHelper allows a chooser, the photo is copied to a
        // real file, registered with MediaStore and offered through an ACTION_ATTACH_DATA chooser.
        // On older releases the asset is streamed straight into WallpaperManager. wallpaperPending
        // is set before a stream set so the change broadcast can show the success toast.
        if (canSetWallpaper) {

            // before API 9 a stream is used unless the "set as" intent is supported
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperHelper.useChooser())) {

                if (canSetWallpaper) {
                    // set wallpaper using a temporary file
                    String photoPath = getPhotoAssetPath(position);

                    // photo file exists
                    if (photoPath != "") {

                        // create temporary photo file for the setAs() intent, some devices need a
                        // physical URI for the image, not a provider content:// URI
                        Uri photoUri = copyAssetToPictures(position, canSetWallpaper);
                        File photoFile = new File(photoUri.getPath());

                        // need to insert media for file into the content provider so the picker apps
                        // can see it
                        String photoFilePath = photoFile.getAbsolutePath();

                        ContentResolver resolver = getContentResolver();
                        // Looks up an existing MediaStore row whose DATA column equals this file's
                        // path, so a file that is already indexed is reused instead of inserted
                        // twice.
                        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.ImageColumns._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{photoFilePath}, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            // A found row becomes a content URI by appending its id; id 42 gives
                            // EXTERNAL_CONTENT_URI + "/42".
                            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

                            photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    Integer.toString(imageId));

                            // set content:// URI for the set as wallpaper intent
                        } else if (photoFile.exists()) {

                            ContentValues values = new ContentValues();
                            // Inserting a row holding only the file path gives picker apps a
                            // content URI for a file that the scan has not indexed yet.
                            values.put(MediaStore.Images.Media.DATA, photoFilePath);

                            // set content:// URI for the set as wallpaper intent
                            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    values);

                            // photo file not found/inserted, do nothing
                        } else {
                            // With neither a row nor a file there is nothing to hand over, so no
                            // chooser is started.
                            photoUri = null;
                        }
                        if (cursor != null) {
                            // Closed after both branches because the cursor is only needed for the
                            // id lookup above.
                            cursor.close();
                        }

                        // use a temporary file for the setAs wallpaper intent
                        if (photoUri != null) {

                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(photoUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Both grants let the chosen app read and change the content URI for
                            // cropping.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // The flag is added to the chooser intent itself, after wrapping, so
                            // the chooser is started in a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // pass the URI of the temporary photo to the wallpaper manager for cropping
                            // set up ACTION_ATTACH_DATA intent properties as follows:
                            // Intent.setData() = "the data field actually associated with the attachment"
                            // add mimeType as an extra
                            // Intent.setFlags() = "mark the URI as both readable and writable" *CRITICAL*
                            // start a chooser for the share intent to the user
                            getActivityTitleForAnalytics();

                            // ActivityNotFoundException means no app can handle
                            // ACTION_ATTACH_DATA; the helper's intent is tried first, then a
                            // direct stream set.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {

                                // try the helper's wallpaper intent
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(Gallery176483.this);

                                    // fall back to setting the wallpaper from a stream
                                } else {
                                    try {
                                        // Same stream path as the pre-API-9 branch below:
                                        // wallpaperPending is set first and cleared with a failure
                                        // toast if the asset cannot be opened.
                                        if (photoPath != "") {

                                            try {
                                                // undefined result
                                                wallpaperPending = true;

                                                // set wallpaper using input stream
                                                InputStream is = this.getResources().getAssets().open(photoPath);
                                                // wallpaper return value is void
                                                WallpaperManager.getInstance(this).setStream(is);
                                                // perceived success (no way to confirm in the API)
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e1) {
                                                // perceived failure (no way to confirm in the API)
                                                wallpaperPending = false;

                                                // Toast to warn the user
                                                Toast.makeText(this,
                                                        R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e1) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    }
                }

                // use a stream for this single instance
            } else {
                // Older releases without chooser support stream the asset straight into
                // WallpaperManager, with no copy to external storage.
                String photoPath = getPhotoAssetPath(position);

                // photo file exists
                if (photoPath != "") {

                    try {
                        // undefined result
                        wallpaperPending = true;

                        // set wallpaper using input stream
                        InputStream is = this.getResources().getAssets().open(photoPath);
                        // wallpaper return value is void
                        WallpaperManager.getInstance(this).setStream(is);
                        // perceived success (no way to confirm in the API)
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // perceived failure (no way to confirm in the API)
                        wallpaperPending = false;

                        // Toast to warn the user
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // set-up ALL / ONLY UI elements
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters here: captionsVisible and imageCache must be ready before the adapter is
        // set, because getItem reads both when it builds the first fragments.
        super.onCreate(savedInstanceState);

        // appearance
        setToolbarTitle(R.string.Gallery176483_activity_title);

        // restore state
        if (savedInstanceState != null) {
            // Falls back to true when the bundle lacks the "CaptionState" key.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsDefault;
        }

        // imageCache must be set before the adapter creates the fragments
        imageCache = ImageCache.getInstance(this);

        // register broadcast receiver for wallpaper set events
        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the activity's whole lifetime and paired with unregisterReceiver in
        // onDestroy.
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

        // create and set photo pager adapter
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // configure pager and set adapter
        viewPager = findViewById(R.id.pager);

        // 16dp page margin
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                .getDisplayMetrics()));

        viewPager.setAdapter(pagerAdapter);
        // This activity receives scroll and selection events and uses them to keep caption
        // visibility current.
        viewPager.setOnPageChangeListener(this);

        // scroll to specified image, if supplied
        int index = -1;
        // useIntentIndex is false by default, so the "index_position" extra is read only when it
        // is set to true.
        if (useIntentIndex) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }

            // if there is a valid index position
            if (index != -1) {
                // false jumps straight to the page without a scroll animation; -1, the
                // missing-extra default, leaves the pager on page 0.
                viewPager.setCurrentItem(index, false);
            }
        }
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        // The photo_main layout must provide the pager and contentAdLayout views that onCreate
        // looks up.
        setContentView(R.layout.photo_main);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Paired with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    // start and manage new activities here
    @Override
    public boolean onOptionsItemSelected(MenuItem itemPressed) {

        switch (itemPressed.getItemId()) {
            case R.id.share: {
                Intent shareIntent = createShareIntent(viewPager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            }
            case R.id.captions: {
                // Toggles the shared flag first so later fragments built by getItem use the new
                // value.
                captionsVisible = !captionsVisible;

                // show/hide captions on current page
                int position = viewPager.getCurrentItem();
                // Only the visible page animates its caption change.
                refreshFragment(position, captionsVisible, true);

                // show/hide captions on non-current pages
                for (int i = 0; i < pagerAdapter.getCount(); i++) {

                    Fragment cached = null;
                    // Positions never instantiated have no entry and destroyed ones have a cleared
                    // reference; both are skipped here and get the current flag later from getItem
                    // or refreshFragment.
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragments.get(i);
                    if (fragmentRef != null) {
                        cached = fragmentRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if ((i != position) && (fragment != null)) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }

                return true;
            }
            case R.id.set_as_wallpaper: {
                checkPermissionThenSetWallpaper();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(itemPressed);
            }
        }
    }

    /**
     * Set to 2 before each request so it matches the case 2 branch of onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    private void checkPermissionThenSetWallpaper() {
        permissionRequestCode = 2;
        // With the permission already granted the wallpaper is set at once; otherwise the request
        // result decides in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied before, so a dialog explains the need first; OK starts
            // the request and Cancel only closes the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176483.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //Just close the dialog
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create().show();
            } else {
                // Uses the same code 2 that onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // Only one permission is requested, so only grantResults[0] matters; an empty
                // array, as after an interrupted request, sets nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(viewPager.getCurrentItem());
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        // The inflated menu holds the captions and wallpaper items; share is added below so it
        // appears only when canShare is true.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // hide captions (default is show)
        if (menu != null) {
            // Removed when captions are off by default, so they can't be switched on.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
        }

        // hide set as wallpaper
        if (menu != null) {
            // Devices where wallpaper setting is restricted never see the wallpaper item.
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // add share menu item
        if (canShare) {
            // Added with R.id.share so onOptionsItemSelected handles it like an inflated item.
            MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

            // set action bar item properties
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // set up the action bar icon
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // group 1: set as wallpaper, group 3: share
        if (canSetWallpaper) {
            // Every item uses id 0, so onContextItemSelected dispatches on the group id: 1 for
            // wallpaper, 3 for share.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Context menu event handler
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // based on the item's group assignment
        int position = viewPager.getCurrentItem();

        // Acts on the current pager page, not on the view the menu was opened from.
        if (position != -1) {

            switch (item.getGroupId()) {
                case 1: {
                    if (canSetWallpaper) {
                        checkPermissionThenSetWallpaper();
                    }
                    break;
                }

                // No item is added in group 2, so this case only consumes the event.
                case 2: {
                    // save photo
                    break;
                }

                case 3: {
                    if (canShare) {
                        Intent shareIntent = createShareIntent(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                default: {
                    // Unknown groups go to the superclass, as the whole menu does when the
                    // position is -1.
                    return super.onContextItemSelected(item);
                }
            }

            return true;

            // position not valid, use default processing
        } else {
            return super.onContextItemSelected(item);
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

    @Override
    public void onBackPressed() {
        // standard behavior based on implemented navigation UI
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save state
        if (savedInstanceState != null) {
            // Uses the same "CaptionState" key that onCreate and onRestoreInstanceState read.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // restore state
        if (savedInstanceState != null) {
            // Re-reads the flag before super, with true as the default if the key is missing.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads into the same layout with the same config as onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176483_activity_title);
    }

    /**
     * No action on this page change event.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Updates captions of the current and next page
     */
    @Override
    public void onPageScrolled(int index, float offset, int positionOffsetPixels) {

        // While dragging, page index and index + 1 are both on screen, so both are updated without
        // animation; refreshFragment drops index + 1 when it is past the last page.
        refreshFragment(index, captionsVisible, false);
        refreshFragment(index + 1, captionsVisible, false);
    }

    /**
     * Updates captions of the selected page
     */
    @Override
    public void onPageSelected(int position) {

        viewPager.activeView = null;

        // Reapplies the shared flag without animation in case this page's fragment was built
        // before the last toggle.
        refreshFragment(position, captionsVisible, false);
    }

    /**
     * Pager adapter that manages fragment state
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps pager position to a weak reference of its fragment, filled by instantiateItem and
         * cleared by destroyItem; weak references do not keep fragments the pager has released
         * from being collected. The captions toggle reads it to reach off-screen pages.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            super.destroyItem(container, position, object);

            // Clears the reference but keeps the map entry, so a later lookup finds an empty
            // reference instead of a stale fragment.
            final WeakReference<Fragment> fragmentRef = fragments.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public int getCount() {
            // The page count is the length of the photo_files array, read from resources on each
            // call.
            return getResources().getStringArray(R.array.Gallery176483_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            Resources res = getResources();

            if (res != null) {

                // The three arrays are parallel: titles and captions must hold at least as many
                // entries as photo_files, or indexing by position throws.
                String files[] = res.getStringArray(R.array.Gallery176483_photo_files);
                String titles[] = res.getStringArray(R.array.Gallery176483_photo_titles);
                String captions[] = res.getStringArray(R.array.Gallery176483_photo_captions);

                if ((files != null) && (titles != null) && (captions != null)) {
                    // Each fragment gets the current caption flag at creation, so pages built
                    // after a toggle start in the new state.
                    fragment = PhotoViewerFragment.newInstance("Gallery176483/gallery_736234_498785_176483/" + files[position], titles[position], captions[position], captionsVisible, imageCache);
                }
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The superclass returns the fragment it already holds for position or builds one
            // through getItem; the cast assumes it is a PhotoViewerFragment, which getItem always
            // returns.
            Object fragmentObj = super.instantiateItem(container, position);

            if (fragmentObj != null) {

                PhotoViewerFragment fragment = (PhotoViewerFragment) fragmentObj;

                final WeakReference<Fragment> fragmentRef = fragments.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }

                // Replaces any earlier reference for this position with the fragment now in use.
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }

            return fragmentObj;
        }
    }
}
