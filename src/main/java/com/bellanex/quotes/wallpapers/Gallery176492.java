/*
 * Shows a swipeable gallery of bundled asset photos and lets the user share the current photo or
 * set it as the wallpaper. The adapter builds one viewer fragment per entry of the photo-files
 * string array, passing the matching title, caption and the shared caption flag. It also keeps
 * weak references by position so a caption toggle can reach every live page. Setting a wallpaper
 * runs permission check, then asset export to a public Pictures folder, then a MediaStore lookup
 * or insert, then a "set as" chooser, with direct WallpaperManager use as the last resort. The
 * wallpaperSetPending flag links setWallpaper to the change receiver, which toasts success only
 * while it is set.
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
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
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

public class Gallery176492 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Static, so every instance of this activity shares one resolver; it decides parent
	 * reachability using the "material" key.
	 */
	private static ParentResolver parentResolver = new ParentResolver();
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
	 * the activity exists.
	 */
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
	/**
	 * Both the adapter and the pager are assigned in onCreate and stay null before it runs.
	 */
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	/**
	 * Always set to 2 by checkStoragePermission, matching the literal 2 that
	 * onRequestPermissionsResult switches on.
	 */
	private int storagePermissionRequestCode;
	int lastPosition = -1;
	/**
	 * Only when this is true does onCreate read the "index_position" extra and jump to that page.
	 */
	private boolean restoreToIndex = false;
	/**
	 * Evaluated once when the activity is constructed; when false, the wallpaper options are
	 * hidden from both menus and setWallpaper returns at once.
	 */
	private boolean canSetWallpaper = !DeviceUtils.isWallpaperRestricted();
	private boolean canShare = true;
	private boolean captionsEnabledByDefault = true;
	/**
	 * Set just before WallpaperManager.setStream and cleared on IOException or when the change
	 * receiver fires.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * Starts at the default and is replaced in onCreate and onRestoreInstanceState by the saved
	 * "CaptionState" value.
	 */
	private boolean captionsShown = captionsEnabledByDefault;
	private ImageCache imageCache = null;

	@Override
	protected int getDetailOverridesResId() {
		// Each unpinned detail style maps to its pinned counterpart, with or without a background
		// image; any other style passes through unchanged.
		int resid = super.getDetailOverridesResId();
		if(resid == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if(resid == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		} else {
			return resid;
		}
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
		return Gallery176492.parentResolver.isParentReachable(this, "material");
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
		// Menu group ids match onCreateContextMenu: 1 starts the wallpaper flow through the
		// permission check, 3 shares, and 2 is consumed without action.
		int currentItem = pager.getCurrentItem();
		if(currentItem != -1) {
			switch(item.getGroupId()) {
				case 1:
					if(canSetWallpaper) {
						checkStoragePermission();
					}
					break;
				case 2:
					break;
				case 3:
					if(canShare) {
						Intent shareIntent = createShareIntent(currentItem);
						if(shareIntent != null) {
							startActivity(shareIntent);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery176492_activity_title);
		// A missing "CaptionState" key in a saved bundle reads as true, while a fresh start uses
		// captionsEnabledByDefault.
		captionsShown = (savedInstanceState != null)? savedInstanceState.getBoolean("CaptionState", true): captionsEnabledByDefault;
		imageCache = ImageCache.getInstance(this);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// The matching unregisterReceiver call is in onDestroy.
		registerReceiver(wallpaperChangedReceiver, filter);
		// The adapter must exist before setAdapter below, and the page listener is attached after
		// it so caption refreshes find pages to update.
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// A 16 dp gap, e.g. 32 px at density 2.0.
		pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		if(restoreToIndex) {
			Bundle extras = getIntent().getExtras();
			int index = -1;
			if (extras != null) {
				index = extras.getInt("index_position", -1);
			}
			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}
		// The same content ad is requested again in onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// Group ids 1 and 3 are the ones onContextItemSelected dispatches on.
		if(canSetWallpaper) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if(canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		// The captions item is removed when captions are off by default, and the wallpaper item
		// when wallpapers are restricted. Share is added in code so it can be forced onto the
		// toolbar with its icon.
		if(menu != null) {
			if(!captionsEnabledByDefault) {
				menu.removeItem(R.id.captions);
			}
			if(!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if(canShare) {
			MenuItem mi = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if(mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if(id == R.id.captions) {
			// The visible page animates, while other live pages switch without animation;
			// cache entries may be missing or already cleared.
			captionsShown = !captionsShown;
			int selectedItem = pager.getCurrentItem();
			// Update the current fragment
			refreshFragment(selectedItem, captionsShown, true);
			// Update the captions of the other cached fragments
			for(int i = 0; i < pagerAdapter.getCount(); i++) {
				Fragment cached = null;
				WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(i);
				if(reference != null) {
					cached = reference.get();
				}
				// The cast holds because getItem only creates PhotoViewerFragment instances.
				PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
				if(i != selectedItem && fragment != null) {
					fragment.setCaptionsVisible(captionsShown, false);
				}
			}
			return true;
		} else if(id == R.id.share) {
			// A null intent, for an out-of-range page or sharing turned off, results in no action.
			Intent shareIntent = createShareIntent(pager.getCurrentItem());
			if(shareIntent != null) {
				startActivity(shareIntent);
			}
			return true;
		} else if(id == R.id.set_as_wallpaper) {
			checkStoragePermission();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Page scroll state changes need no handling
	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	// Keep the captions of the visible pages in sync while scrolling
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a swipe, position is the left page and position+1 the right one. On the last page
		// position+1 equals getCount and refreshFragment ignores it.
		refreshFragment(position, captionsShown, false);
		refreshFragment(position+1, captionsShown, false);
	}

	// A page was selected
	@Override
	public final void onPageSelected(int position) {
		pager.activeView = null;
		refreshFragment(position, captionsShown, false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 2 comes from checkStoragePermission. On a grant, the wallpaper is set for whatever
		// page is current when the result arrives.
		switch(requestCode) {
			 case 2: {
				// An empty grantResults array, as when the request is interrupted, counts as a
				// denial and nothing happens.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(pager.getCurrentItem());
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			// Restores the caption toggle before the superclass restores view state, so pages
			// built afterwards see the saved value.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if(savedState != null) {
			// Read back under the same key in onCreate and onRestoreInstanceState.
			savedState.putBoolean("CaptionState", captionsShown);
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
	 * Builds an ACTION_SEND for image/jpeg whose stream is a content URI made from the
	 * FileAssetProvider authority plus the asset path, wrapped in a chooser. Returns null when
	 * sharing is disabled or getPhotoPath yields the empty path. For example, entry "a.jpg" at
	 * position 0 becomes the provider URI ending in
	 * "Gallery176492/gallery_736234_498785_176492/a.jpg".
	 */
	private Intent createShareIntent(int position) {
		Intent shareIntent = null;
		if(canShare) {
			shareIntent = new Intent(Intent.ACTION_SEND);
		}
		if(shareIntent != null && canShare) {
			shareIntent.setType("image/jpeg");
			String assetPath = getPhotoPath(position);
			if(assetPath != "") {
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath));
			} else {
				shareIntent = null;
			}
		} else {
			shareIntent = null;
		}
		return shareIntent != null? Intent.createChooser(shareIntent, getString(R.string.share_using)): null;
	}

	private Uri exportPhoto(int position, boolean asWallpaper) {
		String assetPath = getPhotoPath(position);
		if(assetPath != "") {
			Uri assetUri = Uri.parse(assetPath);
			if(assetUri != null) {
				Uri imageUri = null;
				File imageFile = null;
				String imageName = assetUri.getLastPathSegment();
				// The extension runs from the last dot, so "sunset.jpg" gives ".jpg".
				String imageExt = imageName.substring(imageName.lastIndexOf("."));
				if(asWallpaper) {
					if(imageName == null || "".equals(imageName)) {
						imageExt = ".jpg";
						imageName = "wallpaper";
					} else {
						imageExt = imageName.substring(imageName.lastIndexOf("."));
						imageName = "wallpaper";
					}
				} else {
					if(imageName == null || "".equals(imageName)) {
						imageExt = ".jpg";
						imageName = "image";
					}
				}
				// From Froyo on, the system Pictures directory is used; older releases build the
				// same "Pictures" path under external storage by hand.
				File path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
				if(!path.exists()) {
					path.mkdirs();
				}
				String imageUriString = path.getAbsolutePath();
				if(imageUriString != null) {
					// Picks a name not yet on disk, so earlier exports are never overwritten.
					imageUriString = uniqueFileUri(imageUriString, imageName, imageExt);
				}
				if(imageUriString != null) {
					imageUri = Uri.parse(imageUriString);
					if(imageUri != null) {
						imageFile = new File(imageUri.getPath());
					}
				}
				if(imageFile != null) {
					try {
						copyAssetToFile(this.getResources().getAssets().openFd(assetPath), imageFile);
						// Asks the media scanner to index the new file so it appears in galleries
						// and can later be found by the MediaStore query in setWallpaper.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return imageUri;
			}
		}
		return null;
	}

	private static String uniqueFileUri(String directory, String basename, String extension) {
		String newFileName = basename + extension;
		File newFile = new File(directory, newFileName);
		int counter = 0;
		while(newFile.exists()) {
			counter++;
			newFileName = basename + counter + extension;
			newFile = new File(directory, newFileName);
		}
		return "file://" + directory + java.io.File.separator + newFileName;
	}

	/**
	 * With write permission already granted, the wallpaper is set right away. Otherwise the
	 * request is made, after a rationale dialog if the system asks for one. The grant continues in
	 * onRequestPermissionsResult.
	 */
	private void checkStoragePermission() {
		storagePermissionRequestCode = 2;
		int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(writePermission != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously
				String message = getString(R.string.file_save_permission_request);
				// Listener to handle the ok/cancel buttons on the dialog
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE: {
								// The user has cancelled the operation - nothing to do.
							}
							break;
							case DialogInterface.BUTTON_POSITIVE: {
								// The user has clicked ok - request the write permission to allow the file to be exported
								ActivityCompat.requestPermissions(Gallery176492.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
							}
							break;
						}
					}
				};
				new android.support.v7.app.AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, dialogListener)
					.setNegativeButton(android.R.string.cancel, dialogListener)
					.create()
					.show();
			} else {
				// Request the write permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
		} else {
			setWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Prefixes the asset folder to the array entry. Negative or too-large positions give "", which
	 * callers treat as "no photo".
	 */
	private String getPhotoPath(int position) {
		String[] photoFilesArray = getResources().getStringArray(R.array.Gallery176492_photo_files);
		if(position >= 0 && position < photoFilesArray.length && photoFilesArray[position] != "") {
			return "Gallery176492/gallery_736234_498785_176492/" + photoFilesArray[position];
		}
		return "";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176492_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * instantiateItem returns the existing fragment for the page or creates one through getItem.
	 * Either way it refreshes the weak-reference cache, and the caption state is then applied.
	 * Positions outside 0..getCount-1 are ignored.
	 */
	private void refreshFragment(int position, boolean visible, boolean animate) {
		if(position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if(fragment != null) {
				fragment.setCaptionsVisible(visible, animate);
			}
		}
	}

	/**
	 * Used from Gingerbread on, or when the helper asks for a chooser: the photo is exported,
	 * given a MediaStore content URI and offered to "set as" handlers. On older releases without a
	 * chooser, the asset stream goes straight to WallpaperManager.
	 */
	private void setWallpaper(int position) {
		if(!canSetWallpaper) {
			return;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
			if(canSetWallpaper) {
				String assetPath = getPhotoPath(position);
				if(assetPath != "") {
					Uri exportedUri = exportPhoto(position, canSetWallpaper);
					File file = new File(exportedUri.getPath());
					String absolutePath = file.getAbsolutePath();
					// Looks up an existing MediaStore row whose DATA column equals the exported
					// file path, so a file already indexed is not inserted twice.
					Cursor cursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.ImageColumns._ID },
						MediaStore.Images.ImageColumns.DATA + "=? ",
						new String[] {
							absolutePath
						},
						null
					);
					Uri uri = null;
					if(cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if(file.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, absolutePath);
						uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if(cursor != null) {
						cursor.close();
					}
					if(uri != null) {
						// ACTION_ATTACH_DATA with an image type lists "set as" targets such as
						// wallpaper pickers. The grant flags let the chosen app read the
						// MediaStore URI.
						final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(uri, "image/*");
						intent.putExtra("mimeType", "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						final Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						// NEW_TASK lets the chooser start as its own task.
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try {
							startActivity(chooserIntent);
						} catch(ActivityNotFoundException ex) {
							// When no activity handles the chooser, the helper's fallback screen
							// is tried first; only without one is the asset written directly
							// through WallpaperManager.
							if(WallpaperHelper.hasFallback()) {
								WallpaperHelper.openFallback(this);
							} else {
								try {
									if(assetPath != "") {
										try {
											wallpaperSetPending = true;
											InputStream in = getResources().getAssets().open(assetPath);
											WallpaperManager.getInstance(this).setStream(in);
											getActivityTitleForAnalytics();
										} catch (IOException e) {
											wallpaperSetPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch(NullPointerException npe) {
									// Setting the wallpaper directly failed; nothing more to try
								}
							}
						}
					}
				}
			}
		} else {
			// Direct path for old releases: no export or chooser. Success is reported later by the
			// change receiver, and an IOException reports failure at once.
			String assetPath = getPhotoPath(position);
			if(assetPath != "") {
				try {
					wallpaperSetPending = true;
					InputStream in = getResources().getAssets().open(assetPath);
					WallpaperManager.getInstance(this).setStream(in);
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperSetPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Streams the asset into destFile through an 8 KB buffer until read returns -1. Both streams
	 * are closed in finally, and any IOException is logged and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File destFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(afd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destFile));

			byte[] buffer = new byte[8192];
			int readCount;
			while ((readCount = in.read(buffer)) != -1) {
				out.write(buffer, 0, readCount);
			}
		} catch (IOException ex) {
			ex.printStackTrace(); throw ex;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace(); throw ex;
			}
		}
	}

	/**
	 * A state-saving pager adapter, so pages scrolled far away are destroyed and rebuilt from
	 * getItem. fragmentCache holds weak references by position, letting the activity reach live
	 * pages without keeping them alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Only the reference is cleared; the map entry stays, and a later get returns null.
			WeakReference<Fragment> fragmentRef = fragmentCache.get(position);
			if(fragmentRef != null) {
				fragmentRef.clear();
			}
		}

		@Override
		public int getCount() {
			// The count is the length of the photo-files array, re-read on every call.
			return getResources().getStringArray(R.array.Gallery176492_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Resources resources = getResources();
			if(resources != null) {
				// Titles and captions are indexed with the same position as files, so those arrays
				// must be at least as long as the files array.
				String[] photoFilesArray = resources.getStringArray(R.array.Gallery176492_photo_files);
				String[] photoTitlesArray = resources.getStringArray(R.array.Gallery176492_photo_titles);
				String[] photoCaptionsArray = resources.getStringArray(R.array.Gallery176492_photo_captions);
				if(photoFilesArray != null && photoTitlesArray != null && photoCaptionsArray != null) {
					// The current caption flag is passed so a newly built page matches the toggle
					// state.
					return PhotoViewerFragment.newInstance(
						"Gallery176492/gallery_736234_498785_176492/" + photoFilesArray[position],
						photoTitlesArray[position],
						photoCaptionsArray[position],
						captionsShown,
						imageCache
					);
				}
			}
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Any older reference for this position is cleared and replaced, so the cache always
			// points at the fragment last returned for that page.
			Object obj = super.instantiateItem(container, position);
			if(obj != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
				WeakReference<Fragment> oldFragment = fragmentCache.get(position);
				if(oldFragment != null) {
					oldFragment.clear();
				}
				fragmentCache.put(position, new WeakReference<Fragment>(fragment));
			}
			return obj;
		}
	}

	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any wallpaper change while a direct set is pending shows the success toast and
			// clears the flag. Changes at other times are ignored.
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

}
