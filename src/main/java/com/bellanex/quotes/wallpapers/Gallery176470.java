/*
 * Shows a swipeable pager of photos packaged as app assets, with a caption toggle, sharing and a
 * set-as-wallpaper action for the current page. The asset file names, titles and captions come
 * from parallel string-array resources. The adapter builds one viewer fragment per entry and keeps
 * weak references so a caption toggle can reach pages that are still live. Setting a wallpaper
 * first passes the write-storage permission check, then copies the asset into a public pictures
 * folder, registers it with the media store and offers a "set as" chooser, with a direct
 * WallpaperManager path as fallback. Caption visibility survives recreation under the
 * "CaptionState" key.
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

public class Gallery176470 extends AndromoActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Static, so it is shared by every instance of this activity; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    PhotoViewPager photoPager;

    PhotoPagerAdapter pagerAdapter;

    int selectedPosition = -1;

    /**
     * While this stays false, onCreate skips reading "index_position" from the launching intent
     * and the pager opens at its default page.
     */
    private boolean restoreIndexFromIntent = false;
    /**
     * Gates the context-menu entry, the options-menu item and the body of setAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted(); // enabled only on non-restricted devices
    private boolean shareEnabled = true; // on by default
    private boolean captionsEnabled = true;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
    /**
     * Set to true only just before a direct WallpaperManager.setStream call, so the receiver
     * toasts only for those sets. It is cleared on receipt or when opening the asset fails.
     */
    private boolean wallpaperPending = false;

    /**
     * Starts from captionsEnabled and is overwritten from saved state in onCreate and
     * onRestoreInstanceState; getItem passes it to every newly built page.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Filled in onCreate before the adapter exists, so each fragment built by getItem receives the
     * shared cache.
     */
    private ImageCache imageCache = null;

    /**
     * Listens for ACTION_WALLPAPER_CHANGED. It toasts only when this activity started a direct
     * set, so a wallpaper change from elsewhere stays silent.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private Uri exportPhotoToPictures(int position, boolean forWallpaper) {
        Uri photoToImport = null;
        File outputFile = null;
        String assetPath = getPhotoPath(position);
        if (assetPath != "") {
            photoToImport = Uri.parse(assetPath);
            if (photoToImport != null) {
                String fileName = photoToImport.getLastPathSegment();
                // The extension keeps its leading dot and takes only the last segment: "a.b.jpg"
                // gives ".jpg".
                String extName = fileName.substring(fileName.lastIndexOf("."));
                if (forWallpaper) {
                    if ((fileName != null) && (!"".equals(fileName))) {
                        extName = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else { // Fall back for unlikely case where filename has no actual name
                        extName = ".jpg";
                        fileName = "wallpaper";
                    }
                } else {
                    if ((fileName == null) || ("".equals(fileName))) {
                        extName = ".jpg";
                        fileName = "image";
                    }
                }

                // Not supported on devices below Froyo
                File outputPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ?
                        new File(Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                File.separator + "Death Quotes Wallpapers") :
                        new File(Environment
                                .getExternalStorageDirectory() +
                                File.separator + "Pictures" +
                                File.separator + "Death Quotes Wallpapers");
                // mkdirs also creates any missing parent directories.
                if (!outputPath.exists()) {
                    outputPath.mkdirs();
                }
                // Determine unique file name
                String unique = outputPath.getAbsolutePath();
                if (unique != null) {
                    // Appends a counter to the name until no existing file clashes, so earlier
                    // exports are never overwritten.
                    unique = uniqueFileUrl(unique,
                            fileName, extName);
                }
                if (unique != null) {
                    // Get output URI to import image to
                    photoToImport = Uri.parse(unique);
                    if (photoToImport != null) {
                        // Get file object from output path
                        outputFile = new File(photoToImport.getPath());
                    }
                } else {
                    photoToImport = null;
                }
                // The copy runs only when a target file was resolved.
                if (outputFile != null) {
                    try {
                        copyAssetToFile(getResources().getAssets()
                                .openFd(assetPath), outputFile);
                        // The media scanner broadcast asks the system to index the new file so
                        // gallery apps can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoToImport));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return photoToImport;
    }

    private static String uniqueFileUrl(String path, String filename, String extName) {
        String fullFilename = filename.concat(extName);
        File testFile = new File(path, fullFilename);
        int index = 0;
        while (testFile.exists()) {
            ++index;
            fullFilename = filename.concat(String.valueOf(index)).concat(extName);
            testFile = new File(path, fullFilename);
        }
        return "file://" + path + File.separator + fullFilename;
    }

    /**
     * Holds 2, the same literal that onRequestPermissionsResult matches to resume the wallpaper
     * flow.
     */
    private int permissionRequestCode;

    /**
     * If write storage is already granted, it sets the current page as wallpaper at once.
     * Otherwise it requests the permission, after an explanatory dialog when the platform advises
     * one. The outcome then arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        int hasWriteSdCardPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteSdCardPermission != PackageManager.PERMISSION_GRANTED) {
            // This returns true after an earlier denial without "don't ask again", which is when
            // the rationale dialog is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176470.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel simply dismisses the dialog; no request is made and no
                                // wallpaper is set.
                                break;
                        }
                    }
                };

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setNegativeButton(android.R.string.cancel, onClick)
                        .create();
                dialog.show();
            } else {
                // The literal 2 must match the case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        2);
            }
        } else {
            setAsWallpaper(photoPager.getCurrentItem());
        }
    }

    /**
     * Positions outside 0..count-1 are ignored, which lets callers pass position + 1 on the last
     * page. instantiateItem returns the fragment already held for the position or builds one, and
     * the override also records its weak reference.
     */
    private void applyFragmentState(int position, boolean captionsVisible, boolean animate) {
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment =
                    (PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    /**
     * Streams the asset into the file through an 8 KB buffer until read returns -1. An IOException
     * is printed and rethrown to the caller, and the finally block closes whichever streams were
     * opened.
     */
    private static void copyAssetToFile(AssetFileDescriptor sourceAssetFD, File destinationFile) throws IOException {
        InputStream source = null;
        OutputStream destination = null;
        try {
            final byte[] buffer = new byte[8192];
            int bytesRead = 0;
            source = new BufferedInputStream(sourceAssetFD.createInputStream());
            destination = new BufferedOutputStream(new FileOutputStream(destinationFile));
            while ((bytesRead = source.read(buffer)) != -1) {
                destination.write(buffer, 0, bytesRead);
            }
            source.close();
            destination.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            throw e1;
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                throw e1;
            }
        }
    }

    /**
     * Returns a chooser that wraps ACTION_SEND, carrying a content Uri made from the app's asset
     * provider authority plus the asset path. It returns null when sharing is off or the position
     * has no asset, and both callers check for null before starting it.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent shareIntent = null;
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                // The MIME type is fixed as JPEG whatever the asset's extension.
                shareIntent.setType("image/jpeg");
                String photoShareTargetPath = getPhotoPath(position);
                if (photoShareTargetPath != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/"
                                    + photoShareTargetPath));
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                return Intent.createChooser(
                        shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Maps a pager position to an asset-relative path by prefixing the gallery's asset folder.
     * Out-of-range positions give "", which callers test before using the path. Example: position
     * 0 with files[0] = "a.jpg" gives the folder prefix followed by "a.jpg".
     */
    private String getPhotoPath(int position) {
        String photo = "";
        String[] files = getResources().getStringArray(R.array.Gallery176470_photo_files);
        if ((position >= 0) && (position < files.length) && (files[position] != "")) {
            photo = "Gallery176470/gallery_736234_498785_176470/"
                    .concat(files[position]);
        }
        return photo;
    }

    /**
     * On Gingerbread or later, or when WallpaperHelper.useChooser() agrees, it exports a copy,
     * finds or creates its media store row and opens a "set as" chooser with that content Uri. If
     * no activity can take the chooser, it uses WallpaperHelper's fallback or streams the asset
     * straight into WallpaperManager. Older devices take the direct path at once.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
                if (wallpaperEnabled) {
                    String path = getPhotoPath(position);
                    if (path != "") {
                        Uri fileUri = exportPhotoToPictures(position, true);
                        File outputFile = new File(fileUri.getPath());
                        String photoPath = outputFile.getAbsolutePath();
                        // See if photo is in Media Provider's database
                        Cursor c = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{photoPath}, null);

                        // If it is, use existing ID; otherwise, insert new.
                        Uri wallpaperUri = null;
                        // A matching row is reused by appending its _ID: id 42 gives
                        // EXTERNAL_CONTENT_URI followed by "/42".
                        if (c != null && c.moveToFirst()) {
                            int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
                            wallpaperUri = Uri.withAppendedPath(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (outputFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, photoPath);
                            wallpaperUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    values);
                        }
                        if (c != null) {
                            c.close();
                        }

                        if (wallpaperUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(wallpaperUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // These grants let the chosen app open the media store Uri.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent intentChooser = Intent
                                    .createChooser(intent,
                                            getString(R.string.set_as_chooser_title));
                            // NEW_TASK starts the chosen activity in its own task.
                            intentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            try {
                                startActivity(intentChooser);
                            } catch (ActivityNotFoundException e) {
                                // Runs only when no installed activity handles the chooser intent.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                } else {
                                    try {
                                        if (path != "") {
                                            try {
                                                // The flag is raised before setStream so the
                                                // receiver sees it when the wallpaper-changed
                                                // broadcast arrives.
                                                wallpaperPending = true;
                                                InputStream source = getResources()
                                                        .getAssets().open(path);
                                                WallpaperManager wallpaperManager =
                                                        WallpaperManager.getInstance(this);
                                                wallpaperManager.setStream(source);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e1) {
                                                wallpaperPending = false;
                                                Toast.makeText(
                                                        this,
                                                        R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e1) {
                                        // proceed safely, no need to set wallpaper
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Pre-Gingerbread path with no chooser: it sets the asset stream directly and
                // relies on the receiver for the success toast.
                String path = getPhotoPath(position);
                if (path != "") {
                    try {
                        wallpaperPending = true;
                        InputStream source = getResources().getAssets().open(path);
                        WallpaperManager wallpaperManager =
                                WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(source);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(
                                this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Pushes the current caption setting, without animation, to this page and the next one.
        // applyFragmentState skips the next one when it is past the end.
        applyFragmentState(position, captionsVisible, false);
        applyFragmentState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        photoPager.activeView = null;
        applyFragmentState(position, captionsVisible, false);
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state.
     * fragmentRefs maps each position to a weak reference so the caption toggle can reach live
     * pages without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs =
                new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds the page from the same index of the three arrays. getCount uses only the file
         * array, so the title and caption arrays need at least as many entries. The current
         * captionsVisible is passed so rebuilt pages match the toggle.
         */
        @Override
        public final Fragment getItem(int position) {
            PhotoViewerFragment fragment = null;
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery176470_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery176470_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery176470_photo_captions);
                if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
                    fragment =
                            PhotoViewerFragment.newInstance(
                                    "Gallery176470/gallery_736234_498785_176470/"
                                            .concat(photoFiles[position]),
                                    photoTitles[position],
                                    photoCaptions[position], captionsVisible, imageCache);
                }
            }
            return fragment;
        }

        @Override
        public final int getCount() {
            // The count is read from resources on every call rather than cached.
            return getResources().getStringArray(R.array.Gallery176470_photo_files).length;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object created = super.instantiateItem(container, position);
            if (created != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) created;
                // Any earlier reference for this position is cleared before the new one is stored,
                // so each position holds at most one live reference.
                WeakReference<Fragment> reference = fragmentRefs.get(position);
                if (reference != null) {
                    reference.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return created;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map entry stays but now yields null, so the caption loop in
            // onOptionsItemSelected skips this position.
            WeakReference<Fragment> reference = fragmentRefs.get(position);
            if (reference != null) {
                reference.clear();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176470_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the unpinned detail styles for their pinned counterparts; any other style id passes
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int superOverrideId = super.getDetailOverridesResId();
        if (superOverrideId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (superOverrideId == R.style.DetailOverrides_UnpinnedNoImage)
            return R.style.DetailOverrides_PinnedNoImage;
        return superOverrideId;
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
        // "material" is passed through as given to the shared resolver.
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
     * Group ids match onCreateContextMenu: 1 starts the wallpaper flow, 3 shares, and 2 is
     * consumed with no action. Any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = photoPager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    return true;
                }
                case 2: {
                    return true;
                }
                case 3: {
                    if (shareEnabled) {
                        Intent intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setToolbarTitle(R.string.Gallery176470_activity_title);

        // A fresh start uses the captionsEnabled default; a recreated activity uses the saved
        // value, which itself defaults to true.
        captionsVisible = (state == null) ? captionsEnabled
                : state.getBoolean("CaptionState", true);

        imageCache = ImageCache.getInstance(this);

        // Register wallpaper change/set reply receiver
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy. The receiver stays active for the whole
        // life of the activity, so a set that finishes while it is in the background still toasts.
        registerReceiver(wallpaperChangeReceiver, intentFilter);

        // imageCache is assigned above first, because getItem hands it to each fragment.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        photoPager = findViewById(R.id.pager);
        // Converts a 16dp gap between pages to pixels; at density 2.0 that is 32 px.
        photoPager.setPageMargin((int) TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                                .getDisplayMetrics()));
        photoPager.setAdapter(pagerAdapter);
        // Routes page callbacks to this activity so caption state is pushed to pages as they
        // scroll into view.
        photoPager.setOnPageChangeListener(this);
        if (restoreIndexFromIntent) {
            Bundle extras = getIntent().getExtras();
            int position = (extras != null ?
                    extras.getInt("index_position", -1) : -1);
            if (position != -1) {
                photoPager.setCurrentItem(position, false);
            }
        }

        // Load the content ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // The first argument is the group id that onContextItemSelected switches on.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Items for disabled features are removed so they never reach onOptionsItemSelected.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Add Share button if enabled
        MenuItem item = null;
        if (shareEnabled) {
            // The share item is added in code with R.id.share so the share case in
            // onOptionsItemSelected handles it.
            item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        }

        if (shareEnabled) {
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // Repeats the content-ad load from onCreate when the base class signals a delayed ad load.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share: {
                Intent intent = createShareIntent(photoPager.getCurrentItem());
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                checkStoragePermission();
                return true;
            }
            case R.id.captions: {
                // The visible page is updated with animation. Other live pages are updated without
                // animation. Pages whose references were cleared are skipped and pick up the new
                // value when getItem recreates them.
                captionsVisible ^= true; // toggle
                int position = photoPager.getCurrentItem();
                applyFragmentState(position, captionsVisible, true);
                // Keys in fragmentRefs are pager positions, so walking 0..count-1 visits every
                // page ever built; the current page was already animated above.
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if ((i != position) && (photoFragment != null)) {
                        photoFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            }
            default: {
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int permsRequestId, final String[] perms,
                                           final int[] results) {
        // Code 2 comes from checkStoragePermission. When the permission is denied or the result is
        // empty, nothing happens and no wallpaper is set.
        switch (permsRequestId) {
            case 2: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(photoPager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(permsRequestId, perms, results);
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same key as onCreate, so the restored value overrides whatever onCreate chose.
        if (savedInstanceState != null) {
            captionsVisible =
                    savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The caption flag is stored next to the superclass state and read back in onCreate and
        // onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(
                    "CaptionState", captionsVisible);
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
    protected void setContentView() {
        // The layout must provide R.id.pager and R.id.contentAdLayout, which onCreate looks up
        // after the content view is set.
        setContentView(R.layout.photo_main);
    }
}
