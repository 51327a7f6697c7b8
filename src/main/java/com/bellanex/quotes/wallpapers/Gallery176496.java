/*
 * Shows a swipeable gallery of bundled photo assets, one PhotoViewerFragment per page, built by
 * the inner pager adapter from three parallel string arrays of files, titles and captions. One
 * caption-visibility flag is saved across restarts, handed to each new page, and pushed to live
 * pages through the adapter's weak-reference cache when toggled or while pages scroll. The
 * wallpaper and share actions, reachable from both the options menu and a context menu, turn a
 * page index into an asset path. Setting a wallpaper goes through a storage permission check,
 * copies the asset to public picture storage and offers it to a "set as" chooser, with
 * WallpaperManager as the direct route; a broadcast receiver toasts when the system reports the
 * change.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery176496 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by every instance and created once in the static block; only isParentReachable uses
     * it.
     */
    private static ParentResolver parentResolver;
    PhotoPagerAdapter pagerAdapter;
    int selectedPosition;
    PhotoViewPager pager;
    /**
     * Gates whether onCreate reads the "index_position" extra to open a given page; the
     * constructor sets it to false.
     */
    private boolean hasIntentIndex;
    /**
     * Computed once at construction from DeviceUtils; when false, the wallpaper menu entries are
     * left out and setAsWallpaper returns at once.
     */
    private boolean canSetWallpaper;
    private boolean canShare;
    /**
     * Set to 2 by ensureStoragePermission before the rationale dialog can show; the dialog's OK
     * handler reads it as the request code, which onRequestPermissionsResult matches against 2.
     */
    private int permissionRequestCode;
    /**
     * Decides whether the captions menu item is kept, and is the starting caption state when there
     * is no saved bundle.
     */
    private boolean captionsEnabledByDefault;
    /**
     * Created once in the constructor so the same instance is registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver;
    /**
     * Set just before a direct WallpaperManager call; the receiver toasts only while it is true
     * and then clears it, so wallpaper changes made elsewhere give no toast.
     */
    private boolean wallpaperSetPending;
    /**
     * Read by getItem for each new page, flipped by the captions menu item, and saved and restored
     * under "CaptionState".
     */
    private boolean captionsVisible;
    /**
     * Null until onCreate fetches the shared ImageCache; getItem passes it to every fragment, so
     * pages are built only after onCreate has set it.
     */
    private ImageCache imageCache;

    static {
        Gallery176496.parentResolver = new ParentResolver();
    }

    public Gallery176496() {
        super();
        this.selectedPosition = -1;
        this.hasIntentIndex = false;
        this.canSetWallpaper = !DeviceUtils.isWallpaperRestricted();
        this.canShare = true;
        this.captionsEnabledByDefault = this.captionsVisible = true;
        this.imageCache = null;
        this.wallpaperChangeReceiver = new WallpaperChangeReceiver();
        this.wallpaperSetPending = false;
    }

    // Copies the photo asset into the public pictures folder and returns its file:// URI.
    private Uri copyPhotoToStorage(final int position, final boolean asWallpaper) {
        final String photoPath = this.getPhotoPath(position);
        File file = null;
        // getPhotoPath returns "" for an index out of range or an empty file entry.
        if (photoPath == "") {
            return null;
        }
        final Uri assetUri = Uri.parse(photoPath);
        if (assetUri == null) {
            return null;
        }
        String baseName = assetUri.getLastPathSegment();
        // The extension keeps its dot: a last segment of "sunset.png" gives ".png".
        String extension = baseName.substring(baseName.lastIndexOf("."));
        // For a wallpaper the stored name becomes "wallpaper" plus the asset's extension, so
        // repeated sets of a PNG give wallpaper.png, wallpaper1.png, wallpaper2.png through
        // uniqueFileUri.
        if (asWallpaper) {
            if (baseName != null && !"".equals(baseName)) {
                extension = baseName.substring(baseName.lastIndexOf("."));
                baseName = "wallpaper";
            }
            else {
                baseName = "wallpaper";
                extension = ".jpg";
            }
        }
        else if (baseName == null || "".equals(baseName)) {
            baseName = "image";
            extension = ".jpg";
        }
        File directory;
        // From API 8 the public Pictures directory is used; older versions build the same Pictures
        // path under the storage root by hand, both with a fixed subfolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
        }
        else {
            directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
        }
        if (!directory.exists()) {
            // mkdirs also creates any missing parent folders.
            directory.mkdirs();
        }
        String fileUri = directory.getAbsolutePath();
        if (fileUri != null) {
            fileUri = uniqueFileUri(fileUri, baseName, extension);
        }
        Uri targetUri;
        if (fileUri != null) {
            targetUri = Uri.parse(fileUri);
        }
        else {
            targetUri = null;
        }
        if (targetUri != null) {
            file = new File(targetUri.getPath());
        }
        if (file != null) {
            try {
                // AssetManager.openFd throws FileNotFoundException, an IOException, for assets
                // stored compressed in the package, and that lands in the handler below.
                copyAssetToFile(this.getResources().getAssets().openFd(photoPath), file);
                // Asks the media scanner to index the new file so gallery apps can see it.
                this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", targetUri));
                return targetUri;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                // The target URI is returned even when the copy fails, so the file behind it may
                // be absent or incomplete; setAsWallpaper checks file.exists() before inserting a
                // media row.
                return targetUri;
            }
        }
        return targetUri;
    }

    // Appends a counter to the name until no file of that name exists in the directory.
    private static String uniqueFileUri(String directory, final String baseName, final String extension) {
        File file;
        String fileName;
        int i;
        // Tries the plain name first, then counts up from 1: with "wallpaper.jpg" and
        // "wallpaper1.jpg" present, the loop checks both, stops at i = 2 and picks
        // "wallpaper2.jpg".
        for (file = new File(directory, fileName = baseName + extension), i = 0; file.exists(); file = new File(directory, fileName = baseName + i + extension)) {
            ++i;
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * With WRITE_EXTERNAL_STORAGE already granted, sets the current page as wallpaper at once;
     * otherwise requests it, first through an explanatory dialog when the platform says a
     * rationale should be shown, and the wallpaper is then set from onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String message = this.getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Only the positive button triggers the request; cancel just
                        // dismisses the dialog.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }
                        ActivityCompat.requestPermissions(Gallery176496.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery176496.this.permissionRequestCode);
                    }
                };
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Both buttons share the one listener, which acts on the positive button alone.
                builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            return;
        }
        this.setAsWallpaper(this.pager.getCurrentItem());
    }

    private void refreshFragmentAt(final int position, final boolean visible, final boolean animate) {
        // The bounds check lets callers pass position + 1 past the last page, as onPageScrolled
        // does on the final page.
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            // The adapter returns the fragment it already holds for this position or builds one
            // through getItem, and its override records it in fragmentCache.
            final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * Builds each page from the resource arrays and keeps a weak reference per position, letting
     * the captions toggle reach live fragments without holding destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Keyed by page position; entries are cleared rather than removed when a page is
         * destroyed, so a present entry can still yield null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache;

        public PhotoPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragmentCache = new HashMap<>();
        }

        @Override
        public final void destroyItem(final ViewGroup container, final int position, final Object object) {
            super.destroyItem(container, position, object);
            final WeakReference<Fragment> weakReference = this.fragmentCache.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count is the length of the file array; titles and captions are read at the
            // same index, so those arrays need at least as many entries.
            return Gallery176496.this.getResources().getStringArray(R.array.Gallery176496_photo_files).length;
        }

        @Override
        public final Fragment getItem(final int position) {
            final Resources resources = Gallery176496.this.getResources();
            if (resources != null) {
                final String[] photoFiles = resources.getStringArray(R.array.Gallery176496_photo_files);
                final String[] photoTitles = resources.getStringArray(R.array.Gallery176496_photo_titles);
                final String[] photoCaptions = resources.getStringArray(R.array.Gallery176496_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Uses the same asset folder prefix as getPhotoPath, and gives the fragment
                    // the current caption state and shared image cache.
                    return PhotoViewerFragment.newInstance("Gallery176496/gallery_736234_498785_176496/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery176496.this.captionsVisible, Gallery176496.this.imageCache);
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(final ViewGroup container, final int position) {
            final Object item = super.instantiateItem(container, position);
            if (item != null) {
                final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)item;
                // Any older reference for this position is cleared before the new one replaces it.
                final WeakReference<Fragment> weakReference = this.fragmentCache.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragmentCache.put(position, new WeakReference<Fragment>(photoViewerFragment));
            }
            return item;
        }
    }

    /**
     * Registered for WALLPAPER_CHANGED in onCreate; it reads and clears the activity's pending
     * flag.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (Gallery176496.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery176496.this.wallpaperSetPending = false;
            }
        }
    }

    /**
     * Streams the asset into the file, replacing its contents, through an 8 KB buffer. On any
     * failure both streams that were opened are closed and the original throwable is rethrown,
     * unless a close fails, whose IOException is thrown instead. Because ex is never reassigned,
     * Java's precise rethrow lets the method declare only IOException.
     */
    private static void copyAssetToFile(final AssetFileDescriptor assetFileDescriptor, final File file) throws IOException {
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            final byte[] array = new byte[8192];
            bufferedInputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                // read returns -1 at end of stream; each write uses the count actually read, so a
                // short last chunk is written without padding.
                final int read = bufferedInputStream.read(array);
                if (read == -1) {
                    break;
                }
                bufferedOutputStream.write(array, 0, read);
            }
        }
        catch (Throwable ex) {
            if (ex instanceof IOException) {
                ex.printStackTrace();
            }
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            }
            catch (IOException closeEx) {
                closeEx.printStackTrace();
                throw closeEx;
            }
            throw ex;
        }
        try {
            // Closing the buffered output stream flushes its remaining bytes to the file; without
            // it the tail of the image would be lost.
            bufferedInputStream.close();
            bufferedOutputStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Returns a chooser around an ACTION_SEND intent whose stream is a content URI for the asset
     * through the app's file-asset provider, or null when sharing is off or the position has no
     * photo.
     */
    private Intent createShareIntent(final int position) {
        if (this.canShare) {
            Intent intent = null;
            if (this.canShare) {
                intent = new Intent("android.intent.action.SEND");
                // The MIME type is image/jpeg whatever the asset's extension.
                intent.setType("image/jpeg");
                final String photoPath = this.getPhotoPath(position);
                if (photoPath != "") {
                    intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath));
                }
                else {
                    intent = null;
                }
            }
            if (intent != null) {
                return Intent.createChooser(intent, this.getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Turns a page index into a path relative to the assets root: index 0 with entry "a.jpg" gives
     * the gallery folder prefix plus "a.jpg". An index out of range, such as -1, or an empty entry
     * gives "".
     */
    private String getPhotoPath(final int position) {
        final String[] photoFiles = this.getResources().getStringArray(R.array.Gallery176496_photo_files);
        if (position < 0 || position >= photoFiles.length || photoFiles[position] == "") {
            return "";
        }
        return "Gallery176496/gallery_736234_498785_176496/" + photoFiles[position];
    }

    /**
     * Follows one of two routes. Before Gingerbread, when WallpaperHelper asks for no chooser, the
     * asset is streamed straight into WallpaperManager. Otherwise the asset is copied to public
     * storage, its MediaStore row is found or created, and an ATTACH_DATA chooser is launched for
     * that content URI.
     */
    private void setAsWallpaper(final int position) {
        if (!this.canSetWallpaper) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser()) {
            final String photoPath = this.getPhotoPath(position);
            if (photoPath != "") {
                try {
                    // The flag is raised before setStream so the WALLPAPER_CHANGED broadcast that
                    // follows finds it set and shows the success toast.
                    this.wallpaperSetPending = true;
                    final InputStream input = this.getResources().getAssets().open(photoPath);
                    WallpaperManager.getInstance(this).setStream(input);
                    this.getActivityTitleForAnalytics();
                }
                catch (IOException ex) {
                    this.wallpaperSetPending = false;
                    // On a read failure the flag is dropped again, so no later broadcast shows a
                    // success toast.
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (!this.canSetWallpaper) {
            return;
        }
        final String photoPath2 = this.getPhotoPath(position);
        if (photoPath2 == "") {
            return;
        }
        // canSetWallpaper is true at this point, so the copy is always stored under the
        // "wallpaper" name.
        final Uri copiedUri = this.copyPhotoToStorage(position, this.canSetWallpaper);
        final File file = new File(copiedUri.getPath());
        final String absolutePath = file.getAbsolutePath();
        // Looks for an existing MediaStore image whose _data column equals the copied file's
        // absolute path.
        final Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=? ", new String[] { absolutePath }, null);
        Uri uri;
        if (cursor != null && cursor.moveToFirst()) {
            final int id = cursor.getInt(cursor.getColumnIndex("_id"));
            // The content URI is the images collection URI with the row id appended, e.g.
            // .../images/media/42.
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        else if (file.exists()) {
            // With no matching row but the copied file present, a new row holding only the file
            // path is inserted and its URI used.
            final ContentValues contentValues = new ContentValues();
            contentValues.put("_data", absolutePath);
            uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        else {
            uri = null;
        }
        // The cursor is closed on every branch before any activity is started.
        if (cursor != null) {
            cursor.close();
        }
        if (uri != null) {
            final Intent intent = new Intent("android.intent.action.ATTACH_DATA");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("mimeType", "image/*");
            // The read and write grants let the receiving app open the
            // content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            final Intent chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getActivityTitleForAnalytics();
            try {
                this.startActivity(chooser);
            }
            catch (ActivityNotFoundException ex2) {
                // When no app answers the chooser intent, WallpaperHelper's fallback screen is
                // used if it has one; otherwise the wallpaper is set directly.
                if (WallpaperHelper.hasFallback()) {
                    WallpaperHelper.openFallback(this);
                    return;
                }
                // No app handles "set as": apply the wallpaper directly.
                try {
                    if (photoPath2 != "") {
                        try {
                            this.wallpaperSetPending = true;
                            final InputStream input = this.getResources().getAssets().open(photoPath2);
                            WallpaperManager.getInstance(this).setStream(input);
                            this.getActivityTitleForAnalytics();
                        }
                        catch (IOException ex3) {
                            this.wallpaperSetPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                catch (NullPointerException ex4) {
                    return;
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(final int state) {
    }

    /**
     * During a drag the page at position and the next page can both be on screen, so both get the
     * current caption state.
     */
    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // The pages at position and position + 1 are both refreshed without animation.
        this.refreshFragmentAt(position, this.captionsVisible, false);
        this.refreshFragmentAt(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(final int position) {
        // The pager's activeView is cleared before the page at position is refreshed.
        this.pager.activeView = null;
        this.refreshFragmentAt(position, this.captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery176496_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps the two unpinned detail styles to their pinned counterparts; every other style
        // passes through unchanged.
        final int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared resolver with the "material" key.
        return Gallery176496.parentResolver.isParentReachable(this, "material");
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
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // getCurrentItem is compared with -1 before dispatch; that value falls through to the
        // superclass.
        final int currentItem = this.pager.getCurrentItem();
        if (currentItem != -1) {
            // Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3
            // shares; group 2 is consumed with no action.
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 1: {
                    if (this.canSetWallpaper) {
                        this.ensureStoragePermission();
                    }
                    return true;
                }
                case 3: {
                    if (this.canShare) {
                        final Intent shareIntent = this.createShareIntent(currentItem);
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    return true;
                }
                case 2: {
                    return true;
                }
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Gallery176496_activity_title);
        boolean captionsVisible;
        // A saved bundle wins over the default, and a bundle without the key gives true. Caption
        // state and image cache are set before the adapter is built, since getItem reads both.
        if (bundle != null) {
            captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        else {
            captionsVisible = this.captionsEnabledByDefault;
        }
        this.captionsVisible = captionsVisible;
        this.imageCache = ImageCache.getInstance(this);
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered here and unregistered in onDestroy; the two calls stay paired so the receiver
        // is neither leaked nor unregistered twice.
        this.registerReceiver(this.wallpaperChangeReceiver, intentFilter);
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        (this.pager = (PhotoViewPager)this.findViewById(R.id.pager)).setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, this.getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if (this.hasIntentIndex) {
            final Bundle extras = this.getIntent().getExtras();
            int index;
            if (extras != null) {
                // A missing extra and missing extras both give -1, which leaves the pager on its
                // first page.
                index = extras.getInt("index_position", -1);
            }
            else {
                index = -1;
            }
            if (index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }
        // Loads the content ad into the layout's ad container; onDelayedAdLoad repeats the same
        // call.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        // The group id carries the action, read back in onContextItemSelected; both entries use
        // item id 0.
        if (this.canSetWallpaper) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.canShare) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Drops the captions toggle when captions are off by default and the wallpaper entry
            // when the device disallows it.
            if (!this.captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.canShare) {
            // The share item is added in code with id R.id.share, which onOptionsItemSelected
            // handles.
            final MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps the share item always shown in the action bar.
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
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        this.unregisterReceiver(this.wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.captions: {
                // Only the current page animates its change; the loop below updates other live
                // pages without animation, skipping cleared references, and pages built later read
                // captionsVisible in getItem.
                boolean captionsVisible = !this.captionsVisible;
                this.captionsVisible = captionsVisible;
                final int currentItem = this.pager.getCurrentItem();
                this.refreshFragmentAt(currentItem, captionsVisible, true);
                captionsVisible = this.captionsVisible;
                for (int i = 0; i < this.pagerAdapter.getCount(); ++i) {
                    final WeakReference<Fragment> weakReference = this.pagerAdapter.fragmentCache.get(i);
                    Fragment fragment;
                    if (weakReference != null) {
                        fragment = weakReference.get();
                    }
                    else {
                        fragment = null;
                    }
                    final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)fragment;
                    if (i != currentItem && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                // The item exists only when canSetWallpaper is true, and setAsWallpaper returns
                // early when it is false.
                this.ensureStoragePermission();
                return true;
            }
            case R.id.share: {
                // createShareIntent returns null for an empty position, and then nothing is
                // started.
                final Intent shareIntent = this.createShareIntent(this.pager.getCurrentItem());
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                return true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only request code 2, used by ensureStoragePermission, is handled here; any other code
        // goes to the superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Once the permission is granted, the wallpaper is set for the
        // page now showing. On denial nothing happens.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsWallpaper(this.pager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        if (bundle != null) {
            // Uses the same "CaptionState" key and default as onCreate, so both read the same
            // value from one bundle.
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // Saves the caption flag that onCreate and onRestoreInstanceState read back.
            bundle.putBoolean("CaptionState", this.captionsVisible);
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
        // onCreate casts R.id.pager to PhotoViewPager and R.id.contentAdLayout to LinearLayout, so
        // this layout needs views of those types.
        this.setContentView(R.layout.photo_main);
    }
}
