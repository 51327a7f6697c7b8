/*
 * Shows the photos of one gallery as full-screen pages that the user can swipe through, one
 * fragment per entry of a string-array resource, with options to toggle captions, share the
 * current photo or set it as wallpaper. getPhotoPath turns a page index into an asset path, and
 * the adapter, the share intent and the wallpaper code all use it. The wallpaper action first
 * passes through ensureStoragePermission, which either asks the user and resumes in
 * onRequestPermissionsResult or calls setAsWallpaper at once; that copies the asset to public
 * picture storage, finds or adds its MediaStore row and offers it through a chooser. Caption
 * visibility is one shared flag that is pushed to live fragments on page changes and kept across
 * recreation. wallpaperPending links a direct WallpaperManager set to the receiver that confirms
 * it with a toast.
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery176498 extends AndromoActivity implements ViewPager.OnPageChangeListener {

  int selectedPosition = -1;
  PhotoViewPager pager;
  PhotoPagerAdapter pagerAdapter;

  /**
   * Shared by every instance of this activity; isParentReachable delegates to it.
   */
  private static ParentResolver parentResolver = new ParentResolver();
  /**
   * The starting page is read from the intent's "index_position" extra only when this is true.
   */
  private boolean hasIndexExtra = false;

  /**
   * Evaluated once when the instance is constructed, so a restriction that changes later takes
   * effect only in a new instance.
   */
  private boolean canSetWallpaper = !DeviceUtils.isWallpaperRestricted();
  private boolean canShare = true;

  /**
   * Evaluates to true, so the captions menu item is kept and captions start visible unless saved
   * state says otherwise.
   */
  private boolean captionsAvailable = false || !false;
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
  /**
   * Set just before a direct WallpaperManager call and cleared on IOException or by the receiver
   * once the change broadcast arrives.
   */
  private boolean wallpaperPending = false;
  /**
   * Overwritten in onCreate and onRestoreInstanceState; this initial value only matters before
   * those run.
   */
  private boolean captionsVisible = captionsAvailable;

  /**
   * Obtained in onCreate and handed to every page fragment that getItem creates.
   */
  private ImageCache imageCache = null;

  @Override
  protected int getDetailOverridesResId() {
    // Unpinned detail styles are swapped for their pinned counterparts; any other style is
    // returned unchanged.
    final int base = super.getDetailOverridesResId();
    if (base == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (base == R.style.DetailOverrides_UnpinnedNoImage) {
      return R.style.DetailOverrides_PinnedNoImage;
    } else {
      return base;
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery176498_activity_title);
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    menu.setHeaderTitle(R.string.photo_context_menu_title);

    // Group ids are what onContextItemSelected switches on: group 1 sets the wallpaper, group 3
    // shares.
    if (canSetWallpaper) {
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }

    if (canShare) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // Both actions work on the page now on screen, not on the view the menu was opened for.
    final int currentIndex = pager.getCurrentItem();
    if (currentIndex != -1) {
      switch (item.getGroupId()) {
        case 1:
          // Set as wallpaper.
          if (canSetWallpaper) {
            ensureStoragePermission();
          }
          return true;
        // Group 2 is consumed with no action.
        case 2:
          return true;
        case 3:
          // Share.
          if (canShare) {
            final Intent intent = createShareIntent(currentIndex);
            if (intent != null) {
              startActivity(intent);
            }
          }
          return true;
      }
    }
    return super.onContextItemSelected(item);
  }

  private void ensureStoragePermission() {
    // Stored so that the request sent from the rationale dialog's OK button reaches the case 2
    // branch of onRequestPermissionsResult.
    permissionRequestCode = 2;
    final boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    if (!hasPermission) {
      // When a rationale should be shown, a dialog explains the request; only OK goes on to the
      // system request, and Cancel ends the flow with no wallpaper.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final String message = getString(R.string.file_save_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialogInterface, final int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Gallery176498.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;
            }
          }
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).create().show();
      } else {
        // The result arrives in onRequestPermissionsResult, which continues with setAsWallpaper on
        // a grant.
        ActivityCompat.requestPermissions(Gallery176498.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
      }
    } else {
      // Permission already held, so the wallpaper flow runs at once on the current page.
      setAsWallpaper(pager.getCurrentItem());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    // The inflated menu is then pruned of items whose feature is off.
    inflater.inflate(R.menu.photo_viewer_options_menu, menu);
    if (menu != null) {
      if (!captionsAvailable) {
        menu.removeItem(R.id.captions);
      }
      if (!canSetWallpaper) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    if (canShare) {
      // Added in code with the id R.id.share so that onOptionsItemSelected routes it to
      // createShareIntent.
      final MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery176498_activity_title);
    // With saved state the toggle is restored, defaulting to true if the key is absent; a fresh
    // start uses captionsAvailable.
    captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;
    imageCache = ImageCache.getInstance(this);

    // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as the
    // activity.
    final IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
    registerReceiver(wallpaperReceiver, filter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    pager = findViewById(R.id.pager);
    // A 16 dp gap between pages converted to pixels; at a display density of 2.0 that is 32 px.
    pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
    pager.setAdapter(pagerAdapter);
    // Page callbacks let the activity keep each page's captions in step with captionsVisible.
    pager.setOnPageChangeListener(this);

    if (hasIndexExtra) {
      final Bundle extras = getIntent().getExtras();
      int index = -1;
      if (extras != null) {
        // A missing extra gives -1, which leaves the pager on its first page.
        index = extras.getInt("index_position", -1);
      }
      if (index != -1) {
        pager.setCurrentItem(index, false);
      }
    }

    final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    // The same ad is requested again when onDelayedAdLoad is called.
    AdLoader.loadAd(this, contentAdLayout, AdConfig.CONTENT);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout, AdConfig.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.captions:
        captionsVisible = !captionsVisible;

        final int currentIndex = pager.getCurrentItem();
        // Only the visible page animates the change; other live pages switch instantly.
        setFragmentCaptions(currentIndex, captionsVisible, true);

        // fragmentRefs holds only pages the adapter instantiated, and cleared or collected entries
        // yield null and are skipped; pages created later get the flag through getItem.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
          final WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
          final PhotoViewerFragment fragment = (ref != null) ? (PhotoViewerFragment)ref.get() : null;
          if (i != currentIndex && fragment != null) {
            fragment.setCaptionsVisible(captionsVisible, false);
          }
        }

        return true;
      case R.id.set_as_wallpaper:
        ensureStoragePermission();
        return true;
      case R.id.share:
        final Intent intent = createShareIntent(pager.getCurrentItem());
        if (intent != null) {
          startActivity(intent);
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Returns an empty string for an index outside the array, e.g. index 5 when the array has 5
   * entries.
   */
  private String getPhotoPath(final int index) {
    final String[] files = getResources().getStringArray(R.array.Gallery176498_photo_files);
    if (index >= 0 && index < files.length && files[index] != "") {
      return "Gallery176498/gallery_736234_498785_176498/" + files[index];
    }
    return "";
  }

  private void setAsWallpaper(final int index) {
    if (canSetWallpaper) {
      // On Gingerbread and later, or when the helper asks for a chooser, the photo is copied to
      // storage and offered to other apps; otherwise it is set directly from the asset stream.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
        if (canSetWallpaper) {
          final String assetPath = getPhotoPath(index);
          if (assetPath != "") {
            // Each call writes a new copy, named wallpaper, then wallpaper1, wallpaper2 and so on
            // as names are taken.
            final Uri uri = copyPhotoToStorage(index, canSetWallpaper);
            final File file = new File(uri.getPath());
            final String filePath = file.getAbsolutePath();
            final String[] columns = new String[]{MediaStore.Images.Media._ID};
            // Looks up an existing MediaStore row by its file path to obtain a content URI; when
            // there is none but the file exists, a new row is inserted instead.
            final Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, "_data=? ",
                new String[]{filePath}, null);
            Uri photoUri = null;
            if (c != null && c.moveToFirst()) {
              final int photoId = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
              // A row id of 42, for example, gives the external images URI with "/42" appended.
              photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(photoId));
            } else if (file.exists()) {
              final ContentValues values = new ContentValues();
              values.put(MediaStore.Images.Media.DATA, filePath);
              photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (c != null) {
              c.close();
            }
            if (photoUri != null) {
              // ACTION_ATTACH_DATA with an image type reaches apps that offer a "set as" action;
              // the flags pass read and write access to the URI along to the app chosen.
              final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
              intent.setDataAndType(photoUri, "image/*");
              intent.putExtra("mimeType", "image/*");
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
              final Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
              chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

              getActivityTitleForAnalytics();
              try {
                startActivity(chooserIntent);
              } catch (final ActivityNotFoundException e) {
                if (WallpaperHelper.hasFallback()) {
                  WallpaperHelper.openFallback(this);
                } else {
                  try {
                    final String assetPath2 = getPhotoPath(index);
                    if (assetPath2 != "") {
                      try {
                        // Raised before setStream so the WALLPAPER_CHANGED broadcast shows the
                        // success toast; an IOException lowers it again and shows a failure toast.
                        wallpaperPending = true;
                        final InputStream is = getResources().getAssets().open(assetPath2);
                        WallpaperManager.getInstance(this).setStream(is);
                        getActivityTitleForAnalytics();
                      } catch (final IOException e1) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                      }
                    }
                  } catch (final NullPointerException e1) {
                  }
                }
              }
            }
          }
        }
      } else {
        // Direct path for older platforms: the asset stream goes straight to WallpaperManager,
        // with the same pending flag and failure toast.
        final String assetPath = getPhotoPath(index);
        if (assetPath != "") {
          try {
            wallpaperPending = true;
            final InputStream is = getResources().getAssets().open(assetPath);
            WallpaperManager.getInstance(this).setStream(is);
            getActivityTitleForAnalytics();
          } catch (final IOException e) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
    switch (requestCode) {
      case 2: {
        // If the request was cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsWallpaper(pager.getCurrentItem());
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Called after onStart, so this value replaces the one set in onCreate when saved state
      // exists.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(final Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      // Read back under the same key in onCreate and onRestoreInstanceState.
      savedInstanceState.putBoolean("CaptionState", captionsVisible);
    }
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
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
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
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  /**
   * instantiateItem returns the fragment the manager already holds for that page or creates one
   * through getItem. The range check skips positions past the last page, e.g. onPageScrolled on
   * the last of 5 pages passes 5, which is ignored.
   */
  private void setFragmentCaptions(final int index, final boolean showCaptions, final boolean animate) {
    if (index >= 0 && index < pagerAdapter.getCount()) {
      final PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, index);
      if (fragment != null) {
        fragment.setCaptionsVisible(showCaptions, animate);
      }
    }
  }

  private static String buildUniqueFileUrl(final String directory, final String baseName, final String extension) {
    String candidateName = baseName + extension;
    File candidate = new File(directory, candidateName);
    for (int suffix = 1; candidate.exists(); ++suffix) {
      candidateName = baseName + suffix + extension;
      candidate = new File(directory, candidateName);
    }
    return "file://" + directory + File.separator + candidateName;
  }

  /**
   * Copies in 8 KB chunks until read returns -1 and closes input, then output, in finally. Each
   * IOException is logged and rethrown to the caller.
   */
  private static void copyStream(final AssetFileDescriptor assetFile, final File destinationFile) throws IOException {
    InputStream source = null;
    OutputStream target = null;
    try {
      byte[] buffer = new byte[8192];
      source = new BufferedInputStream(assetFile.createInputStream());
      target = new BufferedOutputStream(new FileOutputStream(destinationFile));
      // The loop body is empty; each chunk is written in the update clause.
      for (int bytesRead; (bytesRead = source.read(buffer)) != -1; target.write(buffer, 0, bytesRead));
    } catch (final IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (source != null) {
          source.close();
        }
        if (target != null) {
          target.close();
        }
      } catch (final IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Returns the file URI of the destination, or null when the index has no asset path; the media
   * scanner is notified only after a successful copy.
   */
  private Uri copyPhotoToStorage(final int index, final boolean wallpaper) {
    boolean success = false;
    final String assetPath = getPhotoPath(index);
    if (assetPath != "") {
      final Uri assetUri = Uri.parse(assetPath);
      if (assetUri != null) {
        final String fileName = assetUri.getLastPathSegment();
        String baseName = fileName;
        // Takes everything from the last dot, so "sunset.jpg" gives ".jpg".
        String extension = fileName.substring(fileName.lastIndexOf("."));
        // Wallpapers are saved under the base name "wallpaper"; other images keep the asset's file name.
        if (wallpaper) {
          if (fileName != null && !"".equals(fileName)) {
            extension = fileName.substring(fileName.lastIndexOf("."));
            baseName = "wallpaper";
          } else {
            extension = ".jpg";
            baseName = "wallpaper";
          }
        } else {
          if (fileName == null || "".equals(fileName)) {
            extension = ".jpg";
            baseName = "image";
          }
        }

        File externalDirectory = null;
        // From Froyo on, the public Pictures directory is used; earlier platforms build the same
        // path under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          externalDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
        } else {
          externalDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
        }

        // Creates any missing parent folders so the copy below can open its target.
        if (!externalDirectory.exists()) {
          externalDirectory.mkdirs();
        }

        String photoUrl = null;
        Uri photoUri = null;
        final String externalDirectoryUrl = externalDirectory.getAbsolutePath();
        if (externalDirectoryUrl != null) {
          photoUrl = buildUniqueFileUrl(externalDirectoryUrl, baseName, extension);
        }
        if (photoUrl != null) {
          photoUri = Uri.parse(photoUrl);
        }

        File destinationFile = null;
        if (photoUri != null) {
          destinationFile = new File(photoUri.getPath());
        }
        if (destinationFile != null) {
          try {
            // openFd works only for assets stored uncompressed in the package; otherwise it throws
            // an IOException, which is caught below.
            final AssetFileDescriptor inputFd = getResources().getAssets().openFd(assetPath);
            copyStream(inputFd, destinationFile);
            success = true;
          } catch (final IOException e) {
            e.printStackTrace();
            success = false;
          }
        }

        if (success) {
          // Asks the media scanner to index the new file so gallery apps can see it.
          final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri);
          sendBroadcast(intent);
          return photoUri;
        }
        return photoUri;
      }
    }
    return null;
  }

  /**
   * Builds an ACTION_SEND for the photo at this index wrapped in a chooser, or returns null when
   * the index has no asset path.
   */
  private Intent createShareIntent(final int index) {
    if (canShare) {
      Intent intent = null;
      if (canShare) {
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        final String assetPath = getPhotoPath(index);
        if (assetPath != "") {
          // The asset is shared through a content provider URI carrying its asset path, so nothing
          // is copied to storage.
          intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath));
        } else {
          intent = null;
        }
      }
      if (intent != null) {
        // Generate a chooser for this Intent so that it always prompts, even if a default app is set.
        return Intent.createChooser(intent, getString(R.string.share_using));
      }
    }
    return null;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    // Keep the caption state of the current and the next page in sync while scrolling.
    setFragmentCaptions(position, captionsVisible, false);
    setFragmentCaptions(position + 1, captionsVisible, false);
  }

  @Override
  public void onPageSelected(final int position) {
    pager.activeView = null;
    // Keeps a newly selected page in step with the shared caption flag.
    setFragmentCaptions(position, captionsVisible, false);
  }

  @Override
  public void onPageScrollStateChanged(final int state) {
  }

  /**
   * Supplies one PhotoViewerFragment per entry of the gallery's file array and keeps weak
   * references to live pages so the activity can update them without keeping them alive.
   */
  public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Keyed by page position; entries appear only for pages this adapter has instantiated.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

    public PhotoPagerAdapter(final FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      // Read from resources on each call, so the page count always matches the file array.
      return getResources().getStringArray(R.array.Gallery176498_photo_files).length;
    }

    @Override
    public Fragment getItem(final int position) {
      final Resources resources = getResources();
      if (resources != null) {
        final String[] files = resources.getStringArray(R.array.Gallery176498_photo_files);
        final String[] titles = resources.getStringArray(R.array.Gallery176498_photo_titles);
        final String[] captions = resources.getStringArray(R.array.Gallery176498_photo_captions);

        // The file, title and caption arrays are indexed by the same position, so each must be at
        // least as long as the file array.
        if (files != null && titles != null && captions != null) {
          return PhotoViewerFragment.newInstance("Gallery176498/gallery_736234_498785_176498/" +
                  files[position], titles[position], captions[position], captionsVisible, imageCache);
        }
      }
      return null;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
      // The cast expects every page to be a PhotoViewerFragment, which getItem always returns when
      // resources are available.
      final Object baseObject = super.instantiateItem(container, position);
      if (baseObject != null) {
        final PhotoViewerFragment fragment = (PhotoViewerFragment) baseObject;

        // A previous reference for this position is cleared before it is replaced.
        WeakReference<Fragment> ref = fragmentRefs.get(position);
        if (ref != null) {
          ref.clear();
        }

        fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
      }
      return baseObject;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
      // The map entry stays but its reference is cleared, so get() then returns null and the
      // caption loop skips it.
      super.destroyItem(container, position, object);
      WeakReference<Fragment> ref = fragmentRefs.get(position);
      if (ref != null) {
        ref.clear();
      }
    }
  }

  // Shows a toast once a wallpaper set from this screen has been applied.

  private final class WallpaperChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Toasts only when this screen started a direct wallpaper set; other wallpaper changes seen
      // while registered are ignored.
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * Set to 2 in ensureStoragePermission before the rationale dialog can read it.
   */
  private int permissionRequestCode;
}
