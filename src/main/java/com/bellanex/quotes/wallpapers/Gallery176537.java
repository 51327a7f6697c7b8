/*
 * Shows a set of bundled asset photos in a swipeable pager, with toggleable captions, sharing and
 * a set-as-wallpaper action. The adapter builds each page from parallel resource arrays of files,
 * titles and captions, and keeps weak references to live fragments so that caption changes reach
 * pages already on screen. A wallpaper request first passes a storage permission check, then
 * copies the asset into the public Pictures directory, finds or inserts its media store row, and
 * offers it through a chooser. Setting the wallpaper directly through WallpaperManager is the
 * fallback. A receiver that lives from onCreate to onDestroy shows a success toast only while a
 * direct set is pending.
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
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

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

public class Gallery176537 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	int selectedIndex = -1;
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;

	private int permissionRequestCode;

	/**
	 * While this is false, onCreate never reads the index_position extra, so the pager always
	 * opens at its first page.
	 */
	private boolean openAtIndex = false;
	/**
	 * Evaluated once when the activity is constructed. It gates the context menu entry, the
	 * options menu item and setAsWallpaper.
	 */
	private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
	private boolean shareEnabled = true;
	private boolean defaultCaptionState = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy. The calls must stay paired, or the
	 * receiver leaks or unregistering throws.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Set to true just before WallpaperManager.setStream and cleared on failure or when the change
	 * broadcast arrives. The chooser path never sets it, so a wallpaper applied through another
	 * app shows no toast from this activity.
	 */
	private boolean wallpaperPending = false;

	/**
	 * getItem reads this when a page fragment is created, so newly built pages match the current
	 * toggle.
	 */
	private boolean captionsVisible = defaultCaptionState;
	private ImageCache imageCache = null;

	/**
	 * Static, so every instance of this activity shares one resolver.
	 */
	private static AndromoActivity.ParentResolver parentResolver=new AndromoActivity.ParentResolver();
	
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isParentReachable(this,"material");
	}

	@Override
	protected boolean getHandleCustomWindowColor(){return false;}

	@Override
	protected boolean isToolbarEnabled(){return true;}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected int getDetailOverridesResId() {
		// Maps the two unpinned detail styles to their pinned counterparts, so this screen always
		// gets a pinned variant. Any other style passes through unchanged.
		int dOverrides = super.getDetailOverridesResId();
		if (dOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (dOverrides == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		} else {
			return dOverrides;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176537_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * The bounds check lets callers pass position + 1 on the last page without effect.
	 * FragmentStatePagerAdapter.instantiateItem returns the fragment already held for that
	 * position or builds one through getItem, and the override below records a weak reference to
	 * it.
	 */
	private void refreshPhotoFragment(final int position,
			final boolean captionsVisible, final boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (fragment != null) {
				fragment.setCaptionsVisible(captionsVisible, animate);
			}
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns -1. Streams are closed in finally. Both copy and
	 * close errors are printed and then rethrown, so the caller sees the failure.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File outFile)
			throws IOException {
		InputStream in = null;
		OutputStream out = null;

		try {
			in = new BufferedInputStream(afd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(outFile));

			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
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
	 * Wraps an ACTION_SEND for image/jpeg in a chooser. The stream URI is the app's file asset
	 * provider authority followed by the asset path from getPhotoPath. Returns null when sharing
	 * is off or the position has no photo path.
	 */
	private Intent createShareIntent(int position) {
		if (shareEnabled) {
			Intent i = null;
			if (shareEnabled) {
				i = new Intent(Intent.ACTION_SEND);
				i.setType("image/jpeg");
				String path = getPhotoPath(position);
				if (path != "") {
					i.putExtra(
							Intent.EXTRA_STREAM,
							Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + path));
				} else {
					i = null;
				}
			}

			if (i != null) {
				return Intent.createChooser(i,
						getString(R.string.share_using));
			}
		}

		return null;
	}

	/**
	 * Maps a pager index to an asset-relative path by prefixing the gallery folder. For an array
	 * of three files, index 2 yields the prefix plus the third name, while index 3 or -1 yields an
	 * empty string, which callers check before using the path.
	 */
	private String getPhotoPath(int index) {
		String[] photoFiles = getResources().getStringArray(
				R.array.Gallery176537_photo_files);
		if (index >= 0 && index < photoFiles.length
				&& photoFiles[index] != "") {
			return "Gallery176537/gallery_736234_498785_176537/" + photoFiles[index];
		} else {
			return "";
		}
	}

	/**
	 * With asWallpaper the copy is named "wallpaper" plus the source extension. Otherwise it keeps
	 * the source file name. The target directory is a named folder under the public Pictures
	 * directory, and the file URI is returned for the media lookups.
	 */
	private Uri saveImageToPictures(int index, boolean asWallpaper) {
		// For example, a source named sunset.png saved as wallpaper becomes wallpaper.png, or
		// wallpaper1.png if that file already exists.
		String path = getPhotoPath(index);
		if (path != "") {
			Uri inFileUri = Uri.parse(path);
			if (inFileUri != null) {
				String inFileStr = inFileUri.getLastPathSegment();
				String fileBase = "image";
				String fileExt = ".jpg";

				if (asWallpaper) {
					fileBase = "wallpaper";
					if (inFileStr != null && !"".equals(inFileStr)) {
						fileExt = inFileStr.substring(inFileStr
								.lastIndexOf("."));
					}
				} else {
					if (inFileStr != null && !"".equals(inFileStr)) {
						fileBase = inFileStr;
						fileExt = inFileStr.substring(inFileStr
								.lastIndexOf("."));
					}
				}

				File dirFile;
				// Newer builds ask Environment for the public Pictures directory. Older builds
				// build the same location by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= (Build.VERSION_CODES.FROYO)) {
					dirFile = new File(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator
							+ "Death Quotes Wallpapers");
				} else {
					dirFile = new File(Environment.getExternalStorageDirectory()
							+ File.separator
							+ "Pictures"
							+ File.separator
							+ "Death Quotes Wallpapers");
				}

				// The folder is created on the first save and reused after that.
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}

				Uri outFileUri = null;
				final File outFile;
				final String dir = dirFile.getAbsolutePath();
				if (dir != null) {
					// makeUniqueFileUri picks an unused name, so earlier copies are never
					// overwritten.
					outFileUri = Uri.parse(makeUniqueFileUri(dir, fileBase,
							fileExt));
					if (outFileUri != null) {
						outFile = new File(outFileUri.getPath());
					} else {
						outFile = null;
					}
				} else {
					outFile = null;
				}

				if (outFile != null) {
					try {
						copyAssetToFile(
								getResources().getAssets().openFd(path),
								outFile);

						// The scan broadcast asks the media scanner to index the new file.
						// Indexing happens asynchronously, which is why setAsWallpaper may still
						// have to insert the row itself.
						Intent scanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								outFileUri);
						sendBroadcast(scanIntent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// The URI is returned even when the copy threw. setAsWallpaper therefore checks
				// that the file exists before inserting a media row.
				return outFileUri;
			}
		}

		return null;
	}

	private static String makeUniqueFileUri(String dir, String fileBase,
			String fileExt) {
		String fileName = fileBase + fileExt;
		File f = new File(dir, fileName);

		for (int i = 1; f.exists(); i++) {
			fileName = fileBase + i + fileExt;
			f = new File(dir, fileName);
		}

		return "file://" + dir + File.separator + fileName;
	}

	/**
	 * There are two routes. On builds before API 9 without a chooser, the asset is streamed
	 * straight into WallpaperManager. Otherwise a copy is saved, resolved to a media store content
	 * URI, and offered through an ATTACH_DATA chooser. If nothing handles that chooser,
	 * WallpaperHelper's fallback or a direct set is used.
	 */
	private void setAsWallpaper(int index) {
		if (wallpaperEnabled) {
			// for < api 9 fall back to wallpaper manager
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser()) {
				String path = getPhotoPath(index);
				if (path != "") {
					try {
						// Set before setStream, because setStream triggers the WALLPAPER_CHANGED
						// broadcast that the receiver turns into the success toast.
						wallpaperPending = true;
						InputStream asset = getResources().getAssets().open(
								path);
						WallpaperManager mgr = WallpaperManager
								.getInstance(Gallery176537.this);
						mgr.setStream(asset);
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(Gallery176537.this,
								R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			if (wallpaperEnabled) {
				String path = getPhotoPath(index);
				if (path != "") {
					// wallpaperEnabled is always true inside this branch, so the copy is saved
					// under the wallpaper name.
					Uri outFileUri = saveImageToPictures(index,
							wallpaperEnabled);
					File outFile = new File(outFileUri.getPath());
					String filePath = outFile.getAbsolutePath();
					ContentResolver resolver = getContentResolver();
					// Looks up the copy by its absolute path in the DATA column to reuse a row the
					// scanner may already have created.
					Cursor c = resolver.query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID },
							MediaStore.Images.Media.DATA + "=? ",
							new String[] { filePath }, null);

					Uri imageUri = null;
					// The first match's _ID is appended to the external images URI. An id of 42
					// gives the images media URI ending in /42.
					if (c != null && c.moveToFirst()) {
						int id = c.getInt(c
								.getColumnIndex(MediaStore.Images.Media._ID));
						imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								String.valueOf(id));
					} else if (outFile.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, filePath);
						imageUri = Gallery176537.this.getContentResolver()
								.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										values);
					}
					if (c != null) {
						c.close();
					}

					if (imageUri != null) {
						Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);
						setAs.setDataAndType(imageUri, "image/*");
						setAs.putExtra("mimeType", "image/*");
						// The read and write grants let the receiving app open the content URI.
						setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent wallpaperIntent = Intent
								.createChooser(
										setAs,
										getString(R.string.set_as_chooser_title));
						wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						getActivityTitleForAnalytics();

						try {
							startActivity(wallpaperIntent);
						} catch (ActivityNotFoundException e) {
							// Reached when no activity accepts the chooser intent. A helper
							// fallback is preferred; otherwise the asset is set directly, as in
							// the pre-API 9 route.
							if (WallpaperHelper.hasFallback()) {
								WallpaperHelper.openFallback(Gallery176537.this);
							} else {
								try {
									if (path != "") {
										try {
											wallpaperPending = true;
											InputStream asset = getResources()
													.getAssets().open(path);
											WallpaperManager mgr = WallpaperManager
													.getInstance(Gallery176537.this);
											mgr.setStream(asset);
											getActivityTitleForAnalytics();
										} catch (IOException e2) {
											wallpaperPending = false;
											Toast.makeText(
													Gallery176537.this,
													R.string.failed_to_set_wallpaper,
													Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException npe) {
									// ignored
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads and clears the outer activity's wallpaperPending. Any wallpaper change that arrives
	 * while the flag is set counts as success.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery176537_activity_title);

		// Restores the caption toggle across recreation. It defaults to true when the key is
		// missing.
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState",
					true);
		} else {
			captionsVisible = defaultCaptionState;
		}

		// The same cache is handed to every page fragment through getItem.
		imageCache = ImageCache.getInstance(this);

		IntentFilter wallpaperFilter = new IntentFilter(
				Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, wallpaperFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		this.pager = findViewById(R.id.pager);

		final DisplayMetrics dm = Gallery176537.this.getResources()
				.getDisplayMetrics();
		// Converts 16 dp to pixels for the gap between pages. At a density of 2.0 that gives 32
		// px.
		final int paddingPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16f, dm);
		pager.setPageMargin(paddingPx);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (openAtIndex) {
			Bundle extras = getIntent().getExtras();
			final int idx;

			if (extras != null) {
				idx = extras.getInt("index_position", -1);
			} else {
				idx = -1;
			}

			if (idx != -1) {
				// Jumps without smooth scrolling, so no intermediate pages are built on the way.
				pager.setCurrentItem(idx, false);
			}
		}
		AdLoader.loadAd(Gallery176537.this, (LinearLayout) findViewById(R.id.contentAdLayout), com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
	}

	/**
	 * Menu entries are told apart by group id, 1 for wallpaper and 3 for share, not by item id.
	 * onContextItemSelected dispatches on these same numbers.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			menu.add(1, Menu.NONE, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, Menu.NONE, 0, R.string.photo_context_menu_share);
		}
	}

	/**
	 * The stored request code 2 is the value onRequestPermissionsResult matches. With permission
	 * already granted, the current page is set at once. Otherwise the wallpaper is set only after
	 * the grant callback.
	 */
	private void checkPermissionThenSetWallpaper(){
		// Try to save an image file, which requires external storage permissions in
		// more recent Android versions, so ask for those as needed
		permissionRequestCode = 2;

		if (ContextCompat.checkSelfPermission(Gallery176537.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery176537.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				// A rationale dialog is shown first when the system says one is due. Only its OK
				// button leads to the permission request.
				new AlertDialog.Builder(Gallery176537.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery176537.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
								}
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery176537.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
								}
							}
						})
						.create()
						.show();
			} else {
				ActivityCompat.requestPermissions(Gallery176537.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		} else {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentIdx = pager.getCurrentItem();
		if (currentIdx != -1) {
			// Group ids mirror those added in onCreateContextMenu. Group 2 is consumed without any
			// action.
			switch (item.getGroupId()) {
			case 1:
				if (wallpaperEnabled) {
					checkPermissionThenSetWallpaper();
				}
				return true;
			case 2:
				// do nothing here
				return true;
			case 3:
				if (shareEnabled) {
					Intent i = createShareIntent(currentIdx);
					if (i != null) {
						startActivity(i);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		// The captions item is dropped when captions are off by default, and the wallpaper item
		// when wallpaper is disabled.
		if (menu != null) {
			if (!defaultCaptionState) {
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled) {
			// Share is added in code rather than from the menu resource, and is always shown in
			// the toolbar with its own icon.
			MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE,R.string.options_menu_share);
			if(item != null){
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null){
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int currentIdx = -1;

		switch (item.getItemId()) {
		case R.id.set_as_wallpaper:
			checkPermissionThenSetWallpaper();
			return true;
		case R.id.captions:
			// Flips the shared flag before any fragment is refreshed, so the fragments and the
			// later getItem calls see the same value.
			captionsVisible = !captionsVisible;
			currentIdx = pager.getCurrentItem();

			refreshPhotoFragment(currentIdx, captionsVisible, true);

			// The current page was refreshed above with animation. Other live fragments are updated
			// without animation, and pages whose references were cleared pick up captionsVisible
			// through getItem when they are created again.
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				Fragment existing = null;
				// Entries survive destroyItem with cleared references, so get() may return null.
				// Those pages are skipped here.
				WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
				if (ref != null) {
					existing = ref.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment) existing;
				if (i != currentIdx && fragment != null) {
					fragment.setCaptionsVisible(captionsVisible, false);
				}
			}

			return true;
		case R.id.share:
			currentIdx = pager.getCurrentItem();
			Intent i = createShareIntent(currentIdx);
			if (i != null) {
				startActivity(i);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * During a swipe, both the page at position and the one entering at position + 1 are given the
	 * current caption state without animation.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		refreshPhotoFragment(position, captionsVisible, false);
		refreshPhotoFragment(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int adapterPosition) {
		// Clears the pager's activeView before the newly selected page is refreshed.
		pager.activeView = null;
		refreshPhotoFragment(adapterPosition, captionsVisible, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// The CaptionState key must match the key read in onCreate and onRestoreInstanceState.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The flag is read before calling super, so it already holds the saved value when super
		// runs.
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState
					.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Weak references let the activity reach live page fragments without keeping destroyed ones in
	 * memory. The map is keyed by page position.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			WeakReference<Fragment> existingRef = fragmentRefs.get(position);
			if (existingRef != null) {
				existingRef.clear();
			}
		}

		@Override
		public final int getCount() {
			// Reads the resource array on every call, so the page count always equals the number
			// of photo file entries.
			return getResources().getStringArray(R.array.Gallery176537_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position) {
			Resources res = getResources();
			if (res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery176537_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery176537_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery176537_photo_captions);

				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					return PhotoViewerFragment.newInstance("Gallery176537/gallery_736234_498785_176537/" + photoFiles[position],
							photoTitles[position], photoCaptions[position],
							captionsVisible, imageCache);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// Any earlier reference for this position is cleared before the new fragment is
			// stored, which leaves one live entry per position.
			Object item = super.instantiateItem(container, position);
			if (item != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment)item;
				WeakReference<Fragment> existingRef = fragmentRefs.get(position);
				if (existingRef != null) {
					existingRef.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return item;
		}
	}

	@Override
	protected void setContentView() {
		// The layout must contain the pager and contentAdLayout views, which onCreate looks up.
		setContentView(R.layout.photo_main);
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the ad load that onCreate performs, for the delayed load callback.
		AdLoader.loadAd(Gallery176537.this, (LinearLayout) findViewById(R.id.contentAdLayout), com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {
		// Only the code set by checkPermissionThenSetWallpaper is handled here. A grant sets the
		// page that is current when the answer arrives, and a denial does nothing.
		if (requestCode == 2) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsWallpaper(pager.getCurrentItem());
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
