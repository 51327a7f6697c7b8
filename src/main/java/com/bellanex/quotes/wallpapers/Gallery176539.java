/*
 * Shows a swipeable gallery of photos whose asset paths, titles and captions come from three
 * parallel string-array resources, with one PhotoViewerFragment per page. The pager adapter keeps
 * weak references to live fragments by position, so the captions toggle and the scroll callbacks
 * can push the shared captionsVisible flag to them, and getItem hands the same flag and image
 * cache to newly built pages. The options and context menus run share and set-as-wallpaper on the
 * current page. Sharing opens a chooser on a content URI built from the asset path. Setting a
 * wallpaper first passes a storage-permission check, then copies the asset into a public Pictures
 * folder, registers it with the media store and offers an attach-data chooser, with
 * WallpaperManager as the fallback. A receiver registered in onCreate and unregistered in
 * onDestroy shows a toast when a direct wallpaper set completes.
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
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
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
 * Registers itself as the pager's page-change listener in onCreate, so that swipes keep the
 * caption state of visible pages in line with captionsVisible.
 */
public class Gallery176539 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static com.bellanex.quotes.wallpapers.AndromoActivity.ParentResolver parentResolver = new com.bellanex.quotes.wallpapers.AndromoActivity.ParentResolver();
    @Override
    protected void setContentView() {
            setContentView(R.layout.photo_main);

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176539_activity_title);
    }

    /**
     * Assigned in onCreate; every menu handler reads getCurrentItem from it, so those handlers
     * rely on onCreate having run.
     */
    PhotoViewPager photoPager;
    PhotoPagerAdapter pagerAdapter;
    int currentPosition = -1;



    /**
     * FragmentStatePagerAdapter may destroy the fragments of off-screen pages and rebuild them
     * through getItem. This subclass also tracks which fragment currently sits at each position.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references keep this map from holding destroyed fragments alive. Entries are
         * cleared but never removed, so a present key can still yield null from get(), and readers
         * must check for that.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                // The three arrays are indexed by the same position, so titles and captions must
                // have at least as many entries as photo files, or this lookup throws for the
                // later pages.
                String[] photoFiles = resources.getStringArray(R.array.Gallery176539_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery176539_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery176539_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // The asset path is the gallery folder prefix plus the array entry. An entry
                    // x.jpg becomes Gallery176539/gallery_736234_498785_176539/x.jpg, the same
                    // form that getPhotoFilePath builds for sharing and wallpapers.
                    return PhotoViewerFragment.newInstance("Gallery176539/gallery_736234_498785_176539/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
                }
            }
            // Reached only when the resources or one of the arrays is unavailable.
            return null;
        }

        @Override
        public int getCount() {
            // The page count comes from the photo-files array alone.
            return getResources().getStringArray(R.array.Gallery176539_photo_files).length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already held for this position, or builds one
            // through getItem, so the same call serves both as a lookup and as a creation.
            Object o = super.instantiateItem(container, position);
            if (o != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) o;
                WeakReference ref = fragmentRefs.get(position);
                if (ref != null) {
                    // Drops the stale reference before replacing it, so the map holds at most one
                    // reference per position.
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference(frag));
            }
            return o;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            // The key stays in the map with a cleared reference, which later reads see as null.
            super.destroyItem(container, position, object);
            WeakReference ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }
}
    private boolean hasStartIndex = false;
    /**
     * Fixed when the activity is constructed. It decides whether the wallpaper menu entries appear
     * and whether setAsWallpaper does anything.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    private boolean shareEnabled = true;
    private boolean captionsAllowed  = true;
    /**
     * Starts from captionsAllowed and is overwritten from saved state in onCreate and
     * onRestoreInstanceState.
     */
    private boolean captionsVisible = captionsAllowed;
    private ImageCache imageCache = null;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176539_activity_title);
        if (savedInstanceState != null) {
            // "CaptionState" is the same key written in onSaveInstanceState; a missing key
            // defaults to captions shown.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        // Must be set before setAdapter, since getItem hands imageCache to every fragment it
        // creates.
        imageCache  = ImageCache.getInstance(this);
        {
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with the unregisterReceiver call in onDestroy; the receiver only reacts while
        // wallpaperPending is true.
        registerReceiver(wallpaperReceiver, filter);
}
        {
            pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
            photoPager = findViewById(R.id.pager);
            // Converts 16 dp to pixels for the gap between pages; at a density of 2.0 this gives
            // 32 px.
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());
            photoPager.setPageMargin(pixels);
            photoPager.setAdapter(pagerAdapter);
            photoPager.setOnPageChangeListener(this);
            if (hasStartIndex) {
                Bundle extras = getIntent().getExtras();
                // A missing extra or missing extras both yield -1, which leaves the pager on its
                // first page.
                int startIndex = extras != null ? extras.getInt("index_position", -1) : -1;
                if (startIndex != -1) {
                    photoPager.setCurrentItem(startIndex, false);
                }
            }
        }
        {
            // onDelayedAdLoad repeats this same call into the same layout.
            com.bellanex.quotes.wallpapers.AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        com.bellanex.quotes.wallpapers.AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While a drag is in progress, the page at position and the one after it are both partly
        // on screen. updateFragmentCaptions ignores out-of-range positions, so position + 1 past
        // the last page is harmless.
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);

    }

    @Override
    public void onPageSelected(int position) {
        photoPager.activeView = null;
        // Captions are applied without animation on selection; only the menu toggle animates.
        updateFragmentCaptions(position, captionsVisible, false);

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        // Unpinned detail styles are swapped for their pinned counterparts; any other style passes
        // through unchanged.
        if(detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }

        if(detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverridesResId;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Read back under the same key in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        {
            unregisterReceiver(wallpaperReceiver);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Items are removed after inflation, so the menu resource must declare both captions
            // and set_as_wallpaper for these ids to match.
            if (!captionsAllowed) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // Share is added in code rather than in the menu resource, and onOptionsItemSelected
            // matches it by R.id.share.
            MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                setMenuItemIcon_share(shareMenuItem);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Forces the item into the toolbar and gives it the share icon.
     */
    private void setMenuItemIcon_share(MenuItem menuItem) {
        if(menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // A null intent means sharing is off or the current index has no file path; the
                // item still counts as handled.
                Intent intent = createShareIntent(photoPager.getCurrentItem());
                if (intent != null) {
                    startActivity(intent);
                }
                handled = true;
                break;
            case R.id.captions:
                // Only the current page gets animate set to true; other held pages get false.
                // Pages with no live fragment are skipped and receive the new state from getItem
                // when they are recreated.
                captionsVisible = !captionsVisible;
                // Only the current page animates its change; the loop below updates the other live
                // fragments without animation.
                int current = photoPager.getCurrentItem();
                updateFragmentCaptions(current, captionsVisible, true);
                // Walks every position, but only positions that have a map entry with a live
                // referent are touched.
                for(int i = 0; i < pagerAdapter.getCount(); i++) {
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    PhotoViewerFragment frag = null;
                    if (ref != null) {
                        frag = (PhotoViewerFragment) ref.get();
                    }
                    if (i != current && frag != null) {
                        frag.setCaptionsVisible(captionsVisible, false);
                    }
                }
                handled = true;
                break;
            case R.id.set_as_wallpaper:
                // Goes through the permission check, which calls setAsWallpaper straight away when
                // storage access is already granted.
                checkStoragePermission();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Both entries use item id 0, so onContextItemSelected tells them apart by group id: 1
            // is wallpaper and 3 is share.
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int currentPos = photoPager.getCurrentItem();
        // getCurrentItem is checked against -1 before acting on the current page.
        if (currentPos != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    handled = true;
                    break;
                // Group 2 is consumed with no action.
                case 2:
                    handled = true;
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareIntent(currentPos);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
            }
        }
        // Any group other than 1, 2 or 3 goes to the superclass.
        return handled ? true : super.onContextItemSelected(item);
    }
    /**
     * Builds an ACTION_SEND intent of type image/jpeg whose stream is a content URI under the
     * FileAssetProvider authority with the asset path appended, then wraps it in a chooser titled
     * share_using. It returns null when sharing is off or getPhotoFilePath gives the empty path.
     */
    private Intent createShareIntent(int index) {
        Intent shareIntent = null;
        if(shareEnabled) {
            shareIntent =  shareEnabled ?new Intent(Intent.ACTION_SEND): null;
            if(shareIntent != null) {
                shareIntent.setType("image/jpeg");
                String filePath = getPhotoFilePath(index);
                if (filePath != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + filePath));
                } else {
                    shareIntent = null;
                }
            }
            if(shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Returns the gallery-prefixed asset path, or "" when the index is outside the array (for
     * example -1, or a value equal to the array length) or the entry is empty. Callers treat "" as
     * having nothing to act on.
     */
    private String getPhotoFilePath(int index) {
        String photoFilePath = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery176539_photo_files);
        if ((index >= 0) && (index < photoFiles.length)) {
            String relativePath = photoFiles[index];
            if (relativePath != "") {
                photoFilePath = "Gallery176539/gallery_736234_498785_176539/" + relativePath;
            }
        }
        return photoFilePath;
    }
    /**
     * Always set to 2, the same literal that onRequestPermissionsResult matches.
     */
    private int permissionRequestCode;
    /**
     * If write access is already granted, the wallpaper is set at once. Otherwise the platform
     * decides whether a rationale dialog comes first; its OK button triggers the request and
     * Cancel does nothing. Without a rationale, the request is made directly. The answer arrives
     * in onRequestPermissionsResult under request code 2.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String noticeText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176539.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(noticeText)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener).create().show();

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setAsWallpaper(photoPager.getCurrentItem());
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            // An empty result array (a cancelled request) or a denial leaves the wallpaper
            // untouched.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the page that is current when the result arrives.
                setAsWallpaper(photoPager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Set before calling super so that the flag is already restored when the superclass
            // restores the rest of the activity state.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Uses instantiateItem to find the fragment, so a page not yet built is created through
     * getItem and recorded in fragmentRefs. Positions outside 0..count-1 are ignored.
     */
    private void updateFragmentCaptions(int position, boolean visible, boolean animate) {
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(this.photoPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(visible, animate);
            }
        }
    }
    /**
     * Set to true only just before a direct WallpaperManager.setStream call. The receiver toasts
     * once and resets it, so wallpaper changes made through the chooser or by other apps show no
     * toast.
     */
    private boolean wallpaperPending;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }

    }

    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            // Older devices without chooser support get the wallpaper straight from the asset
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser()) {
                String path = getPhotoFilePath(index);
                if (path != "") {
                    try {
                        // Set before setStream so that the wallpaper-changed broadcast it causes
                        // finds the flag already true. It is reset on failure so that no success
                        // toast follows.
                        wallpaperPending = true;
                        InputStream photo = getResources().getAssets().open(path);
                        WallpaperManager mngr = WallpaperManager.getInstance(Gallery176539.this);
                        mngr.setStream(photo);
                        getActivityTitleForAnalytics();
                    } catch (IOException ex) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery176539.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // Returning here keeps the old-device path from falling through to the
                // copy-and-chooser path.
                return;
            }
            if (wallpaperEnabled) {
                String path = getPhotoFilePath(index);
                if (path != "") {
                    // Copies the asset to external storage under the base name "wallpaper",
                    // because the attach-data chooser needs a media-store URI and not an asset
                    // path.
                    Uri wallpaperUri = copyPhotoToPictures(index, wallpaperEnabled);
                    File wallpaperFile = new File(wallpaperUri.getPath());
                    String filePath = wallpaperFile.getAbsolutePath();
                    // Looks for an existing media-store row whose _data column equals the copied
                    // file's absolute path.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] {"_id"}, "_data=? ", new String[] {filePath}, null);
                    Uri media;
                    if (cursor != null && cursor.moveToFirst()) {
                        int realId = cursor.getInt(cursor.getColumnIndex("_id"));
                        // Builds the content URI from the row id; an id of 42 gives the images
                        // collection URI with /42 appended.
                        media = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(realId));
                    } else if (wallpaperFile.exists()) {
                        // Register the copied file with the media store
                        ContentValues values = new ContentValues();
                        values.put("_data", filePath);
                        // Registers the copied file with the media store when no row exists for it
                        // yet.
                        media = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        media = null;
                    }
                    if (cursor != null) {
                        // Closed only after both branches have finished reading from the cursor.
                        cursor.close();
                    }
                    if (media != null) {
                        Intent setIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        setIntent.setDataAndType(media, "image/*");
                        setIntent.putExtra("mimeType", "image/*");
                        int intentFlags = 0;
                        intentFlags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
                        // Read and write grants let the chosen app open the media-store entry.
                        intentFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        setIntent.addFlags(intentFlags);
                        Intent chosenIntent = Intent.createChooser(setIntent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK is added to the chooser intent itself.
                        chosenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chosenIntent);
                        } catch (ActivityNotFoundException e) {
                            // When no app can take ATTACH_DATA, the helper's fallback wins. Only
                            // without one is the asset streamed straight into WallpaperManager, in
                            // the same way as the old-device path above.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(Gallery176539.this);
                                return;
                            }
                            try {
                                if (path != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream photo = getResources().getAssets().open(path);
                                        WallpaperManager mngr = WallpaperManager.getInstance(Gallery176539.this);
                                        mngr.setStream(photo);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e1) {
                                        wallpaperPending = false;
                                        Toast.makeText(Gallery176539.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e1) {
                            }
                        }
                    }
                }
            }
        }
    }

    private Uri copyPhotoToPictures(int index, boolean forWallpaper) {
        Uri dstUri = null;
        String filePath = getPhotoFilePath(index);
        if(filePath != "") {
            // Parsing the asset path as a URI lets getLastPathSegment pull out the bare file name.
            Uri src = Uri.parse(filePath);
            if (src != null) {
                String srcFileName = src.getLastPathSegment();
                File pictureFile = null;
                String baseName = srcFileName;
                String fileExt = srcFileName.substring(srcFileName.lastIndexOf("."));
                if (forWallpaper) {
                    baseName = "wallpaper";
                    if (srcFileName != null && !"".equals(srcFileName)) {
                        int startPoint = srcFileName.lastIndexOf(".");
                        fileExt = srcFileName.substring(startPoint);
                    } else {
                        fileExt = ".jpg";
                    }
                } else if (srcFileName == null || "".equals(srcFileName)) {
                    baseName = "image";
                    fileExt = ".jpg";
                }
                File picturesDir = null;
                // API 8 and later ask the platform for the public Pictures directory; older builds
                // assemble the same location from the storage root. Both end in the same fixed
                // subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(android.os.Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
                }
                if (!picturesDir.exists()) {
                    // Creates any missing parent folders so that the FileOutputStream in
                    // copyAssetToFile can open the target.
                    picturesDir.mkdirs();
                }
                String picturesPath = picturesDir.getAbsolutePath();
                String uniqueFileUri = null;
                if (picturesPath != null) {

                    uniqueFileUri = buildUniqueFileUrl(picturesPath, baseName, fileExt);
                }
                if (uniqueFileUri != null) {
                    dstUri = Uri.parse(uniqueFileUri);
                    if (dstUri != null) {
                        pictureFile = new File(dstUri.getPath());
                    }
                }
                if (pictureFile != null) {
                    AssetManager assets = getResources().getAssets();
                    try {
                        AssetFileDescriptor srcAsset = assets.openFd(filePath);
                        copyAssetToFile(srcAsset, pictureFile);
                        // Asks the media scanner to index the new file so that gallery apps can
                        // see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
                    } catch (IOException e2) {
                        // On failure the URI is still returned. setAsWallpaper then relies on its
                        // media-store lookup and its exists check to decide whether anything is
                        // offered.
                        e2.printStackTrace();
                    }
                }
            }
        } else {
            dstUri = null;
        }
        return dstUri;
    }


    private static String buildUniqueFileUrl(String basePath, String baseName, String ext) {
        int fileCounter = 0;
        String fileName = baseName + ext;
        File fileHandle = new File(basePath, fileName);
        while(fileHandle.exists()) {
            fileCounter++;
            fileName = baseName + fileCounter + ext;
            fileHandle = new File(basePath, fileName);
        }
        return "file://" + basePath + File.separator + fileName;
    }

    /**
     * Streams the asset into dst in 8 KiB chunks, writing only the bytesRead filled on each pass.
     * Both streams are closed in finally, and the output stream's close also flushes what remains
     * buffered. Any IOException is logged and rethrown to the caller.
     */
    static private void copyAssetToFile(AssetFileDescriptor src, File dst) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;
        try {
            final int bufSize = 0x2000;
            byte[] buf = new byte[bufSize];
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            int bytesRead;
            // read returns -1 only at end of stream; a short read just means a smaller write.
            while ((bytesRead = in.read(buf)) != -1) {
                out.write(buf, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            // The output stream is closed after the input stream, but only when no exception was
            // thrown while closing the input.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }

}
