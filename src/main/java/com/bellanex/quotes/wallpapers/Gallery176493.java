/*
 * Shows a swipeable pager of photos bundled as app assets, with each page's file name, title and
 * caption taken from three parallel string arrays indexed by page position. From the menus the
 * user can toggle captions, share the current photo or set it as wallpaper. Setting a wallpaper
 * first checks the storage permission, then copies the asset into a public Pictures subfolder,
 * finds or inserts its MediaStore row and opens an "attach data" chooser; if no activity handles
 * that, it falls back to WallpaperHelper or WallpaperManager. The pager adapter keeps weak
 * references to its fragments by position, so a caption toggle can reach pages that already exist.
 * A broadcast receiver is registered in onCreate and unregistered in onDestroy, and caption
 * visibility is kept across recreation under the "CaptionState" key.
 */
package com.bellanex.quotes.wallpapers;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
 * Page-change callbacks from the pager land here, so onPageScrolled and onPageSelected can push
 * the caption state onto each page as it comes into view.
 */
public class Gallery176493 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	// Shared navigation parent resolver
	private static ParentResolver parentResolver = new ParentResolver();

	// Permission request code
	private int permissionRequestCode;

	// Photo pager
	PhotoPagerAdapter adapter;
	PhotoViewPager pager;

	int pendingPosition = -1;

	// Gallery specific
	private boolean restoreIndexFromIntent = false;

	/**
	 * Read once, when the activity is constructed. When it is false, the wallpaper menu items are
	 * never shown and setAsWallpaper returns without doing anything.
	 */
	private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
	private boolean shareEnabled = true;
	/**
	 * Fixed at true. It decides whether the captions menu item is kept, and it is the default for
	 * captionsVisible when there is no saved state.
	 */
	private boolean captionsAvailable = true;

	// Wallpaper manipulation
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	/**
	 * Set to true only just before a WallpaperManager.setStream call, and cleared either on
	 * IOException or when the receiver reports the change. Wallpapers set through the chooser
	 * therefore never produce the success toast.
	 */
	private boolean wallpaperPending = false;

	// State
	private boolean captionsVisible = captionsAvailable;

	// Display settings shared with the photo fragments
	private ImageCache imageCache = null;

	// Local class
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		/**
		 * Shows one toast for each stream-based set started here. Clearing the flag stops later,
		 * unrelated wallpaper changes from showing it again.
		 */
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Builds page fragments on demand from the string arrays. It also records each instantiated
	 * fragment in fragmentCache, so the activity can update pages that already exist without
	 * holding them alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keyed by page position. destroyItem clears entries but never removes them, so a lookup
		 * can return a reference whose get() is null, and callers must check for that.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final int getCount() {
			// The count comes from the file-name array alone. The title and caption arrays must be
			// at least as long, or getItem throws ArrayIndexOutOfBoundsException for the trailing
			// positions.
			return getResources().getStringArray(R.array.Gallery176493_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position) {
			final Resources res = getResources();
			// Must equal the prefix used in getPhotoPath, or the viewer and the share/wallpaper
			// paths would point at different files.
			final String assetFolder = "Gallery176493/gallery_736234_498785_176493/";
			if (res != null) {
				final String[] photoFileNames = res.getStringArray(R.array.Gallery176493_photo_files);
				final String[] photoTitles = res.getStringArray(R.array.Gallery176493_photo_titles);
				final String[] photoCaptions = res.getStringArray(R.array.Gallery176493_photo_captions);
				if (photoFileNames != null && photoTitles != null && photoCaptions != null) {
					// The current captionsVisible is passed in when the fragment is built, so
					// pages created after a toggle start in the new state. Every page gets the
					// same ImageCache instance.
					return PhotoViewerFragment.newInstance(assetFolder + photoFileNames[position], photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
				}
			}
			return null;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clears the weak reference so the map can no longer reach the destroyed fragment. The
			// key stays in the map.
			WeakReference<Fragment> fragmentRef = fragmentCache.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}

		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment the manager already holds for this position, or
			// calls getItem to make one. applyCaptionState relies on this to fetch pages by
			// position.
			Object item = super.instantiateItem(container, position);
			if (item != null) {
				// The cast holds because getItem only ever returns PhotoViewerFragment instances.
				PhotoViewerFragment fragment = ((PhotoViewerFragment) item);
				WeakReference<Fragment> oldRef = fragmentCache.get(position);
				if (oldRef != null) {
					oldRef.clear();
				}

				// Replaces any older reference, so the map always points at the most recent
				// instance for each position.
				fragmentCache.put(position, new WeakReference<Fragment>(fragment));
			}
			return item;
		}
	}

	private Uri copyImageToPictures(int position, boolean wallpaper) {
		// Copy image from assets into the public Pictures folder
		Uri file_uri = null;

		String source_file = getPhotoPath(position);
		// An empty path is what getPhotoPath returns for an out-of-range position.
		if (source_file != "") {
			final Uri uri = Uri.parse(source_file);
			if (uri != null) {
				// The last path segment is the bare asset file name. The extension is taken from
				// its last dot, dot included, so "a.b.jpg" gives ".jpg".
				String name = uri.getLastPathSegment();
				String ext = name.substring(name.lastIndexOf("."));
				final String dir = "Death Quotes Wallpapers";
				String baseName = name;

				if (wallpaper) {
					if (name == null || "".equals(name)) {
						baseName = "wallpaper";
						ext = ".jpg";
					} else {
						ext = name.substring(name.lastIndexOf("."));
						baseName = "wallpaper";
					}
				} else {
					if (name == null || "".equals(name)) {
						baseName = "image";
						ext = ".jpg";
					}
				}
				File folder;
				// From FROYO on, the system's public Pictures directory is used; older releases
				// build the same location by hand under the external storage root. Both branches
				// end in the same fixed subfolder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + dir);
				} else {
					folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + dir);
				}

				if (!folder.exists()) {
					folder.mkdirs();
				}
				String folderStr = folder.getAbsolutePath();
				String newImageStr = null;
				if (folderStr != null) {
					// The URI string is parsed back so its path can give the File that the asset
					// is written to.
					newImageStr = uniqueFileUri(folderStr, baseName, ext);
				}

				if (newImageStr != null) {
					file_uri = Uri.parse(newImageStr);
					if (file_uri != null) {
						File out_file = new File(file_uri.getPath());
						// file_uri is assigned before the copy runs, so the caller receives it
						// whether or not the copy below throws.
						try {
							copyStream(getResources().getAssets().openFd(source_file), out_file);
							// Asks the media scanner to index the new file. setAsWallpaper queries
							// MediaStore right after this, and inserts a row itself if the scan
							// has not finished yet.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file_uri));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return file_uri;
	}

	// Copy an asset into the given file
	private static void copyStream(AssetFileDescriptor src, File dest) throws IOException
	{
		InputStream fis = null;
		OutputStream fos = null;

		try {
			// Copies in 8 KB chunks until read returns -1 at end of stream. Only `read` bytes are
			// written each time, because the last chunk is usually partial.
			byte[] buf = new byte[8192];
			fis = new BufferedInputStream(src.createInputStream());
			fos = new BufferedOutputStream(new FileOutputStream(dest));

			int read;
			while ((read = fis.read(buf)) != -1) {
				fos.write(buf, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The failure is logged and then rethrown, so copyImageToPictures sees it and skips
			// the media-scan broadcast.
			throw e;
		} finally {
			// Closing happens in finally, so it runs after both a finished copy and a failed one.
			// Closing the buffered output also flushes its last bytes to the file.
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	// Build a file URI with a unique name in the given directory
	private static String uniqueFileUri(final String directoryPath, final String base, final String ext) {
		String attempt = base + ext;
		File file = new File(directoryPath, attempt);
		int count = 0;
		while (file.exists()) {
			++count;
			attempt = base + count + ext;
			file = new File(directoryPath, attempt);
		}
		return "file://" + directoryPath + File.separator + attempt;
	}

	/**
	 * If WRITE_EXTERNAL_STORAGE is already granted, the current page is set at once. Otherwise the
	 * permission is requested, after a rationale dialog when Android asks for one, and the work
	 * continues in onRequestPermissionsResult.
	 */
	private void checkStoragePermissionAndSet() {
		// The dialog listener reads this field when OK is tapped, and onRequestPermissionsResult
		// only handles the literal 2. This field, the direct request below and that case must all
		// stay equal.
		permissionRequestCode = 2;
		// Check for the storage permission if it's not granted
		// before trying to copy images out of the application's assets.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Permission is already available, request the wallpaper set
			setAsWallpaper(pager.getCurrentItem());
		} else {
			// Permission has not been granted yet.
			// Provide an additional rationale to the user if needed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				// Create an AlertDialog listener to request permission when
				// the user clicks OK.
				DialogInterface.OnClickListener permissionAlertListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only the OK button starts the permission request. Cancel just dismisses
						// the dialog, and no wallpaper is set.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery176493.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
							default:
								break;
						}
					}
				};
				// An alert dialog to explain the user about the application
				// requesting the WRITE_EXTERNAL_STORAGE permission.
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, permissionAlertListener).setNegativeButton(android.R.string.cancel, permissionAlertListener);
				AlertDialog alertDialog =  builder.create();
				alertDialog.show();
			} else {
				// Request the permission directly.
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// On a grant, the page shown at that moment is used, so a swipe made while the permission
		// prompt was open changes which photo is set. A denial does nothing, and any other request
		// code goes to the superclass.
		switch (requestCode) {
			case 2:
				// Check if the only required permission has been granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Photo stored locally, set as wallpaper.
					setAsWallpaper(pager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176493_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static resolver, passing the fixed string "material".
		return parentResolver.isParentReachable(this,"material");
	}

	/**
	 * Returns the asset-relative path for a page, or "" for any position outside the array,
	 * including -1. Every caller tests for "" before using the result.
	 */
	private String getPhotoPath(int position) {
		final String[] photos = getResources().getStringArray(R.array.Gallery176493_photo_files);
		if (position >= 0 && position < photos.length) {
			if (photos[position] != "") {
				final String assetFolder = "Gallery176493/gallery_736234_498785_176493/";
				return assetFolder + photos[position];
			}
		}
		return "";
	}

	private void setAsWallpaper(int position) {
		if (wallpaperEnabled) {
			// The chooser route runs on GINGERBREAD and later, or whenever
			// WallpaperHelper.useChooser() is true. The else-if below is reached only on older
			// releases when useChooser() is false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
				if (wallpaperEnabled) {
					String photo_path = getPhotoPath(position);
					if (photo_path != "") {
						// wallpaperEnabled is always true at this point, so the copy is named
						// "wallpaper" plus the source extension.
						final Uri new_image_uri = copyImageToPictures(position, wallpaperEnabled);

						File imageFile = new File(new_image_uri.getPath());
						String filePath = imageFile.getAbsolutePath();

						ContentResolver resolver = getContentResolver();
						Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA+"=? ",
								new String[] { filePath }, null);
						Uri uri = null;
						if (cursor != null && cursor.moveToFirst()) {
							// The row id is appended to the images collection URI; for example, id
							// 42 gives .../images/media/42.
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (imageFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, filePath);
							uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						// The cursor is closed whether the query found a row or not.
						if (cursor != null) {
							cursor.close();
						}
						if (uri != null) {
							// ACTION_ATTACH_DATA with an image type lists every app that can take
							// the image, such as wallpaper setters. The same type is also passed
							// in a "mimeType" extra.
							Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							setAsIntent.setDataAndType(uri, "image/*");
							setAsIntent.putExtra("mimeType", "image/*");
							// The grant flags let the chosen app open the MediaStore URI without
							// holding its own storage permission.
							setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							// Build and fire the actual chooser
							Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();

							// If no activity can handle the chooser, WallpaperHelper's fallback is
							// tried first. After that comes WallpaperManager, which streams from
							// the original asset rather than from the copied file.
							try {
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException e) {
								if (WallpaperHelper.hasFallback()) {
									WallpaperHelper.openFallback(this);
								} else {
									// Use the wallpaper service as a last resort to set wallpaper
									try {
										if (photo_path != "") {
											try {
												// The flag is raised before setStream, because the
												// change broadcast can be delivered at any time
												// after that call.
												wallpaperPending = true;
												InputStream stream = getResources().getAssets().open(photo_path);
												final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
												wallpaperManager.setStream(stream);
												getActivityTitleForAnalytics();
											} catch (IOException ex) {
												// Clearing the flag here keeps a later, unrelated
												// wallpaper change from showing the success toast.
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException npe) {}
								}
							}
						}
					}
				}
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				// Set the bitmap using the wallpaper service
				String photo_path = getPhotoPath(position);
				// Older releases skip the copy and the MediaStore step, and stream the asset
				// straight to WallpaperManager.
				if (photo_path != "") {
					try {
						wallpaperPending = true;
						InputStream stream = getResources().getAssets().open(photo_path);
						final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						wallpaperManager.setStream(stream);
						getActivityTitleForAnalytics();
					} catch (IOException ex) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery176493_activity_title);
		// Uses the saved "CaptionState" when there is one, defaulting to true, and otherwise
		// captionsAvailable. onRestoreInstanceState reads the same key again later.
		captionsVisible = savedInstanceState == null ? captionsAvailable : savedInstanceState.getBoolean("CaptionState", true);

		// A single cache instance is handed to every page fragment through getItem.
		imageCache = ImageCache.getInstance(this);

		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registration here is paired with unregisterReceiver in onDestroy; registering anywhere
		// else would break that pairing.
		registerReceiver(wallpaperChangeReceiver, intentFilter);

		// The adapter uses the support fragment manager, so the page fragments are tied to this
		// activity's fragment state.
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager, attaching the adapter and setting up a listener for when the
		// user swipes between sections.
		pager = findViewById(R.id.pager);

		// Converts 16 dp to pixels for the current screen density; at density 2.0 this gives 32 px
		// between pages.
		final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

		pager.setPageMargin(margin);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		// Only runs when restoreIndexFromIntent is true. It then jumps, without animation, to the
		// "index_position" extra; -1, the value when the extra is absent, keeps the first page.
		if (restoreIndexFromIntent) {
			int index = -1;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				index = extras.getInt("index_position", -1);
			}

			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}
		LinearLayout lay = findViewById(R.id.contentAdLayout);
		// The same ad load is repeated in onDelayedAdLoad.
		AdLoader.loadAd(this, lay, AdConfig.CONTENT);
	}

	@Override
	protected void setContentView() {
		// The layout must contain R.id.pager and R.id.contentAdLayout, because onCreate looks both
		// up.
		setContentView(R.layout.photo_main);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = pager.getCurrentItem();
		if (position == -1) { //If there is no data
			return super.onContextItemSelected(item);
		}

		// Group ids must match those used in onCreateContextMenu: 1 for wallpaper and 3 for share.
		// Both items use item id 0, so only the group tells them apart. Group 2 is consumed with
		// no action, and group 0 goes to the superclass.
		switch (item.getGroupId()) {
			case 0: {// GENERIC
				switch (item.getItemId()) {
					default: {
						return super.onContextItemSelected(item);
					}
				}
			}
			case 1: {// SET_WALLPAPER
				if (wallpaperEnabled) {
					// The wallpaper option runs through the permission check, exactly like the
					// options-menu item.
					checkStoragePermissionAndSet();
				}
				return true;
			}
			case 2: {
				return true;
			}
			case 3: {// SHARE
				if (shareEnabled) {
					final Intent share = createShareIntent(position);
					if (share != null) {
						startActivity(share);
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// A group id of 1 routes this item to the SET_WALLPAPER case in onContextItemSelected.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();

		if (itemId == R.id.captions) {
			captionsVisible = !captionsVisible;

			final int position = pager.getCurrentItem();
			// The current page fades its captions in or out. Other existing pages change without
			// animation, and pages built later pick up the new value in getItem.
			applyCaptionState(position, captionsVisible, true);

			for (int i = 0; i < adapter.getCount(); ++i) {
				Fragment fragment = null;
				// The entry may be missing or already cleared. In both cases fragment stays null
				// and that page is skipped.
				WeakReference<Fragment> reference = adapter.fragmentCache.get(i);
				if (reference != null) {
					fragment = reference.get();
				}
				final PhotoViewerFragment pageFragment = (PhotoViewerFragment) fragment;

				if (i != position && pageFragment != null) {
					pageFragment.setCaptionsVisible(captionsVisible, false);
				}
			}

			return true;
		} else if (itemId == R.id.set_as_wallpaper) {
			checkStoragePermissionAndSet();
			return true;
		} else if (itemId == R.id.share) {
			final Intent share = createShareIntent(pager.getCurrentItem());
			if (share != null) {
				startActivity(share);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Wraps an ACTION_SEND for the page in a chooser. Its EXTRA_STREAM is a content URI made of
	 * the app's FileAssetProvider authority followed by the asset path, for example
	 * .../FileAssetProvider/Gallery176493/gallery_736234_498785_176493/a.jpg. It returns null when
	 * sharing is off or the position has no path.
	 */
	private Intent createShareIntent(int position) {
		Intent shareIntent = null;
		if (shareEnabled) {
			// Create share-intent
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			String photo_path = getPhotoPath(position);
			if (photo_path != "") {
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photo_path));
			} else {
				shareIntent = null;
			}
		}

		if (shareIntent != null) {
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are inflated and then removed according to the flags. Share is added in code with
		// id R.id.share, which is how onOptionsItemSelected recognizes it.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsAvailable) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled)
		{
			MenuItem mi = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (mi != null) {
				// SHOW_AS_ACTION_ALWAYS places share in the toolbar as an icon rather than in the
				// overflow menu.
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {}

	// Keeps the captions state of the visible pages in sync while scrolling
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag, both the page at position and the one to its right are visible. At the
		// last page, the bounds check in applyCaptionState ignores position + 1.
		applyCaptionState(position, captionsVisible, false);
		applyCaptionState(position + 1, captionsVisible, false);
	}

	// Applies the captions state to the fragment at the given position
	private void applyCaptionState(int position, boolean show, boolean fadeIn) {
		// Positions outside the adapter's range are ignored.
		if (position < 0 || position >= adapter.getCount()) {
			return;
		}

		// Returns the page's existing fragment, or builds one. Either way fragmentCache is updated
		// through the adapter's override.
		final PhotoViewerFragment pageFragment = (PhotoViewerFragment) adapter.instantiateItem(pager, position);
		if (pageFragment != null) {
			pageFragment.setCaptionsVisible(show, fadeIn);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout lay = findViewById(R.id.contentAdLayout);
		// Loads into the same container as onCreate.
		AdLoader.loadAd(this, lay, AdConfig.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			// onCreate and onRestoreInstanceState read this key back, defaulting to true when it
			// is absent.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Re-reads the value that onCreate already took from the same bundle.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public final void onPageSelected(int position) {
		// Clear the pager's cached view when a new page is selected
		pager.activeView = null;

		// Only the newly selected page is updated here; onPageScrolled covers its neighbour during
		// a drag.
		applyCaptionState(position, captionsVisible, false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected int getDetailOverridesResId() {
		// Swaps each unpinned detail style for its pinned counterpart; for example,
		// UnpinnedNoImage becomes PinnedNoImage. Any other style is returned unchanged.
		int resId = super.getDetailOverridesResId();

		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		}

		return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with registerReceiver in onCreate. Unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(wallpaperChangeReceiver);

	}
}
