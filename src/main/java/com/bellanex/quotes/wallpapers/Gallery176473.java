/*
 * Shows bundled photos stored as app assets in a swipeable pager, one PhotoViewerFragment per
 * page, built from three parallel string-array resources (file names, titles, captions) indexed by
 * page position. The options and context menus act on the current page. Share sends the asset
 * through a content URI. Set as wallpaper first checks the storage write permission, then either
 * streams the asset straight to WallpaperManager or copies it into the public Pictures folder,
 * registers it with MediaStore and offers it to an ACTION_ATTACH_DATA chooser. Caption visibility
 * is one activity-wide flag that survives recreation and is pushed into live fragments. A receiver
 * shows a success toast only for wallpaper sets started here.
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

public class Gallery176473 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

    int selectedIndex = -1;
    private boolean hasIndexExtra = false;

    /**
     * Evaluated once per instance at construction; it gates both the menu entries and
     * applyWallpaper, so a restricted device never sees or reaches the wallpaper path.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    /**
     * Set to 2 before each request; onRequestPermissionsResult matches the literal 2, so both
     * places must change together.
     */
    private int permissionRequestCode;

    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
    /**
     * True only between a direct WallpaperManager.setStream call and the next
     * ACTION_WALLPAPER_CHANGED broadcast (or a failure). This keeps the success toast from
     * appearing when the wallpaper is changed elsewhere. The chooser path never sets it.
     */
    private boolean wallpaperPending = false;

    /**
     * The field initializer is only a default: onCreate and onRestoreInstanceState overwrite it
     * from the saved "CaptionState" boolean.
     */
    private boolean captionsShown = captionsEnabled;

    /**
     * Null until onCreate; every fragment built by getItem receives this shared instance.
     */
    private ImageCache imageCache = null;

    /**
     * Builds pages on demand and keeps a position-to-fragment map so caption changes can reach
     * fragments that are already alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references let the map point at fragments without keeping them alive after the
         * FragmentManager drops them. Entries are cleared but never removed, so a lookup can
         * return a reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The three arrays are re-read on every call and must stay parallel: entry i of each
            // belongs to page i. Titles and captions must be at least as long as photo files,
            // because the page count comes from photo files alone.
            final Resources resources = getResources();
            Fragment fragment;

            if (resources != null) {
                final String[] photoFiles =
                        resources.getStringArray(R.array.Gallery176473_photo_files);
                final String[]
                        photoTitles =
                        resources.getStringArray(R.array.Gallery176473_photo_titles);
                final String[]
                        photoCaptions =
                        resources.getStringArray(R.array.Gallery176473_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Uses the same asset-folder prefix that getPhotoPath builds, so a file entry
                    // "x.jpg" at position 0 becomes the prefix plus "x.jpg". New pages take the
                    // current captionsShown, so a page created after a toggle already matches it.
                    fragment = PhotoViewerFragment.newInstance(
                            "Gallery176473/gallery_736234_498785_176473/" + photoFiles[position],
                            photoTitles[position],
                            photoCaptions[position],
                            captionsShown,
                            imageCache);
                } else {
                    fragment = null;
                }
            } else {
                fragment = null;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already attached at this position or creates one
            // through getItem. The cast assumes every page is a PhotoViewerFragment.
            final Object fragment = super.instantiateItem(container, position);

            if (fragment != null) {
                final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                // Any previous reference for this slot is cleared before it is replaced, so a
                // stale fragment for the same position cannot still be reached through the map.
                final WeakReference<Fragment> weakRef = fragmentRefs.get(position);
                if (weakRef != null) {
                    weakRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<>(photoViewerFragment));
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Reloaded from resources on each call; this length is the bound used by
            // updateFragment and the caption loop.
            return getResources().getStringArray(R.array.Gallery176473_photo_files).length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the reference makes the caption loop in onOptionsItemSelected skip pages
            // whose fragments were torn down.
            super.destroyItem(container, position, object);
            final WeakReference<Fragment> weakRef = fragmentRefs.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

    }

    /**
     * Static, so one resolver is shared by all instances of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentResolver parentResolver
            =
            new AndromoActivity.ParentResolver();

    private Uri exportPhotoToPictures(int index, boolean setAsWallpaper) {
        final String photoPath = getPhotoPath(index);
        Uri exportedUri = null;
        File destinationFile = null;

        if (photoPath != "") {
            final Uri
                    photoUri =
                    Uri.parse(photoPath);

            if (photoUri != null) {
                // The extension keeps its dot, e.g. "sunset.png" gives ".png".
                String fileName = photoUri.getLastPathSegment();
                String fileExt = fileName
                        .substring(fileName.lastIndexOf("."));

                // Wallpaper exports always use the base name "wallpaper" and keep the original
                // extension: "sunset.png" becomes "wallpaper.png". If that file exists,
                // uniqueFilePath yields "wallpaper1.png", so each set can leave another numbered
                // copy.
                if (setAsWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExt = fileName
                                .substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExt = ".jpg";
                }

                File destinationDir;
                // FROYO is API 8, where getExternalStoragePublicDirectory first appears; older
                // devices build the same Pictures path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destinationDir =
                            new File(
                                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                    File.separator + "Death Quotes Wallpapers");
                } else {
                    destinationDir =
                            new File(Environment.getExternalStorageDirectory() + File.separator +
                                    "Pictures" + File.separator + "Death Quotes Wallpapers");
                }

                // The mkdirs result is not checked. If the folder cannot be created, opening the
                // output file throws an IOException, which is caught below.
                if (!destinationDir.exists()) {
                    destinationDir.mkdirs();
                }

                String destinationPath = destinationDir.getAbsolutePath();
                if (destinationPath != null) {
                    destinationPath =
                            uniqueFilePath(destinationPath, fileName, fileExt);
                }

                if (destinationPath != null) {
                    exportedUri = Uri.parse(destinationPath);

                    if (exportedUri != null) {
                        destinationFile = new File(exportedUri.getPath());
                    }
                }

                if (destinationFile != null) {
                    final AssetManager assets = getResources().getAssets();

                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // APK; for a compressed asset it throws, and the exception is caught below
                        // with no file written.
                        final AssetFileDescriptor fd = assets.openFd(photoPath);
                        copyStream(fd, destinationFile);

                        // Finally, force a rescan to make the file appear in the gallery
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                exportedUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return exportedUri;
    }

    private static String uniqueFilePath
            (String path, String nameWithoutExtension, String extension) {
        File file = new File(path, nameWithoutExtension + extension);
        int index = 0;
        while (file.exists()) {
            index++;
            file =
                    new File(path, nameWithoutExtension + index + extension);
        }

        return "file://" + path + File.separator + file.getName();
    }

    /**
     * Has three outcomes. If the permission is already granted, the wallpaper is applied at once.
     * If the user denied it before, a rationale dialog appears whose OK button requests it and
     * whose Cancel does nothing. Otherwise the permission is requested directly. Requests complete
     * asynchronously in onRequestPermissionsResult.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;

        int
                perm =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (perm != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog.OnClickListener listener = new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176473.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                break;
                        }
                    }
                };

                String
                        message =
                        getString(R.string.file_save_permission_request);

                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Works on the pager's current item, not on an index passed in. The same is true after
            // a permission grant, so the page shown at that moment is used.
            applyWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Returns a chooser wrapping ACTION_SEND, whose stream is a content URI formed from a provider
     * authority plus the asset path. It returns null when sharing is off or the index has no
     * photo. The MIME type is image/jpeg whatever the file extension.
     */
    private Intent createShareIntent(int index) {
        Intent shareIntent = null;

        if (shareEnabled) {
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                final String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    final Uri
                            photoUri =
                            Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                } else {
                    shareIntent = null;
                }
            }
        }

        if (shareIntent != null) {
            shareIntent =
                    Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return shareIntent;
    }

    /**
     * Returns the prefixed asset path, or the empty string when index is outside the array (e.g.
     * -1 from an empty pager) or the entry is empty. Callers treat the empty string as no photo.
     */
    private String getPhotoPath(int index) {
        final Resources resources = getResources();
        final String[] photoFiles =
                resources.getStringArray(R.array.Gallery176473_photo_files);

        return (index >= 0 && index < photoFiles.length && photoFiles[index] != "") ?
                ("Gallery176473/gallery_736234_498785_176473/" + photoFiles[index]) : "";
    }

    /**
     * Has two strategies. Before GINGERBREAD (API 9), unless WallpaperHelper asks for the chooser,
     * the asset stream is written straight into WallpaperManager. Otherwise the photo is exported
     * to Pictures, given a MediaStore content URI and handed to an ACTION_ATTACH_DATA chooser,
     * with a direct set as the final fallback.
     */
    private void applyWallpaper(int index) {
        String photoPath;

        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                    && !WallpaperHelper.useChooser()) {
                photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    try {
                        // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that
                        // setStream triggers finds it true and shows the success toast.
                        wallpaperPending = true;
                        final InputStream stream = getResources().getAssets().open(photoPath);
                        final WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(stream);

                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                // Returning here keeps old devices from also running the export-and-chooser path
                // below.
                return;
            }

            if (wallpaperEnabled) {
                photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    // wallpaperEnabled is true inside this branch, so the export is always named
                    // "wallpaper" plus the original extension.
                    final Uri exportedUri = exportPhotoToPictures(index, wallpaperEnabled);
                    final File exportedFile = new File(exportedUri.getPath());
                    final String exportedFilePath = exportedFile.getAbsolutePath();
                    final ContentResolver cr = getContentResolver();

                    Uri rawContentUri = null;
                    // Looks for an existing MediaStore row whose DATA column equals the exported
                    // path, so a repeated export reuses that row's _ID instead of inserting a
                    // duplicate.
                    final Cursor
                            c =
                            cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Images.Media._ID},
                                    MediaStore.Images.Media.DATA + "=? ",
                                    new String[]{exportedFilePath},
                                    null
                            );

                    if (c != null && c.moveToFirst()) {
                        final int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
                        rawContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (exportedFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, exportedFilePath);
                        rawContentUri =
                                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // Closed after both branches, since the cursor is only needed for the lookup.
                    if (c != null) {
                        c.close();
                    }

                    if (rawContentUri != null) {
                        // The content URI, rather than the file URI, is what receiving apps get.
                        // The read and write grant flags let them open it without their own
                        // storage permission.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(rawContentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        intent =
                                Intent.createChooser(intent,
                                        getString(R.string.set_as_chooser_title));
                        // Added to the chooser intent itself, so the chosen activity starts in a
                        // new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            // Runs when no activity can handle the chooser. WallpaperHelper's
                            // fallback is preferred; otherwise the asset is streamed into
                            // WallpaperManager as on old devices, with the pending flag handled
                            // the same way.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(this);
                            } else {
                                // Use old fallback method just in case
                                try {
                                    if (photoPath != "") {
                                        try {
                                            wallpaperPending = true;
                                            final InputStream
                                                    stream =
                                                    getResources().getAssets().open(photoPath);
                                            final WallpaperManager
                                                    manager =
                                                    WallpaperManager.getInstance(this);
                                            manager.setStream(stream);

                                            getActivityTitleForAnalytics();
                                        } catch (IOException e) {
                                            wallpaperPending = false;
                                            Toast.makeText(this,
                                                    R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException e) {
                                    // Do nothing
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share; group 2
     * is consumed with no action. The action targets the current pager item, not the view the menu
     * was opened from.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = pager.getCurrentItem();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareIntent(index);
                        if (intent != null) {
                            startActivity(intent);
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

        setToolbarTitle(R.string.Gallery176473_activity_title);

        // With saved state, the default is true when the key is missing; on a first launch
        // captionsEnabled decides.
        captionsShown =
                savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true)
                        : captionsEnabled;

        imageCache = ImageCache.getInstance(this);

        // Registered here and unregistered in onDestroy; the two must stay paired or the receiver
        // leaks when the activity is destroyed.
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(wallpaperChangeReceiver, intentFilter);

        pagerAdapter =
                new PhotoPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages, e.g. 32 px at a display density of
        // 2.0.
        pager.setPageMargin((int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                        getResources().getDisplayMetrics()));

        pager.setAdapter(pagerAdapter);
        // Needed so scrolling and selecting pages push the current caption state into fragments
        // (see onPageScrolled).
        pager.setOnPageChangeListener(this);

        // Jumps without animation to the page given by the "index_position" extra; -1, or a
        // missing extra, leaves the pager on page 0.
        if (hasIndexExtra) {
            final Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        // onDelayedAdLoad repeats this same call into contentAdLayout.
        AdLoader.loadAd(this,
                ((LinearLayout) findViewById(R.id.contentAdLayout)),
                AdConfig.CONTENT);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo
            menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Group ids 1 and 3 are what onContextItemSelected switches on, so they must stay in
            // step with it.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Items for disabled features are removed from the inflated menu. Share is added in code
        // with the id R.id.share, which onOptionsItemSelected expects.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                ((LinearLayout) findViewById(R.id.contentAdLayout)),
                AdConfig.CONTENT);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // Only the current page animates. Other live fragments found through fragmentRefs
                // switch instantly, and pages created later pick up captionsShown in getItem.
                captionsShown = !captionsShown;
                final int currentPosition = pager.getCurrentItem();
                updateFragment(currentPosition, captionsShown, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment tmpfragment = pagerAdapter.fragmentRefs.get(i) != null ?
                            pagerAdapter.fragmentRefs.get(i).get() : null;
                    final PhotoViewerFragment fragment = (PhotoViewerFragment) tmpfragment;
                    if (i != currentPosition && fragment != null) {
                        fragment.setCaptionsVisible(captionsShown, false);
                    }
                }

                return true;
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            case R.id.share:
                int index = pager.getCurrentItem();
                Intent intent = createShareIntent(index);
                if (intent != null) {
                    startActivity(intent);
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
    public final void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset,
                                     int positionOffsetPixels) {
        // Updates the page at position and the one sliding in beside it, so a neighbour revealed
        // mid-swipe already shows the right caption state. On the last page, position + 1 is
        // filtered out by updateFragment's bounds check.
        updateFragment(position, captionsShown, false);
        updateFragment(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.pager.activeView = null;
        updateFragment(position, captionsShown, false);
    }


    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        switch (requestCode) {
            // Matches permissionRequestCode. Only the first result is checked, because a single
            // permission is requested; on denial nothing happens.
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyWallpaper(pager.getCurrentItem());
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and default as onCreate and is read before the superclass restores
            // the view state.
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
            // The "CaptionState" key must match the reads in onCreate and onRestoreInstanceState.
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

    /**
     * Copies in 8 KiB chunks until read returns -1. createInputStream reads just the asset's span
     * of the file descriptor. IOExceptions are printed and rethrown to the caller, and both
     * streams are closed in finally.
     */
    private static void copyStream(AssetFileDescriptor input, File output)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            final byte[] buffer = new byte[8 * 1024];
            in = new BufferedInputStream(input.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(output));
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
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

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isParentReachable(this, "material");
    }

    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();

        // Maps each unpinned detail style to its pinned counterpart, e.g. UnpinnedNoImage becomes
        // PinnedNoImage. Any other id passes through unchanged.
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    /**
     * Inner class, so it reads and resets the activity's wallpaperPending. The toast appears once
     * per set started here, and later wallpaper-change broadcasts are ignored.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                        .show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Out-of-range positions are ignored. instantiateItem returns the live fragment or creates one
     * through getItem, and in both cases records it in fragmentRefs, so calling this can create a
     * page that was not yet built.
     */
    private void updateFragment(int position, boolean captionsShown, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            final PhotoViewerFragment fragment =
                    (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsShown, animate);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        // Returning true marks this as a detail screen for the base activity, alongside the pinned
        // styles chosen in getDetailOverridesResId.
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176473_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain the pager and contentAdLayout views, because onCreate looks both
        // up and uses them without null checks.
        setContentView(R.layout.photo_main);
    }
}
