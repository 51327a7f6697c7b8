/*
 * A swipeable photo viewer whose pages come from three parallel string-array resources (file
 * names, titles, captions), each file being an asset under a fixed folder prefix. The pager
 * adapter builds one viewer fragment per position and keeps weak references to them, so the shared
 * captionsVisible flag, which is saved across recreation, can reach live pages as well as new
 * ones. Setting a wallpaper checks the storage write permission, copies the asset into the public
 * pictures folder, finds or inserts its media store row and offers a "set as" chooser, or writes
 * the asset straight to WallpaperManager. Sharing sends a content URI built from the same asset
 * path.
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
import android.provider.MediaStore.Images.Media;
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
 * Registers itself as the pager's page change listener in onCreate, so every scroll or selection
 * re-applies the caption flag to the affected fragments.
 */
public class Gallery176566 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static and shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    int selectedIndex = -1;

    /**
     * Set to 2 just before a permission request; onRequestPermissionsResult reacts only to request
     * code 2.
     */
    private int permissionRequestCode;

    /**
     * While false, onCreate ignores the index_position extra and the pager opens on its first
     * page.
     */
    private boolean usePositionExtra = false;

    /**
     * Fixed when the activity is constructed; it hides the wallpaper menu entries and makes
     * applyWallpaper return at once.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * True only between a direct WallpaperManager.setStream call and the next wallpaper-changed
     * broadcast, so the success toast is tied to this screen's own request.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsEnabled; onCreate and onRestoreInstanceState overwrite it from the saved
     * "CaptionState" value.
     */
    private boolean captionsVisible = captionsEnabled;

    private ImageCache imageCache = null;

    private Uri copyImageToStorage(int pos, boolean forWallpaper){

        String path = getPhotoPath(pos);

        Uri externalUri = null;
        File destFile = null;

        if(path != ""){

            Uri uri = Uri.parse(path);

            if(uri != null){

                String fileName = uri.getLastPathSegment();
                // The extension keeps its dot, so "photo.png" gives ".png".
                String ext = fileName.substring(fileName.lastIndexOf("."));

                // Copies made for a wallpaper are renamed to "wallpaper" with the source
                // extension, e.g. "photo.png" becomes "wallpaper.png"; plain copies keep their
                // original name.
                if(forWallpaper){

                    if(fileName != null && !"".equals(fileName)){
                        ext = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                    else {
                        fileName = "wallpaper";
                        ext = ".jpg";
                    }
                }
                else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        ext = ".jpg";
                    }
                }

                File directory;

                // From API 8 the public Pictures directory comes from the platform; older devices
                // build the same location by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Death Quotes Wallpapers");
                } else {

                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
                }

                // Creates the folder and any missing parents on first use.
                if (!directory.exists()) { directory.mkdirs(); }

                String filePath = directory.getAbsolutePath();

                if(filePath != null){

                    filePath = uniqueFileUri(filePath, fileName, ext);
                }

                if (filePath != null) {

                    externalUri = Uri.parse(filePath);

                    if(externalUri != null){

                        destFile = new File(externalUri.getPath());
                    }
                }

                if(destFile != null){

                    try {

                        // openFd reads the asset through a file descriptor, which AssetManager
                        // supports only for assets stored uncompressed; an IOException is printed
                        // and no file is written.
                        AssetFileDescriptor assetDescriptor = getResources()
                                .getAssets().openFd(path);

                        copyAsset(assetDescriptor, destFile);

                        // Asks the media scanner to index the new file so that gallery apps and
                        // the media store can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, externalUri));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return externalUri;
    }

    /**
     * Appends an increasing counter until the name is free: with wallpaper.jpg and wallpaper1.jpg
     * present, the result ends in wallpaper2.jpg. Only existence is checked; nothing is created.
     */
    private static String uniqueFileUri(String basePath, String baseName, String ext){

        String fileName = baseName + ext;

        File file = new File(basePath, fileName);

        int count = 0;

        while(file.exists()){

            count++;

            fileName = baseName + count + ext;
            file = new File(basePath, fileName);
        }

        return "file://" + basePath + File.separator + fileName;
    }

    /**
     * Runs applyWallpaper on the current page at once if write access is already granted;
     * otherwise it requests access, first showing a rationale dialog when the system says one is
     * due. The grant arrives later in onRequestPermissionsResult, which finishes the job.
     */
    private void checkStoragePermissionThenSet() {

        permissionRequestCode = 2;

        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogActionListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // OK breaks out of the switch and falls through to the request; Cancel
                        // returns without asking.
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: { break; }
                            case DialogInterface.BUTTON_NEGATIVE: { return; }
                        }

                        ActivityCompat.requestPermissions(Gallery176566.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                    }
                };

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogActionListener)
                        .setNegativeButton(android.R.string.cancel, dialogActionListener)
                        .create();

                dialog.show();

            } else {

                // Uses the literal 2, the same value stored in permissionRequestCode above and
                // matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }

        } else {

            applyWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Out-of-range positions, such as -1 or the page after the last, are ignored. instantiateItem
     * returns the fragment the adapter already holds for that position or creates one, and it also
     * records it in fragmentRefs.
     */
    private void refreshPageFragment(int position, boolean visible, boolean animate) {

        if (position >= 0 && position < pagerAdapter.getCount()) {

            PhotoViewerFragment viewer = ((PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position));

            if (viewer != null) {

                viewer.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * Streams the asset into destFile in 8 KB chunks through buffered streams; errors are printed
     * and rethrown so the caller's catch sees them.
     */
    private static void copyAsset(AssetFileDescriptor assetDescriptor, File destFile) throws IOException {

        InputStream input = null;
        OutputStream output = null;

        try {

            byte[] buffer = new byte[8192];

            int bytesReadCount;
            input = new BufferedInputStream(assetDescriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(destFile));

            // read returns -1 at end of stream; the final chunk may be shorter than the buffer, so
            // only bytesReadCount bytes are written.
            while ((bytesReadCount = input.read(buffer)) != -1) {

                output.write(buffer, 0, bytesReadCount);
            }

            input.close();
            output.close();

        } catch (IOException e) {

            e.printStackTrace();
            throw e;
        }
        finally {

            // The finally block closes the streams again for the paths that left the try early; a
            // failure while closing is rethrown as well.
            try {
                if (input != null) { input.close(); }
                if (output != null) { output.close(); }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * During a swipe both the current page and the one coming in are visible, so both get the
     * caption state without animation.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { refreshPageFragment(position, captionsVisible, false); refreshPageFragment(position + 1, captionsVisible, false); }

    @Override
    public void onPageSelected(int position) { pager.activeView = null; refreshPageFragment(position, captionsVisible, false); }

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * Two routes: from API 9, or when WallpaperHelper asks for a chooser, the image goes through a
     * "set as" chooser via a media store URI; otherwise the asset stream is handed directly to
     * WallpaperManager.
     */
    @SuppressWarnings("deprecation")
    private void applyWallpaper(int pos){

        if(!wallpaperEnabled){ return; }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {

            if (!wallpaperEnabled) {
                return;
            }

            String path = getPhotoPath(pos);

            if(path != ""){

                // wallpaperEnabled is true here because of the check above, so the copy is named
                // "wallpaper".
                Uri fileUri = copyImageToStorage(pos, wallpaperEnabled);

                File wallpaper = new File(fileUri.getPath());

                String filePath = wallpaper.getAbsolutePath();

                ContentResolver cr = getContentResolver();
                // Looks up the media store row whose DATA column equals the copy's absolute path.
                Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID },
                        Media.DATA + "=? ", new String[] { filePath }, null);

                Uri wallpaperUri = null;

                // A row was found: its id becomes the content URI, e.g. id 42 gives
                // EXTERNAL_CONTENT_URI followed by "/42".
                if (cursor != null && cursor.moveToFirst()) {

                    int id = cursor.getInt(cursor.getColumnIndex(Media._ID));

                    wallpaperUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

                } else {

                    // The scanner may not have indexed the file yet, so a row is inserted
                    // directly, but only when the copy really exists on disk.
                    if (wallpaper.exists()) {

                        ContentValues contentValues = new ContentValues();

                        contentValues.put(Media.DATA, filePath);

                        wallpaperUri = cr.insert(Media.EXTERNAL_CONTENT_URI, contentValues);
                    }
                }

                // The cursor is closed whether or not a row was found.
                if (cursor != null) {
                    cursor.close();
                }

                if (wallpaperUri != null) {

                    // ATTACH_DATA opens the system's "set as" targets; the grant flags let the
                    // chosen app open the content URI.
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

                    intent.setDataAndType(wallpaperUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent wallpaperIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));

                    wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {

                        startActivity(wallpaperIntent);

                    } catch (ActivityNotFoundException e) {

                        // No activity could take the chooser: a WallpaperHelper fallback is used
                        // if it has one, otherwise the asset is set directly.
                        if(WallpaperHelper.hasFallback()){
                            WallpaperHelper.openFallback(this);
                            return;
                        }

                        try {

                            if (path != "") {

                                try {
                                    // Set before setStream so that the broadcast which follows
                                    // finds it true and shows the success toast.
                                    wallpaperPending = true;
                                    InputStream in = getResources().getAssets().open(path);
                                    WallpaperManager.getInstance(this).setStream(in);

                                    getActivityTitleForAnalytics();

                                } catch (IOException e2) {
                                    // Cleared on failure so that a later wallpaper change from
                                    // elsewhere does not show the success toast.
                                    wallpaperPending = false;

                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException e3) {
                            return;
                        }
                    }
                }
            }

        } else {

            // Older devices skip the media store and set the wallpaper straight from the asset
            // stream.
            String path = getPhotoPath(pos);

            if(path != ""){

                try {

                    wallpaperPending = true;
                    InputStream in = getResources().getAssets().open(path);
                    WallpaperManager.getInstance(this).setStream(in);

                    getActivityTitleForAnalytics();

                } catch (IOException e) {
                    wallpaperPending = false;

                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Gallery176566_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Photo"; }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts; any other style id
     * passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {

        int resId = super.getDetailOverridesResId();

        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {

            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;

        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {

            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isParentReachable() { return parentResolver.isParentReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    /**
     * Group ids match those given to menu.add in onCreateContextMenu: 1 sets the wallpaper and 3
     * shares; group 2 is consumed with no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = pager.getCurrentItem();

        if (position != -1) {

            switch (item.getGroupId()) {

                case 1:
                    if (wallpaperEnabled) { checkStoragePermissionThenSet(); }
                    return true;

                case 2:

                    return true;

                case 3:

                    if (shareEnabled) {

                        Intent intent = createShareIntent(position);

                        if (intent != null) {

                            startActivity(intent);
                        }
                    }

                    return true;

                default:
                    return super.onContextItemSelected(item);
            }

        } else {

            return super.onContextItemSelected(item);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176566_activity_title);

        // A recreated activity takes the saved flag, defaulting to true; a fresh start uses
        // captionsEnabled.
        captionsVisible = (savedInstanceState != null)
                ? savedInstanceState.getBoolean("CaptionState", true)
                : captionsEnabled;

        imageCache = ImageCache.getInstance(this);

        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);

        // Paired with unregisterReceiver in onDestroy; it stays registered for the whole life of
        // the activity.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);

        // The 16dp gap between pages is converted to pixels, e.g. 32 px at a density of 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics()
        ));

        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(this);

        // An out-of-range or missing index_position leaves pos at -1 and the pager on its first
        // page.
        if(usePositionExtra){

            Bundle bundle = getIntent().getExtras();

            int pos = -1;

            if(bundle != null){

                pos = bundle.getInt("index_position", -1);
            }

            if (pos != -1) {

                pager.setCurrentItem(pos, false);
            }
        }

        // onDelayedAdLoad repeats this same call when the base activity asks for a later load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Group ids here are what onContextItemSelected switches on.
        if (wallpaperEnabled) { menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper); }

        if (shareEnabled) { menu.add(3, 0, 0, R.string.photo_context_menu_share); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        MenuItem item;

        if (menu != null) {

            // The menu resource holds the captions and wallpaper items; they are removed here when
            // those features are off.
            if (!captionsEnabled) { menu.removeItem(R.id.captions); }
            if (!wallpaperEnabled) { menu.removeItem(R.id.set_as_wallpaper); }
        }

        // The share item is added in code and shown as a toolbar icon rather than left in the
        // overflow menu.
        if (shareEnabled) {

            item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {

                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The current page gets the animated caption change. Other live fragments reached
            // through fragmentRefs switch at once. Pages not alive pick up captionsVisible when
            // getItem creates them.
            case R.id.captions: {

                captionsVisible = !captionsVisible;

                int currentPagerPosition = pager.getCurrentItem();

                refreshPageFragment(currentPagerPosition, captionsVisible, true);

                // Positions never created have no map entry, and cleared or collected references
                // give null, so only fragments still alive are changed.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {

                    Fragment fragment = null;

                    WeakReference<Fragment> weakRef = pagerAdapter.fragmentRefs.get(i);

                    if (weakRef != null) {

                        fragment = weakRef.get();
                    }

                    PhotoViewerFragment viewer = ((PhotoViewerFragment) fragment);

                    // Skipped: the current page was already updated above with animation.
                    if(i != currentPagerPosition && viewer != null){

                        viewer.setCaptionsVisible(captionsVisible, false);
                    }
                }

                return true;
            }

            case R.id.set_as_wallpaper: {

                checkStoragePermissionThenSet();

                return true;
            }

            case R.id.share: {

                Intent intent = createShareIntent(pager.getCurrentItem());

                if (intent != null) {

                    startActivity(intent);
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

    /**
     * A denied request does nothing; a grant finishes the wallpaper set that
     * checkStoragePermissionThenSet began, using the page current now.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    applyWallpaper(pager.getCurrentItem());
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Reads the same "CaptionState" key written in onSaveInstanceState, defaulting to true.
        if(savedInstanceState != null){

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
    protected void setContentView() { setContentView(R.layout.photo_main); }

    /**
     * Returns a share chooser for the asset at position, or null when the position has no asset
     * path; callers start it only when it is non-null. The stream URI is the provider authority
     * followed by the prefixed asset path, and the MIME type is always image/jpeg, whatever the
     * file's extension.
     */
    private Intent createShareIntent(int position) {

        Intent firstIntent;

        if (shareEnabled) {

            if (shareEnabled) {

                firstIntent = new Intent(Intent.ACTION_SEND);

                firstIntent.setType("image/jpeg");

                String path = getPhotoPath(position);

                if (path != "") {

                    firstIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + path));

                } else {

                    firstIntent = null;
                }

            } else {

                firstIntent = null;
            }

            if (firstIntent != null) {

                return Intent.createChooser(firstIntent,
                        getString(R.string.share_using)
                );

            } else {

                return null;
            }

        } else {

            return null;
        }
    }

    /**
     * Re-reads the file array on each call. It returns the prefixed asset path, or "" when the
     * position is out of range or the entry is empty, e.g. -1 or a value equal to the array length
     * gives "".
     */
    private String getPhotoPath(int position) {

        String[] paths = getResources().getStringArray(R.array.Gallery176566_photo_files);

        if (position >= 0 && position < paths.length && paths[position] != "") {

            return "Gallery176566/gallery_736234_498785_176566/" + paths[position];

        } else {

            return "";
        }
    }

    /**
     * Shows the success toast once per direct set, then clears the pending flag; changes made
     * while no set is pending are ignored.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (wallpaperPending) {

                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                wallpaperPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys pages that leave the window and keeps their saved state.
     * fragmentRefs maps each position to a weak reference to its fragment, so the caption toggle
     * can reach live pages without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {

            super(fm);
        }

        /**
         * The reference is cleared but its map entry stays, so later lookups find a reference
         * whose get returns null.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            super.destroyItem(container, position, object);

            WeakReference<Fragment> weakRef = fragmentRefs.get(position);

            if (weakRef != null) {

                weakRef.clear();
            }
        }

        /**
         * The page count is the length of the files array; the titles and captions arrays are
         * indexed with the same position in getItem.
         */
        @Override
        public int getCount() {

            return getResources().getStringArray(R.array.Gallery176566_photo_files).length;
        }

        /**
         * Builds the fragment for a position from the three parallel arrays, passing the current
         * caption state and the shared image cache. It returns null when resources or an array are
         * missing.
         */
        @Override
        public Fragment getItem(int pagePosition) {

            String fragmentFile = "";
            String fragmentTitle = "";
            String fragmentCaption = "";

            Resources resources = getResources();

            PhotoViewerFragment viewer;

            if (resources != null) {

                String[] photoFiles = resources.getStringArray(R.array.Gallery176566_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery176566_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery176566_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {

                    fragmentFile = "Gallery176566/gallery_736234_498785_176566/" + photoFiles[pagePosition];
                    fragmentTitle = photoTitles[pagePosition];
                    fragmentCaption = photoCaptions[pagePosition];

                    viewer = PhotoViewerFragment.newInstance(fragmentFile,
                            fragmentTitle, fragmentCaption, captionsVisible, imageCache);

                } else {

                    viewer = null;
                }

            } else {

                viewer = null;
            }

            return viewer;
        }

        /**
         * Records the fragment returned for this position, clearing any older reference first so
         * that fragmentRefs tracks the live instance.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Object fragment = super.instantiateItem(container, position);

            if (fragment != null) {

                WeakReference<Fragment> weakRef = fragmentRefs.get(position);

                if (weakRef != null) {

                    weakRef.clear();
                }

                fragmentRefs.put(position, new WeakReference<Fragment>((PhotoViewerFragment) fragment));
            }

            return fragment;
        }
    }
}
