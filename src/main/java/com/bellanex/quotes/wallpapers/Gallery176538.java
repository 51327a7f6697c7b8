/*
 * Shows a swipeable full-screen gallery of photos bundled as app assets, one PhotoViewerFragment
 * per page, with captions that can be toggled and options to share a photo or set it as the
 * wallpaper. The photo file names come from a string-array resource, and getPhotoAssetPath joins
 * each one to a fixed asset folder; that path feeds the pager pages, the share intent and the
 * wallpaper flow. Setting a wallpaper first checks the write-storage permission. It then either
 * streams the asset straight into WallpaperManager, or copies it into the public Pictures album,
 * registers it with MediaStore and offers it to an ATTACH_DATA chooser. The captionsShown flag is
 * shared by the pager callbacks, the menu handler and the saved instance state, and a receiver
 * live between onCreate and onDestroy turns wallpaperPending into a success toast.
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

/**
 * The activity listens to its own pager's page changes, so that pages coming into view always show
 * the current caption state.
 */
public class Gallery176538 extends AndromoActivity implements ViewPager.OnPageChangeListener 
{
	/**
	 * Both pager fields are assigned in onCreate and read by nearly every handler below, so no
	 * menu or page callback may run before onCreate has finished.
	 */
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	
	/**
	 * Caption visibility wanted for every page: onCreate seeds it from captionsAvailable, saved
	 * state under "CaptionState" restores it, and the captions menu item flips it.
	 */
	private boolean captionsShown = true;
	/**
	 * While this stays false, onCreate ignores any "index_position" extra and the pager opens at
	 * its first page.
	 */
	private boolean hasIndexExtra = false;
	int selectedIndex = -1;
	
	/**
	 * Static, so one resolver is shared by every instance of this activity; isParentReachable
	 * consults it.
	 */
	static private AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
	
	/**
	 * Computed once when the activity is constructed; when false, the wallpaper menu item and
	 * context item are not offered and setAsWallpaper does nothing.
	 */
	private boolean wallpaperAllowed = !DeviceUtils.isWallpaperRestricted();
	private boolean shareAllowed = true;
	private boolean captionsAvailable = true;

	/**
	 * The same instance must be passed to registerReceiver in onCreate and unregisterReceiver in
	 * onDestroy.
	 */
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
	
	/**
	 * Set just before the wallpaper is streamed directly and cleared on failure or by the
	 * receiver, so the success toast appears only while this activity is waiting for a change it
	 * started.
	 */
	private boolean wallpaperPending = false;
	
	/**
	 * Set to 2 before prompting; onRequestPermissionsResult only acts on code 2, which resumes the
	 * wallpaper flow.
	 */
	private int permissionRequestCode;
	
	/**
	 * Obtained in onCreate and handed to every fragment the adapter creates, so all pages share
	 * one cache.
	 */
	private ImageCache imageCache = null;
	
	/**
	  * Loads selected item to public shared storage, returns generated file URI if successful; null otherwise.
	  */
	private Uri exportPhotoToStorage(int index, boolean forWallpaper)
	{
		// Get file URI from APK:
		String assetPath = getPhotoAssetPath(index);
		// Resolves the asset path, picks a base name and extension, finds a free file name in the
		// album folder, copies the asset there and asks the media scanner to index it. When the
		// index has no asset path the method returns null.
		File destFile = null;
		Uri destFileUri = null;
		
		if (assetPath != "")
		{
			Uri assetUri = Uri.parse(assetPath);
			if (assetUri != null)
			{
				String fileName = assetUri.getLastPathSegment();
				String baseFileName ;
				String fileExt;
				
				// The extension keeps its dot, for example "sunset.jpg" gives ".jpg".
				fileExt = fileName.substring(fileName.lastIndexOf("."));
				
				// Every wallpaper export uses the base name "wallpaper", so repeated exports
				// become wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg and so on.
				if (forWallpaper) // creating a unique filename for the wallpaper version
				{
					if (fileName != null && !"".equals(fileName))
					{
						baseFileName = "wallpaper";
						fileExt = fileName.substring(fileName.lastIndexOf("."));
					}
					else // there should've been a filename anyway, but just in case..
					{
						baseFileName = "wallpaper";
						fileExt = ".jpg";
					}
				}
				else // creating a unique filename for saving the original as shared file
				{
					// Here the full asset file name, extension included, becomes the base, and
					// uniqueFileUri appends the extension again: "sunset.jpg" yields
					// "sunset.jpg.jpg".
					if (fileName != null && !"".equals(fileName))
					{
						baseFileName = fileName;
					}
					else // there should've been a filename anyway, but just in case..
					{
						baseFileName = "image";
						fileExt = ".jpg";
					}
				}
				
				// Create output directory if it doesn't exist:
				
				File publicAlbumStorageDir;
				
				// On API 8 and later the album goes under the shared Pictures directory; older
				// devices build the same location by hand from the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) // if sdk version is 8 or later
				{
					publicAlbumStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
				}
				else // pre-FroYo devices
				{
					publicAlbumStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
				}
						
				// The folder is created on the first export; later exports reuse it.
				if (!publicAlbumStorageDir.exists())
				{
					publicAlbumStorageDir.mkdirs();
				}
				
				// Build a unique output file name:
				
				String destFileUriString = null;
				String targetDirPathString = publicAlbumStorageDir.getAbsolutePath();
				
				if (targetDirPathString != null)
				{
					destFileUriString = uniqueFileUri(targetDirPathString, baseFileName, fileExt);
				}
				if (destFileUriString != null)
				{
					destFileUri = Uri.parse(destFileUriString);
					if (destFileUri != null)
					{
						destFile = new File(destFileUri.getPath());
					}
				}

				// Copy asset data to file:
				
				if (destFile != null)
				{
					try
					{
						AssetManager assetManager = getResources().getAssets();
						// openFd reads the asset directly from the APK; any IOException from
						// opening or copying is logged below, and the generated URI is still
						// returned.
						AssetFileDescriptor afd = assetManager.openFd(assetPath);
						
						// The scan broadcast after the copy lets the MediaStore index the new
						// file, and setAsWallpaper looks up that index next.
						copyAssetToFile(afd, destFile);
						
						// Notify gallery:
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destFileUri));
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return destFileUri;
	}
	
	private static String uniqueFileUri(String targetDirPath, String baseName, String extension)
	{
		// Build a unique output file name:
		
		String filenameBase = baseName;
		String ext = extension; // i.e. ".jpg"
		int i = 0;
		String filenameAttempt = filenameBase + ext;
		File outFile = new File(targetDirPath, filenameAttempt);
		while (outFile.exists())
		{
			i++;
			filenameAttempt = filenameBase + i + ext;
			outFile = new File(targetDirPath, filenameAttempt);
		}
		
		return "file://" + targetDirPath + File.separator + filenameAttempt;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected int getDetailOverridesResId()
	{
		// Swaps each of the two unpinned detail styles for its pinned counterpart; any other style
		// from the base class passes through unchanged.
		int resId = super.getDetailOverridesResId();

		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}                  
		else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
		{
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		
		return resId;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * If the permission is already granted, the current page becomes the wallpaper at once.
	 * Otherwise the method either shows a rationale dialog whose OK button requests the
	 * permission, or requests it directly. The answer arrives in onRequestPermissionsResult under
	 * code 2, which calls setAsWallpaper; Cancel ends the flow.
	 */
	private void requestWritePermissionAndSet()
	{
			permissionRequestCode = 2;
			// ask for permission (prompt appears if appropriate)
			if (ContextCompat.checkSelfPermission(Gallery176538.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery176538.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					String s = getString(R.string.file_save_permission_request);
					
					DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the field set above, which equals the code 2 that
									// onRequestPermissionsResult handles.
									ActivityCompat.requestPermissions(Gallery176538.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									break;
							}
						}
					};
					
					new AlertDialog.Builder(Gallery176538.this)
						.setMessage(s)
						.setPositiveButton(android.R.string.ok, buttonListener)
						.setNegativeButton(android.R.string.cancel, buttonListener)
						.create()
						.show();
				}
				else
				{
					// No explanation needed, we can request the permission.
					
					ActivityCompat.requestPermissions(Gallery176538.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
				}
			}
			else
			{
				// The current page is read at this moment, so a swipe while a dialog is open
				// changes which photo is used.
				setAsWallpaper(pager.getCurrentItem());
			}
	}
	
	@Override
	public final void onPageScrollStateChanged(int state)
	{
		
	}

	@Override
	public final void onPageScrolled(int page, float distance, int distancePixels)
	{
		// During a swipe both the page being left and the next one are partly visible, so both get
		// the current caption state without animation. On the last page, page + 1 falls outside
		// the range check in setFragmentCaptions and is ignored.
		setFragmentCaptions(page, captionsShown, false);
		setFragmentCaptions(page + 1, captionsShown, false);
	}
	
	@Override
	public final void onPageSelected(int position)
	{
		pager.activeView = null;
		
		setFragmentCaptions(position, captionsShown, false);
	}
	
	/**
	 * Pages outside 0 to getCount()-1 are ignored. instantiateItem returns the fragment the pager
	 * already holds or creates a new one, and in both cases records it in fragmentsByPosition.
	 */
	private void setFragmentCaptions(int page, boolean show, boolean animate)
	{
		if ((page >= 0) && (page < pagerAdapter.getCount()))
		{
			// Returns the already created fragment for the page, or creates it:
			PhotoViewerFragment photoFragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, page);
			if (photoFragment != null)
			{
				// Display (or hide) the caption of the page:
				photoFragment.setCaptionsVisible(show, animate);
			}
		}
	}
	
	/**
	 * Copy asset to file with parameterized file path.
	 * 
	 * @param afd asset file descriptor
	 * @param destFile file to receive copied asset
	 * @throws java.io.IOException when something fails 
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File destFile) throws IOException
	{
		BufferedInputStream bufferedStream = null;
		BufferedOutputStream destStream = null;
		try
		{
			// Copies in 8 KB chunks until read returns -1, writing only the c bytes actually read,
			// since the last chunk is usually short. Failures are logged and rethrown; closing the
			// buffered output stream in finally also flushes its last bytes.
			byte[] buf = new byte[8192];
			
			bufferedStream = new BufferedInputStream(afd.createInputStream());
			
			destStream = new BufferedOutputStream(new FileOutputStream(destFile));
			for (int c; (c = bufferedStream.read(buf)) != -1;)
			{
				destStream.write(buf, 0, c);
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
				if (bufferedStream != null)
				{
					bufferedStream.close();
				}
				if (destStream != null)
				{
					destStream.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	private Intent createShareIntent(int index)
	{
		Intent shareIntent = null;
		
		Uri contentUri;
		
		if (shareAllowed)
		{
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			
			String assetPath = getPhotoAssetPath(index);
			if (assetPath != "")
			{
				contentUri = Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath);
				
				shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
			}
			else // the image path is empty
			{
				shareIntent = null;
			}
		}
		
		if (shareIntent != null)
		{
			shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
		}
		
		return shareIntent;
	}
	
	/**
	 * Maps a page index to its relative asset path by prefixing the gallery's asset folder; an
	 * index out of range or an empty array entry gives "".
	 */
	private String getPhotoAssetPath(int index)
	{
		String uriString = "";
		
		String [] photoFilesArray = getResources().getStringArray(R.array.Gallery176538_photo_files);

		if ((index >= 0) && (index < photoFilesArray.length))
		{
			if (photoFilesArray[index] != "")
			{
				uriString = "Gallery176538/gallery_736234_498785_176538/" + photoFilesArray[index];
			}
		}
		
		return uriString;
	}
	
	/**
	 * Does nothing unless wallpaperAllowed. The direct route streams the asset into
	 * WallpaperManager. The chooser route exports a copy, resolves its MediaStore content URI and
	 * starts an ATTACH_DATA chooser, falling back to WallpaperHelper or to the direct route when
	 * no activity can handle it.
	 */
	private void setAsWallpaper(int index)
	{
		if (wallpaperAllowed)
		{
			boolean unsupported = false;
			
			// The direct route is chosen only on devices below API 9 where
			// WallpaperHelper.useChooser() is false; on API 9 and later the chooser route is
			// always taken.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				unsupported = false;
			}
			else if (WallpaperHelper.useChooser())
			{
				unsupported = false;
			}
			else // the "set as" chooser can't be used
			{
				unsupported = true;
			}
			
			if (unsupported) // set the wallpaper directly from the asset
			{
				String assetPath = getPhotoAssetPath(index);
				if (assetPath != "")
				{
					try
					{
						// Raised before setStream so that the WALLPAPER_CHANGED broadcast this
						// triggers finds it set; the IOException branch clears it again.
						wallpaperPending = true;
						InputStream inputStream = getResources().getAssets().open(assetPath);
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						wallpaperManager.setStream(inputStream);
						
						getActivityTitleForAnalytics();
					}
					catch (IOException e)
					{
						wallpaperPending = false;
						
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (wallpaperAllowed) // offer the exported file through the "set as" chooser
			{
				String assetPath = getPhotoAssetPath(index);
				if (assetPath != "")
				{
					// wallpaperAllowed is true inside this branch, so the export uses the
					// "wallpaper" base name.
					Uri exportedFileUri = exportPhotoToStorage(index, wallpaperAllowed);
					File wallpaperFile = new File(exportedFileUri.getPath());
					String wallpaperFilePath = wallpaperFile.getAbsolutePath();
					// Look up (or insert) the MediaStore content URI for the exported file:
					
					Uri contentUri = null;
					// Finds the MediaStore row whose DATA column equals the exported path, so the
					// chooser gets a content URI rather than a file URI.
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] {wallpaperFilePath}, null);
					if (cursor != null && cursor.moveToFirst()) 
					{
					    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					    contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					}
					else if (wallpaperFile.exists())
					{
					    // The scan request sent by the export runs asynchronously and may not have
					    // indexed the file yet, so a row holding just the path is inserted to
					    // obtain a content URI.
					    ContentValues values = new ContentValues();
					    values.put(MediaStore.Images.Media.DATA, wallpaperFilePath);
					    contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null)
					{
						cursor.close();
					}
					
					if (contentUri != null)
					{
						// Read and write grants let the receiving app open the content URI;
						// NEW_TASK on the chooser starts it in its own task.
						Intent setAsIntent = new Intent("android.intent.action.ATTACH_DATA");
						setAsIntent.setDataAndType(contentUri, "image/*");
						setAsIntent.putExtra("mimeType", "image/*");
						setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						
						Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    
					    getActivityTitleForAnalytics();
						try 
						{
						    startActivity(chooserIntent);
						}
						catch (ActivityNotFoundException e)
						{
							// Reached when no activity accepts the chooser; a helper fallback is
							// tried first if one exists.
							if (WallpaperHelper.hasFallback())
							{
								WallpaperHelper.openFallback(this);
							}
							else // set the wallpaper directly from the asset
							{
								// Repeats the direct route, with the same pending flag, stream and
								// failure toast as above.
								unsupported = true;
						
								try
								{
									if (unsupported)
									{
										if (assetPath != "")
										{
											try
											{
												wallpaperPending = true;
												InputStream inputStream = getResources().getAssets().open(assetPath);
												WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
												wallpaperManager.setStream(inputStream);
												
												getActivityTitleForAnalytics();
											}
											catch (IOException e2)
											{
												wallpaperPending = false;
												
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
								catch (NullPointerException npe)
								{
									
								}
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery176538_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}
	
	/**
	 * Runs for every WALLPAPER_CHANGED broadcast while registered, but only toasts and clears the
	 * flag when this activity set wallpaperPending.
	 */
	private final class WallpaperChangedReceiver extends BroadcastReceiver 
	{
	    @Override
	    public final void onReceive(Context context, Intent intent) 
	    {
	        if (wallpaperPending)
	        {
		        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
	        }
	    }
	}
	
    /**
     * Keeps weak references to created fragments by position so the captions handler can reach
     * live pages without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
    	/**
    	 * Entries are cleared but never removed, so a lookup may return null or a reference whose
    	 * get() is null, and callers must check both.
    	 */
    	Map<Integer, WeakReference<Fragment>> fragmentsByPosition = new HashMap<Integer, WeakReference<Fragment>>();
    	
        public PhotoPagerAdapter(FragmentManager fm) 
        {
            super(fm);
        }
        
        @Override 
        public final Object instantiateItem(final ViewGroup container, final int position)
        {
            // The superclass returns the fragment it already holds for this position or builds one
            // through getItem; the old reference is cleared before the new one is stored.
            final Object o = super.instantiateItem(container, position);
            if (o != null)
            {
            	final PhotoViewerFragment fragment = (PhotoViewerFragment)o;

            	// Get the weak reference of the fragment at this position:
            	WeakReference<Fragment> weakReference = fragmentsByPosition.get(position);
            	if (weakReference != null)
            	{
            		weakReference.clear();
            	}
            	
            	// Create a weak reference of the fragment at this position:
            	fragmentsByPosition.put(position, new WeakReference<Fragment>(fragment));
            }
            return o;
        }
 
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) 
        {
            // After the superclass removes the fragment, its reference is cleared so the captions
            // loop skips this position until it is instantiated again.
            super.destroyItem(container, position, object);
            
            // Retrieve the weak reference of the fragment at the specified index:
            final WeakReference<Fragment> weakReference = fragmentsByPosition.get(position);
            
            if (weakReference != null)
            {
            	// deliberately clear the reference 
                weakReference.clear();
            }
        }
        
        @Override 
        public final int getCount()
        { 
        	// Reads the resource on each call, so the page count always equals the number of photo
        	// files; the title and caption arrays are indexed by the same position and must be at
        	// least as long.
        	String[] photoFiles = getResources().getStringArray(R.array.Gallery176538_photo_files);

        	return photoFiles.length;
        }

        @Override 
        public final Fragment getItem(int position)
        {
        	Fragment fragment = null;

    		Resources resources = getResources(); 

    		if (resources != null)
    		{
        		String[] photoFiles = resources.getStringArray(R.array.Gallery176538_photo_files);
        		String[] photoTitles = resources.getStringArray(R.array.Gallery176538_photo_titles);
        		String[] photoCaptions = resources.getStringArray(R.array.Gallery176538_photo_captions);
        		
        		if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null))
        		{
        			// Builds the same asset path as getPhotoAssetPath and passes the current
        			// captionsShown, so a newly created page starts in the current caption state.
        			String uriString = "Gallery176538/gallery_736234_498785_176538/" + photoFiles[position];
        			fragment = PhotoViewerFragment.newInstance(uriString, photoTitles[position], photoCaptions[position], captionsShown, imageCache);
        		}
    		}
        	
        	return fragment;
        }
    }   
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Reads the key that onSaveInstanceState writes; a missing key means captions are
			// shown.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}
		
      	// Call through to super class:
        super.onRestoreInstanceState(savedInstanceState);
	}
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState)
	{
		// The key is added after the superclass has filled the bundle.
		super.onSaveInstanceState(saveInstanceState);
		
		if (saveInstanceState != null)
		{
			// save the current caption state:
			saveInstanceState.putBoolean("CaptionState", captionsShown);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared resolver with the "material" setting.
		return parentResolver.isParentReachable(this, "material");
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume()
	{
	    super.onResume();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause()
	{
	    super.onPause();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		// After the base class's delayed load, the content ad is placed into contentAdLayout.
		super.onDelayedAdLoad();
		
		// Set the ads to the ad layouts:
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Pairs with the single registerReceiver call in onCreate.
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each of the three handled items reports the event as consumed; every other item goes to
		// the superclass.
		boolean consumedEvent = false;
		
    	switch (item.getItemId())
    	{
	        case R.id.captions:
	        	{
	        		captionsShown = !captionsShown;

	        		// The visible page animates its change; the loop below updates the other live
	        		// pages without animation. Pages with no live fragment pick up the state later
	        		// through getItem or the page callbacks.
	        		int currentPos = pager.getCurrentItem();
	        		setFragmentCaptions(currentPos, captionsShown, true);
	        		
	        		// Toggle the visibility of all pages except the current one's:
	        		for(int i = 0; i < pagerAdapter.getCount(); i ++)
	        		{
	        			PhotoViewerFragment fragment = null;
	        			
	        	        WeakReference<Fragment> weakReference = pagerAdapter.fragmentsByPosition.get(i);
	
	                	if (weakReference != null)
	                	{
	                		fragment = (PhotoViewerFragment) weakReference.get();
	                	}

	        			if (i != currentPos)
	        			{
		        			// set the caption visibility on it:
		        			if (fragment != null)
		        			{
		        				fragment.setCaptionsVisible(captionsShown, false);
		        			}
	        			}
	        			else
	        			{
		        			// nothing to do for the current fragment as we already toggled
	        			}
	        		}
	        		
	        		consumedEvent = true;
	        	}
	        	break;
	
	        case R.id.set_as_wallpaper:
	        {
				// Goes through the permission check, which reads the current page itself.
				requestWritePermissionAndSet();
	        	
	    		consumedEvent = true;
	        }
	        break;

	        case R.id.share:
	        {
				Intent intent = createShareIntent(pager.getCurrentItem());
				if (intent != null)
				{
					startActivity(intent);
				}
				
	    		consumedEvent = true;
	        }
	        break;

	        default:
	        	consumedEvent = super.onOptionsItemSelected(item);
	        	break;
    	}
	
	    return consumedEvent;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// After inflating, items for disabled features are removed, and Share is added as an
		// action that always shows its icon.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null)
		{
			if (!captionsAvailable)
			{
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperAllowed)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		if (shareAllowed)
		{
			MenuItem item = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
		menu.setHeaderTitle(R.string.photo_context_menu_title);
	    
		if (wallpaperAllowed)
		{
			// The context items are distinguished by group id, 1 for wallpaper and 3 for share,
			// since both use item id 0; onContextItemSelected switches on the group.
			menu.add(/*groupId*/1, /*itemId*/0, /*order*/0, R.string.photo_context_menu_wallpaper);
		}
		if (shareAllowed)
		{
			menu.add(/*groupId*/3, /*itemId*/0, /*order*/0, R.string.photo_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Group 2 is consumed without action, and unknown groups go to the superclass.
		int currentPos = pager.getCurrentItem();
		if (currentPos != -1)
		{
			switch (item.getGroupId())
			{
				case 1:  // wallpaper
					{
						if (wallpaperAllowed)
						{
							requestWritePermissionAndSet();
						}
					}
					break;
				case 2:
					break;
				case 3:  // share
					{
						if (shareAllowed)
						{
							Intent intent = createShareIntent(currentPos);
							if (intent != null)
							{
								startActivity(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			
			return true;
		}
		else 
		{
			return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{ 
	    // The adapter needs imageCache and captionsShown, so both are set before setAdapter; the
	    // receiver is registered here once to pair with onDestroy.
	    super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery176538_activity_title);
	    
	    // Restore the caption state; captions are shown by default when available.
	    captionsShown = captionsAvailable;
	    if (savedInstanceState != null)
	    {
	    	captionsShown = savedInstanceState.getBoolean("CaptionState", true);
	    }
	    imageCache = ImageCache.getInstance(this);
	    
	    IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED"); 
		registerReceiver(wallpaperChangedReceiver, filter);
	    
	    // Setup the ViewPager
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
	    pager = findViewById(R.id.pager);
	    // The 16 dp gap between pages is converted to pixels for this screen, for example 32 px at
	    // density 2.0.
	    pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,  
	    		getResources().getDisplayMetrics()));
	    pager.setAdapter(pagerAdapter);
	    pager.setOnPageChangeListener(this);

	    if (hasIndexExtra)
	    {
        	Bundle extras = getIntent().getExtras();
        	
        	int position = -1;
        	
		    if (extras != null) 
		    {
	    		// A value of -1 means the extra is absent, and the pager keeps its first page; a
	    		// valid position is shown without a scroll animation.
	    		position = extras.getInt("index_position", -1);
		    }
        	
	    	if (position != -1)
	    	{
	    		pager.setCurrentItem(position, false);
	    	}
	    }
	    
	    // Fill in the ad layout:
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults)
	{
		// Only code 2 is handled. An empty grantResults, as when the request is interrupted,
		// leaves the wallpaper unset; other codes go to the superclass.
		switch (requestCode)
		{
			case 2:
				{
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						setAsWallpaper(pager.getCurrentItem());
					}
				}
				break;
	
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

}
