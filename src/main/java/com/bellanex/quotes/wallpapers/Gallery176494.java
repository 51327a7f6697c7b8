/*
 * Displays a gallery of bundled image assets in a swipeable pager and lets the user toggle
 * captions, share the current image, or set it as wallpaper. The asset names come from the
 * Gallery176494_photo_files string array, and the pager adapter, getPhotoPath and getCount all
 * index into that same array. The adapter builds one viewer fragment per position and keeps weak
 * references to them so a caption toggle can reach live fragments, while page-change callbacks
 * sync captions during swipes. Setting a wallpaper goes through a storage-permission check, which
 * may be resumed in onRequestPermissionsResult, and then applyWallpaper. applyWallpaper either
 * exports the asset and launches an attach-data chooser or writes the asset stream to
 * WallpaperManager. A receiver registered in onCreate and removed in onDestroy shows a success
 * toast only for the direct-stream path.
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
import android.view.MenuInflater;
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

public class Gallery176494 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Created in onCreate. updateFragmentState and the caption toggle use it to reach fragments by
     * position.
     */
    PhotoPagerAdapter pagerAdapter;
    /**
     * Its current item is the image that the wallpaper, share and caption actions act on.
     */
    PhotoViewPager pager;
    /**
     * ensureStoragePermission sets this to 2, and that value must equal the case handled in
     * onRequestPermissionsResult, or a grant is passed to super and no wallpaper is applied.
     */
    private int permissionRequestCode; // holds request code as we wait for response from system dialog
    int selectedIndex = -1;
    // when set, the launch intent may carry the index of the photo to show first
    private boolean hasIndexExtra = false;
    /**
     * Evaluated once when the activity object is built. It gates the wallpaper menu entries and
     * the whole body of applyWallpaper.
     */
    private boolean wallpaperAllowed = !DeviceUtils.isWallpaperRestricted();
    /**
     * Initialised to true. When false, createShareIntent returns null and neither menu offers a
     * share entry.
     */
    private boolean shareAllowed = true;
    /**
     * Initialised to true. When false, the captions item is removed from the options menu, and it
     * also sets the initial value of captionsVisible.
     */
    private boolean captionsAllowed = true;
    // Monitor system broadcast intents
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before WallpaperManager.setStream and cleared on IOException or after the
     * receiver shows its toast. Wallpaper changes made through the chooser or by other apps
     * therefore produce no toast here.
     */
    private boolean wallpaperPending = false;
    /**
     * Replaced in onCreate and onRestoreInstanceState from the "CaptionState" key. getItem reads
     * it, so fragments created later start in the current state.
     */
    private boolean captionsVisible = captionsAllowed; // current state for showing/hiding image captions
    /**
     * Fetched in onCreate and handed to every fragment the adapter creates.
     */
    private ImageCache imageCache = null;
    /**
     * Static, so one resolver serves every instance of this activity. It is used only by
     * isParentReachable.
     */
    private static ParentResolver parentResolver = new ParentResolver();


    // export wallpaper asset to pictures folder on device and return uri of saved file
    private Uri exportWallpaper(int photoPosition, boolean forWallpaper) {
        // An empty path from getPhotoPath, meaning an index out of range or a blank entry, makes
        // the method return null before any file work.
        Uri sourceUri = null;
        String photoPath = getPhotoPath(photoPosition);
        if (photoPath != "") {
            sourceUri = Uri.parse(photoPath);
        }
        if (sourceUri == null) {
            return null;
        }

        // The extension keeps its leading dot. For example, a last segment of "sunset.png" gives
        // ".png", and a wallpaper export then becomes wallpaper.png, or wallpaper1.png and so on
        // when earlier exports exist.
        String segmentWithExtension = sourceUri.getLastPathSegment();
        String segment = segmentWithExtension;
        String filename = segment;
        String extension = segmentWithExtension.substring(segmentWithExtension.lastIndexOf("."));
        // For a non-wallpaper export the stem stays the whole last segment as parsed. The "image"
        // and ".jpg" defaults apply only when that segment is empty.
        if (forWallpaper) {
            filename = "wallpaper";
            if (segment == null || "".equals(segment)) {
                extension = ".jpg";
            }
        } else {
            if (segment == null || "".equals(segment)) {
                filename = "image";
                extension = ".jpg";
            }
        }

        File saveDir = null;
        // API 8 and later use the public Pictures directory, and older builds build the same
        // Pictures path under the external storage root. Both cases use the same named subfolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            saveDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Death Quotes Wallpapers");
        } else {
            saveDir = new File(Environment.getExternalStorageDirectory() + File.separator
                              +
                    "Pictures" + File.separator + "Death Quotes Wallpapers");
        }
        // Creates the folder and any missing parents on the first export. Later exports reuse it.
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        String photoSaveDir = null;
        String filePath = null;
        photoSaveDir = saveDir.getAbsolutePath();
        if (photoSaveDir != null) {
            filePath = uniqueFilePath(photoSaveDir, filename, extension);
        }
        Uri targetUri = null;
        File targetFile = null;
        if (filePath != null) {
            targetUri = Uri.parse(filePath);
            if (targetUri != null) {
                targetFile = new File(targetUri.getPath());
            }
        }
        if (targetFile != null) {
            try {
                AssetManager am = getResources().getAssets();
                // AssetManager.openFd throws an IOException for assets stored compressed. Any
                // IOException here is printed, and the method still returns targetUri even though
                // the file may be missing or partial.
                AssetFileDescriptor afd = am.openFd(photoPath);
                copyAssetToFile(afd, targetFile);
                // Use MediaScanner to refresh device with newly-addded file
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return targetUri;
    }

    private static String uniqueFilePath(String saveDir, String fileName, String extension) {
        String normalizedFileName = fileName + extension; // start with unnumbered filename
        File f = new File(saveDir, normalizedFileName);
        // extension startsWith('.');
        // while the file exists, we must create a unique filename; this
        // scheme appends int to fileName stem and returns path
        int i = 0;
        while (f.exists()) {
            i++;
            normalizedFileName = fileName + i + extension;
            f = new File(saveDir, normalizedFileName);
        }
        // Callers parse this string as a Uri and use getPath to get the absolute file path back.
        return "file://" + saveDir + File.separator + normalizedFileName;
    }

    // make sure WRITE_EXTERNAL_STORAGE permission is granted before setting the wallpaper
    private void ensureStoragePermission() {
        // This value is echoed back as requestCode. Changing it requires changing the case label
        // in onRequestPermissionsResult to match.
        permissionRequestCode = 2; // any unused int value
        // check if permission is already granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // already granted, continue on
            applyWallpaper(pager.getCurrentItem());
        } else { // permission not yet granted
            // if rationale explanation needed, display message and open system dialog
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The platform reports that a rationale is needed after an earlier denial. OK
                // continues to the system dialog, and Cancel ends the flow with no wallpaper and
                // no message.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // continue after user taps OK
                                // request must match registration in onRequestPermissionsResult
                                // user must approve in system dialog
                                ActivityCompat.requestPermissions(Gallery176494.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // do nothing; cancel exit without system dialog display
                                break;
                        }
                    }
                };
                // Both buttons share one listener, which tells them apart by the which argument.
                new AlertDialog.Builder(this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener).create().show();
            } else { // no explanation needed; display system dialog
                // The answer arrives later in onRequestPermissionsResult. On a grant,
                // applyWallpaper uses the page that is current at that moment, not the page
                // current when the request was made.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode); // intent request code to match response
            }
        } // else (not granted)
    }

    // sync caption state of the fragment at the given position
    private void updateFragmentState(int position, boolean enableCaptions, boolean animate) {
        // The range check matters for onScrolled's position+1: on the last page that equals
        // getCount and is skipped.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // instantiateItem returns the already-attached fragment for the position or creates
            // one through getItem, and in both cases it refreshes the weak reference in
            // fragmentRefs.
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
                    .instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(enableCaptions, animate);
            }
        }
    }

    /**
     * Streams the asset into targetFile in 8 KB chunks. An IOException is printed and rethrown,
     * and both streams are closed in finally when they were opened.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File targetFile)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            int n = 0;
            // read returns -1 at the end, and only n bytes are written each pass so leftover
            // buffer bytes are never copied. For example, a 20000-byte asset is read as 8192, 8192
            // and then 3616 bytes.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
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

    /**
     * Returns null when sharing is disabled or the position has no image, and both callers check
     * for that before startActivity. Otherwise the ACTION_SEND intent is wrapped in a chooser
     * titled share_using.
     */
    private Intent createShareIntent(int photoPosition) {
        Intent intent = null;
        if (shareAllowed) {
            if (shareAllowed) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String photoPath = getPhotoPath(photoPosition);
                if (photoPath != "") {
                    // The stream URI points at the app's FileAssetProvider followed by the same
                    // relative asset path, so the receiving app reads the bundled image through
                    // that provider rather than an exported copy.
                    intent.putExtra(android.content.Intent.EXTRA_STREAM,
                            Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath));
                } else {
                    intent = null;
                }
            }
        }
        if (intent != null) {
            intent = Intent.createChooser(intent, getString(R.string.share_using));
        }
        return intent;
    }

    /**
     * Maps a pager position to the asset path under this gallery's asset folder. It returns "" for
     * a negative or too-large index or a blank entry, and callers treat "" as "no image". The
     * folder prefix must match the one in PhotoPagerAdapter.getItem.
     */
    private String getPhotoPath(int position) {
        Resources res = getResources();
        String[] photoFiles = res.getStringArray(
                R.array.Gallery176494_photo_files);
        if (position < 0 || position >= photoFiles.length
                || (photoFiles[position] == "")) {
            return "";
        }

        return "Gallery176494/gallery_736234_498785_176494/" + photoFiles[position];
    }

    /**
     * Does nothing unless wallpaper is allowed and the position has an image. On Gingerbread and
     * later, or when WallpaperHelper.useChooser() is true, it uses the export-and-chooser route,
     * and otherwise it writes the asset stream straight to WallpaperManager.
     */
    private void applyWallpaper(int position) {
        if (wallpaperAllowed) {
            final String photoPath = getPhotoPath(position);
            if (photoPath == "") {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
                if (wallpaperAllowed) {
                    String wallpaperPhotoPath = getPhotoPath(position);
                    if (wallpaperPhotoPath != "") {
                        File saveFile = null;
                        // Export the asset to a file, then hand the saved file to the system
                        Uri fileUri = exportWallpaper(position, wallpaperAllowed);
                        saveFile = new File(fileUri.getPath());
                        String saveFilePath = saveFile.getAbsolutePath();
                        String[] projection = new String[]{
                                MediaStore.Images.ImageColumns._ID
                        };

                        // Match on the file path; use query or ContentValues to get Uri
                        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        // Looks up the MediaStore row whose DATA column equals the exported file's
                        // absolute path. The path is bound through the ? placeholder rather than
                        // concatenated into the selection.
                        String selection = MediaStore.Images.ImageColumns.DATA + "=? ";
                        String[] selectionArgs = new String[]{
                                saveFilePath
                        };
                        String orderBy = null;
                        Cursor imageCursor = this.getContentResolver().query(
                                queryUri,
                                projection,
                                selection,
                                selectionArgs,
                                orderBy);

                        Uri attachUri = null;
                        // if match found, use to obtain attachable image uri
                        if (null != imageCursor && imageCursor.moveToFirst()) {
                            int idIndex = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                            String pkey = imageCursor.getInt(idIndex) + "";
                            attachUri = Uri.withAppendedPath(queryUri, pkey);
                        } else {
                            // no existing match; manually add to media store
                            if (saveFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.ImageColumns.DATA, saveFilePath);
                                attachUri = getContentResolver().insert(queryUri, values);
                            }
                        }
                        // The cursor is closed whether or not it matched, after attachUri has been
                        // taken from it.
                        if (imageCursor != null) {
                            imageCursor.close();
                        }

                        if (attachUri != null) {
                            // Launch standard intent for attaching image
                            Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            attachIntent.setDataAndType(attachUri, "image/*");
                            String mimeType = "image/*";
                            attachIntent.putExtra("mimeType", mimeType);
                            // grant read and write access to the attached URI
                            attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(attachIntent,
                                    getString(R.string.set_as_chooser_title));
                            // launch chooser in a new task
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                // Runs only when no activity can handle the chooser. It uses
                                // WallpaperHelper's fallback when one exists, and otherwise sets
                                // the wallpaper from the asset stream.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                } else { // fall back to setting the wallpaper stream directly
                                    try {
                                        try {
                                            if (photoPath != "") {
                                                // Set before setStream so the
                                                // ACTION_WALLPAPER_CHANGED broadcast that follows
                                                // shows the success toast. It is reset below on
                                                // failure so a later unrelated change stays silent.
                                                wallpaperPending = true;
                                                AssetManager am = getResources().getAssets();
                                                InputStream photoData = am.open(photoPath);
                                                WallpaperManager wpm = WallpaperManager
                                                        .getInstance(this);
                                                wpm.setStream(photoData);
                                                getActivityTitleForAnalytics();
                                            }
                                        } catch (IOException e2) {
                                            wallpaperPending = false;
                                            Toast.makeText(this,
                                                    R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } catch (NullPointerException ne) {
                                        // A NullPointerException on this path ends the method
                                        // without any message to the user.
                                        return;
                                    }
                                }
                            } // catch, no launch handler
                        }
                    }
                }
            } else { // set the wallpaper stream directly on pre-Gingerbread devices
                try {
                    if (photoPath != "") {
                        // Same pending-flag handshake with WallpaperSetReceiver as in the fallback
                        // branch above.
                        wallpaperPending = true;
                        AssetManager am = getResources().getAssets();
                        InputStream photoData = am.open(photoPath);
                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                        wpm.setStream(photoData);
                        getActivityTitleForAnalytics();
                        return;
                    }
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Also used as the toolbar title in onCreate.
        return getString(R.string.Gallery176494_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Converts the two unpinned detail styles to their pinned counterparts and returns any
        // other style id from super unchanged; for example, UnpinnedNoImage becomes PinnedNoImage.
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
        // Supplies the class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on group id, not item id, because both entries added in onCreateContextMenu use
     * item id 0. Group 1 is wallpaper and group 3 is share, group 2 is consumed with no action,
     * and other groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = true;
        int currentIndex = pager.getCurrentItem();
        if (currentIndex != -1) {
            switch (item.getGroupId()) {
                case 2:
                    break;
                case 1:
                    if (wallpaperAllowed) {
                        // Goes through the permission check, which calls applyWallpaper either at
                        // once or after the user grants access.
                        ensureStoragePermission();
                    }
                    break;
                case 3:
                    if (shareAllowed) {
                        Intent intent = createShareIntent(currentIndex);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    retVal = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    /**
     * Receives every ACTION_WALLPAPER_CHANGED while registered, including changes made by other
     * apps. It shows the toast only when this activity's direct-stream path set wallpaperPending.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176494_activity_title);
        // Set captions using saved instance state
        captionsVisible = (savedInstanceState == null) ? captionsAllowed
                : savedInstanceState.getBoolean("CaptionState", true);
        imageCache = ImageCache.getInstance(this);
        // Registration here is balanced by unregisterReceiver in onDestroy. Unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);
        pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = findViewById(R.id.pager);
        // 16dp margin between pages
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                .getDisplayMetrics());
        this.pager.setPageMargin(margin);
        this.pager.setAdapter(pagerAdapter);
        this.pager.setOnPageChangeListener(this); // Registering listener

        // jump to the photo index passed in the launch intent
        if (hasIndexExtra) {
            int index = -1;
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                // Passing false jumps straight to the page without a scroll animation.
                this.pager.setCurrentItem(index, false);
            }
        }
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same load into the same layout.
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // keep captions of the current and the next page in sync
        updateFragmentState(position, captionsVisible, false);
        // Mid-swipe, both position and position+1 are on screen, so both are synced without
        // animation. updateFragmentState skips position+1 when it is past the last page.
        updateFragmentState(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the pager's activeView field before syncing the newly selected page.
        pager.activeView = null;
        // sync captions state of the selected page
        updateFragmentState(position, captionsVisible, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperAllowed) {
            // Group ids 1 and 3 are what onContextItemSelected switches on, so they must change
            // together.
            menu.add(1, 0, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareAllowed) {
            menu.add(3, 0, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Entries are removed from the inflated menu according to the flags, so
            // onOptionsItemSelected only sees items that were offered.
            if (!captionsAllowed) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareAllowed) {
            // Added in code with R.id.share, the id that onOptionsItemSelected handles, and pinned
            // as an always-visible action with a share icon.
            MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.captions:
                // Attach to activity since user change should be retained when browsing further
                captionsVisible = !captionsVisible;
                int currentIndex = pager.getCurrentItem();
                // Using a limited number of fragments, so update state for all cached fragments
                updateFragmentState(currentIndex, captionsVisible, true);
                // Look for the rest of cached fragments
                final int size = pagerAdapter.getCount();
                // Checks every position for a weak reference. Entries cleared by destroyItem or
                // collected by the garbage collector give null and are skipped.
                for (int i = 0; i < size; i++) {
                    Fragment cached = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        cached = ref.get();
                    }
                    PhotoViewerFragment f = (PhotoViewerFragment) cached;
                    if (i != currentIndex && null != f) { // listener will handle currentItem
                        f.setCaptionsVisible(captionsVisible, false);
                    }
                }
                break;
            case R.id.set_as_wallpaper: {
                ensureStoragePermission();
            }
            break;
            case R.id.share:
                Intent intent = createShareIntent(pager.getCurrentItem());
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // grantResults can be empty when the request is interrupted. That case, and a
                // denial, end the flow silently.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyWallpaper(pager.getCurrentItem()); // permission granted
                }
                break;
            default:
                // Any other request code is passed to super unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Runs after onCreate when there is saved state and rereads the same key, again
            // defaulting to true.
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
            // Writes the key that onCreate and onRestoreInstanceState read back.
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
        // The pager and contentAdLayout ids looked up in onCreate must exist in this layout.
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static resolver with the "material" argument.
        return parentResolver.isParentReachable(this, "material");
    }

    /**
     * Builds a PhotoViewerFragment for each position on demand, and FragmentStatePagerAdapter
     * destroys and saves fragments that move off screen. fragmentRefs maps positions to the
     * fragments currently instantiated so the activity can reach them directly.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Map of cached fragments, allowing for direct access
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            // Store manual, weak references to fragments
            fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        }

        /**
         * Clears the weak reference but keeps the map entry, which the next instantiateItem for
         * that position replaces.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> r = fragmentRefs.get(position);
            if (r != null) {
                r.clear();
            }
        }

        @Override
        public final int getCount() {
            // Re-reads the same array as getPhotoPath and getItem, so the page count matches the
            // number of asset paths.
            return getResources().getStringArray(
                    R.array.Gallery176494_photo_files).length;
        }

        @Override
        public final Fragment getItem(final int position) {
            // Captures the caption state and shared cache at creation time. Later toggles reach
            // this fragment through fragmentRefs or updateFragmentState.
            boolean visible = Gallery176494.this.captionsVisible;
            ImageCache cache = Gallery176494.this.imageCache;
            Resources res = Gallery176494.this.getResources();
            if (null == res) {
                return null;
            }
            String[] photoFiles = res.getStringArray(
                    R.array.Gallery176494_photo_files);
            String[] photoTitles = res.getStringArray(
                    R.array.Gallery176494_photo_titles);
            String[] photoCaptions = res.getStringArray(
                    R.array.Gallery176494_photo_captions);
            if (null == photoFiles || null == photoTitles || null == photoCaptions) {
                return null;
            }
            // Titles and captions are indexed by the same position, so those arrays need at least
            // as many entries as the file array. The folder prefix must match getPhotoPath.
            return PhotoViewerFragment.newInstance("Gallery176494/gallery_736234_498785_176494/" +
                    photoFiles[position], photoTitles[position], photoCaptions[position], visible, cache);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment f = (PhotoViewerFragment) obj;
                WeakReference<Fragment> r = fragmentRefs.get(position);
                if (r != null) {
                    r.clear();
                }
                // Replaced on every call, so the map always points at the fragment instance the
                // pager currently uses for that position.
                fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }
            return obj;
        }
    }

}
