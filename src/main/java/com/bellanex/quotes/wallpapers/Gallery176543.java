/*
 * Shows a swipeable gallery of image assets bundled with the app, one fragment per page, with
 * options to toggle captions, share the current image and set it as wallpaper. A view pager drives
 * a fragment-state adapter that builds each page from three parallel string-array resources. The
 * adapter keeps weak references to the fragments it creates so that a caption toggle can reach
 * pages that are already built. Setting a wallpaper first passes a storage permission check, then
 * either streams the asset to the wallpaper manager or exports it to public Pictures storage and
 * offers a "set as" chooser. A receiver that lives from onCreate to onDestroy turns a pending
 * wallpaper flag into a success toast, and caption visibility is carried through saved instance
 * state.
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
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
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
 * Acts as its own page-change listener, so caption state is pushed to each page as it scrolls into
 * view or is selected.
 */
public class Gallery176543 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance shares it; it is used only to decide whether the parent screen is
     * reachable under the "material" style.
     */
    private static ParentResolver parentResolver = new ParentResolver();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    int selectedIndex = -1;

    /**
     * Set to 2 before each permission request; the rationale dialog passes this value to
     * requestPermissions, and onRequestPermissionsResult matches on the same 2.
     */
    private int permissionRequestCode;

    /**
     * While false, onCreate ignores any "index_position" extra and the pager opens on its first
     * page.
     */
    private boolean openAtIndex = false;

    /**
     * Evaluated once when the instance is constructed; when false, the wallpaper menu entries are
     * left out and setAsWallpaper does nothing.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();

    private boolean shareEnabled = true;

    private boolean captionsEnabled = true;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * the activity exists.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();

    /**
     * Set just before a direct WallpaperManager write and cleared on failure or when the
     * wallpaper-changed broadcast arrives. The chooser route never sets it, so a wallpaper applied
     * by another app produces no toast here.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Caption visibility state, passed to fragments when pages change.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Obtained in onCreate before the adapter exists and handed to every fragment the adapter
     * creates.
     */
    private ImageCache imageCache = null;

    private Uri exportPhotoToGallery(int index, boolean forWallpaper) {
        String photoPath = getPhotoPath(index);

        if( photoPath != "") {
            Uri source = Uri.parse(photoPath);
            Uri destination = null;

            if( source != null) {
                File destinationFile = null;
                String sourceFileName;
                String directory;
                String fileName;
                String fileExtension;

                sourceFileName = source.getLastPathSegment();
                fileName = sourceFileName;
                // The extension keeps its dot and is cut at the last dot, so "a.b.jpg" yields
                // ".jpg".
                fileExtension = sourceFileName.substring(sourceFileName.lastIndexOf("."));

                // For wallpaper exports the base name is replaced by "wallpaper" while the source
                // extension is kept, so repeated exports become wallpaper, wallpaper1, wallpaper2
                // and so on.
                if (forWallpaper) {
                    if (sourceFileName != null && ! "".equals(sourceFileName)) {
                        fileExtension = sourceFileName.substring(sourceFileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else if (sourceFileName == null || "".equals(sourceFileName)) {
                    fileName = "image";
                    fileExtension = ".jpg";
                }

                // From API 8 on, the public Pictures directory is requested directly; older
                // releases build the same "Pictures" path under the external storage root. mkdirs
                // creates any missing parent folders, and its result is not checked.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    File exportFileDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
                    if (!exportFileDirectory.exists()) {
                        exportFileDirectory.mkdirs();
                    }
                    directory = exportFileDirectory.getAbsolutePath();
                } else {
                    File exportFileDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
                    if (!exportFileDirectory.exists()) {
                        exportFileDirectory.mkdirs();
                    }
                    directory = exportFileDirectory.getAbsolutePath();
                }

                String filePath = uniqueFilePath(directory, fileName, fileExtension);

                if (filePath != null ) {
                    destination = Uri.parse(filePath);
                    if (destination != null) {
                        destinationFile = new File(destination.getPath());
                    }
                }

                if ( destinationFile != null) {
                    try {
                        // openFd can only open assets stored uncompressed in the package; a
                        // compressed asset makes it throw an IOException, which ends up in the
                        // catch below.
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), destinationFile);
                        // The scan broadcast makes the new file visible to gallery apps and, once
                        // scanning finishes, lets the media store lookup in setAsWallpaper find
                        // it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destination));
                        return destination;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return destination;
                    }
                }
                return destination;
            }
        }

        return null;
    }

    private static String uniqueFilePath(String directory, String baseName, String extension) {
        String uniqueFileName = baseName + extension;
        int i = 0;

        while ((new File(directory , uniqueFileName).exists())){
            ++i;
            uniqueFileName = baseName + i + extension;
        }

        return "file://" + directory + File.separator + uniqueFileName;
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE at run time because the wallpaper route may export the image
     * to external storage. If the permission is already granted, the current page is set at once;
     * otherwise the work resumes in onRequestPermissionsResult. When the system says a rationale
     * should be shown, a dialog explains why, and only its OK button sends the request, so Cancel
     * drops the action.
     */
    private void checkStoragePermissionAndSet() {
        permissionRequestCode = 2;

        // Run time permission check
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176543.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            default:
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener);

                android.support.v7.app.AlertDialog optionsDialog = builder.create();
                optionsDialog.show();
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // Permission has already been granted
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Shows or hides the captions for a fragment. Normally called by the page change
     * callbacks to inform fragments of state changes.
     *
     * @param index The index of the page/fragment to change.
     * @param visible True to show captions in the fragment, false to hide them.
     * @param animate True to fade the captions in or out, false to switch them at once.
     */
    private void applyCaptionState(int index, boolean visible, boolean animate) {
        // Indexes outside the adapter's range are ignored, so onPageScrolled can pass position + 1
        // on the last page and nothing happens.
        if (index >= 0 && index < pagerAdapter.getCount()) {
            // instantiateItem returns the fragment the adapter already holds for that position or
            // creates one through getItem, so this call can build a page that is not yet on
            // screen.
            PhotoViewerFragment fragment = ((PhotoViewerFragment)pagerAdapter.instantiateItem(pager, index));
            if (fragment != null) {
                fragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * Copies an asset to a file.
     *
     * @param assetFileDescriptor The asset to copy.
     * @param file The file to copy to.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor,
                                        File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] buffer = new byte[8192];

            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));

            int count = 0;
            // Each write uses the count that read returned, so the last partial chunk of the
            // 8192-byte buffer is written without padding.
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output flushes its remaining bytes to the file; a failure while
            // closing is logged and rethrown, just like a copy error.
            try {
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
     * Builds an ACTION_SEND whose stream is a content URI made of the app's provider authority
     * followed by the asset path, then wraps it in a chooser titled from resources. Returns null
     * when sharing is off or the index has no photo path, and callers skip startActivity in that
     * case. The MIME type is image/jpeg whatever the file's extension.
     */
    private Intent createShareIntent(int index) {
        if (shareEnabled) {
            Intent shareIntent = null;

            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String photoPath = getPhotoPath(index);

                if( photoPath != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath));
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
            return shareIntent;
        }
        return null;
    }

    /**
     * Maps a page index to an asset path by prefixing the fixed gallery folder to the entry in the
     * photo files array. Returns "" for an index out of range or an empty entry, and callers treat
     * "" as "no photo". Example: index 0 with files[0] = "a.jpg" gives the folder prefix followed
     * by "a.jpg".
     */
    private String getPhotoPath(int index) {
        Resources resources = getResources();
        String photoPath = "";
        final String container = "Gallery176543/gallery_736234_498785_176543/";
        final String[] files = resources.getStringArray(R.array.Gallery176543_photo_files);

        if( index >=0 && index < files.length  && files[index] != "") {
            photoPath = container + files[index];
        }

        return photoPath;
    }

    /**
     * Takes one of two routes. Before Gingerbread, unless WallpaperHelper asks for a chooser, the
     * asset stream goes straight to WallpaperManager. Otherwise the asset is exported, a media
     * store URI is found or created for the file, and an ACTION_ATTACH_DATA chooser lets another
     * app apply it. If no app handles that intent, WallpaperHelper's fallback opens when there is
     * one; otherwise the direct stream write is used after all.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD &&
                    !WallpaperHelper.useChooser()) {
                String photoPath = getPhotoPath(index);

                if (photoPath != "") {
                    try {
                        // Raised before the write so the wallpaper-changed broadcast that the
                        // write triggers finds it set and shows the success toast.
                        wallpaperSetPending = true;
                        InputStream inputStream = getResources().getAssets().open(photoPath);
                        WallpaperManager.getInstance(this).setStream(inputStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (wallpaperEnabled) {
                    String photoPath = getPhotoPath(index);

                    if (photoPath != "") {
                        // The second argument is wallpaperEnabled, which is true on this branch,
                        // so the export is named "wallpaper" plus a numeric suffix when needed.
                        Uri exportFileURI = exportPhotoToGallery(index, wallpaperEnabled);
                        File exportedFile = new File(exportFileURI.getPath());

                        Uri exportContentURI = null;

                        String filePath = exportedFile.getAbsolutePath();
                        // Looks for a media store row whose DATA column equals the exported path;
                        // the first match's _ID becomes a content URI, for example
                        // EXTERNAL_CONTENT_URI/42 for id 42.
                        Cursor cursor = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{Images.Media._ID},
                                Images.Media.DATA + "=? ",
                                new String[]{filePath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
                            exportContentURI = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(id));
                        } else if (exportedFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(Images.Media.DATA, filePath);

                            exportContentURI = getContentResolver().insert(
                                    Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // The cursor is closed whichever of the branches above ran.
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (exportContentURI != null) {
                            Intent intent  = new Intent(Intent.ACTION_ATTACH_DATA);

                            intent.setDataAndType(exportContentURI, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grant flags let the chosen app open the content URI;
                            // FLAG_ACTIVITY_NEW_TASK is added to the chooser intent after
                            // wrapping, not to the inner intent.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();

                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // Reached when no installed app handles ACTION_ATTACH_DATA with
                                // the chooser.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                } else {
                                    // No "set as" handler: set the wallpaper directly
                                    try {
                                        if (photoPath != "") {
                                            try {
                                                wallpaperSetPending = true;
                                                InputStream inputStream = getResources().getAssets().open(photoPath);
                                                WallpaperManager.getInstance(this).setStream(inputStream);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException localException) {
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException localException) {
                                    }
                                }
                            }
                        }
                    }
                }

        }
    }

    /**
     * Page change callback.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Page change callback, called while a page is scrolled.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, the page at position and the page coming in at position + 1 both get the
        // current caption state without animation. A page built before the last toggle therefore
        // matches it as it comes into view.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    /**
     * Page change callback, called when a page is selected.
     */
    @Override
    public void onPageSelected(int position) {
        // Resets the pager's activeView on each selection before the newly selected page receives
        // the caption state.
        pager.activeView = null;
        applyCaptionState(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Supplies the activity title to the base class for analytics; setAsWallpaper also calls
        // it and ignores the result.
        return getString(R.string.Gallery176543_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int styleResId = super.getDetailOverridesResId();

        // Maps each of the two unpinned detail styles to its pinned counterpart; any other style
        // is returned unchanged.
        if (styleResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            styleResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (styleResId == R.style.DetailOverrides_UnpinnedNoImage) {
            styleResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return styleResId;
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
    public boolean onContextItemSelected(MenuItem item) {
        // Looks up the current page before dispatching, so every action applies to the page on
        // screen.
        int position = pager.getCurrentItem();

        if (position != -1) {
            // Dispatches on the group ids added in onCreateContextMenu: 1 is wallpaper and 3 is
            // share. Group 2 is consumed with no action, and any other group goes to the
            // superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermissionAndSet();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176543_activity_title);

        // Caption state is restored before the adapter is created, because getItem passes
        // captionsVisible into every new fragment; a saved bundle without the key defaults to
        // visible.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }

        // The cache must exist before the adapter builds its first page, since getItem hands it to
        // each fragment.
        imageCache = ImageCache.getInstance(this);

        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here so that any wallpaper change during the activity's life can clear the
        // pending flag and show the toast.
        registerReceiver(wallpaperChangedReceiver, wallpaperChangedFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        // The 16 dp page gap is converted to pixels for the display, for example 32 px at density
        // 2.0.
        pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (openAtIndex) {
            int targetPageIndex =  -1;
            Bundle intentExtras = getIntent().getExtras();

            if (intentExtras != null) {
                // A missing extra gives -1, which leaves the pager on its first page.
                targetPageIndex = intentExtras.getInt("index_position", -1);
            }
            if( targetPageIndex != -1) {
                pager.setCurrentItem(targetPageIndex, false);
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // The group ids given here are what onContextItemSelected switches on; every item id
            // is 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated captions and wallpaper entries are removed when those features are off;
        // share is not in the inflated menu and is added below instead.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Adding share menu item directly
        if (shareEnabled) {
            // The share item reuses R.id.share, so onOptionsItemSelected handles it the same way
            // as an inflated entry, and SHOW_AS_ACTION_ALWAYS keeps its icon in the toolbar.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE,
                    R.string.options_menu_share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.set_as_wallpaper: {
                checkStoragePermissionAndSet();
                break;
            }

            case R.id.captions: {
                // Flips the shared state, applies it with animation to the page on screen and
                // without animation to every other page whose weak reference is still alive. Pages
                // built later pick up the state through getItem.
                captionsVisible = !captionsVisible;

                // Apply change to the current fragment.
                int currentIndex = pager.getCurrentItem();
                applyCaptionState(currentIndex, captionsVisible, true);

                // Apply change to the other cached fragments.
                for(int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cachedFragment = null;
                    // The cache is keyed by position; a missing, cleared or collected reference
                    // yields null, and that page is skipped.
                    WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(i);
                    if (reference != null) {
                        cachedFragment = reference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if (i != currentIndex && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                break;
            }

            case R.id.share: {
                int currentIndex = pager.getCurrentItem();
                Intent shareIntent = createShareIntent(currentIndex);
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults means the request was cancelled, so nothing happens. On a
            // grant, the wallpaper is set for the page current when the result arrives, which may
            // not be the page shown when the request was made.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same "CaptionState" key that onSaveInstanceState writes, defaulting to
            // visible.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The key written here is read back in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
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
        // Supplies the layout to the base class; onCreate then finds the pager and ad container in
        // it by id.
        setContentView(R.layout.photo_main);
    }

    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a change this activity started, marked by the pending flag, produces the toast;
            // the flag is then cleared so a later outside change stays silent.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Creates one PhotoViewerFragment per entry in the photo files array.
     * FragmentStatePagerAdapter saves and destroys fragments that leave the pager's retained
     * range. The weak-reference map mirrors which fragments are instantiated so the caption toggle
     * can reach them without holding them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentCache;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry stays after this call, but its reference is cleared, so later lookups
            // get null from it.
            super.destroyItem(container, position, object);

            // Dispose of the cached reference
            WeakReference<Fragment> reference = fragmentCache.get(position);
            if (reference != null) {
                reference.clear();
            }
        }

        @Override
        public int getCount() {
            // return number of photos to be displayed
            return getResources().getStringArray(R.array.Gallery176543_photo_files).length;
        }

        @Override
        public Fragment getItem(int i) {
            Resources resources = getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery176543_photo_files);
                String [] titles = resources.getStringArray(R.array.Gallery176543_photo_titles);
                String [] captions = resources.getStringArray(R.array.Gallery176543_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // All three arrays are read with the same index, so titles and captions need
                    // at least as many entries as files; a shorter array throws
                    // ArrayIndexOutOfBoundsException.
                    final String fileURL = "Gallery176543/gallery_736234_498785_176543/" + files[i];
                    final String title = titles[i];
                    final String caption = captions[i];

                    // The fragment starts with the current caption state, so pages created after a
                    // toggle already match it.
                    return PhotoViewerFragment.newInstance(fileURL, title,caption, captionsVisible, imageCache);
                }
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either a restored fragment or one made by getItem; either way
            // the weak reference for this position is replaced with one to it.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;
                // Dispose of any existing cached reference and cache a new one
                WeakReference<Fragment> reference = fragmentCache.get(position);
                if (reference != null) {
                    reference.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }
    }

}
