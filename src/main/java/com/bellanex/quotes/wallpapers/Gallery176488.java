/*
 * Shows the bundled asset photos in a swipeable pager with captions, and lets the user share the
 * current photo or set it as wallpaper. PhotoPagerAdapter builds each page from three parallel
 * string arrays (files, titles, captions) indexed by position, and getPhotoFilePath maps a
 * position to an asset path under a fixed folder. Setting a wallpaper starts in
 * setAsWallpaperWithPermission, which gets external-storage write permission first (resuming in
 * onRequestPermissionsResult), then setWallpaperFromPhoto copies the asset to public storage and
 * offers a "set as" chooser, with direct WallpaperManager calls as fallback. The captionsVisible
 * flag is shared by all pages and kept across recreation, and wallpaperSetPending links a direct
 * wallpaper call to the WALLPAPER_CHANGED receiver that confirms success.
 */
package com.bellanex.quotes.wallpapers;

import android.Manifest;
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

public class Gallery176488 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so one resolver serves every instance; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	/**
	 * Set to 2 before any permission request; the rationale dialog reads it later, and
	 * onRequestPermissionsResult handles only code 2.
	 */
	private int permissionRequestCode;

	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;

	int pendingPosition = -1;

	/**
	 * onCreate reads the "index_position" extra only when this is true.
	 */
	private boolean hasIndexExtra = false;
	/**
	 * Computed once per instance; gates the wallpaper menu entries and setWallpaperFromPhoto.
	 */
	private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
	private boolean shareEnabled = true;
	private boolean captionsAllowed = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, since
	 * unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
	/**
	 * True only while a direct WallpaperManager.setStream call waits for its WALLPAPER_CHANGED
	 * broadcast; reset on failure or when the receiver fires.
	 */
	private boolean wallpaperSetPending = false;

	/**
	 * Starts from captionsAllowed; onCreate and onRestoreInstanceState overwrite it from saved
	 * state before pages are built.
	 */
	private boolean captionsVisible = captionsAllowed;

	/**
	 * Obtained in onCreate and handed to every PhotoViewerFragment the adapter creates.
	 */
	private ImageCache imageCache = null;

	private Uri copyPhotoToPictures(int position, boolean setAsWallpaper) {
		String sourceFilePath = getPhotoFilePath(position);
		Uri dstUri = null;
		File dst = null;
		if (sourceFilePath != "") {
			Uri src = Uri.parse(sourceFilePath);
			if (src != null) {
				String title = src.getLastPathSegment();
				// Takes everything from the last dot, e.g. "sunset.png" gives ".png".
				String extension = title.substring(title.lastIndexOf("."));
				// For a wallpaper only the base name changes: "sunset.png" becomes "wallpaper.png"
				// before uniqueFileUrl numbers it.
				if (setAsWallpaper) {
					extension = ".jpg";
					if ((title == null) || ("".equals(title))) {
						title = "wallpaper";
					} else {
						extension = title.substring(title.lastIndexOf("."));
						title = "wallpaper";
					}
				} else {
					if ((title == null) || ("".equals(title))) {
						title = "image";
						extension = ".jpg";
					}
				}

				File path;
				// API 8 and later ask the platform for the public Pictures directory; older builds
				// assemble the same path under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
				} else {
					path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
				}
				// Creates the folder and any missing parents on first use.
				if (!path.exists()) {
					path.mkdirs();
				}
				String url = path.getAbsolutePath();
				if (url != null) {
					url = uniqueFileUrl(url, title, extension);
				}
				if (url != null) {
					dstUri = Uri.parse(url);
					if (dstUri != null) {
						dst = new File(dstUri.getPath());
					}
				}
				if (dst != null) {
					try {
						// Assets are read through openFd because copyStream takes an
						// AssetFileDescriptor.
						copyStream(getResources().getAssets().openFd(sourceFilePath), dst);
						// Scanning makes the copy visible to galleries; the scan runs in the
						// background, so setWallpaperFromPhoto also inserts a MediaStore row
						// itself when its query finds none.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return dstUri;
	}

	private static String uniqueFileUrl(String baseDirPath, String filename, String extension) {
		String name = filename + extension;
		File path = new File(baseDirPath, name);
		int counter = 0;
		while (path.exists()) {
			name = filename + (++counter) + extension;
			path = new File(baseDirPath, name);
		}
		return "file://" + baseDirPath + File.separator + name;
	}

	/**
	 * Runs the wallpaper action at once when write permission is held; otherwise either shows a
	 * rationale dialog whose OK button asks for it, or asks directly. Both requests use code 2 so
	 * onRequestPermissionsResult resumes the action; Cancel only dismisses the dialog, because the
	 * listener ignores any button but positive.
	 */
	private void setAsWallpaperWithPermission() {
		permissionRequestCode = 2;
		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				CharSequence message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery176488.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
						}
					}
				};
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener)
						.create().show();
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			return;
		}
		// Uses the page shown now; after a permission grant, the page current at that time is used
		// instead.
		setWallpaperFromPhoto(pager.getCurrentItem());
	}

	/**
	 * Positions outside 0..count-1 are ignored, which lets callers pass position + 1 at the last
	 * page. FragmentStatePagerAdapter.instantiateItem returns the fragment it already holds for
	 * the position, or creates one through getItem.
	 */
	private void refreshPhotoFragment(int position, boolean showCaptions, boolean animate) {
		if ((position >= 0) && (position < pagerAdapter.getCount())) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (fragment != null) {
				fragment.setCaptionsVisible(showCaptions, animate);
			}
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns -1. Errors are logged and rethrown, and both
	 * streams are closed in the finally block, input first.
	 */
	private static void copyStream(AssetFileDescriptor src, File dst) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buffer = new byte[8192];
			int readBytes;
			in = new BufferedInputStream(src.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dst));
			while ((readBytes = in.read(buffer)) != -1) {
				out.write(buffer, 0, readBytes);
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
			} catch (IOException e2) {
				e2.printStackTrace();
				throw e2;
			}
		}
	}

	/**
	 * Returns a chooser wrapping an ACTION_SEND for a JPEG whose content URI path is the asset
	 * path, served by the app's asset provider, or null when sharing is off or the position has no
	 * file. Callers must check for null before startActivity.
	 */
	private Intent createShareIntent(int position) {
		Intent photoShareIntent = null;
		if (shareEnabled) {
			photoShareIntent = new Intent(Intent.ACTION_SEND);
			if (shareEnabled) {
				photoShareIntent.setType("image/jpeg");
				String sourceFilePath = getPhotoFilePath(position);
				if (sourceFilePath != "") {
					photoShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + sourceFilePath));
				} else {
					photoShareIntent = null;
				}
			}
			if (photoShareIntent != null) {
				photoShareIntent = Intent.createChooser(photoShareIntent, getString(R.string.share_using));
			}
		}
		return photoShareIntent;
	}

	/**
	 * Maps a position to an asset path, or "" when the position is outside the files array.
	 * Example: position 0 with photoFiles[0] = "a.jpg" gives the gallery folder prefix followed by
	 * "a.jpg".
	 */
	private String getPhotoFilePath(int position) {
		Resources res = getResources();
		String[] photoFiles = res.getStringArray(R.array.Gallery176488_photo_files);
		String sourceFilePath = "";
		if ((position >= 0) && (position < photoFiles.length) && (photoFiles[position] != "")) {
			sourceFilePath = "Gallery176488/gallery_736234_498785_176488/" + photoFiles[position];
		}
		return sourceFilePath;
	}

	/**
	 * Takes one of two routes. The chooser route (API 9+, or when WallpaperHelper.useChooser())
	 * copies the photo to public storage, gets a MediaStore content URI for it and lets the user
	 * pick a "set as" target. The direct route streams the asset into WallpaperManager and relies
	 * on the WALLPAPER_CHANGED receiver for confirmation.
	 */
	private void setWallpaperFromPhoto(int currentItem) {
		if (wallpaperEnabled) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperHelper.useChooser())) {
				if (wallpaperEnabled) {
					String sourceFilePath = getPhotoFilePath(currentItem);
					if (sourceFilePath != "") {
						// wallpaperEnabled is true here, so the copy is named "wallpaper" with the
						// asset's extension.
						Uri uri = copyPhotoToPictures(currentItem, wallpaperEnabled);

						File file = new File(uri.getPath());
						String filePath = file.getAbsolutePath();
						String[] projection = {MediaStore.MediaColumns._ID};
						ContentResolver contentResolver = getContentResolver();
						// Looks up an existing MediaStore row whose DATA column equals the copy's
						// absolute path, so an already indexed file is reused rather than inserted
						// twice.
						Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
								MediaStore.MediaColumns.DATA + "=? ", new String[]{filePath}, null);

						Uri contentUri = null;
						if ((cursor != null) && (cursor.moveToFirst())) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else {
							// With no row found, a minimal row holding only the path is inserted,
							// provided the copy exists on disk.
							if (file.exists()) {
								ContentValues values = new ContentValues();
								values.put(MediaStore.MediaColumns.DATA, filePath);
								contentUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						if (cursor != null) {
							cursor.close();
						}
						if (contentUri != null) {
							// ACTION_ATTACH_DATA lists apps that can use the image, such as
							// wallpaper or contact photo setters; the grant flags let the chosen
							// app open the content URI.
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(contentUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							// The chooser is started as a new task.
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getActivityTitleForAnalytics();
							try {
								startActivity(chooser);
							} catch (ActivityNotFoundException e) {
								if (WallpaperHelper.hasFallback()) {
									WallpaperHelper.openFallback(this);
								} else {
									try {
										if (sourceFilePath != "") {
											// Set before setStream so the WALLPAPER_CHANGED
											// broadcast, which may arrive right after, finds it
											// true.
											wallpaperSetPending = true;
											InputStream stream = getResources().getAssets().open(sourceFilePath);
											WallpaperManager.getInstance(this).setStream(stream);
											getActivityTitleForAnalytics();
										}
									} catch (IOException e2) {
										// Cleared so a later wallpaper change from elsewhere does
										// not show a success toast.
										wallpaperSetPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									} catch (NullPointerException e2) {
									}
								}
							}
						}
					}
				}
			} else {
				// Direct route: the asset stream goes straight to WallpaperManager, with no copy
				// or MediaStore entry.
				String sourceFilePath = getPhotoFilePath(currentItem);
				if (sourceFilePath != "") {
					try {
						wallpaperSetPending = true;
						InputStream stream = getResources().getAssets().open(sourceFilePath);
						WallpaperManager.getInstance(this).setStream(stream);
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						// Cleared so a later wallpaper change from elsewhere does not show a
						// success toast.
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a swipe the current page and the one sliding in are both brought in line with the
		// shared caption state.
		refreshPhotoFragment(position, captionsVisible, false);
		refreshPhotoFragment(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		pager.activeView = null;
		refreshPhotoFragment(position, captionsVisible, false);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176488_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Swaps each unpinned detail style for its pinned counterpart; any other style passes through
	 * unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int styleResId = super.getDetailOverridesResId();
		if (styleResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			styleResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (styleResId == R.style.DetailOverrides_UnpinnedNoImage) {
			styleResId = R.style.DetailOverrides_PinnedNoImage;
		}
		return styleResId;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the group ids used in onCreateContextMenu: 1 is wallpaper and 3 is share.
	 * Group 2 is consumed with no action, and group 0 or unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentItem = pager.getCurrentItem();
		if (currentItem != -1) {
			boolean handled = false;
			switch (item.getGroupId()) {
				case 0: //Default
					break;
				case 1: //Wallpaper
					if (wallpaperEnabled) {
						setAsWallpaperWithPermission();
					}
					handled = true;
					break;
				case 2: //Save
					handled = true;
					break;
				case 3: //Share
					if (shareEnabled) {
						Intent shareIntent = createShareIntent(currentItem);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				default:
					break;
			}
			if (!handled) {
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setToolbarTitle(R.string.Gallery176488_activity_title);

		// On recreation the saved flag wins, defaulting to true if the key is missing; a fresh
		// start uses captionsAllowed. It must be set before the adapter exists, because getItem
		// reads it.
		captionsVisible = savedState != null ? savedState.getBoolean("CaptionState", true) : captionsAllowed;

		imageCache = ImageCache.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangeReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// 16 dp between pages, converted to pixels; at density 2.0 this is 32 px.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (hasIndexExtra) {
			Bundle extras = getIntent().getExtras();
			// -1 marks "no position given", both when extras are absent and when the key is
			// missing.
			int initialPosition = (extras != null) ? extras.getInt("index_position", -1) : -1;
			if (initialPosition != -1) {
				pager.setCurrentItem(initialPosition, false);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// Group ids 1 and 3 are what onContextItemSelected switches on; item ids are all 0.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Entries from the inflated menu are removed when their feature is off; share is added in
		// code and always shown as a toolbar action.
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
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
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Retries the same content ad slot that onCreate loads.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.set_as_wallpaper:
				setAsWallpaperWithPermission();
				return true;
			case R.id.share:
				// Shares the page shown now; a null intent means there is nothing to share.
				Intent shareIntent = createShareIntent(pager.getCurrentItem());
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				return true;
			case R.id.captions:
				captionsVisible = !captionsVisible;

				PhotoViewerFragment fragment;

				int currentItem = pager.getCurrentItem();
				// Only the current page animates the change. The loop below updates the other live
				// fragments without animation.
				refreshPhotoFragment(currentItem, captionsVisible, true);

				// Only update fragments the adapter still holds; do not create new ones
				for (int i = 0; i < pagerAdapter.getCount(); ++i) {
					fragment = null;
					// A missing or cleared reference means the fragment is gone or was collected,
					// so it is skipped.
					WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
					if (ref != null) {
						fragment = (PhotoViewerFragment) ref.get();
					}
					if ((i != currentItem) && (fragment != null)) {
						fragment.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// An empty grantResults array means the request was cancelled, so nothing runs.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setWallpaperFromPhoto(pager.getCurrentItem());
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Read before super so captionsVisible is current when restored fragments are attached.
		if (savedInstanceState != null) {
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
			// "CaptionState" is the same key that onCreate and onRestoreInstanceState read.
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
		setContentView(R.layout.photo_main);
	}

	/**
	 * Shows the success toast only while a direct wallpaper call is pending, then clears the flag,
	 * so each such call gives at most one toast.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {
		private WallpaperSetReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	/**
	 * Keeps fragmentRefs, a map from position to a weak reference to the live fragment.
	 * instantiateItem refreshes an entry and destroyItem clears it, so the captions toggle reaches
	 * only pages that still exist, and the map never keeps a destroyed fragment alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public int getCount() {
			// The page count is the length of the files array, read again on each call.
			return getResources().getStringArray(R.array.Gallery176488_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Resources res = getResources();
			if (res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery176488_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery176488_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery176488_photo_captions);
				if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
					String assetFile = "Gallery176488/gallery_736234_498785_176488/" + photoFiles[position];
					fragment = PhotoViewerFragment.newInstance(assetFile, photoTitles[position], photoCaptions[position],
							captionsVisible, imageCache);
				}
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the held fragment or creates a new one; any older reference
			// for this position is cleared and replaced.
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return object;
		}
	}
}
