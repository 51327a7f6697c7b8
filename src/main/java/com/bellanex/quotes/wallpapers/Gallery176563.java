/*
 * Shows a fixed set of bundled photo assets in a swipeable pager, one viewer fragment per page,
 * and lets the user toggle captions, share the current photo or set it as wallpaper. File names,
 * titles and captions come from parallel string-array resources indexed by page position, and
 * getPhotoPath turns a position into the asset path that sharing and wallpaper code use. Setting a
 * wallpaper first passes a storage permission check, then either streams the asset straight into
 * the WallpaperManager or copies it to the public Pictures folder, registers it with the
 * MediaStore and offers a chooser. A registered receiver shows a success toast when a wallpaper
 * change broadcast arrives while wallpaperSetPending is true. Caption visibility is one shared
 * flag, captionsShown, which is pushed to fragments on page changes and saved across recreation.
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
import android.util.DisplayMetrics;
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

public class Gallery176563 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so all instances share one resolver; it is read only by isParentReachable.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
	int currentPosition = -1;
	/**
	 * When true, onCreate opens the pager at the index_position intent extra; it starts false.
	 */
	private boolean handleIndexExtra = false;
	/**
	 * Computed once per instance at construction; it gates both wallpaper menu entries and the
	 * work in setWallpaper.
	 */
	private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	/**
	 * Set to 2 in checkStoragePermission before the rationale dialog's listener reads it, matching
	 * case 2 in onRequestPermissionsResult.
	 */
	private int permissionRequestCode;
	/**
	 * The same instance is registered in onCreate and unregistered in onDestroy, so it must not be
	 * replaced in between.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Set true just before a direct setStream call and cleared on failure or by the receiver after
	 * its toast.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * Fields initialize in declaration order, so this copies captionsEnabled, which is already
	 * true; onCreate overwrites it from saved state.
	 */
	private boolean captionsShown = captionsEnabled;
	/**
	 * Null until onCreate runs; getItem hands it to every fragment it builds.
	 */
	private ImageCache imageCache = null;
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;

	/**
	 * Builds a viewer fragment per position on demand and keeps weak references by position, so
	 * the captions toggle can reach live fragments without holding destroyed ones in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Keys are page positions; a value may be cleared or collected, so readers must null-check
		 * ref.get().
		 */
		Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returning null here leaves the pager with no fragment for this position.
			final Resources res = getResources();
			if (res == null) {
				return null;
			}

			final String[] photoFiles = res.getStringArray(R.array.Gallery176563_photo_files);
			final String[] photoTitles = res.getStringArray(R.array.Gallery176563_photo_titles);
			final String[] photoCaptions = res.getStringArray(R.array.Gallery176563_photo_captions);

			if (photoFiles == null || photoTitles == null || photoCaptions == null) {
				return null;
			}

			// Uses the same folder prefix as getPhotoPath; both must change together or shared and
			// displayed photos diverge.
			final String filePath = "Gallery176563/gallery_736234_498785_176563/" + photoFiles[position];

			// Titles and captions are read at the same index as the file, so the three arrays need
			// at least as many entries as the file array that getCount measures. Passing
			// captionsShown makes new pages start in the current caption state.
			return PhotoViewerFragment.newInstance(filePath, photoTitles[position], photoCaptions[position], captionsShown, imageCache);
		}

		@Override
		public int getCount() {
			// The array is re-read from resources on every call rather than cached.
			return getResources().getStringArray(R.array.Gallery176563_photo_files).length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// For a position the fragment manager already holds, super returns the existing
			// fragment instead of calling getItem.
			final Object object = super.instantiateItem(container, position);
			if (object != null)
				{
				final PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> ref = fragmentCache.get(position);
				if (ref != null)
					{
					// Clears any older reference for this position before the new fragment is
					// recorded.
					ref.clear();
				}
				fragmentCache.put(position, new WeakReference<Fragment>(fragment));
			}

			return object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The map entry stays, with its reference cleared, so readers see null for destroyed
			// pages.
			super.destroyItem(container, position, object);
			WeakReference<Fragment> ref = fragmentCache.get(position);
			if (ref != null)
				{
				ref.clear();
			}
		}
	}

	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts to any wallpaper-changed broadcast, but only toasts when this activity has
			// just started a direct set.
			if (wallpaperSetPending)
				{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	/**
	 * Copies the asset for a position into a Pictures subfolder under a unique name and returns
	 * its file URI, or null when the position has no path or no folder path was obtained. With
	 * forWallpaper true, an asset named p.png is saved as wallpaper.png, or wallpaper1.png if that
	 * exists; otherwise the asset's own name is kept. If the copy fails, the URI is still
	 * returned.
	 */
	private Uri prepareWallpaperFile(int position, boolean forWallpaper) {
		final String photoFilePath = getPhotoPath(position);
		File saveFile = null;
		Uri uri = null;

		if (photoFilePath != "" && (uri = Uri.parse(photoFilePath)) != null)
			{
			String lastPathSegment = uri.getLastPathSegment();
			String fileName = lastPathSegment;
			// The extension keeps its leading dot, so p.png yields .png.
			String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));

			if (forWallpaper)
				{
				if (lastPathSegment != null && !"".equals(lastPathSegment))
					{
					fileName = "wallpaper";
					extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
				} else {
					fileName = "wallpaper";
					extension = ".jpg";
				}
			} else {
				if (lastPathSegment == null || "".equals(lastPathSegment))
					{
					fileName = "image";
					extension = ".jpg";
				}
			}

			File picturesFolder;

			// Chooses between the public Pictures directory call and a path built by hand from the
			// storage root.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
				{
				picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
			} else {
				picturesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
			}

			if (!picturesFolder.exists())
				{
				// Creates the whole folder chain on first use.
				picturesFolder.mkdirs();
			}

			String folderPath = picturesFolder.getAbsolutePath();
			String filePath;

			if (folderPath != null && (filePath = uniqueFileUri(folderPath, fileName, extension)) != null)
				{
				// uniqueFileUri returns a file URI string; parsing it back and taking getPath
				// gives the plain filesystem path for the File.
				uri = Uri.parse(filePath);
				if (uri != null)
					{
					saveFile = new File(uri.getPath());
				}
			} else {
				uri = null;
			}

			if (saveFile != null)
				{
				try {
					// openFd works only for assets stored uncompressed in the package; otherwise
					// it throws an IOException, caught below, and nothing is copied.
					final AssetFileDescriptor fileDescriptor = getResources().getAssets().openFd(photoFilePath);
					copyStream(fileDescriptor, saveFile);

					// inform the Media Scanner of the new file
                	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                	// The scan lets galleries and the MediaStore index the new file.
                	sendBroadcast(intent);
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}

		return uri;
	}

	/**
	 * Tries name plus extension, then name1, name2 and so on until no file exists. If
	 * wallpaper.jpg and wallpaper1.jpg exist, it returns the file URI for wallpaper2.jpg. No file
	 * is created here.
	 */
	private static String uniqueFileUri(String folderPath, String fileName, String extension) {
		String uniqueName = fileName + extension;
		File file = new File(folderPath, uniqueName);
		for (int i = 1; file.exists(); i++) 
			{
			uniqueName = fileName + i + extension;
			file = new File(folderPath, uniqueName);
		}

		return "file://" + folderPath + File.separator + uniqueName;
	}

	/**
	 * Both menus start the set-as-wallpaper flow here. When permission is held, setWallpaper runs
	 * at once for the current page. Otherwise the user is asked, after a rationale dialog if the
	 * platform wants one, and onRequestPermissionsResult continues the flow. Cancelling the dialog
	 * ends it without a message.
	 */
	private void checkStoragePermission() {
		permissionRequestCode = 2; // App-defined int constant

		final int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionState != PackageManager.PERMISSION_GRANTED)
			{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				final String permissionRequestMessage = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which)
							{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Gallery176563.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};
				AlertDialog d = new AlertDialog.Builder(this).setMessage(permissionRequestMessage).setPositiveButton(android.R.string.ok, onDialogClickListener).setNegativeButton(android.R.string.cancel, onDialogClickListener).create();
				d.show();
			} else {
				// The literal 2 must match permissionRequestCode and case 2 in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2 // App-defined int constant
				);
			}
		} else {
			// perform the file action since we have permission to do so
			final int currentPosition = pager.getCurrentItem();
			setWallpaper(currentPosition);
		}
	}

	/**
	 * Out-of-range positions are ignored, so onPageScrolled can pass position + 1 on the last page. For an
	 * adapter that already holds the page, instantiateItem returns the existing fragment.
	 */
	private void applyCaptionState(int captionPosition, boolean show, boolean animate) {
		if (captionPosition >= 0 && captionPosition < pagerAdapter.getCount())
			{
			final Object object = pagerAdapter.instantiateItem(pager, captionPosition);
			if (object != null)
				{
				final PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				fragment.setCaptionsVisible(show, animate);
			}
		}
	}

	@Override
	public final void onPageSelected(int position) {
		pager.activeView = null;
		// Pushes the shared caption state to the newly selected page without animation.
		applyCaptionState(position, captionsShown, false);
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		applyCaptionState(position, captionsShown, false);
		// During a drag both the page on the left and the one coming in from the right are
		// visible, so both get the current caption state.
		applyCaptionState(position + 1, captionsShown, false);
	}

	/**
	 * Copies the asset into destFile in 8 KiB chunks. Closing the buffered output writes out its
	 * last partial chunk, so a close failure is rethrown instead of ignored.
	 */
	private static void copyStream(AssetFileDescriptor assetFd, File destFile) 
			throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
				byte[] buffer = new byte[8 * 1024];
				in = new BufferedInputStream(assetFd.createInputStream());
				out = new BufferedOutputStream(new FileOutputStream(destFile));
			int bytes = 0;
			// read returns -1 at end of stream; each write copies only the bytes just read, so a
			// short final chunk is not padded.
			while ((bytes = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytes);
			}
		} catch (IOException exception) {
			exception.printStackTrace();
			throw exception;
		} finally {
			try {
				if (in != null)
					{
					in.close();
				}
				if (out != null)
					{
					out.close();
				}
			} catch (IOException exception) {
				exception.printStackTrace();
				throw exception;
			}
		}
	}

	/**
	 * Returns a chooser that wraps an ACTION_SEND intent for the photo at this position, or null
	 * when sharing is off or the position has no asset path.
	 */
	private Intent createShareIntent(final int currentPosition) {
		Intent shareIntent = null;
		if (shareEnabled)
			{
			if (shareEnabled)
				{
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");

				final String photoFilePath = getPhotoPath(currentPosition);
				if (photoFilePath != "")
					{
					// The stream is a content URI of the app's own asset provider with the asset
					// path appended, so the receiving app reads the photo through that provider
					// and not from a file.
					Uri uri = Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoFilePath);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				} else {
					shareIntent = null;
				}
			} else {
				shareIntent = null;
			}
			if (shareIntent != null)
				{
				final String shareTitle = getString(R.string.share_using);
				shareIntent = Intent.createChooser(shareIntent, shareTitle);
			}
		}

		return shareIntent;
	}

	/**
	 * Returns an empty string for a negative or too-large position or an empty entry; callers
	 * compare against the empty string to skip work. For example, position -1 gives an empty
	 * string.
	 */
	private String getPhotoPath(final int currentPosition) {
		// look up the file name for this position
		final String[] photoFiles = getResources().getStringArray(R.array.Gallery176563_photo_files);
		if (currentPosition < 0 || currentPosition >= photoFiles.length || photoFiles[currentPosition] == "")
			{
			return "";
		}

		// construct the asset path of the photo
		return "Gallery176563/gallery_736234_498785_176563/" + photoFiles[currentPosition];
	}

	/**
	 * Has two paths. Below API 9, when the helper does not want a chooser, the asset is streamed
	 * straight into the WallpaperManager. Otherwise the photo is copied to shared storage, found
	 * in or added to the MediaStore, and offered to other apps through a set-as chooser. If no app
	 * handles that chooser, the helper's fallback or the direct stream is used.
	 */
	private void setWallpaper(final int currentPosition) {
		// before API 9 without the helper, set the wallpaper directly through the WallpaperManager
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser())
		{
			if (wallpaperEnabled)
				{
				final String photoFilePath = getPhotoPath(currentPosition);
				if (photoFilePath != "")
					{
					try {
						// Set before setStream so the change broadcast that follows produces the
						// success toast.
						wallpaperSetPending = true;
						final InputStream wallpaperDataStream = getResources().getAssets().open(photoFilePath);
						final WallpaperManager manager = WallpaperManager.getInstance(this);
						manager.setStream(wallpaperDataStream);

						final String analyticsEvent = getActivityTitleForAnalytics();
						return;
					} catch (IOException exception) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						return;
					}
				}
				return;
			}
		}

		if (wallpaperEnabled)
			{
			final String photoFilePath = getPhotoPath(currentPosition);
			if (photoFilePath != "")
				{
				File file = null;
				Uri contentUri = null;

				// The copy in shared storage is what other apps read through the MediaStore URI
				// below.
				final Uri uri = prepareWallpaperFile(currentPosition, wallpaperEnabled);

				file = new File(uri.getPath());
				final String mediaPath = file.getAbsolutePath();
				final String[] projection = new String[] {MediaStore.Images.Media._ID};
				// look up the saved file in the MediaStore, or insert it there
				final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "=? ", new String[] {mediaPath}, null);
				if (cursor != null && cursor.moveToFirst())
					{
					final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
				} else if (file.exists()) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATA, mediaPath);
					contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
				if (cursor != null)
					{
					cursor.close();
				}

				if (contentUri != null)
					{
					final Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					setAsIntent.setDataAndType(contentUri, "image/*");
					setAsIntent.putExtra("mimeType", "image/*");
					// The grant flags let the chosen app open the MediaStore URI.
					setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					final String title = getString(R.string.set_as_chooser_title);
					final Intent chooserIntent = Intent.createChooser(setAsIntent, title);
					// The chooser starts in a new task.
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					final String analyticsEvent = getActivityTitleForAnalytics();

					try {
						startActivity(chooserIntent);
					} catch (ActivityNotFoundException exception) {
						// Tries the helper's fallback first and streams the asset directly only
						// when there is none.
						if (WallpaperHelper.hasFallback())
							{
							WallpaperHelper.openFallback(this);
						} else {
							try {
								if (photoFilePath != "")
									{
									try {
										// As in the pre-API 9 path, the pending flag must be set
										// before setStream for the broadcast toast.
										wallpaperSetPending = true;
										final InputStream wallpaperDataStream = getResources().getAssets().open(photoFilePath);
										final WallpaperManager manager = WallpaperManager.getInstance(this);
										manager.setStream(wallpaperDataStream);

										final String _analyticsEvent = getActivityTitleForAnalytics();
										return;
									} catch (IOException e2) {
										wallpaperSetPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										return;
									}
								}
								return;
							} catch (NullPointerException npe) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Uses the activity's title string as its analytics name.
		return getString(R.string.Gallery176563_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		// Maps the unpinned detail styles to their pinned forms and keeps the background-image
		// choice; any other style passes through unchanged.
		int result = super.getDetailOverridesResId();
		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			{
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {

		// Parent reachability is decided by the shared resolver for the material style.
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
		// Group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for share.
		// Group 2 is consumed without action, and any other group goes to super.
		final int currentPosition = pager.getCurrentItem();
		if (currentPosition != -1)
			{
			boolean handled = false;
			switch (item.getGroupId())
				{
				case 1 : // set as wallpaper
					handled = true;
					if (wallpaperEnabled)
						{
						// Goes through the permission check, which leads to setWallpaper.
						checkStoragePermission();
					}
					break;

				case 2 :
					handled = true;

					break;

				case 3 : // share
					handled = true;

					if (shareEnabled)
						{
						final Intent shareIntent = createShareIntent(currentPosition);
						if (shareIntent != null)
							{
							startActivity(shareIntent);
						}
					}
					break;
			}

			if (handled)
				{
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Caption state is restored before the adapter is created, so the first fragments built by
		// getItem see it.
		setToolbarTitle(R.string.Gallery176563_activity_title);
		
		if (savedInstanceState != null)
			{
			// Defaults to showing captions when the saved bundle lacks the key.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsShown = captionsEnabled;
		}

		imageCache = ImageCache.getInstance(this);

		final IntentFilter wallpaperIntentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
		// Paired with the unregister in onDestroy.
		this.registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = findViewById(R.id.pager);
		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Converts 16 dp to pixels for the screen; at density 2.0 this gives 32 pixels between
		// pages.
		final int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
		pager.setPageMargin(pixels);
		pager.setAdapter(pagerAdapter);
		// The activity listens for page changes so onPageSelected and onPageScrolled can sync
		// captions.
		pager.setOnPageChangeListener(this);
		if (handleIndexExtra)
			{
			int positionIdx = -1;
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
				{
				positionIdx = bundle.getInt("index_position", -1);
			}
			if (positionIdx != -1)
				{
				// Jumps without animation so the pager opens directly on the requested photo.
				pager.setCurrentItem(positionIdx, false);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled)
			{
			// Group id 1 is what onContextItemSelected treats as set-as-wallpaper.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled)
			{
			// Group id 3 is what onContextItemSelected treats as share.
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflated items for captions and wallpaper are removed below when their features are
		// disabled.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null)
			{
			if (!captionsEnabled)
				{
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled)
				{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		// Add share options to the menu
		if (shareEnabled)
			{
			// Added in code with id R.id.share so onOptionsItemSelected handles it like the other
			// items.
			final MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareItem != null)
				{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
					{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the content ad slot again after the delay.
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Must run once per onCreate registration; unregistering a receiver that is not registered
		// throws.
		this.unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case R.id.set_as_wallpaper :
			{
			checkStoragePermission();

			return true;
		}
		case R.id.captions :
			{
			// The current page fades its captions; other live pages switch without animation.
			// Pages not alive now pick up the state when getItem builds them.
			captionsShown = !captionsShown;

			final int currentPosition = pager.getCurrentItem();
			applyCaptionState(currentPosition, captionsShown, true);

			for (int index = 0; index < pagerAdapter.getCount(); index++)
				{
				Fragment fragment = null;
				final WeakReference<Fragment> ref = pagerAdapter.fragmentCache.get(index);
				if (ref != null)
					{
					fragment = ref.get();
				}
				PhotoViewerFragment viewerFragment = (PhotoViewerFragment) fragment;
				if (index != currentPosition && viewerFragment != null)
					{
					viewerFragment.setCaptionsVisible(captionsShown, false);
				}
			}

			return true;
		}
		case R.id.share :
			{
			final int currentPosition = pager.getCurrentItem();
			final Intent shareIntent = createShareIntent(currentPosition);
			if (shareIntent != null)
				{
				startActivity(shareIntent);
			}

			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public final void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode)
		{
		case 2 : // App-defined int constant
			{
			// Continues the wallpaper flow only when the first result is a grant; a denial ends it
			// silently.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
				// We can now safely use the API we requested access to
				final int currentPosition = pager.getCurrentItem();
				setWallpaper(currentPosition);
			}
			return;
		}
		}

		// Any request code other than 2 goes to the base class.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null)
			{
			// Uses the same key and default as onCreate.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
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
		if (outState != null)
			{
			// onCreate and onRestoreInstanceState read this key back.
			outState.putBoolean("CaptionState", captionsShown);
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
		// Supplies the layout that holds R.id.pager and R.id.contentAdLayout, which onCreate looks
		// up.
		setContentView(R.layout.photo_main);
	}
}
