/*
 * Shows a swipeable gallery of photos bundled as app assets, one PhotoViewerFragment per page, and
 * lets the user toggle captions, share the current photo, or set it as the wallpaper. Each page
 * index selects the same entry from three parallel string arrays (files, titles, captions), and
 * getPhotoAssetPath turns a file name into an asset path. Setting a wallpaper goes from a menu
 * item through ensureStoragePermission, possibly a permission dialog and
 * onRequestPermissionsResult, into setWallpaperForPosition. That method either streams the asset
 * straight to WallpaperManager, or exports it to shared Pictures storage, finds or inserts its
 * MediaStore row and opens an ATTACH_DATA chooser. captionState is shared by the adapter, the
 * options menu and saved state, and wallpaperSetPending links the direct wallpaper path to the
 * broadcast receiver registered in onCreate.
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery176407 extends AndromoActivity implements ViewPager.OnPageChangeListener {
  /**
   * One resolver is shared by every instance of this activity; isParentReachable delegates to it.
   */
  private static AndromoActivity.ParentResolver parentResolver =
      new AndromoActivity.ParentResolver();
  /**
   * Registered in onCreate for ACTION_WALLPAPER_CHANGED. It toasts only while wallpaperSetPending
   * is true, which the direct WallpaperManager paths set, and then clears the flag so later
   * wallpaper changes made elsewhere show no toast.
   */
  private final class WallpaperResultReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (wallpaperSetPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperSetPending = false;
      }
    }
  }
  /**
   * Set to 2 just before use, matching the only case handled in onRequestPermissionsResult; the
   * no-rationale branch passes the literal 2 directly.
   */
  private int permissionRequestCode;
  /**
   * If write permission is already granted, the current page is set as wallpaper at once.
   * Otherwise a request is started, after a rationale dialog when Android asks for one, and the
   * wallpaper step resumes only in onRequestPermissionsResult.
   */
  private void ensureStoragePermission() {
    permissionRequestCode = 2;

    if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED) {

      // True when the user has already denied the permission once, so an explanation is shown
      // before asking again.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
          @Override
          public final void onClick(
              android.content.DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Gallery176407.this,
                    new String[] {
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                permissionRequestCode);
            break;
              // Cancel does nothing further, so the wallpaper is not set and no request is made.
              case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
          }
        };

        String message = getString(R.string.file_save_permission_request);

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .create()
            .show();
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            },
        2);
      }

      // Returning here defers the wallpaper to the permission callback; without it the export
      // would run before permission exists.
      return;
    } else {
      setWallpaperForPosition(pager.getCurrentItem());
    }
  }
  /**
   * Only request code 2 is handled; an empty result array (cancelled request) or a denial leaves
   * the wallpaper unset with no message. The current page is read again at callback time, not
   * captured when the request started.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setWallpaperForPosition(pager.getCurrentItem());
        }

        } break;

      default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
  /**
   * While false, onCreate skips the "index_position" extra and the pager opens at its default
   * first page.
   */
  private boolean hasIndexExtra = false;
  /**
   * Fixed when the activity is constructed; it gates the context menu entry, the options menu
   * entry, and every path in setWallpaperForPosition.
   */
  private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
  private boolean shareEnabled = true;
  PhotoViewPager pager;
  PhotoPagerAdapter pagerAdapter;
  /**
   * Gives the first caption state when there is no saved state, and when false the captions menu
   * item is removed.
   */
  private boolean captionsEnabledDefault = true;
  private final BroadcastReceiver wallpaperReceiver = new WallpaperResultReceiver();
  /**
   * Set true just before a direct WallpaperManager set and false if it throws; the receiver
   * consumes it when the change broadcast arrives.
   */
  private boolean wallpaperSetPending = false;
  int currentIndex = -1;
  /**
   * Passed to each newly built page in getItem, flipped by the captions menu item, and saved as
   * "CaptionState".
   */
  private boolean captionState = captionsEnabledDefault;
  /**
   * Null until onCreate assigns it, which happens before the adapter is created so every page
   * receives the cache.
   */
  private ImageCache imageCache = null;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery176407_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Swaps the unpinned style variants for their pinned counterparts; any other style id passes
   * through unchanged.
   */
  @Override
  protected int getDetailOverridesResId() {
    int detailOverridesId = super.getDetailOverridesResId();
    if (detailOverridesId
        == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (detailOverridesId
          == R.style.DetailOverrides_UnpinnedNoImage) {
      return R.style.DetailOverrides_PinnedNoImage;
    }

    return detailOverridesId;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
      return parentResolver.isParentReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  /**
   * The parent activity class names come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed() {

      super.onBackPressed();
  }


  /**
   * Out-of-range positions are ignored, which covers position + 1 on the last page during a
   * scroll. instantiateItem goes through the adapter override, so it returns the existing fragment
   * or builds one and records its weak reference; the cast requires every page to be a
   * PhotoViewerFragment.
   */
  private void updateFragmentCaptions(
      int fragmentPosition, boolean captionState, boolean animate) {
      if (fragmentPosition >= 0 && fragmentPosition < pagerAdapter.getCount()) {
      Object item
          = pagerAdapter.instantiateItem(pager, fragmentPosition);
      if (item != null) {
          PhotoViewerFragment photo = (PhotoViewerFragment) item;
          photo.setCaptionsVisible(captionState, animate);
      }
      }
  }

  @Override
  public final void onPageScrollStateChanged(int state) {}

  /**
   * During a swipe both visible pages, position and position + 1, are brought to the current
   * caption state without animation, so the incoming page never shows a stale state.
   */
  @Override
  public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
      updateFragmentCaptions(position, captionState, false);
      updateFragmentCaptions(position + 1, captionState, false);
    }
    @Override
  public final void onPageSelected(int position) {
      pager.activeView = null;
      updateFragmentCaptions(position, captionState, false);
    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1. An IOException is printed and
     * rethrown, so exportImage's catch sees it, and the finally block closes whichever streams
     * were opened.
     */
    private static void copyStream(
            android.content.res.AssetFileDescriptor fd, File to) throws IOException {
        java.io.InputStream in = null;
        java.io.OutputStream out = null;
        try {
            final byte[] buffer = new byte[8192];

            in = new java.io.BufferedInputStream(fd.createInputStream());
            out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(to));
            int read = 0;

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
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
   * The page count is the length of the photo_files array, read again on each call.
   * FragmentStatePagerAdapter tears down off-screen fragments, so fragmentRefs keeps weak
   * references by position for the caption toggle to reach live pages.
   */
  public final class PhotoPagerAdapter
    extends android.support.v4.app.FragmentStatePagerAdapter {        
    public PhotoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public final int getCount() {
      return getResources()
          .getStringArray(R.array.Gallery176407_photo_files)
          .length;
    }

    /**
     * Builds a page from the same index of the three parallel arrays, so titles and captions must
     * have at least as many entries as files. For example, position 0 with photoFiles[0] "a.jpg"
     * gives asset path "Gallery176407/gallery_736234_498785_176407/a.jpg". captionState is read at
     * build time, so pages created after a toggle start in the new state.
     */
    @Override
    public final Fragment getItem(int position) {
      Fragment page = null;

      Resources resources = getResources();

      if (null != resources) {
        String[] photoFiles
            = resources.getStringArray(R.array.Gallery176407_photo_files);

        String[] photoTitles
            = resources.getStringArray(R.array.Gallery176407_photo_titles);

        String[] photoCaptions
            = resources.getStringArray(R.array.Gallery176407_photo_captions);

        if (null != photoFiles
            && null != photoTitles
            && null != photoCaptions) {
          String imageAssetPath = "Gallery176407/gallery_736234_498785_176407/" + photoFiles[position];

          page = PhotoViewerFragment.newInstance(
                  imageAssetPath,
                  photoTitles[position],
                  photoCaptions[position],
                  captionState,
                  imageCache);
        }
      }

      return page;
    }

    /**
     * The map entry stays but its reference is cleared, so the caption loop in
     * onOptionsItemSelected gets null for this position and skips it.
     */
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        WeakReference<Fragment> fragRef = fragmentRefs.get(position);

        if (null != fragRef) {
            fragRef.clear();
        }
    }

    /**
     * Any earlier reference stored at this position is cleared and replaced, so each position maps
     * to at most the fragment most recently returned.
     */
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);

        if (null != item) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) item;
            WeakReference<Fragment> fragRef = fragmentRefs.get(position);

            if (null != fragRef) {
                fragRef.clear();
            }

            fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
        }

        return item;
    }

    /**
     * Keyed by page position; entries are added in instantiateItem and only cleared, never
     * removed, in destroyItem.
     */
    Map<Integer, WeakReference<Fragment>>
        fragmentRefs = new HashMap<>();
  }

    private Uri exportImage(int position, boolean forWallpaper) {
        String assetPath = getPhotoAssetPath(position);
        File target = null;

        if (assetPath != "") {
            Uri uri = Uri.parse(assetPath);

            if (null != uri) {
                String fileName = uri.getLastPathSegment();

                String baseName = fileName;

                // Takes the text from the last dot onward, so "b.png" gives ".png".
                String extension = fileName.substring(
                        fileName.lastIndexOf("."));

                if (forWallpaper) {
                    baseName = "wallpaper";

                    if (null != fileName && !"".equals(fileName)) {
                        extension = fileName.substring(
                                fileName.lastIndexOf("."));
                    } else {
                        extension = ".jpg";
                    }
                } else {
                    if (null == fileName || "".equals(fileName)) {
                        baseName = "image";
                        extension = ".jpg";
                    }
                }

                // API 8 and later use the platform Pictures directory; older versions build the
                // same Pictures path by hand under the external storage root.
                File exportDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                        ? new File(
                                Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES),
                                        File.separator + "Death Quotes Wallpapers")
                        : new File(
                                Environment.getExternalStorageDirectory()
                                        + File.separator
                                        + "Pictures"
                                        + File.separator
                                        + "Death Quotes Wallpapers");

                // Creates the folder, including any missing parents, on the first export.
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }

                String exportFile = exportDir.getAbsolutePath();

                if (null != exportFile) {
                    exportFile = uniqueFilePath(
                            exportFile, baseName, extension);
                }

                Uri exportedFile = null;

                if (null != exportFile) {
                    exportedFile = Uri.parse(exportFile);

                    if (null != exportedFile) {
                        target = new File(exportedFile.getPath());
                    }
                }

                if (null != target) {
                    try {
                        android.content.res.AssetFileDescriptor fd
                                = getResources().getAssets().openFd(assetPath);

                        copyStream(fd, target);

                        // Asks the media scanner to index the new file. The scan runs separately,
                        // so setWallpaperForPosition cannot rely on its MediaStore row existing
                        // yet.
                        sendBroadcast(
                                new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                exportedFile));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return exportedFile;
            }
        }

        return null;
    }

    // Appends a counter to the name until no file with that name exists.
    private static String uniqueFilePath(
            String basePath, String baseName, String extension) {
        String fileName = baseName + extension;
        File testFile = new File(basePath, fileName);

        int nameSequenceNumber = 0;

        // Counting starts at 1 after the bare name, for example wallpaper.jpg and wallpaper1.jpg
        // taken gives wallpaper2.jpg. A folder that does not exist never matches, so the bare name
        // is returned.
        while (testFile.exists()) {
            nameSequenceNumber++;
            fileName = baseName + nameSequenceNumber + extension;
            testFile = new File(basePath, fileName);
        }

        return "file://" + basePath + File.separator + fileName;
    }

    /**
     * Group ids match those added in onCreateContextMenu: 1 starts the wallpaper flow, 3 shares,
     * and 2 is consumed without action. Other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentPosition = pager.getCurrentItem();

        if (currentPosition != -1) {
            switch(item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                } return true;
                case 2:
                    return true;
                case 3: {
                    if (shareEnabled) {
                        Intent sendIntent = createShareIntent(currentPosition);

                        if (null != sendIntent) {
                            startActivity(sendIntent);
                        }
                    }
                } return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Points EXTRA_STREAM at a content URI made from the provider authority plus the asset path,
     * and wraps the send intent in a chooser. Returns null when sharing is off or the position has
     * no asset path, and callers then start nothing.
     */
    private Intent createShareIntent(int position) {
        Intent share = null;

        if (shareEnabled) {
            if (shareEnabled) {
                share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");

                String assetPath = getPhotoAssetPath(position);

                if (assetPath != "") {
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(
                            "content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath));
                } else {
                    share = null;
                }
            } else {
                share = null;
            }

            if (null != share) {
                share = Intent.createChooser(
                        share, getString(R.string.share_using));
            }
        }

        return share;
    }

    /**
     * Returns "" for a negative or too-large position or an empty entry, and callers treat "" as
     * no photo. Position 3 holding "a.jpg" gives
     * "Gallery176407/gallery_736234_498785_176407/a.jpg".
     */
    private String getPhotoAssetPath(int position) {
        String assetPath = "";
        String[] photoAssets = getResources().getStringArray(
                R.array.Gallery176407_photo_files);

        if (position >= 0 && position < photoAssets.length
                && photoAssets[position] != "") {
            assetPath = "Gallery176407/gallery_736234_498785_176407/"
                    + photoAssets[position];
        }

        return assetPath;
    }

    /**
     * Each entry's group id is what onContextItemSelected switches on, and each entry is added
     * only when its feature flag is on.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * The inflated menu loses the captions and wallpaper items when their flags are off. When
     * sharing is on, a share item is added and always shown as a toolbar action with an icon.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (null != menu) {
            if (!captionsEnabledDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem shareItem = menu.add(
                    Menu.NONE, R.id.share,
                    Menu.NONE, R.string.options_menu_share);

            if (null != shareItem) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareItem) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {

        switch (item.getItemId()) {
            case R.id.captions: {
                // The current page is updated with animate set to true. Every other live fragment
                // gets the new state without it. Collected fragments are skipped, and getItem
                // builds pages made later from captionState.
                captionState = !captionState;
                int currentIndex = pager.getCurrentItem();
                updateFragmentCaptions(currentIndex, captionState, true);

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> fragRef
                            = pagerAdapter.fragmentRefs.get(i);

                    if (null != fragRef) {
                        fragment = fragRef.get();
                    }

                    PhotoViewerFragment photo = (PhotoViewerFragment) fragment;

                    if (i != currentIndex && null != photo) {
                        photo.setCaptionsVisible(captionState, false);
                    }
                }
            }

            return true;
            // Goes through the permission check, which then sets the wallpaper for the current
            // page.
            case R.id.set_as_wallpaper: {
                ensureStoragePermission();
            }

            return true;
            // Shares the page showing now; a null intent (no asset path) starts nothing.
            case R.id.share: {
                int position = pager.getCurrentItem();
                Intent sendIntent = createShareIntent(position);
                if (null != sendIntent) {
                    startActivity(sendIntent);
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing unless wallpaperEnabled. Older devices without the chooser stream the asset
     * directly; all others export a copy and hand a MediaStore URI to a "set as" chooser.
     */
    private void setWallpaperForPosition(int position) {
        if (wallpaperEnabled) {
            // Old devices set the wallpaper directly instead of offering a chooser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
                    !WallpaperHelper.useChooser()) {
                String assetPath = getPhotoAssetPath(position);

                if (assetPath != "") {
                    try {
                        // Set before setStream so the change broadcast, whenever it arrives, is
                        // recognised as coming from this request.
                        wallpaperSetPending = true;

                        InputStream is =
                                getResources().getAssets().open(assetPath);

                        WallpaperManager manager
                                = WallpaperManager.getInstance(this);

                        manager.setStream(is);

                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this,
                                R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

                // This path always ends here, whether the set worked, failed, or the position had
                // no asset.
                return ;
            }

            if (wallpaperEnabled) {
                String assetPath = getPhotoAssetPath(position);

                if (assetPath != "") {
                    // The asset is copied to shared storage so it exists as a real file that
                    // MediaStore can index and give a content URI for.
                    Uri exportedImageUri =
                            exportImage(position, wallpaperEnabled);

                    File imageFile
                            = new File(exportedImageUri.getPath());

                    String imagePath
                            = imageFile.getAbsolutePath();

                    Uri imageUri = null;
                    // Looks up an existing MediaStore row by the file's absolute path. A match
                    // becomes a URI from its _ID, for example id 42 gives EXTERNAL_CONTENT_URI/42.
                    // If no row exists yet, possibly because the scan has not finished, a new row
                    // is inserted with just the path, but only when the file exists.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.Media._ID },
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[] { imagePath }, null );

                    if ((null != cursor) && cursor.moveToFirst()) {
                        int id = cursor.getInt(
                                cursor.getColumnIndex(android.provider.BaseColumns._ID));

                        imageUri = Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                    } else if (imageFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, imagePath);

                        imageUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // Closed after both branches, since the insert branch can run even when the
                    // query returned a cursor with no rows.
                    if (null != cursor) {
                        cursor.close();
                    }

                    // If neither lookup nor insert gave a URI, nothing is shown to the user.
                    if (null != imageUri) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        String mimeType = "image/*";
                        intent.setDataAndType(imageUri, mimeType);
                        intent.putExtra("mimeType", mimeType);

                        // The read and write grants let the chosen app open the MediaStore URI.
                        intent.addFlags(
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(this);
                            } else {
                                try {
                                    if (assetPath != "") {
                                        try {
                                            wallpaperSetPending = true;

                                            InputStream is =
                                                    getResources().getAssets().open(assetPath);

                                            WallpaperManager manager
                                                    = WallpaperManager.getInstance(this);

                                            manager.setStream(is);

                                            getActivityTitleForAnalytics();
                                        } catch (IOException e) {
                                            wallpaperSetPending = false;
                                            Toast.makeText(this,
                                                    R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {}
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saved under the same "CaptionState" key that onCreate and onRestoreInstanceState read, both
     * defaulting to true when it is missing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != outState) {
            outState.putBoolean("CaptionState", captionState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Order matters: captionState and imageCache are set before the adapter exists because getItem
     * reads both when building pages. The receiver registered here is paired with the unregister
     * in onDestroy. The 16 dp page margin becomes pixels by screen density, for example 32 px at
     * density 2.0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176407_activity_title);

        if (null != savedInstanceState) {
            captionState
                    = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionState = captionsEnabledDefault;
        }

        imageCache = ImageCache.getInstance(this);

        IntentFilter filter =
                new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);

        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(
                getSupportFragmentManager());

        pager = findViewById(R.id.pager);

        int pixelMargin
            = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());

        pager.setPageMargin(pixelMargin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (hasIndexExtra) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();

            int extraIndex = -1;

            if (null != extras) {
                extraIndex = extras.getInt("index_position", -1);
            }

            // An extra of -1, or no extras at all, leaves the pager on its default page; false
            // skips the page-change animation.
            if (extraIndex != -1) {
                pager.setCurrentItem(extraIndex, false);
            }
        }

        LinearLayout adViewLayout
                = findViewById(R.id.contentAdLayout);

        // Loads the content ad into the layout's contentAdLayout container.
        AdLoader.loadAd(this, adViewLayout,
                AdConfig.CONTENT);
    }


    /**
     * Runs the base handling, then repeats the same ad load from onCreate into the same container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adViewLayout
                = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adViewLayout,
                AdConfig.CONTENT);
    }

    /**
     * onResume, onPause, onStart and onStop only call through to the base class.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each registration must be paired with exactly one unregister; unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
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
     * The photo_main layout must contain the R.id.pager and R.id.contentAdLayout views that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(
                R.layout.photo_main);
    }
}
