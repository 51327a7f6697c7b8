/*
 * Displays a swipeable gallery of images bundled as app assets, one fragment per page, and lets
 * the user share the current image, set it as wallpaper, or toggle captions. The pager adapter
 * builds each page from three parallel string arrays (files, titles, captions). It keeps weak
 * references to live pages so caption changes can be pushed to pages that already exist.
 * captionsShown is the shared caption state: new pages read it when they are created, and it
 * survives instance-state round trips. Setting a wallpaper first passes a storage permission
 * check. It then either streams the asset straight into WallpaperManager, or copies it to public
 * Pictures storage, registers it with the media store and opens an ACTION_ATTACH_DATA chooser. A
 * wallpaper-changed receiver is registered in onCreate and unregistered in onDestroy, and it shows
 * a success toast only when a direct set is pending.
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
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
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

public class Gallery126542_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Bundle key for captionsShown; written in onSaveInstanceState and read in both onCreate and
     * onRestoreInstanceState with a default of true.
     */
    private static final String CAPTION_STATE_KEY = "CaptionState";

    /**
     * Created once in the static block and shared by all instances; only isParentReachable uses
     * it.
     */
    private static AndromoActivity.ParentResolver parentResolver;

    int pendingIndex = -1;
    /**
     * When true, onCreate moves the pager to the page given by the "index_position" intent extra.
     */
    private boolean restoreIndexEnabled = true;
    PhotoViewPager viewPager;
    /**
     * Set once in the constructor; gates the wallpaper menu entries and the whole body of
     * setAsWallpaper.
     */
    private boolean wallpaperSupported;
    private boolean shareSupported;
    /**
     * Set to false in the constructor, so onCreateOptionsMenu removes the captions item and a
     * fresh start (no saved state) begins with captions hidden.
     */
    private boolean captionsAvailable;

    /**
     * Set to 2 before each request; onRequestPermissionsResult and the direct request both use the
     * literal 2, so the three must stay equal.
     */
    private int storagePermissionRequest;
    private final  BroadcastReceiver wallpaperChangedReceiver = new Gallery126542_Content.WallpaperSetReceiver();
    /**
     * True only while a direct WallpaperManager set is in progress; the receiver uses it to decide
     * whether to toast, then clears it.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption visibility for every page; onCreate overwrites this initial value before any
     * page exists.
     */
    private boolean captionsShown = captionsAvailable;

    /**
     * Obtained in onCreate and handed to each page fragment built by getItem.
     */
    private ImageCache imageCache = null;

    Gallery126542_Content.PhotoPagerAdapter pagerAdapter;

    static {
		parentResolver = new ParentResolver();
	}

    /**
     * Capability flags are fixed here, before onCreate runs; sharing is on and captions are off
     * for every instance.
     */
    public Gallery126542_Content() {
        wallpaperSupported = !DeviceUtils.isWallpaperRestricted();
        shareSupported = true;
        captionsAvailable = false;
    }

    private Uri exportImageToStorage(int itemIndex, boolean setAsWallpaper) {
        Uri wallpaperUri = null;
        File wallpaperFile = null;
        String photoFile = this.getPhotoAssetPath(itemIndex);
        if (photoFile == "") {
            return null;
        }
        // For an asset path ending in "x.png", getLastPathSegment yields "x.png", and the
        // extension below is ".png", dot included.
        Uri photoUri = Uri.parse(photoFile);
        if (photoUri == null) {
            return null;
        }
        String fileName = photoUri.getLastPathSegment();

        String fileBaseName = null;
        String fileExtension = fileName.substring(fileName.lastIndexOf("."));
        // Wallpaper exports use the base name "wallpaper" plus the asset's extension. Other
        // exports use the whole file name as the base and append the extension again, so "x.png"
        // is saved as "x.png.png".
        if (setAsWallpaper) {
            if (fileName == null || "".equals(fileName)) {
                fileBaseName = "wallpaper";
                fileExtension = ".jpg";
            } else {
                fileBaseName = "wallpaper";
                fileExtension = fileName.substring(fileName.lastIndexOf("."));
            }
        } else {
            if (fileName == null || "".equals(fileName)) {
                fileBaseName =  "image";
                fileExtension = ".jpg";
            } else {
                fileBaseName =  fileName;
                fileExtension =  fileName.substring(fileName.lastIndexOf("."));
            }
        }
        File dir = null;
        // From API 8 the public Pictures directory comes from the platform call; older builds
        // assemble the same path under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
        } else {
            dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
        }
        // Creates the folder and any missing parents on the first export.
        if(!dir.exists()) {
            dir.mkdirs();
        }
        String dirUrl = dir.getAbsolutePath();
        String fileUri = null;
        if (dirUrl != null) {
            // Picks a free name in the folder, for example wallpaper1.jpg when wallpaper.jpg
            // already exists.
            fileUri = uniqueFileUrl(dirUrl, fileBaseName, fileExtension);
        }
        if (fileUri != null) {
            wallpaperUri = Uri.parse(fileUri);
            if (wallpaperUri != null) {
                wallpaperFile = new File(wallpaperUri.getPath());
            }
        }
        // The copy runs only if a target path was produced; otherwise the method returns null.
        if (wallpaperFile != null) {
            try {
                // AssetManager.openFd works only for assets stored uncompressed in the package;
                // for a compressed asset it throws IOException, which is caught below.
                Gallery126542_Content.copyAssetToFile(this.getResources().getAssets().openFd(
                        photoFile), wallpaperFile);
                // Make the new file a part of the Media DB
                sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        wallpaperUri));
            } catch (IOException e) {
                // The Uri is still returned after a failure; setAsWallpaper checks that the file
                // exists before inserting it into the media store.
                e.printStackTrace();
            }
        }
        return wallpaperUri;
    }

    private static String uniqueFileUrl(String parentDir, String baseName, String extension) {
        String filename = baseName + extension;

        File tryFile = new File(parentDir, filename);
        int suffix = 0;
        while (tryFile.exists()) {
            filename = baseName + ++suffix + extension;
            tryFile = new File(parentDir, filename);
        }
        return "file://" + parentDir + File.separator + filename;
    }

    /**
     * Shared entry point for both wallpaper actions. If permission is already granted it sets the
     * wallpaper at once; otherwise it requests the permission, first behind an explanation dialog
     * if the platform asks for one, and the flow resumes in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        storagePermissionRequest = 2;

        final int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after an earlier denial that did not block further
            // prompts, so the explanation dialog appears only on repeat attempts.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining why we need write to user storage
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int button) {
                        // Only OK starts the request; Cancel just closes the dialog and nothing
                        // else happens.
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery126542_Content.this,
                                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    storagePermissionRequest);
                        }
                    }
                };
                final String requestText = getString(R.string.file_save_permission_request);
                new AlertDialog.Builder(this).setMessage(requestText)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener).create().show();
            } else {
                // Show permission activity directly.
                ActivityCompat.requestPermissions(this, new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        } else {
            // Permission is already held, so the page currently on screen is used.
            setAsWallpaper(this.viewPager.getCurrentItem());
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery126542_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts; any other style id is
     * returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int overridesResId = super.getDetailOverridesResId();
        if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return overridesResId;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ignores positions outside 0..count-1, so callers can pass position+1 on the last page.
     * instantiateItem returns the existing page or builds one through getItem, and refreshes its
     * weak reference in the adapter.
     */
    private void updateFragmentState(int position, boolean captionsVisible, boolean animate) {
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(this.viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    /**
     * Streams the asset into destFile through an 8 KB buffer. Errors are logged and rethrown to
     * the caller, and both streams are closed in the finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream; writing only len bytes keeps a short final chunk
            // from adding stale buffer contents.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw(e);
        } finally {
            try {
                if (in != null) in.close();
                if (out != null)  out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw(e);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided entirely by the shared resolver for the
        // "material" style.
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

        // The group id, not the item id, selects the action; it must match the groups added in
        // onCreateContextMenu: 1 for wallpaper and 3 for share.
        int itemIndex = viewPager.getCurrentItem();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperSupported) {
                        checkStoragePermission();
                    }
                    return true;
                // Group 2 is never added to the menu here; it is consumed without any action.
                case 2:
                    return true;
                case 3:
                    if (shareSupported) {
                        Intent shareIntent = createShareIntent(itemIndex);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
        }
        // Items from unknown groups go to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery126542_activity_title);

        // With no saved state, captions start as captionsAvailable (false). With saved state but
        // no stored key, the default is true.
        captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean(
                CAPTION_STATE_KEY, true) : captionsAvailable;

        imageCache = ImageCache.getInstance(this);

        // Register for wallpaper change events.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with the unregisterReceiver in onDestroy; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperChangedReceiver, intentFilter);

        // The adapter needs the support fragment manager so pages can be restored after
        // recreation.
        pagerAdapter = new Gallery126542_Content.PhotoPagerAdapter(getSupportFragmentManager());

        // set up the ViewPager
        this.viewPager = findViewById(R.id.pager);
        // Converts a 16 dp gap between pages to pixels; for example, a display density of 2.0
        // gives 32 px.
        this.viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics()));
        this.viewPager.setAdapter(pagerAdapter);

        // The activity receives page events so caption state can follow swipes.
        this.viewPager.setOnPageChangeListener(this);

        if (restoreIndexEnabled) {
            // if extras are present, restore to the specified index
            Bundle args = getIntent().getExtras();
            int useIndex = -1;
            if (args != null) {
                // A missing extra leaves useIndex at -1, which means stay on the first page.
                // ViewPager clamps an index beyond the page count to the last page, and the jump
                // is not animated.
                useIndex = args.getInt("index_position", -1);
            }
            if (useIndex != -1) {
                this.viewPager.setCurrentItem(useIndex, false);
            }
        }

        // Create an ad.
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout),
				AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Each entry below uses item id 0, so onContextItemSelected tells them apart only by
        // group.
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperSupported) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareSupported) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflates the resource menu, removes items whose capability flag is off, then adds a share
     * action with the R.id.share id that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // If we can't display captions remove the menu option.
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }

            // If we can't set as wallpaper remove the menu option.
            if (!wallpaperSupported) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Add a share action when sharing is supported.
        if (shareSupported) {
            // Share is added in code rather than from the resource menu, and it is always shown as
            // a toolbar action with a share icon.
            MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE,
                    R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Loads the same content ad into the same container as onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Create an ad.
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout),
				AdConfig.CONTENT);
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered, so it is not kept past the activity's
        // life.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.captions:
                // The page on screen is updated with animation. Other live pages
                // switch without it. Pages created later pick up captionsShown through getItem.
                captionsShown = !captionsShown;
                int itemIndex = this.viewPager.getCurrentItem();
                updateFragmentState(itemIndex, captionsShown, true);

                // Update state on other Fragments.
                for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                    PhotoViewerFragment fragment = null;
                    WeakReference<Fragment> fragRef = this.pagerAdapter.fragmentRefs.get(i);
                    if (fragRef != null) {
                        fragment = (PhotoViewerFragment) fragRef.get();
                    }
                    if ((i != itemIndex) && (fragment != null)) {
                        fragment.setCaptionsVisible(captionsShown, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // Uses the same permission-gated path as the context menu entry.
                checkStoragePermission();
                return true;
            case R.id.share:
                // The share chooser targets the page currently on screen.
                Intent shareIntent = createShareIntent(this.viewPager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * During a swipe, position is the left page and position+1 the page coming into view. Both get
     * the current caption state without animation, so neither shows a stale state while partly
     * visible.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Show or hide the fragment captions as we swipe between pages.
        updateFragmentState(position, captionsShown, false);
        updateFragmentState(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(final int position) {

        this.viewPager.activeView = null;

        // Show or hide the fragment captions when reaching a page.
        updateFragmentState(position, captionsShown, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Continues the flow started by checkStoragePermission. Only request code 2 is handled here;
     * other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // grantResults is empty when the permission request is interrupted, so the length check
        // comes first. The wallpaper is taken from the page showing now, which may differ from the
        // page showing when the request started.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(this.viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can restore the view hierarchy
        if (savedInstanceState != null) {
            // This runs after onCreate and reads the same key with the same default, so it only
            // re-applies the value onCreate already read.
            captionsShown = savedInstanceState.getBoolean(CAPTION_STATE_KEY, true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Saved after the superclass so it lands in the same bundle that onCreate and
            // onRestoreInstanceState read.
            savedInstanceState.putBoolean(CAPTION_STATE_KEY, captionsShown);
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
        this.setContentView(R.layout.photo_main);
    }

    /**
     * Builds an ACTION_SEND intent whose stream extra is a content Uri made of a fixed provider
     * authority followed by the asset path, and wraps it in a chooser. It returns null when
     * sharing is off or the index maps to no asset. The type is image/jpeg whatever the file's
     * extension.
     */
    private Intent createShareIntent(int itemIndex) {
        Intent shareIntent = null;

        if (shareSupported) {

            if (shareSupported) {

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String photoFile = this.getPhotoAssetPath(itemIndex);
                if (photoFile != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri
                            .parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/"
                                    + photoFile));
                } else {
                    shareIntent = null;
                }
            }

            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent,
                        getString(R.string.share_using));
            }
        }
        return shareIntent;
    }

    /**
     * Maps a page index to its asset path by adding a fixed gallery folder prefix to the entry in
     * the photo files array. It returns "" for an out-of-range index or an empty entry, and
     * callers treat "" as no image. For example, index 0 with entry "a.jpg" gives "<gallery
     * folder>/a.jpg".
     */
    private String getPhotoAssetPath(int itemIndex) {
        String assetPath = "";
        String[] photosFileNames = this.getResources().getStringArray(
                R.array.Gallery126542_photo_files);
        if (itemIndex >= 0 && itemIndex < photosFileNames.length) {
            if (photosFileNames[itemIndex] != "") {
                assetPath = "Gallery126542/gallery_736234_498785_126542/" + photosFileNames[itemIndex];
            }
        }
        return assetPath;
    }

    /**
     * Uses one of two paths. Below API 9, when WallpaperHelper.useChooser() is false, the asset is
     * streamed straight into WallpaperManager. Otherwise the image is exported to storage, its
     * media store Uri is found or created, and an ACTION_ATTACH_DATA chooser is opened. That path
     * has a fallback helper and, after that, a direct set.
     */
    private void setAsWallpaper(int itemIndex) {
        if (wallpaperSupported) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser()) {
                String photoFile = this.getPhotoAssetPath(itemIndex);
                if (photoFile != "") {
                    // Set the resource as the wallpaper.
                    try {
                        // Set before the stream is handed over, so the wallpaper-changed broadcast
                        // that follows a successful set finds it true and shows the toast.
                        wallpaperPending = true;
                        InputStream inputStream = this.getResources().getAssets().open(photoFile);
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        wm.setStream(inputStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        // On failure the flag is reset so a later, unrelated wallpaper change does
                        // not trigger the success toast.
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (wallpaperSupported) {
                    String photoFile = this.getPhotoAssetPath(itemIndex);
                    if (photoFile != "") {
                        Intent wallpaperIntent = null;
						// Passing wallpaperSupported (true here) as setAsWallpaper names the
						// export "wallpaper" plus the asset's extension.
						Uri outputUri = exportImageToStorage(itemIndex, wallpaperSupported);
						// Look up the exported image in the media store, adding it if missing.
						File imageFile = new File(outputUri.getPath());
						String filePath = imageFile.getAbsolutePath();

						Uri imageUri = null;
						// Looks for a media store row whose DATA column equals the exported file's
						// absolute path.
						Cursor cursor = getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
								MediaStore.Images.Media.DATA + "=? ",
								new String[] { filePath }, null);
						// A matching row gives a Uri made from the images collection plus the
						// row's _ID, for example id 42 gives .../images/media/42.
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (imageFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, filePath);
							imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}
	
                        if (imageUri != null) {
                            // ACTION_ATTACH_DATA with an image type lists every app that accepts
                            // an image to use elsewhere. The grant flags let the chosen app open
                            // the media store Uri.
                            wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            wallpaperIntent.setDataAndType(imageUri, "image/*");
                            wallpaperIntent.putExtra("mimeType", "image/*");
                            wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}

                        if (wallpaperIntent != null) {
                            Intent chooserIntent = Intent.createChooser(wallpaperIntent,
                                    getString(R.string.set_as_chooser_title));
                            // NEW_TASK starts the chooser in a separate task from this activity.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                                return;
                            } catch (ActivityNotFoundException e) {
                                // If no app handles the intent, the helper's fallback is tried. If
                                // there is none, control falls through to the direct set below.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                    return;
                                }
                            }
                            try {
								if (photoFile != "") {
									// Set the resource as the wallpaper.
									try {
										// Same direct set as the pre-API-9 branch: the pending
										// flag enables the toast and is reset on failure.
										wallpaperPending = true;
										InputStream inputStream = this.getResources().getAssets().open(photoFile);
										WallpaperManager wm = WallpaperManager.getInstance(this);
										wm.setStream(inputStream);
										getActivityTitleForAnalytics();
									} catch (IOException inputStreamException) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
                                }
                            } catch (final NullPointerException exNPE) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Supplies one PhotoViewerFragment per entry of the photo files array. It records a weak
     * reference to each instantiated page so the activity can reach live pages without keeping
     * them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Keyed by page position. Entries are replaced or cleared but never removed, so a lookup
         * can return a reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference makes the caption loop skip this position until it is
            // instantiated again.
            WeakReference<Fragment> fragRef = fragmentRefs.get(position);
            if (fragRef != null) {
                fragRef.clear();
            }
        }

        @Override
        public int getCount() {
            // Reads the array on every call; the count equals the number of photo file entries.
            return getResources().getStringArray(R.array.Gallery126542_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            Resources resources = Gallery126542_Content.this.getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery126542_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery126542_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery126542_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    fragment = PhotoViewerFragment.newInstance("Gallery126542/gallery_736234_498785_126542/" + photoFiles[position],
                            photoTitles[position], photoCaptions[position], captionsShown, imageCache);
                }
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the existing fragment for the position, or creates one
            // through getItem. Any older reference for that position is cleared and replaced by
            // one pointing at the returned fragment.
            Object created = super.instantiateItem(container, position);
            if (created != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) created;

                WeakReference<Fragment> fragRef = fragmentRefs.get(position);
                if (fragRef != null) {
                    fragRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return created;
        }
    }

    /**
     * Wallpaper-changed broadcasts arrive for any wallpaper change. Only changes made while
     * wallpaperPending is true produce the success toast, so the chooser path, which never sets
     * the flag, shows none.
     */
    private final class  WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared after the toast so one set produces at most one message.
                wallpaperPending = false;
            }
        }
    }
}
