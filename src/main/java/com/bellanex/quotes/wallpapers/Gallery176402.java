/*
 * Shows a swipeable pager of images bundled as assets, one fragment per page, with options to
 * toggle captions, share the current image, or set it as wallpaper. The adapter builds each page
 * from three parallel string arrays (file names, titles, captions) and keeps weak references to
 * live fragments by position, so caption changes can reach pages that already exist. Setting a
 * wallpaper first checks the write-storage permission under request code 2. On old platforms it
 * then streams the asset straight into WallpaperManager; otherwise it copies the asset to public
 * storage, finds or inserts a MediaStore row for the copy, and offers an attach-data chooser. A
 * receiver registered in onCreate and unregistered in onDestroy shows a success toast when the
 * system reports a wallpaper change while a direct set is pending. Caption visibility survives
 * recreation under the "CaptionState" key.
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

public class Gallery176402 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Reacts to ACTION_WALLPAPER_CHANGED but only toasts while wallpaperPending is true. Only the
	 * direct setStream paths in setAsWallpaper set that flag. Clearing the flag here stops later
	 * wallpaper changes made elsewhere from producing a second toast.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (Gallery176402.this.wallpaperPending) {
				Toast.makeText(context,  com.bellanex.quotes.wallpapers.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				Gallery176402.this.wallpaperPending = false;
			}
		}
	}

	/**
	 * FragmentStatePagerAdapter may destroy and recreate page fragments as the user swipes. The
	 * fragments map records which instance currently sits at each position, so the activity can
	 * reach live pages without holding them strongly.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps position to a weak reference of the fragment last instantiated there. Entries are
		 * cleared on destroy but never removed, so get() on a stored reference may return null.
		 */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			// Super runs first so the page state is saved and the fragment removed. Clearing the
			// reference afterwards makes the caption loop in onOptionsItemSelected skip this
			// destroyed page.
			super.destroyItem(container, position, object);
			final WeakReference<Fragment> weakFragment = this.fragments.get(Integer.valueOf(position));
			if (weakFragment != null) {
				weakFragment.clear();
			}
		}

		@Override
		public final int getCount() {
			// The count comes only from the file-name array. getItem indexes the title and caption
			// arrays with the same position, so those arrays must be at least as long.
			return getResources().getStringArray(com.bellanex.quotes.wallpapers.R.array.Gallery176402_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position) {
			Fragment fragment = null;
			final Resources resources = getResources();
			if (null != resources) {
				final String[] filenames = resources.getStringArray(com.bellanex.quotes.wallpapers.R.array.Gallery176402_photo_files);
				final String[] titles = resources.getStringArray(com.bellanex.quotes.wallpapers.R.array.Gallery176402_photo_titles);
				final String[] captions = resources.getStringArray(com.bellanex.quotes.wallpapers.R.array.Gallery176402_photo_captions);
				if (null != filenames && null != titles && null != captions) {
					// The asset path is the fixed gallery folder plus the file name; for example,
					// file "a.jpg" gives "Gallery176402/gallery_736234_498785_176402/a.jpg". The
					// current captionsShown is passed in, so a page created after a caption toggle
					// starts in the toggled state.
					fragment = PhotoViewerFragment.newInstance("Gallery176402/gallery_736234_498785_176402/" + filenames[position], titles[position], captions[position], captionsShown, imageCache);
				}
			}

			return fragment;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// Super returns the fragment already attached for this position, or creates one
			// through getItem. Either way, the map entry is replaced with a reference to the
			// returned instance.
			Object obj = super.instantiateItem(container, position);
			if (obj != null) {
                // The cast relies on getItem producing only PhotoViewerFragment pages.
                PhotoViewerFragment frag = (PhotoViewerFragment) obj;
				final WeakReference<Fragment> weakFragment = this.fragments.get(Integer.valueOf(position));
				if (weakFragment != null) {
					weakFragment.clear();
				}
				this.fragments.put(Integer.valueOf(position), new WeakReference<Fragment>(frag));
			}

			return obj;
		}
	}

    /**
     * A single resolver is shared by all instances and consulted in isParentReachable.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int pendingIndex = -1;
    /**
     * Set to 2 in setWallpaperWithPermission, the same code onRequestPermissionsResult accepts.
     */
    private int storagePermissionRequest;
    private boolean useIndexExtra = false;
    /**
     * Fixed when the activity is constructed. When the device reports wallpaper as restricted, the
     * menu entries and setAsWallpaper both stay inactive.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsEnabled at construction; onCreate then overwrites it from saved state
     * when there is any.
     */
    private boolean captionsShown = this.captionsEnabled;

    private ImageCache imageCache = null;

    /**
     * Copies through an 8 KB buffer until read returns -1 at end of stream. An IOException is
     * printed and rethrown to the caller. Both streams are closed in finally, input first, so the
     * output is flushed before the method returns.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dest) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(src.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(dest));

            int read;

            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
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

    private static String uniqueFileUri(String path, String prefix, String suffix) {
        int uniqueVal = 0;

        String filename = prefix + suffix;
        File file = new File(path, filename);
        while (file.exists()) {
            uniqueVal += 1;
            filename = prefix + uniqueVal + suffix;
            file = new File(path, filename);
        }

        return "file://" + path + File.separator + filename;
    }

    /**
     * Positions outside 0..count-1 are ignored, so callers may pass position+1 while on the last
     * page. instantiateItem returns the attached fragment when there is one and creates it
     * otherwise, so a target page always receives the state.
     */
    private void applyCaptionState(int position, boolean showCaption, boolean animate) {
        if (position >= 0 && position < this.adapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment) this.adapter.instantiateItem(pager, position);
            if (frag != null) {
                frag.setCaptionsVisible(showCaption, animate);
            }
        }
    }

    /**
     * Returns null when sharing is off or the position has no photo path. Otherwise it returns a
     * chooser around an ACTION_SEND intent of type image/jpeg whose stream points at the image
     * through a content provider.
     */
    private Intent createShareIntent(int position) {
        Intent chooser = null;
        if (shareEnabled) {
            Intent intent = null;
            if (shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                final String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    // The content URI is the provider authority followed by the asset-relative
                    // path, e.g.
                    // ".../FileAssetProvider/Gallery176402/gallery_736234_498785_176402/a.jpg".
                    // The provider serves the asset itself, so no copy to storage is needed for
                    // sharing.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath));
                } else {
                    intent = null;
                }

            }

            if (intent != null) {
                chooser = Intent.createChooser(intent, getString(com.bellanex.quotes.wallpapers.R.string.share_using));
            }
        }

        return chooser;
    }

    private Uri exportPhotoToStorage(int position, boolean isWallpaper) {

        String photoPath = getPhotoPath(position);
        Uri uri = null;
        String extension = "";
        String fileName = "";
        String fileDir = "";
        File file = null;

        if (photoPath != "") {
            Uri assetUri = Uri.parse(photoPath);
            if (assetUri != null) {
                fileName = assetUri.getLastPathSegment();
                // The extension keeps its dot: "a.jpg" gives ".jpg". The asset name is expected to
                // contain a dot, since lastIndexOf returns -1 otherwise.
                extension = fileName.substring(fileName.lastIndexOf("."));
            } else return null;

            if (isWallpaper) {
                if (fileName != null && !"".equals(fileName)) {
                    extension = fileName.substring(fileName.lastIndexOf("."));
                    fileName = "wallpaper";
                } else {
                    fileName = "wallpaper";
                    extension = ".jpg";
                }
            } else {
                if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }
            }

            // API 8 and later ask the platform for the public Pictures directory. Earlier versions
            // build the equivalent Pictures path under the external storage root by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Death Quotes Wallpapers";
            } else {
                fileDir = Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers";
            }

            File storageDir = new File(fileDir);
            if (!storageDir.exists()) {
                // mkdirs also creates any missing parent directories.
                storageDir.mkdirs();
            }

            fileDir = storageDir.getAbsolutePath();

            if (fileDir != null) {
                String tempUri = uniqueFileUri(fileDir, fileName, extension);
                if (tempUri != null) {
                    uri = Uri.parse(tempUri);
                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                }
            }

            if (file != null) {
                try {
                    // openFd requires the asset to be stored uncompressed in the package; a
                    // failure lands in the catch below.
                    copyAssetToFile(getResources().getAssets().openFd(photoPath), file);
					// Asks the media scanner to index the new file, so gallery apps, and the
					// MediaStore lookup in setAsWallpaper, can find it.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // The URI is still returned after a failed copy. setAsWallpaper then relies on
                    // its MediaStore lookup and file.exists() check to decide whether a content
                    // URI can be made.
                    return uri;
                }
            }

        }

        return uri;
    }

    /**
     * Returns "" for positions outside the file array and for empty entries. Callers test for ""
     * to skip all work for such positions.
     */
    private String getPhotoPath(int position) {

        final Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(com.bellanex.quotes.wallpapers.R.array.Gallery176402_photo_files);

        String photoPath = "";

        if (position >= 0 && position < photoFiles.length) {
            if (photoFiles[position] != "") {
                photoPath = "Gallery176402/gallery_736234_498785_176402/" + photoFiles[position];
            }
        }

        return photoPath;
    }

    /**
     * Does nothing unless wallpaper is enabled. Otherwise it picks one of three routes: a direct
     * WallpaperManager stream on old platforms, an ACTION_ATTACH_DATA chooser on a MediaStore
     * content URI, or a helper fallback or direct stream when no app accepts the chooser intent.
     */
    private void setAsWallpaper(int position) {
        if (this.wallpaperEnabled) {
            // Direct streaming is used only below API 9, and only when WallpaperHelper does not
            // ask for the chooser.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser()) {
                // Older devices set the wallpaper straight from the asset
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        // The flag is set before setStream, so the broadcast that follows the
                        // change finds it true and the receiver shows the toast. On IOException it
                        // is reset, so no false success toast appears.
                        this.wallpaperPending = true;
                        final InputStream imagefile = getResources().getAssets().open(photoPath);
                        WallpaperManager.getInstance(this).setStream(imagefile);
                        getActivityTitleForAnalytics();
                    } catch (IOException ioo) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, com.bellanex.quotes.wallpapers.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (this.wallpaperEnabled) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    // wallpaperEnabled is true on this branch, so the export uses the "wallpaper"
                    // base name.
                    Uri fileUri = exportPhotoToStorage(position, this.wallpaperEnabled);
                    Uri contentUri = null;
                    File file = new File(fileUri.getPath());
                    String filepath = file.getAbsolutePath();

                    // Looks up an existing MediaStore row whose DATA column equals the exported
                    // path, because chooser targets receive a content URI rather than a file path.
                    // If the scan has not indexed the file yet and the file exists, a row is
                    // inserted directly instead.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.Media._ID },
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[] { filepath }, null);

                    if (cursor != null && cursor.moveToFirst()) {

                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        // The content URI is the images collection URI with the row id appended,
                        // e.g. id 42 gives ".../images/media/42".
                        contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

                    } else if (file.exists()) {

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filepath);

                        contentUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (contentUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(contentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");

                        // The grant flags let whichever app the user picks open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooserIntent = Intent.createChooser(intent, getString(com.bellanex.quotes.wallpapers.R.string.set_as_chooser_title));
                        // NEW_TASK launches the picked app in its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            // Reached when no activity handles the chooser. The helper fallback is
                            // preferred when available; otherwise the asset is streamed directly,
                            // with the same pending-flag handling as the old-platform branch.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(this);
                            } else {
                                try {
                                    if (photoPath != "") {
                                        try {
                                            this.wallpaperPending = true;
                                            final InputStream imagefile = getResources().getAssets().open(photoPath);
                                            WallpaperManager.getInstance(this).setStream(imagefile);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ioo) {
                                            this.wallpaperPending = false;
                                            Toast.makeText(this, com.bellanex.quotes.wallpapers.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

	private void setWallpaperWithPermission() {
		// Stored so the rationale dialog requests with the same code 2 that
		// onRequestPermissionsResult checks.
		storagePermissionRequest = 2;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// once the user accepts it.

				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Only the positive button requests the permission. Cancel just closes the
						// dialog, so no wallpaper is set and the user must choose the action
						// again.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Gallery176402.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										storagePermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE: break;
						}
					}
				};

				AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.create();
				dialog.show();
				return;
			}

			// No explanation needed, we can request the permission.

			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					2);
		}
		else {
			// When the permission is already held, the page currently shown is acted on at once.
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	@Override
		public final void onPageScrollStateChanged(int state) {/* unused */

		}

		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			// During a drag, the page at position and the next page are both partly visible, so
			// both get the current caption state, without animation, before they appear.
			applyCaptionState(position, captionsShown, false);
			applyCaptionState(position + 1, captionsShown, false);

		}

		/**
		 * After clearing pager.activeView, the settled page receives the current caption state.
		 */
		@Override
		public final void onPageSelected(int position) {
			this.pager.activeView = null;

			applyCaptionState(position, captionsShown, false);
		}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.bellanex.quotes.wallpapers.R.string.Gallery176402_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart and returns any other style
        // unchanged.
        int result = super.getDetailOverridesResId();

        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }

        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.bellanex.quotes.wallpapers.R.array.activity_000_classes);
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
        boolean r = false;
        // Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares.
        // Group 2 is consumed with no action, and other groups go to super.
        int position = pager.getCurrentItem();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (this.wallpaperEnabled) {
						setWallpaperWithPermission();
					}
                    r = true;
                }
                break;

                case 2: {
                    r = true;
                }
                break;

                case 3: {
                    if (this.shareEnabled) {
                        Intent shareIntent = createShareIntent(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    r = true;
                }
                break;

                default: {
                    r = super.onContextItemSelected(item);
                }
                break;
            }
        } else {
            r = super.onContextItemSelected(item);
        }

        return r;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setToolbarTitle(com.bellanex.quotes.wallpapers.R.string.Gallery176402_activity_title);

        // The saved value wins over the default; if the key is missing from the saved bundle,
        // captions are shown.
        this.captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsEnabled;

        this.imageCache = ImageCache.getInstance(this);

        IntentFilter wfilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy. Those two calls must stay paired, or
        // unregisterReceiver throws for a receiver that was never registered.
        registerReceiver(wallpaperChangeReceiver, wfilter);
        
        this.adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = findViewById(R.id.pager);

        final int MARGIN_DP = 16;
        // Converts 16 dp to pixels for the current density; at density 2.0 this gives 32 px
        // between pages.
        final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_DP, getResources().getDisplayMetrics());
        this.pager.setPageMargin(margin);
        this.pager.setAdapter(this.adapter);
        // The activity itself is the page listener, so the scroll and select callbacks below keep
        // captions consistent.
        this.pager.setOnPageChangeListener(this);

        // When enabled, an "index_position" extra selects the starting page without a scroll
        // animation; -1 or a missing extra keeps the first page.
        if (useIndexExtra == true) {
            int index = -1;
            final Bundle intentExtras = getIntent().getExtras();
            if (intentExtras != null) {
                index = intentExtras.getInt("index_position", -1);
            }

            if (index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this load for a
        // deferred ad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Items are added only for enabled features, and their group ids drive
        // onContextItemSelected.
        if (this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The inflated menu's caption and wallpaper items are removed when those features are
            // off. The share item is not inflated; it is added here with a fixed id and always
            // shown as an action.
            if (!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem share = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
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

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    //Called when a menu item is selected on the action bar
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case R.id.captions: {
                // Flips the shared flag and animates only the visible page. Other live fragments
                // found through the weak map switch instantly. Pages created later read the new
                // flag in getItem.
                this.captionsShown = !this.captionsShown;
                int currPos = this.pager.getCurrentItem();
                applyCaptionState(currPos, this.captionsShown, true);

                for (int i = 0; i < this.adapter.getCount(); i++) {
                    Fragment fragment = null;
                    final WeakReference<Fragment> weakFragment = this.adapter.fragments.get(Integer.valueOf(i));
                    if (weakFragment != null) {
                        fragment = weakFragment.get();
                    }
                    PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
                    if (i != currPos && frag != null) {
                        frag.setCaptionsVisible(this.captionsShown, false);
                    }
                }
            }
            break;

            case R.id.share: {
                // Shares the page showing at the moment the item is tapped; a null intent means
                // there is nothing to share.
                Intent shareIntent = createShareIntent(this.pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

            case R.id.set_as_wallpaper: {
				// Goes through the same permission gate as the context menu; the wallpaper is set
				// now or after the grant callback.
				setWallpaperWithPermission();
            }
            break;

            default: {
                result = super.onOptionsItemSelected(item);
            }
            break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only request code 2 is handled here; other codes go to super untouched.
		if (requestCode != 2) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// A grant sets the current page as wallpaper immediately. A denial leaves the request
			// ignored, and the user must retry from the menu.
			setAsWallpaper(pager.getCurrentItem());
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Runs after onCreate during recreation and reads the same key, with the same default
            // of shown.
            this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);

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
            // Read back by onCreate and onRestoreInstanceState under the same key.
            outState.putBoolean("CaptionState", this.captionsShown);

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
        // The layout must contain R.id.pager and R.id.contentAdLayout, since onCreate looks both
        // up by id.
        setContentView(R.layout.photo_main);
    }
}
