/*
 * Runs a full-screen gallery of bundled photos that the user swipes through. Pages come from three
 * parallel string arrays in resources (files, titles, captions), and each page is a
 * PhotoViewerFragment built over an asset path. A captions toggle in captionState goes to visible
 * pages through refreshPage and to other live fragments through weak references kept by the
 * adapter; it survives recreation under the "CaptionState" key. Share opens an ACTION_SEND chooser
 * with a content URI for the asset. Set-as-wallpaper first checks storage write permission, then
 * either streams the asset to WallpaperManager or copies it to public storage, registers it with
 * MediaStore and opens an ATTACH_DATA chooser.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class Gallery176478 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one resolver is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Both are created in onCreate, and the menu, page and wallpaper handlers use them without
     * null checks, so none of those may run before onCreate.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    int selectedIndex = -1;
    /**
     * While false, onCreate skips reading a starting page from the "index_position" intent extra,
     * and the pager opens at page 0.
     */
    private boolean useIntentIndex = false;

    /**
     * Computed once when the activity object is built; it decides whether wallpaper entries appear
     * in both menus and whether setAsWallpaper does anything.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();

    private boolean shareEnabled = true;

    /**
     * When false, the captions item is removed from the options menu and captionState starts out
     * false on a fresh launch.
     */
    private boolean captionsEnabled = true;

    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Set true just before this activity sets the wallpaper directly, so the receiver toasts only
     * for changes started here; it is cleared again on failure or after the toast.
     */
    private boolean wallpaperPending = false;

    /**
     * Current caption visibility for the whole gallery; every new fragment receives it, and the
     * captions menu item flips it.
     */
    private boolean captionState = captionsEnabled;

    /**
     * Null until onCreate fetches the shared instance; getItem passes whatever value the field
     * holds at that moment into each fragment.
     */
    private ImageCache imageCache = null;

    /**
     * Builds pages on demand and records which fragment currently stands for each position, so
     * code outside the pager's own lifecycle can reach live pages.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page position; weak references let the captions toggle reach pages that are
         * still alive offscreen without keeping destroyed pages in memory.
         */
        Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {

            // Returns null if resources are unavailable. The three arrays are indexed with the
            // same position, so titles and captions need at least as many entries as files, whose
            // length getCount reports.
            Fragment fragPage = null;
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery176478_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery176478_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery176478_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // The asset path is the gallery's fixed asset folder plus the file name; for
                    // example, a file entry "a.jpg" becomes that folder followed by "/a.jpg".
                    fragPage = PhotoViewerFragment.newInstance("Gallery176478/gallery_736234_498785_176478/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionState, imageCache);
                }
            }
            return fragPage;
        }

        @Override
        public final int getCount() {
            Resources res = getResources();
            // The array is reread on each call, so the page count always equals the number of file
            // entries.
            String[] photoFiles = res.getStringArray(R.array.Gallery176478_photo_files);
            return photoFiles.length;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // FragmentStatePagerAdapter returns the fragment it already holds for this position,
            // or calls getItem to make one; refreshPage relies on this to fetch a page's fragment.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) obj;
                // Any older reference is cleared before it is replaced, so the map holds one
                // reference per position.
                WeakReference<Fragment> wr = fragmentReferences.get(position);
                if (wr != null) {
                    wr.clear();
                }
                fragmentReferences.put(position, new WeakReference<Fragment>(frag));
            }
            return obj;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The map entry stays but now yields null, so the caption loop in
            // onOptionsItemSelected skips this position.
            WeakReference<Fragment> wr = fragmentReferences.get(position);
            if (wr != null) {
                wr.clear();
            }
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, the page at position and the one after it can both be visible, so both
        // get the current caption state. refreshPage ignores position + 1 on the last page.
        refreshPage(position, captionState, false);
        refreshPage(position + 1, captionState, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // nothing to do
    }

    @Override
    public final void onPageSelected(int page) {

        pager.activeView = null;

        // Makes the newly selected page match the current caption state, without animation, in
        // case it was created before the last toggle.
        refreshPage(page, captionState, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176478_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps each unpinned style to its pinned counterpart, for example the unpinned style with
        // a background image to the pinned one with an image; any other id is returned unchanged.
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The parent class names come from a shared resource array, not from this class.
        return res.getStringArray(R.array.activity_000_classes);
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

        // Group ids match those given in onCreateContextMenu: 1 is wallpaper and 3 is share; group
        // 2 is consumed without doing anything.
        int pos = pager.getCurrentItem();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1: // Set As Wallpaper
                    if (wallpaperEnabled) {
                        checkPermissionAndSetWallpaper();
                    }
                    break;

                case 2:
                    break;

                case 3: // Share
                    if (shareEnabled) {
                        Intent intent = createShareIntent(pos);

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    // Groups this screen does not define go to the base class.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176478_activity_title);

        // After recreation, the saved toggle wins, defaulting to true if the key is missing; a
        // fresh launch starts from captionsEnabled.
        captionState = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

        imageCache = ImageCache.getInstance(this);

        // -- receiver to notify the wallpaper changes so that toast message can be shown
        final IntentFilter wallpaperChanged = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, and the
        // receiver only toasts while wallpaperPending is set.
        registerReceiver(wallpaperChangedReceiver, wallpaperChanged);

        // imageCache is already assigned at this point, because getItem copies the field's current
        // value into each new fragment.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the current screen; at a density of 2.0 this gives a 32 px
        // gap between pages.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // Scroll and selection callbacks keep caption visibility in step as pages appear.
        pager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            Bundle intentParams = getIntent().getExtras();
            int index = -1;
            if (intentParams != null) {
                index = intentParams.getInt("index_position", -1);
            }

            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        // The same ad load runs again from onDelayedAdLoad into the same layout.
        AdLoader.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // The group ids added here are the ones onContextItemSelected switches on.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();

        // The inflated menu supplies the captions and set_as_wallpaper items, which are removed
        // below when their feature is off.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }

        }

        if (shareEnabled) {
            // Share is added in code rather than from the menu resource, and always shows as a
            // toolbar icon.
            final MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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
        AdLoader.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.captions:
                // The current page gets an animated change. The loop then updates every other live
                // fragment without animation, skipping the current index and positions whose
                // reference was cleared or collected.
                captionState = !captionState;
                int iPage = pager.getCurrentItem();
                refreshPage(iPage, captionState, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> wr = pagerAdapter.fragmentReferences.get(i);
                    if (wr != null) {
                        fragment = wr.get();
                    }
                    // A null fragment casts to null and is skipped by the check below.
                    PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
                    if (i != iPage && frag != null) {
                        frag.setCaptionsVisible(captionState, false);
                    }
                }
                return true;

            case R.id.share:
                iPage = pager.getCurrentItem();
                Intent intent = createShareIntent(iPage);
                if (intent != null) {
                    startActivity(intent);
                }
                return true;

            case R.id.set_as_wallpaper:
                // Goes through the same permission check as the context menu's wallpaper entry.
                checkPermissionAndSetWallpaper();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // Code 2 matches the request code used in checkPermissionAndSetWallpaper. Only the first
        // result is checked because only one permission is requested; a denial does nothing.
        if (permsRequestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the page that is current when the result arrives, which can differ from the
                // page current at the time of the request.
                setAsWallpaper(pager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Reads the same key that onCreate reads, with true as the default when it is missing.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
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
            // Must use the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", captionState);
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
     * Reacts to any wallpaper-change broadcast but shows the success toast only when this activity
     * marked a set as pending, then clears the mark so one change gives one toast.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private Uri saveImageFile(int currPosition, final boolean forWallpaper) {
        String photoPath = getPhotoPath(currPosition);
        String fileNameWithoutExtn;
        String extn;
        Uri imageUri = null;
        File imgFile = null;

        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {

                String fname = uri.getLastPathSegment();
                // Takes the extension from the last dot on, dot included; "sunset.png" gives
                // ".png".
                extn = fname.substring(fname.lastIndexOf("."));

                if (forWallpaper) {
                    if (fname != null && !"".equals(fname)) {
                        // In wallpaper mode the copy is named "wallpaper" plus the original
                        // extension, for example "wallpaper.png", and uniqueFilePath may add a
                        // number.
                        fileNameWithoutExtn = "wallpaper";
                        extn = fname.substring(fname.lastIndexOf("."));
                    } else {
                        fileNameWithoutExtn = "wallpaper";
                        extn = ".jpg";
                    }
                } else {
                    if (fname != null && !"".equals(fname)) {
                        fileNameWithoutExtn = fname;
                    } else {
                        fileNameWithoutExtn = "image";
                        extn = ".jpg";
                    }
                }

                File picturesDir;
                // FROYO and later use the public Pictures directory API; older versions build the
                // same location from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
                else
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");

                if (!picturesDir.exists()) {
                    // Creates the folder and any missing parent folders on first use.
                    picturesDir.mkdirs();
                }

                String path = picturesDir.getAbsolutePath();
                if (path != null) {
                    path = uniqueFilePath(path, fileNameWithoutExtn, extn);
                }

                if (path != null) {
                    imageUri = Uri.parse(path);
                    if (imageUri != null) {
                        imgFile = new File(imageUri.getPath());
                    }
                }

                // Write the image
                if (imgFile != null) {
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // package; otherwise it throws an IOException, which is caught below.
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), imgFile);

                        // The scan asks MediaStore to index the new file, which setAsWallpaper
                        // then looks up by its path.
                        final Intent scanMedia = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                        sendBroadcast(scanMedia);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return imageUri;
    }

    private static String uniqueFilePath(String dirPath, String fileNameWithoutExtn, String extn) {
        String fileNameWithExtn = fileNameWithoutExtn + extn;
        File fl = new File(dirPath, fileNameWithExtn);
        int i = 0;
        while (fl.exists()) {
            fileNameWithExtn = fileNameWithoutExtn + (++i) + extn;
            fl = new File(dirPath, fileNameWithExtn);
        }

        return "file://" + dirPath + File.separator + fileNameWithExtn;
    }

    /**
     * Set to 2 on each call. The dialog path passes this field and the direct path passes the
     * literal 2, and both must equal the code onRequestPermissionsResult checks.
     */
    private int storagePermissionRequestCode;

    private void checkPermissionAndSetWallpaper() {
        storagePermissionRequestCode = 2;
        int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If the permission is granted, the wallpaper is set at once. If the system suggests a
        // rationale, a dialog asks first and requests the permission on OK. Otherwise the
        // permission is requested directly, and the outcome arrives in onRequestPermissionsResult.
        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show dialog
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176478.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel only closes the dialog; the wallpaper is not set.
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(msg).setPositiveButton(android.R.string.ok, dialogOnClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogOnClickListener);

                builder.create().show();

            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Returns null when sharing is off or the position has no path. Otherwise it returns a chooser
     * that wraps an ACTION_SEND intent typed image/jpeg, whatever the file's extension.
     */
    private Intent createShareIntent(int position) {

        Intent shareIntent = null;

        if (shareEnabled) {
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    // The asset path is appended to a content URI of the app's asset provider, so
                    // sharing makes no copy on storage.
                    Uri photoUri = Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return shareIntent;
    }

    /**
     * Streams the asset in 8 KB chunks until read returns -1, then closes both streams in finally;
     * any IOException is printed and rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFD, File destination) throws IOException {
        byte[] buffer = new byte[8192];
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(assetFD.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(destination));
            int n;
            while ((n = is.read(buffer)) != -1) {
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

    private String getPhotoPath(int currPosition) {
        String photoPath = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery176478_photo_files);
        // Positions outside the array give an empty string; with three files, position 5 returns
        // "".
        if (currPosition >= 0 && currPosition < photoFiles.length && photoFiles[currPosition] != "") {
            photoPath = "Gallery176478/gallery_736234_498785_176478/" + photoFiles[currPosition];
        }

        return photoPath;
    }

    /**
     * Picks one of two routes. Before Android 2.3, when the helper wants no chooser, the asset is
     * streamed straight to WallpaperManager. Otherwise a saved copy is matched to a MediaStore row
     * and offered to other apps through an ATTACH_DATA chooser. If no app handles the chooser, a
     * helper fallback or the direct stream is used.
     */
    private void setAsWallpaper(int currPosition) {

        if (wallpaperEnabled) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper.useChooser()) {
                // Below Android 2.3 the wallpaper is set directly
                String photoPath = getPhotoPath(currPosition);

                if (photoPath != "") {

                    try {
                        // Marked pending before setStream, so the broadcast that follows triggers
                        // the success toast in the receiver.
                        wallpaperPending = true;
                        InputStream wallpaperStream = getResources().getAssets().open(photoPath);
                        final WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(wallpaperStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException ioex) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (wallpaperEnabled) {

                    String photoPath = getPhotoPath(currPosition);
                    if (photoPath != "") {

                        // Inside this branch wallpaperEnabled is true, so the copy is saved under
                        // the "wallpaper" name.
                        Uri imgUri = saveImageFile(currPosition, wallpaperEnabled);
                        File imgFile = new File(imgUri.getPath());
                        String absPath = imgFile.getAbsolutePath();
                        Uri uriWallpaper = null;
                        // Looks up the copy by its absolute path; a row with id 42 gives the
                        // images content URI followed by "/42".
                        Cursor cursor = getContentResolver()
                                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                                        new String[]{absPath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            uriWallpaper = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));

                        } else if (imgFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, absPath);

                            uriWallpaper = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (uriWallpaper != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

                            String mime = "image/*";

                            intent.setDataAndType(uriWallpaper, mime);
                            intent.putExtra("mimeType", mime);
                            // The grant flags let the chosen app open the media URI; NEW_TASK goes
                            // on the chooser intent itself.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException anf) {
                                // When no activity can handle the chooser, the helper's fallback
                                // is used if there is one; otherwise the asset is streamed
                                // directly, as on older devices.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                } else {
                                    try {
                                        if (photoPath != "") {

                                            try {
                                                wallpaperPending = true;
                                                InputStream wallpaperStream = getResources().getAssets().open(photoPath);
                                                final WallpaperManager manager = WallpaperManager.getInstance(this);
                                                manager.setStream(wallpaperStream);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ioex) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException npe) {
                                        // Do nothing
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores positions outside the adapter, such as -1 or position + 1 on the last page. Calling
     * instantiateItem fetches or creates the fragment and also refreshes its weak reference in the
     * map.
     */
    private void refreshPage(int position, boolean captionsVisible, boolean animateTextChange) {
        if (position < 0 || position >= pagerAdapter.getCount()) {
            return;
        }
        PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
        if (frag != null) {
            frag.setCaptionsVisible(captionsVisible, animateTextChange);
        }
    }
}
