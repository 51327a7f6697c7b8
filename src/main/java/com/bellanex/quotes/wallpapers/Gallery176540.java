/*
 * Shows a swipeable pager of photos bundled as app assets. Each page is a fragment built from
 * three parallel string-array resources holding file names, titles and captions. From the options
 * or context menu the user can toggle captions on every live page, share the current photo through
 * a chooser, or set it as wallpaper. Setting wallpaper checks the storage-write permission, copies
 * the asset to a uniquely named file under the public Pictures folder, finds or inserts it in the
 * media store and offers an attach-data chooser, falling back to writing the asset straight into
 * the wallpaper manager. A receiver registered in onCreate and unregistered in onDestroy confirms
 * a direct wallpaper set, and caption visibility survives recreation through the saved-instance
 * bundle.
 */
package com.bellanex.quotes.wallpapers;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.provider.MediaStore.Images;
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

public class Gallery176540 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * One resolver is shared by every instance of this activity; isParentReachable asks it about
     * this activity with the "material" key.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isParentReachable(Gallery176540.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities come from a string-array resource rather
        // than being hard-coded.
        return this.getResources().getStringArray(com.bellanex.quotes.wallpapers.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176540_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Photo";
    }

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    int lastPosition = -1;
    /**
     * While this stays false, onCreate ignores any "index_position" extra and the pager opens on
     * its first page.
     */
    private boolean scrollToIntentIndex = false;
    /**
     * Computed once when the activity is constructed; it hides the wallpaper menu entries and
     * makes setAsWallpaper do nothing on restricted devices.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    private boolean shareEnabled = true;
    private boolean captionsAvailable = true;
    /**
     * Set to 2 in checkPermissionThenSetWallpaper, the same code that onRequestPermissionsResult
     * handles, so a granted request resumes the wallpaper flow.
     */
    private int storagePermissionRequestCode;

    @Override
    protected boolean isDetailActivity() {
    	return true;
    }

    /**
     * Indicates whether the base activity handles the custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
	}

    /**
     * Held in a final field so the exact instance registered in onCreate is the one unregistered
     * in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();

    /**
     * Custom BroadcastReceiver built specifically to handle the
     * WALLPAPER_CHANGED broadcast
     *
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast arrives for any wallpaper change. The toast appears only when this
			// activity flagged a direct set, and clearing the flag keeps a later unrelated change
			// from showing it again.
			if (wallpaperPending) {
				Toast.makeText(context,
					R.string.wallpaper_set_successfully,
					Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}

    }

    /**
     * Set just before a direct WallpaperManager write, and cleared by the receiver or by an
     * IOException during that write.
     */
    private boolean wallpaperPending = false;
    /**
     * The field initializer copies captionsAvailable, but onCreate always overwrites this from
     * saved state or from captionsAvailable again.
     */
    private boolean captionsVisible = captionsAvailable;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class finishes its delayed ad work, a content ad is loaded into the
        // layout's ad container.
        LinearLayout contentAdView = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdView,
                AdConfig.CONTENT);
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 2 is the storage request issued by checkPermissionThenSetWallpaper; any other code
		// is passed to the base activity.
		switch (requestCode) {
			case 2: {
				// Only the first result is checked because exactly one permission is requested. An
				// empty array, which a cancelled request gives, or a denial leaves the wallpaper
				// flow ended.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The page shown now is used, not the one shown when the request began, so
					// swiping during the prompt changes which photo is set.
					int position = pager.getCurrentItem();
					setAsWallpaper(position);
				}
				return;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

	}

    /**
     * Obtained in onCreate before the adapter exists and handed to every page fragment.
     */
    private ImageCache imageCache = null;

	/**
	 * Creates one PhotoViewerFragment per photo and tracks the live ones so caption changes can
	 * reach pages that are off screen.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		@SuppressLint("UseSparseArrays")
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count comes from the file-name array alone, so the title and caption arrays
            // must be at least as long, because getItem indexes all three by the same position.
            return Gallery176540.this.getResources().getStringArray(R.array.Gallery176540_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources r = Gallery176540.this.getResources();
            String[] photoFiles = null;
            String[] photoTitles = null;
            String[] photoCaptions = null;

            if (r != null) {
                photoFiles = r.getStringArray(R.array.Gallery176540_photo_files);
                photoTitles = r.getStringArray(R.array.Gallery176540_photo_titles);
                photoCaptions = r.getStringArray(R.array.Gallery176540_photo_captions);
            }
            else
            {
                return null;
            }

            if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
                // The asset path is the fixed gallery folder plus the file name. The current
                // captionsVisible value is passed so a newly created page opens in the state the
                // user last chose.
                return PhotoViewerFragment.newInstance("Gallery176540/gallery_736234_498785_176540/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery176540.this.captionsVisible, Gallery176540.this.imageCache);
            }
            else {
                return null;
            }

        }

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment it already holds for this position or creates
			// one through getItem. The cast assumes every page is a PhotoViewerFragment.
			Object returnValue = super.instantiateItem(container, position);
			if (returnValue != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) returnValue;
				// An older reference for the same position is cleared before it is replaced, so
				// the map holds only the newest fragment.
				WeakReference<Fragment> existingRef = fragmentRefs.get(position);
				if (existingRef != null) {
					existingRef.clear();
				}

				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return returnValue;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The map entry stays in place, but its cleared reference yields null, so the captions
			// loop in onOptionsItemSelected skips this position.
			super.destroyItem(container, position, object);
			WeakReference<Fragment> existingRef = fragmentRefs.get(position);
			if (existingRef != null) {
				existingRef.clear();
			}
		}
    }

    @Override
    protected int getDetailOverridesResId() {
        // The unpinned detail styles are swapped for their pinned counterparts, with and without a
        // background image. Any other style is returned unchanged.
        int currentResId = super.getDetailOverridesResId();

        if (currentResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (currentResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }

        return currentResId;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @SuppressLint("NewApi")
    private Uri exportPhotoToStorage(int position, boolean forWallpaper)
    {
        // getPhotoPath returns an empty string for an out-of-range position, and then nothing is
        // exported and null is returned.
        String photoFilePath = getPhotoPath(position);
        if (photoFilePath != "") {
            Uri assetUri = Uri.parse(photoFilePath);
            if (assetUri != null) {
                String assetFileName = assetUri.getLastPathSegment();
                // lastIndexOf keeps the dot in the extension: an asset named "sunset.png" gives
                // ".png".
                String defaultFileExtension = assetFileName.substring(assetFileName.lastIndexOf("."));

                String targetFileName;
                String targetFileExtension;

                if (forWallpaper) {
                    // For wallpaper the copy is named "wallpaper" with the asset's own extension,
                    // so "sunset.png" becomes "wallpaper.png". buildUniqueFilePath then adds a
                    // number if that name is taken.
                    targetFileName = "wallpaper";
                    targetFileExtension = ".jpg";
                    if (assetFileName != null && !"".equals(assetFileName)) {
                        targetFileExtension = assetFileName.substring(assetFileName.lastIndexOf("."));
                    }
                }
                else
                {
                    targetFileName = "image";
                    targetFileExtension = ".jpg";
                    if (assetFileName != null && !"".equals(assetFileName)) {
                        targetFileName = assetFileName;
                        targetFileExtension = defaultFileExtension;
                    }
                }

                File targetDirectory;
                // From API 8 onward the system's public Pictures directory is used. Older builds
                // assemble the same Pictures path from the external storage root, and both add the
                // app's own subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    String subdir = File.separator + "Death Quotes Wallpapers";
                    File storageDirectory = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
                    targetDirectory = new File(storageDirectory, subdir);
                }
                else
                {
                    targetDirectory = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
                }

                // mkdirs also creates any missing parent folders; its result is not checked here.
                if (!targetDirectory.exists()) {
                    targetDirectory.mkdirs();
                }

                String directoryPath = targetDirectory.getAbsolutePath();
                String targetFilePath = null;
                Uri targetUri = null;

                if (directoryPath != null) {
                    targetFilePath = buildUniqueFilePath(directoryPath, targetFileName, targetFileExtension);
                    if (targetFilePath != null) {
                        targetUri = Uri.parse(targetFilePath);
                    }
                }

                File targetFile = null;
                if (targetUri != null) {
                    targetFile = new File(targetUri.getPath());
                }

                if (targetFile != null) {
                    try {
                        // The asset is copied byte for byte. The media scanner broadcast then asks
                        // the system to index the new file so gallery and wallpaper apps can see
                        // it.
                        AssetFileDescriptor sourceFile = getResources().getAssets().openFd(photoFilePath);
                        copyAssetToFile(sourceFile, targetFile);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The target URI is returned even when the copy threw and only logged, so
                // setAsWallpaper decides what to do by querying the media store and checking
                // whether the file exists.
                return targetUri;
            }
        }
        return null;
    }

    /**
     * Copies in 8 KB chunks until read returns -1, so a 20,000-byte asset takes three reads: 8192,
     * 8192 and 3616 bytes. IO errors are logged and rethrown, and both streams are closed in
     * finally.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File targetFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(assetFile.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(targetFile));

            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw(e);
        }
        finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    // Closing the buffered output flushes its last partial buffer; without the
                    // close the tail of the file would never reach disk.
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw(e);
            }
        }
    }

    private static String buildUniqueFilePath(String directoryPath, String fileName, String fileExtension) {
        int fileNumber = 0;
        String targetFileName = fileName + fileExtension;
        File targetFile = new File(directoryPath, targetFileName);

        while (targetFile.exists()) {
            fileNumber++;
            targetFileName = fileName + fileNumber + fileExtension;
            targetFile = new File(directoryPath, targetFileName);
        }

        return "file://" + directoryPath + File.separator + targetFileName;
    }

    private void checkPermissionThenSetWallpaper()
    {
        // This must stay equal to the case handled in onRequestPermissionsResult, which also
        // matches the literal 2 passed in the no-rationale branch below.
        storagePermissionRequestCode = 2;
        // Check if we have permission to write files
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation for needing the permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user. After the user sees the
                // explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button sends the permission request. Cancel just
                        // closes the dialog, so the wallpaper flow ends without asking again.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176540.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        storagePermissionRequestCode);
                                break;
                            default:
                                // do nothing
                        }
                    }
                };

                // The rationale dialog appears only when the system reports that the user denied
                // the permission before.
                String message = getString(R.string.file_save_permission_request);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener);

                builder.setNegativeButton(android.R.string.cancel, listener);

                android.support.v7.app.AlertDialog dialog = builder.create();
                dialog.show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // Permission has already been granted
            int position = pager.getCurrentItem();
            // With the permission already granted, the wallpaper flow runs at once for the page on
            // screen.
            setAsWallpaper(position);
        }
    }

    /**
     * Returns null when sharing is off or the position has no photo. Otherwise it returns a
     * chooser around an image/jpeg ACTION_SEND whose stream is a content URI under the app's own
     * provider authority, so the receiving app reads the asset without a file copy.
     */
    private Intent createShareIntent(int position)
    {
        Intent target = null;

        if (shareEnabled) {
            if (shareEnabled) {
                target = new Intent(Intent.ACTION_SEND);
                target.setType("image/jpeg");

                String photoFilePath = getPhotoPath(position);

                if (photoFilePath != "") {
                    target.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoFilePath));
                }
                else
                {
                    target = null;
                }
            }

            if (target != null) {
                target = Intent.createChooser(target, getString(R.string.share_using));
            }
        }

        return target;
    }

    /**
     * Positions outside the array, such as -1 or a value equal to its length, yield an empty
     * string instead of throwing. Callers treat that empty string as "no photo".
     */
    private String getPhotoPath(int position)
    {
        String[] photoFiles = this.getResources().getStringArray(R.array.Gallery176540_photo_files);
        String photoFile = null;
        if (position >= 0 && position < photoFiles.length) {
             photoFile = photoFiles[position];
        }

        String photoFilePath = "";
        if (photoFile != null && photoFile != "") {
            photoFilePath = "Gallery176540/gallery_736234_498785_176540/" + photoFile;
        }

        return photoFilePath;
    }

    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            // Below API 9, when the helper asks for no chooser, the asset stream goes straight
            // into WallpaperManager. The method then returns without exporting a file.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
                    && !WallpaperHelper.useChooser()) {

                String photoFilePath = getPhotoPath(position);

                if (photoFilePath != "") {
                    try {
                        // The flag is raised before setStream because the wallpaper-changed
                        // broadcast may arrive as soon as the stream is applied.
                        wallpaperPending = true;
                        InputStream photoStream = this.getResources().getAssets().open(photoFilePath);
                        WallpaperManager.getInstance(this).setStream(photoStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                        // tried to set to an invalid bitmap, or other error
                    }
                }

                return;
            }

            if (wallpaperEnabled) {
                String photoFilePath = getPhotoPath(position);
                if (photoFilePath != "") {
                    // Exports a copy named "wallpaper" plus the asset's extension. Other apps need
                    // a real file or a media-store entry, because they cannot read this app's
                    // assets.
                    Uri wallpaperUri = exportPhotoToStorage(position, wallpaperEnabled);

                    Uri selectedImageUri = null;

                    File file = new File(wallpaperUri.getPath());

                    final String path = file.getAbsolutePath();
                    // Looks for an existing media-store row whose DATA column equals the exported
                    // path. If one is found, its _ID is appended to the images URI, so an id of 42
                    // gives ".../images/media/42".
                    Cursor cursor = this.getContentResolver().query(
                            Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { Images.Media._ID },
                            Images.Media.DATA + "=? ",
                            new String[] { path }, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        final int id = cursor.getInt(cursor
                                .getColumnIndex(Images.Media._ID));
                        selectedImageUri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

                    } else if (file.exists()) {
                        final ContentValues values = new ContentValues();
                        values.put(Images.Media.DATA, path);
                        selectedImageUri = this.getContentResolver()
                                .insert(Images.Media.EXTERNAL_CONTENT_URI,
                                        values);
                    }
                    // The cursor is closed whichever branch ran, even when the query matched
                    // nothing.
                    if (cursor != null) {
                        cursor.close();
                    }


                    if (selectedImageUri != null) {
                        final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(selectedImageUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        final Intent chooser = Intent.createChooser(intent,
                                this.getString(R.string.set_as_chooser_title));
                        // The chooser is launched in a new task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            this.startActivity(chooser);
                        } catch (final ActivityNotFoundException activityNotFound) {
                            // When no activity can handle the chooser, the wallpaper helper's
                            // fallback is opened if it has one. Otherwise the asset is written
                            // straight into WallpaperManager, as on old devices.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(this);
                            } else {
                                try {

                                    if (photoFilePath != "") {
                                        try {
                                            wallpaperPending = true;
                                            InputStream photoStream = this.getResources().getAssets().open(photoFilePath);
                                            WallpaperManager.getInstance(this).setStream(photoStream);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException e) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                            // tried to set to an invalid bitmap, or other error
                                        }
                                    }

                                } catch (final NullPointerException e) {
                                    // just fail
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // The photo_main layout supplies the pager and the content ad container that onCreate
        // looks up.
        this.setContentView(R.layout.photo_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176540_activity_title);
        if (savedInstanceState != null) {
            // A restored activity keeps the caption state it saved, defaulting to visible. A fresh
            // start uses captionsAvailable.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsAvailable;
        }

        // The cache is fetched before the adapter is created, so getItem hands each fragment a
        // non-null cache.
        imageCache = ImageCache.getInstance(this);

        // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(wallpaperChangeReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages: at a density of 2.0 the margin is 32
        // px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (scrollToIntentIndex) {

            int indexPosition = -1;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                indexPosition = extras.getInt("index_position", -1);
            } else {
                indexPosition = -1;
            }

            if (indexPosition != -1) {
                // Jumps to the requested page without a scroll animation.
                pager.setCurrentItem(indexPosition, false);
            }
        }

        LinearLayout contentAdView = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdView,
                AdConfig.CONTENT);
    }

    private void setFragmentCaptionState(int position,
            boolean captionsVisible, boolean animate) {
        // The bounds check matters because onPageScrolled also passes index + 1, which equals the
        // page count while the last page is showing. instantiateItem returns the fragment already
        // held for a position, or creates it.
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (frag != null) {
                frag.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int index, float offset, int offsetPixels) {
        // Both the page being left and the one sliding in get the current caption state without
        // animation, so both match while they share the screen during a swipe.
        setFragmentCaptionState(index, captionsVisible, false);
        setFragmentCaptionState(index + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int index) {
        pager.activeView = null;
        setFragmentCaptionState(index, captionsVisible, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Group ids, not item ids, identify the entries: onContextItemSelected handles group 1 as
        // wallpaper and group 3 as share, and every item has id 0.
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

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Entries for features that are switched off are removed from the inflated menu.
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // create share menu item
        if (shareEnabled) {
            // The share item is added in code with the id R.id.share, which onOptionsItemSelected
            // handles. It is always shown as an action with a share icon.
            MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int curPosition = pager.getCurrentItem();
        if (curPosition != -1) {
            // Dispatch uses the group id because every context item was added with item id 0.
            // Group 2 is consumed without doing anything.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkPermissionThenSetWallpaper();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent share = createShareIntent(curPosition);
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.set_as_wallpaper: {
                checkPermissionThenSetWallpaper();
                return true;
            }
            case R.id.captions: {
                // The new state is applied to the current page with an animation. Other live pages
                // are switched instantly, and pages created later read it through getItem.
                captionsVisible = !captionsVisible;
                int curPosition = pager.getCurrentItem();

                setFragmentCaptionState(curPosition, captionsVisible, true);

                // Positions never instantiated, or whose references were cleared or collected,
                // give null and are skipped.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        fragment = fragmentRef.get();
                    }
                    PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
                    if ((i != curPosition) && (frag != null)) {
                        frag.setCaptionsVisible(captionsVisible, false);
                    }
               }

                return true;
            }
            case R.id.share: {
                int position = pager.getCurrentItem();
                Intent share = createShareIntent(position);
                if (share != null) {
                    startActivity(share);
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The "CaptionState" key is read back in both onCreate and onRestoreInstanceState,
            // each with a default of true.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // This reads the same key and default as onCreate, so both restore paths agree on the
            // caption state.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered, so the activity no longer gets
        // wallpaper-changed broadcasts after it is destroyed.
        unregisterReceiver(wallpaperChangeReceiver);
    }
}
