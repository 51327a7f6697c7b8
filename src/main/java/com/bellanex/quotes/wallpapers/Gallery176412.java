/*
 * Shows a swipeable photo gallery whose pages come from string-array resources naming asset files,
 * and lets the user toggle captions, share the current photo or set it as wallpaper. The pager
 * adapter builds one viewer fragment per array entry and keeps weak references by position, so a
 * caption toggle can reach fragments that already exist. Setting a wallpaper first goes through
 * the storage-permission check. It then either streams the asset straight into the wallpaper
 * manager, or copies it to the public pictures folder, registers it with the media database and
 * offers an attach-data chooser. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, shows a success toast only while wallpaperPending is set.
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

public class Gallery176412 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	int pendingPosition = -1;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentResolver parentResolver =
			new AndromoActivity.ParentResolver();

	/**
	 * While this stays false, onCreate ignores the "index_position" extra and the pager opens on
	 * page 0.
	 */
	private boolean restoreIndex = false;
	/**
	 * Computed once when the instance is built. It gates the context-menu and options-menu
	 * wallpaper items and the context-menu permission path, and setWallpaper checks it again on
	 * entry.
	 */
	private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();

	private boolean shareEnabled = true;
	private boolean captionsAllowed = true;

	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
	/**
	 * Set just before a wallpaper stream is applied, and cleared on IOException or when the
	 * receiver handles a wallpaper-changed broadcast, so the success toast appears only for
	 * changes started by the stream paths here.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Starts from captionsAllowed; onCreate and onRestoreInstanceState then overwrite it from
	 * saved state, where a missing key defaults to true.
	 */
	private boolean captionsVisible = captionsAllowed;

	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	/**
	 * Obtained in onCreate and handed to every fragment that getItem creates, so it is null until
	 * onCreate has run.
	 */
	private ImageCache imageCache = null;

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/*
	 * exportPhoto()
	 * -------------------------------------------------------------------------------------------
	 * Saves the photo at given "position" from the app's assets folder, to an accessible directory
	 * on the external storage (e.g. the SD card) and notifies the media scanner about it.
	 * Return value is the URI of the photo thus exported (or null on error).
	 */
	private Uri exportPhoto(int position, boolean exportForWallpaper) {

		/* Resolve the photo's asset path */
		String photoPath = getPhotoPath(position);
		if (photoPath == "")
			return null;
		Uri originalUri = Uri.parse(photoPath);
		if (originalUri == null)
			return null;

		// The extension keeps its dot: an asset path ending in "sunset.jpg" gives the file name
		// "sunset.jpg" and the extension ".jpg". The name must contain a dot, because lastIndexOf
		// returns -1 otherwise and substring(-1) throws.
		String originalFileName = originalUri.getLastPathSegment();
		String fileExtension = originalFileName.substring(originalFileName.lastIndexOf("."));
		String baseFileName = originalFileName;

		// For wallpaper exports the base name is replaced, so repeated exports become
		// wallpaper.jpg, wallpaper1.jpg and so on through uniqueFilePath, each keeping the asset's
		// own extension.
		if (exportForWallpaper) {
			baseFileName = "wallpaper";
			if (originalFileName != null && !"".equals(originalFileName))
				fileExtension = originalFileName.substring(originalFileName.lastIndexOf("."));
			else
				fileExtension = ".jpg";
		}
		else if (originalFileName == null || "".equals(originalFileName)) {
			baseFileName = "image";
			fileExtension = ".jpg";
		}

		/* Create a directory Path that will contain the exported image */
		File publicExportDir;
		// Froyo and later use the platform's public pictures directory; older releases build the
		// same "Pictures" subfolder path by hand under the external storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			publicExportDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
		else
			publicExportDir = new File(
					Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
							File.separator + "Death Quotes Wallpapers");
		// mkdirs also creates any missing parent folders.
		if (!publicExportDir.exists())
			publicExportDir.mkdirs();

		/* Create new file on external storage, and copy contents of photo asset in it */
		String photoCopyUri;
		String publicExportDirPath = publicExportDir.getAbsolutePath();

		if (publicExportDirPath != null)
			photoCopyUri = uniqueFilePath(publicExportDirPath, baseFileName, fileExtension);
		else
			photoCopyUri = null;
		File photoCopy = null;
		Uri photoCopyFileUri = null;
		if (photoCopyUri != null) {
			photoCopyFileUri = Uri.parse(photoCopyUri);
			if (photoCopyFileUri != null)
				photoCopy = new File(photoCopyFileUri.getPath());
		}
		if (photoCopy != null)
			try {
				// openFd works only for assets stored uncompressed in the package; otherwise it
				// throws an IOException, which the catch below handles.
				AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
				copyAssetToFile(afd, photoCopy);

				/*
				 * Notify media server about newly added file, so it can later be accessed from a
				 * gallery app (or any other reading from media database / external storage).
				 */
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						photoCopyFileUri));

			} catch (IOException e3) {
				// The error is only logged, and the URI computed above is still returned.
				// setWallpaper later checks exportedFile.exists() before it inserts a media row.
				e3.printStackTrace();
			}

		return photoCopyFileUri;
	}

	private static String uniqueFilePath(String dirPath, String baseFilename, String fileExtension) {
		int i = 0;

		File existingFile = new File(dirPath, baseFilename + fileExtension);

		while (existingFile.exists()) {
			i++;
			existingFile = new File(dirPath, baseFilename + i + fileExtension);
		}

		// When i is 0, the first probe was free, so the name carries no numeric suffix.
		return "file://" + dirPath + File.separator + baseFilename + (i > 0 ? i : "") + fileExtension;
	}

	private int permissionRequestCode;
	private void ensureStoragePermission() {
		// Request code 2 must match the literal passed to requestPermissions below and case 2 in
		// onRequestPermissionsResult, or the grant never reaches setWallpaper.
		permissionRequestCode = 2;
		// Three outcomes: if the permission is already granted, the current page is set at once.
		// If the system asks for a rationale, a dialog explains the request before it is made.
		// Otherwise the request goes out directly, and the result arrives in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the OK button triggers the request; cancel does nothing, so no
						// wallpaper is set and no result callback follows.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery176412.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							default:
								break;
						}
					}
				};

				AlertDialog.Builder builder =
						new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.file_save_permission_request)).setPositiveButton(
						android.R.string.ok, listener).setNegativeButton(android.R.string.cancel,
						listener);
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				ActivityCompat.requestPermissions(Gallery176412.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		} else /* Permission is granted, set the wallpaper */
			setWallpaper(pager.getCurrentItem());
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176412_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		int id = super.getDetailOverridesResId();
		// Maps the two unpinned detail styles to their pinned counterparts; any other style id is
		// returned unchanged.
		return (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage
				? R.style.DetailOverrides_PinnedWithBackgroundImage
				: (id == R.style.DetailOverrides_UnpinnedNoImage
					? R.style.DetailOverrides_PinnedNoImage : id));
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

		/* Get photo index position from latest view pager index reference */
		int position = pager.getCurrentItem();
		// A position of -1 means no page to act on, so the event goes to the superclass.
		if (position == -1)
			return super.onContextItemSelected(item);

		// Group ids match those given to menu.add in onCreateContextMenu: 1 for wallpaper and 3
		// for share. Group 2 is consumed without any action.
		switch (item.getGroupId()) {
			case 1: /* Set as Wallpaper */
				if (wallpaperEnabled)
					ensureStoragePermission();
				return true;

			case 2:
				return true;

			case 3:	/* Share Photo */
				if (shareEnabled) {
					Intent shareIntent = createShareIntent(position);
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery176412_activity_title);

		/* Restore persisted state */
		captionsVisible = (savedInstanceState != null
			? savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed);

		/* Initialize members */
		imageCache = ImageCache.getInstance(this);

		/* Register for a broadcast when wallpaper has changed */
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// This must stay paired with the unregisterReceiver call in onDestroy; unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		registerReceiver(wallpaperChangedReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// Converts 16 dp to pixels for the current screen, for example 32 px at density 2.0.
		int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setAdapter(pagerAdapter);
		// The activity itself receives the page callbacks, so it can push the current caption
		// state to pages as they scroll into view.
		pager.setOnPageChangeListener(this);

		if (restoreIndex) {
			Intent intent = getIntent();
			Bundle extras;
			if ((extras = intent.getExtras()) != null) {
				int preSelectedPosition = extras.getInt("index_position", -1);
				if (preSelectedPosition != -1)
					pager.setCurrentItem(preSelectedPosition, false);
			}
		}

		/* Load banner advertisement */
		AdLoader.loadAd(Gallery176412.this, (LinearLayout) findViewById(R.id.contentAdLayout),
				com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// Items are told apart by group id (1 or 3), since both use item id 0.
		if (wallpaperEnabled)
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		if (shareEnabled)
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		// The inflated menu supplies the captions and wallpaper items, which are removed here when
		// the matching feature is off.
		if (menu != null) {
			if (!captionsAllowed)
				menu.removeItem(R.id.captions);
			if (!wallpaperEnabled)
				menu.removeItem(R.id.set_as_wallpaper);
		}
		if (shareEnabled){
			// The share item is added in code with id R.id.share, so onOptionsItemSelected can
			// match it.
			MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (share != null){
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null){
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
		// Repeats the banner load from onCreate for the same layout and ad configuration.
		AdLoader.loadAd(Gallery176412.this, (LinearLayout) findViewById(R.id.contentAdLayout),
				com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// The current page's change is animated; other existing pages switch instantly.
				captionsVisible = !captionsVisible;

				/* Update captions for current view pager fragment */
				int position = pager.getCurrentItem();
				refreshPhotoFragment(position, captionsVisible, true);

				/* Update captions for the other view pager fragments created so far */
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					Fragment fragment = null;
					// Positions never created, or whose weak reference has been cleared, give null
					// and are skipped.
					WeakReference<Fragment> reference = pagerAdapter.fragments.get(i);
					if (reference != null)
						fragment = reference.get();
					PhotoViewerFragment f = (PhotoViewerFragment)fragment;
					if (i != position && f != null)
						f.setCaptionsVisible(captionsVisible, false);
				}
				return true;

			case R.id.set_as_wallpaper:
				// When wallpaper is disabled this item is removed from the menu, and setWallpaper
				// checks the flag again.
				ensureStoragePermission();
				return true;

			case R.id.share:
				Intent shareIntent = createShareIntent(pager.getCurrentItem());
				if (shareIntent != null)
					startActivity(shareIntent);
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
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a swipe, the page at position and the one to its right are both visible, so both
		// are synced. For the last page, position + 1 is out of range and refreshPhotoFragment
		// ignores it; with 5 pages, position 4 leads to 5, which is skipped.
		refreshPhotoFragment(position, captionsVisible, false);
		refreshPhotoFragment(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		// Resets the pager's activeView before applying the caption state to the newly selected
		// page.
		pager.activeView = null;
		refreshPhotoFragment(position, captionsVisible, false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions,
		final int[] grantResults) {

		switch (requestCode) {
			case 2:
				// The result array is empty when the request is interrupted, so the length check
				// comes before reading index 0.
				if (grantResults.length > 0 && grantResults[0]
					== PackageManager.PERMISSION_GRANTED) {
					/* Permission is granted, set the wallpaper */
					setWallpaper(pager.getCurrentItem());
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the caption flag with the same key and default as onCreate.
		if (savedInstanceState != null)
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null)
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * instantiateItem returns the fragment already attached for that position, or creates one
	 * through getItem. Positions outside the adapter's range are ignored.
	 */
	private void refreshPhotoFragment(int position, boolean captionsVisible, boolean animate) {
		int adapterCount = pagerAdapter.getCount();
		if (position >= 0 && position < adapterCount) {
			PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager,
					position);
			if (fragment != null)
				fragment.setCaptionsVisible(captionsVisible, animate);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	/**
	 * Copies in 8 KB chunks until read returns -1. Errors are logged and rethrown to the caller,
	 * and both buffered streams are closed in the finally block.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File destinationFile)
			throws IOException {
		InputStream assetFileInputStream = null;
		OutputStream destinationFileOutputStream = null;

		try {
			final byte[] buffer = new byte[8192];
			assetFileInputStream = new BufferedInputStream(afd.createInputStream());
			destinationFileOutputStream = new BufferedOutputStream(
					new FileOutputStream(destinationFile));
			int readCount;
			while ((readCount = assetFileInputStream.read(buffer)) != -1)
				destinationFileOutputStream.write(buffer, 0, readCount);

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (assetFileInputStream != null)
					assetFileInputStream.close();
				if (destinationFileOutputStream != null)
					destinationFileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Wraps an ACTION_SEND intent in a chooser. The stream URI is the provider authority followed
	 * by "/" and the asset path, so the provider must resolve that path inside assets. Returns
	 * null when sharing is off or the position has no photo.
	 */
	private Intent createShareIntent(int position) {
		if (!shareEnabled)
			return null;

		Intent photoShareIntent = null;
		if (shareEnabled) {
			photoShareIntent = new Intent(Intent.ACTION_SEND);
			photoShareIntent.setType("image/jpeg");
			String photoPath = getPhotoPath(position);
			if (photoPath != "") {
				/* Photos in assets are shared as content:// URIs */
				String baseUriString = "content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider";
				photoShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(baseUriString + "/"
						+ photoPath));
			} else
				photoShareIntent = null;
		}

		if (photoShareIntent != null) {
			return Intent.createChooser(photoShareIntent, getString(R.string.share_using));
		} else
			return null;
	}

	/**
	 * Maps a pager position to an asset path under the gallery folder; for example, an entry
	 * "a.jpg" becomes that folder followed by "a.jpg". An out-of-range position gives "", which
	 * callers treat as no photo.
	 */
	private String getPhotoPath(int position) {
		Resources r = getResources();
		String[] photos = r.getStringArray(R.array.Gallery176412_photo_files);
		if (position >= 0 && position < photos.length
				&& photos[position] != "")
			return "Gallery176412/gallery_736234_498785_176412/" + photos[position];
		else
			return "";
	}

	private void setWallpaper(int position) {
		if (!wallpaperEnabled)
			return;

		boolean preGingerbread = (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD);

		/*
		 * On pre-Gingerbread devices (unless the helper reports otherwise), set the photo directly
		 * from assets as a stream; else export a copy to storage and let the user choose an app
		 * to set it with.
		 */
		if (preGingerbread && !WallpaperHelper.useChooser()) {
			String photoPath = getPhotoPath(position);
			if (photoPath != "")
				try {
					// Set before the stream is applied, so the wallpaper-changed broadcast that
					// follows can show the success toast.
					wallpaperPending = true;

					InputStream source = getResources().getAssets().open(photoPath);
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery176412.this);
					wallpaperManager.setStream(source);

					getActivityTitleForAnalytics();

				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(Gallery176412.this, R.string.failed_to_set_wallpaper,	Toast.LENGTH_LONG).show();
				}
			return;
		}

		// Non-stream path: export a copy, find or create its media row, and hand the resulting
		// content URI to an attach-data chooser.
		if (wallpaperEnabled) {

			/* Resolve photo path */
			String photoPath = getPhotoPath(position);
			if (photoPath == "")
				return;

			/* Export photo to storage */
			Uri uri = exportPhoto(position, wallpaperEnabled);
			File exportedFile = new File(uri.getPath());

			/* See if a photo exists as a media item, and get its Uri */
			String filePath = exportedFile.getAbsolutePath();
			// Looks up a media row whose DATA column equals the exported file's absolute path. A
			// found id such as 42 becomes EXTERNAL_CONTENT_URI/42.
			Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] {MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
					new String[] {filePath}, null);
			Uri pictureUri = null;
			if (cursor != null && cursor.moveToFirst()) {
				int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
				int picId = cursor.getInt(idColumn);
				pictureUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(picId));

			/* Otherwise add the exported file to the media database */
			} else if (exportedFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				pictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			if (cursor != null)
				cursor.close();

			/* Finally, attach the image to the wallpaper */
			if (pictureUri != null) {
				// The read and write grants let the chosen app open the media URI. The "mimeType"
				// extra carries the type a second time for receivers that read it from extras.
				Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
				attachIntent.setDataAndType(pictureUri, "image/*");
				attachIntent.putExtra("mimeType", "image/*");
				attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				attachIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				Intent chooser = Intent.createChooser(attachIntent,
						getString(R.string.set_as_chooser_title));
				// NEW_TASK starts the chooser in its own task.
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getActivityTitleForAnalytics();

				try {
					startActivity(chooser);
				} catch (ActivityNotFoundException e) {
					/*
					 * If WallpaperChooser is available, open it.
					 */
					if (WallpaperHelper.hasFallback()) {
						WallpaperHelper.openFallback(Gallery176412.this);
						return;
					}

					/*
					 * If no app could be started, fall back to setting the photo asset directly
					 * as a stream.
					 */
					try {
						if (photoPath != "")
							try {
								wallpaperPending = true;

								InputStream source = getResources().getAssets().open(photoPath);
								WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery176412.this);
								wallpaperManager.setStream(source);

								getActivityTitleForAnalytics();

							} catch (IOException ee) {
								wallpaperPending = false;
								Toast.makeText(Gallery176412.this, R.string.failed_to_set_wallpaper,	Toast.LENGTH_LONG).show();
							}
					} catch (NullPointerException npe) {
						/* Give up silently */
					}
				}
			}
		}
	}

	/**
	 * Serves one viewer fragment per photo entry. Because it is a state adapter, fragments for
	 * distant pages are destroyed and later rebuilt from saved state.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Weak references keep the adapter from holding destroyed fragments alive. Entries are
		 * cleared but never removed, so the map holds at most one entry per position.
		 */
		Map<Integer, WeakReference<Fragment> > fragments = new HashMap<Integer, WeakReference<Fragment> >();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clears the reference so the caption loop in onOptionsItemSelected no longer sees
			// this fragment.
			WeakReference<Fragment> reference = fragments.get((Integer)position);
			if (reference != null)
				reference.clear();
		}

		@Override
		public int getCount() {
			// Reads the array on each call. The title and caption arrays must be at least this
			// long, because getItem indexes them by the same position.
			return getResources().getStringArray(R.array.Gallery176412_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Resources r = getResources();
			if (r != null) {
				String[] photos = r.getStringArray(R.array.Gallery176412_photo_files);
				String[] photoTitles = r.getStringArray(R.array.Gallery176412_photo_titles);
				String[] photoCaptions = r.getStringArray(R.array.Gallery176412_photo_captions);
				// Returns null if any of the three arrays is missing.
				if (photos != null && photoTitles != null && photoCaptions != null)
					return PhotoViewerFragment.newInstance("Gallery176412/gallery_736234_498785_176412/" + photos[position], photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
				else
					return null;
			} else
				return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object object = super.instantiateItem(container, position);

			if (object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment)object;

				// A recreated fragment replaces any older reference for the same position, keeping
				// one live entry per page.
				WeakReference<Fragment> reference = fragments.get((Integer)position);
				if (reference != null)
					reference.clear();

				fragments.put((Integer)position, new WeakReference<Fragment>(fragment));
			}

			return object;
		}
	}

	/**
	 * ACTION_WALLPAPER_CHANGED also fires for changes made outside this activity; those are
	 * ignored unless a stream set from here is pending.
	 */
	private final class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
}
