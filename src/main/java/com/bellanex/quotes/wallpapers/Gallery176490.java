/*
 * Shows the photos bundled as app assets in a swipeable pager, building one fragment per entry of
 * the photo_files, photo_titles and photo_captions string arrays. From the options and context
 * menus the user can toggle captions on every live page, share the current photo through a content
 * URI, or set it as wallpaper. Setting a wallpaper first checks the external storage write
 * permission, then copies the asset into the public Pictures directory and finds or inserts its
 * MediaStore row. It then offers the resulting content URI to an attach-data chooser, and falls
 * back to WallpaperManager when no chooser target exists. State is shared through fields:
 * captionsVisible is read whenever a fragment is created or refreshed, and wallpaperSetPending
 * links a setStream call to the toast shown by the wallpaper-changed receiver, which onCreate
 * registers and onDestroy unregisters.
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

/**
 * Also acts as the pager's page-change listener, so every scroll or selection pushes the current
 * caption state into the visible fragments.
 */
public class Gallery176490 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Created in onCreate; besides paging, its fragmentRefs map is how the caption toggle reaches
     * fragments that are already built.
     */
    PhotoPagerAdapter pagerAdapter;
    int lastPosition = -1;
    PhotoViewPager viewPager;
    /**
     * onCreate jumps to the intent's index_position extra only when this is true; the field starts
     * false and no code here assigns it.
     */
    private boolean shouldRestoreIndex = false;
    /**
     * Decided once, when the activity is constructed; it hides the wallpaper menu entries and
     * makes applyWallpaper do nothing when false.
     */
    private boolean canSetWallpaper = !DeviceUtils.isWallpaperRestricted();
    private boolean canShare = true;
    private boolean captionsAllowedByDefault = true;
    /**
     * Built with the activity, so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set true just before WallpaperManager.setStream and back to false on IOException or after
     * the receiver's toast, so only a wallpaper change started here gets the success message.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Single source of caption state: getItem passes it to new fragments, refreshFragment pushes
     * it to existing ones, and it is saved under "CaptionState".
     */
    private boolean captionsVisible = captionsAllowedByDefault;
    /**
     * Assigned in onCreate and handed to every PhotoViewerFragment that getItem creates.
     */
    private ImageCache imageCache = null;
    private static ParentResolver parentResolver = new ParentResolver();

    protected boolean isDetailActivity() {
        return true;
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    protected String getActivityTitleForAnalytics() {
        return "" + this.getString(R.string.Gallery176490_activity_title);
    }

    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return parentResolver.isParentReachable(this, "material");
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts and passes any other style
     * id through unchanged, so a superclass value of DetailOverrides_UnpinnedNoImage comes back as
     * DetailOverrides_PinnedNoImage.
     */
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        switch (resId) {
            case R.style.DetailOverrides_UnpinnedNoImage:
                resId = R.style.DetailOverrides_PinnedNoImage;
                break;
            case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
                resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
                break;
        }
        return resId;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Code 2 is the value setWallpaperWithPermission stores in permissionRequestCode; only the
     * first grant result is checked, and a denial or empty result does nothing. Other codes go to
     * the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyWallpaper(viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Missing keys default to visible captions; the value is set before the superclass restores
     * views and fragments.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Written after the superclass call under the same key that onCreate and
     * onRestoreInstanceState read.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176490_activity_title); 
        // A non-null bundle means the activity is being recreated, so the saved toggle wins over
        // the default.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAllowedByDefault;
        imageCache = ImageCache.getInstance(this);
        // Registered before any wallpaper action can run, so the broadcast from setStream can
        // clear wallpaperSetPending.
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, iFilter);
        pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // The 16dp gap between pages is converted to pixels for the current screen; at a density
        // of 2.0 it becomes 32 px.
        viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        if (shouldRestoreIndex) {
            Bundle extras = getIntent().getExtras();
            // -1 marks a missing extra or missing extras bundle, and in that case the pager stays
            // on page 0.
            int targetIndex = (extras != null) ? extras.getInt("index_position", -1) : -1;
            if (targetIndex != -1) {
                viewPager.setCurrentItem(targetIndex, false);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate so the receiver is not kept after the
        // activity is gone.
        unregisterReceiver(wallpaperReceiver);
    }

    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    /**
     * The group id identifies the action (1 for wallpaper, 3 for share) and every item id is 0, so
     * onContextItemSelected switches on getGroupId.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		// The pager's current page is the photo the action applies to.
		int currentItem = viewPager.getCurrentItem();
		if (currentItem != -1) {
			switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        // The permission flow ends in applyWallpaper for the page that is current
                        // when it finishes.
                        this.setWallpaperWithPermission();
                    }
                    return true;
                // Group 2 is consumed without action; no item in that group is added here.
                case 2:
                    return true;
                case 3:
                    if (canShare) {
                        Intent shareIntent = createShareIntent(currentItem);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
			}
		}
		// Any other group falls through to the superclass.
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Entries that the flags disable are removed after inflation, so the toggles only ever
		// hide items from the XML menu.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsAllowedByDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (canShare) {
			// The share item is added in code with the R.id.share id, which is the id
			// onOptionsItemSelected matches.
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // The current fragment is refreshed first and is the only one that animates.
                // Other pages are updated only if their fragment is still referenced.
                // Fragments that were released pick up captionsVisible through getItem when they
                // are recreated.
                captionsVisible = !captionsVisible;
                // The page shown now is refreshed with animation; the loop below skips it.
                int currentItem = viewPager.getCurrentItem();
                // First refresh current fragment.
                refreshFragment(currentItem, captionsVisible, true);
                // Update other fragments.
                for (int i = 0; i < this.pagerAdapter.getCount(); ++i) {
                    Fragment cachedFragment = null;
                    WeakReference<Fragment> fragRef = this.pagerAdapter.fragmentRefs.get(i);
                    if (fragRef != null) {
                        cachedFragment = fragRef.get();
                    }
                    PhotoViewerFragment frag = (PhotoViewerFragment) cachedFragment;
                    if (i != currentItem && frag != null) {
                        frag.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                this.setWallpaperWithPermission();
                return true;
            case R.id.share:
                Intent shareIntent = createShareIntent(viewPager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
        }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Pushes a caption state to the page at position, ignoring positions outside 0..count-1 such
	 * as position + 1 on the last page. instantiateItem returns the existing fragment for that
	 * page or builds one through getItem, and records it in fragmentRefs.
	 */
	private void refreshFragment(int position, boolean captionVisible, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(viewPager, position);
            if (frag != null) {
                frag.setCaptionsVisible(captionVisible, animate);
            }
		}
	}
	
	/**
	 * Every wallpaper change is broadcast here, including changes made by other apps, but the
	 * toast appears only while wallpaperSetPending is true.
	 */
	private final class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

    /**
     * Streams an asset into a file, logging and rethrowing any IOException. The finally block
     * closes the input stream and then the output stream, which flushes the buffered output.
     */
    private static void copyAsset(AssetFileDescriptor assetFd, File destinationFile)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destinationFile));

            // Reads in 8 KB chunks and writes only the n bytes actually read, so a 20000-byte
            // asset is copied as 8192, 8192 and 3616 bytes; read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int n;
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
     * Returns a chooser wrapping an ACTION_SEND intent whose EXTRA_STREAM is a content URI for the
     * photo, or null when sharing is off or the index has no photo path; both callers check for
     * null before startActivity.
     */
    private Intent createShareIntent(int index) {
        Intent shareIntent = null;
        if (canShare) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            if (canShare) {
				shareIntent.setType("image/jpeg");
				String imagePath = getPhotoPath(index);
				if (imagePath != "") {
					// The URI path is the same asset path getPhotoPath returns, appended to the
					// FileAssetProvider authority.
					Uri photoUri = Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + imagePath);
					shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
				}
				else {
					shareIntent = null;
				}
			}
            else {
				shareIntent = null;
			}
        }
		if (shareIntent != null) {
			// Wrapping in a chooser makes the system ask which app to share with, using the
			// share_using title.
			shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
		}
		return shareIntent;
    }

    private static String uniqueFileUri(final String destinationFolder,
                                      final String destinationFilenameWithoutExtension,
                                      final String destinationFileExtension) {
        final String nameWithExtension = destinationFilenameWithoutExtension + destinationFileExtension;
        File destinationFile = new File(destinationFolder, nameWithExtension);
        int duplicateFileIndex = 0;
        String newFileName = nameWithExtension;
        while (destinationFile.exists()) {
            duplicateFileIndex++;
            newFileName = destinationFilenameWithoutExtension + duplicateFileIndex + destinationFileExtension;
            destinationFile = new File(destinationFolder, newFileName);
        }
        return "file://" + destinationFolder + File.separator + newFileName;
    }

    /**
     * Request code handed to requestPermissions; its value 2 is the case
     * onRequestPermissionsResult handles.
     */
    private int permissionRequestCode;
    /**
     * Calls applyWallpaper at once when write permission is already granted. Otherwise it either
     * shows a rationale dialog or requests the permission directly, and a grant returns through
     * onRequestPermissionsResult to applyWallpaper.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;
        // Check if we have write permission
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String promptText = getString(R.string.file_save_permission_request);
                // Only the positive button requests the permission; the negative button just
                // closes the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176490.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(promptText)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create().show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
 		} else {
             this.applyWallpaper(viewPager.getCurrentItem());
        }
    }

    private Uri copyImageToPictures(int index, boolean asWallpaper) {
        String imageFileName = getPhotoPath(index);
        String destinationFilenameWithoutExtension = "";
        String destinationFileExtension = "";
        if (imageFileName != "") {
            Uri photoUri = Uri.parse(imageFileName);
            if (photoUri != null) {
                String photoFileName = photoUri.getLastPathSegment();
                // The extension keeps its leading dot: lastIndexOf finds the final dot, so
                // "city.night.jpg" gives ".jpg".
                destinationFileExtension = photoFileName.substring(photoFileName.lastIndexOf("."));
                if (asWallpaper) {
                    if (photoFileName != null && !"".equals(photoFileName)) {
                        destinationFileExtension = photoFileName.substring(photoFileName.lastIndexOf("."));
                        destinationFilenameWithoutExtension = "wallpaper";
                    } else {
                        destinationFileExtension = ".jpg";
                        destinationFilenameWithoutExtension = "wallpaper";
                    }
                } else {
                    if (photoFileName != null && !"".equals(photoFileName)) {
                        destinationFilenameWithoutExtension = photoFileName;
                    } else {
                        destinationFileExtension = ".jpg";
                        destinationFilenameWithoutExtension = "image";
                    }
                }
                File filesDir;
                // From API level 8 the platform supplies the public Pictures directory; older
                // builds assemble the same path from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    filesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
                }
                else {
                    filesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
                }
                // mkdirs creates the whole chain of missing parent folders before uniqueFileUri
                // checks names inside it.
                if (!filesDir.exists()) {
                    filesDir.mkdirs();
                }
                String folder = filesDir.getAbsolutePath();
                String destinationUriString;
                if (folder != null) {
                    destinationUriString = uniqueFileUri(folder, destinationFilenameWithoutExtension, destinationFileExtension);
                }
                else {
                    destinationUriString = null;
                }
                Uri destinationUri = null;
                File destinationFile = null;
                if (destinationUriString != null) {
                    destinationUri = Uri.parse(destinationUriString);
                    if (destinationUri != null) {
                        // Converting back through the parsed URI gives the File that copyAsset
                        // writes to.
                        destinationFile = new File(destinationUri.getPath());
                    }
                }
                if (destinationFile != null) {
                    try {
                        // openFd reads straight from the APK assets. After the copy, the media
                        // scanner broadcast asks the system to index the new file. On IOException
                        // the trace is logged and the destination URI is still returned.
                        AssetFileDescriptor descriptor = this.getResources().getAssets().openFd(imageFileName);
                        copyAsset(descriptor, destinationFile);
                        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri);
                        sendBroadcast(scan);
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                return destinationUri;
            }
        }
        return null;
    }

    /**
     * Two routes: on API 9 and up, or when WallpaperHelper.useChooser() is true, the photo is
     * copied out and offered through an ACTION_ATTACH_DATA chooser. On older builds the asset
     * stream is passed directly to WallpaperManager.setStream.
     */
    private void applyWallpaper(int index) {
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
                if (canSetWallpaper) {
                    String assetPath = this.getPhotoPath(index);
                    if (assetPath != "") {
                        Uri photoUri = this.copyImageToPictures(index, canSetWallpaper);
                        String path = new File(photoUri.getPath()).getAbsolutePath();
                        // The scanner broadcast may not have been processed yet, so the MediaStore
                        // row is looked up by its DATA column, which holds the file's absolute
                        // path.
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{path}, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            // A matching row turns the file URI into a MediaStore content URI; _ID
                            // 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
                            int id = cursor.getInt(cursor
                                    .getColumnIndex(MediaStore.MediaColumns._ID));
                            photoUri = Uri.withAppendedPath(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""
                                            + id);
                        }
                        else if (path != null) {
                            // With no row yet, one is inserted for the file if it exists on disk;
                            // if the file is missing, photoUri becomes null and no chooser is
                            // shown.
                            File imageFile = new File(path);
                            if (imageFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, path);
                                photoUri = getContentResolver()
                                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                values);
                            } else {
                                photoUri = null;
                            }
                        }
                        // Closed on every route once the id has been read or the insert has been
                        // done.
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (photoUri != null) {
                            // ACTION_ATTACH_DATA lets apps such as wallpaper setters receive the
                            // image, and the flags grant them read and write access to the
                            // MediaStore URI.
                            Intent intent = new Intent(
                                    Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(photoUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(intent,
                                    this.getString(R.string.set_as_chooser_title));
                            // NEW_TASK makes the chosen app start in its own task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.getActivityTitleForAnalytics();
                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e2) {
                                // When no app can take the intent, a WallpaperHelper fallback is
                                // used if one exists; otherwise the wallpaper is set directly from
                                // the asset.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                }
                                else {
                                    try {
                                        if (assetPath != "") {
                                            try {
                                                // Set before setStream because the wallpaper-changed
                                                // broadcast that ends in the success toast can
                                                // arrive only after the call. It is reset on
                                                // IOException so a later change made by another app
                                                // does not show the toast.
                                                wallpaperSetPending = true;
                                                InputStream input = this.getResources().getAssets().open(assetPath);
                                                WallpaperManager.getInstance(this).setStream(input);
                                                this.getActivityTitleForAnalytics();
                                            } catch (IOException ex) {
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    catch (NullPointerException e3) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Same direct route as the fallback above, used on builds below API 9 when the
                // chooser is not requested.
                String assetPath = this.getPhotoPath(index);
                if (assetPath != "") {
                    try {
                        wallpaperSetPending = true;
                        InputStream input = this.getResources().getAssets().open(assetPath);
                        WallpaperManager.getInstance(this).setStream(input);
                        this.getActivityTitleForAnalytics();
                    } catch (IOException ex) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Builds the asset path for a photo by prefixing the folder under the assets root. Returns ""
     * for an index outside the array or an empty array entry, and callers test for that value
     * before using the path.
     */
    private String getPhotoPath(int index) {
        final String packagePath = "Gallery176490/gallery_736234_498785_176490/";
        Resources res = this.getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery176490_photo_files);
        if (index >= 0 && index < photoFiles.length && photoFiles[index] != "") {
            return packagePath + photoFiles[index];
        }
        return "";
    }

	/**
	 * Pages through the photo arrays, one PhotoViewerFragment per entry. FragmentStatePagerAdapter
	 * may release off-screen fragments, so the activity reaches live ones only through the weak
	 * references in fragmentRefs.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Keyed by page position; the weak references do not keep released fragments in memory,
		 * and get() returns null once a fragment is gone.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * The page count is the length of photo_files, read from resources on every call.
		 */
		@Override
		public int getCount() {
			Resources res = getResources();
			String[] photoFiles = res.getStringArray(R.array.Gallery176490_photo_files);
			return  photoFiles.length;		
		}

		@Override
		public Fragment getItem(int position) {
	        Fragment fragment = null;
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery176490_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery176490_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery176490_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    final String packagePath = "Gallery176490/gallery_736234_498785_176490/";
                    fragment = PhotoViewerFragment.newInstance(packagePath + photoFiles[position],
                        photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
                }
            }
	        return fragment;
		}

        /**
         * Both existing and newly created fragments pass through here, so the map always holds the
         * latest instance for each position and any older reference is cleared first.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object newFrag = super.instantiateItem(container, position);

            if (newFrag != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) newFrag;

                WeakReference<Fragment> fragRef = fragmentRefs.get(position);
                if (fragRef != null) {
                    fragRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(frag));
            }
            return newFrag;
        }

		/**
		 * Clearing the reference without removing the map entry makes the caption loop in
		 * onOptionsItemSelected see null and skip that page.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		    super.destroyItem(container, position, object);
			WeakReference<Fragment> fragRef = fragmentRefs.get(position);
		    if (fragRef != null) {
              fragRef.clear();
		    }
		}
	}

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * While dragging, the current page and the next one are both partly on screen, so each gets
     * the caption state without animation.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        refreshFragment(position, captionsVisible, false);
        refreshFragment(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Clears viewPager.activeView before refreshing the page at this position.
        viewPager.activeView = null;
        // The newly selected page is brought up to the current caption state without animation.
        refreshFragment(position, captionsVisible, false);
    }
}
