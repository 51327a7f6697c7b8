/*
 * Shows a swipeable gallery of photos packaged as app assets, with optional captions, and lets the
 * user share the current photo or set it as the wallpaper. The pager adapter builds one viewer
 * fragment per entry of a string-array resource of file names and keeps weak references to them,
 * so a caption toggle can reach pages that already exist. Setting a wallpaper first checks the
 * storage permission, then either streams the asset to WallpaperManager or copies it to public
 * storage, resolves a MediaStore Uri and opens a "Set as" chooser. A receiver registered in
 * onCreate and unregistered in onDestroy shows a success toast only when this activity set
 * wallpaperPending.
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
 * Implements OnPageChangeListener so the pager, once onCreate registers this activity as its
 * listener, reports swipes and page selections here, where the caption state is reapplied to the
 * pages involved.
 */
public class Gallery176413 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable is
     * its only user here.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * Starts at -1, the same "no index" value that onCreate and onContextItemSelected test for.
     */
    int currentIndex = -1;

    // True if the photo index is passed in by the parent activity.
    private boolean hasIndexExtra = false;

    // Set depending on whether the running device supports setting the wallpaper
    private boolean canSetWallpaper = !DeviceUtils.isWallpaperRestricted();

    // Set depending on whether sharing is supported by the application
    private boolean canShare = true;

    // Set depending on whether the gallery photos have captions that should be shown to the user
    private boolean captionsAvailable = true;

    // Request code used when asking for the storage permission
    private int permissionRequestCode;

    // Receiver used to display the success message after the wallpaper is set
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before a direct WallpaperManager write and cleared on IOException or when
     * the receiver shows its toast. The chooser route never sets it, so a wallpaper set through
     * another app shows no toast from here.
     */
    private boolean wallpaperPending = false;
    /**
     * The initial value is replaced in onCreate and onRestoreInstanceState with the saved
     * "CaptionState", which defaults to true.
     */
    private boolean captionsVisible = captionsAvailable;

    /**
     * Obtained in onCreate and handed to every fragment that getItem builds, so those fragments
     * all share one cache.
     */
    private ImageCache imageCache = null;

    private Uri copyPhotoToStorage(int currentIndex, boolean isWallpaper) {
        String path = getPhotoPath(currentIndex);

        if (path != "") {
            Uri uri = Uri.parse(path);
            if (uri != null) {
                String filename = uri.getLastPathSegment();

                String baseName = filename;
                // lastIndexOf keeps the dot, so "sunset.jpg" gives ".jpg", and baseName +
                // extension in buildUniqueFileUrl joins the two without adding a separator.
                String extension = filename.substring(filename.lastIndexOf("."));

                if (isWallpaper) {
                    baseName = "wallpaper";
                    if ((filename != null) && (!"".equals(filename))) {
                        extension = filename.substring(filename.lastIndexOf("."));
                    } else {
                        extension = ".jpg";
                    }
                } else if ((filename == null) || ("".equals(filename))) {
                    baseName = "image";
                    extension = ".jpg";
                }

                File targetDir;
                // getExternalStoragePublicDirectory exists only from API 8 (Froyo), so older
                // builds assemble the same Pictures path by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    targetDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
                } else {
                    targetDir = new File(Environment.getExternalStorageDirectory() + File.separator +
                            "Pictures" + File.separator + "Death Quotes Wallpapers");
                }

                if (!targetDir.exists()) {
                    // mkdirs also creates missing parent folders, so the first copy works even
                    // when the Pictures directory does not exist yet.
                    targetDir.mkdirs();
                }

                File fileDest = null;
                Uri destUri = null;
                String directory = targetDir.getAbsolutePath();
                if (directory != null) {
                    String destFilename = Gallery176413.buildUniqueFileUrl(directory,
                            baseName, extension);
                    if (destFilename != null){
                        destUri = Uri.parse(destFilename);
                        if (destUri != null) {
                            fileDest = new File(destUri.getPath());
                        }
                    }
                }

                if (fileDest != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // APK; for a compressed asset it throws an IOException, which the catch
                        // below reaches.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(path);
                        Gallery176413.copyStream(afd, fileDest);

                        // This broadcast is used to tell the MediaScanner about the new photo.
                        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                destUri);
                        // The media scan runs asynchronously, so the MediaStore query in
                        // setAsWallpaper may run before the row exists; that is why it can fall
                        // back to inserting a row itself.
                        sendBroadcast(scanFileIntent);

                        return destUri;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return destUri;
            }
        }

        return null;
    }

    private static String buildUniqueFileUrl(final String directory, final String filename,
                                             final String extension) {
        // Create a new File object which we will use to check if the file already exists
        String fullFilename = filename + extension;
        File file = new File(directory, fullFilename);
        for (int i = 1; file.exists(); i++) {
            fullFilename = filename + i + extension;
            file = new File(directory, fullFilename);
        }
        return "file://" + directory + File.separator + fullFilename;
    }

    /**
     * Sets the current page as the wallpaper once WRITE_EXTERNAL_STORAGE is granted. If the
     * permission is missing, it shows a rationale dialog or asks for the permission directly. The
     * answer arrives later in onRequestPermissionsResult under request code 2, which then uses
     * whatever page is current at that moment.
     */
    private void setWallpaperWithPermission(){
        permissionRequestCode = 2;

        // Verify that we have permission to write to external storage
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // We have permission to write to external storage, permission request not required.
            setAsWallpaper(pager.getCurrentItem());
        } else {
            // We do not have permission, we are required to request permission. If we should show
            // a rationale, then do so.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts the request; Cancel shares this listener
                        // but matches no case, so it just closes the dialog and leaves the
                        // permission ungranted.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Gallery176413.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission. This request is resolved
                // in the onRequestPermissionsResult() method defined below.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }
    }

    /**
     * instantiateItem returns the fragment the adapter already holds for that position, or builds
     * one through getItem. The bounds check stops onPageScrolled's position + 1 from going past
     * the count on the last page; for example, with 5 photos on page 4, position 5 is skipped.
     */
    private void updateFragmentAt(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1 at the end of the stream. Both streams are
     * closed in finally, and closing the BufferedOutputStream writes out its last partial buffer.
     * An error during the copy is kept and rethrown only after the closes, while an error during a
     * close is thrown at once.
     */
    private static void copyStream(AssetFileDescriptor in, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        IOException exception = null;

        try {
            byte[] buffer = new byte[8192];
            is = new BufferedInputStream(in.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(dest));

            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            exception = ex;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }

        if (exception != null) {
            throw exception;
        }
    }

    private Intent createShareIntent(final int currentPhotoIndex) {
        if (canShare) {
            Intent shareIntent = null;

            if (canShare) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String photoPath = getPhotoPath(currentPhotoIndex);
                if (photoPath != "") {
                    Uri photoUri = Uri.parse(
                            "content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                } else {
                    shareIntent = null;
                }
            }

            if (shareIntent != null) {
                // Wrapping the intent in a chooser makes the user pick a target each time, under
                // the share_using title, instead of going to a saved default app.
                shareIntent = Intent.createChooser(shareIntent,
                                getString(R.string.share_using));
            }

            return shareIntent;
        }

        return null;
    }

    /**
     * Maps a page index to an asset-relative path by prefixing the gallery folder, so index 2 with
     * entry "c.jpg" gives "Gallery176413/gallery_736234_498785_176413/c.jpg". Returns the empty
     * string when the index is out of range, which callers treat as "no photo".
     */
    private String getPhotoPath(final int index) {
        Resources resources = getResources();
        String[] files = resources.getStringArray(R.array.Gallery176413_photo_files);

        if ((index >= 0 && index < files.length) && (files[index] != "")) {
            return "Gallery176413/gallery_736234_498785_176413/" + files[index];
        }
        return "";
    }

    /**
     * Uses one of two routes. Before Gingerbread, when WallpaperHelper needs no chooser, the asset
     * is streamed straight into WallpaperManager. Otherwise the photo is copied to public storage,
     * its MediaStore content Uri is found or inserted, and an ACTION_ATTACH_DATA chooser is
     * started. If no activity can handle that chooser, WallpaperHelper's fallback is opened, or
     * the method falls back to the direct stream.
     */
    private void setAsWallpaper(final int index) {
        if (canSetWallpaper) {
            // Old devices that do not need the chooser set the wallpaper directly through the
            // WallpaperManager.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) &&
                    (!WallpaperHelper.useChooser())) {
                String path = getPhotoPath(index);
                if (path != "") {
                    try {
                        // Set before setStream because the wallpaper-changed broadcast that
                        // follows the write must find the flag already true for the receiver to
                        // show its toast.
                        wallpaperPending = true;
                        InputStream stream = getResources().getAssets().open(path);
                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                        wpm.setStream(stream);

                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Clear flag to prevent Toast from getting falsely displayed in
                        // WallpaperChangeReceiver
                        wallpaperPending = false;
                        Toast.makeText(Gallery176413.this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (canSetWallpaper) {
                String path = getPhotoPath(index);
                if (path != "") {
                    // Copy the photo to external storage and look up (or insert) its content Uri
                    // in the MediaStore.
                    Uri uri = copyPhotoToStorage(index, canSetWallpaper);
                    File file = new File(uri.getPath());
                    String filePath = file.getAbsolutePath();
                    // Asks MediaStore for the _ID of the image row whose DATA column equals the
                    // copied file's absolute path.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]
                                    { MediaStore.Images.Media._ID },
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[] { filePath }, null);

                    Uri photoUri = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        // Appending the row id to EXTERNAL_CONTENT_URI gives the content Uri for
                        // that single image, which the "Set as" handler can open.
                        photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(id));
                    } else if (file.exists()) {
                        ContentValues values = new ContentValues();
                        // Inserts a row for the file when the scanner has not registered it yet,
                        // so the chooser still gets a content Uri instead of a bare file path.
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        photoUri = getContentResolver()
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (photoUri != null) {
                        // Content Uri and MIME type are passed to the "Set as" Intent
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(photoUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The grant flags let whichever app the user picks read the content Uri
                        // without holding a storage permission of its own.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Launch a chooser to bring up the Set As screen.
                        Intent chooser = Intent.createChooser(intent,
                            getString(R.string.set_as_chooser_title));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();

                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException ex) {
                            // No activity could handle the chooser; fall back.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(this);
                            } else {
                                // Same direct WallpaperManager write as the older-device route, so
                                // wallpaperPending again drives the success toast and is cleared
                                // when opening the asset fails.
                                try {
                                    if (path != "") {
                                        try {
                                            wallpaperPending = true;
                                            InputStream stream = getResources().getAssets().open(path);
                                            WallpaperManager wpm =
                                                    WallpaperManager.getInstance(Gallery176413.this);
                                            wpm.setStream(stream);

                                            getActivityTitleForAnalytics();
                                        } catch (IOException ex1) {
                                            // Clear flag to prevent Toast from getting falsely displayed in
                                            // WallpaperChangeReceiver
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException exception) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe both this page and the one to its right can be on screen, so both get the
        // current caption state, without animation, before they settle.
        updateFragmentAt(position, captionsVisible, false);
        updateFragmentAt(position + 1, captionsVisible, false);
    }

    /**
     * Clears pager.activeView and re-applies the caption state to the page at
     * position.
     */
    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;
        updateFragmentAt(position, captionsVisible, false);
    }

    /**
     * FragmentStatePagerAdapter destroys fragments that move away from the visible pages and
     * recreates them from saved state. The map of weak references lets the captions toggle reach
     * fragments that still exist without keeping destroyed ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> photoFragments = new HashMap<>();

        public PhotoPagerAdapter(android.support.v4.app.FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The reference is cleared but the map entry is kept, so a later lookup for this
            // position yields null until instantiateItem stores a new reference.
            WeakReference<Fragment> reference = this.photoFragments.get(position);
            if (reference != null) {
                reference.clear();
            }
        }

        @Override
        public int getCount() {
            // The count is the length of the file-name array, read again on every call; getItem
            // indexes the titles and captions arrays with the same position, so those arrays must
            // be at least this long.
            return Gallery176413.this.getResources().getStringArray(R.array.Gallery176413_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = Gallery176413.this.getResources();
            if (resources != null) {
                String[] images = resources.getStringArray(R.array.Gallery176413_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery176413_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery176413_photo_captions);

                if (images != null && titles != null && captions != null) {
                    // Each fragment starts with the activity's current captionsVisible, so pages
                    // rebuilt after a toggle already match it.
                    return PhotoViewerFragment.newInstance("Gallery176413/gallery_736234_498785_176413/" + images[position],
                            titles[position], captions[position], captionsVisible, imageCache);
                }
            }

            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) item;
                // Replaces any earlier reference for this position, so the map holds at most one
                // entry per page.
                WeakReference<Fragment> reference = this.photoFragments.get(position);
                if (reference != null) {
                    reference.clear();
                }
                this.photoFragments.put(position, new WeakReference<Fragment>(photoViewerFragment));
            }
            return item;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176413_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned detail styles for their pinned versions; for example, UnpinnedNoImage
     * becomes PinnedNoImage, and any other style id is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();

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
        boolean result = true;
        int currentPhotoIndex = pager.getCurrentItem();

        if (currentPhotoIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        setWallpaperWithPermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (canShare) {
                        Intent shareIntent = createShareIntent(currentPhotoIndex);

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the receiver is registered before any wallpaper can be set, and the
        // adapter is attached before setCurrentItem so the requested page exists.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176413_activity_title);
        // A fresh launch uses captionsAvailable; a recreated activity uses the saved toggle, which
        // defaults to true if the key is missing.
        captionsVisible = (savedInstanceState != null) ?
                savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;

        imageCache = ImageCache.getInstance(this);

        // Register a receiver to handle wallpaper setting
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        // Associate view pager with an adapter
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);

        // Set a 16dp margin between the pages
        pager.setPageMargin((int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (hasIndexExtra) {
            // Show the photo whose index was passed in the Intent
            int index = -1;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // "index_position" defaults to -1 when absent, and -1 leaves the pager on its
                // first page; passing false to setCurrentItem jumps there without a scroll
                // animation.
                index = bundle.getInt("index_position", -1);
            }
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // The group ids 1 and 3 are what onContextItemSelected switches on, so the two methods
        // must change together.
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the standard items, removes the ones this activity does not support, and adds a
        // Share item with an icon that always shows on the toolbar instead of in the overflow
        // menu.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Remove the "Captions" item from the list
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }

            // Remove the "Set as wallpaper" item from the list
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        //Share item is placed in main menu instead of overflow menu
        if (canShare) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null)
            {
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

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; unregistering a receiver that was
        // never registered throws IllegalArgumentException, so the two calls must stay matched.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The current page animates its caption change, while every other page still reachable
            // through a weak reference switches at once because it is off screen.
            case R.id.captions:
                // Toggle the captions
                captionsVisible = !captionsVisible;
                int activeFragmentPosition = pager.getCurrentItem();
                updateFragmentAt(activeFragmentPosition, captionsVisible, true);

                // Update all cached fragments that are not currently active
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    // An entry may be missing or cleared by destroyItem; those pages get the new
                    // state when getItem rebuilds them with captionsVisible.
                    WeakReference<Fragment> reference = pagerAdapter.photoFragments.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment viewerFragment = (PhotoViewerFragment) fragment;

                    if ((i != activeFragmentPosition) && (viewerFragment != null)) {
                        viewerFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            case R.id.share:
                Intent shareIntent = createShareIntent(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 2 is the request code used by setWallpaperWithPermission. grantResults can be empty
        // when the request is interrupted, hence the length check before reading index 0.
        if (requestCode == 2) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Save permission to set the wallpaper has been granted and set the wallpaper now
                setAsWallpaper(pager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and the same default of true as onCreate, so both restore paths
            // agree on the caption state.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Stores the caption toggle under "CaptionState", which onCreate and
            // onRestoreInstanceState read back after the activity is recreated.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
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
     * While registered, it receives every ACTION_WALLPAPER_CHANGED broadcast, including ones
     * caused by other apps; wallpaperPending decides whether the change came from this activity
     * and earns a toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set Wallpaper was initiated by this Activity. Display a Toast message to confirm that
            // operation was successful. Set the flag to false so that it does not affect the
            // operation when a wallpaper is set from another app.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
