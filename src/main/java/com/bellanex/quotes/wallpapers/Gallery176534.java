/*
 * Shows the bundled photos in a swipeable pager, one PhotoViewerFragment per page, built from
 * three parallel string arrays of file names, titles and captions and an asset path under
 * PHOTO_FOLDER. The toolbar and context menus toggle captions, share the current photo through a
 * content URI, or set it as the wallpaper. Setting a wallpaper first checks storage permission,
 * then copies the asset to the public pictures folder, registers it with the media store and
 * offers an ATTACH_DATA chooser, or sets the stream directly when no chooser is used or none can
 * handle it. A WALLPAPER_CHANGED receiver, registered in onCreate and unregistered in onDestroy,
 * shows a success toast only while wallpaperPending is set. One caption flag is shared by all
 * pages and kept across recreation in the saved-state bundle.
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

public class Gallery176534 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * captionsEnabled decides whether the captions menu item exists at all; captionsVisible is the
     * live state that the menu toggles and that every page is given.
     */
    private boolean captionsEnabled = true;
    private boolean captionsVisible = captionsEnabled;
    /**
     * Filled in onCreate and handed to each fragment that getItem creates, so it is still null for
     * any page built before onCreate runs.
     */
    private ImageCache imageCache = null;

    /**
     * Any WALLPAPER_CHANGED broadcast reaches this receiver, but it toasts only when this activity
     * set wallpaperPending, and it clears the flag so a later change by another app shows nothing.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
                public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }

    }

    /**
     * fragmentRefs maps page positions to weak references, so the caption toggle can reach pages
     * that are still alive without keeping destroyed pages in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }
 /**
  * The map entry stays after the reference is cleared; a later lookup then gets null from get()
  * and skips that page.
  */
 public final void destroyItem(ViewGroup container, int position, Object object) {
    WeakReference<Fragment> fragmentRef;
    super.destroyItem(container, position, object);
    fragmentRef = this.fragmentRefs.get(Integer.valueOf(position));
    if (fragmentRef != null) {
        fragmentRef.clear();
    }
}
/**
 * The file-name array alone sets the page count, and it is read from resources on every call.
 */
public final int getCount() {
            return Gallery176534.this.getResources().getStringArray(R.array.Gallery176534_photo_files).length;
        }
 /**
  * All three arrays are indexed with the same position, so the titles and captions arrays must be
  * at least as long as the files array. Null comes back only when the resources or an array are
  * missing.
  */
 public final Fragment getItem(int position) {
    Resources resources = Gallery176534.this.getResources();
    if (resources != null) {
        String[] photo_files = resources.getStringArray(R.array.Gallery176534_photo_files);
        String[] photo_titles = resources.getStringArray(R.array.Gallery176534_photo_titles);
        String[] photo_captions = resources.getStringArray(R.array.Gallery176534_photo_captions);
        if (photo_files != null && photo_titles != null && photo_captions != null) {
            return PhotoViewerFragment.newInstance(Gallery176534.PHOTO_FOLDER + photo_files[position], photo_titles[position], photo_captions[position], Gallery176534.this.captionsVisible, Gallery176534.this.imageCache);
        }
    }
    return null;
}
/**
 * super returns the fragment the FragmentManager still holds for this position, or calls getItem
 * to make one. Either way the result replaces any earlier weak reference for the position. The
 * cast assumes every page is a PhotoViewerFragment.
 */
public final Object instantiateItem(ViewGroup container, int position) {
    Object fragment;
    PhotoViewerFragment photoViewerFragment;
    fragment = super.instantiateItem(container, position);
    if (fragment != null) {
        photoViewerFragment = (PhotoViewerFragment) fragment;
        WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(Integer.valueOf(position));
        if (fragmentRef != null) {
            fragmentRef.clear();
        }
        this.fragmentRefs.put(Integer.valueOf(position), new WeakReference<Fragment>(photoViewerFragment));
    }
    return fragment;
}
    }

    /**
     * Bundle key under which captionsVisible is saved and read back.
     */
    private static final String CAPTION_STATE_KEY = "CaptionState";
    /**
     * Asset-relative folder that getItem and getPhotoPath prefix to each file name; the same path
     * is used to open the asset and to build the share URI.
     */
    private static final String PHOTO_FOLDER = "Gallery176534/gallery_736234_498785_176534/";
    /**
     * Created once in the static block and shared by all instances; isParentReachable asks it with
     * the "material" key.
     */
    private static ParentResolver parentResolver;
    /**
     * onCreate reads the index_position extra only when this is true; with its initial false value
     * the pager starts on its first page.
     */
    private boolean hasIndexExtra = false;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Set to 2 by ensureStoragePermission before any request, matching case 2 in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    int selectedIndex = -1;
    private boolean shareEnabled = true;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Fixed when the activity is constructed; it removes the wallpaper menu items and is checked
     * again inside setAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    /**
     * Set just before a direct setStream, cleared on IOException or when the receiver reports the
     * change.
     */
    private boolean wallpaperPending = false;

    static {
        parentResolver = new ParentResolver();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag the page at position and the next one are both on screen, e.g. position 3
        // with offset 0.4 shows pages 3 and 4, so both get the caption state; refreshPage drops
        // position + 1 on the last page.
        refreshPage(position, this.captionsVisible, false);
        refreshPage(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // The pager's activeView is reset before the newly selected page is refreshed.
        this.pager.activeView = null;
        refreshPage(position, this.captionsVisible, false);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176534_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts; any other style passes
     * through unchanged.
     */
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return parentResolver.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group ids that onCreateContextMenu assigns: 1 starts the wallpaper flow, 3
     * shares the current photo, and 2 is consumed with no action. Other groups, or no current
     * item, go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int currentIndex = this.pager.getCurrentItem();
        if (currentIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (this.shareEnabled) {
                        Intent shareIntent = createShareIntent(currentIndex);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176534_activity_title);
        // On recreation the saved caption state wins, with true if the key is missing; on a fresh
        // start it takes captionsEnabled.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean(CAPTION_STATE_KEY, true) : this.captionsEnabled;
        this.imageCache = ImageCache.getInstance(this);
        // Registered before the pager is built and paired with the unregisterReceiver call in
        // onDestroy.
        registerReceiver(this.wallpaperReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = findViewById(R.id.pager);
        // 16 dp becomes 32 px at density 2.0, truncated by the cast.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        // The adapter is set after the margin so the first layout already uses the spacing.
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if (this.hasIndexExtra) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // -1 means no index was passed; a valid index makes setCurrentItem jump there with
                // no scroll animation.
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    /**
     * Group ids 1 and 3 are the keys that onContextItemSelected switches on; item ids are all 0.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the full menu first, then removes the items whose feature flags are off.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            // The share item is added in code with the R.id.share id, so onOptionsItemSelected
            // routes it to createShareIntent and it always shows as an action with its icon.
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

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.wallpaperReceiver);
    }

    /**
     * Caption toggling animates only the current page; share and set-as-wallpaper act on the
     * pager's current item, and unknown ids go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.captions) {
            int i;
            this.captionsVisible = !this.captionsVisible;
            int currentItem = this.pager.getCurrentItem();
            refreshPage(currentItem, this.captionsVisible, true);
            // Other pages get the new caption state without animation
            for (i = 0; i < this.pagerAdapter.getCount(); i++) {
                PhotoViewerFragment photoViewerFragment = null;
                // The int index is autoboxed to Integer, matching the keys that instantiateItem
                // stores.
                WeakReference<Fragment> pagerFragmentRef = this.pagerAdapter.fragmentRefs.get(i);
                if (pagerFragmentRef != null) {
                    photoViewerFragment = (PhotoViewerFragment) pagerFragmentRef.get();
                }
                if (i != currentItem && photoViewerFragment != null) {
                    photoViewerFragment.setCaptionsVisible(this.captionsVisible, false);
                }
            }
            return true;
        } else if (itemId == R.id.set_as_wallpaper) {
            // The item exists only when wallpaperEnabled was true at menu creation, and
            // setAsWallpaper checks the flag again.
            ensureStoragePermission();
            return true;
        } else if (itemId != R.id.share) {
            return super.onOptionsItemSelected(item);
        } else {
            Intent shareIntent = createShareIntent(this.pager.getCurrentItem());
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
            return true;
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Code 2 matches the code that ensureStoragePermission requests with. An empty grantResults
     * array means the request was interrupted, so nothing happens. The wallpaper is taken from the
     * page current when the result arrives.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(this.pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Caption state is read again here, before super restores the views and pages.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE_KEY, true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Saved after super so the key is added to the bundle the framework already filled.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(CAPTION_STATE_KEY, this.captionsVisible);
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * instantiateItem serves as a lookup: it returns the page's existing fragment or builds one,
     * so the caption change reaches it either way. Positions outside the adapter's range are
     * ignored.
     */
    private void refreshPage(int position, boolean showCaption, boolean animate) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaption, animate);
            }
        }
    }

    /**
     * Returns the asset path for a valid position with a file name, or an empty string that
     * callers treat as no photo.
     */
    private String getPhotoPath(int position) {
        String[] photo_files = getResources().getStringArray(R.array.Gallery176534_photo_files);
        if (position >= 0 && position < photo_files.length && photo_files[position] != "") {
            return PHOTO_FOLDER + photo_files[position];
        }
        return "";
    }

    /**
     * There are three outcomes. With permission already granted, the current page is set at once.
     * When Android advises a rationale, a dialog is shown first and its OK button makes the
     * request. Otherwise the request goes straight out with code 2, and onRequestPermissionsResult
     * continues the flow.
     */
    private void ensureStoragePermission() {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder fileSaveDialogBuilder = new AlertDialog.Builder(this).setMessage(getString(R.string.file_save_permission_request)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery176534.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery176534.this.permissionRequestCode);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery176534.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery176534.this.permissionRequestCode);
                        }
                    }
                });
                fileSaveDialogBuilder.create().show();
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return;
        }
        setAsWallpaper(this.pager.getCurrentItem());
    }

    /**
     * Does nothing when wallpaperEnabled is false. Otherwise it chooses between the chooser path
     * and a direct set, as traced below.
     */
    private void setAsWallpaper(int position) {
        if (this.wallpaperEnabled) {
            // On Gingerbread or later, or when WallpaperHelper.useChooser() is true, the photo
            // goes through export and the ATTACH_DATA chooser; otherwise control falls to the
            // direct setStream below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
                if (this.wallpaperEnabled) {
                    Uri contentUri;
                    String photoFilePath = getPhotoPath(position);
                    if (photoFilePath != "") {
                        // exportPhoto copies the asset into the public pictures folder under the
                        // name wallpaper, with its own extension and a numeric suffix when that
                        // name is taken.
                        Uri exportedPhoto = exportPhoto(position, this.wallpaperEnabled);
                        File fileToShare = new File(exportedPhoto.getPath());
                        String absPath = fileToShare.getAbsolutePath();
                        // Looks for an existing media-store row whose _data column equals the
                        // exported file's absolute path, so a file already indexed reuses its row;
                        // e.g. _id 57 gives EXTERNAL_CONTENT_URI followed by /57.
                        Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absPath}, null);
                        // With no matching row, a new one is inserted only if the copy exists on
                        // disk; otherwise contentUri stays null and the method returns without a
                        // message.
                        if (cur == null || !cur.moveToFirst()) {
                            if (fileToShare.exists()) {
                                ContentValues values = new ContentValues();
                                values.put("_data", absPath);
                                contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            } else {
                                contentUri = null;
                            }
                        } else {
                            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cur.getInt(cur.getColumnIndex("_id"))));
                        }
                        // The cursor is closed once the id has been read, before any activity is
                        // started.
                        if (cur != null) {
                            cur.close();
                        }
                        if (contentUri != null) {
                            Intent setAsAttachDataIntent = new Intent("android.intent.action.ATTACH_DATA");
                            setAsAttachDataIntent.setDataAndType(contentUri, "image/*");
                            setAsAttachDataIntent.putExtra("mimeType", "image/*");
                            // The grant flags let the app chosen in the chooser open the
                            // media-store URI.
                            setAsAttachDataIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(setAsAttachDataIntent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK starts the chooser in its own task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooser);
                                return;
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                    return;
                                } else {
                                    // No app handles "set as": set the wallpaper directly
                                    try {
                                        if (photoFilePath != "") {
                                            try {
                                                // The flag is raised before setStream so the
                                                // WALLPAPER_CHANGED broadcast that follows finds it
                                                // set and shows the success toast.
                                                this.wallpaperPending = true;
                                                // This reads the bundled asset directly, not the
                                                // exported copy.
                                                WallpaperManager.getInstance(this).setStream(getResources().getAssets().open(photoFilePath));
                                                getActivityTitleForAnalytics();
                                                return;
                                            } catch (IOException e2) {
                                                this.wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                        }
                                        return;
                                    } catch (NullPointerException np) {
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            // Pre-chooser path: the asset stream goes straight to WallpaperManager with no export
            // and no permission use.
            String photoFilePath2 = getPhotoPath(position);
            if (photoFilePath2 != "") {
                try {
                    // Raised first for the same reason as in the fallback above: the receiver
                    // reports success only while it is set.
                    this.wallpaperPending = true;
                    WallpaperManager.getInstance(this).setStream(getResources().getAssets().open(photoFilePath2));
                    getActivityTitleForAnalytics();
                } catch (IOException e3) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Copies the asset in 8192-byte chunks until read returns -1. A 20,000-byte asset typically
     * takes reads of 8192, 8192 and 3616 bytes. Both streams are closed in finally, and any
     * IOException is printed and rethrown to the caller.
     */
    private static void copyStream(AssetFileDescriptor fd, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(fd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            while (true) {
                int n = in.read(buf);
                if (n == -1) {
                    break;
                }
                out.write(buf, 0, n);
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

    // Appends 1, 2, ... to the file name until no file of that name exists in dir
    private static String uniqueFileUrl(String dir, String fileName, String extension) {
        // The first candidate has no number. E.g. with wallpaper.jpg and wallpaper1.jpg present,
        // the loop settles on wallpaper2.jpg.
        String newFileName = fileName + extension;
        File f = new File(dir, newFileName);
        int id = 0;
        while (f.exists()) {
            id++;
            newFileName = fileName + id + extension;
            f = new File(dir, newFileName);
        }
        return "file://" + dir + File.separator + newFileName;
    }

    // Copies the photo asset into the public pictures folder and returns its file URI
    private Uri exportPhoto(int position, boolean forWallpaper) {
        String parentDirPath;
        String assetFilePath = getPhotoPath(position);
        String fileName = "";
        String extension = "";
        File outFile = null;
        Uri outUri = null;
        if (assetFilePath != "") {
            // The last path segment is the file name, e.g. sunset.png, and the text from its last
            // dot on is the extension, .png.
            Uri photoFileUri = Uri.parse(assetFilePath);
            if (photoFileUri != null) {
                fileName = photoFileUri.getLastPathSegment();
                extension = fileName.substring(fileName.lastIndexOf("."));
                // Wallpaper exports are renamed to wallpaper with the original extension, so
                // repeated exports become wallpaper.png, wallpaper1.png and so on; an empty name
                // falls back to wallpaper.jpg.
                if (forWallpaper) {
                    if (!(fileName == null || "".equals(fileName))) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }
                // Froyo and later ask the platform for the public pictures directory; earlier
                // builds assemble the same Pictures subfolder path by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    parentDirPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers").getAbsolutePath();
                } else {
                    parentDirPath = Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers";
                }
                File parentDir = new File(parentDirPath);
                // The result of mkdirs is not checked; if the folder cannot be made, opening the
                // output file throws and the catch below only prints it.
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                String outFileUrl = parentDir.getAbsolutePath();
                if (outFileUrl != null) {
                    outFileUrl = uniqueFileUrl(outFileUrl, fileName, extension);
                }
                if (outFileUrl != null) {
                    outUri = Uri.parse(outFileUrl);
                    if (outUri != null) {
                        outFile = new File(outUri.getPath());
                    }
                }
                if (outFile != null) {
                    try {
                        // openFd works only on assets stored uncompressed in the package;
                        // otherwise it throws and the error is printed, leaving no copy.
                        copyStream(getResources().getAssets().openFd(assetFilePath), outFile);
                        // The scanner broadcast makes gallery apps index the new copy.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", outUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The URI is returned even when the copy failed; it is null only when the asset path was
        // empty.
        return outUri;
    }

    /**
     * Builds a SEND intent of type image/jpeg whose stream is a content URI on the app's
     * FileAssetProvider authority followed by the asset path, wrapped in a share chooser. Returns
     * null when sharing is off or the position has no photo.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;
        if (this.shareEnabled) {
            if (this.shareEnabled) {
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("image/jpeg");
                String photoFilePath = getPhotoPath(position);
                if (photoFilePath != "") {
                    shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoFilePath));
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
}
