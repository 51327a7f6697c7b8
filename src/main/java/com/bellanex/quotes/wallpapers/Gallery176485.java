/*
 * Shows a swipeable gallery of photos bundled as app assets and lets the user share the current
 * photo, toggle captions, or set it as wallpaper. The asset file names come from a string-array
 * resource: a ViewPager backed by PhotoPagerAdapter builds one PhotoViewerFragment per entry, and
 * the page-change callbacks keep each visible fragment's captions in step with the activity's
 * captionsVisible flag. The wallpaper action first checks the storage-write permission. Devices
 * before Gingerbread stream the asset straight into WallpaperManager; newer devices copy it to a
 * public Pictures folder, find or add it in the MediaStore, and offer an ATTACH_DATA chooser. The
 * wallpaperPending flag is shared with a receiver registered in onCreate, which toasts when the
 * system reports a wallpaper change that this activity started.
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

/**
 * Registers itself as the pager's page-change listener in onCreate, so the three pager callbacks
 * below run for every swipe.
 */
public class Gallery176485 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one resolver is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static ParentResolver parentResolver = new ParentResolver();

    /**
     * Both pager and pagerAdapter are null until onCreate assigns them, so the menu and permission
     * handlers that use them assume onCreate has run.
     */
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

    /**
     * Set to 2 just before the rationale dialog can request permission; onRequestPermissionsResult
     * only acts on code 2, the same value the direct request passes.
     */
    private int permissionRequestCode;

    int currentPosition = -1;
    /**
     * While false, onCreate ignores any index_position extra and the pager opens on its first
     * page.
     */
    private boolean useIntentIndex = false;
    /**
     * Evaluated once when the activity object is built; it gates the wallpaper menu items, the
     * context-menu entry and setAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    private boolean shareEnabled = true;
    /**
     * Also decides in onCreateOptionsMenu whether the captions toggle item stays in the menu.
     */
    private boolean captionsDefault = true;
    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy; the two
     * calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set true just before a direct WallpaperManager.setStream call and reset on IOException; the
     * receiver shows its success toast only while it is true, then clears it.
     */
    private boolean wallpaperPending = false;
    /**
     * Restored from the saved bundle key "CaptionState" in onCreate and onRestoreInstanceState,
     * and written back in onSaveInstanceState.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Obtained in onCreate and handed to every fragment that getItem creates, so all pages share
     * one cache.
     */
    private ImageCache imageCache = null;

    //saves a copy of the given photo item to the public pictures directory and returns its uri
    private Uri savePhotoToPictures(int index, boolean saveForWallpaper) {

        Uri result = null;

        // getPhotoPath returns an empty string for an index outside the photo array; the check
        // below then skips the whole save and null is returned.
        String assetPath = getPhotoPath(index);
        if(assetPath != "") { //check for valid asset entry
            Resources resources = getResources();
            AssetManager assets = resources.getAssets();
            String assetFileName = "";
            String assetExtension = ".jpg";
            String assetTitle = "";

            //get name/extension from asset path
            if((assetPath != null)) {
                // The extension runs from the last dot of the last path segment, e.g.
                // ".../sunset.png" gives file name "sunset.png" and extension ".png".
                Uri assetPathUri = Uri.parse(assetPath);
                if(assetPathUri != null) {
                    assetFileName = assetPathUri.getLastPathSegment();
                    assetExtension = assetFileName.substring(assetFileName.lastIndexOf("."));
                }
            }

            // Wallpaper copies are always titled "wallpaper" plus the asset's extension, so
            // repeated saves become wallpaper.png, wallpaper1.png and so on; plain copies use the
            // asset file name as the title.
            if(saveForWallpaper) {
                //file naming for a wallpaper copy
                if((assetFileName != null) && (!"".equals(assetFileName))) {
                    assetTitle = "wallpaper";
                    assetExtension = assetFileName.substring(assetFileName.lastIndexOf("."));
                } else {
                    assetTitle = "wallpaper";
                    assetExtension = ".jpg";
                }
            } else {
                //file naming for a plain copy
                if((assetFileName != null) && (!"".equals(assetFileName))) {
                    assetTitle = assetFileName;
                } else {
                    assetTitle = "image";
                    assetExtension = ".jpg";
                }
            }

            //saving to the public pictures directory under a file name not yet taken
            File externalDirectory = null;
            File localFile = null;
            Uri localFileUri = null;
            String localFileUrl = null;
            // API 8 and later have getExternalStoragePublicDirectory; older devices build the same
            // Pictures subfolder path by hand from the external storage root.
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.FROYO) {
                    externalDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
            } else {
                    externalDirectory = new File (Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Death Quotes Wallpapers");
            }
            // mkdirs creates any missing parent folders too, so the copy target exists before
            // uniqueFileUrl probes it.
            if(!externalDirectory.exists()) {
                externalDirectory.mkdirs();
            }

            String externalPath = externalDirectory.getAbsolutePath();
            if(externalPath != null) {
                localFileUrl = uniqueFileUrl(externalPath, assetTitle, assetExtension);
            }
            if (localFileUrl != null) {
                localFileUri = Uri.parse(localFileUrl);
                if(localFileUri != null) {
                    localFile = new File(localFileUri.getPath());
                }
            }
            result = localFileUri;
            if(localFile != null) {
                try {
                    // openFd only works for assets stored uncompressed in the package; otherwise
                    // it throws an IOException, which is caught below.
                    AssetFileDescriptor afd = assets.openFd(assetPath);
                    copyAssetToFile(afd, localFile);
                    //scan the file, so that media scanner indexes it
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                    sendBroadcast(scanIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private static String uniqueFileUrl(String externalPath, String baseTitle, String baseExtension) {
        String result;
        int index = 0;
        String title = baseTitle + baseExtension;
        File f = new File(externalPath, title);
        while (f.exists()) {
            index++;
            title = baseTitle + index + baseExtension;
            f = new File(externalPath, title);
        }
        if (index == 0) {
            result = "file://" + externalPath + File.separator + title;
        } else {
            result = "file://" + externalPath + File.separator + title;
        }
        return result;
    }

    /**
     * If write permission is already granted, the current page is set as wallpaper at once.
     * Otherwise the request goes through the system dialog, preceded by an explanatory dialog when
     * Android says a rationale should be shown. The outcome arrives in onRequestPermissionsResult
     * under request code 2.
     */
    private void requestWallpaperPermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the OK button issues the permission request; Cancel just dismisses
                        // the dialog, so nothing happens until the user tries again.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176485.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                 (new AlertDialog.Builder(this)).setMessage(message)
                         .setPositiveButton(android.R.string.ok, listener)
                         .setNegativeButton(android.R.string.cancel, listener).create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // grantResults can be empty when the permission dialog is interrupted, hence the length
        // check; only index 0 is read because a single permission was requested.
        switch (requestCode) {
            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default:
                // Codes other than 2 are passed to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Positions outside the adapter range, such as position + 1 on the last page, are skipped.
     * instantiateItem returns the existing fragment for the page or builds one through getItem,
     * and it records a weak reference in fragmentCache.
     */
    private void updateFragmentCaptions(int position, boolean captionsVisible, boolean animate) {
        if((position >= 0) && (position < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1 at end of stream. The finally block closes both
     * streams, and any IOException is rethrown after logging so savePhotoToPictures sees the
     * failure.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File file) throws IOException {
        byte[] buffer = new byte[8192];
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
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
     * Returns null when sharing is disabled or the index has no asset; callers must check for null
     * before startActivity. For a valid index the stream extra is a content URI built from the
     * provider authority plus the asset path, and the send intent is wrapped in a chooser.
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        if(shareEnabled) {
            //construct share intent
            if(shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");

                String assetPath = getPhotoPath(position);
                //check for valid asset entry
                if(assetPath != "") {
                    Uri shareUri = Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath);
                    intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                } else {
                    intent = null;
                }
            }
        }
        if(intent != null) {
            intent = Intent.createChooser(intent, getString(R.string.share_using));
        }
        return intent;
    }

    /**
     * Maps a pager index to an asset path, e.g. index 0 with photo_files[0] = "p1.jpg" gives
     * "Gallery176485/gallery_736234_498785_176485/p1.jpg"; negative or too-large indexes give an
     * empty string.
     */
    private String getPhotoPath(int index) {
        String result = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery176485_photo_files);
        if((index >= 0) && (index < photoFiles.length) && (photoFiles[index] != "")) {
            result = "Gallery176485/gallery_736234_498785_176485/" + photoFiles[index];
        }
        return result;
    }

    //sets the photo as wallpaper, directly on old devices, else through a "set as" chooser
    private void setAsWallpaper(int position) {
        if(wallpaperEnabled) {
            //before Gingerbread, set wallpaper programmatically unless the helper says otherwise
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
                    (!WallpaperHelper.useChooser())) {
                String assetPath = getPhotoPath(position);
                //check for valid asset entry
                if(assetPath != "") {
                    try {
                        // The flag is raised before setStream so the ACTION_WALLPAPER_CHANGED
                        // broadcast it triggers finds it set and shows the success toast.
                        wallpaperPending = true;
                        AssetManager assets = getResources().getAssets();
                        InputStream inputStream = assets.open(assetPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(inputStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // Returns here so the old-device path never also runs the copy-and-chooser path
                // below.
                return;
            }

            //get image URI and save a copy to external storage
            if(wallpaperEnabled) {
                String assetPath = getPhotoPath(position);
                //check for valid asset entry
                if(assetPath != "") {

                    // wallpaperEnabled is always true at this point, so the copy is saved under
                    // the "wallpaper" title.
                    Uri imageUri = savePhotoToPictures(position, wallpaperEnabled);
                    File imageFile = new File(imageUri.getPath());
                    String imagePath = imageFile.getAbsolutePath();

                    //check to see whether the image is in the shared media store
                    //and get associated media Uri (needed for Intent.ACTION_ATTACH_DATA) if so
                    Uri mediaStoreUri = null;
                    // Looks up the copy by its absolute path in the DATA column; a hit such as _ID
                    // 42 becomes the content URI .../images/media/42.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.ImageColumns._ID },
                            MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[] { imagePath }, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor
                                .getColumnIndex(MediaStore.MediaColumns._ID));
                        mediaStoreUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (imageFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, imagePath);
                        mediaStoreUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    // When neither lookup nor insert gives a URI, the method ends with no chooser
                    // and no message.
                    if (mediaStoreUri != null) {
                        //launch chooser for intent promise
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(mediaStoreUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The read and write grants let the app chosen for ATTACH_DATA open the
                        // MediaStore entry.
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException e) {
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(this);
                                return;
                            }
                            //set wallpaper programmatically w/o attributing to source
                            try {
                                if(assetPath != "") {
                                    try {
                                        wallpaperPending = true;
                                        AssetManager assets = getResources().getAssets();
                                        InputStream inputStream = assets.open(assetPath);
                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                        wallpaperManager.setStream(inputStream);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ioe) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                //give up silently
                            }
                        }
                    }
                }
            }
        }

    }

    //pager callback
    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    //pager callback
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Reapplies the current caption state to page position and to page position + 1 without
        // animation. The index past the last page is ignored.
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    //pager callback
    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's activeView reference so the newly selected page does not keep acting
        // on the previous page's view.
        pager.activeView = null;
        // Clears pager.activeView before reapplying captions to page position.
        updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {

        // Swaps the two unpinned detail styles for their pinned equivalents; every other style id
        // is returned unchanged.
        int styleBase = super.getDetailOverridesResId();
        switch (styleBase) {
            case R.style.DetailOverrides_UnpinnedNoImage:
                styleBase = R.style.DetailOverrides_PinnedNoImage;
                break;
            case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
                styleBase = R.style.DetailOverrides_PinnedWithBackgroundImage;
                break;
            default:
                break;
        }
        return styleBase;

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
        super.onBackPressed(); //use default behavior
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
        // 2 is consumed with no action, and other groups go to the base class.
        int position = pager.getCurrentItem();
        if(position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(wallpaperEnabled) {
                        requestWallpaperPermission();
                    }
                    return true;

                case 2:
                    return true;

                case 3:
                    if(shareEnabled) {
                        Intent shareIntent = createShareIntent(position);
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;

                default:

            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        setToolbarTitle(R.string.Gallery176485_activity_title);

        //restore previous caption state (if needed)
        captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;

        imageCache = ImageCache.getInstance(this);

        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here because the receiver must already be listening before any wallpaper
        // action can run.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the current screen, e.g. 32 px at density 2.0, so the gap
        // between pages looks the same across devices.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16.0f,
                getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if(useIntentIndex) {
            int index = -1;
            Bundle extras = intent.getExtras();
            if(extras != null) {
                index = extras.getInt("index_position", -1);
            }
            // The -1 default means no index was supplied, and the pager then stays on page 0.
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }
        //Load the content ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(wallpaperEnabled) {
            // Group ids 1 and 3 are what onContextItemSelected switches on; item id and order are
            // unused.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if(shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        //Remove items based on configuration
        if(menu != null) {
            // The inflated menu includes captions and wallpaper items; each one is removed when
            // its feature is off.
            if(!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if(!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(shareEnabled) {
            // Added with the fixed id R.id.share so onOptionsItemSelected can match it, and always
            // shown as a toolbar icon.
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        //Reload the content ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                Intent shareIntent = createShareIntent(pager.getCurrentItem());
                if(shareIntent != null) {
                    startActivity(shareIntent);
                }
                handled = true;
                break;
            case R.id.set_as_wallpaper:
                requestWallpaperPermission();
                handled = true;
                break;
            // Flips the caption state, animates it on the current page, and then updates every
            // other still-alive cached fragment without animation. Pages created later pick up the
            // new state through getItem.
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int pagerIndex = pager.getCurrentItem();
                updateFragmentCaptions(pagerIndex, captionsVisible, true);
                for(int i=0; i < pagerAdapter.getCount(); i++) {
                    Fragment cached = null;
                    WeakReference<Fragment> weakRef = pagerAdapter.fragmentCache.get(i);
                    if (weakRef != null) {
                        cached = weakRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if((i != pagerIndex) && (fragment != null)) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                handled = true;
                break;
            default:
                break;
        }
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Restores the caption flag before the base class restores fragments and views.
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
        if(savedInstanceState != null) {
            // Saves the caption flag so onCreate and onRestoreInstanceState can bring it back
            // after recreation.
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
     * Any wallpaper change broadcast reaches this receiver, but it toasts only when this activity
     * raised wallpaperPending, and it clears the flag so each request gives at most one toast.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if(wallpaperPending) {
                wallpaperPending = false;
                //display a toast to notify the user of new wallpaper
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                        .show();
            }
        }

    }

    /**
     * FragmentStatePagerAdapter keeps only nearby pages alive and saves the state of the rest.
     * fragmentCache adds weak references so the captions toggle can reach live fragments without
     * keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter  {

        /**
         * Keyed by page position; entries are replaced in instantiateItem and cleared, but not
         * removed, in destroyItem.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentCache = new HashMap<>();
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the weak reference keeps the captions toggle from updating a fragment whose
            // page has been torn down.
            WeakReference<Fragment> weakRef = fragmentCache.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count equals the length of the photo-files array and is read from resources
            // on each call.
            return getResources().getStringArray(R.array.Gallery176485_photo_files).length;
        }

        /**
         * Reads three parallel arrays by the same position, so the titles and captions arrays must
         * be at least as long as the files array. The new fragment starts with the activity's
         * current caption state and the shared image cache.
         */
        @Override
        public final Fragment getItem(int position) {
            PhotoViewerFragment item = null;
            Resources resources = getResources();
            if(resources != null) {
                String[] sAssetSrcs = resources.getStringArray(R.array.Gallery176485_photo_files);
                String[] sTitles = resources.getStringArray(R.array.Gallery176485_photo_titles);
                String[] sCaptions = resources.getStringArray(R.array.Gallery176485_photo_captions);

                if((sAssetSrcs != null) && (sTitles != null) && (sCaptions != null)) {
                    String photoPath = "Gallery176485/gallery_736234_498785_176485/" + sAssetSrcs[position];
                    item = PhotoViewerFragment.newInstance(photoPath,
                            sTitles[position],
                            sCaptions[position],
                            captionsVisible, imageCache);
                }
            }
            return item;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // super returns the restored or already attached fragment for the position, or one
            // newly created through getItem; any older reference for that position is cleared and
            // replaced.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment f = (PhotoViewerFragment) item;
                WeakReference<Fragment> weakRef = fragmentCache.get(position);
                if (weakRef != null) {
                    weakRef.clear();
                }
                weakRef = new WeakReference<>(f);
                fragmentCache.put(position, weakRef);
            }
            return item;
        }

    }

}
