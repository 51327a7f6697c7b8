/*
 * Shows the photos bundled in the app's assets as a swipeable pager, with one PhotoViewerFragment
 * per entry in a string-array resource. The activity also offers a caption toggle, a share action
 * and a set-as-wallpaper action. A single captionsVisible flag is pushed to live pages through
 * weak references kept by the adapter, and page-change callbacks reapply it. Setting a wallpaper
 * first passes a storage-permission check. It then either streams the asset straight to
 * WallpaperManager, or copies it to the public Pictures folder, registers it with MediaStore and
 * opens an ATTACH_DATA chooser. The wallpaperSetPending flag links the direct route to a receiver,
 * registered in onCreate and unregistered in onDestroy, that confirms the system's
 * wallpaper-changed broadcast with a toast.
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

public class Gallery176472 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Created in onCreate; the menu, page and permission handlers all read it and the pager
     * without null checks, so they rely on onCreate having run.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedPosition = -1;

    /**
     * Stays false here, so the index_position extra is ignored in onCreate unless this is set to
     * true.
     */
    private boolean restoreFromIntent = false;

    /**
     * Evaluated once when the activity object is built; when false, the wallpaper menu entries are
     * removed and setAsWallpaper does nothing.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    private boolean shareEnabled = true;

    /**
     * When false, the captions menu item is removed; it is also the caption state used on a fresh
     * start with no saved bundle.
     */
    private boolean captionsDefault = true;

    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Set to 2 by checkStoragePermission before the rationale dialog reads it, matching the case
     * handled in onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();

    /**
     * Raised only just before a direct WallpaperManager.setStream call; it is cleared on
     * IOException or after the receiver shows its success toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Single caption state shared by every page; onCreate and onRestoreInstanceState overwrite
     * this field-time default from the "CaptionState" key.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Obtained in onCreate and handed to every fragment built by the adapter's getItem.
     */
    private ImageCache imageCache = null;


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing key yields true, the same default onCreate uses when it reads this key.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (savedState != null) {
            // Written under the key read back by both onCreate and onRestoreInstanceState.
            savedState.putBoolean("CaptionState", captionsVisible);
        }
    }

    /**
     * Removes inflated items according to the feature flags, then adds share in code so it can
     * carry R.id.share, always show as an action and get its icon.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsDefault) {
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

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // The page on screen animates its caption change, while the other live pages
                // switch instantly.
                captionsVisible = !captionsVisible;
                int position = pager.getCurrentItem();

                applyCaptionState(position, captionsVisible, true);

                // getItemNullOnFail returns only fragments still weakly held, so destroyed or
                // collected pages are skipped; they pick up captionsVisible when getItem recreates
                // them or a page callback reapplies it.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    PhotoViewerFragment fragment = pagerAdapter.getItemNullOnFail(i);

                    if (i != position && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }

                return true;

            case R.id.share:
                // createShareIntent returns null when sharing is off or the position has no photo
                // path, and then nothing is started.
                Intent intent = createShareIntent(pager.getCurrentItem());
                if (intent != null) {
                    startActivity(intent);
                }

                return true;

            case R.id.set_as_wallpaper:
                // The wallpaper is set only after the storage permission is confirmed, either
                // immediately or from onRequestPermissionsResult.
                checkStoragePermission();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Routes by group id, because onCreateContextMenu gives every item id 0 and uses group 1 for
     * wallpaper and group 3 for share.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();

        if (position != -1) {
            Intent intent;

            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {

                    	checkStoragePermission();
                    }
                    break;

                case 2:
                	// Group 2 takes no action but still falls through to return true, marking the
                	// event consumed.
                	break;
                    
                case 3:
                    if (shareEnabled) {
                        intent = createShareIntent(position);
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


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setToolbarTitle(R.string.Gallery176472_activity_title);

        // Reads the same saved key as onRestoreInstanceState, so a recreated activity restores the
        // toggle before any fragment is built.
        captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
        imageCache = ImageCache.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);

        // Must stay paired with the unregisterReceiver call in onDestroy; unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = this.findViewById(R.id.pager);
        // Converts 16dp to pixels for the screen; at density 2.0 the gap between pages is 32
        // pixels.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // The activity receives page callbacks so it can reapply caption visibility to pages as
        // they come into view.
        pager.setOnPageChangeListener(this);

        if (restoreFromIntent) {
            Bundle extras = getIntent().getExtras();
            int index_position = -1;

            if (extras != null) {
                index_position = extras.getInt("index_position", -1);
            }

            // Jumps without animation to the position passed by the caller; -1 means the extra was
            // absent.
            if (index_position != -1) {
                pager.setCurrentItem(index_position, false);
            }
        }
    	// onDelayedAdLoad repeats this same call into the same container.
    	AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);


    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Items are added only for enabled features; their group ids 1 and 3 are what
     * onContextItemSelected switches on.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }


        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe, both the current page and the next one can be visible, so both get the
        // current caption state without animation. With 5 photos, a swipe at position 4 also asks
        // for position 5, which applyCaptionState rejects as out of range.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position+1,captionsVisible,false);
    }

    @Override
    public void onPageSelected(int position) {
        // Resets the pager's activeView before the newly selected page receives the caption state.
        pager.activeView = null;
        applyCaptionState(position,captionsVisible,false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();


    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176472_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts; any other style id
     * passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();

        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage)
            return R.style.DetailOverrides_PinnedNoImage;

        return detailOverridesResId;
    }

    @Override
    protected boolean isDetailActivity() {return true;}

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static resolver with the "material" key.
        return parentResolver.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true;}

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty result array, as for a cancelled request, and a denial both leave the
                // wallpaper unset. A grant acts on whichever page is current when the result
                // arrives.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;

        }
    }


    /**
     * Takes one of three routes: it sets the wallpaper at once if the permission is held, shows a
     * rationale dialog whose OK button requests it, or requests it directly.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(pager.getCurrentItem());
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The dialog uses one listener for both buttons, so Cancel also arrives
                        // here and returns without requesting.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }
                        ActivityCompat.requestPermissions(Gallery176472.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    }
                };
                (new android.support.v7.app.AlertDialog.Builder(this))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
            }
        }
    }

    private Uri saveImage(int position, boolean isWallpaper) {
        String photoPath = getPhotoPath(position);
        File file=null;
        Uri savedUri=null;
        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {

                // For an asset path ending in "sunset.jpg", the last segment is "sunset.jpg" and
                // the substring from the last dot gives ".jpg".
                String fileNameWithExt = uri.getLastPathSegment();
                int lastIndex = fileNameWithExt.lastIndexOf(".");
                String fileName;
                String extension = fileNameWithExt.substring(lastIndex);

                fileName = fileNameWithExt;
                if (isWallpaper) {
                    // For the wallpaper case, "sunset.jpg" becomes the base name "wallpaper" with
                    // extension ".jpg".
                    fileName = "wallpaper";

                    if (fileNameWithExt != null && !"".equals(fileNameWithExt)) {
                        lastIndex = fileNameWithExt.lastIndexOf(".");
                        extension = fileNameWithExt.substring(lastIndex);
                    } else {
                        extension = ".jpg";
                    }
                }else {

                    if (fileNameWithExt == null || "".equals(fileNameWithExt)) {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }
                File dir;
                // FROYO is API 8, where the public Pictures directory call first exists; the other
                // branch builds the same Pictures path by hand.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {


                     dir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),File.separator + "Death Quotes Wallpapers");
                } else{

                     dir = new File(Environment.getExternalStorageDirectory()+File.separator+"Pictures"+File.separator
                             + "Death Quotes Wallpapers");
                }
                if (!dir.exists()) {
                    // Creates the folder, along with any missing parents, on first use.
                    dir.mkdirs();

                }
                String fileDirectoryPath = dir.getAbsolutePath();
                String fileFullPath = null;
                if (fileDirectoryPath != null) {
                    fileFullPath = Gallery176472.uniqueFilePath(fileDirectoryPath, fileName, extension);
                    if (fileFullPath != null) {
                        savedUri = Uri.parse(fileFullPath);
                        if (savedUri != null)
                            file = new File(savedUri.getPath());

                    }
                }


                if (file != null) {
                    AssetFileDescriptor assetFileDescriptor = null;

                    try {
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws an IOException subclass, which is caught below.
                        assetFileDescriptor = getResources().getAssets().openFd(photoPath);
                        copyAssetToFile(assetFileDescriptor, file);
                        // Asks the media scanner to index the new file so that gallery apps, and
                        // the MediaStore lookup in setAsWallpaper, can find it.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",savedUri));


                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return savedUri;
    }


    private static String uniqueFilePath(String fileDirectoryPath, String fileNameWithoutExtension, String extension) {
        String fileName = fileNameWithoutExtension + extension;
        File newFile = new File(fileDirectoryPath, fileName);
        int count = 0;

        while (newFile.exists()) {
            count++;
            fileName = fileNameWithoutExtension + count + extension;
            newFile = new File(fileDirectoryPath, fileName);
        }

        return "file://"+fileDirectoryPath + File.separator + fileName;
    }

    /**
     * Ignores positions outside the adapter's range. instantiateItem returns the fragment the
     * adapter already holds for that position or builds one through getItem, and it refreshes the
     * weak reference as it does so.
     */
    private void applyCaptionState(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);

            if (fragment != null) {
                fragment.setCaptionsVisible(visible, animate);
            }
        }
    }


    /**
     * Streams the asset in 8192-byte chunks, writing exactly the count each read returns. A
     * 20000-byte asset is copied as 8192, 8192 and 3616 bytes.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File destinationFile) throws IOException {
        byte[] buffer = new byte[8192];
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
            int count = -1;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            throw ioexception;
        } finally {
            // Closing the buffered output stream flushes its last chunk to the file; a failure
            // here is printed and rethrown like a copy failure.
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
    /**
     * Builds an ACTION_SEND intent of type image/jpeg whose stream is a content Uri: the app's
     * asset provider authority with the asset path appended. The intent is wrapped in a chooser;
     * the result is null when sharing is disabled or the page has no photo.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent intent = null;

            if (shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");

                String photoPath = getPhotoPath(position);


                if (photoPath != "") {

                	 String uriString = "content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/"+photoPath;
                	               
                	intent.putExtra(Intent.EXTRA_STREAM,Uri.parse(uriString));



                    }
                    else intent = null;
            }

            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Returns "" for positions outside the file-name array, and callers test for that value to
     * skip work. The folder prefix matches the one getItem uses, so the share, save and display
     * paths name the same asset.
     */
    private String getPhotoPath(int position) {
        String photoPath = "";
        String[] photoFileNames = getResources().getStringArray(R.array.Gallery176472_photo_files);

        if (position >= 0 && position < photoFileNames.length && photoFileNames[position] != "") {
            photoPath ="Gallery176472/gallery_736234_498785_176472/"+photoFileNames[position];
        }

        return photoPath;
    }

    /**
     * Takes one of two routes. Below API 9, when WallpaperHelper.useChooser() is false, it streams
     * the asset directly into WallpaperManager. Otherwise it saves a copy, finds or creates its
     * MediaStore row and offers an ATTACH_DATA chooser.
     */
    private void setAsWallpaper(int position) {


        if (wallpaperEnabled) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser()) {

                String photoPath = getPhotoPath(position);

                if (photoPath != "") {
                    try {
                        // Set before setStream so that the resulting wallpaper-changed broadcast
                        // produces the success toast.
                        wallpaperSetPending = true;
                        InputStream photo = getResources().getAssets().open(photoPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

                        wallpaperManager.setStream(photo);
                        String analyticsParameter = getActivityTitleForAnalytics();

                    } catch (IOException e) {
                        wallpaperSetPending = false;

                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                if (wallpaperEnabled) {
                    String photoFilePath = getPhotoPath(position);

                    if (photoFilePath != "") {
                        Uri savedUri=saveImage(position, wallpaperEnabled);
                        File file = new File(savedUri.getPath());

                        String absolutePath = file.getAbsolutePath();
                        String[] projection = { MediaStore.MediaColumns._ID };

                        // Looks the saved file up by its path in the DATA column to reuse an
                        // existing row; an id of 42 gives the external images Uri with "42"
                        // appended.
                        Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.MediaColumns.DATA + "=? ", new String[] { absolutePath }, null);

                        Uri imageContentUri = null;

                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                        } else if (file.exists()) {
                            ContentValues values = new ContentValues();

                            values.put(MediaStore.MediaColumns.DATA, absolutePath);
                            imageContentUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (imageContentUri != null) {
                            // The read and write grants let the app chosen from the list open the
                            // MediaStore Uri. NEW_TASK is added to the chooser wrapper, not to the
                            // inner intent.
                            Intent intent = new Intent("android.intent.action.ATTACH_DATA");

                            intent.setDataAndType(imageContentUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            String analyticsParameter = getActivityTitleForAnalytics();

                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                // When no app accepts ATTACH_DATA, WallpaperHelper's fallback is
                                // used if it has one; otherwise the asset is streamed straight
                                // into WallpaperManager.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                } else {
                                    try {
                                        if (photoFilePath != "") {
                                            try {
                                                wallpaperSetPending = true;
                                                InputStream photo = getResources().getAssets().open(photoFilePath);
                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

                                                wallpaperManager.setStream(photo);
                                                analyticsParameter = getActivityTitleForAnalytics();

                                            } catch (IOException e) {
                                                wallpaperSetPending = false;

                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }catch(NullPointerException e){}
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds pages from three parallel string arrays and remembers each live fragment by position,
     * so the activity can reach existing pages without creating new ones.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
         /**
          * Keyed by page position; the weak references keep this map from holding destroyed
          * fragments in memory.
          */
         Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

            fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The map entry stays after destroyItem, but the cleared reference makes
            // getItemNullOnFail return null for that page.
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);

            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        /**
         * Reads file name, title and caption at the same index, so the title and caption arrays
         * must be at least as long as the file-name array. The current captionsVisible value is
         * passed to each new page.
         */
        public Fragment getItem(int position) {
            Resources res = getResources();

            if (res != null) {
                String[] photoFileNames = res.getStringArray(R.array.Gallery176472_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery176472_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery176472_photo_captions);

                if (photoFileNames != null && photoTitles != null && photoCaptions != null) {
                    return PhotoViewerFragment.newInstance("Gallery176472/gallery_736234_498785_176472/"+photoFileNames[position], photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
                }
            }

            return null;
        }

        public int getCount() {
            // The page count is the file-name array length, the same array getPhotoPath bounds
            // against.
            return getResources().getStringArray(R.array.Gallery176472_photo_files).length;
        }

        /**
         * Returns null for pages never instantiated or already destroyed or collected, and never
         * creates a fragment.
         */
        private PhotoViewerFragment getItemNullOnFail(int position) {
            Fragment fragment = null;
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);

            if (fragmentRef != null) {
                fragment = fragmentRef.get();
            }

            return (PhotoViewerFragment) fragment;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);

            if (fragment != null) {
                // The cast assumes that every page this adapter makes is a PhotoViewerFragment,
                // which getItem guarantees.
                PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);

                // Any older reference for this position is cleared before the new fragment takes
                // its place.
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }

                fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
            }

            return fragment;
        }
    }

    /**
     * Inner class, so it reads and clears the activity's pending flag directly. The system sends
     * this broadcast for any wallpaper change, but the toast appears only after a direct set by
     * this activity.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver
	{
		private WallpaperChangedReceiver() { }

		public final void onReceive(Context context, Intent intent) {
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

				// Clearing the flag limits the toast to one per direct set.
				wallpaperSetPending = false;
			}
		}
	}
}
