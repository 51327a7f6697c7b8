/*
 * Shows bundled asset photos in a swipeable pager and lets the user toggle captions, share the
 * current photo, or set it as wallpaper. The activity owns a PhotoPagerAdapter and reaches its
 * live fragments through weak references to push caption changes, while the captionsVisible flag
 * is also read by the adapter so newly built pages start in the same state. A wallpaper request
 * goes through checkStoragePermission, then setAsWallpaper, which copies the asset to public
 * pictures storage, finds or adds a MediaStore row and opens an attach-data chooser, falling back
 * to WallpaperManager. A receiver registered in onCreate and unregistered in onDestroy shows a
 * success toast only while wallpaperSetPending is set.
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery176569 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one resolver serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static final AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    int selectedIndex = -1;
    /**
     * When true, onCreate moves the pager to the page given by the "index_position" extra; as set
     * here it stays false, so the pager opens at its first page.
     */
    private boolean openAtIndex = false;
    /**
     * Computed once when the activity is constructed; it gates the wallpaper context menu entry,
     * the options menu item, and both branches of setAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    private boolean shareEnabled = true;
    /**
     * Gives the caption state when there is no saved state, and when false the captions item is
     * removed from the options menu.
     */
    private boolean captionsEnabledByDefault = true;
    // Permission Request Code
    private int storagePermissionRequestCode;

    // Wallpaper Set Receiver
    private final BroadcastReceiver wallpaperSetReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call and cleared on IOException
     * or by the receiver, so the success toast appears only for changes this activity made
     * directly, not for ones made through the chooser.
     */
    private boolean wallpaperSetPending = false;

    // Captions support
    private boolean captionsVisible = captionsEnabledByDefault;
    /**
     * Obtained in onCreate and handed to every PhotoViewerFragment the adapter creates.
     */
    private ImageCache imageCache = null;

    @Override
    public void onPageScrollStateChanged(int state) {
        // Nothing to do when the scroll state changes
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While a swipe is in progress both visible pages, position and position + 1, get the
        // current caption state without animation; on the last page position + 1 equals getCount
        // and updateFragmentCaptions skips it, e.g. with 5 photos at position 4 the call for 5
        // does nothing.
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the pager's activeView when a new page settles, then applies the caption state to
        // the newly selected page.
        viewPager.activeView = null;
        updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    protected int getDetailOverridesResId() {
        // Map the unpinned detail styles to their pinned variants
        final int overrideResId = super.getDetailOverridesResId();

        int generatedDetailOverridesResId = overrideResId;
        // Only the two unpinned detail styles are swapped for their pinned variants; any other
        // style id is returned unchanged.
        if (overrideResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            generatedDetailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overrideResId == R.style.DetailOverrides_UnpinnedNoImage) {
            generatedDetailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return generatedDetailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // This activity does not handle a custom Window Color
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176569_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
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
        // The group ids below match those given to menu.add in onCreateContextMenu: 1 is wallpaper
        // and 3 is share.
        final int currentItem = viewPager.getCurrentItem();
        if (currentItem != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    break;
                case 2:
                    // Group 2 is consumed with no action so it does not reach the superclass.
                    break;
                case 3:
                    if (shareEnabled) {
                        // createShareIntent returns null when sharing is off or the index has no
                        // asset path, in which case nothing is started.
                        final Intent intent = createShareIntent(currentItem);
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

        // The title and analytics title both come from the same string resource.
        setToolbarTitle(R.string.Gallery176569_activity_title);

        // Restore captions state
        captionsVisible =
                (savedInstanceState != null) ?
                        savedInstanceState.getBoolean("CaptionState", true) :
                        captionsEnabledByDefault;

        // Must be set before the adapter is attached, because getItem passes it to each fragment
        // it builds.
        imageCache = ImageCache.getInstance(this);

        // Every system wallpaper change is received, but WallpaperSetReceiver reacts only while
        // wallpaperSetPending is true; the registration is undone in onDestroy.
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperSetReceiver, intentFilter);
        // Created after captionsVisible is restored above, so the first fragments it builds
        // already show or hide captions correctly.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // Converts a 16dp gap between pages to pixels, e.g. 32 px on a screen with density 2.0.
        viewPager
                .setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                        .getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        if (openAtIndex) {
            final Bundle bundle = getIntent().getExtras();
            int position = -1;
            if (bundle != null) {
                position = bundle.getInt("index_position", -1);
            }
            // -1 means the extra was absent or the intent had no extras, and the pager then stays
            // on its first page; false skips the scroll animation.
            if (position != -1) {
                viewPager.setCurrentItem(position, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Entries are added only for enabled features, using the group ids that
        // onContextItemSelected switches on.
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items for disabled features are removed after inflation; share is added in code with the
        // R.id.share id that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            final MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Shows share as a toolbar action with its own icon instead of leaving it in the
                // overflow.
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the same content ad into the same layout as onCreate does.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperSetReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                // Goes through the permission check, which sets the wallpaper at once if storage
                // access is already granted.
                checkStoragePermission();
                return true;

            case R.id.share:
                final Intent intent = createShareIntent(viewPager.getCurrentItem());
                if (intent != null) {
                    startActivity(intent);
                }
                return true;

            case R.id.captions:
                // Toggle visibility of captions
                captionsVisible = !captionsVisible;
                // The visible page is updated with animation; the others are switched without it
                // below.
                final int currentItem = viewPager.getCurrentItem();
                updateFragmentCaptions(currentItem, captionsVisible, true);

                // Toggle captions for all other stashed fragments
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // fragmentRefs holds entries only for pages that have been instantiated, and
                    // the weakly held fragments may already be collected or cleared by
                    // destroyItem, so each lookup can yield null and is skipped.
                    Fragment stashed = null;
                    final WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        stashed = ref.get();
                    }
                    final PhotoViewerFragment fragment = (PhotoViewerFragment)stashed;
                    // The current page is skipped because it was already updated with animation
                    // above.
                    if (i != currentItem && (fragment != null)) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 2 is the value checkStoragePermission uses for the storage request.
            case 2:
                // grantResults is empty when the request was interrupted; only a grant sets the
                // wallpaper for the page now showing, and a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the caption flag written in onSaveInstanceState, defaulting to visible when
            // the key is absent.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        // Always call the superclass so it can restore the view hierarchy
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
            // Stored under "CaptionState", the key read back in both onCreate and
            // onRestoreInstanceState.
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
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Sets the current page as wallpaper at once when WRITE_EXTERNAL_STORAGE is already granted;
     * otherwise it either shows an explanation dialog or asks directly, and the outcome returns in
     * onRequestPermissionsResult under code 2.
     */
    private void checkStoragePermission() {
        storagePermissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager
                .PERMISSION_GRANTED) {
            // True when the user has previously denied the permission without choosing not to be
            // asked again, so an explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // Explain to the user why storage access is needed
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the OK button starts the permission request; Cancel just
                            // dismisses the dialog and nothing else happens.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176569.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                  storagePermissionRequestCode);
                                break;
                        }
                    }
                };
                (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create()
                        .show();
                // Returns without setting the wallpaper; that happens later only if the permission
                // is granted.
                return;
            }

            // Request the permission without an explanation
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);

            return;
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Builds an image/jpeg ACTION_SEND intent whose stream is a content URI made of the
     * FileAssetProvider authority followed by the asset path, then wraps it in a chooser. It
     * returns null when sharing is off or the index has no asset.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;
        if (shareEnabled) {
            if (shareEnabled) {
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("image/jpeg");

                //Share file URI
                final String assetPath = getPhotoAssetPath(position);
                // getPhotoAssetPath returns "" for an index out of range, which leaves no URI and
                // makes the result null.
                final Uri assetUri =
                        (assetPath != "") ? Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath) : null;
                if (assetUri != null) {
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, assetUri);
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

    private void updateFragmentCaptions(final int position, final boolean show, boolean animate) {
        // Out-of-range positions are ignored, e.g. -1 or getCount.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // instantiateItem returns the existing fragment for the page or creates one through
            // getItem, and in either case refreshes its weak reference in fragmentRefs.
            final PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(show, animate);
            }
        }
    }

    /**
     * Copies an asset descriptor's bytes into a file through buffered streams in 8 KiB chunks. Any
     * IOException is printed and rethrown so the caller sees the failure.
     */
    private static void copyStream(AssetFileDescriptor inputAFD, File tofile) throws IOException {
        InputStream input = null;
        OutputStream output = null;

        try {
            byte[] buffer = new byte[8192];

            input = new BufferedInputStream(inputAFD.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(tofile));

            // read returns -1 at end of stream; each chunk is written only up to the count
            // actually read.
            for (int read = 0; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            input.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing happens again here so the streams are closed even when the copy threw
            // partway.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private Uri copyPhotoToStorage(int position, boolean isWallpaper) {
        final String assetPath = getPhotoAssetPath(position);
        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String assetFileName = assetUri.getLastPathSegment();
                // The extension is taken from the last dot, e.g. "sunset.png" gives ".png".
                String assetFileExtension = assetFileName.substring(assetFileName.lastIndexOf("."));

                // Deal with filenames to use for exported files
                String fileBaseName, fileExtension;
                String fileExtensionDefault = ".jpg";
                // Wallpaper copies are named "wallpaper" plus the asset's extension, e.g.
                // wallpaper.png, while other copies use the full asset file name as the base.
                if (isWallpaper) {
                    if ((assetFileName != null) && (!"".equals(assetFileName))) {
                        fileExtension = assetFileName.substring(assetFileName.lastIndexOf("."));
                    } else {
                        fileExtension = fileExtensionDefault;
                    }
                    fileBaseName = "wallpaper";
                } else {
                    fileBaseName = assetFileName;
                    fileExtension = assetFileExtension;
                    if ((assetFileName == null) || ("".equals(assetFileName))) {
                        fileBaseName = "image";
                        fileExtension = fileExtensionDefault;
                    }
                }

                // Locate destination directory
                File picturesDir;
                // From API 8 the platform supplies the public Pictures directory; older versions
                // build the same path from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                         File.separator + "Death Quotes Wallpapers");
                } else {
                    picturesDir = new File(
                            Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +
                            "Death Quotes Wallpapers");
                }
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }

                // Locate the destination file
                String destFileUri = picturesDir.getAbsolutePath();
                if (destFileUri != null) {
                    destFileUri = uniqueFilePath(destFileUri, fileBaseName, fileExtension);
                }

                Uri copyUri = null;
                File outFile = null;
                if (destFileUri != null) {
                    copyUri = Uri.parse(destFileUri);
                    if (copyUri != null) {
                        outFile = new File(copyUri.getPath());
                    }
                }

                if (outFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws and the copy is skipped with the exception printed.
                        copyStream(getResources().getAssets().openFd(assetPath), outFile);

                        // Let the media scanner pick up the new file
                        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copyUri);
                        // Broadcasting the new file's URI lets the media scanner index it so
                        // gallery apps can see it.
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return copyUri;
            }
        }

        return null;
    }

    /**
     * Maps a pager index to its asset path by prefixing the gallery folder, e.g. with photos
     * {"a.jpg", "b.jpg"} index 1 gives the folder path plus "b.jpg", while index 2 or -1 gives "".
     */
    private String getPhotoAssetPath(int index) {
        final String[] photos = getResources().getStringArray(R.array.Gallery176569_photo_files);
        return (index >= 0 && index < photos.length && photos[index] != "") ?
                "Gallery176569/gallery_736234_498785_176569/" + photos[index] :
                "";
    }

    private static String uniqueFilePath(String dirPath, String baseName, String fileExtension) {
        // Tries the plain name first, then appends 1, 2 and so on, e.g. with wallpaper.jpg and
        // wallpaper1.jpg present it picks wallpaper2.jpg.
        String newFileName = baseName + fileExtension;

        File file = new File(dirPath, newFileName);
        int count = 0;
        while (file.exists()) {
            count++;
            newFileName = (baseName + count + fileExtension);
            file = new File(dirPath, newFileName);
        }

        return "file://" + dirPath + File.separator + newFileName;
    }

    /**
     * On API 9 and above, or when WallpaperHelper asks for the chooser, the photo is copied to
     * storage and offered to other apps through an attach-data chooser. Otherwise it is written
     * straight to the system wallpaper from the asset stream.
     */
    private void setAsWallpaper(int position) {
        // Use the chooser based implementation for 2.3 and above
        if (wallpaperEnabled && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser())) {
            if (wallpaperEnabled) {
                final String assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    // Find an existing media entry for this file
                    final Uri copyUri = copyPhotoToStorage(position, wallpaperEnabled);
                    final File copyFile = new File(copyUri.getPath());
                    final String copyFilePath = copyFile.getAbsolutePath();

                    Cursor cursor =
                            getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore
                                                               .Images.ImageColumns._ID},
                                                       MediaStore.Images.Media.DATA + "=? ",
                                                       new String[] {copyFilePath},
                                                       null);
                    Uri uri;
                    // Reuses an existing MediaStore row for the same file path, e.g. _ID 42 gives
                    // the external images URI ending in /42; otherwise a new row is inserted when
                    // the copy exists, and with neither the method ends with no action.
                    if (cursor != null && cursor.moveToFirst()) {
                        final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (copyFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, copyFilePath);
                        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        uri = null;
                    }
                    // Closed on every branch once the id has been read.
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // When no app can handle the chooser, WallpaperHelper's fallback is
                            // tried first, and only without one is the wallpaper set directly.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(this);
                                return;
                            }

                            // No chooser available, set the wallpaper directly
                            try {
                                if (assetPath != "") {
                                    try {
                                        // Set before setStream so the ACTION_WALLPAPER_CHANGED
                                        // broadcast that follows finds it true and shows the
                                        // success toast.
                                        wallpaperSetPending = true;
                                        final InputStream inputStream = getResources().getAssets().open(assetPath);
                                        final WallpaperManager wpm = WallpaperManager.getInstance(this);
                                        wpm.setStream(inputStream);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e2) {
                                        // Cleared on failure so a later wallpaper change made
                                        // elsewhere does not show a success toast.
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e2) {
                                // Ignored
                            }
                        }
                    }
                }
            }
            // Use old implementation for pre 2.3 devices
        } else {
            // Set the currently viewed image as wallpaper
            final String assetPath = wallpaperEnabled ? getPhotoAssetPath(position) : "";
            // This branch runs when wallpaper setting is disabled or the chooser path does not
            // apply; when disabled the path is "" and nothing happens.
            if (assetPath != "") {
                try {
                    wallpaperSetPending = true;
                    final InputStream inputStream = getResources().getAssets().open(assetPath);
                    final WallpaperManager wpm = WallpaperManager.getInstance(this);
                    wpm.setStream(inputStream);
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Inner class, so it reads and clears the activity's wallpaperSetPending flag directly.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Toasts once per direct set and then clears the flag, so later changes made elsewhere
            // stay silent.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Builds a PhotoViewerFragment per photo and records each live fragment under its position in
     * fragmentRefs so the activity can update captions without creating pages.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        // This holds references to the fragments being displayed by the ViewPager
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry stays but its reference is cleared, so lookups for this position yield
            // null until the page is instantiated again.
            super.destroyItem(container, position, object);

            // Clear the stashed reference to the fragment
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        /**
         * Re-read from the photo array on each call, the same array getPhotoAssetPath indexes, so
         * page positions and asset indices agree.
         */
        @Override
        public int getCount() {
            // Return the count of items in the gallery
            return getResources().getStringArray(R.array.Gallery176569_photo_files).length;
        }

        /**
         * Creates the page from three parallel resource arrays indexed by position; the titles and
         * captions arrays need at least as many entries as photos. The current captionsVisible
         * value is passed so new pages match the toggle.
         */
        @Override
        public Fragment getItem(int position) {
            // Get the photos to be displayed in this activity
            final Resources res = getResources();
            if (res != null) {
                final String[] photos = res.getStringArray(R.array.Gallery176569_photo_files);
                final String[] titles = res.getStringArray(R.array.Gallery176569_photo_titles);
                final String[] captions = res.getStringArray(R.array.Gallery176569_photo_captions);
                if (photos != null && titles != null && captions != null) {
                    // Create the viewer fragment for this position
                    return PhotoViewerFragment.newInstance(
                            "Gallery176569/gallery_736234_498785_176569/" + photos[position], titles[position],
                                         captions[position], captionsVisible, imageCache);
                }
            }

            // Return null if photos or titles are not available
            return null;
        }

        /**
         * Returns the fragment the superclass restored or created, replacing any earlier weak
         * reference for this position with one to it; the cast expects every page to be a
         * PhotoViewerFragment.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            if (fragment != null) {
                final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)fragment;

                // Clear any previously stashed reference
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                // The old reference is cleared before being replaced so nothing else holding it
                // keeps pointing at a stale fragment.
                if (ref != null) {
                    ref.clear();
                }
                // Stash a weak reference to the fragment
                ref = fragmentRefs.put(position, new WeakReference<Fragment>(photoViewerFragment));
            }

            return fragment;
        }

    }
}
