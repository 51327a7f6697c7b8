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

public class Gallery176414 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    int selectedIndex = -1;

// member variables

	/** Context menu group for setting the photo as a wallpaper. */
	private static final int MENU_GROUP_ID_SET_WALLPAPER = 1;
	/** Context menu group that performs no action. */
	private static final int MENU_GROUP_ID_SELECT = 2;
	/** Context menu group for sharing the photo. */
	private static final int MENU_GROUP_ID_SHARE = 3;

	/** Request code used when asking for the storage permission needed to set a wallpaper. */
	private static final int PERM_REQ_CODE_SET_WALLPAPER = 2;
	private int permissionRequestCode;

	/** Intent extra that enables the viewer to jump immediately to a specified photo. */
	private static final String PARAM_INDEX = "index_position";
	private boolean hasIndexExtra = false;

	/** A flag for enabling/disabling the wallpaper capability. */
	private boolean wallpaperSupported = !DeviceUtils.isWallpaperRestricted();

	/** A flag for enabling/disabling the share capability.  This enables the share menu
	 *  option/icon and the context menu share option. */
	private boolean shareSupported = true;

	/** A flag indicating whether or not the photo captions are available.
	 */
	private boolean captionsAvailable = true;

	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	private boolean wallpaperPending = false;

	/**
	 * Java runs field initializers in declaration order. This one reads captionsAvailable, so
	 * captionsAvailable must stay declared above it or this field would start as false.
	 */
	private boolean captionsVisible = captionsAvailable;

	/** Delegate for resolving parent activity information. */
	private static ParentResolver parentResolver = new ParentResolver();

    // The ImageCache object handed to the photo fragments for loading images
    private ImageCache imageCache = null;

// private methods

	/** Exports a photo asset to an external storage location visible to the user, suitable for
	 *  sending to other programs and apps via "share" intents or setting as a wallpaper. */
	private Uri exportPhotoToStorage(final int photoIndex,
									 final boolean forWallpaper) {
		Uri exportedUri = null;
		File file;

		//------------------------------------
		// Retrieve the asset path for export
		//------------------------------------
		final String assetPath = getPhotoAssetPath(photoIndex);
		if (assetPath != "") { try {
			//--------------------------------
			// Parse the relative asset path
			//--------------------------------
			final Uri assetUri = Uri.parse(assetPath);
			if (assetUri != null) {
				// check for a filename extension, defaulting to .jpg if none is found
				String filename = assetUri.getLastPathSegment();
				String extension = filename.substring(filename.lastIndexOf("."));
				// For sharing, the asset's own file name is kept. For a wallpaper, the name is
				// always "wallpaper" with the asset's extension, so repeated exports become
				// wallpaper1, wallpaper2 and so on through buildUniqueFilePath.
				if (forWallpaper == false) {
					filename = "image";
					extension = ".jpg";
					if (assetUri != null) {
						final String extractedName = assetUri.getLastPathSegment();
						if ((extractedName != null) && !"".equals(extractedName)) {
							filename = extractedName;
							extension = extractedName.substring(extractedName.lastIndexOf("."));
						}
					}
				} else {
					filename = "wallpaper";
					extension = ".jpg";
					if (assetUri != null) {
						final String extractedName = assetUri.getLastPathSegment();
						if ((extractedName != null) && !"".equals(extractedName)) {
							filename = "wallpaper";
							extension = extractedName.substring(extractedName.lastIndexOf("."));
						}
					}
				}

				//----------------------------------------------------------
				// We'll attempt to write to the default external directory
				//----------------------------------------------------------
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					// getExternalStoragePublicDirectory exists only from API level 8. Older
					// versions build the Pictures path by hand.
					file = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
				} else {
					file = new File(Environment.getExternalStorageDirectory() + File.separator +
									"Pictures" + File.separator + "Death Quotes Wallpapers");
				}
				if (file.exists() == false) {
					file.mkdirs();
				}

				//--------------------------------
				// Construct the output file path
				//--------------------------------
				String outputFile = file.getAbsolutePath();
				if (outputFile != null) {
					outputFile = buildUniqueFilePath(outputFile, filename, extension);
				}
		        if (outputFile != null) {
		        	exportedUri = Uri.parse(outputFile);
				}
				// The output File is rebuilt from the URI path, so the copy writes to exactly the
				// location the media scanner is told about.
				if (exportedUri != null) {
					file = new File(exportedUri.getPath());
				} else {
					file = null;
				}
		        if (file == null) {
		        	return null;
				}

				//---------------------------------------
				// Copy the asset to the new output file
				//---------------------------------------
				AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
				// The copy must finish before the scan broadcast is sent, so the scanner indexes
				// the finished file rather than a missing or partial one.
				copyAssetToFile(afd, file);

				// tell the media scanner about the new file so that it is immediately available to the user
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(exportedUri);
				sendBroadcast(mediaScanIntent);
        	}

		} catch (IOException ex) {
			ex.printStackTrace();
		}}

		return exportedUri;
	}

	private static String buildUniqueFilePath(final String outputDir,
			                           				final String filename,
			                           				final String extension) {
		String testFilename = filename + extension;
		File file = new File(outputDir, testFilename);

		int count = 0;
		while (file.exists()) {
			testFilename = filename + ++count + extension;
			file = new File(outputDir, testFilename);
		}

		// The scheme prefix is required because the caller runs this through Uri.parse and reads
		// getPath() back. The same URI is also sent as the data of the media scanner broadcast.
		return "file://" + outputDir + File.separator + testFilename;
	}

	/**
	 * WRITE_EXTERNAL_STORAGE is needed because setting a wallpaper exports the asset to the public
	 * Pictures directory. When the permission is missing, the outcome arrives in
	 * onRequestPermissionsResult, which then sets the current page as the wallpaper.
	 */
	private void setWallpaperWithPermission() {
		// determine if we have the required permissions
		permissionRequestCode = PERM_REQ_CODE_SET_WALLPAPER;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// If a rationale should be shown, the request is made only after the user presses OK.
		// Cancel leaves no request pending.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // prompt for the required permissions with an explanation, if necessary
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // display explanation to user asynchronously
                    final String message = getString(R.string.file_save_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // request the permission
                                    ActivityCompat.requestPermissions(Gallery176414.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };
                    android.support.v7.app.AlertDialog permissionAlert = new android.support.v7.app.AlertDialog.Builder(this).setMessage(
                            message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel,
                            listener).create();
                    permissionAlert.show();

                } else {
                    // request the required permissions immediately
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERM_REQ_CODE_SET_WALLPAPER);
                }

		} else {
                // the required permissions have been granted, so do it
                setAsWallpaper(viewPager.getCurrentItem());
		}
	}

	/** Copies the contents of an asset to the given file. */
	private static void copyAssetToFile(final AssetFileDescriptor descriptor,
										final File file) throws IOException {
		// read returns -1 at end of stream. Only `read` bytes are written on each pass because the
		// last chunk is usually shorter than the 8192-byte buffer.
		final byte[] buffer = new byte[8192];
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new BufferedInputStream(descriptor.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(file));
			int read;
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}

		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;

		} finally {
			// Closing the buffered output flushes its remaining bytes. An IOException here
			// therefore means the file may be incomplete, which is why it is rethrown.
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	/**
	 * Indexes outside the adapter range are ignored, so callers may pass position + 1 on the last
	 * page. instantiateItem returns the existing fragment for the position or creates one, and
	 * records it in the adapter's map either way.
	 */
	private void refreshFragmentAt(final int index,
			                       final boolean captionsVisible,
			                       final boolean animate) {
		// ensure the specified index is within the proper range
		if ((index < 0) || (index >= pagerAdapter.getCount())) {
			return;
		}

		// update the caption state of the fragment at this position
		PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
		if (fragment != null) {
			fragment.setCaptionsVisible(captionsVisible, animate);
		}
	}

	/**
	 * Returns null when sharing is disabled or the index has no asset path. The stream URI is the
	 * app's FileAssetProvider authority followed by the asset path, so sharing does not export to
	 * storage and does not go through the permission request. The intent is wrapped in a chooser.
	 */
	private Intent createShareIntent(final int photoIndex) {
		Intent result = null;
		if (shareSupported) {
			if (shareSupported) {
				result = new Intent(android.content.Intent.ACTION_SEND);
				result.setType("image/jpeg");
				final String assetPath = getPhotoAssetPath(photoIndex);
				if (assetPath != "") {
					Uri uri = Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath);
					result.putExtra(Intent.EXTRA_STREAM, uri);
				} else {
					result = null;
				}
			}
		}

		if (result != null) {
			result = Intent.createChooser(result, getString(R.string.share_using));
		}
		return result;
	}

	/**
	 * Returns "" for an out-of-range index or an empty entry, and callers treat "" as "no photo".
	 * For example, the entry "a.jpg" gives "Gallery176414/gallery_736234_498785_176414/a.jpg".
	 * This prefix must match the one built in PhotoPagerAdapter.getItem.
	 */
	private String getPhotoAssetPath(final int photoIndex) {
		String result = "";
		final String[] files = getResources().getStringArray(R.array.Gallery176414_photo_files);
		if ((photoIndex >= 0) && (photoIndex < files.length)) {
			final String fileName = files[photoIndex];
			if (fileName != "") {
				result = ("Gallery176414/gallery_736234_498785_176414/" + fileName);
			}
		}
		return result;
	}

    /**
     * Initiates the OS image editor activity to set the image as a wallpaper.
	 * @param photoIndex The photo index.
     */
	@SuppressWarnings("deprecation")
	private void setAsWallpaper(final int photoIndex) {
        // ensure wallpaper capabilities are enabled
        if (!wallpaperSupported) {
            return;
        }

		// Before Gingerbread, unless a chooser is required, the asset stream goes straight to
		// WallpaperManager with no export step.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) &&
		    !WallpaperHelper.useChooser()) {
			// (simplest implementation for pre-Gingerbread devices)
			final String photoPath = getPhotoAssetPath(photoIndex);
			if (photoPath != "") { try {
				// The flag is raised before setStream so the WALLPAPER_CHANGED receiver shows the
				// success toast. It is lowered again on failure so no success toast appears.
				wallpaperPending = true;
				final InputStream photoInput = getResources().getAssets().open(photoPath);
				final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
				wallpaperManager.setStream(photoInput);
				getActivityTitleForAnalytics();

            } catch (IOException ex) {
				wallpaperPending = false;
            	Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }}

        } else {
            if (!wallpaperSupported) {
                return;
            }

			// store the public resource to the document directory for the attach action (i.e. "Set As" a wallpaper")
			final String photoPath = getPhotoAssetPath(photoIndex);
			if (photoPath != "") {
				final Uri uri = exportPhotoToStorage(photoIndex, true);

				//------------------------------------------------------------
				// look up the exported file in the media database
				//------------------------------------------------------------
				Uri contentUri = null;
				final File file = new File(uri.getPath());
				final String path = file.getAbsolutePath();
				final String[] cols = {MediaStore.Images.Media._ID};
				final String where = MediaStore.Images.Media.DATA + "=? ";
				final String[] args = {path};

				// query the media database for a matching path
				final ContentResolver cr = getContentResolver();
				// The file is looked up in the media store by its absolute path. The scan
				// broadcast sent during export is handled asynchronously, so the row may not exist
				// yet. In that case a row is inserted directly, provided the file is on disk.
				final Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, where, args, null);

				// return the content URI from the cursor
				if (cursor != null && cursor.moveToFirst()) {
			    	final int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			    	final int mediaId = cursor.getInt(columnIndex);
			    	final Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			    	// The content URI is the images base URI with the row id appended. For
			    	// example, id 42 gives .../images/media/42.
			    	contentUri = Uri.withAppendedPath(baseUri, String.valueOf(mediaId));

				//-----------------------------------------------------------
				// if the path is not found, insert it in the media database
				//-----------------------------------------------------------
				} else if (file.exists()) {
					final ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATA, path);
			        contentUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		        }
				if (cursor != null) {
					cursor.close();
				}

				//----------------------------------------------------------
				// Launch "Set As Wallpaper" activity with the content URI
				//----------------------------------------------------------
				if (contentUri != null) {
			        Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
			        wallpaperIntent.setDataAndType(contentUri, "image/*");
			        wallpaperIntent.putExtra("mimeType", "image/*");
			        // These grant flags let whichever app the user picks in the chooser open the
			        // media store URI.
			        wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
			        		               | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			        
			        // invoke the wallpaper chooser
			        boolean invokedWallpaperIntent = false;
			        Intent chooserIntent = Intent.createChooser(
			        	wallpaperIntent, getString(R.string.set_as_chooser_title));
			        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
			        try {
						startActivity(chooserIntent);
						invokedWallpaperIntent = true;

					} catch (ActivityNotFoundException ex) {
						// If no activity can handle the chooser, a helper fallback is shown when
						// one exists and the method returns. Otherwise the code falls through to
						// setting the wallpaper directly with WallpaperManager.
						if (WallpaperHelper.hasFallback()) {
							WallpaperHelper.openFallback(this);
							return;
						}
					}

			        //---------------------------------------------------------
			        // The chooser could not be started; fall back to setting
			        // the wallpaper directly
			        //---------------------------------------------------------
			        if (!invokedWallpaperIntent) {
			        	try {
		        		if (photoPath != "") { try {
		        			wallpaperPending = true;
		        			final InputStream photoInput = getResources().getAssets().open(photoPath);
		        			final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		        			wallpaperManager.setStream(photoInput);
		        			getActivityTitleForAnalytics();

		                } catch (IOException ex) {
		                	wallpaperPending = false;
		                	Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		                }}
			        	} catch (NullPointerException ex) {
			        		// ignored
			        	}
		            }
				}
	        }
		}
	}

// overridden superclass methods

	@Override
	protected String getActivityTitleForAnalytics() {
		// the content key to be tracked
		return getString(R.string.Gallery176414_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// the content key to be tracked
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		int pinnedResId;
		final int unpinnedResId = super.getDetailOverridesResId();
		// Unpinned detail styles are mapped to their pinned counterparts. Any other style passes
		// through unchanged.
		if (unpinnedResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			pinnedResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (unpinnedResId == R.style.DetailOverrides_UnpinnedNoImage) {
			pinnedResId = R.style.DetailOverrides_PinnedNoImage;
		} else {
			pinnedResId = unpinnedResId;
		}
		return pinnedResId;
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
		//--------------------------------------------------------------------
		// validate that the hierarchical parent (an Activity class) is
		// accessible
		//--------------------------------------------------------------------
		return parentResolver.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		// the toolbar is always enabled for this activity
		return true;
	}
    
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		final int photoIndex = viewPager.getCurrentItem();
		if (photoIndex != -1) {
			switch (item.getGroupId()) {

				case MENU_GROUP_ID_SET_WALLPAPER:
					if (wallpaperSupported) {
                        setWallpaperWithPermission();
                    }
					break;

				case MENU_GROUP_ID_SHARE:
					if (shareSupported) {
						final Intent shareIntent = createShareIntent(photoIndex);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case MENU_GROUP_ID_SELECT:
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set the title for the toolbar
		setToolbarTitle(R.string.Gallery176414_activity_title);

		// A saved state takes precedence over the default. The key "CaptionState" must match the
		// one written in onSaveInstanceState and read in onRestoreInstanceState.
		captionsVisible = savedInstanceState != null ?
				savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;

        imageCache = ImageCache.getInstance(Gallery176414.this);

		//---------------------------------------------------------------
		// Register a receiver for wallpaper-changed system broadcasts to
		// display a "wallpaper set succesfully" toast popup dialog
		//---------------------------------------------------------------
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy. The two calls must move together, because
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		registerReceiver(wallpaperReceiver, intentFilter);

		// instantiate the top-level view container for the photo pager adapter
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = findViewById(R.id.pager);
		// Converts 16 dp to pixels for the page gap. At a display density of 2.0 this gives 32 px.
		final float pageMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
			getResources().getDisplayMetrics());
		viewPager.setPageMargin((int) pageMarginPx);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// display the specified photo if this activity was triggered via an intent
		// that included a photo index
		if (hasIndexExtra) {
			final Bundle extras = getIntent().getExtras();
			int photoIndex = -1;
			if (extras != null) {
				photoIndex = extras.getInt(PARAM_INDEX, -1);
			}
			if (photoIndex != -1) {
				viewPager.setCurrentItem(photoIndex, false);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	/**
	 * Initializes the context menu for the view
	 */
	@Override
	public void onCreateContextMenu(
			final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// initialize the context menu for the list view
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// Items are dispatched by group id in onContextItemSelected. Item id and order are both 0,
		// so only the group tells the items apart.
		if (wallpaperSupported) {
			final int order = 0;       // undefined order
			menu.add(MENU_GROUP_ID_SET_WALLPAPER, order, order, R.string.photo_context_menu_wallpaper);
		}
		if (shareSupported) {
			int order = 0;             // undefined order
			menu.add(MENU_GROUP_ID_SHARE, order, order, R.string.photo_context_menu_share);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// remove menu items which are unsupported
			if (!captionsAvailable) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperSupported) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		// add the share action bar menu item
		if (shareSupported) {
			// The share item is added here rather than in the menu resource. It uses R.id.share so
			// onOptionsItemSelected can match it.
			final MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					// set the icon, where applicable
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// stop listening for wallpaper-changed broadcasts
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			
			case R.id.captions:
				//---------------------------------------------------------------------------------
				// Toggle the caption visibility of the current ViewPager image and apply the new
				// state to all other loaded ViewPager images.
				//---------------------------------------------------------------------------------
                captionsVisible = !captionsVisible;
                int photoIndex = viewPager.getCurrentItem();

				refreshFragmentAt(photoIndex, captionsVisible, true);

				for (int i = 0; i < pagerAdapter.getCount(); ++i) {
					final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.getFragment(i);
					if (i != photoIndex) {
						if (fragment != null) {
							fragment.setCaptionsVisible(captionsVisible, false);
						}
					}
				}
				return true;

			case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
				return true;

			case R.id.share:
				final Intent shareIntent = createShareIntent(viewPager.getCurrentItem());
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
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            // An empty grantResults array means the request was cancelled, so nothing happens in
            // that case.
            case PERM_REQ_CODE_SET_WALLPAPER: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, so set the wallpaper
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                return;
            }

            default:
                // pass on to the parent class
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// restore the view state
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
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// refresh the fragment states for the current and next pages
		refreshFragmentAt(position, captionsVisible, false);
		// refreshFragmentAt ignores position + 1 when the position is the last page.
		refreshFragmentAt(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		viewPager.activeView = null;

		// refresh the fragment state for the current page
		refreshFragmentAt(position, captionsVisible, false);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

//Class

	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/** The page adapter to display a list of images. */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Fragments are held weakly, so this map never keeps alive a fragment that
		 * FragmentStatePagerAdapter has released. Lookups can therefore return null at any time.
		 */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// free any fragment resources for the position being destroyed
			final WeakReference<Fragment> reference = fragments.get(position);
			if (reference != null) {
				// Clearing the reference makes getFragment return null for a destroyed position.
				// The map entry itself remains.
				reference.clear();
			}
		}

		@Override
		public int getCount() {
			// The page count comes from the files array. The titles and captions arrays are
			// indexed by the same position in getItem, so they must be at least this long.
			return getResources().getStringArray(R.array.Gallery176414_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {

			//-------------------------------------------------
			// Load photo data from the strings arrays
			//-------------------------------------------------
            String[] paths = null;
            String[] titles = null;
            String[] captions = null;
            final Resources res = getResources();
            if (res != null) {
                paths = res.getStringArray(R.array.Gallery176414_photo_files);
                titles = res.getStringArray(R.array.Gallery176414_photo_titles);
                captions = res.getStringArray(R.array.Gallery176414_photo_captions);
            }

            // return a blank page if no data exists to display
            if ((paths == null) || (titles == null) || (captions == null)) {
                // Null is returned only when resources could not be obtained.
                return null;
            }

			// compose the photo path from the relative asset location and filename
            final String photoPath = "Gallery176414/gallery_736234_498785_176414/" + paths[position];

			// instantiate a new fragment for the specified page
			return PhotoViewerFragment.newInstance(
				photoPath, titles[position], captions[position], captionsVisible, imageCache);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			final Object result = super.instantiateItem(container, position);

			if (result != null) {
				final PhotoViewerFragment fragment = (PhotoViewerFragment) result;

				// clear any previous reference for this position before storing a weak
				// reference to the new instance
				WeakReference<Fragment> previousRef = fragments.get(position);
				// The previous reference for this position is cleared before it is replaced by one
				// to the current instance.
				if (previousRef != null) previousRef.clear();
				fragments.put(position, new WeakReference<Fragment>(fragment));
			}

			return result;
		}

		/** Returns the fragment for the photo at the specified index, or null if none exists. */
		public Fragment getFragment(int position) {
			final WeakReference<Fragment> reference = fragments.get(position);
			if (reference != null) {
				return reference.get();

			} else {
				return null;
			}
		}
	}
}
