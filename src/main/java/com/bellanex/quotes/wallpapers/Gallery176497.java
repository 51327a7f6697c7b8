/*
 * A full-screen gallery that pages through a fixed list of bundled asset images, each shown by a
 * PhotoViewerFragment, and lets the user toggle captions, share the current image or set it as the
 * wallpaper. Each page's image, title and caption come from three parallel string-array resources
 * read at the same index as the pager position. To set a wallpaper, the storage write permission
 * is checked first. The asset is then copied into the public Pictures folder, found in or added to
 * the media store, and its content URI is handed to a chooser; if no activity accepts it, the
 * asset stream goes straight to WallpaperManager. Caption visibility lives in one flag that is
 * saved across recreation and pushed to live fragments through the adapter's weak-reference map.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery176497 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	PhotoViewPager pager;
	PhotoPagerAdapter adapter;
	private static ParentResolver parentResolver = new ParentResolver();
	int currentPosition = -1;
	private boolean hasIndexExtra = false;
	/**
	 * Evaluated once when the activity is constructed; it hides the wallpaper menu entries and
	 * makes setAsWallpaper return at once.
	 */
	private boolean canSetWallpaper = !DeviceUtils.isWallpaperRestricted();
	private boolean canShare = true;
	private boolean captionsDefault = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set to true only just before a direct WallpaperManager.setStream call. It is cleared when
	 * that call fails or when the receiver reports a change, so the success toast belongs to a set
	 * this activity started.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Starts from captionsDefault, is overwritten from saved state in onCreate and
	 * onRestoreInstanceState, and is passed to every fragment that getItem creates.
	 */
	private boolean captionsVisible = captionsDefault;
	private ImageCache imageCache = null;
	/**
	 * Holds 2 for the request made from the rationale dialog, matching the code that
	 * onRequestPermissionsResult accepts.
	 */
	private int storagePermissionRequestCode;
	/**
	 * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {		private WallpaperSetReceiver() {
		}
		
		/**
		 * Shows the toast once per pending set and clears the flag, so later wallpaper changes
		 * made elsewhere show nothing.
		 */
		@Override public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}}
	
	private Uri copyPhotoToPictures(int position, boolean forWallpaper) {
		String assetName = getPhotoAssetPath(position);
		Uri uri = null;
		Uri assetUri = null;
		File targetFile = null;
		File path = null;
		if (assetName != "") {
			assetUri = Uri.parse(assetName);
			if (assetUri != null) {
				String fileName = assetUri.getLastPathSegment();
				// Takes the extension from the last dot onward, e.g. "sunset.png" gives ".png".
				String fileExt = fileName.substring(fileName.lastIndexOf("."));
				
				if (forWallpaper) {
					if (fileName == null || "".equals(fileName)) {
						fileName = "wallpaper";
						fileExt = ".jpg";						
					} else {
						// Wallpaper copies keep the extension but are renamed, so "sunset.png"
						// becomes base name "wallpaper" with ".png".
						fileExt = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					}	
				} else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						fileExt = ".jpg";						
					}
				}
				// From API 8 the platform's public Pictures directory is used; older versions
				// build a Pictures path under the external storage root. Both end in the same
				// subfolder.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					path = new File(
						Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers"
						);
				}
				else {
					path = new File(Environment.getExternalStorageDirectory() 
							+ File.separator + "Pictures" 
							+ File.separator + "Death Quotes Wallpapers");
				}
				// Creates the folder tree the first time a photo is saved.
				if (!path.exists()) {
					path.mkdirs();
				}
				String dirPath = path.getAbsolutePath();
				if (dirPath != null) {
					// Picks a name not yet taken in the folder, so an earlier copy is never
					// overwritten.
					String newFilePath = uniqueFileUri(dirPath, fileName, fileExt);
					if (newFilePath != null) {
						uri = Uri.parse(newFilePath);
						if (uri != null) {
							targetFile = new File(uri.getPath());
						}
					}
				}
				if (targetFile != null) {
					try {
						AssetFileDescriptor aFd = getResources().getAssets().openFd(assetName);
						Gallery176497.copyAssetToFile(aFd, targetFile);
						// Asks the media scanner to index the new file so gallery apps can see it.
						sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return uri;			
	}
	
	private static String uniqueFileUri(String directory, String sFileName, String sFileExt) {

		File file;
		int num = 0;
		String name = sFileName + sFileExt;
		
		file = new File(directory, name);
		while (file.exists()) {
			num++;
			name = sFileName + num + sFileExt;
			file = new File(directory, name);
		}
		return "file://" + directory + File.separator + name;
	}
	
	/**
	 * When WRITE_EXTERNAL_STORAGE is already granted, sets the current page as the wallpaper at
	 * once. Otherwise it requests the permission, first explaining why if the system says a
	 * rationale should be shown; the wallpaper is then set from onRequestPermissionsResult.
	 */
	private void setWallpaperWithPermission() {
        storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final android.content.DialogInterface.OnClickListener
                        dialogListener = new android.content.DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Only the OK button issues the request; cancel just closes the
                                // dialog, so no wallpaper is set.
                                ActivityCompat.requestPermissions(
                                        Gallery176497.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, storagePermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener)
                        .setNegativeButton(android.R.string.cancel, dialogListener).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 2);
            }
        } else {
            setAsWallpaper(this.pager.getCurrentItem());
        }
	}
	
	/**
	 * instantiateItem returns the adapter's existing fragment for the position or creates one, and
	 * it refreshes the weak-reference entry. A position outside 0 to count-1, such as position+1
	 * on the last page, is skipped.
	 */
	private void refreshPhotoFragment(int position, boolean visible, boolean animate) {
		if (position >= 0 && position < adapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) 
				adapter.instantiateItem(pager, position);
			if (fragment != null) {
				fragment.setCaptionsVisible(visible, animate);
			}
		}
	}
	
	/**
	 * Streams the asset through an 8 KB buffer until read returns -1. Errors are printed and
	 * rethrown so the caller's catch sees them. The input stream is closed before the output
	 * stream.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFile, File targetFile) throws IOException {
		BufferedInputStream bInput = null;
		BufferedOutputStream bOutput = null;
		try {
			byte[] data = new byte[8192];
			bInput = new BufferedInputStream(assetFile.createInputStream());
			bOutput = new BufferedOutputStream(new FileOutputStream(targetFile));
			int readCount;
			while ((readCount = bInput.read(data)) != -1) {
				bOutput.write(data, 0, readCount);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (bInput != null) bInput.close();
				if (bOutput != null) bOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Supplies one PhotoViewerFragment per entry in the files array. The weak map lets the caption
	 * toggle reach fragments that exist without keeping them alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragments = 
				new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override public final int getCount() {
			Resources resources = getResources();
			return resources.getStringArray(R.array.Gallery176497_photo_files).length;
		}
		
        /**
         * Any older reference for the same position is cleared before it is replaced, so the map
         * holds at most one entry per position.
         */
        @Override public final Object instantiateItem(ViewGroup container, int position) {
            Object oFragment = super.instantiateItem(container, position);
            if (oFragment != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) oFragment;
                WeakReference<Fragment> cached = fragments.get(position);
                if (cached != null) {
                    cached.clear();
                }
                fragments.put(Integer.valueOf(position), new WeakReference<Fragment>(fragment));
            } 
            return oFragment;
        }
        
        /**
         * The key stays in the map with a cleared reference, so a later lookup can return a
         * reference whose get() is null; the caption loop checks for both cases.
         */
        @Override public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> cached = fragments.get(position);
            if (cached != null) {
                cached.clear();
            }
        }
		
		/**
		 * Reads the same index from all three arrays. The titles and captions arrays therefore
		 * need at least as many entries as the files array, whose length getCount returns. The
		 * path prefix matches the one in getPhotoAssetPath.
		 */
		@Override public final Fragment getItem(int position) {
			Fragment fragment = null;
			Resources resources = getResources();
			if (resources != null) {
				String[] sFiles = resources.getStringArray(R.array.Gallery176497_photo_files);
				String[] sTitles = resources.getStringArray(R.array.Gallery176497_photo_titles);
				String[] sCaptions = resources.getStringArray(R.array.Gallery176497_photo_captions);
			
				if (sFiles != null && sTitles != null && sCaptions != null) {
					fragment = PhotoViewerFragment.newInstance(
						"Gallery176497/gallery_736234_498785_176497/" + 
						sFiles[position], 
						sTitles[position],
						sCaptions[position],
						captionsVisible, 
						imageCache
					);
				}
			}
			return fragment;
		}
	}
	
	/**
	 * Builds a SEND intent of type image/jpeg whose stream is a content URI made by appending the
	 * asset path to the app's asset provider authority, wrapped in a chooser. Returns null when
	 * sharing is off or the page has no asset.
	 */
	private Intent createShareIntent(int position) {
        if (!canShare) {
            return null;
        }
		Intent shareIntent = null;
        if (canShare) {
            shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("image/jpeg");
			String shareFile = getPhotoAssetPath(position);
			if (shareFile != "") {
				shareIntent.putExtra(
					Intent.EXTRA_STREAM,
					Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + shareFile));
			} else {
				shareIntent = null;
			}
		}
		if (shareIntent != null) {
			shareIntent = Intent.createChooser(shareIntent, 
				getString(R.string.share_using));
		}
		return shareIntent;
	}
	
	/**
	 * Maps a pager position to the asset's path inside the gallery folder. Returns "" for any
	 * position outside the array, e.g. -1 or the count; callers test for "" before using the
	 * result.
	 */
	private String getPhotoAssetPath(int position) {
		String assetName = "";
		Resources resources = getResources();
		String[] files = resources.getStringArray(R.array.Gallery176497_photo_files);
		final int numFiles = files.length;
		if (position >= 0 && position < numFiles) {
			if (files[position] != "") {
				assetName = "Gallery176497/gallery_736234_498785_176497/" + files[position];
			}
		}
		return assetName;
	}
	
	/**
	 * On API 9 and later, or when WallpaperHelper requires it, the image is copied to Pictures and
	 * offered to an ACTION_ATTACH_DATA chooser through its media-store URI. If no activity handles
	 * that, WallpaperHelper's fallback is used when one exists; otherwise the asset is streamed
	 * into WallpaperManager. Below API 9 it is always streamed directly.
	 */
	private void setAsWallpaper(int position) {
	    if (!canSetWallpaper) {
	        return;
        }

		// Below API 9 the wallpaper is set directly, unless the helper requires the chooser.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
			if (canSetWallpaper) {
				String assetPath = getPhotoAssetPath(position);
				if (assetPath != "") {
					// Get the content URI for the Picture that will be set as a wallpaper.
					Uri localUri = copyPhotoToPictures(position, canSetWallpaper);
					Uri contentUri = null;
					File contentFile = new File(localUri.getPath());
					String newFilePath = contentFile.getAbsolutePath();

					// Look up the Picture in the media store, adding it if missing.
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID},
					        MediaStore.Images.Media.DATA + "=? ",
							new String[] {newFilePath}, null);
					// The media store is matched by the copy's absolute path in the DATA column,
					// and the first row's _ID is appended to the images URI; an _ID of 42 gives
					// .../images/media/42.
					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								String.valueOf(id));
					} else {
						// A row is added only when the copied file exists; otherwise contentUri
						// stays null and no chooser is launched.
						if (contentFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, newFilePath);
							contentUri = getContentResolver().insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
					}
					if (cursor != null) {
						cursor.close();
					}
					// Pass the content URI to the default set-as-wallpaper activity.
					if (contentUri != null) {

						Intent attachIntent = new Intent(android.content.Intent.ACTION_ATTACH_DATA);
						attachIntent.setDataAndType(contentUri, "image/*");
						attachIntent.putExtra("mimeType", "image/*");

						// Grant read and write access to the content URI.
						attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						String title = getString(R.string.set_as_chooser_title);
						Intent chooserIntent = Intent.createChooser(attachIntent, title);
						// NEW_TASK lets the chooser start in its own task.
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try {
							// and launch the wallpaper setter.
							startActivity(chooserIntent);
						} catch (ActivityNotFoundException e) {
							// When WallpaperHelper's fallback is used, the direct stream below is
							// skipped.
							if (WallpaperHelper.hasFallback()) {
								WallpaperHelper.openFallback(this);
								return;
							}
							try {
								if (assetPath != "") {
									try {
										// The flag is raised before setStream, so the change
										// broadcast that follows finds it set.
										wallpaperPending = true;
										InputStream instr = getResources().getAssets().open(assetPath);
										WallpaperManager manager = WallpaperManager.getInstance(this);
										manager.setStream(instr);
										getActivityTitleForAnalytics();
									} catch (IOException e2) {
										// Lowered again on failure so an unrelated later change
										// shows no success toast.
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException npe) {
								// silently fail
							}
						}
					}
				}
			}
		} else {
			String assetPath = getPhotoAssetPath(position);
			if (assetPath != "") {
				try {
					// Same ordering as the chooser fallback: flag first, then setStream.
					wallpaperPending = true;
					InputStream instr = getResources().getAssets().open(assetPath);
					WallpaperManager manager = WallpaperManager.getInstance(this);
					manager.setStream(instr);
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override 
	protected void onStart() {
		super.onStart();
	}
	
	@Override protected void onPause() {
		super.onPause();
	}
	
	@Override protected void onStop() {
		super.onStop();
	}
	
	@Override protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
	
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176497_activity_title);
	}
	@Override protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	@Override protected boolean isDetailActivity() {
		return true;
	}
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Swaps each unpinned detail style for its pinned counterpart; any other style passes through
	 * unchanged.
	 */
	@Override protected int getDetailOverridesResId() {
		int detailOverrides = super.getDetailOverridesResId();
		if (detailOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			detailOverrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (detailOverrides == R.style.DetailOverrides_UnpinnedNoImage) {
			detailOverrides = R.style.DetailOverrides_PinnedNoImage;
		}
		return detailOverrides;
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * The caption flag and image cache must be set before the adapter is built, because getItem
	 * passes both to each new fragment. The receiver is registered here and unregistered in
	 * onDestroy.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Gallery176497_activity_title);
		boolean displayHUD = captionsDefault;
		if (savedInstanceState != null) {
			// Uses the same key and default as onSaveInstanceState and onRestoreInstanceState.
			displayHUD = savedInstanceState.getBoolean("CaptionState", true);
		}
		captionsVisible = displayHUD;
		imageCache = ImageCache.getInstance(this);
		
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, wallpaperFilter);
		
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// Converts 16 dp to pixels for the gap between pages; at density 2.0 this gives 32 px.
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		pager.setPageMargin(margin);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		final int NO_INDEX = -1;
        if (hasIndexExtra) {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			int index = NO_INDEX;
			if (extras != null) {
				index = extras.getInt("index_position", index);
			}
			if (index != NO_INDEX) {
				pager.setCurrentItem(index, false);
			}
		}

		// Loads the content ad into the layout container; onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}
	
	@Override public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			boolean displayHUD = captionsVisible;
			savedInstanceState.putBoolean("CaptionState", displayHUD);
		}
	}
	
	/**
	 * Reads the same key and default as onCreate, so the flag matches whichever of the two ran
	 * last.
	 */
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			boolean displayHUD = savedInstanceState.getBoolean("CaptionState", true);
			captionsVisible = displayHUD;
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override protected boolean isParentReachable() {
		return parentResolver.isParentReachable(this, "material");
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	/**
	 * During a drag both the current page and the next one can be on screen, so both get the
	 * current caption state, without animation.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		refreshPhotoFragment(position, captionsVisible, false);
		refreshPhotoFragment(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		pager.activeView = null;
		refreshPhotoFragment(position, captionsVisible, false);		
	}
	
	/**
	 * Group ids 1 and 3 match the cases in onContextItemSelected; no item is ever added with group
	 * 2.
	 */
	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (canSetWallpaper) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	/**
	 * Actions always apply to the pager's current page, not to the view that opened the menu.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int position = pager.getCurrentItem();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1: // Photo gallery context menu [Set as wallpaper]
				if (canSetWallpaper) {
					setWallpaperWithPermission();
				}
				break;
			case 2: // No action.
				break;
			case 3: // Photo gallery context menu [Share]
				if (canShare) {
					Intent intent = createShareIntent(position);
					if (intent != null) {
						startActivity(intent);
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
	
	@Override public void onBackPressed() {
		super.onBackPressed();
	}	
	
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	/**
	 * The captions and wallpaper items are removed when those features are off. Share is added at
	 * runtime under R.id.share so onOptionsItemSelected can match it, and it is always shown as an
	 * action with its icon.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		// Add custom share action item if required.
		if (canShare) {
			MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.captions:
				// Toggles the caption flag. The current page animates the change, and other pages
				// that already exist switch without animation.
				boolean visible = captionsVisible;
				visible = !visible;
				captionsVisible = visible;
				int position = pager.getCurrentItem();
				refreshPhotoFragment(position, captionsVisible, true);
				// Ensure that any other fragments created by this adapter are also updated.
				final int numFiles = adapter.getCount();
				for (int i = 0; i < numFiles; i++) {
					PhotoViewerFragment fragment = (PhotoViewerFragment)
							((adapter.fragments.get(i) == null) ? null : adapter.fragments.get(i).get());
					if (i != position && fragment != null) {
						// Limit to any other fragments that have been created 
						// but exclude the ViewPager's currently selected page.
						fragment.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;
			case R.id.set_as_wallpaper:
				setWallpaperWithPermission();
				return true;
			case R.id.share:
				int currentPosition = pager.getCurrentItem();
				Intent shareIntent = createShareIntent(currentPosition);
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Only request code 2 is handled here; every other code goes to the superclass.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode != 2) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// An empty grantResults array, such as from a cancelled request, sets nothing. The
		// wallpaper uses the page showing when the result arrives.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			final int position = this.pager.getCurrentItem();
			setAsWallpaper(position);
		}
	}
}
