/*
 * Shows the photos bundled as app assets in a swipeable pager, one PhotoViewerFragment per entry
 * of a string-array resource, and lets the user share a photo, set it as wallpaper, or toggle
 * captions. Setting a wallpaper first checks the storage permission, then copies the asset into a
 * public Pictures album. It registers the copy with the media store and opens a "set as" chooser,
 * falling back to streaming the asset into WallpaperManager. Caption visibility is one activity
 * flag that is pushed to live fragments and saved under "CaptionState". A wallpaper-changed
 * receiver lives from onCreate to onDestroy and shows a success toast only after this screen
 * itself set a wallpaper.
 */
package com.bellanex.quotes.wallpapers;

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
import android.os.Bundle;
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

/**
 * The activity is also the pager's page-change listener, which it uses to keep caption visibility
 * in step on the pages being shown.
 */
public class Gallery176487 extends AndromoActivity implements ViewPager.OnPageChangeListener {

  /**
   * Shared by all instances and used only by isParentReachable with the "material" key.
   */
  private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

  int selectedIndex = -1;

  /**
   * Both are assigned in onCreate. The menu, permission and page callbacks dereference them, so
   * they assume onCreate has run.
   */
  PhotoViewPager photoPager;
  PhotoPagerAdapter pagerAdapter;

  /**
   * Starts false. onCreate reads the "index_position" start page from the launch intent only when
   * this is true.
   */
  private boolean hasIndexExtra = false;
  /**
   * Evaluated once when the activity is constructed. It gates the wallpaper menu entries and every
   * wallpaper path in applyWallpaperAt.
   */
  private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
  private boolean shareEnabled = true;
  private boolean captionsDefault = true;

  /**
   * Replaced from saved state in onCreate and onRestoreInstanceState. getItem copies it into each
   * new fragment, and the captions menu item flips it.
   */
  private boolean captionsShown = captionsDefault;

  private ImageCache imageCache = null;

  /**
   * Set to 2 before a permission request. onRequestPermissionsResult reacts only to request code
   * 2.
   */
  private int permissionRequestCode;

  /**
   * Set to true just before a direct WallpaperManager set. It is cleared on IOException, or by
   * WallpaperSetReceiver after the success toast, so wallpaper changes made elsewhere produce no
   * toast.
   */
  private boolean wallpaperPending = false;

  private Uri saveWallpaperFile(int itemIndex,
      boolean isForWallpaper) {

    Uri sourceUri = null;
    File destFile = null;
    Uri destUri = null;

    String photoPath = getPhotoAssetPath(itemIndex);
    if (photoPath != "") {
      sourceUri = Uri.parse(photoPath);
      if (sourceUri != null) {
        String lastPathSegment = sourceUri.getLastPathSegment();
        // Takes the extension from the last dot, dot included, so "sunset.png" gives ".png".
        String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
        String baseName = "image";
        // For a wallpaper the base name is fixed, so asset "x/sunset.png" is saved as
        // "wallpaper.png", then "wallpaper1.png" on the next save.
        if (isForWallpaper) {
          baseName = "wallpaper";
          if ((lastPathSegment == null) || "".equals(lastPathSegment)) {
            extension = ".jpg";
          } else {
            extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
          }
        } else {
          if ((lastPathSegment == null) || "".equals(lastPathSegment)) {
            extension = ".jpg";
          } else {
            baseName = lastPathSegment;
          }
        }

        // On API 8 and later the platform's public Pictures directory is used. Earlier releases
        // build the same path by hand under the external storage root.
        File picturesDir = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
          picturesDir =
              new File(
                  android.os.Environment
                      .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                  File.separator + "Death Quotes Wallpapers");
        } else {
          picturesDir =
              new File(android.os.Environment.getExternalStorageDirectory() + File.separator
                  + android.os.Environment.DIRECTORY_PICTURES + File.separator
                  + "Death Quotes Wallpapers");
        }

        // Creates the album folder and any missing parent folders on the first save.
        if (!picturesDir.exists()) {
          picturesDir.mkdirs();
        }
        String folderPath = picturesDir.getAbsolutePath();
        String filePath = null;
        if (folderPath != null) {
          filePath = uniqueFilePath(folderPath, baseName, extension);
        }

        if (filePath != null) {
          destUri = Uri.parse(filePath);
          if (destUri != null) {
            destFile = new File(destUri.getPath());
          }
        }

        if (destFile != null) {
          try {
            // openFd works only for assets stored uncompressed in the package. Otherwise it throws
            // FileNotFoundException, an IOException, which lands in the catch below.
            AssetFileDescriptor sourceFd = getResources().getAssets().openFd(getPhotoAssetPath(itemIndex));
            copyAssetToFile(sourceFd, destFile);
            // The scan lets gallery apps see the new file and can give it a media-store row, which
            // applyWallpaperAt looks up.
            Intent scanIntent =
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri);
            this.sendBroadcast(scanIntent);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return destUri;
  }

  /**
   * Probes baseName plus extension first, then appends 1, 2, and so on until no file exists. With
   * wallpaper.jpg and wallpaper1.jpg present, it returns the path for wallpaper2.jpg.
   */
  private static String uniqueFilePath(String folderPath, String baseName, String extension) {

    int count = 0;

    String fileName = baseName + extension;
    File f = new File(folderPath, fileName);
    while (f.exists()) {
      count++;
      fileName = baseName + count + extension;
      f = new File(folderPath, fileName);
    }

    return "file://" + folderPath + File.separator + fileName;
  }

  /**
   * If WRITE_EXTERNAL_STORAGE is already granted, sets the current page as wallpaper at once.
   * Otherwise it requests the permission, first showing a rationale dialog when the system asks
   * for one. The grant comes back through onRequestPermissionsResult, which calls
   * applyWallpaperAt.
   */
  private void checkPermissionThenSet() {
    permissionRequestCode = 2;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            // Only OK starts the request. Cancel falls to default and leaves the wallpaper
            // unchanged.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Gallery176487.this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, permissionRequestCode);
                break;
              default:
                break;
            }
          }
        };

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).create().show();
      } else {
        ActivityCompat.requestPermissions(this, new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 2);
      }
    } else {
      applyWallpaperAt(photoPager.getCurrentItem());
    }
  }

  /**
   * instantiateItem returns the adapter's existing fragment for that position, or creates one
   * through getItem. The range check stops onPageScrolled's index + 1 from reaching past the last
   * page.
   */
  private void updateFragmentCaptions(int fragmentIndex, boolean captionsShown,
      boolean animate) {
    if ((fragmentIndex >= 0) && (fragmentIndex < pagerAdapter.getCount())) {
      PhotoViewerFragment frag =
          (PhotoViewerFragment) pagerAdapter.instantiateItem(this.photoPager, fragmentIndex);
      if (frag != null) {
        frag.setCaptionsVisible(captionsShown, animate);
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Copies the asset through 8 KB buffered chunks until read returns -1. Both streams are closed
   * in finally, input before output, and any IOException is logged and rethrown to the caller.
   */
  private static void copyAssetToFile(AssetFileDescriptor sourceFd, File destFile)
      throws IOException {
    InputStream inStream = null;
    OutputStream outStream = null;
    try {
      byte[] buf = new byte[8192];
      inStream = new BufferedInputStream(sourceFd.createInputStream());
      outStream = new BufferedOutputStream(new FileOutputStream(destFile));
      int c;
      while ((c = inStream.read(buf)) != -1) {
        outStream.write(buf, 0, c);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (inStream != null) {
          inStream.close();
        }
        if (outStream != null) {
          outStream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  @Override
  public final void onPageScrollStateChanged(int state) {
  }

  /**
   * Fires repeatedly during a drag. It syncs both the page being left and the one sliding in,
   * without animation, so neither shows stale captions mid-swipe.
   */
  @Override
  public final void onPageScrolled(int index, float offset, int positionOffsetPixels) {
    updateFragmentCaptions(index, captionsShown, false);
    updateFragmentCaptions(index + 1, captionsShown, false);
  }

  @Override
  public final void onPageSelected(int index) {
    this.photoPager.activeView = null;
    updateFragmentCaptions(index, captionsShown, false);
  }

  /**
   * Non-static so it can read and clear the activity's wallpaperPending flag. The toast appears
   * only for a wallpaper change this screen started directly.
   */
  private final class WallpaperSetReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired, because
   * unregistering a receiver that is not registered throws IllegalArgumentException.
   */
  private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();

  /**
   * Builds an ACTION_SEND for the photo at itemIndex, wrapped in a chooser titled with
   * share_using. It returns null when sharing is off or the index has no asset path. The MIME type
   * is image/jpeg whatever the asset's extension.
   */
  private Intent createShareIntent(int itemIndex) {
    Intent shareIntent = null;

    if (shareEnabled) {
      if (shareEnabled) {
        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");

        String photoPath = getPhotoAssetPath(itemIndex);
        if (photoPath != "") {
          // Assets have no filesystem path, so the receiving app reads the image through the
          // content provider URI: the provider authority followed by the full asset path.
          Uri assetUri = Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/"
              + photoPath);
          shareIntent.putExtra(Intent.EXTRA_STREAM, assetUri);
        } else {
          shareIntent = null;
        }
      }

      if (shareIntent != null) {
        shareIntent =
            Intent.createChooser(shareIntent, getString(R.string.share_using));
      }
    }
    return shareIntent;
  }

  /**
   * Reads the photo file list on every call and prefixes an entry with the gallery's asset folder.
   * For example, index 0 with entry "a.jpg" gives
   * "Gallery176487/gallery_736234_498785_176487/a.jpg". Indexes outside the array give "", which
   * callers test before using the path.
   */
  private String getPhotoAssetPath(int photoIndex) {

    String[] photoFiles =
        getResources().getStringArray(R.array.Gallery176487_photo_files);

    String photoAssetPath = "";
    if ((photoIndex >= 0) && (photoIndex < photoFiles.length)) {
      if (photoFiles[photoIndex] != "") {
        photoAssetPath = "Gallery176487/gallery_736234_498785_176487/" + photoFiles[photoIndex];
      }
    }

    return photoAssetPath;
  }

  /**
   * Takes the chooser route on API 9 and later, or when WallpaperHelper asks for a chooser. That
   * route saves the asset as a file, finds or creates its media-store row, and offers
   * ACTION_ATTACH_DATA with the row's content URI. Older devices without a chooser stream the
   * asset straight into WallpaperManager. The chooser branch is also entered when wallpaper is
   * disabled, but its inner check then does nothing.
   */
  private void applyWallpaperAt(int itemIndex) {
    String photoPath;
    if (!wallpaperEnabled || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
      if (wallpaperEnabled) {
        photoPath = getPhotoAssetPath(itemIndex);
        if (photoPath != "") {
          Uri attachToUri = saveWallpaperFile(itemIndex, wallpaperEnabled);

          File wallpaperFile = new File(attachToUri.getPath());
          String filePath = wallpaperFile.getAbsolutePath();
          // Looks the file up by its DATA path. If the scanner has already indexed it, that row is
          // reused. Otherwise a row is inserted below, since the scan broadcast runs
          // asynchronously and may not be done yet.
          Cursor existingImageCursor =
              getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                  new String[]{
                      MediaStore.Images.ImageColumns._ID
                  }, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{
                  filePath
              }, null);
          Uri wallpaperUri = null;
          // moveToFirst returns false for an empty result, which sends control to the insert
          // branch.
          if ((existingImageCursor != null) && existingImageCursor.moveToFirst()) {
            int imageId = existingImageCursor.getInt(existingImageCursor
                .getColumnIndex(MediaStore.MediaColumns._ID));
            wallpaperUri =
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(imageId));
          } else if (wallpaperFile.exists()) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DATA, filePath);
            wallpaperUri =
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
          }
          if (existingImageCursor != null) {
            existingImageCursor.close();
          }

          // The read and write grants let whichever app the user picks open the content URI.
          if (wallpaperUri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(wallpaperUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooser =
                Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            try {
              startActivity(chooser);
            } catch (ActivityNotFoundException e) {
              // Reached when the chooser cannot be started. A helper fallback is preferred, else
              // the asset is set directly as on older devices.
              if (WallpaperHelper.hasFallback()) {
                WallpaperHelper.openFallback(this);
              } else {
                try {
                  photoPath = getPhotoAssetPath(itemIndex);
                  if (photoPath != "") {

                    try {
                      // The flag must be true before setStream, so the wallpaper-changed broadcast
                      // that the set triggers finds it set.
                      wallpaperPending = true;
                      InputStream ims = getResources().getAssets().open(photoPath);
                      WallpaperManager.getInstance(Gallery176487.this).setStream(ims);
                      getActivityTitleForAnalytics();
                    } catch (IOException ex) {
                      wallpaperPending = false;
                      Toast.makeText(Gallery176487.this, R.string.failed_to_set_wallpaper,
                          Toast.LENGTH_LONG).show();
                    }
                  }
                } catch (NullPointerException e2) {
                }
              }
            }
          }
        }
      }
    } else {
      // Direct route: no file copy or media-store row, just the asset stream handed to
      // WallpaperManager.
      if (wallpaperEnabled) {
        photoPath = getPhotoAssetPath(itemIndex);
        if (photoPath != "") {
          try {
            wallpaperPending = true;
            InputStream ims = getResources().getAssets().open(photoPath);
            WallpaperManager.getInstance(this).setStream(ims);
            getActivityTitleForAnalytics();
          } catch (IOException e) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Context menu groups match onCreateContextMenu: 1 sets the wallpaper and 3 shares the current
   * page. Group 2 is consumed with no action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = photoPager.getCurrentItem();
    if (itemIndex != -1) {
      switch (item.getGroupId()) {
        case 1: {
          if (wallpaperEnabled) {
            checkPermissionThenSet();
          }
          return true;
        }
        case 2: {
          return true;
        }
        case 3: {
          if (shareEnabled) {
            Intent shareIntent = createShareIntent(itemIndex);
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          return true;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery176487_activity_title);

    // Restored before the adapter is created, so the first fragments built by getItem start with
    // the saved caption state.
    captionsShown =
        savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;

    imageCache = ImageCache.getInstance(this);

    IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperChangeReceiver, wallpaperFilter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    photoPager = findViewById(R.id.pager);
    // The 16 dp gap between pages is converted to pixels, for example 32 px at a display density
    // of 2.0.
    photoPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
        getResources().getDisplayMetrics()));
    photoPager.setAdapter(pagerAdapter);
    photoPager.setOnPageChangeListener(this);
    if (hasIndexExtra) {
      int newIndex = -1;
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        newIndex = extras.getInt("index_position", -1);
      }

      if (newIndex != -1) {
        photoPager.setCurrentItem(newIndex, false);
      }
    }

    // The same ad load is repeated in onDelayedAdLoad; both rely on the layout containing
    // contentAdLayout.
    LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout, AdConfig.CONTENT);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    menu.setHeaderTitle(R.string.photo_context_menu_title);

    // Group ids 1 and 3 are what onContextItemSelected switches on, so they must change together.
    if (wallpaperEnabled) {
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }

    if (shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null) {
      // The captions item is removed only when captions default to hidden. The wallpaper item is
      // removed when wallpaper setting is unavailable.
      if (!captionsDefault) {
        menu.removeItem(R.id.captions);
      }

      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    if (shareEnabled) {
      // Share is added in code under R.id.share, the id onOptionsItemSelected checks, and is kept
      // visible as an action with an icon.
      MenuItem shareItem = menu.add(android.view.Menu.NONE, R.id.share, android.view.Menu.NONE, R.string.options_menu_share);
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
    LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout, AdConfig.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(wallpaperChangeReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int i = item.getItemId();
    if (i == R.id.share) {
      Intent shareIntent = createShareIntent(this.photoPager.getCurrentItem());
      if (shareIntent != null) {
        this.startActivity(shareIntent);
      }
      return true;
    } else if (i == R.id.set_as_wallpaper) {
      checkPermissionThenSet();
      return true;
    } else if (i == R.id.captions) {
      // Flips the shared flag first, so fragments created later through getItem pick up the new
      // state.
      captionsShown = !captionsShown;
      int index = this.photoPager.getCurrentItem();
      updateFragmentCaptions(index, captionsShown, true);

      // Only fragments that already exist are updated; none are created here
      for (int j = 0; j < pagerAdapter.getCount(); j++) {
        Fragment fragment = null;
        // References may already be cleared by destroyItem or garbage collection, which leaves
        // fragment null and the page skipped.
        WeakReference<Fragment> weakRef = pagerAdapter.fragmentRefs.get(j);
        if (weakRef != null) {
          fragment = weakRef.get();
        }
        PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
        // The current page was already updated with animation above, so it is excluded here.
        if ((j != index) && (frag != null)) {
          frag.setCaptionsVisible(captionsShown, false);
        }
      }
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 2:
        // grantResults can be empty when the permission dialog is interrupted, hence the length
        // check. The wallpaper is taken from whichever page is current when the result arrives.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          applyWallpaperAt(photoPager.getCurrentItem());
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Falls back to showing captions when the bundle has no saved value.
      captionsShown = savedInstanceState.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      // Saves under the same "CaptionState" key that onCreate and onRestoreInstanceState read.
      savedInstanceState.putBoolean("CaptionState", captionsShown);
    }
  }

  @Override
  protected int getDetailOverridesResId() {
    int returnValue = super.getDetailOverridesResId();
    // Maps each unpinned detail style to its pinned counterpart. Any other style is returned
    // unchanged.
    if (returnValue == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      returnValue = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (returnValue == R.style.DetailOverrides_UnpinnedNoImage) {
      returnValue = R.style.DetailOverrides_PinnedNoImage;
    }
    return returnValue;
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
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Keeps only the fragments near the current page alive, as FragmentStatePagerAdapter does.
   * fragmentRefs holds a weak reference per position so the captions toggle can reach live
   * fragments without keeping them in memory; destroyItem clears a reference but leaves its key.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    Map<Integer, WeakReference<Fragment>> fragmentRefs =
        new HashMap<Integer, WeakReference<Fragment>>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);

      WeakReference<Fragment> weakRef = fragmentRefs.get(position);
      if (weakRef != null) {
        weakRef.clear();
      }
    }

    @Override
    public final int getCount() {
      // The page count is the length of the photo file array, read fresh on each call.
      return getResources().getStringArray(R.array.Gallery176487_photo_files).length;
    }

    /**
     * The title and caption arrays are indexed with the same index as the file array. Each must
     * therefore be at least as long as the file array, or this throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public final Fragment getItem(int index) {

      String photoPath = null;
      String photoTitle = null;
      String photoCaption = null;

      Resources res = getResources();
      if (res != null) {
        String[] photoFiles =
            res.getStringArray(R.array.Gallery176487_photo_files);
        String[] titles =
            res.getStringArray(R.array.Gallery176487_photo_titles);
        String[] captions =
            res.getStringArray(R.array.Gallery176487_photo_captions);

        if ((photoFiles != null) && (titles != null) && (captions != null)) {
          photoPath = "Gallery176487/gallery_736234_498785_176487/" + photoFiles[index];
          photoTitle = titles[index];
          photoCaption = captions[index];
          return PhotoViewerFragment.newInstance(photoPath, photoTitle, photoCaption, captionsShown,
              imageCache);
        }
      }

      return null;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      // The superclass returns the fragment the FragmentManager already holds for this position,
      // or builds one through getItem. Either way it is cast to PhotoViewerFragment and replaces
      // any older weak reference for the position.
      Object fragment = super.instantiateItem(container, position);
      if (fragment != null) {
        PhotoViewerFragment frag = (PhotoViewerFragment) fragment;

        WeakReference<Fragment> oldRef = fragmentRefs.get(position);
        if (oldRef != null) {
          oldRef.clear();
        }
        fragmentRefs.put(position, new WeakReference<Fragment>(frag));
      }

      return fragment;
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // Returns the same title resource that onCreate puts on the toolbar.
    return getString(R.string.Gallery176487_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  protected void setContentView() {
    // The layout must provide the pager and contentAdLayout ids that onCreate looks up.
    setContentView(R.layout.photo_main);
  }
}
