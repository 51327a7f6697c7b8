/*
 * Shows a swipeable photo gallery whose pages come from a string-array resource of asset file
 * names, with one viewer fragment per page built by the inner pager adapter. The activity keeps a
 * caption-visibility flag, saves and restores it across recreation, and pushes it to live
 * fragments when pages scroll, when a page is selected or when the captions option is toggled. A
 * wallpaper request first passes a storage permission check. It then copies the asset into public
 * picture storage, finds or inserts a MediaStore row for the copy, and opens a "set as" chooser,
 * falling back to writing the wallpaper directly. A registered broadcast receiver reports success
 * only for those direct writes, and sharing sends a content URI that points at the asset.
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

public class Gallery176564 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable is
     * its only user here.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Both are assigned in onCreate and must exist before any page callback, menu action or
     * permission result reads them.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager photoPager;
    int lastPosition = -1;

    /**
     * Set to 2 by ensureStoragePermission; the direct request branch and
     * onRequestPermissionsResult use the literal 2, so all three must agree.
     */
    private int storagePermissionRequestCode;
    /**
     * Unless this is true, onCreate ignores the index_position extra and the pager opens at page
     * 0.
     */
    private boolean openAtIndexRequested = false;
    /**
     * Evaluated once when the activity is constructed; it hides the wallpaper menu entries and
     * gates setWallpaperFromPhoto.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    private boolean shareEnabled = true;
    private boolean captionsAllowed = true;

    /**
     * Registered for wallpaper-changed broadcasts in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    /**
     * Set to true only just before WallpaperManager.setStream writes the wallpaper, and cleared
     * when that write fails or when the receiver has shown its toast. The chooser path never sets
     * it, so wallpapers applied by another app get no toast from here.
     */
    private boolean awaitingWallpaperResult = false;
    /**
     * Holds the default value only until onCreate overwrites it from the saved bundle or from
     * captionsAllowed.
     */
    private boolean captionsShown = captionsAllowed;
    /**
     * Obtained in onCreate and passed to each fragment that getItem creates.
     */
    private ImageCache imageCache = null;

    // Copies the photo asset into the public pictures folder and returns the file URI of the copy.
    private Uri copyAssetToUri(int position, boolean asWallpaper) {
        Uri uri = null;
        File file = null;
        // Empty when the position has no photo entry; the method then returns null without
        // touching storage.
        String assetPath = getPhotoAssetPath(position);
        String ext = ".jpg";
        String filePrefix = "image";

        if (assetPath != "") {
            String fileName;
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                fileName = assetUri.getLastPathSegment();
                // The extension runs from the last dot to the end, so "sunset.png" gives ".png".
                ext = fileName.substring(fileName.lastIndexOf("."));

                // A wallpaper copy keeps the asset's extension but takes the base name
                // "wallpaper", so "sunset.png" is saved as wallpaper.png, then wallpaper1.png and
                // so on.
                if (asWallpaper) {
                    filePrefix = "wallpaper";

                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        ext = ".jpg";
                    } else {
                        ext = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = filePrefix;
                        ext = ".jpg";
                    }
                }

                File picturesDir;
                // From API 8 the platform call supplies the public Pictures directory; older
                // versions build the same path from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Death Quotes Wallpapers");
                }

                // Creates the album folder and any missing parents on first use.
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }

                final String picturesDirPath = picturesDir.getAbsolutePath();

                String fileUri = null;

                if (picturesDirPath != null) {
                    // The counter suffix keeps earlier saved copies from being overwritten.
                    fileUri = uniqueFileUri(picturesDirPath, fileName, ext);
                }

                if (fileUri != null) {
                    uri = Uri.parse(fileUri);

                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                }

                if (file != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
                        // The media-scan broadcast asks the system to index the new file so
                        // gallery apps and MediaStore can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return uri;
    }

    // Appends a counter to the file name until no file with that name exists in the directory.
    private static String uniqueFileUri(final String dir, String filename, String extension) {
        String finalFilename = filename + extension;

        File file = new File(dir, finalFilename);

        // The counter starts at zero, so the first candidate has no number in it.
        int counter = 0;
        while (file.exists()) {
            counter++;

            // With wallpaper.jpg and wallpaper1.jpg present, the loop stops at wallpaper2.jpg.
            finalFilename = filename + counter + extension;
            file = new File(dir, finalFilename);
        }

        return "file://" + dir + File.separator + finalFilename;
    }


    /**
     * Serves both wallpaper entry points. If WRITE_EXTERNAL_STORAGE is already granted it sets the
     * wallpaper from the current page at once. Otherwise it requests the permission, first
     * explaining why in a dialog when the system says a rationale should be shown, and the
     * wallpaper work resumes in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        storagePermissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field code so that the result is routed to case 2 of
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Gallery176564.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        storagePermissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No access granted
                                break;

                            default:
                                break;
                        }
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create()
                        .show();
            } else {
                // No rationale is due, either on the first ask or after the user chose not to be
                // asked again, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(Gallery176564.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            setWallpaperFromPhoto(photoPager.getCurrentItem());
        }
    }

    private void refreshPhotoFragment(int position, boolean displayCaptions, boolean animTransition) {
        // onPageScrolled also passes position + 1, which equals getCount() on the last page. Those positions are
        // skipped here.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // instantiateItem returns the fragment already attached at this position or creates it
            // through getItem, and it also refreshes the adapter's weak reference for that
            // position.
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, position);

            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(displayCaptions, animTransition);
            }
        }
    }

    /**
     * Streams the asset through an 8 KB buffer into dest, replacing any earlier content. Read and
     * write errors are logged and rethrown to the caller, and the streams are closed in finally.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dest) throws IOException {
        byte[] buffer = new byte[8192];

        InputStream is = null;
        OutputStream os = null;

        try {
            is = new BufferedInputStream(src.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(dest));

            int count;

            // read returns -1 at end of stream; a short read writes only the filled part of the
            // buffer.
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
        } catch(IOException e) {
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

    /**
     * Returns null when sharing is off or the position has no asset path; both callers check for
     * null before starting it.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;

        if (shareEnabled) {
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                // The MIME type is fixed to JPEG whatever the asset's extension is.
                shareIntent.setType("image/jpeg");

                final String assetPath = getPhotoAssetPath(position);
                Uri uri;

                if (assetPath != "") {
                    // The asset's relative path is appended to the app's file-asset provider
                    // authority, so a receiving app reads the image through that provider.
                    uri = Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    shareIntent = null;
                }
            }

            if (shareIntent != null) {
                // Wraps the send intent in a chooser titled with the share_using string.
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return shareIntent;
    }

    /**
     * Maps a pager position to an asset path under the gallery folder, rereading the file-name
     * array on each call. For example, position 0 with first entry "a.jpg" gives the folder path
     * followed by "a.jpg". An out-of-range position gives an empty string.
     */
    private String getPhotoAssetPath(int position) {
        final String assetPathBase = "Gallery176564/gallery_736234_498785_176564/";
        String path = "";

        String [] photoFiles = getResources().getStringArray(R.array.Gallery176564_photo_files);

        if (position >= 0 && position < photoFiles.length &&
                photoFiles[position] != "") {
            path = assetPathBase + photoFiles[position];
        }
        return path;
    }

    /**
     * On Gingerbread and later, or when WallpaperHelper asks for a chooser, it saves a copy,
     * resolves a content URI for it in MediaStore and offers an ACTION_ATTACH_DATA chooser. On
     * older versions it writes the asset straight to WallpaperManager.
     */
    private void setWallpaperFromPhoto(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
                if (wallpaperEnabled) {
                    String assetPath = getPhotoAssetPath(position);

                    if (assetPath != "") {
                        // wallpaperEnabled is true inside this branch, so the copy is saved under
                        // the wallpaper name.
                        Uri uri = copyAssetToUri(position, wallpaperEnabled);
                        File file = new File(uri.getPath());
                        String filePath = file.getAbsolutePath();

                        // Looks for a MediaStore image row whose DATA column equals the copy's
                        // absolute path.
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Images.Media._ID },
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[] {filePath}, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            // An indexed copy becomes a content URI with its row id appended; id
                            // 42 gives the images URI followed by /42.
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            // With neither a row nor a file there is nothing to offer, and no
                            // chooser is started.
                            uri = null;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Lets the app chosen from the chooser open the content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException ex) {
                                // When no app can handle the chooser, WallpaperHelper's fallback
                                // is preferred; otherwise the asset is written directly as the
                                // wallpaper.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                    return;
                                }
                                try {
                                    if (wallpaperEnabled) {
                                        String photoPath = getPhotoAssetPath(position);

                                        if (photoPath != "") {
                                            try {
                                                // Set before the write so that the wallpaper-changed
                                                // broadcast it triggers is reported as a success.
                                                awaitingWallpaperResult = true;
                                                InputStream is = getResources().getAssets().open(photoPath);
                                                WallpaperManager.getInstance(this).setStream(is);
                                                getActivityTitleForAnalytics();
                                                return;
                                            } catch (IOException e) {
                                                // Cleared on failure so that a later, unrelated
                                                // wallpaper change does not show a success toast.
                                                awaitingWallpaperResult = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                        }
                                    }
                                } catch (NullPointerException e) {
                                    // ignored
                                }
                            }
                        }
                    }
                }
            } else {
                // Before Gingerbread no chooser or copy is used; the asset stream is written
                // straight to the wallpaper.
                String path = getPhotoAssetPath(position);

                if (path != "") {
                    try {
                        awaitingWallpaperResult = true;
                        InputStream is = getResources().getAssets().open(path);
                        WallpaperManager.getInstance(this).setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        awaitingWallpaperResult = false;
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
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        refreshPhotoFragment(position, captionsShown, false);
        refreshPhotoFragment(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(int pos) {
        photoPager.activeView = null;
        // Brings the newly selected page's captions in line with the flag without animation.
        refreshPhotoFragment(pos, captionsShown, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176564_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the unpinned detail styles for their pinned versions and passes any other style
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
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
        // Supplies the parent activity class names from a string-array resource.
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

    /**
     * Dispatches on the group ids set in onCreateContextMenu: 1 starts the wallpaper flow and 3
     * shares. Group 2 is consumed without any action, and other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = photoPager.getCurrentItem();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    ensureStoragePermission();
                }
                break;
            case 3:
                if (shareEnabled) {
                    Intent intent = createShareIntent(position);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 2:
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Order matters here: captionsShown must be restored before the adapter is attached, because
     * getItem reads it when it builds each fragment.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery176564_activity_title);

        // A restored bundle without the key gives true; a fresh start uses captionsAllowed.
        captionsShown = (bundle != null ? bundle.getBoolean("CaptionState", true) : captionsAllowed);

        imageCache = ImageCache.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(wallpaperChangedReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        photoPager = findViewById(R.id.pager);

        // Converts 16 dp to pixels for the gap between pages; at density 2.0 this is 32 px.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
        photoPager.setPageMargin(pageMargin);

        // The adapter must be set before setCurrentItem below can jump to a page.
        photoPager.setAdapter(pagerAdapter);
        photoPager.setOnPageChangeListener(this);

        if (openAtIndexRequested) {
            Bundle extras = getIntent().getExtras();

            int position = -1;

            if (extras != null) {
                position = extras.getInt("index_position", -1);
            }

            if (position != -1 ) {
                // Jumps to the requested page without a scroll animation.
                photoPager.setCurrentItem(position, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    /**
     * The group ids added here are the ones onContextItemSelected switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Entries for disabled features are removed from the inflated menu, and Share is added in code
     * under R.id.share and always shown as an action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsAllowed) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);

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
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);
    }

    /**
     * Toggling captions animates the current page, then updates every other fragment still
     * reachable through the adapter's weak references without animation. Entries that were cleared
     * or collected are skipped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.captions) {
            captionsShown = !(captionsShown);
            int position = photoPager.getCurrentItem();
            refreshPhotoFragment(position, captionsShown, true);
            // Fragments not alive now pick up the new state later, because getItem reads
            // captionsShown when it creates them.
            for (int j = 0; j < pagerAdapter.getCount(); ++j) {
                Fragment fragment = null;
                WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(j);
                if (reference != null) {
                    fragment = reference.get();
                }
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;

                if (j != position && photoViewerFragment != null) {
                    photoViewerFragment.setCaptionsVisible(captionsShown, false);
                }
            }
            return true;
        } else if (itemId == R.id.set_as_wallpaper) {
            // No wallpaperEnabled check is needed here, because onCreateOptionsMenu removes this
            // item when wallpapers are disabled.
            ensureStoragePermission();
            return true;
        } else if (itemId == R.id.share) {
            Intent shareIntent = createShareIntent(photoPager.getCurrentItem());
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Case 2 matches the storage request code. On a grant the wallpaper is set from the page shown
     * now, which may differ from the page shown when the request was made; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaperFromPhoto(photoPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Uses the same "CaptionState" key that onSaveInstanceState writes and onCreate reads.
            captionsShown = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putBoolean("CaptionState", captionsShown);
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
        // The layout has to provide the R.id.pager and R.id.contentAdLayout views that onCreate
        // looks up.
        setContentView(R.layout.photo_main);
    }

    /**
     * Shows a success toast only for changes this activity made through setStream, as marked by
     * awaitingWallpaperResult, and then clears the flag.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (awaitingWallpaperResult) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                awaitingWallpaperResult = false;
            }
        }
    }

    /**
     * Builds a viewer fragment for each position and keeps weak references to them keyed by
     * position, so the activity can reach live fragments without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keys are never removed; a destroyed position keeps an entry whose get returns null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference stops the captions loop in onOptionsItemSelected from
            // reaching a fragment the pager has dropped.
            WeakReference<Fragment> reference = fragmentRefs.get(position);
            if (reference != null) {
                reference.clear();
            }
        }


        @Override
        public final int getCount() {
            Resources resources = getResources();

            String[] photoFiles = resources.getStringArray(R.array.Gallery176564_photo_files);

            return photoFiles.length;
        }


        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();

            if (resources != null) {
                final String assetPathBase = "Gallery176564/gallery_736234_498785_176564/";
                String[] photoFiles = resources.getStringArray(R.array.Gallery176564_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery176564_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery176564_photo_captions);


                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    return PhotoViewerFragment.newInstance(assetPathBase + photoFiles[position],
                            photoTitles[position],
                            photoCaptions[position],
                            captionsShown,
                            imageCache);
                }
            }

            return null;
        }


        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);

            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> reference = fragmentRefs.get(position);
                if (reference != null) {
                    reference.clear();
                }
                fragmentRefs.put(position, new WeakReference<>(fragment));
            }

            return object;
        }
    }
}
