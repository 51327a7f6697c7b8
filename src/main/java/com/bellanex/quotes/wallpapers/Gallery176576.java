/*
 * Shows a swipeable gallery of photos packaged as app assets, with a title and caption for each
 * photo taken from parallel string arrays. The user can toggle captions, share the current photo,
 * or set it as wallpaper. The pager adapter builds one viewer fragment per entry in the
 * photo-files array and keeps weak references to the live pages, so a caption toggle reaches every
 * page already built. Setting a wallpaper first secures the storage write permission, copies the
 * asset into a public pictures folder, registers it with the media store and opens a "set as"
 * chooser; if no chooser target exists, it streams the asset straight to the wallpaper service.
 * Caption visibility survives activity recreation through the saved-instance bundle.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own page-change listener, so it can push the current caption state to pages
 * as they scroll into view. The adapter reads captionsVisible, imageCache and photoFilesPath from
 * this activity each time it builds a page.
 */
public class Gallery176576 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Page count and content come from the photo-files array. The titles and captions arrays are
     * indexed by the same position, so all three arrays must share one order and be at least as
     * long as the files array.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The array is read from resources on every call rather than cached, so the count
            // always matches the packaged array.
            return Gallery176576.this.getResources().getStringArray(R.array.Gallery176576_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            // Each page gets the full asset path (folder prefix plus file name) and the shared
            // caption flag and image cache, so a newly built page starts in the current caption
            // state.
            Fragment fragment = null;
            Resources resources = Gallery176576.this.getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery176576_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery176576_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery176576_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    fragment = PhotoViewerFragment.newInstance(Gallery176576.photoFilesPath + photoFiles[position],
                            photoTitles[position], photoCaptions[position], Gallery176576.this.captionsVisible, Gallery176576.this.imageCache);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment it already holds for this position, or builds
            // one through getItem. In both cases the stored weak reference is replaced, so
            // pageFragments points at the instance now in use.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) item;
                // The int position is boxed to an Integer key, matching the keys written by put
                // below.
                WeakReference<Fragment> weakReference = this.pageFragments.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.pageFragments.put(Integer.valueOf(position), new WeakReference(photoViewerFragment));
            }
            return item;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Only the referent is cleared and the map entry stays. Later lookups get a reference
            // whose get() returns null, and the caption loop in onOptionsItemSelected skips those.
            WeakReference<Fragment> weakReference = this.pageFragments.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        /**
         * Weak references keep this map from holding destroyed fragments in memory. Keys are page
         * positions.
         */
        Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap<>();
    }

    /**
     * Shows the success toast only when this activity itself streamed a wallpaper and raised
     * wallpaperSetPending. The flag is then reset, so changes made through the "set as"
     * chooser or by other apps stay silent.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        private WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery176576.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery176576.this.wallpaperSetPending = false;
            }
        }
    }

    /**
     * A single static resolver is shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    private int permissionRequestCode;
    /**
     * The asset folder prefix ends in a slash, so a file name from the array can be appended
     * directly.
     */
    private static String photoFilesPath = "Gallery176576/gallery_736234_498785_176576/";
    int selectedPosition = -1;
    /**
     * While this stays false, onCreate ignores the index extra and the pager opens on its first
     * page.
     */
    private boolean readIndexFromIntent = false;
    /**
     * Evaluated once, when the activity object is constructed. It gates the context-menu entry,
     * the options-menu entry and applyWallpaper.
     */
    private boolean canSetWallpaper = !DeviceUtils.isWallpaperRestricted();
    private boolean canShare = true;
    private boolean captionsEnabledByDefault = true;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    private boolean wallpaperSetPending = false;
    /**
     * This only seeds the field; onCreate overwrites it from the saved bundle or the default.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    private ImageCache imageCache = null;

    private Uri savePhotoToPictures(int position, boolean wallpaper) {
        String photoAssetPath = getPhotoAssetPath(position);
        File file = null;
        if (photoAssetPath != "") {
            Uri uri = Uri.parse(photoAssetPath);
            if (uri != null) {
                String lastPathSegment = uri.getLastPathSegment();
                // Takes the extension including its dot, e.g. "sunset.jpg" gives ".jpg".
                String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                // The only caller passes canSetWallpaper, which is true at that point, so this
                // branch is used. "sunset.jpg" becomes base name "wallpaper" with extension
                // ".jpg".
                if (wallpaper) {
                    if (lastPathSegment == null || "".equals(lastPathSegment)) {
                        lastPathSegment = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        lastPathSegment = "wallpaper";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    lastPathSegment = "image";
                    extension = ".jpg";
                }
                // On API 8 and later, the public Pictures directory comes from the framework.
                // Older versions build the same path from the external storage root. Both lead to
                // the same album subfolder.
                File picturesDir = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
                if (!picturesDir.exists()) {
                    // Creates the album folder and any missing parents on the first save.
                    picturesDir.mkdirs();
                }
                String absolutePath = picturesDir.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = uniqueFileUri(absolutePath, lastPathSegment, extension);
                }
                Uri fileUri = absolutePath != null ? Uri.parse(absolutePath) : null;
                if (fileUri != null) {
                    file = new File(fileUri.getPath());
                }
                if (file != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package.
                        // Otherwise it throws an IOException, which is caught here, and the URI is
                        // still returned.
                        AssetFileDescriptor assetFd = getResources().getAssets().openFd(photoAssetPath);
                        copyDescriptorToFile(assetFd, file);
                        // Asks the media scanner to index the new file so gallery apps and the
                        // media store can see it.
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return fileUri;
            }
        }
        return null;
    }

    private static String uniqueFileUri(String path, String outputFileName, String outputFileExtension) {
        String fileName = outputFileName + outputFileExtension;
        File file = new File(path, fileName);
        int i = 0;
        while (file.exists()) {
            i++;
            fileName = outputFileName + String.valueOf(i) + outputFileExtension;
            file = new File(path, fileName);
        }
        return "file://" + path + File.separator + fileName;
    }

    /**
     * Stores request code 2 so that the dialog's request and onRequestPermissionsResult use the
     * same code. If the permission is already granted, the wallpaper is applied at once. Otherwise
     * the permission is requested, and the result callback applies the wallpaper to whichever page
     * is current when the answer arrives.
     */
    private void setWallpaperWithPermission() {
        this.permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            applyWallpaper(pager.getCurrentItem());
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Cancel just closes the dialog and
                        // no wallpaper is set.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Only the OK button triggers the system permission prompt.
                            ActivityCompat.requestPermissions(Gallery176576.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery176576.this.permissionRequestCode);
                            return;
                        default:
                            return;
                    }
                }
            };
            // One listener serves both buttons; its switch acts only on the positive one.
            new android.support.v7.app.AlertDialog.Builder(this).setMessage(getString(R.string.file_save_permission_request)).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
        } else {
            // The rationale check is false on a first request and after the user chose not to be
            // asked again, so the system prompt is shown with no explanation dialog.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
        }
    }

    /**
     * Indices outside the adapter range are ignored, such as position + 1 on the last page.
     * Fetching the page through instantiateItem returns the fragment already held for that index,
     * and as a side effect refreshes the adapter's weak reference.
     */
    private void updateFragmentState(int index, boolean visible, boolean fadeAnimation) {
        if (index >= 0 && index < this.pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, index);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(visible, fadeAnimation);
            }
        }
    }

    /**
     * Copies the asset's bytes through an 8 KB buffer until read returns -1. The return inside try
     * still runs finally. Closing the buffered output stream is what flushes its last partial
     * buffer to disk, so the file is complete only after that close. Errors from closing are
     * rethrown and, by Java rules, replace any exception already in flight.
     */
    private static void copyDescriptorToFile(AssetFileDescriptor descriptor, File outputFile) throws IOException {
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            byte[] buffer = new byte[8192];
            bufferedInputStream = new BufferedInputStream(descriptor.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read != -1) {
                    bufferedOutputStream.write(buffer, 0, read);
                } else {
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        }
    }

    /**
     * Returns null when sharing is disabled or the position has no asset path. Otherwise it
     * returns a chooser titled with share_using. The stream extra is a content URI on the app's
     * asset provider with the asset path appended, and the MIME type is always image/jpeg,
     * whatever the file extension.
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        if (this.canShare) {
            if (this.canShare) {
                Intent intent2 = new Intent("android.intent.action.SEND");
                intent2.setType("image/jpeg");
                String photoAssetPath = getPhotoAssetPath(position);
                if (photoAssetPath != "") {
                    intent2.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoAssetPath));
                } else {
                    intent2 = null;
                }
                intent = intent2;
            }
            if (intent != null) {
                intent = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return intent;
    }

    /**
     * Returns the empty string for positions outside the array, e.g. -1. Callers test for that
     * empty string before building URIs or opening assets.
     */
    private String getPhotoAssetPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery176576_photo_files);
        if (position < 0 || position >= photoFiles.length || photoFiles[position] == "") {
            return "";
        }
        return photoFilesPath + photoFiles[position];
    }

    /**
     * On API 9 and later, or when WallpaperHelper asks for a chooser, the photo is saved to
     * Pictures, given a media-store content URI and offered through a "set as" chooser. When no
     * activity can take the chooser, WallpaperHelper's fallback is opened if it has one; otherwise
     * the asset is streamed to WallpaperManager. Older versions without the chooser stream
     * directly.
     */
    private void applyWallpaper(int position) {
        if (this.canSetWallpaper) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
                if (this.canSetWallpaper) {
                    String photoAssetPath = getPhotoAssetPath(position);
                    if (photoAssetPath != "") {
                        Uri fileUri = savePhotoToPictures(position, this.canSetWallpaper);
                        Uri uri = null;
                        File file = new File(fileUri.getPath());
                        String absolutePath = file.getAbsolutePath();
                        // The scanner broadcast sent while saving may already have indexed the
                        // file. Looking up its _id by path first avoids inserting a second row for
                        // the same file.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
                        if (cursor == null || !cursor.moveToFirst()) {
                            if (file.exists()) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("_data", absolutePath);
                                // A row is inserted only when the copied file exists. After a
                                // failed copy, uri stays null and no chooser is shown.
                                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            }
                        } else {
                            // Builds the item URI from the row id; for id 42 it is
                            // EXTERNAL_CONTENT_URI followed by "/42".
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (uri != null) {
                            Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Grants access so the app picked in the chooser can open the
                            // media-store URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                } else {
                                    try {
                                        String photoAssetPath2 = getPhotoAssetPath(position);
                                        if (photoAssetPath2 != "") {
                                            try {
                                                // The flag is raised before setStream so the
                                                // WALLPAPER_CHANGED broadcast that follows produces
                                                // the success toast. On failure it is lowered again,
                                                // so a later change by another app stays silent.
                                                wallpaperSetPending = true;
                                                InputStream photoStream = getResources().getAssets().open(photoAssetPath2);
                                                WallpaperManager.getInstance(this).setStream(photoStream);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e2) {
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e3) {
                                        // A NullPointerException on this fallback path ends the
                                        // method quietly, with no message to the user.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Direct route: no file copy, no media store and no chooser. The asset stream goes
                // straight to the wallpaper service.
                String photoAssetPath3 = getPhotoAssetPath(position);
                if (photoAssetPath3 != "") {
                    try {
                        wallpaperSetPending = true;
                        InputStream photoStream = getResources().getAssets().open(photoAssetPath3);
                        WallpaperManager.getInstance(this).setStream(photoStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // During a swipe, both the page leaving and the one entering get the current caption state
        // without animation, so neither shows stale captions mid-swipe.
        updateFragmentState(position, this.captionsVisible, false);
        updateFragmentState(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.pager.activeView = null;
        updateFragmentState(position, this.captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176576_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        // Swaps the two unpinned detail styles for their pinned counterparts and returns any other
        // style unchanged. For example, UnpinnedNoImage becomes PinnedNoImage.
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage ? R.style.DetailOverrides_PinnedWithBackgroundImage : detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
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
        int currentItem = this.pager.getCurrentItem();
        // A pager with no current item falls through to the base handling.
        if (currentItem == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids match those given in onCreateContextMenu: 1 for wallpaper and 3 for share.
        // Group 2 and disabled actions are still reported as handled.
        switch (item.getGroupId()) {
            case 1:
                if (this.canSetWallpaper) {
                    setWallpaperWithPermission();
                    break;
                }
                break;
            case 2:
                break;
            case 3:
                if (this.canShare) {
                    Intent shareIntent = createShareIntent(currentItem);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176576_activity_title);
        // After recreation, a missing key reads as true. On a fresh start, the captions default is
        // used.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsEnabledByDefault;
        this.imageCache = ImageCache.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // The receiver stays registered for the whole activity lifetime and is paired with the
        // unregister in onDestroy.
        registerReceiver(this.wallpaperChangedReceiver, intentFilter);
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = findViewById(R.id.pager);
        // 16 dp gap between pages.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        // The adapter must be attached before setCurrentItem below can move to a stored index.
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if (this.readIndexFromIntent) {
            Bundle bundle = getIntent().getExtras();
            // An absent bundle or an absent extra both read as -1, which leaves the pager on its
            // first page.
            int i = bundle != null ? bundle.getInt("index_position", -1) : -1;
            if (i != -1) {
                this.pager.setCurrentItem(i, false);
            }
        }
        // The ad goes into contentAdLayout; onDelayedAdLoad loads it into the same container
        // again.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.canSetWallpaper) {
            // The group id here is what onContextItemSelected switches on; item id and order are
            // both 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // When captions are off by default, the toggle item is removed, so captions cannot be
            // switched on from this menu.
            if (!this.captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.canShare) {
            // The share item is added in code under R.id.share so that onOptionsItemSelected can
            // match it, and it always shows in the action bar.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver must be unregistered once for the single registration in onCreate; skipping
        // it would leak the receiver along with this activity.
        unregisterReceiver(this.wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != R.id.captions) {
            switch (itemId) {
                case R.id.set_as_wallpaper:
                    setWallpaperWithPermission();
                    return true;
                case R.id.share:
                    Intent shareIntent = createShareIntent(this.pager.getCurrentItem());
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } else {
            // The current page fades its captions. Other live pages, found through the adapter's
            // weak references, switch without animation. Pages not yet built pick up the flag when
            // getItem creates them.
            this.captionsVisible = !this.captionsVisible;
            int currentItem = this.pager.getCurrentItem();
            updateFragmentState(currentItem, this.captionsVisible, true);
            for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                WeakReference<Fragment> reference = this.pagerAdapter.pageFragments.get(i);
                PhotoViewerFragment photoViewerFragment = reference != null ? (PhotoViewerFragment) reference.get() : null;
                if (!(i == currentItem || photoViewerFragment == null)) {
                    photoViewerFragment.setCaptionsVisible(this.captionsVisible, false);
                }
            }
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 is the one used in setWallpaperWithPermission; other codes go to the base
        // class.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The wallpaper goes to the page that is current when the answer arrives, which may
            // differ from the page shown when it was requested.
            applyWallpaper(this.pager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing key restores captions as visible, matching the default used in onCreate.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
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
            // Stored under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read.
            outState.putBoolean("CaptionState", this.captionsVisible);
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
        // The layout must contain the pager and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_main);
    }
}
