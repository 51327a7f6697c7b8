/*
 * Shows a swipeable gallery of photos stored in the app's assets, one page per entry of the
 * Gallery176471_photo_files array, and lets the user toggle captions, share the current photo or
 * set it as wallpaper. getPhotoPath turns a page index into an asset path, and PhotoPagerAdapter
 * and the share and wallpaper actions all build on it. Setting a wallpaper runs
 * checkPermissionAndSet, then applyWallpaper, which copies the asset out with copyAssetToPictures,
 * finds or adds a MediaStore row and offers an attach-data chooser, with a direct WallpaperManager
 * write as fallback. Caption state lives in captionsShown and is pushed to each page's fragment.
 * The wallpaperPending flag links applyWallpaper to the broadcast receiver that onCreate registers
 * and onDestroy unregisters.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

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
 * Registers itself as the pager's page-change listener in onCreate, so every swipe or page switch
 * passes back through this class to sync caption visibility.
 */
public class Gallery176471 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Both are created in onCreate, and the menu, permission and page callbacks below dereference
     * them, so they expect onCreate to have run.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * Set to REQUEST_STORAGE in checkPermissionAndSet before the rationale dialog, so the dialog's
     * request uses the same code that onRequestPermissionsResult matches.
     */
    private int permissionRequestCode;
    private static final int REQUEST_STORAGE = 2;

    int selectedIndex = -1;
    /**
     * When true, onCreate opens on the page given by the "index_position" intent extra. While
     * false, the pager starts at its default first page.
     */
    private boolean useIntentIndex = false;

    /**
     * False when DeviceUtils.isWallpaperRestricted() returns true. It gates both wallpaper menu entries and
     * applyWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    /**
     * Gates the share entries in both menus and createShareIntent itself.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether the captions toggle stays in the options menu. It is also the starting value
     * of captionsShown when there is no saved state.
     */
    private boolean captionsEnabled = true;

    /**
     * Listens for ACTION_WALLPAPER_CHANGED between onCreate and onDestroy and reports success only
     * for changes this activity started.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set true just before WallpaperManager.setStream. It is cleared on an IOException or once the
     * receiver has shown its toast, so wallpaper changes made elsewhere produce no message.
     */
    private boolean wallpaperPending = false;

    /**
     * Field initializers run in order, so this takes captionsEnabled's value of true. onCreate and
     * onRestoreInstanceState then replace it with any saved "CaptionState".
     */
    private boolean captionsShown = captionsEnabled;
    /**
     * Fetched in onCreate and handed to every fragment the adapter builds, so all pages share one
     * cache.
     */
    private ImageCache imageCache = null;

    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    private Uri copyAssetToPictures(int picNo, boolean wallpaperMode) {
        String photoPath = getPhotoPath(picNo);
        if (!photoPath.equals("")) {
            Uri assetGalleryUri = Uri.parse(photoPath);
            if (assetGalleryUri != null) {
                String displayName = assetGalleryUri.getLastPathSegment();
                // Keeps the dot, so "sunset.png" gives ".png".
                String extension = displayName.substring(displayName.lastIndexOf("."));
                if (wallpaperMode) {
                    if (displayName == null || "".equals(displayName)) {
                        displayName = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = displayName.substring(displayName.lastIndexOf("."));
                        displayName = "wallpaper";
                    }
                } else {
                    if (displayName == null || "".equals(displayName)) {
                        displayName = "image";
                        extension = ".jpg";
                    }
                }
                File picturesDir;
                // API 8 and up ask the platform for the public Pictures directory. Older builds
                // assemble the same path by hand under the external storage root, so both lead to
                // the same folder name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
                }
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }
                String destPath = picturesDir.getAbsolutePath();
                if (destPath != null) {
                    destPath = uniqueFilePath(destPath, displayName, extension);
                }
                Uri destPhotoUri = null;
                File destPhotoFile = null;
                if (destPath != null) {
                    destPhotoUri = Uri.parse(destPath);
                    if (destPhotoUri != null) {
                        destPhotoFile = new File(destPhotoUri.getPath());
                    }
                }
                if (destPhotoFile != null) {
                    try {
                        // copyStream closes both streams itself; the descriptor comes straight
                        // from the asset manager.
                        copyStream(getResources().getAssets().openFd(photoPath), destPhotoFile);
                        // Asks the media scanner to index the new file, because applyWallpaper
                        // later looks the file up in MediaStore by its path.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destPhotoUri);
                        sendBroadcast(scanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return destPhotoUri;
            }
        }
        return null;
    }

    private static String uniqueFilePath(String destDir, String displayName, String extension) {
        String fileName = displayName + extension;
        File file = new File(destDir, fileName);
        int num = 0;
        while (file.exists()) {
            fileName = displayName + ++num + extension;
            file = new File(destDir, fileName);
        }
        return "file://" + destDir + File.separator + fileName;
    }

    /**
     * Has three outcomes. If storage write permission is already granted, the current page is
     * applied at once. If a rationale is due, a dialog explains first and only OK sends the
     * request. Otherwise the request goes out directly. In the two request cases the wallpaper is
     * applied later from onRequestPermissionsResult, using whatever page is current then.
     */
    private void checkPermissionAndSet() {
        permissionRequestCode = REQUEST_STORAGE;
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int which ) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176471.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            // Cancel only closes the dialog; no request is made and no wallpaper
                            // is set.
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            default:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE );
            }
        } else {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * The bounds check lets onPageScrolled pass position + 1 on the last page without effect.
     * instantiateItem returns the adapter's fragment for that page, building it through getItem if
     * needed, and the override below also records it in the fragments map.
     */
    private void refreshFragment(int index, boolean showCaptions, boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaptions, animate);
            }
        }
    }

    /**
     * Streams the asset to outFile through an 8 KB buffer until read returns -1. Errors from the
     * copy or from closing are printed and then rethrown to the caller. The input is closed before
     * the output in the finally block.
     */
    private static void copyStream(final AssetFileDescriptor inputDescriptor, final File outFile) throws IOException{
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            final byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(inputDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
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
            } catch (IOException ioe1) {
                ioe1.printStackTrace();
                throw ioe1;
            }
        }
    }

    /**
     * Returns a chooser around an ACTION_SEND intent, or null when sharing is off or the index
     * maps to no photo, so both callers check for null. The stream is a content Uri under the
     * app's FileAssetProvider authority followed by the asset path, for example
     * ".../FileAssetProvider/Gallery176471/gallery_736234_498785_176471/a.jpg". The type is always
     * image/jpeg, whatever the file extension.
     */
    private Intent createShareIntent(int index) {
        Intent intent = null;
        if (shareEnabled) {
            if (shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath));
                } else {
                    intent = null;
                }
            }
        }
        if (intent != null) {
            return Intent.createChooser(intent, getString(R.string.share_using));
        } else {
            return null;
        }
    }

    /**
     * Re-reads the resource array on each call. An index outside the array returns "", so with
     * three photos index 5 gives "", and callers treat "" as no photo.
     */
    private String getPhotoPath(int index) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery176471_photo_files);
        String photoPath = "";
        if (index >= 0 && index < photoFiles.length) {
            if (photoFiles[index] != "") {
                photoPath = "Gallery176471/gallery_736234_498785_176471/" + photoFiles[index];
            }
        }
        return photoPath;
    }

    /**
     * Does nothing when wallpaperEnabled is false. On Gingerbread and later, or when
     * WallpaperHelper.useChooser() is true, it copies the asset out, resolves a MediaStore content
     * Uri for the copy and offers it in a "set as" chooser. Older devices write the asset straight
     * to the WallpaperManager. When no content Uri can be resolved, the method ends without any
     * message.
     */
    private void applyWallpaper (int index) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
                if (wallpaperEnabled) {
                    String photoPath = getPhotoPath(index);
                    if (photoPath != "") {
                        // wallpaperEnabled is always true at this point, so the copy is saved
                        // under the "wallpaper" name.
                        Uri galleryUri = copyAssetToPictures(index, wallpaperEnabled);
                        File f = new File(galleryUri.getPath());
                        String filePath = f.getAbsolutePath();
                        String contentUri = null;
                        ContentResolver cr = getContentResolver();
                        // Looks for an existing MediaStore row whose DATA column equals the copy's
                        // absolute path. The scan requested in copyAssetToPictures runs
                        // asynchronously and may not have finished yet, so the else branch inserts
                        // a row for the file itself.
                        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                                        MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                                new String[]{filePath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            // Appends the row id to the external images Uri to get a content Uri
                            // that other apps can open.
                            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)).toString();
                        } else if (f.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            if (uri != null) {
                                contentUri = uri.toString();
                            }
                        }
                        // Closed after both branches, since the cursor is not needed once the Uri
                        // string is built.
                        if (cursor != null) {
                            cursor.close();
                        }
                        Uri uriToSet = null;
                        if (contentUri != null) {
                            uriToSet = Uri.parse(contentUri);
                        }
                        if (uriToSet != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uriToSet, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grant flags let the app chosen in the chooser open the content
                            // Uri.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent finalIntent = Intent.createChooser(intent,
                                    getString(R.string.set_as_chooser_title));
                            finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(finalIntent);
                            } catch (ActivityNotFoundException ex) {
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                } else {
                                    try {
                                        if (photoPath != "") {
                                            try {
                                                // Raised before setStream so that the
                                                // ACTION_WALLPAPER_CHANGED broadcast it triggers
                                                // finds the flag set and shows the success toast.
                                                wallpaperPending = true;
                                                InputStream inputStream = getResources().getAssets().open(photoPath);
                                                WallpaperManager.getInstance(this).setStream(inputStream);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                    }

                                }
                            }
                        }
                    }
                }
            } else {
                // Older devices without an attach-data chooser set the wallpaper directly
                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    try {
                        // Same pending-flag order as the fallback path above: the flag is raised
                        // first and lowered with a failure toast if the asset cannot be opened or
                        // written.
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(photoPath);
                        WallpaperManager.getInstance(this).setStream(inputStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    /**
     * During a swipe both the current page and the next one are on screen, so both are brought to
     * the current caption state without animation.
     */
    @Override
    public void onPageScrolled(int position,
                   float positionOffset, int positionOffsetPixels) {
        refreshFragment(position, captionsShown, false);
        refreshFragment(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;
        refreshFragment(position, captionsShown, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176471_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart, whether or not it has a
     * background image. Any other style passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int overridesId = super.getDetailOverridesResId();
        if (overridesId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        } else {
            return overridesId;
        }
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
        // Delegates to the shared static resolver with the "material" key.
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
     * Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares. Group
     * 2 is consumed without action. Any other group, or an index of -1, falls through to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int index = pager.getCurrentItem();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Set as wallpaper selected
                    if (wallpaperEnabled) {
                        // The permission check may delay the wallpaper until the permission dialog
                        // returns.
                        checkPermissionAndSet();
                    }
                    return true;
                case 2:
                    // No caption currently
                    return true;
                case 3:
                    // Share photo selected
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(index);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Restores caption state first, so fragments created when the adapter is attached start in the
     * right state. The wallpaper receiver is registered here and unregistered in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176471_activity_title);
        captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        imageCache = ImageCache.getInstance(this);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages, for example 32 px on a density-2.0
        // screen.
        pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (useIntentIndex) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }
        // Loads the content ad now; onDelayedAdLoad runs the same call again later.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
    }

    /**
     * Adds only the enabled actions, using group ids 1 and 3 that onContextItemSelected dispatches
     * on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Show context menu with Set as wallpaper and Share options
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflates the menu, drops captions and wallpaper items that are disabled, then adds the share
     * item in code with an icon, always shown in the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so the receiver is released when the activity
        // ends.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * The wallpaper item goes through the permission check, share opens the chooser for the
     * current page, and captions flips captionsShown and pushes it to every live page. Any other
     * item is passed to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handledClick = true;
        Intent shareIntent = null;
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper: {
                checkPermissionAndSet();
                break;
            }
            case R.id.share:
                shareIntent = createShareIntent(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            case R.id.captions:
                captionsShown = !captionsShown;
                int index = pager.getCurrentItem();
                // The visible page animates its caption change.
                refreshFragment(index, captionsShown, true);
                // The current page was already updated with animate true. Other cached
                // pages are updated quietly, and references already collected come back null and
                // are skipped.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cached = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragments.get(i);
                    if (reference != null) {
                        cached = reference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != index && fragment != null) {
                        fragment.setCaptionsVisible(captionsShown, false);
                    }
                }
                break;
            default:
                handledClick = super.onOptionsItemSelected(item);
                break;
        }
        return handledClick;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only one permission is requested, so only the first result is checked. A denial leaves the
     * wallpaper unset without a message. Other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch ( requestCode ) {
            case REQUEST_STORAGE: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    applyWallpaper(pager.getCurrentItem());
                }
            }
            break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same "CaptionState" key that onCreate reads, defaulting to shown, before
            // the superclass restores view state.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        // Call up to the superclass so that any views in your hierarchy
        // that are having their state restored will be given a chance
        // to do so.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the caption toggle under "CaptionState" so that onCreate and onRestoreInstanceState
     * can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save away any necessary instance state.
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionsShown);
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
        setContentView(R.layout.photo_main);
    }

    /**
     * Builds one PhotoViewerFragment per photo on demand. It also keeps a weak reference to each
     * instantiated fragment, keyed by position, so the caption toggle can reach live pages without
     * keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            Resources resources = getResources();

            if (resources != null)
            {
                // The three arrays are parallel and all indexed by position, while getCount uses
                // only the files array, so titles and captions need at least as many entries as
                // files.
                String[] photoFiles = resources.getStringArray(R.array.Gallery176471_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery176471_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery176471_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null)
                {
                    String photoPath = "Gallery176471/gallery_736234_498785_176471/" + photoFiles[position];
                    // Passes captionsShown as it stands now, so pages created later start in the
                    // current caption state.
                    return PhotoViewerFragment.newInstance(photoPath, photoTitles[position],
                            photoCaptions[position], captionsShown, imageCache);
                }
            }
            return null;
        }

        /**
         * Page count is the length of the files array, re-read from resources on each call.
         */
        public int getCount() {
            return getResources().getStringArray(R.array.Gallery176471_photo_files).length;
        }

        /**
         * Holds weak references keyed by page position. destroyItem clears a referent but keeps
         * the key, so readers must handle both a missing key and a null referent.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the weak reference while leaving its entry, so the caption loop in
            // onOptionsItemSelected then gets null for this page.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> frag = this.fragments.get(position);
            if (frag != null) {
                frag.clear();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Replaces any earlier reference for the position, so the map always points at the
            // fragment most recently handed to the pager.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) obj;
                WeakReference<Fragment> wf = this.fragments.get(position);
                if (wf != null) {
                    wf.clear();
                }
                this.fragments.put(position, new WeakReference<>(frag));
            }
            return obj;
        }
    }

    /**
     * Reacts only while wallpaperPending is set: it shows the success toast once and clears the
     * flag, so wallpaper changes from other sources pass silently.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
