/*
 * Shows a swipeable gallery of photos stored as app assets, with one pager page per entry in the
 * Gallery176495_photo_files string array, plus menus to toggle captions, share a photo, or set it
 * as wallpaper. Setting a wallpaper first checks the storage-write permission under request code
 * 2. On older builds it then streams the asset straight into WallpaperManager; otherwise it copies
 * the asset into the public Pictures folder, finds or inserts a MediaStore row for the copy, and
 * offers it through an ATTACH_DATA chooser. Caption visibility is one activity-wide flag that is
 * saved under "CaptionState" and pushed to the page fragments on scroll, selection and toggle.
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

public class Gallery176495 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    int selectedIndex = -1;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager photoPager;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra; with this false
     * initializer and no other assignment in the class, the pager starts at page 0.
     */
    private boolean useIndexExtra = false;
    /**
     * Computed once at construction and never changed afterwards; it hides the wallpaper menu
     * entries and makes setPhotoAsWallpaper return immediately.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    private boolean shareEnabled = true;
    private boolean captionsAvailable = true;
    /**
     * Set to 2 just before a permission request; onRequestPermissionsResult matches the same
     * value, written there as the literal 2.
     */
    private int storagePermissionRequestCode;
    /**
     * Kept final so the same instance registered in onCreate is the one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call, and cleared when that call
     * fails or when the receiver reports the change, so the success toast appears at most once per
     * direct set.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Field initializers run in textual order, so this reads captionsAvailable after it has
     * already been set to true; onCreate and onRestoreInstanceState may overwrite it from saved
     * state.
     */
    private boolean captionsVisible = this.captionsAvailable;
    /**
     * Static, so every instance of this activity shares one resolver.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * Filled in onCreate and passed to every fragment created in getItem, so all pages share one
     * cache.
     */
    private ImageCache imageCache = null;

    private Uri exportPhotoToPictures(int index, boolean setAsWallpaper) {
        String assetPath = getPhotoAssetPath(index);
        Uri targetUri = null;
        File targetFile = null;
        // The asset path is parsed as a Uri only so that getLastPathSegment can yield the bare
        // file name.
        if (assetPath != "" && (targetUri = Uri.parse(assetPath)) != null) {
            String fileName = targetUri.getLastPathSegment();
            // The extension keeps its leading dot, so "a.jpg" gives ".jpg", and buildUniqueFileUrl
            // appends it unchanged.
            String fileExtension = fileName.substring(fileName.lastIndexOf("."));
            if (setAsWallpaper) {
                if (fileName == null || "".equals(fileName)) {
                    fileName = "wallpaper";
                    fileExtension = ".jpg";
                } else {
                    fileExtension = fileName.substring(fileName.lastIndexOf("."));
                    fileName = "wallpaper";
                }
            } else if (fileName == null || "".equals(fileName)) {
                fileName = "image";
                fileExtension = ".jpg";
            }
            File dir = null;
            // getExternalStoragePublicDirectory exists from FROYO (API 8) onward; older builds
            // assemble the same Pictures path by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
            } else {
                dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String targetPath = dir.getAbsolutePath();
            if (targetPath != null) {
                targetPath = buildUniqueFileUrl(targetPath, fileName, fileExtension);
            }
            if (targetPath != null) {
                targetUri = Uri.parse(targetPath);
                if (targetUri != null) {
                    targetFile = new File(targetUri.getPath());
                }
            } else {
                targetUri = null;
            }
            if (targetFile != null) {
                try {
                    // AssetManager.openFd works only for assets stored uncompressed in the
                    // package; otherwise it throws an IOException, which the catch below absorbs.
                    copyStream(getResources().getAssets().openFd(assetPath), targetFile);
                    // Asks the media scanner to index the new file, so that gallery apps and the
                    // MediaStore query in setPhotoAsWallpaper can see it.
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", targetUri));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return targetUri;
        } else {
            return null;
        }
    }

    private static String buildUniqueFileUrl(String directory, String fileName, String extension) {
        String fileUrl = "file://";
        String name = fileName + extension;
        File file = new File(directory, name);
        int index = 0;
        // Append a counter until the name is not taken yet
        while(file.exists()) {
            index++;
            name = fileName + index + extension;
            file = new File(directory, name);
        }

        return fileUrl + directory + File.separator + name;
    }

    /**
     * Handles three cases. If the permission is already granted, it sets the current page as
     * wallpaper at once. If a rationale should be shown, it opens a dialog whose OK button
     * requests the permission. Otherwise it requests the permission directly. In both request
     * cases the outcome arrives later in onRequestPermissionsResult with code 2, which then
     * performs the set.
     */
    private void requestStorageThenSetWallpaper() {
        storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button requests the permission; Cancel falls through
                        // to default and does nothing, so no wallpaper is set.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176495.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, storagePermissionRequestCode);
                                break;

                            default:
                                break;
                        }
                    }
                };
                (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            // Uses the page showing at the moment of the call, not a page captured when the menu
            // was opened.
            setPhotoAsWallpaper(photoPager.getCurrentItem());
        }
    }

    /**
     * Positions outside 0..count-1 are ignored, which covers position + 1 on the last page.
     * instantiateItem returns the existing fragment for the position, or builds one through
     * getItem, and in both cases records it in fragmentRefs.
     */
    private void updateFragmentCaptions(int position, boolean shown, boolean animate) {
        if(position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, position);
            if(fragment != null) {
                fragment.setCaptionsVisible(shown, animate);
            }
        }
    }

    /**
     * Copies the asset descriptor's content into outputFile in 8 KB chunks. Both streams are
     * closed in the finally block, and every IOException is logged and then rethrown to the
     * caller.
     */
    private static void copyStream(AssetFileDescriptor inputFd, File outputFile) throws IOException {
        BufferedInputStream bufferedInput = null;
        BufferedOutputStream bufferedOutput = null;
        try {
            byte[] buffer = new byte[8192];

            bufferedInput = new BufferedInputStream(inputFd.createInputStream());
            bufferedOutput = new BufferedOutputStream(new FileOutputStream(outputFile));

            int bytesRead;
            // read returns -1 at end of stream, and each write sends only bytesRead bytes. For a
            // 10000-byte asset, the first pass writes 8192 bytes and the second writes 1808, so
            // stale bytes left in the buffer are never written.
            while ((bytesRead = bufferedInput.read(buffer)) != -1) {
                bufferedOutput.write(buffer, 0, bytesRead);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (bufferedInput != null) {
                    bufferedInput.close();
                }
                if (bufferedOutput != null) {
                    bufferedOutput.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Returns null when sharing is off or the position has no asset. Otherwise it returns a
     * chooser around a SEND intent whose stream is a content URI made of the FileAssetProvider
     * authority followed by the asset path. The MIME type is declared as image/jpeg for every
     * photo.
     */
    private Intent createShareIntent(int position) {
        if (!this.shareEnabled) {
            return null;
        } else {
            Intent shareIntent = null;
            if (this.shareEnabled) {
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("image/jpeg");
                String assetPath = this.getPhotoAssetPath(position);
                if (assetPath != "") {
                    shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath));
                } else {
                    shareIntent = null;
                }
            }

            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
            }

            return shareIntent;
        }
    }

    /**
     * Maps a pager position to its asset path, for example "a.jpg" at index 0 becomes
     * "Gallery176495/gallery_736234_498785_176495/a.jpg". Out-of-range positions return "", and
     * callers compare the result against "".
     */
    private String getPhotoAssetPath(int position) {
        String[] filenames = this.getResources().getStringArray(R.array.Gallery176495_photo_files);
        if (position >= 0 && position < filenames.length && filenames[position] != "") {
            return "Gallery176495/gallery_736234_498785_176495/" + filenames[position];
        } else {
            return "";
        }
    }

    /**
     * Takes one of two routes. Below GINGERBREAD, when WallpaperHelper offers no chooser, the
     * asset is streamed straight into WallpaperManager. Otherwise the photo is exported, resolved
     * to a MediaStore content Uri, and offered through an ATTACH_DATA chooser. If no activity can
     * handle the chooser, it uses the WallpaperHelper fallback or the direct stream.
     */
    private void setPhotoAsWallpaper(int position) {
        if (!this.wallpaperEnabled) {
            return;
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser()) {
                // No chooser available: set the wallpaper directly from the asset
                String sourcePath = this.getPhotoAssetPath(position);
                if (sourcePath != "") {
                    try {
                        this.wallpaperSetPending = true;
                        // WallpaperManager.setStream decodes the stream itself; success is
                        // reported later by the WALLPAPER_CHANGED receiver because
                        // wallpaperSetPending is now true.
                        InputStream input = this.getResources().getAssets().open(sourcePath);
                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                        wpm.setStream(input);
                        getActivityTitleForAnalytics();
                    } catch (IOException ex) {
                        this.wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (this.wallpaperEnabled) {
                String sourcePath = this.getPhotoAssetPath(position);
                if (sourcePath != "") {
                    // wallpaperEnabled is true on this path, so the exported copy is named
                    // "wallpaper" plus a counter and the original extension.
                    Uri newImageUri = this.exportPhotoToPictures(position, this.wallpaperEnabled);
                    Uri imageWallpaperUri = null;
                    File imageFile = new File (newImageUri.getPath());
                    String filePath = imageFile.getAbsolutePath();
                    // The MediaStore _data column holds a file's path, so this looks up an
                    // existing row for the copy in order to reuse its id.
                    Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{filePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex("_id");
                        int imageId = cursor.getInt(columnIndex);
                        // Builds the row's content Uri by appending the numeric id to the external
                        // images table Uri.
                        imageWallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    } else if (imageFile.exists()) {
                        ContentValues wallpaperImageValues = new ContentValues();
                        wallpaperImageValues.put("_data", filePath);
                        imageWallpaperUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, wallpaperImageValues);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    // If no row was found or inserted, the method ends without setting a
                    // wallpaper.
                    if (imageWallpaperUri != null) {
                        Intent setWallpaperIntent = new Intent("android.intent.action.ATTACH_DATA");
                        setWallpaperIntent.setDataAndType(imageWallpaperUri, "image/*");
                        setWallpaperIntent.putExtra("mimeType", "image/*");
                        // Both grants are for the receiving app.
                        setWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent startWallpaperIntent = Intent.createChooser(setWallpaperIntent, this.getString(R.string.set_as_chooser_title));
                        // The chooser is started with NEW_TASK.
                        startWallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();

                        try {
                            // ActivityNotFoundException means no activity accepted the intent; the
                            // code then tries the helper fallback, or streams the asset directly.
                            startActivity(startWallpaperIntent);
                        } catch (ActivityNotFoundException ex) {
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(this);
                            } else {
                                // No activity can take the image: set the wallpaper directly
                                try {
                                    if (sourcePath != "") {
                                        try {
                                            this.wallpaperSetPending = true;
                                            InputStream input = this.getResources().getAssets().open(sourcePath);
                                            WallpaperManager wpm = WallpaperManager.getInstance(this);
                                            wpm.setStream(input);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ex2) {
                                            this.wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ex2) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        // During a drag both the page at position and the next page can be on screen, so both get
        // the current caption state without animation.
        this.updateFragmentCaptions(position, this.captionsVisible, false);
        this.updateFragmentCaptions(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's activeView before refreshing the caption on the page at position.
        this.photoPager.activeView = null;
        this.updateFragmentCaptions(position, this.captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * Returns the gallery's title string resource.
     */
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery176495_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts and passes every other
     * style id through unchanged.
     */
    protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }

        return result;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array resource.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        // Delegates to the shared static resolver with the "material" key.
        return parentResolver.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group ids match those added in onCreateContextMenu: 1 sets the wallpaper through the
     * permission check and 3 shares. Group 2 is consumed without any action. Other groups go to
     * the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean isResolved = true;
        // This local shadows the selectedIndex field; it is read fresh from the pager.
        int selectedIndex = this.photoPager.getCurrentItem();

        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        requestStorageThenSetWallpaper();
                    }
                    break;
                case 2:
                    break;
                case 3:
                   if (this.shareEnabled) {
                        Intent shareIntent = this.createShareIntent(selectedIndex);
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    isResolved = super.onContextItemSelected(item);
                    break;
            }
        } else {
            isResolved = super.onContextItemSelected(item);
        }

        return isResolved;
    }

    /**
     * Restores caption state before the adapter is created, so that fragments built in getItem
     * receive the restored flag. It registers the wallpaper receiver, which onDestroy unregisters,
     * wires the pager with a 16 dp page margin, and loads the content ad.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176495_activity_title);

        if(savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        this.imageCache = ImageCache.getInstance(this);
        IntentFilter wallpaperChangeFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        this.registerReceiver(this.wallpaperChangeReceiver, wallpaperChangeFilter);
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.photoPager = this.findViewById(R.id.pager);
        // Converts 16 dp to pixels using the display density, and the (int) cast truncates; at
        // density 1.5 the margin is 24 px.
        this.photoPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics()));
        this.photoPager.setAdapter(this.pagerAdapter);
        this.photoPager.setOnPageChangeListener(this);
        int targetIndex = -1;
        if(useIndexExtra) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                // A missing extra yields -1, which leaves the pager on its first page.
                targetIndex = extras.getInt("index_position", -1);
            }
            if(targetIndex != -1) {
                this.photoPager.setCurrentItem(targetIndex, false);
            }
        }

        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        // The same ad load is repeated in onDelayedAdLoad.
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    /**
     * Adds the wallpaper entry as group 1 and the share entry as group 3, each only when its flag
     * allows; onContextItemSelected dispatches on these group ids.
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

    /**
     * Inflates the menu, removes the caption and wallpaper items when their flags are off, and
     * adds a share action with id R.id.share, which onOptionsItemSelected handles.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!this.captionsAvailable) {
                menu.removeItem(R.id.captions);
            }

            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (this.shareEnabled) {
            MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareMenuItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps the share action in the toolbar.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);

    }

    /**
     * Unregisters the receiver that onCreate registered.
     */
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperChangeReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Toggles captions for every live page. The current page is updated through the
            // adapter, passing true for animate; the others are updated through cached weak
            // references so that no new fragments are created.
            case R.id.captions: {
                this.captionsVisible = !this.captionsVisible;

            int index = this.photoPager.getCurrentItem();
            this.updateFragmentCaptions(index, this.captionsVisible, true);

            for (int i = 0; i < this.pagerAdapter.getCount(); ++i) {
                Fragment cached = null;
                // Integer keys are autoboxed, so get(i) finds the entry stored by instantiateItem.
                // References cleared by destroyItem yield null and are skipped.
                WeakReference<Fragment> fragRef = this.pagerAdapter.fragmentRefs.get(i);
                if (fragRef != null) {
                    cached = fragRef.get();
                }
                PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                if (i != index && fragment != null) {
                    fragment.setCaptionsVisible(this.captionsVisible, false);
                }
            }
            return true;
        }
            case R.id.set_as_wallpaper: {
                // Goes through the same permission check as the context-menu entry.
                requestStorageThenSetWallpaper();
                return true;
        }
            case R.id.share:
                // Shares whichever page is current; a null intent is skipped.
                Intent shareIntent = this.createShareIntent(this.photoPager.getCurrentItem());
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Only request code 2 is handled here. When the permission is denied or the result array is
     * empty nothing happens, and any other code is passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
            setPhotoAsWallpaper(photoPager.getCurrentItem());
        }
    }

    /**
     * Reads the caption flag before calling super, defaulting to true when the key is absent.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }


    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the flag under "CaptionState", which both onCreate and onRestoreInstanceState read
     * back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", this.captionsVisible);
        }

    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    /**
     * WALLPAPER_CHANGED is broadcast for any wallpaper change, so the pending flag limits the
     * toast to changes after a direct set from this activity. Clearing the flag makes the toast
     * show at most once per set.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if (Gallery176495.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery176495.this.wallpaperSetPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter creates and destroys page fragments as the user swipes.
     * fragmentRefs maps each position to a weak reference to its last instantiated fragment, so
     * caption toggles can reach live pages without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Clears the weak reference but leaves its map entry in place, so later lookups for this
         * position return a reference whose get() is null.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragRef = this.fragmentRefs.get(Integer.valueOf(position));
            if(fragRef != null) {
                fragRef.clear();
            }

        }

        /**
         * The count is re-read from the resource array on each call.
         */
        public final int getCount() {
            String[] filenames = Gallery176495.this.getResources().getStringArray(R.array.Gallery176495_photo_files);
            return filenames.length;
        }

        /**
         * Builds the fragment for a position from the same index in the files, titles and captions
         * arrays. The titles and captions arrays therefore need at least as many entries as the
         * files array, or the indexing throws. The current captionsVisible value is passed in so
         * the new page matches the others.
         */
        public final Fragment getItem(int position) {
            Resources res = Gallery176495.this.getResources();
            if(res != null) {
                String[] filenames = res.getStringArray(R.array.Gallery176495_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery176495_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery176495_photo_captions);
                if(filenames != null && titles != null && captions != null) {
                    String sourcePath = "Gallery176495/gallery_736234_498785_176495/" + filenames[position];
                    return PhotoViewerFragment.newInstance(sourcePath, titles[position], captions[position], Gallery176495.this.captionsVisible, Gallery176495.this.imageCache);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * super returns the existing fragment for the position or creates one through getItem. Any
         * previous reference is cleared and replaced, so the map always points at the current
         * instance.
         */
        public final Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if(obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
                WeakReference<Fragment> fragRef = this.fragmentRefs.get(Integer.valueOf(position));
                if(fragRef != null) {
                    fragRef.clear();
                }

                this.fragmentRefs.put(Integer.valueOf(position), new WeakReference<Fragment>(fragment));
            }

            return obj;
        }
    }
}
