/*
 * Shows a fixed list of bundled image assets one per page in a swipeable pager, where each page is
 * a PhotoViewerFragment built from parallel string-array resources of file names, titles and
 * captions. From the options or context menu the user can toggle captions, share the current image
 * through a content URI, or set it as wallpaper. The wallpaper path first checks storage-write
 * permission, then either streams the asset to WallpaperManager or copies it into the public
 * Pictures folder, registers it with MediaStore and offers an ACTION_ATTACH_DATA chooser. One
 * caption flag applies to all pages and is kept across recreation through the saved-state bundle.
 * A receiver registered in onCreate and removed in onDestroy confirms a directly set wallpaper.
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

public class Gallery176403 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	int selectedIndex = -1;
	/**
	 * When true, onCreate moves the pager to the page given by the "index_position" intent extra.
	 */
	private boolean openAtIndex = false;
	/**
	 * Evaluated once when the activity is constructed; it gates the wallpaper menu entries and
	 * both branches of setAsWallpaper.
	 */
	private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
	private boolean shareEnabled = true;
	private boolean captionsEnabledByDefault = true;
	/**
	 * Final so that the exact instance registered in onCreate is the one unregistered in
	 * onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	/**
	 * Set just before a direct WallpaperManager.setStream call and cleared on IOException or by
	 * the receiver after it shows its toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Starts from the default and is overwritten in onCreate and onRestoreInstanceState; getItem
	 * passes it to each fragment it creates.
	 */
	private boolean captionsVisible = captionsEnabledByDefault;
	/**
	 * Assigned in onCreate; the menu and page callbacks rely on it having been set there.
	 */
	PhotoPagerAdapter pagerAdapter;
	/**
	 * Obtained in onCreate and handed to every fragment the adapter creates.
	 */
	private ImageCache imageCache = null;
	PhotoViewPager pager;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176403_activity_title);
	}

	/* Create a physical copy of the image file in the gallery (to enable various
	 * image actions). Also returns a URI to the physical file. */
	private Uri copyImageToGallery(int index, boolean fileNameAsTitle) {
		String asset = getPhotoPath(index);
		File file = null;
		Uri result = null;
		if (asset != "") {
			Uri assetUri = Uri.parse(asset);
			if (assetUri != null) {
				String originalName = assetUri.getLastPathSegment();
				// The extension keeps its leading dot and comes from the last dot, so "a.b.jpg"
				// gives ".jpg".
				String extension = originalName.substring(originalName.lastIndexOf("."));
				String fileName = null;
				// With fileNameAsTitle the base name is always "wallpaper", so "sunset.png" leads
				// to "wallpaper.png" or a numbered variant from uniqueFileUri.
				if (fileNameAsTitle) {
					if ((originalName != null) && (!"".equals(originalName))) {
						fileName = "wallpaper";
						extension = originalName.substring(originalName.lastIndexOf("."));
					} else {
						fileName = "wallpaper";
						extension = ".jpg";
					}
				} else {
					if ((originalName != null) && (!"".equals(originalName))) {
						fileName = originalName;
					} else {
						fileName = "image";
						extension = ".jpg";
					}
				}
				File galleryDir = null;
				// From Froyo on, the folder sits under the public Pictures directory; older
				// versions build the same Pictures path by hand under the external storage root.
				if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.FROYO) {
					galleryDir =  new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
				} else {
					galleryDir =  new File(Environment.getExternalStorageDirectory()+
							File.separator+"Pictures"+File.separator+ "Death Quotes Wallpapers");
				}
				// Creates the folder and any missing parents the first time an image is copied.
				if (!galleryDir.exists()) {
					galleryDir.mkdirs();
				}
				String uri = galleryDir.getAbsolutePath();
				if (uri != null) {
					// The name is made unique so that repeated copies never overwrite an earlier
					// file.
					uri = uniqueFileUri(uri, fileName, extension);
				}
				if (uri != null) {
					result = Uri.parse(uri);
					if (result != null) {
						file = new File(result.getPath());
					}
				}
				if (file != null) {
					try {
						copyAssetToFile(getResources().getAssets().openFd(asset), file);
						// Asks the media scanner to index the new file, so the MediaStore lookup
						// in setAsWallpaper can find it.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/* Returns a URI that points to a file name which does not already exist
	 * in the gallery. We do this to make sure future copies will not
	 * overwrite each other. */
	private static String uniqueFileUri( String path, String prefix, String suffix) {
		int count = 0;
		File checkFile = null;
		String fileName = prefix + suffix;
		checkFile = new File(path, fileName);
		while (checkFile.exists()) {
			count++;
			fileName = prefix + count + suffix;
			checkFile = new File(path, fileName);
		}
		return "file://" + path + File.separator + fileName;
	}

	/**
	 * Set to 2 before any request; onRequestPermissionsResult matches that same code.
	 */
	private int permissionRequestCode;

	/**
	 * When write permission is already granted, the current page is set as wallpaper at once.
	 * Otherwise permission is requested, after a rationale dialog if the system asks for one, and
	 * the wallpaper is set later in onRequestPermissionsResult.
	 */
	private void checkStoragePermission() {
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(Gallery176403.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery176403.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);

				// One listener serves both buttons; only the positive button issues the request,
				// so cancelling leaves the wallpaper unchanged.
				DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery176403.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};

				new AlertDialog.Builder(Gallery176403.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, ok)
						.setNegativeButton(android.R.string.cancel, ok)
						.create()
						.show();

			} else {

				// Uses the same request code 2 that onRequestPermissionsResult handles.
				ActivityCompat.requestPermissions(Gallery176403.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		} else {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * instantiateItem returns the adapter's existing fragment for the position, or creates one
	 * through getItem. Indexes outside 0..count-1 are ignored, which lets callers pass position +
	 * 1 on the last page.
	 */
	private void refreshFragmentAt(int index, boolean visible, boolean animate) {
		PhotoViewerFragment fragment = null;
		if ((index >= 0) && (index < pagerAdapter.getCount())) {
			fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, index);
			if (fragment != null) {
				fragment.setCaptionsVisible(visible, animate);
			}
		}
	}

	/**
	 * Copies through an 8 KB buffer. Both streams are closed in finally, and any IOException is
	 * printed and rethrown so that copyImageToGallery can catch it.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFile, File outputFile)
			throws IOException {
		InputStream input = null;
		OutputStream output = null;
		try {
			byte[] buffer = new byte[8192];
			input = new BufferedInputStream(assetFile.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(outputFile));
			int noOfBytes = 0;
			// read returns -1 at end of stream; each pass writes only the bytes actually read.
			while ((noOfBytes = input.read(buffer)) != -1) {
				output.write(buffer, 0, noOfBytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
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

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/** Refresh the given page and the one after it. */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// On the last page position + 1 equals the count and refreshFragmentAt ignores it.
		refreshFragmentAt(position, captionsVisible, false);
		refreshFragmentAt(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		// Clears the pager's activeView when a new page becomes current, then refreshes that
		// page's captions without animation.
		pager.activeView = null;
		refreshFragmentAt(position, captionsVisible, false);
	}


	/**
	 * Returns null when sharing is off or the index has no asset path. Otherwise it builds an
	 * image/jpeg ACTION_SEND whose stream extra is a content URI under the app's FileAssetProvider
	 * authority followed by the asset path, and wraps it in a chooser.
	 */
	private Intent createShareIntent(int index) {
		Intent result = null;
		if (shareEnabled) {
			if (shareEnabled) {
				result = new Intent(Intent.ACTION_SEND);
				result.setType("image/jpeg");
				String asset = getPhotoPath(index);
				if (asset != "") {
					result.putExtra(
							Intent.EXTRA_STREAM,
							Uri.parse(
									"content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" +
											asset));
				} else {
					result = null;
				}
			}

			if (result != null) {
				result = Intent.createChooser(
						result,
						getString(R.string.share_using));
			}
		}
		return result;
	}

	/** Gets the full asset path for the selected photo. */
	private String getPhotoPath(int index) {
		// Gives "" for an index outside the array or an empty entry, so index 3 in a three-entry
		// array yields "". Callers check for "" before using the path.
		String asset = "";
		String assetPath = "Gallery176403/gallery_736234_498785_176403/";
		String[] assetArray = getResources().getStringArray(R.array.Gallery176403_photo_files);
		if ((index >= 0) && (index < assetArray.length)) {
			if (assetArray[index] != "") {
				asset = assetPath + assetArray[index];
			}
		}
		return asset;
	}

	/** Sets the selected photo as a wallpaper, using the Android
	 * wallpaper manager directly on older versions of Android (pre-API 9),
	 * otherwise a "set as" chooser, falling back to an alternate handler
	 * or the wallpaper manager if no activity handles the chooser. */
	private void setAsWallpaper(int index) {
		// The first branch is also taken when wallpaper is disabled, and then nothing happens.
		Uri uri = null;
		String asset = "";
		InputStream imageStream = null;
		if (!wallpaperEnabled || ((Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) &&
				!WallpaperHelper.useChooser())) {
			if (wallpaperEnabled) {
				asset = getPhotoPath(index);
				if (asset != "") {
					try {
						// Set before setStream so that the ACTION_WALLPAPER_CHANGED broadcast it
						// triggers produces the success toast.
						wallpaperPending = true;
						imageStream = getResources().getAssets().open(asset);
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery176403.this);
						wallpaperManager.setStream(imageStream);
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(
								Gallery176403.this,
								R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		} else {
			if (wallpaperEnabled) {
				asset = getPhotoPath(index);
				if (asset != "") {
					// Copies the asset under a "wallpaper" base name, because the chooser needs a
					// real file that MediaStore can index.
					uri = copyImageToGallery(index, wallpaperEnabled);
					File actualImageFile = new File(uri.getPath());
					String absoluteImagePath = actualImageFile.getAbsolutePath();
					Uri mediaUri = null;
					// Looks for an existing MediaStore row whose DATA column equals the copy's
					// absolute path. If one is found, its _ID is appended to the images URI. If
					// not, and the file exists, a new row is inserted.
					Cursor cursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
							MediaStore.Images.Media.DATA + "=? ",
							new String[] {absoluteImagePath}, null);
					if (cursor != null  && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
						// An _ID of 42 gives the external images content URI with "/42" appended.
						mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id) );
					} else {
						if (actualImageFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, absoluteImagePath);
							mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
					}
					if (cursor != null) {
						cursor.close();
					}
					// Without a MediaStore URI no chooser is shown and no message appears.
					if (mediaUri != null) {
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(mediaUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						// The grant flags let the chosen app open the MediaStore URI.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
								Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						intent = Intent.createChooser(
								intent,
								getString(R.string.set_as_chooser_title));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// No activity handles the chooser; try the fallback handler.
							if (WallpaperHelper.hasFallback()) {
								WallpaperHelper.openFallback(this);
							} else {
								// No fallback handler; set the wallpaper directly.
								try {
									// Same direct WallpaperManager path as the first branch, so
									// success is again reported by the receiver.
									if (asset != "") {
										try {
											wallpaperPending = true;
											imageStream = getResources().getAssets().open(asset);
											WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery176403.this);
											wallpaperManager.setStream(imageStream);
											getActivityTitleForAnalytics();
										} catch (IOException e2) {
											wallpaperPending = false;
											Toast.makeText(
													Gallery176403.this,
													R.string.failed_to_set_wallpaper,
													Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException e2) {
									// Ignored.
								}
							}
						}
					}
				}
			}
		}
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared resolver with the "material" style key.
		return parentResolver.isParentReachable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected int getDetailOverridesResId() {
		// Swaps each unpinned detail style for its pinned counterpart; any other style id is
		// returned unchanged.
		int result = super.getDetailOverridesResId();
		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
			result = R.style.DetailOverrides_PinnedNoImage;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is consumed
		// without any action, and other groups go to the superclass.
		boolean result = true;
		int pageIndex = pager.getCurrentItem();
		if (pageIndex != -1) {
			switch (item.getGroupId()) {
				case 1: // Set as Wallpaper
					if (wallpaperEnabled) {
						// Goes through the permission check instead of calling setAsWallpaper
						// directly, because the copy needs write access.
						checkStoragePermission();
					}
					break;
				case 2:
					break;
				case 3: // Share
					if (shareEnabled) {
						Intent shareIntent = createShareIntent(pageIndex);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery176403_activity_title);
		// The saved flag defaults to true when the key is absent. It is read before the adapter
		// exists, so the first fragments get the restored state.
		captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault;
		imageCache = ImageCache.getInstance(this);
		// Register for wallpaper changed events.
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(wallpaperReceiver, wallpaperFilter);
		pagerAdapter = new PhotoPagerAdapter(
				getSupportFragmentManager());

		// find our custom PhotoViewPager object and
		// attach its adapter
		pager = findViewById(R.id.pager);

		// The 16 dp gap between pages is converted to pixels, so a density of 2.0 gives 32 px.
		pager.setPageMargin(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

		pager.setAdapter(pagerAdapter);
		// This activity receives the page callbacks that keep captions in sync while swiping.
		pager.setOnPageChangeListener(this);

		// open at the position passed in the intent extras
		if (openAtIndex) {
			Bundle extras = getIntent().getExtras();
			int index = -1;
			if (extras != null) {
				index = extras.getInt("index_position", -1);
			}
			if (index != -1) {
				// Jumps straight to the page without a scroll animation.
				pager.setCurrentItem(index, false);
			}
		}
		// Fills the layout's content ad slot; onDelayedAdLoad repeats this call.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled) {
			// The group ids here are the ones onContextItemSelected switches on.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			// The captions toggle is removed only when captions are off by default.
			if (!captionsEnabledByDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			// The share item is added in code and not by the inflated menu. It is always shown as
			// a toolbar action with a share icon.
			MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the receiver registered in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.set_as_wallpaper: // Set as Wallpaper
				checkStoragePermission();
				return true;

			case R.id.captions: // Show or Hide Captions
				// The current page animates its change; the other live fragments switch without
				// animation. Pages created later read captionsVisible in getItem.
				captionsVisible = !captionsVisible;
				int pageIndex = pager.getCurrentItem();
				refreshFragmentAt(pageIndex, captionsVisible, true);
				// apply the caption state to the other adapter fragments
				PhotoViewerFragment fragment = null;
				for (int j = 0; j < pagerAdapter.getCount(); ++j) {
					fragment = null;
					// An entry may be missing or already cleared by destroyItem or garbage
					// collection, so such fragments are skipped.
					WeakReference<Fragment> fragmentReference = pagerAdapter.fragmentReferences.get(j);
					if (fragmentReference != null) {
						fragment = (PhotoViewerFragment) fragmentReference.get();
					}
					if ((j != pageIndex) && (fragment != null)) {
						fragment.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;

			case R.id.share: // Share
				Intent shareIntent = createShareIntent(pager.getCurrentItem());
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2:
				// Only one permission is requested, so only the first result is checked.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(pager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restores the same flag that onCreate also reads from the bundle.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Handle instance state saving. */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Written under "CaptionState", the key read by onCreate and onRestoreInstanceState.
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
		// The layout must supply the R.id.pager view and the contentAdLayout that onCreate looks
		// up.
		setContentView(R.layout.photo_main);
	}
	/** A ViewPager adapter to bind photos to views. */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps page positions to weak references, so entries do not keep fragments reachable. The
		 * caption toggle walks this map.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager supportFragmentManager) {
			super(supportFragmentManager);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// The reference is cleared, but the map entry stays until instantiateItem replaces it.
			WeakReference<Fragment> fragmentReference = fragmentReferences.get(position);
			if (fragmentReference != null) {
				fragmentReference.clear();
			}
		}

		@Override
		public final int getCount() {
			// Re-reads the file-name array on each call, so the page count always equals that
			// resource's length.
			return getResources().getStringArray(R.array.Gallery176403_photo_files).length;
		}

		@Override
		public final Fragment getItem(int index) {
			String asset = "";
			String assetPath = "Gallery176403/gallery_736234_498785_176403/";
			Resources resources = getResources();
			if (resources != null) {
				String[] assetArray = resources.getStringArray(R.array.Gallery176403_photo_files);
				String[] asTitlesArray = resources.getStringArray(R.array.Gallery176403_photo_titles);
				String[] asCaptionsArray = resources.getStringArray(R.array.Gallery176403_photo_captions);
				if ((assetArray != null) && (asTitlesArray != null) && (asCaptionsArray != null)) {
					// The index is assumed valid for all three arrays, so the title and caption
					// arrays need at least as many entries as the file array. Null is returned
					// only when resources or an array is missing.
					asset = assetPath + assetArray[index];
					String title = asTitlesArray[index];
					String caption = asCaptionsArray[index];
					return PhotoViewerFragment.newInstance(asset, title, caption, captionsVisible, imageCache);
				}
			}
			return null;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the stored fragment or creates one through getItem. Any older
			// reference for the position is cleared and replaced with one to the returned
			// fragment.
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> fragmentReference = fragmentReferences.get(position);
				if (fragmentReference != null) {
					fragmentReference.clear();
				}
				fragmentReferences.put(position, new WeakReference<Fragment>(fragment));
			}
			return object;
		}

	}
	/**
	 * Turns the system wallpaper-changed broadcast into user feedback for the direct
	 * WallpaperManager path.
	 */
	private final class WallpaperChangedReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Wallpaper changes that arrive with no direct set pending are ignored; the flag is
			// cleared so that only one toast shows.
			if (wallpaperPending) {
				Toast.makeText(
						context,
						R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
}
