/*
 * Shows a swipeable gallery of photos bundled as assets, one fragment per page, and lets the user
 * toggle captions, share the current photo or set it as wallpaper. The pager adapter builds each
 * page from three parallel string-array resources and keeps weak references to the fragments it
 * hands out, so the caption toggle can reach pages that already exist. Sharing hands out a content
 * URI built from the asset path. Setting a wallpaper first checks the storage permission, then
 * either streams the asset straight to WallpaperManager on old platforms, or copies it into public
 * Pictures storage, finds or inserts its MediaStore row and offers an ACTION_ATTACH_DATA chooser.
 * A receiver registered in onCreate and unregistered in onDestroy shows a success toast only while
 * a direct wallpaper set is pending.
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
import android.content.res.AssetManager;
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

public class Gallery176533 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Assigned in onCreate; the menu handlers, the context-menu handler and the permission
	 * callback all read the current page from it, so they rely on onCreate having run.
	 */
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	int currentIndex = -1;
	/**
	 * Only when this is true does onCreate read the "index_position" extra and jump to that page.
	 */
	private boolean startAtIndex = false;
	/**
	 * Computed once when the activity is constructed; it gates the context-menu entry, the
	 * options-menu entry and setAsWallpaper itself.
	 */
	private boolean canSetWallpaper = !DeviceUtils.isWallpaperRestricted();
	private boolean canShare = true;
	/**
	 * Set to 2 before every storage request; onRequestPermissionsResult only acts on case 2, so
	 * the two values must stay equal.
	 */
	private int permissionRequestCode;
	/**
	 * Seeds captionsVisible when there is no saved state; when false, the captions toggle is also
	 * removed from the options menu.
	 */
	private boolean captionsEnabledByDefault = true;

	/**
	 * Creates one PhotoViewerFragment per entry of the photo-files array and remembers the
	 * fragment last returned for each position.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Maps a position to the fragment last returned by instantiateItem. The references are
		 * weak, so the map does not keep alive fragments the state pager has released. Entries are
		 * cleared on destroy but never removed, so a lookup can return a reference whose get() is
		 * null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The page count follows the file-name array alone; getItem indexes the title and
			// caption arrays with the same position, so they must be at least as long.
			return getResources().getStringArray(R.array.Gallery176533_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Resources res = getResources();
			if (res != null) {
				String[] photoFilenames = res.getStringArray(R.array.Gallery176533_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery176533_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery176533_photo_captions);
				if (photoFilenames != null && photoTitles != null && photoCaptions != null) {
					// For a file entry "a.jpg" the path is
					// "Gallery176533/gallery_736234_498785_176533/a.jpg"; getPhotoAssetPath builds
					// the same string, so share and wallpaper act on the asset shown here.
					String path = "Gallery176533/gallery_736234_498785_176533/"
							+ photoFilenames[position];
					// The current captionsVisible is passed in, so pages created after a toggle
					// already match it; every page shares the one imageCache.
					return PhotoViewerFragment.newInstance(path, photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
				}
			}
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentStatePagerAdapter returns the fragment already held for this position and
			// only calls getItem when there is none, which lets updateFragmentAt call this
			// repeatedly.
			Object obj = super.instantiateItem(container, position);
			if (obj != null) {
				PhotoViewerFragment frag = (PhotoViewerFragment) obj;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) {
					// The previous reference is cleared before it is replaced, so the map holds
					// one live reference per position.
					ref.clear();
				}
				ref = new WeakReference<Fragment>(frag);
				fragmentRefs.put(position, ref);
			}
			return obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clearing the reference makes the caption loop in onOptionsItemSelected skip pages
			// the pager has destroyed.
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}
	}

	/**
	 * Set true just before a direct WallpaperManager.setStream and back to false on failure or
	 * once the receiver has shown its toast. The chooser path never sets it, so wallpaper changes
	 * made there or elsewhere produce no toast.
	 */
	private boolean wallpaperSetPending = false;

	private final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();

	/**
	 * Current caption state for all pages; it is saved and restored under the "CaptionState" key.
	 */
	private boolean captionsVisible = captionsEnabledByDefault;

	private ImageCache imageCache = null;
	/**
	 * Static, so one resolver is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
	
	private Uri copyPhotoToPictures(int position, boolean isWallpaper) {
		Uri outputFileUri = null;
		File copyTo = null;
		String assetPath = getPhotoAssetPath(position);
		if (assetPath != "") {
			Uri assetUri = Uri.parse(assetPath);
			if (assetUri != null) {
				String lastPathSeg = assetUri.getLastPathSegment();

				// The suffix runs from the last dot, so "a.jpg" gives ".jpg".
				String suffix = lastPathSeg.substring(lastPathSeg.lastIndexOf("."));
				// Wallpaper copies keep the extension but get the base name "wallpaper", so
				// repeated sets produce wallpaper.jpg, wallpaper1.jpg and so on.
				if (isWallpaper) {
					if (lastPathSeg != null && !("".equals(lastPathSeg))) {
						suffix = lastPathSeg.substring(lastPathSeg.lastIndexOf("."));
						lastPathSeg = "wallpaper";
					}
					else {
						lastPathSeg = "wallpaper";
						suffix = ".jpg";
					}
				}
				else if (lastPathSeg == null || "".equals(lastPathSeg)) {
					lastPathSeg = "image";
					suffix = ".jpg";
				}

				File path;

				// getExternalStoragePublicDirectory only exists from FROYO on, so older releases
				// build the Pictures path by hand under external storage.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
				}
				else {
					path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
				}
				if (! path.exists()) {
					// The result of mkdirs is not checked; if the folder cannot be made, the later
					// write throws an IOException that is caught below.
					path.mkdirs();
				}

				String outputPath = path.getAbsolutePath();
				if (outputPath != null) {
					outputPath = uniqueFileUri(outputPath, lastPathSeg, suffix);
				}
				if (outputPath != null) {
					outputFileUri = Uri.parse(outputPath);

					if (outputFileUri != null) {
						copyTo = new File(outputFileUri.getPath());
					}
				}
				if (copyTo != null) {
					AssetManager assetMgr = getResources().getAssets();

					try {
						// openFd throws an IOException for assets stored compressed in the APK,
						// and that exception lands in the catch below.
						AssetFileDescriptor descriptor = assetMgr.openFd(assetPath);

						copyAssetToFile(descriptor, copyTo);
						
						// Broadcast a notice that the file is now available for use.
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri);
						sendBroadcast(intent);
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return outputFileUri;
	}

	private static String uniqueFileUri(String storageFolderPath, String fileName, String extension) {	
		String outputFileName = fileName + extension;
		File outputFile = new File(storageFolderPath, outputFileName);

		int variant = 0;
		while (outputFile.exists()) {
			variant++;
			outputFileName = fileName + variant + extension;
			outputFile = new File(storageFolderPath, outputFileName);
		}
		return "file://" + storageFolderPath + File.separator + outputFileName;
	}

	/**
	 * Sets the current page as wallpaper at once if write-storage permission is held. Otherwise it
	 * requests the permission, first through a rationale dialog when the platform asks for one. A
	 * grant continues in onRequestPermissionsResult; choosing cancel does nothing further.
	 */
	private void checkStoragePermissionThenSet() {
		permissionRequestCode = 2;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; the permission is requested
				// once the user accepts it.

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Gallery176533.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);

							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// Go on without a permission request
							break;
						}
					}
				};
				new AlertDialog.Builder(Gallery176533.this).setMessage(getString(R.string.file_save_permission_request))
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		}
		else {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only request code 2 is handled here; any other code goes to the superclass.
		switch (requestCode) {
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Uses the page that is current when the result arrives, which may differ from the
				// page shown when the request was made.
				setAsWallpaper(pager.getCurrentItem());

			}
			return;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	/**
	 * Swaps each unpinned detail style for its pinned counterpart; any other style id is returned
	 * unchanged.
	 */
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
	}
		
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isParentReachable() {
		return parentResolver.isParentReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Gallery176533_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Photo");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery176533_activity_title);

		if (savedInstanceState != null) {
			// Falls back to true if the bundle lacks the key.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		else {
			captionsVisible = captionsEnabledByDefault;
		}

		// Obtained before the adapter is created, because getItem passes this cache to every
		// fragment.
		imageCache = ImageCache.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; it delivers every wallpaper change, and the
        // receiver filters them through wallpaperSetPending.
        registerReceiver(wallpaperChangeReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);

        // 16dp gap between pages
		int pageMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				16, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMarginPx);
        // The adapter must be set before setCurrentItem below can jump to a page.
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

		if (startAtIndex) {
			int initialIndex = -1;

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// A value of -1 means no starting page was supplied, and the pager stays on page
				// 0.
				initialIndex = extras.getInt("index_position", -1);
			}

			if (initialIndex != -1) {
				// Passing false jumps straight to the page without a scroll animation.
				pager.setCurrentItem(initialIndex, false);
			}
		}
        
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        // The same ad load runs again in onDelayedAdLoad.
        AdLoader.loadAd(this, adContainer, AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (canSetWallpaper) {
			// Items are told apart only by group id (1 for wallpaper, 3 for share); every item id
			// is 0, and onContextItemSelected switches on the group.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = pager.getCurrentItem();
		// Share and wallpaper actions only run when the pager reports a valid page; otherwise the
		// superclass handles the item.
		if (position != -1) {
			boolean handled = true;
			switch (item.getGroupId()) {
			case 1: {
				if (canSetWallpaper) {
					checkStoragePermissionThenSet();
				}
				break;
			}
			case 2: {
				// Context group for printing -- not implemented. 
				break;
			}
			case 3:{
				if (canShare) {
					Intent intent = createShareIntent(position);
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			default: {
				handled = super.onContextItemSelected(item);
				break;
			}
			}

			return handled;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag the page at position and the one to its right can both be on screen, so
		// both are synced to the caption state without animation; updateFragmentAt ignores
		// position+1 past the last page.
		updateFragmentAt(position, captionsVisible, false);
		updateFragmentAt(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		pager.activeView = null;
		updateFragmentAt(position, captionsVisible, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// no action.
	}

	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate; the receiver is registered for the whole life of
		// the activity.
		unregisterReceiver(wallpaperChangeReceiver);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			// With captions off by default, the toggle item is dropped from the inflated menu.
			if (!captionsEnabledByDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (canShare) {
			// The share button is added in code rather than inflated; it reuses R.id.share, so
			// onOptionsItemSelected handles it.
			MenuItem shareButton = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareButton != null) {
				shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareButton.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return(super.onCreateOptionsMenu(menu));
	}

	
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
  
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.captions:
			// The current page animates its caption change, while every other live page switches
			// at once. Pages created later pick up the new state through getItem.
			captionsVisible = !captionsVisible;

			int currentIndex = pager.getCurrentItem();
			updateFragmentAt(currentIndex, captionsVisible, true);
			// Walks every position, but only pages with a live weak reference are touched; cleared
			// or missing entries are skipped.
			for (int i = 0; i < pagerAdapter.getCount(); ++i) {
				Fragment fragment = null;
				WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
				if (ref != null) {
					fragment = ref.get();
				}
				PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
				if (i != currentIndex && frag != null) {
					frag.setCaptionsVisible(captionsVisible, false);
				}
			}
			return true;
		case R.id.set_as_wallpaper:
			checkStoragePermissionThenSet();
			return true;
		case R.id.share:	
			Intent intent = createShareIntent(pager.getCurrentItem());
			if (intent != null) {
				startActivity(intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The bounds check lets callers pass neighbouring positions freely; instantiateItem may create
	 * the fragment if the adapter does not hold one yet.
	 */
	private void updateFragmentAt(int position, boolean captionsVisible, boolean animating) {
		if ((position >= 0) && (position < pagerAdapter.getCount())) {
			PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (frag != null) {
				frag.setCaptionsVisible(captionsVisible, animating);
			}
		}
	}

	/**
	 * Streams the asset into outputFile in 8 KB chunks. An IOException is printed and rethrown, so
	 * copyPhotoToPictures sees the failure. Both streams are closed in finally, whether the copy
	 * succeeds or throws.
	 */
	private static void copyAssetToFile(AssetFileDescriptor descriptor, File outputFile) throws IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
        //Set up the input and output streams
		try {
			byte[] buf = new byte[8192];
			int len;
			in = new BufferedInputStream(descriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(outputFile));

			// read returns -1 at end of stream; only len bytes are written because the last chunk
			// is usually partial.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Wraps an ACTION_SEND intent in a chooser. Its EXTRA_STREAM is a content URI whose path is
	 * the asset path. It returns null when sharing is off or the position has no asset.
	 */
	private Intent createShareIntent(int position) {
		Intent intent = null;
		if (canShare) {
			if (canShare) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				String path = getPhotoAssetPath(position);
				if (path != "") {
					// For page "a.jpg" the stream URI is the provider authority followed by
					// "/Gallery176533/gallery_736234_498785_176533/a.jpg", so the provider
					// receives the asset path as the URI path.
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + path));
				}
				else {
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
	 * Returns the asset path for position, or an empty string when position is outside the file
	 * array, which callers treat as no photo.
	 */
	private String getPhotoAssetPath(int position) {
		String path = "";
		String[] strArray = getResources().getStringArray(R.array.Gallery176533_photo_files);
		if (position >= 0 && position < strArray.length) {
			if (strArray[position] != "") {
				path = "Gallery176533/gallery_736234_498785_176533/" + strArray[position];
			}
		}
		return path;
	}
	
	/**
	 * Sets the wallpaper for position by one of two routes. One streams the asset directly to
	 * WallpaperManager. The other copies the asset to Pictures, resolves a MediaStore content URI
	 * for the copy and lets the user pick an app through an ACTION_ATTACH_DATA chooser.
	 */
	private void setAsWallpaper(int position) {
		if (canSetWallpaper) {
			// The direct route is taken only before GINGERBREAD and only when WallpaperHelper does
			// not ask for the chooser.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && ! WallpaperHelper.useChooser()) {
				// Set the wallpaper directly from the asset.
				String assetPath = getPhotoAssetPath(position);
				if (assetPath != "") {
					try {
						// Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that
						// follows finds it true and shows the toast.
						wallpaperSetPending = true;
						InputStream in = getResources().getAssets().open(assetPath);
						WallpaperManager.getInstance(this).setStream(in);
						getActivityTitleForAnalytics();
					}
					catch (IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else {
				if (canSetWallpaper) {
					String assetPath = getPhotoAssetPath(position);
					if (assetPath != "") {
						// canSetWallpaper is true on this path, so the copy is named wallpaper,
						// wallpaper1 and so on.
						Uri photoUri = copyPhotoToPictures(position, canSetWallpaper);
											
						File copiedFile = new File(photoUri.getPath());
						String filePath = copiedFile.getAbsolutePath();
						ContentResolver cr = getContentResolver();
						
						Uri uri = null;
						// Looks for an existing MediaStore row whose DATA column equals the copied
						// file's path; a found _ID of 42 gives EXTERNAL_CONTENT_URI with "/42"
						// appended.
						Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] {
										MediaStore.Images.ImageColumns._ID
								},
								MediaStore.Images.ImageColumns.DATA + "=? ",
								new String[] {filePath}, null);
						if (cur != null && cur.moveToFirst()) {
							int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
							uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						}
						else {
							// With no existing row, a new row is inserted pointing at the copy,
							// but only if the copy actually exists.
							if (copiedFile.exists()) {
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.DATA, filePath);
								uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}					
						if (cur != null) {
							cur.close();
						}

						if (uri != null) {
							// ACTION_ATTACH_DATA with an image type lets the user choose which
							// installed app uses the picture, for example as wallpaper.
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(uri, "image/*");
							intent.putExtra("mimeType", "image/*");

							// Grant the receiving app read and write access to the image.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							Intent selectionIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							selectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(selectionIntent);
							}
							catch (ActivityNotFoundException e) {
								// If no app can take the chooser intent, WallpaperHelper's
								// fallback is tried first; otherwise the asset is streamed
								// directly, as on the old-platform route.
								if (WallpaperHelper.hasFallback()) {
									WallpaperHelper.openFallback(Gallery176533.this);
								}
								else {
									try {
										if (assetPath != "") {
											try {
												wallpaperSetPending = true;
												InputStream in = getResources().getAssets().open(assetPath);
												WallpaperManager.getInstance(this).setStream(in);
												getActivityTitleForAnalytics();
											}
											catch (IOException e2) {
												wallpaperSetPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper,
														Toast.LENGTH_LONG).show();
											}
										}
									}
									catch (NullPointerException e3) {
										// Ignored.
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
	protected void onStart() {
		super.onStart();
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
	protected void onStop() {
		super.onStop();
	}

	@Override // AndromoActivity
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad into the same container used in onCreate.
		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		if (savedState != null) {
			// Read back with a default of true in both onCreate and onRestoreInstanceState.
			savedState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		if (savedState != null) {
			// Restores the same "CaptionState" key, overriding whatever onCreate set.
			captionsVisible = savedState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedState);
	}
}
