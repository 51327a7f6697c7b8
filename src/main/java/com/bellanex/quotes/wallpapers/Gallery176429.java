/*
 * Shows a swipeable pager of bundled asset images, each with a title and caption, and lets the
 * user toggle captions, share the current image or set it as wallpaper. The pager adapter builds
 * one viewer fragment per position from three parallel string arrays and keeps weak references to
 * them, so both page callbacks and the captions menu item can push caption visibility to live
 * fragments through updateFragment. Setting a wallpaper first checks the external-storage write
 * permission, possibly through a rationale dialog and onRequestPermissionsResult. It then either
 * streams the asset into WallpaperManager or copies it to public Pictures storage, finds or
 * inserts its MediaStore row and offers it through an ATTACH_DATA chooser. A receiver registered
 * in onCreate and unregistered in onDestroy shows a toast for wallpaper changes started here, and
 * caption visibility survives recreation under the "CaptionState" bundle key.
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

public class Gallery176429 extends AndromoActivity implements  ViewPager.OnPageChangeListener
{

	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	int selectedIndex = -1;
	private boolean hasIndexExtra = false;
	/**
	 * Read once when the activity is constructed; it gates the wallpaper menu item, the context
	 * menu entry and the work done inside setAsWallpaper.
	 */
	private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before each direct WallpaperManager.setStream call and cleared by the receiver or
	 * on IOException, so the success toast only follows a change started from this screen.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Starts from captionsEnabled and is replaced in onCreate from saved state; it is handed to
	 * every new fragment and flipped by the captions menu item.
	 */
	private boolean captionsVisible = captionsEnabled;
	private ImageCache imageCache = null;
	/**
	 * Set to 2 before any permission request; onRequestPermissionsResult matches that same value
	 * in its case 2.
	 */
	private int storagePermissionRequestCode;

	/**
	 * Static, so one resolver is shared by every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	// Shows a confirmation once a wallpaper set by this activity has been applied.
	private final class WallpaperChangeReceiver extends BroadcastReceiver
	{

		/**
		 * Every wallpaper change broadcast reaches this method, but the pending flag lets only
		 * changes started here show the toast, and clearing it keeps the toast to one per set.
		 */
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (wallpaperPending)
			{
				Toast.makeText(context, com.bellanex.quotes.wallpapers.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		//set toolbarTitle  with activity title
		setToolbarTitle(R.string.Gallery176429_activity_title);

		// A bundle without the key falls back to true, so captions show by default after
		// recreation.
		if(savedInstanceState != null)
		{
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState",true);
		}
		else
		{
			this.captionsVisible = captionsEnabled;
		}

		imageCache = ImageCache.getInstance(this);

		// This registration is paired with unregisterReceiver in onDestroy; removing either side
		// leaves the two lifecycle calls unbalanced.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangeReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		this.pager = findViewById(R.id.pager);


		// Converts 16dp to pixels for the gap between pages; at a display density of 2.0 this
		// gives 32 pixels.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		this.pager.setPageMargin(margin);

		this.pager.setAdapter(pagerAdapter);
		// The activity receives page events so it can keep caption visibility in sync on the pages
		// being shown.
		this.pager.setOnPageChangeListener(this);

		// The start page is taken from the "index_position" extra only when hasIndexExtra is set;
		// a missing extra or -1 leaves the pager on its first page.
		if(hasIndexExtra)
		{
			Bundle extras = getIntent().getExtras();
			int indx = -1;

			if(extras != null)
			{
				indx = extras.getInt("index_position",-1);
			}

			if (indx != -1)
			{
				// Passing false jumps straight to the page without a scroll animation.
				pager.setCurrentItem(indx,false);
			}
		}

		// onDelayedAdLoad repeats this call into the same container.
		AdLoader.loadAd(this,(LinearLayout) findViewById(R.id.contentAdLayout),AdConfig.CONTENT);

	}

	/**
	 * Maps the two unpinned detail styles to their pinned counterparts; any other style from the
	 * base class is returned unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {

		int detailOverridesResId = super.getDetailOverridesResId();

		if (detailOverridesResId == com.bellanex.quotes.wallpapers.R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			return com.bellanex.quotes.wallpapers.R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (detailOverridesResId == com.bellanex.quotes.wallpapers.R.style.DetailOverrides_UnpinnedNoImage)
		{
			return com.bellanex.quotes.wallpapers.R.style.DetailOverrides_PinnedNoImage;
		}
		else
		{
			return detailOverridesResId;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public final void onPageScrollStateChanged(int state)
	{

	}

	/**
	 * Pushes caption visibility to the fragment at one position, asking the adapter for it through
	 * instantiateItem, which also refreshes the adapter's weak-reference map.
	 */
	private void updateFragment(int position, boolean captionsVisible,
								boolean animate) {
		// Ignores -1 and positions past the end, such as position + 1 when onPageScrolled reports
		// the last page.
		if (position < 0 || position >= pagerAdapter.getCount())
			return;
		PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
				.instantiateItem(pager, position);
		if (fragment != null) {
			fragment.setCaptionsVisible(captionsVisible, animate);
		}
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Both the page being left and the next one are visible mid-swipe, so both get the current
		// caption state.
		updateFragment(position, captionsVisible, false);
		updateFragment(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		pager.activeView = null;
		updateFragment(position, captionsVisible, false);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// Items are removed after inflation, so the menu XML must contain the captions and
			// set_as_wallpaper ids for these calls to match.
			if (!captionsEnabled)
				menu.removeItem(R.id.captions);

			if (!wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled)
		{

			// Share is added in code with the R.id.share id, which is the id onOptionsItemSelected
			// switches on.
			MenuItem menuShare = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (menuShare != null)
			{
				menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuShare.setIcon(R.drawable.ic_share_black_24dp);

			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The group id carries the action (1 for wallpaper, 3 for share) while every item id is 0, and
	 * onContextItemSelected switches on the group.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		menu.setHeaderTitle(com.bellanex.quotes.wallpapers.R.string.photo_context_menu_title);
		if (wallpaperEnabled)
			menu.add(1, 0, 0, com.bellanex.quotes.wallpapers.R.string.photo_context_menu_wallpaper);
		if (shareEnabled)
			menu.add(3, 0, 0, com.bellanex.quotes.wallpapers.R.string.photo_context_menu_share);
	}


	// This handles the case where the user selects an option from the context
	// menu.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = pager.getCurrentItem();
		if (position != -1) {
			// Group 2 is consumed without any action; groups other than 1, 2 and 3 go to the base
			// class.
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled)
					{
						checkPermissionAndSetWallpaper();
					}

					return true;
				case 2:

					return true;

				case 3:
					if (shareEnabled) {
						Intent share = createShareIntent(position);
						if (share != null) {
							startActivity(share);
						}
					}
					return true;
			}
		}
		return super.onContextItemSelected(item);
	}


	/**
	 * Takes one of three paths: with the permission already granted it sets the current page as
	 * wallpaper at once; with a rationale due it shows a dialog whose OK button requests the
	 * permission; otherwise it requests directly. Results of both requests arrive in
	 * onRequestPermissionsResult with code 2.
	 */
	private void checkPermissionAndSetWallpaper()
	{

		this.storagePermissionRequestCode = 2;

		// Here, Gallery176429.this is the current activity
		if (ContextCompat.checkSelfPermission(Gallery176429.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery176429.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{

				String message = getString(com.bellanex.quotes.wallpapers.R.string.file_save_permission_request);
				// Show an AlertDialog here with the explanation; confirming
				// calls requestPermissions() again.

				DialogInterface.OnClickListener clickRationale = new DialogInterface.OnClickListener()
				{

					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						// Cancel only dismisses the dialog, so no request is made and no wallpaper
						// is set.
						switch (id)
						{
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery176429.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										storagePermissionRequestCode);

								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(message)
						.setPositiveButton(android.R.string.ok,clickRationale)
						.setNegativeButton(android.R.string.cancel,clickRationale);

				builder.create().show();

			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(Gallery176429.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						this.storagePermissionRequestCode);

			}
		}
		else
		{
			setAsWallpaper(pager.getCurrentItem());
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{

		// An empty grantResults array means the request was cancelled; the page used is the one
		// current when the result arrives, not when the request was made.
		switch (requestCode)
		{
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{

					setAsWallpaper(pager.getCurrentItem());

				}
				return;
			}

			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		}

	}


	/**
	 * Copies the whole asset in 8 KiB chunks until read returns -1, closing both streams in
	 * finally; an IOException from the copy or from a close is printed and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor fd, File file) throws IOException
	{

		InputStream is = null;
		OutputStream os = null;
		try
		{
			byte[] buff = new byte[8192];
			is = new BufferedInputStream(fd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(file));
			int count;
			while ((count = is.read(buff)) != -1)
			{
				os.write(buff, 0, count);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
				if (os != null)
				{
					os.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	private Uri saveImage(int index, boolean forWallpaper){

		String resName = this.getPhotoPath(index);
		File targetFile = null;

		if(resName != "")
		{
			Uri assetUri = Uri.parse(resName);
			if(assetUri != null)
			{
				//Rip out filename
				String fileName = assetUri.getLastPathSegment();
				// The extension keeps its dot, so "sunset.png" gives ".png".
				String srcFileExtension = fileName.substring(fileName.lastIndexOf("."));

				// For wallpapers only the base name changes: "sunset.png" becomes "wallpaper.png",
				// or a numbered variant if that file exists.
				if(forWallpaper)
				{
					if(fileName != null && !"".equals(fileName))
					{
						srcFileExtension = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					}
					else
					{
						fileName = "wallpaper";
						srcFileExtension = ".jpg";
					}
				}
				else if(fileName == null || "".equals(fileName))
				{
					fileName = "image";
					srcFileExtension = ".jpg";
				}

				File targetDir;

				// From API 8 the public Pictures directory comes from the platform; older builds
				// assemble the same kind of path under the external storage root by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{

					targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");

				}
				else
				{
					targetDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
				}

				// Creates the folder and any missing parents before the unique-name check and the
				// copy.
				if (!targetDir.exists())
				{
					targetDir.mkdirs();
				}
				String targetFileUri = targetDir.getAbsolutePath();

				if(targetFileUri != null)
				{
					targetFileUri = uniqueFileName(targetFileUri,fileName,srcFileExtension);

				}

				Uri targetUri;
				if(targetFileUri != null)
				{
					targetUri = Uri.parse(targetFileUri);
					if(targetUri != null)
					{
						targetFile = new File(targetUri.getPath());
					}
				}
				else
				{
					targetUri = null;
				}

				if(targetFile != null)
				{
					try
					{
						// openFd gives a descriptor for the asset, which copyAssetToFile reads
						// through createInputStream.
						copyAssetToFile(getResources().getAssets().openFd(resName),targetFile);

						// The scan broadcast asks the platform to index the new file in
						// MediaStore; setAsWallpaper later looks up that row by this file's path.
						Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,targetUri);
						this.sendBroadcast(scanIntent);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				return targetUri;
			}
		}

		return null;
	}

	private static String uniqueFileName(String dir, String name, String ext)
	{
		String fileName = name + ext;
		File file = new File(dir, fileName);
		// Use a counter to generate a unique fileName value
		int i = 0;
		while (file.exists() == true)
		{
			i++;
			fileName = name + i + ext;
			file = new File(dir, fileName);
		}

		return "file://" + dir + File.separator + fileName;
	}

	/**
	 * Uses one of two strategies: before Gingerbread, when WallpaperHelper.useChooser() is false,
	 * it streams the asset straight into WallpaperManager; otherwise it saves a copy and offers it
	 * through an ATTACH_DATA chooser, falling back to WallpaperHelper or to the direct stream when
	 * no activity handles that chooser.
	 */
	private void setAsWallpaper(int index)
	{
		if (wallpaperEnabled == true)
		{

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser())
			{
				String resName = this.getPhotoPath(index);
				if (resName != "")
				{
					try
					{
						// Set before setStream so the broadcast raised by the change already finds
						// the flag set.
						wallpaperPending = true;

						InputStream is = this.getResources().getAssets().open(resName);

						WallpaperManager wm = WallpaperManager.getInstance(this);
						wm.setStream(is);
						// The WallpaperChangeReceiver shows the confirmation Toast.

						getActivityTitleForAnalytics();
					}
					catch (IOException e)
					{
						wallpaperPending = false;
						Toast.makeText(this, com.bellanex.quotes.wallpapers.R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				if (wallpaperEnabled == true)
				{
					String resName = this.getPhotoPath(index);
					if (resName != "")
					{

						// wallpaperEnabled is true on this path, so saveImage names the copy
						// "wallpaper" plus a counter when needed.
						Uri fileUri = saveImage(index,wallpaperEnabled);

						File targetFile = new File(fileUri.getPath());

						String filePath = targetFile.getAbsolutePath();
						ContentResolver contentResolver = getContentResolver();
						// Looks for an existing MediaStore row whose DATA column equals the copy's
						// absolute path; when the scan has not indexed it yet and the file exists,
						// a row is inserted below instead.
						Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{filePath},
								null);

						Uri imgUri = null;

						if(cursor != null && cursor.moveToFirst())
						{
							// Builds a content Uri from the row id, so id 42 gives
							// EXTERNAL_CONTENT_URI followed by "/42".
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
							imgUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,String.valueOf(id));
						}
						else if(targetFile.exists())
						{
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.ImageColumns.DATA,filePath);
							imgUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
						}
						if(cursor != null)
						{
							cursor.close();
						}

						if(imgUri != null)
						{
							// ATTACH_DATA with an image type lets any handler of that action, for
							// example a wallpaper picker, receive the image.
							Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							wallpaperIntent.setDataAndType(imgUri,"image/*");
							wallpaperIntent.putExtra("mimeType","image/*");
							// Grants the receiving app access to the content Uri; the chooser gets
							// NEW_TASK below.
							wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							Intent chooserIntent = Intent.createChooser(wallpaperIntent,getString(com.bellanex.quotes.wallpapers.R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getActivityTitleForAnalytics();

							try
							{
								this.startActivity(chooserIntent);
							}
							catch (ActivityNotFoundException e)
							{
								// Reached only when no activity handles the chooser; the helper's
								// fallback is preferred, then the direct WallpaperManager stream
								// used on older platforms.
								if(WallpaperHelper.hasFallback()){
									WallpaperHelper.openFallback(this);
								}
								else
								{
									try
									{

										if (resName != "")
										{
											try
											{
												wallpaperPending = true;

												InputStream is = this.getResources().getAssets().open(resName);

												WallpaperManager wm = WallpaperManager.getInstance(this);
												wm.setStream(is);
												// The WallpaperChangeReceiver shows the confirmation Toast.

												getActivityTitleForAnalytics();
											}
											catch (IOException exception)
											{
												wallpaperPending = false;
												Toast.makeText(this, com.bellanex.quotes.wallpapers.R.string.failed_to_set_wallpaper,
														Toast.LENGTH_LONG).show();
											}
										}
									}
									catch (NullPointerException e1)
									{
									}
								}

							}
						}


					}
				}
			}

		}
	}

	/**
	 * Builds an ACTION_SEND chooser whose stream extra is a content Uri made of the app's asset
	 * provider authority followed by the asset path, so the asset is shared without first being
	 * copied; returns null when sharing is off or the path is empty.
	 */
	private Intent createShareIntent(int index)
	{

		Intent intent = null;

		if (shareEnabled)
		{
			intent = new Intent(Intent.ACTION_SEND);

			intent.setType("image/jpeg");

			if (shareEnabled)
			{
				String resName = this.getPhotoPath(index);
				if (resName != "")
				{
					intent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + resName));
				}
				else
					intent = null;
			}
			else
				intent = null;
		}

		if (intent != null)
		{
			return Intent.createChooser(intent, this.getString(com.bellanex.quotes.wallpapers.R.string.share_using));
		}
		else
			return null;

	}

	/**
	 * Maps a page index to its asset path under the gallery's fixed folder; an index outside the
	 * photo_files array gives "".
	 */
	private String getPhotoPath(int index) {
		String path = "";
		Resources r = this.getResources();
		String[] filenames = r
				.getStringArray(com.bellanex.quotes.wallpapers.R.array.Gallery176429_photo_files);
		if (index >= 0 && index < filenames.length) {
			String filename = filenames[index];
			// With a first entry of "a.jpg", index 0 yields the folder prefix followed by "a.jpg".
			if (filename != "")
				path = "Gallery176429/gallery_736234_498785_176429/"
						+ filename;
		}
		return path;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case com.bellanex.quotes.wallpapers.R.id.set_as_wallpaper:
				checkPermissionAndSetWallpaper();
				return true;
			case com.bellanex.quotes.wallpapers.R.id.share:
				Intent share = createShareIntent(pager.getCurrentItem());
				if (share != null) {
					startActivity(share);
				}
				return true;
			case com.bellanex.quotes.wallpapers.R.id.captions:
				// Flips the shared flag first so that fragments created later through getItem also
				// use the new value.
				captionsVisible = !captionsVisible;
				int curPosition = pager.getCurrentItem();
				updateFragment(curPosition, captionsVisible, true);

				// The current page is updated above with animation; every other fragment still
				// referenced is updated here without animation, and a missing or collected
				// reference is skipped.
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					Fragment fragment = null;
					WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
					if (ref != null)
						fragment = ref.get();
					PhotoViewerFragment f = (PhotoViewerFragment) fragment;
					if ((i != curPosition) && (f != null))
						f.setCaptionsVisible(captionsVisible, false);
				}

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * FragmentStatePagerAdapter can destroy and recreate fragments as pages scroll, so only weak
	 * references are kept, indexed by position, for reaching the fragments still alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The page count is the length of the photo_files array, read again on each call.
			return Gallery176429.this.getResources().getStringArray(com.bellanex.quotes.wallpapers.R.array.Gallery176429_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Resources r = Gallery176429.this.getResources();
			if (r != null) {
				String[] filenames = r
						.getStringArray(com.bellanex.quotes.wallpapers.R.array.Gallery176429_photo_files);
				String photoFile = "";
				String titles[] = r.getStringArray(com.bellanex.quotes.wallpapers.R.array.Gallery176429_photo_titles);
				String captions[] = r.getStringArray(com.bellanex.quotes.wallpapers.R.array.Gallery176429_photo_captions);
				// position indexes all three arrays, so titles and captions need at least as many
				// entries as photo_files.
				if (filenames != null && titles != null && captions != null) {
					photoFile = "Gallery176429/gallery_736234_498785_176429/" + filenames[position];
					fragment = PhotoViewerFragment.newInstance(photoFile, titles[position],
							captions[position], captionsVisible, imageCache);
				}
			}
			return fragment;
		}

		/**
		 * Replaces any earlier reference for this position, so the map points at the fragment the
		 * pager is using now.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object ret = super.instantiateItem(container, position);
			if (ret != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) ret;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null)
					ref.clear();
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return ret;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Clears the reference but keeps its map key; lookups then get a reference whose get()
			// returns null.
			super.destroyItem(container, position, object);
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null)
				ref.clear();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getResources().getString(com.bellanex.quotes.wallpapers.R.string.Gallery176429_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Restores the flag before super so state restored by the base class already sees it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState",true);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		// Uses the same key that onCreate and onRestoreInstanceState read.
		if(savedInstanceState != null)
			savedInstanceState.putBoolean("CaptionState",captionsVisible);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.bellanex.quotes.wallpapers.R.array.activity_000_classes);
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
	public void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		setContentView(com.bellanex.quotes.wallpapers.R.layout.photo_main);
	}

	/**
	 * Runs the base delayed-ad handling and then loads the content ad into the same container used
	 * in onCreate.
	 */
	@Override
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		AdLoader.loadAd(this,(LinearLayout) findViewById(R.id.contentAdLayout),AdConfig.CONTENT);
	}
}
