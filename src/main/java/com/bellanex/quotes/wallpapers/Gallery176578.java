/*
 * Shows a swipeable pager of photos bundled as app assets, driven by resource arrays of file
 * names, titles and captions, and lets the user share the current photo or set it as wallpaper.
 * The pager adapter builds one viewer fragment per page and keeps weak references to them, so
 * caption visibility can be pushed to live pages while scrolling or when captions are toggled from
 * the options menu. Setting a wallpaper first checks the storage write permission, copies the
 * asset into a folder under public Pictures, finds or adds its media store row and offers an
 * attach-data chooser; before Gingerbread without a helper chooser, or when no chooser target
 * exists and WallpaperHelper has no fallback, it streams the asset straight to WallpaperManager. A
 * receiver registered in onCreate and unregistered in onDestroy toasts success only after such a
 * direct write. Caption visibility survives recreation under the saved-state key CaptionState.
 */
package com.bellanex.quotes.wallpapers;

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

public class Gallery176578 extends AndromoActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Shared by every instance of this activity; only isParentReachable consults it.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Created in onCreate before the pager is given it, so menu and page callbacks can rely on it
     * afterwards.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int currentIndex = -1;
    /**
     * Set to 2 before each request so the dialog listener reads the same code that
     * onRequestPermissionsResult handles in its case 2.
     */
    private int storagePermissionRequestCode;
    // See if activity should automatically scroll to index on create.
    private boolean scrollToIndexOnCreate = false;
    // Global photo settings.
    private boolean canSetWallpaper = !DeviceUtils.isWallpaperRestricted();

    // Menu items.
    private boolean canShare = true;
    /**
     * When false, the captions menu item is removed and a fresh launch starts with captions
     * hidden.
     */
    private boolean captionsEnabled = true;
    /**
     * Lives for the whole activity: registered in onCreate, unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver =
            new WallpaperChangeReceiver();
    /**
     * Raised just before a direct WallpaperManager write and lowered either by the receiver after
     * the change broadcast or when opening the asset fails.
     */
    private boolean wallpaperPending = false; // Was wallpaper selected but not set?

    /**
     * Single source of truth for captions; new fragments read it in getItem and live ones get it
     * through applyCaptionState.
     */
    private boolean captionsVisible = true;

    /**
     * Obtained once in onCreate and handed to every fragment the adapter builds.
     */
    private ImageCache imageCache = null;

    /**
     * Streams an asset into dstFile in 8 KB chunks, overwriting any existing file; both streams
     * are closed in finally, and any IOException is printed and rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd,
                                        File dstFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] buffer = new byte[8192];
            is = new BufferedInputStream(assetFd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(dstFile));
            // read returns -1 at end of stream; only the n bytes actually read are written, so a
            // 9000-byte asset is written as 8192 bytes then 808.
            for (int n; (n = is.read(buffer)) != -1; ) {
                os.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private Uri copyPhotoToPictures(final int position,
                                    final boolean wallpaper) {
        Uri output = null;
        String photoPath = getPhotoPath(position);
        if (!photoPath.equals("")) {
            Uri pathUri = Uri.parse(photoPath);
            if (pathUri != null) {
                String filename = pathUri.getLastPathSegment();
                // Extension taken from the last dot, e.g. sunset.jpg gives .jpg.
                String extension = filename.substring(filename.lastIndexOf("."));
                String baseName;
                // Wallpaper copies are always named wallpaper plus the asset's extension, so
                // repeated sets give wallpaper.jpg, wallpaper1.jpg and so on instead of replacing
                // the file another app may still be reading.
                if (wallpaper) {
                    if (filename != null && !"".equals(filename)) {
                        baseName = "wallpaper";
                        extension = filename.substring(filename.lastIndexOf("."));
                    } else {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (filename != null && !"".equals(filename)) {
                        baseName = filename;
                    } else {
                        baseName = "image";
                        extension = ".jpg";
                    }
                }

                File pictures;
                // getExternalStoragePublicDirectory exists only from API 8, so older builds
                // compose the same Pictures path from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
                } else {
                    pictures = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
                }
                if (!pictures.exists()) {
                    pictures.mkdirs();
                }
                String outputLocation = pictures.getAbsolutePath();
                if (outputLocation != null) {
                    outputLocation = uniqueFileUri(outputLocation, baseName, extension);
                }

                if (outputLocation != null) {
                    output = Uri.parse(outputLocation);
                }

                File outputFile = null;
                if (output != null) {
                    outputFile = new File(output.getPath());
                }

                if (outputFile != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package;
                        // otherwise it throws an IOException that is printed below.
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), outputFile);
                        // The scan request lets the media store index the copy, which
                        // setWallpaperAt then looks up by path.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, output));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return output;
    }

    /**
     * Wraps an ACTION_SEND for the photo at position in a chooser; the stream Uri is the app's
     * asset provider authority followed by the asset path. Returns null when sharing is off or the
     * position has no photo, and both callers then skip starting an activity.
     */
    private Intent createShareIntent(final int position) {
        if (canShare) {
            Intent shareIntent = null;
            if (canShare) {
                // Initialize the intent.
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String photoPath = getPhotoPath(position);
                if (!photoPath.equals("")) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri
                            .parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath));
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Maps a pager position to the asset-relative path of its photo by prefixing the gallery
     * folder. Positions outside the array, e.g. -1 or the array length, give the empty string,
     * which every caller treats as no photo.
     */
    private String getPhotoPath(final int position) {
        String photoPath = "";
        String[] photos = getResources().getStringArray(R.array.Gallery176578_photo_files);
        if (position >= 0 && position < photos.length) {
            if (photos[position] != "") {
                photoPath = "Gallery176578/gallery_736234_498785_176578/" + photos[position];
            }
        }
        return photoPath;
    }

    /**
     * Does nothing when wallpaper setting is off or the position has no photo. On Gingerbread and
     * later, or when WallpaperHelper asks for a chooser, it hands a media store Uri of the
     * Pictures copy to an ACTION_ATTACH_DATA chooser so another app applies it; only when no
     * activity handles that chooser does it try WallpaperHelper's fallback and then a direct
     * WallpaperManager write. Older builds without a helper chooser go straight to the direct
     * write.
     */
    private void setWallpaperAt(final int position) {
        if (!canSetWallpaper) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                || WallpaperHelper.useChooser()) {
            if (canSetWallpaper) {
                String photoPath = getPhotoPath(position);

                if (!photoPath.equals("")) {
                    Uri pathInPictures = copyPhotoToPictures(position, canSetWallpaper);
                    File image = new File(pathInPictures.getPath());

                    String filePath = image.getAbsolutePath();
                    Uri imageUri = null;
                    // Looks the copy up by its file path in the DATA column, since the scan
                    // broadcast may already have indexed it.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.ImageColumns._ID},
                            MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[]{filePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor
                                .getColumnIndex(MediaStore.MediaColumns._ID));
                        imageUri = Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (image.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        imageUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (imageUri != null) {
                        Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaperIntent.setDataAndType(imageUri, "image/*");
                        wallpaperIntent.putExtra("mimeType", "image/*");
                        // The receiving app gets access only through these grants on the content
                        // Uri.
                        wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooserIntent = Intent.createChooser(wallpaperIntent,
                                getString(R.string.set_as_chooser_title));
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooserIntent);
                            return;
                        } catch (ActivityNotFoundException e) {
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(this);
                                return;
                            }
                            try {
                                String currentPhotoPath = getPhotoPath(position);

                                if (!currentPhotoPath.equals("")) {
                                    try {
                                        // Raised before setStream so the WALLPAPER_CHANGED
                                        // broadcast that the write triggers produces the success
                                        // toast.
                                        wallpaperPending = true;
                                        InputStream is = getResources().getAssets().open(currentPhotoPath);
                                        WallpaperManager wm = WallpaperManager.getInstance(this);
                                        wm.setStream(is);

                                        getActivityTitleForAnalytics();
                                    } catch (IOException exception) {
                                        // No change broadcast will follow a failed open, so the
                                        // flag is cleared here to keep a later unrelated change
                                        // from toasting.
                                        wallpaperPending = false;
                                        Toast.makeText(Gallery176578.this, R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                return;
                            }
                        }
                    }
                }
            }
        } else {
            // Same direct write as the fallback above, without the Pictures copy or media store
            // step.
            String currentPhotoPath = getPhotoPath(position);

            if (!currentPhotoPath.equals("")) {
                try {
                    wallpaperPending = true;
                    InputStream is = getResources().getAssets().open(currentPhotoPath);
                    WallpaperManager wm = WallpaperManager.getInstance(this);
                    wm.setStream(is);

                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(Gallery176578.this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Writing the copy to public Pictures needs WRITE_EXTERNAL_STORAGE. When a rationale is due,
     * only the dialog's positive button requests the permission; cancel ends the flow. A grant
     * arrives in onRequestPermissionsResult under code 2.
     */
    private void checkPermissionThenSetWallpaper() {
        // Must be assigned before the dialog's listener runs, because that listener reads the
        // field rather than a literal.
        storagePermissionRequestCode = 2;
        int permissionState = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) { // Permission not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogOnClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                // Only the positive button requests the permission; the negative
                                // button and dismissing the dialog fall through and nothing
                                // happens.
                                switch (which) {
                                    // Await permission result callback if set is requested.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Gallery176578.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, storagePermissionRequestCode);
                                        break;
                                }
                            }
                        };
                AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogOnClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogOnClickListener).create();
                dialog.show();
            } else { // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 2);
            }
        } else { // Permission granted.
            // Already granted, so the wallpaper is set at once with no callback round-trip.
            setWallpaperAt(pager.getCurrentItem());
        }
    }

    /**
     * instantiateItem returns the existing fragment for a live page or builds one through getItem,
     * and refreshes the adapter's weak reference. Positions outside 0 to count-1, such as
     * position+1 on the last page, are ignored.
     */
    private void applyCaptionState(final int page, final boolean visible,
                                   final boolean animate) {
        if (page >= 0 && page < pagerAdapter.getCount()) {
            // Set caption visibility.
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
                    .instantiateItem(pager, page);
            if (fragment != null) {
                fragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176578_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int overridesResId = super.getDetailOverridesResId();
        // Each unpinned detail style is swapped for its pinned counterpart, e.g. UnpinnedNoImage
        // becomes PinnedNoImage; any other style passes through unchanged.
        if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return overridesResId;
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
    public boolean onContextItemSelected(final MenuItem item) {
        // Context actions always act on the page currently shown.
        int position = pager.getCurrentItem();
        if (position != -1) {
            // Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3
            // shares; group 2 is consumed with no action.
            switch (item.getGroupId()) {
                case 1:
                // Set as.
                    if (canSetWallpaper) {
                        checkPermissionThenSetWallpaper();
                    }
                    break;
                case 2:
                    break;
                case 3:
                // Share.
                    if (canShare) {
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
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176578_activity_title);

        // Saved state takes precedence over the default, so a rotation keeps the user's toggle.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }

        imageCache = ImageCache.getInstance(this);

         // Register wallpaper change receiver.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Unregistered in onDestroy; the pair must stay together or the receiver outlives the
        // activity.
        registerReceiver(wallpaperChangeReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // 16 dp converted to pixels for the current screen, e.g. 32 px at a density of 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
         // See if activity should automatically scroll to index on create.
        if (scrollToIndexOnCreate) {
            Intent activityIntent = getIntent();
            int index = -1;
            Bundle extras = activityIntent.getExtras();
            if (extras != null) {
                // The index_position extra defaults to -1, which leaves the pager on its first
                // page.
                index = extras.getInt("index_position", -1);
            }
             // Does the activity need to scroll to a predetermined index on
             // create?
            if (index != -1) {
                // false jumps to the page without the smooth-scroll animation.
                pager.setCurrentItem(index, false);
            }
        }

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The captions and wallpaper items are removed when those features are off, then a share
        // item is added that always shows as a toolbar action with an icon.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (canShare) {
            MenuItem share = menu.add(0, R.id.share, 0,
                    R.string.options_menu_share);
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share: {
                Intent shareIntent = createShareIntent(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                checkPermissionThenSetWallpaper();
                return true;
            }
            case R.id.captions: {
                // The current page animates the change; every other fragment the adapter still
                // references updates without animation, and pages not yet built read the new
                // captionsVisible in getItem.
                captionsVisible = !captionsVisible;
                int position = pager.getCurrentItem();

                applyCaptionState(position, captionsVisible, true);

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
                            .getFragmentAtPosition(i);
                    if (i != position) {
                        if (fragment != null) {
                            fragment.setCaptionsVisible(captionsVisible, false);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // During a drag, both the page on the left and the one coming into view get the current
        // state so neither shows a stale caption.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(final int position) {
        pager.activeView = null;
        applyCaptionState(position, captionsVisible, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                        int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // set as wallpaper permission.
            case 2: {
                // The wallpaper is set for whatever page is current when the result arrives, which
                // may differ from the page shown at request time.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaperAt(pager.getCurrentItem());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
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
            // Read back by both onCreate and onRestoreInstanceState under the same key.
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
        setContentView(R.layout.photo_main);
    }

    /**
     * Builds one PhotoViewerFragment per entry in the photo file array and records a weak
     * reference for each instantiated position, so the activity can reach live fragments without
     * keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page position; destroyed pages have their reference cleared but stay in the
         * map, so getFragmentAtPosition returns null for them.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public int getCount() {
            // Page count is the file array length; getItem indexes the title and caption arrays
            // with the same positions, so they need at least as many entries.
            return getResources().getStringArray(R.array.Gallery176578_photo_files).length;
        }

        public Fragment getFragmentAtPosition(final int position) {
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            Fragment fragment = null;
            if (fragmentRef != null) {
                fragment = fragmentRef.get();
            }
            return fragment;
        }

        @Override
        public Fragment getItem(final int position) {
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery176578_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery176578_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery176578_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Uses the same folder prefix as getPhotoPath and takes captionsVisible as it
                    // stands when the page is built.
                    return PhotoViewerFragment.newInstance("Gallery176578/gallery_736234_498785_176578/" + photoFiles[position],
                            photoTitles[position],
                            photoCaptions[position],
                            captionsVisible,
                            imageCache);
                }
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                // Replacing any older reference leaves one entry per position, pointing at the
                // fragment now attached.
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }
    }

    /**
     * Runs on every wallpaper change, including ones made by other apps; the toast appears only
     * while this activity has a direct write pending, and only once per write.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private static String uniqueFileUri(final String directory, 
                                        final String prefix,
                                        final String extension) {
        String fileName = prefix + extension;
        File potentialFile = new File(directory, fileName);
        int nextIndex = 0;
        while (potentialFile.exists()) {
            nextIndex++;
            fileName = prefix + nextIndex + extension;
            potentialFile = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }
}
