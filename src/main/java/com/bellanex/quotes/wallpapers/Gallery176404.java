/*
 * Shows a fixed list of asset photos as swipeable full-screen pages, with menu actions to toggle
 * captions, share the current photo and set it as wallpaper. onCreate builds a PhotoPagerAdapter
 * whose fragments come from three parallel string arrays (files, titles, captions) and are tracked
 * per position through weak references, so a caption toggle can reach pages that already exist.
 * Setting a wallpaper starts in checkPermissionAndSet, which gets storage permission first if
 * needed and then calls setAsWallpaper. setAsWallpaper copies the asset into a public pictures
 * album with saveToGallery, finds or inserts its media store row and offers a "set as" chooser,
 * falling back to WallpaperManager. The wallpaperPending flag is shared with a receiver registered
 * in onCreate and unregistered in onDestroy, and it limits the success toast to wallpapers this
 * screen set directly.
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

public class Gallery176404 extends AndromoActivity implements
    ViewPager.OnPageChangeListener {
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;
  int selectedIndex = -1;
  /**
   * Request code for the storage permission request; checkPermissionAndSet sets it to 2, which
   * onRequestPermissionsResult matches in its case 2.
   */
  private int storageRequestCode;
  /**
   * Only when true does onCreate read the "index_position" extra and jump the pager to it; it
   * starts false.
   */
  private boolean hasStartIndex = false;
  /**
   * Fixed when the activity is constructed; it gates the wallpaper menu items, the context menu
   * entry and setAsWallpaper itself.
   */
  private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
  private boolean shareEnabled = true;
  /**
   * Caption state used when there is no saved state; when false, onCreateOptionsMenu also removes
   * the captions toggle.
   */
  private boolean captionsDefault = true;
  private final static ParentResolver parentResolver = new ParentResolver();
  /**
   * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
   * activity.
   */
  private final BroadcastReceiver wallpaperReceiver = new Gallery176404.WallpaperSetReceiver();
  /**
   * Set true just before WallpaperManager.setStream and cleared either by the IOException handler
   * or by the receiver once it shows the success toast.
   */
  private boolean wallpaperPending = false;
  /**
   * Current caption state; it is saved under "CaptionState", passed to each new fragment by
   * getItem and flipped by the captions menu item.
   */
  private boolean captionsVisible = captionsDefault;
  /**
   * Obtained in onCreate and handed to every fragment that getItem creates, so all pages share one
   * cache.
   */
  private ImageCache imageCache = null;

  /**
   * Saves a photo to gallery.
   * 
   * @param photoIndex Photo index to get photo path from.
   * @return {@link Uri} to photo file.
   */
  private Uri saveToGallery(final int photoIndex, final boolean wallpaper) {
    // Assume that photo path is an asset path
    String photoPath = getPhotoPath(photoIndex);
    // getPhotoPath returns "" for an index out of range or a blank array entry, and then nothing
    // is saved.
    if (photoPath == "") {
      return null;
    }

    Uri photoFileUri = Uri.parse(photoPath);
    if (photoFileUri == null) {
      return null;
    }

    // The extension runs from the last dot of the last path segment, e.g. ".../sunset.png" gives
    // "sunset.png" and ".png".
    String photoFileName = photoFileUri.getLastPathSegment();
    String photoTempFileExtension = photoFileName.substring(photoFileName.lastIndexOf("."));

    String saveFilePrefix = "image";
    String saveFileExtension = ".jpg";

    // Create file name and extension based on internal photo file name (except for wallpapers)
    if (wallpaper) {
      // Use default prefix and extension for wallpapers
      saveFilePrefix = "wallpaper";
      if (photoFileName == null || "".equals(photoFileName)) {
        saveFileExtension = ".jpg";
      } else {
        saveFileExtension = photoFileName.substring(photoFileName.lastIndexOf("."));
      }
    } else {
      // Use photo file's default prefix and extension
      if (photoFileName != null && !"".equals(photoFileName)) {
        saveFilePrefix = photoFileName;
        saveFileExtension = photoTempFileExtension;
      }
    }

    File albumFile;
    // On API 8 and above the public Pictures directory is used; older devices build the same
    // Pictures path under the external storage root by hand. Both add one album subfolder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      albumFile =
          new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
              File.separator + "Death Quotes Wallpapers");
    } else {
      albumFile =
          new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
              + File.separator + "Death Quotes Wallpapers");
    }

    // Creates the album folder, with any missing parents, on the first save.
    if (!albumFile.exists()) {
      albumFile.mkdirs();
    }
    String albumFilePath = albumFile.getAbsolutePath();

    // Create unique file name and path in album directory
    if (albumFilePath != null) {
      albumFilePath = uniqueFilePath(albumFilePath, saveFilePrefix, saveFileExtension);
    }
    Uri albumFileUri = null;
    File albumFileObject = null;
    if (albumFilePath != null) {
      albumFileUri = Uri.parse(albumFilePath);
      if (albumFileUri != null) {
        albumFileObject = new File(albumFileUri.getPath());
      }
    }

    if (albumFileObject != null) {
      try {
        // Copy asset to file
        copyAssetToFile(getResources().getAssets().openFd(photoPath), albumFileObject);

        // Let the media scanner know that a new file has been created
        Intent scanInt = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, albumFileUri);
        sendBroadcast(scanInt);
        return albumFileUri;
      } catch (IOException e) {
        // A failed copy is only logged; the method then falls through and still returns
        // albumFileUri, so callers cannot tell success from failure by the result.
        e.printStackTrace();
      }
    }
    return albumFileUri;
  }

  /**
   * Returns a unique file path.
   * 
   * @param folder The folder, full path.
   * @param preferredName The preferred name for the file.
   * @param extension The extension for the file, with a leading dot, e.g. ".jpg"
   * @return The unique file path, full path.
   */
  private static String uniqueFilePath(String folder, String preferredName, String extension) {
    int index = 0;
    String fileName = preferredName + extension;
    File candidate = new File(folder, fileName);
    while (candidate.exists()) {
      index++;
      fileName = preferredName + index + extension;
      candidate = new File(folder, fileName);
    }
    return "file://" + folder + File.separator + fileName;
  }

  /**
   * Sets the current page as wallpaper at once if storage permission is held; otherwise asks for
   * it, and the grant comes back through onRequestPermissionsResult, which then calls
   * setAsWallpaper.
   */
  private void checkPermissionAndSet() {
    // First check if we have storage permission
    storageRequestCode = 2;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the user has already denied once, an explanation dialog comes first; both buttons
      // share one listener and only the positive one sends the request, so Cancel ends the flow.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Display a dialog with an explanation and a button to trigger the request
        String label = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  ActivityCompat.requestPermissions(Gallery176404.this,
                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      storageRequestCode);
                }
              }
            };
        new AlertDialog.Builder(this).setMessage(label)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .create().show();
      } else {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.
            WRITE_EXTERNAL_STORAGE}, storageRequestCode);
      }
    } else {
      setAsWallpaper(pager.getCurrentItem());
    }
  }

  /**
   * instantiateItem returns the fragment that already exists for a position or creates one through
   * getItem; the bounds check drops positions such as position + 1 on the last page.
   */
  private void updateFragmentCaptions(int position, boolean captionsVisible,
      boolean withAnimation) {
    if (position >= 0 && position < pagerAdapter.getCount()) {
      PhotoViewerFragment fragment =
          (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
      if (fragment != null) {
        fragment.setCaptionsVisible(captionsVisible, withAnimation);
      }
    }
  }

  /**
   * Copy asset file to a real file in external storage.
   * 
   * @param src Source asset file descriptor
   * @param dst Destination file
   * @throws IOException
   */
  private static void copyAssetToFile(AssetFileDescriptor src, File dst) throws IOException {
    // Streams the asset in 8 KB chunks and closes both streams in finally; IOExceptions are logged
    // and rethrown to the caller.
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new BufferedInputStream(src.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(dst));

      int b;
      // Read 8K at a time
      byte[] buf = new byte[8192];
      // read returns how many bytes it actually filled, so writing b bytes rather than buf.length
      // keeps the last partial chunk exact.
      while ((b = in.read(buf)) != -1) {
        out.write(buf, 0, b);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }

  }

  /**
   * Returns a chooser around an ACTION_SEND intent, or null when sharing is off or the index has
   * no photo path; callers start it only when it is non-null.
   */
  private Intent createShareIntent(int photoIndex) {
    Intent intent = null;
    if (shareEnabled) {
      if (shareEnabled) {
        intent = new Intent(Intent.ACTION_SEND);
        // The MIME type is image/jpeg whatever the asset's extension.
        intent.setType("image/jpeg");
        String photoPath = getPhotoPath(photoIndex);
        if (photoPath != "") {
          // Use content provider to share asset files
          intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath));
        } else {
          intent = null;
        }
      }
    }
    if (intent != null) {
      return Intent.createChooser(intent, getString(R.string.share_using));
    }
    return null;
  }

  /**
   * Maps a pager index to its path relative to the assets root by prefixing the gallery folder, or
   * returns "" when the index is out of range or the entry is blank.
   */
  private String getPhotoPath(int photoIndex) {
    String[] photos = getResources().getStringArray(R.array.Gallery176404_photo_files);
    if (photoIndex >= 0 && photoIndex < photos.length && photos[photoIndex] != "") {
      return "Gallery176404/gallery_736234_498785_176404/" + photos[photoIndex];
    } else {
      return "";
    }
  }

  /**
   * Takes one of two paths: a "set as" chooser over a gallery copy of the photo, or a direct
   * WallpaperManager.setStream from the asset. The chooser path also falls back to setStream when
   * no activity can handle the chooser and WallpaperHelper has no fallback.
   */
  private void setAsWallpaper(int photoIndex) {
    if (!wallpaperEnabled) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
      if (wallpaperEnabled) {
        String photoPath = getPhotoPath(photoIndex);
        if (photoPath != "") {
          // wallpaperEnabled is true at this point, so the copy gets the "wallpaper" name.
          Uri fileUri = saveToGallery(photoIndex, wallpaperEnabled);
          File albumFile = new File(fileUri.getPath());

          String path = albumFile.getAbsolutePath();
          Uri uri = null;
          // Looks up the saved file's media store row by its path so an existing id is reused;
          // only when there is none and the file exists is a new row inserted.
          Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
              new String[] {path}, null);
          if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
          } else if (albumFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          }
          if (cursor != null) {
            cursor.close();
          }

          if (uri != null) {
            // ACTION_ATTACH_DATA brings up the system "set as" targets; the grant flags let the
            // chosen app open the media store URI.
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Intent chooserIntent = Intent.createChooser(intent,
                getString(R.string.set_as_chooser_title));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivityTitleForAnalytics();
            try {
              startActivity(chooserIntent);
            } catch (ActivityNotFoundException e) {
              // Reached when no app can handle the chooser: WallpaperHelper's fallback is tried
              // first, otherwise the asset is streamed straight to WallpaperManager.
              if (WallpaperHelper.hasFallback()) {
                WallpaperHelper.openFallback(this);
              } else {
                try {
                  if (photoPath != "") {
                    try {
                      // The flag is set before setStream so that the ACTION_WALLPAPER_CHANGED
                      // broadcast that follows triggers the success toast.
                      wallpaperPending = true;
                      InputStream is = getResources().getAssets().open(photoPath);
                      WallpaperManager wm = WallpaperManager.getInstance(this);
                      wm.setStream(is);
                      getActivityTitleForAnalytics();
                    } catch (IOException ex) {
                      wallpaperPending = false;
                      Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                  }
                } catch (NullPointerException npe) {
                  // Ignored, the wallpaper is simply not set
                }
              }
            }
          }
        }
      }
    } else {
      // Devices that take neither chooser condition set the wallpaper straight from the asset
      // stream, with the same pending-flag handling as the fallback above.
      String photoPath = getPhotoPath(photoIndex);
      if (photoPath != "") {
        try {
          wallpaperPending = true;
          InputStream is = getResources().getAssets().open(photoPath);
          WallpaperManager wm = WallpaperManager.getInstance(this);
          wm.setStream(is);
          getActivityTitleForAnalytics();
        } catch (IOException e) {
          wallpaperPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery176404_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  /**
   * Maps the two unpinned detail styles to their pinned counterparts and returns any other style
   * unchanged.
   */
  @Override
  protected int getDetailOverridesResId() {
    int superResId = super.getDetailOverridesResId();
    if (superResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (superResId == R.style.DetailOverrides_UnpinnedNoImage) {
      return R.style.DetailOverrides_PinnedNoImage;
    } else {
      return superResId;
    }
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

  /**
   * Dispatches on the group id given in onCreateContextMenu: 1 sets the wallpaper, 3 shares, and 2
   * is consumed without action. Items from other groups and a pager with no current item go to
   * super.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    int currentPosition = pager.getCurrentItem();
    if (currentPosition == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case 1:
        // Set as wallpaper
        if (wallpaperEnabled) {
          checkPermissionAndSet();
        }
        break;
      case 2:
        break;
      case 3:
        // Share
        if (shareEnabled) {
          Intent intent = createShareIntent(currentPosition);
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

  /**
   * Caption state is restored before the adapter is created, so the first fragments getItem builds
   * start with the right captions.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery176404_activity_title);
    if (savedInstanceState != null) {
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    } else {
      captionsVisible = captionsDefault;
    }

    // Initialize image cache
    imageCache = ImageCache.getInstance(this);

    // Register receiver notifying about wallpaper change
    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperReceiver, filter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    pager = findViewById(R.id.pager);
    // Converts 16 dp of page spacing to pixels, e.g. 32 px at a density of 2.0.
    pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        16, getResources().getDisplayMetrics()));
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);
    
    if (hasStartIndex) {
      Bundle extras = getIntent().getExtras();
      int index = -1;
      if (extras != null) {
        index = extras.getInt("index_position", -1);
      }
      if (index != -1) {
        pager.setCurrentItem(index, false);
      }
    }
    
    // Load the content ad
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    // Loads the content ad into the layout's ad container; onDelayedAdLoad repeats the same call.
    AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
  }

  /**
   * The group ids used here, 1 for wallpaper and 3 for share, are what onContextItemSelected
   * dispatches on.
   */
  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, View view,
      ContextMenu.ContextMenuInfo contextMenuInfo) {
    super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
    contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperEnabled) {
      contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (shareEnabled) {
      contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  /**
   * The captions and wallpaper items come from the inflated menu and are removed when disabled;
   * the share item is added in code and always shown in the app bar with its icon.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    if (menu != null) {
      if (!captionsDefault) {
        menu.removeItem(R.id.captions);
      }
      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    if (shareEnabled) {
      MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    return super.onCreateOptionsMenu(menu);
  }


  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    
    // Load the content ad
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate, so the receiver is not left registered after the
    // activity is gone.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.set_as_wallpaper:
        checkPermissionAndSet();
        return true;
      case R.id.captions:
        // The current page animates its change; the other pages reached through fragmentRefs
        // switch without animation, and any position whose reference was cleared or collected is
        // skipped.
        captionsVisible = !captionsVisible;
        int currentItem = pager.getCurrentItem();
        updateFragmentCaptions(currentItem, captionsVisible, true);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
          Fragment superFragment = null;
          WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
          if (reference != null) {
            superFragment = reference.get();
          }
          PhotoViewerFragment fragment = (PhotoViewerFragment) superFragment;
          if (i != currentItem && fragment != null) {
            fragment.setCaptionsVisible(captionsVisible, false);
          }
        }
        return true;
      case R.id.share:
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
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Keep the captions of the visible pages in sync while scrolling
    updateFragmentCaptions(position, captionsVisible, false);
    updateFragmentCaptions(position + 1, captionsVisible, false);
  }

  @Override
  public void onPageSelected(int position) {
    // Drop any pending restore for the newly selected page
    pager.activeView = null;

    updateFragmentCaptions(position, captionsVisible, false);
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      // Matches storageRequestCode; a denial or an empty result array does nothing.
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
      // Reads the same key and default as onCreate, before super restores the view state.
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
      // Stores the caption state under the key that onCreate and onRestoreInstanceState read back.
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
  protected void setContentView() {
    // The layout must contain the ids R.id.pager and R.id.contentAdLayout that onCreate looks up.
    setContentView(R.layout.photo_main);
  }

  /**
   * ACTION_WALLPAPER_CHANGED fires on any wallpaper change; checking wallpaperPending limits the
   * toast to changes this screen started, and clearing it gives one toast for each set.
   */
  private final class WallpaperSetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * The photo pager adapter.
   * 
   * @see FragmentStatePagerAdapter
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Weak references let the activity reach live fragments without keeping destroyed ones in
     * memory; entries stay in the map once cleared.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

    /**
     * Create a new photo pager adapter instance.
     * 
     * @param fragmentManager The fragment manager this adapter will use.
     */
    public PhotoPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // The map entry stays, but its reference is cleared, so onOptionsItemSelected sees null for
      // this position.
      super.destroyItem(container, position, object);
      WeakReference<Fragment> reference = this.fragmentRefs.get(position);
      if (reference != null) {
        reference.clear();
      }
    }

    @Override
    public int getCount() {
      // The page count comes from the files array alone; getItem indexes the titles and captions
      // arrays by the same position, so they need at least as many entries.
      String[] photoFiles = getResources().getStringArray(R.array.Gallery176404_photo_files);
      return photoFiles.length;
    }

    @Override
    public Fragment getItem(int position) {
      Resources res = getResources();
      if (res != null) {
        String[] photoFiles = res.getStringArray(R.array.Gallery176404_photo_files);
        String[] photoTitles = res.getStringArray(R.array.Gallery176404_photo_titles);
        String[] photoCaptions = res.getStringArray(R.array.Gallery176404_photo_captions);
        if (photoFiles != null && photoTitles != null && photoCaptions != null) {
          return PhotoViewerFragment.newInstance("Gallery176404/gallery_736234_498785_176404/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
        }
      }
      return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // super returns the fragment that already exists for this position or one made by getItem;
      // any older reference is cleared and replaced by one to this fragment.
      Object item = super.instantiateItem(container, position);
      if (item != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment) item;
        WeakReference<Fragment> reference = this.fragmentRefs.get(position);
        if (reference != null) {
          reference.clear();
        }
        this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
      }
      return item;
    }
  }
}
