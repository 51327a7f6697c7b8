/*
 * Shows the photos of one gallery in a swipeable pager and lets the user toggle captions, share
 * the current photo or set it as the wallpaper. Photo file names come from a string-array resource
 * and are joined to a fixed asset folder; the adapter builds a PhotoViewerFragment for each page
 * and keeps weak references to live pages, so a caption toggle can reach every page already built.
 * Setting a wallpaper runs from a menu item through a storage-permission check to setAsWallpaper.
 * That method either streams the asset straight into WallpaperManager or exports it to the
 * Pictures folder and offers it to a "set as" chooser. The wallpaperPending flag is shared with a
 * receiver that shows a success toast when the system reports a wallpaper change.
 */
package com.bellanex.quotes.wallpapers;

import android.Manifest;
import android.annotation.TargetApi;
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the photos of this gallery in a pager and lets the user toggle captions,
 * share a photo or set it as the wallpaper.
 */
public class Gallery176482 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    
    /**
     * One shared instance for all activities of this class; it is used only by isParentReachable.
     */
    private static final ParentResolver parentResolver = new ParentResolver();

	/**
	 * Created in onCreate and read by the menu handlers and updateFragmentCaptions to find live
	 * pages.
	 */
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;

	/**
	 * Set in checkStoragePermission before the rationale dialog can be shown, because the dialog's
	 * OK listener reads it later.
	 */
	private int permissionRequestCode;
	
	int pendingPosition = -1;
	
	/**
	 * When true, onCreate opens the pager at the "index_position" intent extra, if one is given.
	 */
	private boolean indexExtraEnabled = false;	
	/**
	 * Fixed when the activity is constructed; it gates the context menu item, the options menu
	 * item and every path in setAsWallpaper.
	 */
	private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
	private boolean shareEnabled = true;
	/**
	 * Caption state used when there is no saved bundle; when false, the captions toggle is removed
	 * from the options menu.
	 */
	private boolean captionsDefault = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens only while the activity
	 * exists.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set to true just before a direct setStream call and back to false if the call throws or once
	 * the receiver has shown its toast, so the toast appears only for changes this activity
	 * started; the chooser path leaves it unchanged.
	 */
	private boolean wallpaperPending = false;
	
	/**
	 * Current caption state; it is passed to each new fragment, saved under "CaptionState" and
	 * flipped by the captions menu item.
	 */
	private boolean captionsVisible = captionsDefault;
	/**
	 * Handed to every PhotoViewerFragment created in getItem.
	 */
	private ImageCache imageCache = null;
	
	@Override
	public void onCreate(Bundle bundle) {		
		super.onCreate(bundle);
		
		// Set custom title
		setToolbarTitle(R.string.Gallery176482_activity_title);
		
		// Restore instance state
		captionsVisible = (bundle != null) ? bundle.getBoolean("CaptionState", true) : captionsDefault;

		// Initialize caption helper
		imageCache = ImageCache.getInstance(this);

		// Register a receiver for when a wallpaper is successfully set
		IntentFilter broadcastFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Any ACTION_WALLPAPER_CHANGED broadcast reaches the receiver, but it reacts only while
		// wallpaperPending is true.
		registerReceiver(wallpaperReceiver, broadcastFilter);

		// Init adapter and ViewPager
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// Converts a 16 dp gap between pages to pixels for the screen density; for example, a
		// density of 2.0 gives a 32 px margin.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		// The activity is the page listener, so scrolling and selecting pages keep their captions
		// in step with captionsVisible.
		pager.setOnPageChangeListener(this);
		
		// Check for an image index in the extras
		if (indexExtraEnabled) {
			int position = -1;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// A missing extra gives -1, which the next test treats as "no start position".
				position = extras.getInt("index_position", -1);
			}
			if (position != -1) {
				// Jumps to the page without the scroll animation.
				pager.setCurrentItem(position, false);
			}
		}
		
		// Grab the ad placeholder from the content layout, and initialize it.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
        
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Items are told apart by group id, since every item id here is 0: Menu.FIRST means
		// wallpaper and Menu.FIRST + 2 means share.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) menu.add(Menu.FIRST, 0, 0, R.string.photo_context_menu_wallpaper);
		if (shareEnabled) menu.add(Menu.FIRST + 2, 0, 0, R.string.photo_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The action always applies to the photo on screen, not to the view the menu was opened
		// on.
		int position = pager.getCurrentItem();
		if (position != -1) {
    			// Menu.FIRST + 1 is not added by onCreateContextMenu; it is consumed here without
    			// doing anything.
    			switch (item.getGroupId()) {
    			case Menu.FIRST:
    				// The wallpaper is not set here; it is set after the permission check passes.
    				if (wallpaperEnabled) checkStoragePermission();
    				return true;
    			case Menu.FIRST + 1:
    				return true;
    			case Menu.FIRST + 2:
    				if (shareEnabled) {
        				Intent shareIntent = createShareIntent(position);
        				if (shareIntent != null) startActivity(shareIntent);
    				}
    				return true;
    			}
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		
		// Items that are turned off are removed from the inflated menu, so onOptionsItemSelected
		// never sees them.
		if (menu != null) {
			if (!captionsDefault) menu.removeItem(R.id.captions);
			if (!wallpaperEnabled) menu.removeItem(R.id.set_as_wallpaper);
		}
		
		if (shareEnabled) {
    		// The share item is added in code with the R.id.share id, so the R.id.share case in
    		// onOptionsItemSelected handles it.
    		MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
    
    		if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
    		}
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.set_as_wallpaper:
	            checkStoragePermission();
	            return true;
	        case R.id.share:
	            Intent shareIntent = createShareIntent(pager.getCurrentItem());
	            if (shareIntent != null) startActivity(shareIntent);
	            return true;
	        case R.id.captions:
	            captionsVisible = !captionsVisible;
	            int position = pager.getCurrentItem();
	            // Only the page on screen animates its change (animate true). Pages held in
	            // fragmentRefs update at once, and pages created later pick up captionsVisible in
	            // getItem.
	            updateFragmentCaptions(position, captionsVisible, true);
	            // A position missing from fragmentRefs, or whose reference has been cleared, gives
	            // null and is skipped; the current position is skipped because it was already
	            // updated with animation.
	            for (int i = 0; i < pagerAdapter.getCount(); i++) {
	                Fragment found = null;
	                WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
	                if (ref != null) {
	                    found = ref.get();
	                }
	                PhotoViewerFragment fragment = (PhotoViewerFragment) found;
	                if (i != position && fragment != null) {
	                    fragment.setCaptionsVisible(captionsVisible, false);
	                }
	            }
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While dragging, both pages that can be partly visible get the current state; position +
		// 1 past the last page is filtered out by the range check in updateFragmentCaptions.
		updateFragmentCaptions(position, captionsVisible, false);
		updateFragmentCaptions(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		// Clears the pager's active view so it does not carry over from the previous page.
		pager.activeView = null;
		
		updateFragmentCaptions(position, captionsVisible, false);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		if (bundle != null) {
    			// This restores the same key as onCreate, with true as the default if the key is
    			// missing.
    			captionsVisible = bundle.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (bundle != null) {
		    // Saved so that rotation or process recreation keeps the caption toggle.
		    bundle.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads into the same content placeholder that onCreate uses.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate; leaving it out would leak the receiver.
		unregisterReceiver(wallpaperReceiver);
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
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176482_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Unpinned detail styles are swapped for their pinned counterparts; any other style id is
        // returned unchanged.
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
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
        // Asks the shared resolver with the "material" key whether a parent screen can be reached.
        return parentResolver.isParentReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
	
	/**
	 * Gets the internal path of the photo at the indicated position
	 * @param position The index of the photo
	 * @return The path of the photo
	 */
	private String getPhotoAssetPath(int position) {
		// Uses the same folder as getItem in the adapter, which writes it with a trailing slash
		// instead of adding one.
		final String BASE_PATH = "Gallery176482/gallery_736234_498785_176482";		
		String path = "";
		
		Resources res = getResources();
		String[] paths = res.getStringArray(R.array.Gallery176482_photo_files);
		
		// A position outside the array leaves path empty; for example, with three entries,
		// position 3 returns "" and callers skip their work. With entry "a.jpg" at position 0, the
		// result is BASE_PATH + "/a.jpg".
		if (position >= 0 && position < paths.length && paths[position] != "") {
			path = BASE_PATH + "/" + paths[position];
		}
		
		return path;
	}

	/**
	 * Creates a chooser Intent for sharing the photo at the indicated position
	 * @param position The index of the photo
	 * @return An Intent for sharing the photo, or null
	 */
	private Intent createShareIntent(int position) {
		// Returns null when sharing is off or the position has no photo, and callers start nothing
		// in those cases.
		if (!shareEnabled) return null;
		
		Intent shareIntent = null;
		
		if (shareEnabled) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
	
			String path = getPhotoAssetPath(position);
			if (path != "") {
				// The stream is a content URI made of the provider authority followed by the asset
				// path, so the receiving app reads the photo through that provider rather than
				// from a file.
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + path));
			} else {
				shareIntent = null;
			}
		}

		if (shareIntent != null) {
			// Wrapped in a chooser titled with share_using, so the user picks the target app each
			// time.
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		} else {
			return null;
		}
	}

	/**
	 * There are three outcomes: permission already granted sets the wallpaper at once; if a
	 * rationale is due, a dialog asks first; otherwise the system prompt is shown directly. Both
	 * prompts report back through onRequestPermissionsResult.
	 */
	private void checkStoragePermission() {
        // Request code 2 must match the literal passed to requestPermissions below and the case 2 in
        // onRequestPermissionsResult. Otherwise a granted result is not routed back to
        // setAsWallpaper.
        permissionRequestCode = 2;
        
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog, so nothing is requested and no
                                // wallpaper is set.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Gallery176482.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setNegativeButton(android.R.string.cancel, okListener)
                        .create();
                dialog.show();
    
            } else {
    
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // Uses the page on screen now, not a position captured earlier.
            setAsWallpaper(pager.getCurrentItem());
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty grantResults array, which the platform returns when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The position is read again when the result arrives, so a swipe made during
                    // the prompt changes which photo is used.
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void setAsWallpaper(int position) {	    
		/*
	     * Before Gingerbread (unless WallpaperHelper.useChooser() says so), the photo
	     * stream is set directly through the WallpaperManager. Otherwise the photo is exported to
	     * the Pictures folder and offered to a "set as" chooser.
	     */
		if (wallpaperEnabled) {
			// The direct path runs only on platforms older than Gingerbread and only when
			// WallpaperHelper.useChooser() returns false.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser()) {
				String path = getPhotoAssetPath(position);
				if (path != "") {
					try {
					    // The flag is set before setStream so that the change broadcast that
					    // follows finds it set and shows the success toast.
					    wallpaperPending = true;
						InputStream photo = getResources().getAssets().open(path);
						WallpaperManager.getInstance(this).setStream(photo);
						
						getActivityTitleForAnalytics();
					} catch (IOException e) {
					    wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else if (wallpaperEnabled) {
    			String path = getPhotoAssetPath(position);
    			if (path != "") {
    				
    				Uri wallpaperUri = exportPhotoToPictures(position, wallpaperEnabled);
    				File wallpaper = new File(wallpaperUri.getPath());
    				
    				// Look up the exported file in the media store, inserting it if it is not there yet
                    String filePath = wallpaper.getAbsolutePath(); // Absolute path of the exported photo
    				// The DATA column holds the file path, so this finds a media-store row for the
    				// exported file if one exists.
    				Cursor cursor = getContentResolver().query(
    				        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    				        new String[] { MediaStore.Images.Media._ID },
    				        MediaStore.Images.Media.DATA + "=? ",
    				        new String[] { filePath }, null);
    				
    				Uri photoUri = null;
    				if (cursor != null && cursor.moveToFirst()) {
    				    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
    				    // The row id is appended to the images URI; for example, id 42 gives
    				    // EXTERNAL_CONTENT_URI/42.
    				    photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    				} else if (wallpaper.exists()) {
    				    ContentValues values = new ContentValues();
    				    values.put(MediaStore.Images.Media.DATA, filePath);
    				    photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    				}
    				// The cursor is closed whichever branch ran, including when no row matched.
    				if (cursor != null) {
    				    cursor.close();
    				}
    
    				if (photoUri != null) {
                        /*
    					 * Offer the photo to a "set as" chooser. If no activity can handle it, fall
    					 * back to the system wallpaper chooser, or to setting the stream directly.
    					 */
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(photoUri, "image/*");
                        // The MIME type is sent as an extra as well as in the data type, for
                        // handlers that read it from the extras.
                        intent.putExtra("mimeType", "image/*");
                        // The permission flags let the chosen app read and write the media-store
                        // entry.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        
    				    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
    					// NEW_TASK makes the chosen app start in its own task.
    					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					
                        getActivityTitleForAnalytics();
    					
    					try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException e) {
                            // When no app can handle the chooser, WallpaperHelper's fallback is
                            // preferred; the stream is set directly only when it has none.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(this);
                            } else {
                                try {
                                    if (path != "") {
                                        try {
                                            wallpaperPending = true;
                                            // This is the same direct path as before Gingerbread,
                                            // with the same pending-flag handling around
                                            // setStream.
                                            InputStream photo = getResources().getAssets().open(path);
                                            WallpaperManager.getInstance(this).setStream(photo);

                                            getActivityTitleForAnalytics();
                                        } catch (IOException ex) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ne) {
                                }
                            }
                        }
    				}
    			}
			}
		}		
	}
	
	/**
	 * A {@link BroadcastReceiver} that is able to tell whether an attempt to set the wallpaper
	 * has succeeded, by looking for the {@link Intent#ACTION_WALLPAPER_CHANGED} event.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, since the receiver was registered without a handler;
            // changes made by other sources while no request is pending are ignored.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared so that a later, unrelated wallpaper change does not show the toast
                // again.
                wallpaperPending = false;
            }
        }
	}
	
	/**
	 * A FragmentStatePagerAdapter for selecting and displaying the various photos in the app
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

	    /**
	     * Maps a page position to its live fragment; weak references keep this map from holding
	     * destroyed fragments in memory.
	     */
	    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
	    
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * The map entry is cleared but not removed, so readers get null from it until the page is
		 * built again.
		 */
		@Override public final void destroyItem(ViewGroup container, int position, Object object) {
		    super.destroyItem(container, position, object);
		    WeakReference<Fragment> ref = fragmentRefs.get(position);
		    if (ref != null) {
		        ref.clear();
		    }
		}
		
		/**
		 * The count is read from the resource array on each call; it is the same array
		 * getPhotoAssetPath indexes.
		 */
		@Override public final int getCount() {
			Resources res = getResources();
			String[] photos = res.getStringArray(R.array.Gallery176482_photo_files);
			return photos.length;
		}

		/**
		 * Photos, titles and captions are parallel arrays read at the same position, so titles and
		 * captions need at least as many entries as photos.
		 */
		@Override public final Fragment getItem(int position) {
		    final String BASE_PATH = "Gallery176482/gallery_736234_498785_176482/";		    
		    Resources res = getResources();
		    
		    if (res != null) {
		        String[] photos = res.getStringArray(R.array.Gallery176482_photo_files);
		        String[] titles = res.getStringArray(R.array.Gallery176482_photo_titles);
		        String[] captions = res.getStringArray(R.array.Gallery176482_photo_captions);

		        if (photos != null && titles != null && captions != null) {
		            // Each page starts with the caption state current at the time it is created,
		            // which is why later toggles only need to reach pages that already exist.
		            return PhotoViewerFragment.newInstance(BASE_PATH + photos[position], titles[position], captions[position], 
		                            captionsVisible, imageCache);
		        }
		    }
		    
			return null;
		}

		@Override public final Object instantiateItem(ViewGroup container, int position) {
		    // FragmentStatePagerAdapter returns the existing fragment for a page that is already
		    // built, so updateFragmentCaptions reaches the live page this way.
		    Object o = super.instantiateItem(container, position);
		    if (o != null ) {
		        PhotoViewerFragment f = (PhotoViewerFragment) o;
		        WeakReference<Fragment> ref = fragmentRefs.get(position);
		        // Any older reference for this position is cleared before the new fragment is
		        // recorded.
		        if (ref != null) ref.clear();
		        fragmentRefs.put(position, new WeakReference<Fragment>(f));
		    }
		    return o;
		}
		
	}


	private Uri exportPhotoToPictures(int position, boolean isWallpaper) {
	    String path = getPhotoAssetPath(position);

	    if (path != "") {
            File wallpaper = null;
            
            String fileUri = null;
            Uri assetUri = Uri.parse(path);
            
            if (assetUri != null) {
                File destinationDir = null;
                
                String fileTitle = assetUri.getLastPathSegment();
                // The extension keeps its dot; for example, "sunset.png" gives ".png".
                String fileExtension = fileTitle.substring(fileTitle.lastIndexOf("."));                
                if (isWallpaper) {
                    if (fileTitle == null || "".equals(fileTitle)) {
                        fileTitle = "wallpaper";
                        fileExtension = ".jpg";
                    } else {
                        // Wallpaper exports are renamed "wallpaper" with the asset's extension, so
                        // "sunset.png" becomes "wallpaper.png" before the uniqueness step.
                        fileExtension = fileTitle.substring(fileTitle.lastIndexOf("."));
                        fileTitle = "wallpaper";
                    }
                } else {
                    if (fileTitle == null || "".equals(fileTitle)) {
                        fileTitle = "image";
                        fileExtension = ".jpg";
                    }
                }
                
                // On Froyo and above, the public Pictures directory is used
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destinationDir= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
                } else {
                    destinationDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
                }
                
                if (!destinationDir.exists()) {
                    // Creates any missing parent folders; the return value is not checked.
                    destinationDir.mkdirs();
                }
                
                String dir = destinationDir.getAbsolutePath();
                if (dir != null) {
                    fileUri = uniqueFileUri(dir, fileTitle, fileExtension);
                }
                
                Uri uri = null;
                if (fileUri != null) {
                    uri = Uri.parse(fileUri);
                    if (uri != null) {
                        wallpaper = new File(uri.getPath());
                    }
                }
                
                if (wallpaper != null) {
                    try {
                        // openFd gives a descriptor over the packaged asset, and copyAssetToFile
                        // streams it into the new file.
                        AssetFileDescriptor fd = getResources().getAssets().openFd(path);
                        copyAssetToFile(fd, wallpaper);

                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        // The media-scan broadcast asks the system to index the new file so
                        // gallery apps can see it.
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                
                return uri;
            }
	    }
	    
	    return null;
	}

	/**
	 * Adds a counter until the name is free; for example, if wallpaper.png and wallpaper1.png both
	 * exist, the result ends in wallpaper2.png.
	 */
	private static String uniqueFileUri(String dirPath, String fileTitle, String fileExtension) {
        String fileName = fileTitle + fileExtension;
	    File f = new File(dirPath, fileName);
        int i = 0;
        while (f.exists()) {
            i++;
            fileName = fileTitle + i + fileExtension;
            f = new File(dirPath, fileName);
        }
        // Only a URI string is built here; the file itself is created later, when the asset is
        // copied.
        return "file://" + dirPath + File.separator + fileName;
	}

    private static void copyAssetToFile(AssetFileDescriptor assetFd, File destinationFile) throws IOException {
	    InputStream in = null;
	    OutputStream out = null;
	    
        try {
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            final int BUFFER_SIZE = 8192;
            final byte[] buffer = new byte[BUFFER_SIZE];
        
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destinationFile));
            
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException ie) {
            ie.printStackTrace();
            // The trace is printed and the exception is rethrown, so the caller still sees the
            // failure.
            throw ie;
        } finally {
            // Both streams are closed in finally whether or not the copy succeeded; a failed close
            // is also rethrown.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ie) {
                ie.printStackTrace();
                throw ie;
            }
        }
	}

    private void updateFragmentCaptions(int position, boolean captionsVisible, boolean animate) {
        // Positions outside 0 to count - 1 are ignored, which is what makes the position + 1 call
        // from onPageScrolled safe on the last page.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // This goes through the adapter so that an existing fragment is returned and recorded
            // in fragmentRefs.
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) { 
                fragment.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }
	
}
