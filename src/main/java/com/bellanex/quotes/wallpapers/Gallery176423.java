/*
 * Shows a fixed set of photos bundled as app assets in a swipeable pager, and lets the user toggle
 * captions, share the current photo or set it as wallpaper. The inner pager adapter builds one
 * viewer fragment per entry of the photo_files string array and keeps weak references to the
 * fragments it has handed out, so a caption toggle can reach pages that are already built. Setting
 * a wallpaper first checks the write-storage permission, then either streams the asset straight
 * into WallpaperManager or copies it to the public pictures folder, registers it with MediaStore
 * and offers it through an attach-data chooser. A broadcast receiver is registered in onCreate and
 * unregistered in onDestroy. Caption visibility is carried across recreation in the saved-state
 * bundle under one key.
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

public class Gallery176423 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/**
	 * One static resolver is shared by every instance; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	private static final boolean canShare = true;
	/**
	 * captionsByDefault is a compile-time constant, so its value is already inlined here even
	 * though it is declared further down.
	 */
	private boolean mSupportsCaptions = captionsByDefault;
	private boolean mShowCaptions = mSupportsCaptions;

	/**
	 * Both fields are assigned in onCreate; every menu, permission and page callback below
	 * dereferences them and so assumes onCreate has run.
	 */
	PhotoPagerAdapter adapter;
	PhotoViewPager pager;

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keys are page positions. destroyItem clears the reference but keeps the key, so a lookup
		 * can return a reference whose get() is null, and callers must check both.
		 */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The array is read again on each call, so the page count always equals the number of
			// entries in photo_files.
			Resources resources = getResources();
			String[] photoFiles = resources.getStringArray(R.array.Gallery176423_photo_files);
			return photoFiles.length;
		}

		@Override
		public Fragment getItem(int position) {
			Resources resources = getResources();
			if (resources != null) {
				String[] photoFiles = resources.getStringArray(R.array.Gallery176423_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery176423_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery176423_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					// The asset path is the gallery folder plus the file name. The titles and
					// captions arrays need at least as many entries as photo_files, or indexing
					// them throws. The current mShowCaptions is passed so a newly built page opens
					// in the caption state the user last chose.
					return PhotoViewerFragment.newInstance("Gallery176423/gallery_736234_498785_176423/" + photoFiles[position], photoTitles[position],
							photoCaptions[position], mShowCaptions, imageCache);
				}
			}
			// Null is returned only when the resources or one of the three arrays is missing.
			return null;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			// The superclass removes the fragment first; afterwards only the weak reference is
			// cleared, and the map entry stays.
			super.destroyItem(container, position, object);
			// Remove fragment from the map
			WeakReference<Fragment> fragmentRef = fragments.get(position);
			if (null != fragmentRef) {
				fragmentRef.clear();
			}
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment already held for this position, or builds one
			// through getItem; updateFragmentCaptions relies on this to reach the live page.
			Object o = super.instantiateItem(container, position);
			// Add fragment to the map
			if (null != o) {
				// The cast holds because getItem only produces PhotoViewerFragment instances.
				PhotoViewerFragment fragment = (PhotoViewerFragment) o;
				WeakReference<Fragment> fragmentRef = fragments.get(position);
				if (null != fragmentRef) {
					fragmentRef.clear();
				}
				// Any earlier reference for this position was cleared just above, so the map
				// always points at the newest fragment for the slot.
				fragments.put(position, new WeakReference<Fragment>(fragment));
			}
			return o;
		}

	}

	/**
	 * These are context-menu group ids, not item ids: onCreateContextMenu adds every item with
	 * item id 0, so onContextItemSelected tells the actions apart by group.
	 */
	private static final int SET_WALLPAPER = 1;
	private static final int SHARE = 3;

	/**
	 * Set in setWallpaper and read later by the rationale dialog's positive button when it asks
	 * again.
	 */
	private int permissionRequestCode;
	private static final int PERMISSION_REQUEST_WRITE = 2;

	int selectedIndex = -1;

	// Used to indicate that we should immediately transition to the specified
	// index.
	private boolean useIndexExtra = false;

	/**
	 * Evaluated once, when the activity object is constructed; it hides the wallpaper menu entries
	 * and gates applyWallpaper.
	 */
	private boolean canSetWallpaper = !DeviceUtils.isWallpaperRestricted();

	private boolean mCanShare = canShare;

	private static final boolean captionsByDefault = true;

	// Monitors the wallpaper to see if it changed.
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Set to true only on the paths that call WallpaperManager.setStream directly. The receiver
	 * therefore toasts only for those paths, and wallpaper changes made through the chooser or by
	 * other apps pass silently.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Monitors the wallpaper changing. Shows the user a pop-up when the wallpaper changes.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// The flag is reset after the first toast, so repeated change broadcasts show only one
			// toast.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Stays null until onCreate; the same cache instance is handed to every fragment the adapter
	 * builds.
	 */
	private ImageCache imageCache = null;

	private Uri exportPhoto(final int index, final boolean setAsWallpaper) {
		final String uriPath = getPhotoPath(index);

		if (uriPath != "") {
			final Uri sourceUri = Uri.parse(uriPath);
			if (sourceUri != null) {
				String baseName = null;
				String extension = null;

				// Determine the base name and file extension for the photo.
				final String fileName = sourceUri.getLastPathSegment();
				// Takes the extension from the last dot, so "sunset.jpg" gives ".jpg"; a name
				// without a dot makes lastIndexOf return -1 and substring throw.
				extension = fileName.substring(fileName.lastIndexOf("."));
				if (setAsWallpaper) {
					// With setAsWallpaper the base name is fixed, so successive exports become
					// wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg and so on.
					baseName = "wallpaper";
					if (fileName != null && !"".equals(fileName)) {
						extension = fileName.substring(fileName.lastIndexOf("."));
					} else {
						extension = ".jpg";
					}
				} else {
					baseName = fileName;
					if (fileName == null || "".equals(fileName)) {
						baseName = "image";
						extension = ".jpg";
					}
				}

				File directory = null;
				// getExternalStoragePublicDirectory exists only from Froyo on; older releases
				// build the Pictures path by hand under the storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
				} else {
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
				}

				// Create the target directory if it does not exist.
				if (!directory.exists()) {
					directory.mkdirs();
				}

				// Pick a file name that does not exist yet in the target directory.
				String directoryUriPath = directory.getAbsolutePath();
				if (directoryUriPath != null) {
					directoryUriPath = uniqueFileName(directoryUriPath, baseName, extension);
				}

				Uri targetUri = null;
				File targetFile = null;

				if (directoryUriPath != null) {
					targetUri = Uri.parse(directoryUriPath);
					if (targetUri != null) {
						targetFile = new File(targetUri.getPath());
					}
				}

				if (targetFile != null) {
					try {
						// openFd works only for assets stored uncompressed in the package; for a
						// compressed asset it throws an IOException, which is caught below.
						final AssetFileDescriptor fileDescriptor = getResources().getAssets().openFd(uriPath);
						copyAssetToFile(fileDescriptor, targetFile);
						// The media scanner runs asynchronously, so the file may not be in
						// MediaStore yet when this method returns.
						final Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri); // scan file so it shows up in Gallery.
						sendBroadcast(scanIntent);
						return targetUri;
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				// Reached after an IOException: the stack trace has been printed and the same
				// target URI is returned, so the file at that path may be missing or only partly
				// written.
				return targetUri;
			}
		}
		return null;
	}

	/**
	 * Tries prefix+extension first, then adds 1, 2, 3 and so on until no file of that name exists.
	 * With wallpaper.jpg and wallpaper1.jpg already present, it returns .../wallpaper2.jpg.
	 */
	private static String uniqueFileName(String directoryPath, String prefix, String extension) {
		String uniqueName = prefix + extension;
		File targetFile = new File(directoryPath, uniqueName);
		int count = 0;
		while (targetFile.exists()) {
			count++;
			uniqueName = prefix + count + extension;
			targetFile = new File(directoryPath, uniqueName);
		}
		return ("file://" + directoryPath + File.separator + uniqueName);
	}

	/**
	 * Applies the current page as wallpaper once WRITE_EXTERNAL_STORAGE is held. Otherwise it
	 * requests the permission, and onRequestPermissionsResult finishes the job when it is granted.
	 */
	private void setWallpaper() {
		permissionRequestCode = PERMISSION_REQUEST_WRITE;

		// Verify external storage permission
		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
			// The page is read at the time of the call, not when the menu was opened.
			final int position = pager.getCurrentItem();
			applyWallpaper(position);
		} else {
			// This returns true after an earlier denial that did not include "don't ask again",
			// which is when a rationale dialog is shown first.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// We've been denied once before. Explain why we need the permission, then ask again.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery176423.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							default:
								// Not used.
						}
					}
				};
				// Both buttons share one listener; Cancel lands in the default branch and does
				// nothing, so the permission is not requested.
				new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener).create().show();
			} else {
				// We've never asked. Just do it.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						PERMISSION_REQUEST_WRITE);
			}
		}
	}

	/**
	 * Shows or hides the caption of the fragment at the given position.
	 */
	private void updateFragmentCaptions(final int position, final boolean visible, final boolean animate) {
		// The bounds check matters because onPageScrolled passes position + 1, which is one past
		// the last page while the last page is showing.
		if (position >= 0 && position < this.adapter.getCount()) {
			// Goes through instantiateItem rather than the weak map, so the live fragment is
			// returned or, if absent, created.
			PhotoViewerFragment imageFragment = (PhotoViewerFragment) adapter.instantiateItem(pager, position);
			if (null != imageFragment) {
				imageFragment.setCaptionsVisible(visible, animate);
			}
		}
	}

	/**
	 * Copies the contents of an asset file into the target file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor fd, final File targetFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			// Copies in 8 KB chunks; a read returning -1 marks the end of the asset.
			byte[] buf = new byte[8192];
			in = new BufferedInputStream(fd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(targetFile));
			int c;
			while ((c = in.read(buf)) != -1) {
				out.write(buf, 0, c);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The exception is rethrown after logging, so exportPhoto's catch still sees the
			// failure.
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					// Closing the buffered output stream flushes its last partial buffer to the
					// file; skipping the close would leave the copy short.
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Builds an ACTION_SEND chooser whose stream extra is a content URI served by this app's asset
	 * provider, so the receiving app can read the asset without a copy on storage. Returns null
	 * when sharing is off or the position has no photo.
	 */
	private Intent createShareIntent(final int position) {
		Intent intent = null;
		if (mCanShare) {
			if (mCanShare) {
				intent = new Intent(android.content.Intent.ACTION_SEND);
				// The MIME type is fixed to JPEG whatever the asset's extension.
				intent.setType("image/jpeg");
				final String path = getPhotoPath(position);
				if (path != "") {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + path));
				} else {
					intent = null;
				}
			}
			if (intent != null) {
				intent = Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		return intent;
	}

	/**
	 * Maps a page position to its asset path. It returns an empty string for positions outside the
	 * photo_files array, for example position 3 when there are three files, and callers treat that
	 * as "no photo".
	 */
	private String getPhotoPath(final int position) {
		String uriPath = "";
		final String[] fileNames = this.getResources().getStringArray(R.array.Gallery176423_photo_files);
		if (position >= 0 && position < fileNames.length) {
			if (fileNames[position] != "") {
				uriPath = "Gallery176423/gallery_736234_498785_176423/" + fileNames[position];
			}
		}
		return uriPath;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses whichever page is showing when the result arrives, which can differ
					// from the page shown when the request began.
					final int position = pager.getCurrentItem();
					applyWallpaper(position);
				}
				break;
			default:
				// Request codes not issued by this activity are passed up to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Sets the photo at position as wallpaper. It uses one of two routes: a direct
	 * WallpaperManager stream on old releases, or an export plus an attach-data chooser. The
	 * chooser route falls back to wallpaper settings or the direct stream when no activity can
	 * handle it.
	 */
	private void applyWallpaper(final int position) {
		if (canSetWallpaper) {
			// The direct route is used only before Gingerbread and only when WallpaperHelper says
			// not to use a chooser.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser()) {
				// Set the wallpaper directly on older devices.
				final String uriPath = getPhotoPath(position);
				if (uriPath != "") {
					try {
						// The flag is raised before setStream so that the change broadcast this
						// triggers finds it set and shows the success toast.
						wallpaperPending = true;
						final InputStream in = getResources().getAssets().open(uriPath);
						WallpaperManager.getInstance(this).setStream(in);
						getActivityTitleForAnalytics();
					} catch (final IOException e) {
						wallpaperPending = false;
						Toast.makeText(Gallery176423.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				if (canSetWallpaper) {
					final String uriPath = getPhotoPath(position);
					if (uriPath != "") {
						Intent intent;

						// The photo is copied to external storage and a content URI is retrieved for it.
						final Uri sourceUri = exportPhoto(position, canSetWallpaper);
						// Find a gallery photo that matches the exported file.
						Uri contentUri = null;
						final File jpgFile = new File(sourceUri.getPath());
						final String jpgPath = jpgFile.getAbsolutePath();
						Cursor cursor = getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[]{MediaStore.Images.Media._ID},
								MediaStore.Images.Media.DATA + "=? ",
								new String[]{jpgPath}, null);
						if (cursor != null && cursor.moveToFirst()) {
							final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (jpgFile.exists()) {
							final ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, jpgPath);
							contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						// The cursor is closed whichever branch ran, including when it was empty.
						if (cursor != null) {
							cursor.close();
						}
						// Request to set the wallpaper if a gallery photo was found.
						if (contentUri != null) {
							// ACTION_ATTACH_DATA wrapped in a chooser lets the user pick which app
							// applies the image, and the grant flags let that app open the
							// MediaStore URI.
							intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(contentUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							// The chooser is flagged to start as a new task.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								// ActivityNotFoundException is caught when nothing can handle the
								// intent; it falls back to wallpaper settings if WallpaperHelper
								// has them, otherwise to the same direct stream used on old
								// releases.
								startActivity(intent);
							} catch (android.content.ActivityNotFoundException e) {
								// No activity handles the chooser; open the wallpaper settings if available.
								if (WallpaperHelper.hasFallback()) {
									WallpaperHelper.openFallback(Gallery176423.this);
								} else {
									// Fall back to setting the wallpaper directly.
									try {
										if (uriPath != "") {
											try {
												// As on the direct route, the pending flag is raised
												// before setStream so the receiver can confirm
												// success.
												wallpaperPending = true;
												final InputStream in = getResources().getAssets().open(uriPath);
												WallpaperManager.getInstance(this).setStream(in);
												getActivityTitleForAnalytics();
											} catch (final IOException ex) {
												wallpaperPending = false;
												Toast.makeText(Gallery176423.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException ex) {
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The action applies to the page showing now, whichever view opened the menu.
		final int position = pager.getCurrentItem();
		if (position != -1) {
			switch (item.getGroupId()) {
				case SET_WALLPAPER:
					if (canSetWallpaper) {
						setWallpaper();
					}
					return true;
				// Group 2 is consumed without any action.
				case 2:
					return true;
				case SHARE:
					if (mCanShare) {
						Intent intent = createShareIntent(position);
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
				default:
					break;
			}
		}
		// Anything not handled here, or any call while position is -1, goes to the base class.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Gallery176423_activity_title);

		if (savedInstanceState != null) {
			// When no saved value exists, captions default to shown.
			mShowCaptions = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			mShowCaptions = captionsByDefault;
		}

		imageCache = ImageCache.getInstance(this);

		// Registers a listener to respond to wallpaper changes.
		final IntentFilter wallpaperFilter = new IntentFilter();
		wallpaperFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
		// This registration is paired with unregisterReceiver in onDestroy; both must stay in step
		// or the receiver leaks or unregister throws.
		registerReceiver(wallpaperReceiver, wallpaperFilter);

		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// The 16 dp gap between pages is converted to pixels for the current screen, for example
		// 32 px at density 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(adapter);
		// Scroll and selection events come back to this activity, which keeps captions in step
		// while paging.
		pager.setOnPageChangeListener(this);

		if (useIndexExtra) {
			Bundle extras = getIntent().getExtras();
			int position = -1;
			if (extras != null) {
				// -1 means no starting page was passed; otherwise the pager jumps to it without
				// animation.
				position = extras.getInt("index_position", -1);
			}
			if (position != -1)
				pager.setCurrentItem(position, false);
		}

        LinearLayout bannerLayout = findViewById(R.id.contentAdLayout);
        // Loads the banner into the content ad slot; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, bannerLayout, AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Each item's group id carries the action, matching the switch in onContextItemSelected.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (canSetWallpaper) {
			menu.add(SET_WALLPAPER, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (mCanShare) {
			menu.add(SHARE, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// The menu resource is inflated first, and then entries for unavailable features are
		// removed.
		menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			if (!mSupportsCaptions) {
				menu.removeItem(R.id.captions);
			}
			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (mCanShare) {
			// The share item is added in code with the R.id.share id that onOptionsItemSelected
			// handles, and it is pinned to the toolbar as an icon.
			MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout bannerLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, bannerLayout, AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case R.id.set_as_wallpaper:
				setWallpaper();
				return true;
			case R.id.captions:
				// Toggle the caption state.
				mShowCaptions = !mShowCaptions;

				// Propagate the change to the current fragment.
				int position = pager.getCurrentItem();
				// Only the visible page animates its caption change.
				updateFragmentCaptions(position, mShowCaptions, true);

				// Propagate the change to fragments in the cache
				for (int i = 0; i < adapter.getCount(); ++i) {
					Fragment cachedFragment = null;
					final WeakReference<Fragment> fragmentRef = adapter.fragments.get(i);
					if (fragmentRef != null) {
						cachedFragment = fragmentRef.get();
					}
					final PhotoViewerFragment imageFragment = (PhotoViewerFragment) cachedFragment;
					if (i != position && null != imageFragment) {
						imageFragment.setCaptionsVisible(mShowCaptions, false);
					}
				}
				return true;
			case R.id.share:
				// Shares whichever page is currently showing; a null intent means the page has no
				// photo.
				Intent intent = createShareIntent(pager.getCurrentItem());
				if (intent != null) {
					startActivity(intent);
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
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Re-reads the flag saved by onSaveInstanceState, using the same key and default as
			// onCreate.
			mShowCaptions = savedInstanceState.getBoolean("CaptionState", true);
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
			// The key must match the one read in onCreate and onRestoreInstanceState.
			outState.putBoolean("CaptionState", mShowCaptions);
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
		// The layout supplies the pager and the ad container looked up in onCreate.
		this.setContentView(R.layout.photo_main);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected int getDetailOverridesResId() {
		// Use the pinned variants of the detail styles.
		int result = super.getDetailOverridesResId();
		// Unpinned detail styles are swapped for their pinned counterparts; any other style is
		// returned unchanged.
		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		else
			if (result == R.style.DetailOverrides_UnpinnedNoImage)
				return R.style.DetailOverrides_PinnedNoImage;
			else
				return result;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared resolver with the "material" argument.
		return parentResolver.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	/**
	 * While dragging, position is the left page and position + 1 the page coming in from the
	 * right, so both are held in the current caption state without animation.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Ensure that the current fragment remains in the correct state.
		updateFragmentCaptions(position, mShowCaptions, false);
		// Update the state of the adjacent fragment to the current.
		updateFragmentCaptions(position + 1, mShowCaptions, false);
	}

	@Override
	public final void onPageSelected(int position) {
		// The pager's activeView is cleared before the newly selected page's caption state is
		// applied.
		pager.activeView = null;
		// Update the correct state of the current fragment.
		updateFragmentCaptions(position, mShowCaptions, false);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176423_activity_title);
	}
}
