/*
 * Shows a swipeable gallery of photos bundled as assets, one PhotoViewerFragment per page, with
 * menus to toggle captions, share the current photo and set it as wallpaper. The pager adapter
 * builds each page from three parallel string-array resources (files, titles, captions) and
 * records live fragments by position so a caption toggle can reach pages that already exist.
 * Caption visibility is held in one activity field, saved in the instance state and pushed to
 * fragments as pages scroll or are selected. Setting a wallpaper goes through a storage permission
 * check, then copies the asset into a public Pictures subfolder, resolves it to a MediaStore uri
 * and offers it through an attach-data chooser, with WallpaperManager as a fallback. A receiver
 * registered in onCreate and unregistered in onDestroy shows a toast when a wallpaper change
 * arrives while a direct set is pending.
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
import android.support.annotation.NonNull;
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

public class Gallery176536 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Its fragmentsByPosition map is read directly by the captions menu handler to reach pages
     * other than the current one.
     */
    PhotoPagerAdapter pagerAdapter;

    PhotoViewPager pager;
    int lastPosition = -1;

    /**
     * Set to 2 in checkStoragePermissionThenSet and passed to requestPermissions from the
     * rationale dialog; onRequestPermissionsResult matches 2 to resume setting the wallpaper.
     */
    private int permissionRequestCode;

    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * When true, onCreate opens on the page named by the "index_position" intent extra; while
     * false the pager starts on its first page.
     */
    private boolean useIndexExtra = false;

    /**
     * Evaluated once per activity instance; when false the wallpaper entries are removed from both
     * menus and setAsWallpaper does nothing.
     */
    private boolean wallpaperSupported = !DeviceUtils.isWallpaperRestricted();
    private boolean shareSupported = true;
    private boolean captionsEnabledDefault = true;

    /**
     * Registered in onCreate and unregistered in onDestroy, so those two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();

    /**
     * Set true only just before a direct WallpaperManager.setStream call and cleared on failure or
     * when the change broadcast arrives, so the success toast only follows sets this activity
     * started itself.
     */
    private boolean wallpaperSetPending = false;
    /**
     * One caption state shared by every page; starts from the default and is overwritten from
     * saved state in onCreate and onRestoreInstanceState.
     */
    private boolean captionsVisible = captionsEnabledDefault;


    /**
     * Obtained in onCreate before the adapter is built, because getItem hands it to every page
     * fragment.
     */
    private ImageCache imageCache = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery176536_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart; for example an UnpinnedNoImage
     * result from the superclass becomes PinnedNoImage, and any other style passes through
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int ordinaryOverrides = super.getDetailOverridesResId();
        if (ordinaryOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (ordinaryOverrides == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        } else {
            return ordinaryOverrides;
        }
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
        // retrieve selected photo
        int position = this.pager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (this.wallpaperSupported) {
                        // The permission check may finish asynchronously, in which case the
                        // wallpaper is set later from onRequestPermissionsResult.
                        this.checkStoragePermissionThenSet();
                    }
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    if (this.shareSupported) {
                        Intent intent = this.createShareIntent(position);
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // the item was handled
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: captionsVisible must be restored before the adapter exists,
        // since getItem reads it to build each fragment, and imageCache must be set before any
        // page is created.
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Gallery176536_activity_title);

        // retrieve last selected captions state
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean(CAPTION_STATE_KEY, true) : captionsEnabledDefault;

        // initialize image cache instance
        this.imageCache = ImageCache.getInstance(this);

        // register wallpaper change system broadcast receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(wallpaperChangeReceiver, filter);

        // create adapter
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // retrieve view pager
        this.pager = this.findViewById(R.id.pager);
        float pageMarginDp = 16;
        // Converts 16dp to pixels with the display density; at a density of 2.0 this gives a 32px
        // gap between pages.
        int pageMarginPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pageMarginDp, this.getResources().getDisplayMetrics());
        this.pager.setPageMargin(pageMarginPx);
        // assign the adapter
        this.pager.setAdapter(this.pagerAdapter);
        // assign a change listener
        this.pager.setOnPageChangeListener(this);
        if (this.useIndexExtra) {
            // retrieve calling intent
            Bundle extras = this.getIntent().getExtras();
            // retrieve index if any
            int index = extras != null ? extras.getInt("index_position", -1) : -1;
            // The extra is read as -1 when missing, which leaves the pager on its first page.
            if (index != -1) {
                // set the current item
                this.pager.setCurrentItem(index, false);
            }
        }
        // ensure the content ad is initially loaded
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // conditionally add wallpaper option
        if (this.wallpaperSupported) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        // conditionally add share option
        if (this.shareSupported) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // conditionally remove captions option
        if (menu != null && !this.captionsEnabledDefault) {
            menu.removeItem(R.id.captions);
        }
        // conditionally remove wallpaper option
        if (menu != null && !this.wallpaperSupported) {
            menu.removeItem(R.id.set_as_wallpaper);
        }
        // conditionally add share option
        if (this.shareSupported) {
            // Added with R.id.share so that onOptionsItemSelected routes it to createShareIntent.
            android.view.MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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
        // Reloads the content ad into the same layout that onCreate fills.
        super.onDelayedAdLoad();
        // load the content ad
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister wallpaper change system broadcast receiver
        this.unregisterReceiver(this.wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int position;

        // handle item selection
        switch (item.getItemId()) {
            case R.id.captions: {
                this.captionsVisible = !this.captionsVisible;
                position = this.pager.getCurrentItem();
                // setFragmentCaptionState goes through instantiateItem, which returns the existing
                // fragment for the visible page.
                this.setFragmentCaptionState(position, this.captionsVisible, true);
                for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                    Fragment registered = null;
                    // Entries can be missing or already cleared by destroyItem, so null fragments
                    // are skipped. With five photos and page 2 current, page 2 animates while any
                    // live fragments at 0, 1, 3 and 4 switch instantly.
                    WeakReference<Fragment> ref = this.pagerAdapter.fragmentsByPosition.get(i);
                    if (ref != null) {
                        registered = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment)registered;
                    if (i != position && fragment != null) {
                        fragment.setCaptionsVisible(this.captionsVisible, false);
                    }
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                this.checkStoragePermissionThenSet();
                return true;
            }
            case R.id.share: {
                Intent intent = this.createShareIntent(this.pager.getCurrentItem());
                if (intent != null) {
                    this.startActivity(intent);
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the page that is current when the result arrives, which may differ from
                    // the page shown when the request was made.
                    this.setAsWallpaper(this.pager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Runs before the superclass restores views, so the restored state is already in place
            // when fragments read it.
            this.captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE_KEY, true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // Stored under the key that onCreate and onRestoreInstanceState read back.
            bundle.putBoolean(CAPTION_STATE_KEY, this.captionsVisible);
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
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.setFragmentCaptionState(position, this.captionsVisible, false);
        this.setFragmentCaptionState(position + 1, this.captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        this.pager.activeView = null;
        // Applies the state without animation to the page that has just settled.
        this.setFragmentCaptionState(position, this.captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    /**
     * Page count is the length of the files array, so the titles and captions arrays must be at
     * least that long for getItem to index them.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Maps each position to a weak reference to the fragment last instantiated there, so the
         * map does not keep destroyed fragments alive; destroyItem clears an entry and
         * instantiateItem replaces it.
         */
        Map<Integer, WeakReference<Fragment>> fragmentsByPosition = new HashMap<Integer, WeakReference<Fragment>>();


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = this.fragmentsByPosition.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public int getCount() {
            // Re-reads the array on each call rather than caching its length.
            return Gallery176536.this.getResources().getStringArray(R.array.Gallery176536_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = Gallery176536.this.getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery176536_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery176536_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery176536_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // Uses the same asset prefix as getPhotoPath, so a page and its share or
                    // wallpaper action refer to the same asset file.
                    return PhotoViewerFragment.newInstance("Gallery176536/gallery_736234_498785_176536/" + files[position], titles[position], captions[position], Gallery176536.this.captionsVisible, Gallery176536.this.imageCache);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either the fragment already attached at this position or a
            // new one from getItem; the cast relies on getItem producing only PhotoViewerFragment
            // instances.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;
                WeakReference<Fragment> ref = this.fragmentsByPosition.get(position);
                if (ref != null) {
                    // The old reference is cleared before being replaced, so anyone still holding
                    // it gets null instead of a previous fragment.
                    ref.clear();
                }
                this.fragmentsByPosition.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }
    }

    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Changes made by other apps, or through the chooser path where the flag is not set,
            // produce no toast.
            if (Gallery176536.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery176536.this.wallpaperSetPending = false;
            }
        }
    }

    /**
     * Copies the asset at index into a Pictures subfolder under a name that is not yet taken, asks
     * the media scanner to index it, and returns its file uri. Returns null when the index has no
     * path. If the copy throws, the computed uri is still returned but no scan is requested.
     */
    private Uri copyPhotoToPictures(int index, boolean wallpaper) {
        // retrieve photo path
        String path = this.getPhotoPath(index);
        // initialize return result
        Uri result = null;
        if (path != "") {
            Uri uri = Uri.parse(path);
            if (uri != null) {
                File destination = null;
                // attempt to retrieve file name and extension
                String leafName = uri.getLastPathSegment();
                String baseName = leafName;
                // The extension keeps its dot, so a leaf of "sunset.jpg" gives ".jpg".
                String extension = leafName.substring(leafName.lastIndexOf("."));
                // For wallpapers only the base name is replaced, so "sunset.png" becomes
                // "wallpaper.png", or "wallpaper1.png" if that name is taken.
                if (wallpaper) {
                    // use the name "wallpaper" for wallpapers
                    if (leafName != null && !"".equals(leafName)) {
                        extension = leafName.substring(leafName.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (leafName == null || "".equals(leafName)) {
                    // use the name "image" for unnamed photos
                    baseName = "image";
                    extension = ".jpg";
                }
                // retrieve pictures directory
                File pictures;
                // From FROYO onward the public pictures directory comes from the platform API;
                // older builds assemble the same path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
                } else {
                    pictures = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
                }
                // create if not already created
                if (!pictures.exists()) {
                    pictures.mkdirs();
                }
                // locate a valid destination file name
                String candidate = pictures.getAbsolutePath();
                // compute a unique file url
                if (candidate != null) {
                    candidate = uniqueFileUrl(candidate, baseName, extension);
                }
                // compute file
                if (candidate != null) {
                    result = Uri.parse(candidate);
                    if (result != null) {
                        destination = new File(result.getPath());
                    }
                }
                if (destination != null) {
                    // copy wallpaper to destination
                    try {
                        // openFd only works for assets stored without compression; otherwise it
                        // throws an IOException, which ends up in the catch below.
                        AssetFileDescriptor descriptor = Gallery176536.this.getResources().getAssets().openFd(path);
                        Gallery176536.copyStream(descriptor, destination);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return result;
                    }
                    // broadcast messages to the Media Scanner Service to request updating the Gallery
                    Intent requestScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                    Gallery176536.this.sendBroadcast(requestScan);

                }
            }
        }

        return result;
    }

    private static String uniqueFileUrl(String path, String baseFileName, String extension) {
        // set default result
        String result = baseFileName + extension;
        // create file
        File candidate = new File(path, result);
        int i = 0;
        while (candidate.exists()) {
            i++;
            result = baseFileName + i + extension;
            candidate = new File(path, result);
        }
        // compute return result
        result = "file://" + path + File.separator + result;
        return result;
    }

    /**
     * Copies the asset into destination in 8 KB chunks, closing both streams in the finally block;
     * any IOException is logged and rethrown to the caller.
     */
    private static void copyStream(AssetFileDescriptor descriptor, File destination) throws IOException {
        InputStream stream = null;
        OutputStream output = null;

        try {
            byte[] buffer = new byte[8192];

            stream = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(destination));

            int length;

            while ((length = stream.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (output != null) {
                    // Closing the buffered output flushes its remaining bytes, so the final chunk
                    // only reaches the file at this point.
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Has three outcomes: with the permission already granted, the wallpaper is set at once; when
     * a rationale is due, a dialog whose OK button requests the permission; otherwise a direct
     * request. Both request paths finish in onRequestPermissionsResult with code 2.
     */
    private void checkStoragePermissionThenSet() {
        // define a permission request code
        this.permissionRequestCode = 2;
        // check if the required permission has been granted or not
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // just in case we should show the rationale first
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // retrieve warning message from resources
                String requestRationale = this.getString(R.string.file_save_permission_request);
                // construct the dialog builder
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // add message, use the same handler both for positive and negative button which will
                // behave exactly the same way
                DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button acts; cancel or dismissing the dialog leaves
                        // the wallpaper unset with no request made.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // show permission request dialog
                                ActivityCompat.requestPermissions(Gallery176536.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery176536.this.permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // do nothing
                                break;
                            }
                        }
                    }
                };
                alertDialogBuilder.setMessage(requestRationale).setPositiveButton(android.R.string.ok, okCancelListener).setNegativeButton(android.R.string.cancel, okCancelListener);
                // construct and show dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                // show permission request dialog without rationale
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // permission already granted, set the wallpaper
            this.setAsWallpaper(this.pager.getCurrentItem());
        }
    }

    /**
     * Ignores indexes outside the page range. instantiateItem fetches the existing fragment or
     * creates one, and either way refreshes its entry in fragmentsByPosition.
     */
    private void setFragmentCaptionState(int index, boolean captionsVisible, boolean animate) {
        if (index >= 0 && index < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, index);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    /**
     * Builds an ACTION_SEND intent whose stream is a content uri made of the asset provider
     * authority followed by the asset path, wrapped in a chooser. Returns null when sharing is
     * disabled or the position has no photo path.
     */
    private Intent createShareIntent(int position) {
        Intent intent;
        if (this.shareSupported) {
            if (this.shareSupported) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String path = this.getPhotoPath(position);
                if (path != "") {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + path));
                } else {
                    intent = null;
                }
            } else {
                intent = null;
            }
        } else {
            intent = null;
        }
        // build an intent chooser if required
        if (intent != null) {
            return Intent.createChooser(intent, this.getString(R.string.share_using));
        } else {
            return null;
        }
    }

    /**
     * Returns the asset-relative path for index, or an empty string when it is out of range. With
     * files {"a.jpg", "b.jpg"}, index 1 gives the gallery prefix followed by "b.jpg", and index 2
     * gives "".
     */
    private String getPhotoPath(int index) {
        String result = "";
        String[] files = this.getResources().getStringArray(R.array.Gallery176536_photo_files);
        if (index >= 0 && index < files.length && files[index] != "") {
            result = "Gallery176536/gallery_736234_498785_176536/" + files[index];
        }
        return result;
    }

    /**
     * On GINGERBREAD and later, or when WallpaperHelper.useChooser() is true, copies the photo
     * out, finds or creates its MediaStore row and offers that uri to a chooser. If no activity
     * takes the chooser, it uses WallpaperHelper's fallback or streams the asset straight into
     * WallpaperManager. Older builds without the chooser go straight to WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        if (this.wallpaperSupported) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
                if (this.wallpaperSupported) {
                    // retrieve photo path
                    String path = this.getPhotoPath(position);
                    if (path != "") {
                        // copy photo to the Pictures/Death Quotes Wallpapers folder first
                        Uri photo = this.copyPhotoToPictures(position, this.wallpaperSupported);
                        File f = new File(photo.getPath());
                        String filePath = f.getAbsolutePath();
                        // query for media id
                        Uri uri = null;
                        // Looks for the MediaStore row whose DATA column equals the copied file's
                        // path; the scan requested during the copy runs asynchronously, so the row
                        // may not exist yet, which is why the next branch inserts one.
                        Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (f.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            // Inserting the DATA path directly gives a content uri even before the
                            // scanner has processed the file.
                            uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (uri != null) {
                            // offer the image to apps that can use it, e.g. as wallpaper
                            Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            wallpaperIntent.setDataAndType(uri, "image/*");
                            wallpaperIntent.putExtra("mimeType", "image/*");
                            // The grant flags let the app chosen from the chooser open the
                            // MediaStore uri.
                            wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            // build an intent chooser
                            Intent wallpaperChooserIntent = Intent.createChooser(wallpaperIntent, this.getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chosen app start in its own task.
                            wallpaperChooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.getActivityTitleForAnalytics();
                            // handle the case where no activity can take the chooser
                            try {
                                this.startActivity(wallpaperChooserIntent);
                            } catch (ActivityNotFoundException ex) {
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                } else {
                                    // set the asset directly through the wallpaper manager
                                    try {
                                        if (path != "") {
                                            // setup a flag for post-wallpaper-set notification
                                            this.wallpaperSetPending = true;
                                            // open the asset stream
                                            InputStream stream = this.getResources().getAssets().open(path);
                                            // retrieve the wallpaper manager
                                            WallpaperManager manager = WallpaperManager.getInstance(this);
                                            manager.setStream(stream);
                                            this.getActivityTitleForAnalytics();
                                        }
                                    } catch (IOException ex2) {
                                        // Cleared on failure so a later change by another app does
                                        // not show the success toast.
                                        this.wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } catch (NullPointerException nullEx) {
                                        /* ignored */
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                try {
                    // retrieve the asset path first
                    String path = this.getPhotoPath(position);
                    if (path != "") {
                        // setup a flag for post-wallpaper-set notification
                        this.wallpaperSetPending = true;
                        // open the asset stream
                        InputStream stream = this.getResources().getAssets().open(path);
                        // retrieve the wallpaper manager
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(stream);
                        this.getActivityTitleForAnalytics();
                    }
                } catch (IOException ex) {
                    this.wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Bundle key shared by onSaveInstanceState, onRestoreInstanceState and onCreate.
     */
    private static final String CAPTION_STATE_KEY = "CaptionState";

}
