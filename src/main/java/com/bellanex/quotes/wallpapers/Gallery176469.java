/*
 * Shows a swipeable gallery of images that ship as app assets, with one PhotoViewerFragment per
 * page built from three parallel string arrays of files, titles and captions. A single
 * caption-visibility flag is kept here, saved across recreation and pushed into live fragments
 * through weak references that the pager adapter records. Menu choices either share the current
 * image through a content URI or set it as wallpaper. The wallpaper path first checks storage
 * permission, then copies the asset into the public Pictures folder, registers it with MediaStore
 * and offers an attach-data chooser, and as a last resort streams the asset straight to
 * WallpaperManager. A broadcast receiver shows a success toast only when this activity set the
 * wallpaper directly.
 */
package com.bellanex.quotes.wallpapers;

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

public class Gallery176469 extends AndromoActivity
        implements ViewPager.OnPageChangeListener {

    // DIRECTORY AND FILENAMES
    protected static final String BASE_ASSET_DIR = "Gallery176469/";
    /**
     * Every photo path is this prefix plus one entry of the photo files array; an entry "a.jpg"
     * resolves to BASE_ASSET_DIR + album folder + "a.jpg".
     */
    protected static final String ASSET_ALBUM_DIR = BASE_ASSET_DIR + "gallery_736234_498785_176469/";

    // IDS FOR CONTEXT MENU OPTIONS
    private final static int CONTEXT_MENU_GROUP_WALLPAPER = 1;
    /**
     * Both context menu entries are added with item id 0, so these group ids are what
     * onContextItemSelected switches on; group 2 is also accepted there but does nothing.
     */
    private final static int CONTEXT_MENU_GROUP_SHARE = 3;

    // CODE FOR PERMISSION REQUEST
    private int permissionRequestCode;

    // DECIDES WHETHER THE PARENT ACTIVITY IS REACHABLE
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int lastPage = -1;

    /**
     * While false, onCreate ignores any "index_position" extra and the pager opens on its default
     * first page.
     */
    private boolean indexFromIntent = false;
    /**
     * Fixed once in the constructor; it gates the wallpaper menu entries, the context handler and
     * setAsWallpaper itself.
     */
    private boolean wallpaperAllowed;
    private boolean shareAllowed = true;
    private boolean captionsAllowed = true;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set true just before a direct WallpaperManager.setStream call and cleared on failure or by
     * the receiver, so the success toast appears only for changes this activity made directly, not
     * for ones made through the chooser.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption visibility; it starts at captionsAllowed and is restored from the
     * "CaptionState" bundle key.
     */
    private boolean captionsShown;

    // SHARED OBJECT HANDED TO EACH PHOTO FRAGMENT
    private ImageCache imageCache = null;

    /**
     * Runs before onCreate, so both flags are ready before any menu or fragment reads them;
     * captionsShown starts true because captionsAllowed is true.
     */
    public Gallery176469() {
        super();
        this.wallpaperAllowed = !DeviceUtils.isWallpaperRestricted();
        this.captionsShown = this.captionsAllowed;
    }

    private Uri copyToPictures(int idx, boolean isWallpaper) {
        String assetFile = getPhotoPath(idx);
        AssetManager assetManager;
        AssetFileDescriptor afd;
        Uri destUrl = null;
        File destFile = null;

        if (assetFile != "") {
            assetManager = getResources().getAssets();
            Uri sourceUrl = Uri.parse(assetFile);

            if (sourceUrl != null) {
                String fileName = sourceUrl.getLastPathSegment();
                // The extension keeps its dot, so "photo.png" gives ".png".
                String ext = fileName.substring(fileName.lastIndexOf("."));

                // For wallpapers the base name is replaced while the extension is kept:
                // "photo.png" becomes "wallpaper.png", or "wallpaper1.png" if that name already
                // exists.
                if (isWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        ext = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        ext = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        ext = ".jpg";
                    }
                }

                File picturesDir;
                // getExternalStoragePublicDirectory exists only from API level 8, so older builds
                // build the same Pictures path by hand from the storage root.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator +
                            Environment.DIRECTORY_PICTURES + File.separator +
                            "Death Quotes Wallpapers");
                } else {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator +
                                    "Death Quotes Wallpapers");
                }
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }

                String uniquePath = picturesDir.getAbsolutePath();

                if (uniquePath != null) {
                    uniquePath = uniqueFilePath(uniquePath, fileName, ext);
                }

                if (uniquePath != null) {
                    destUrl = Uri.parse(uniquePath);
                    if (destUrl != null) {
                        destFile = new File(destUrl.getPath());
                    }
                }

                if (destFile != null) {
                    try {
                        afd = assetManager.openFd(assetFile);
                        copyAssetToFile(afd, destFile);
                        // The scan request lets other apps find the new file, and lets the
                        // MediaStore lookup in setAsWallpaper find a row for it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUrl));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return destUrl;
    }

    private static String uniqueFilePath(String pathNoExt, String fileName, String ext) {
        String fullName = fileName + ext;
        File file = new File(pathNoExt, fullName);
        int suffix = 0;
        while (file.exists()) {
            fullName = fileName + ++suffix + ext;
            file = new File(pathNoExt, fullName);
        }
        return "file://" + pathNoExt + File.separator + fullName;
    }

    /**
     * Sets the wallpaper for the current page at once if storage write permission is already
     * granted. Otherwise it shows a rationale dialog or requests the permission directly, and
     * onRequestPermissionsResult continues with code 2. The cancel button shares the listener, but
     * the switch acts only on BUTTON_POSITIVE, so cancel just closes the dialog.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176469.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                        }
                    }
                };
                android.support.v7.app.AlertDialog.Builder
                    builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener);
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            int pos = pager.getCurrentItem();
            setAsWallpaper(pos);
        }
    }

    /* Helper method to force update on a fragment.*/
    private void updateFragment(int index, boolean showCaption, boolean animate) {
        // Needed because onPageScrolled also passes position + 1. With 5 pages and the swipe at
        // position 4, index 5 returns here without creating a fragment.
        if (index < 0 || index >= pagerAdapter.getCount()) {
            return;
        }

        // Goes through the adapter's overridden instantiateItem, which returns the fragment
        // already held for that page or creates one with getItem, and records the weak reference.
        PhotoViewerFragment fragment =
                (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
        if (fragment != null) {
            fragment.setCaptionsVisible(showCaption, animate);
        }
    }

    /**
     * Streams the asset into the file through an 8192-byte buffer until read returns -1. Both
     * streams are closed in finally, and an IOException from the copy or from closing is printed
     * and rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File outFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            final int BUFF_SIZE = 8192;
            byte[] buffer = new byte[BUFF_SIZE];

            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));

            int count;
            while ((count = in.read(buffer)) != -1) {
                // Only count bytes are written, because the final read usually fills only part of
                // the buffer.
                out.write(buffer, 0, count);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Wraps an ACTION_SEND intent in a chooser. Its EXTRA_STREAM is the app's FileAssetProvider
     * authority followed by the asset path, so the image is served straight from assets without
     * copying. Returns null when sharing is off or the index has no photo.
     */
    private Intent createShareIntent(int idx) {
        if (shareAllowed) {
            Intent intent = null;

            // Creates the intent with the target and type before wrapping it in a chooser.
            if (shareAllowed) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String assetFile = getPhotoPath(idx);
                if (assetFile != "") {
                    Uri sourceUrl = Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + assetFile);
                    intent.putExtra(Intent.EXTRA_STREAM, sourceUrl);
                } else {
                    intent = null;
                }
            }

            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Maps a page index to its asset path. An index outside the array, such as 3 for a three-entry
     * array, yields the empty literal instead of throwing, and callers check for it before using
     * the path.
     */
    private String getPhotoPath(int idx) {
        String photoDir = ASSET_ALBUM_DIR;
        Resources res = getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery176469_photo_files);
        String photoPath;

        if (idx < 0 || idx >= photoFiles.length || photoFiles[idx] == "") {
            photoPath = "";
        } else {
            photoPath = photoDir + photoFiles[idx];
        }
        return photoPath;
    }


    /**
     * On Gingerbread and later, or when WallpaperHelper asks for a chooser, it copies the image
     * out, finds or creates its MediaStore row and offers ACTION_ATTACH_DATA. If no activity
     * handles that, it tries WallpaperHelper's fallback and then WallpaperManager.setStream. On
     * older builds without a chooser it goes straight to setStream.
     */
    private void setAsWallpaper(int idx) {
        if (wallpaperAllowed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ||
                    WallpaperHelper.useChooser()) {

                if (wallpaperAllowed) {
                    String assetFile = getPhotoPath(idx);
                    AssetManager assetManager;
                    InputStream inputStream;

                    if (assetFile != "") {
                        Uri jpgUri = copyToPictures(idx, wallpaperAllowed);
                        File jpegFile = new File(jpgUri.getPath());
                        String jpegPath = jpegFile.getAbsolutePath();
                        ContentResolver content = getContentResolver();
                        Uri wallpaperUri = null;
                        // Looks up the copied file by its DATA path. If no row exists yet, perhaps
                        // because the scan has not finished, the else branch inserts one so a
                        // content Uri is still available.
                        Cursor cursor = content.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{jpegPath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            // For example, a row with _ID 42 gives EXTERNAL_CONTENT_URI/42.
                            wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else {
                            if (jpegFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, jpegPath);
                                wallpaperUri = content.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (wallpaperUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(wallpaperUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grant flags let the chosen app open the MediaStore Uri with this
                            // activity's access.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooser);
                                return;
                            } catch (ActivityNotFoundException ex) {
                                // there is no installed wallpaper setting activity
                            }

                            // Reached only when no activity could take the chooser intent; the
                            // helper's fallback, when there is one, replaces the direct stream.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(this);
                                return;
                            }

                            // Fall back to setting the wallpaper directly from the asset
                            try {
                                if (assetFile != "") {
                                    try {
                                        // Raised before setStream so that the WALLPAPER_CHANGED
                                        // broadcast that follows is reported as success, and
                                        // lowered on failure so a later unrelated change shows no
                                        // toast.
                                        wallpaperPending = true;
                                        assetManager = getResources().getAssets();
                                        inputStream = assetManager.open(assetFile);
                                        WallpaperManager manager = WallpaperManager.getInstance(this);
                                        manager.setStream(inputStream);

                                        getActivityTitleForAnalytics();
                                    } catch (IOException ex) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                            }
                            return;
                        }
                    }
                }

                // Also reached when no MediaStore Uri could be found or inserted; in that case
                // nothing is shown to the user.
                return;
            }

            // Path for builds before Gingerbread that do not use a chooser: the asset stream goes
            // directly to WallpaperManager with no copy and no MediaStore step.
            String assetFile = getPhotoPath(idx);
            AssetManager assetManager;
            InputStream inputStream;

            if (assetFile != "") {
                try {
                    wallpaperPending = true;
                    assetManager = getResources().getAssets();
                    inputStream = assetManager.open(assetFile);
                    WallpaperManager manager = WallpaperManager.getInstance(this);
                    manager.setStream(inputStream);

                    getActivityTitleForAnalytics();
                } catch (IOException ex) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        // During a drag the page at position and the one to its right can both be on screen, so
        // both get the current caption state without animation.
        updateFragment(position, captionsShown, false);
        updateFragment(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        // Re-applies caption state to the newly settled page without animation.
        updateFragment(position, captionsShown, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176469_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int idsOverrides = super.getDetailOverridesResId();
        // Swaps each unpinned detail style for its pinned counterpart; any other style id passes
        // through unchanged.
        if (idsOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            idsOverrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (idsOverrides == R.style.DetailOverrides_UnpinnedNoImage) {
            idsOverrides = R.style.DetailOverrides_PinnedNoImage;
        }
        return idsOverrides;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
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
        // All context actions act on the page currently shown; with no current page the event goes
        // to the superclass.
        int pos = pager.getCurrentItem();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        boolean result = true;
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_WALLPAPER:
                if (wallpaperAllowed) {
                    ensureStoragePermission();
                }
                break;
            // Group 2 is consumed and returns true without any action.
            case 2:
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (this.shareAllowed) {
                    Intent share = createShareIntent(pos);
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176469_activity_title);

        // A fresh start uses captionsAllowed; a recreated activity uses the saved flag and
        // defaults to shown when the key is absent.
        captionsShown = (savedInstanceState == null) ?
                captionsAllowed : savedInstanceState.getBoolean("CaptionState", true);

        imageCache = ImageCache.getInstance(this);

        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy; the two calls must stay paired for the
        // receiver's lifetime.
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; on a screen with density 2.0 that is
        // 32 pixels.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (indexFromIntent) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            int index;
            if (extras != null) {
                // A missing extra gives -1, which leaves the pager on its current page.
                index = extras.getInt("index_position", -1);
            } else {
                index = -1;
            }
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
    }

    /**
     * Offers only the actions that are allowed, using the group ids that onContextItemSelected
     * dispatches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperAllowed) {
            menu.add(CONTEXT_MENU_GROUP_WALLPAPER, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The inflated menu holds every option, so disallowed ones are removed instead of
            // being added conditionally.
            if (!this.captionsAllowed) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (this.shareAllowed) {
            // The share item is added in code under R.id.share, which onOptionsItemSelected
            // handles in the same way as the context menu share.
            MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int pos;
        boolean result;

        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                // Unlike the context menu path, this branch does not recheck wallpaperAllowed; the
                // item exists only when it is allowed, because onCreateOptionsMenu removes it
                // otherwise.
                ensureStoragePermission();
                result = true;
                break;
            case R.id.captions:
                // The current page is refreshed with animation. Other live fragments get a plain
                // update. Fragments already collected pick up captionsShown when getItem recreates
                // them.
                captionsShown = !captionsShown;
                pos = pager.getCurrentItem();
                updateFragment(pos, captionsShown, true);

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    WeakReference<Fragment> fragmentWeakRef = pagerAdapter.fragmentRefs.get(i);
                    // A reference cleared in destroyItem, or one the collector has cleared, yields
                    // null, and that page is skipped.
                    Fragment cached = fragmentWeakRef != null ? fragmentWeakRef.get() : null;
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != pos && fragment != null) {
                        fragment.setCaptionsVisible(captionsShown, false);
                    }
                }
                result = true;
                break;
            case R.id.share:
                Intent shareIntent = createShareIntent(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Matches the code used by ensureStoragePermission. Only the first result is checked
        // because exactly one permission is requested, and an empty array, as on a cancelled
        // request, does nothing.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int pos = pager.getCurrentItem();
                    setAsWallpaper(pos);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Defaults to shown when the key is missing, the same as in onCreate.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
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
            // Written under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read back.
            outState.putBoolean("CaptionState", captionsShown);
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
     * Creates one PhotoViewerFragment per asset photo and keeps a weak reference to each live one
     * by position, so the activity can reach fragments for caption changes without keeping them
     * alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page position. instantiateItem replaces the entry, destroyItem clears it, and a
         * cleared entry stays in the map holding null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The reference is cleared rather than removed, so later lookups for this position
            // return a reference whose get() is null.
            WeakReference<Fragment> fragmentWeakRef = this.fragmentRefs.get(position);
            if (fragmentWeakRef != null) {
                fragmentWeakRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // Reads the array on every call, so the page count always equals the number of photo
            // files. The title and caption arrays are indexed by the same position in getItem and
            // must be at least as long.
            Resources res = getResources();
            String[] photoFiles = res.getStringArray(R.array.Gallery176469_photo_files);
            return photoFiles.length;
        }

        @Override
        public final Fragment getItem(int position) {
            // Returns null when resources or any of the three arrays are unavailable.
            PhotoViewerFragment fragment = null;
            String photoPath;
            String photoTitle;
            String photoCaption;
            Resources res = getResources();

            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery176469_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery176469_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery176469_photo_captions);
                String photoDir = ASSET_ALBUM_DIR;

                if (photoFiles != null && photoTitles != null &&
                        photoCaptions != null) {
                    photoPath = photoDir + photoFiles[position];
                    photoTitle = photoTitles[position];
                    photoCaption = photoCaptions[position];
                    // The fragment takes the caption state at creation time together with the
                    // shared image cache, which is how recreated pages pick up a toggle made while
                    // they did not exist.
                    fragment = PhotoViewerFragment.
                            newInstance(photoPath, photoTitle, photoCaption,
                                    captionsShown, imageCache);
                }
            }

            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object instantiatedFragment = super.instantiateItem(container, position);
            if (instantiatedFragment != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) instantiatedFragment;

                WeakReference<Fragment> fragmentWeakRef = this.fragmentRefs.get(position);
                // Clears any older reference for this position before the new one replaces it in
                // the map.
                if (fragmentWeakRef != null) {
                    fragmentWeakRef.clear();
                }

                this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return instantiatedFragment;
        }
    }

    /* Receiver that listens to Wallpaper events.*/
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        /**
         * Shows the success toast only when a direct setStream call from this activity is pending,
         * then lowers the flag so later wallpaper changes from elsewhere stay silent.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
