/*
 * Shows a swipeable pager of bundled asset photos with titles and captions, and lets the user
 * toggle captions, share the current photo or set it as wallpaper. The pager adapter builds one
 * viewer fragment per entry of the photo file array, hands each the activity's caption flag and
 * one shared image cache, and keeps weak references to live fragments so caption toggles can reach
 * them. Setting a wallpaper first passes a storage permission check, then copies the asset to a
 * unique file in the public pictures folder, finds or creates its media store row and offers an
 * attach-data chooser; streaming the asset straight into WallpaperManager is the fallback. A
 * receiver for wallpaper changes shows a success toast only while wallpaperSetPending is set by
 * that direct stream path.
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

public class Gallery176571 extends AndromoActivity implements ViewPager.OnPageChangeListener {
  /**
   * Request code passed to requestPermissions and matched in onRequestPermissionsResult;
   * ensureStoragePermission also copies it into permissionRequestCode for the rationale dialog.
   */
  private static final int REQUEST_WRITE_STORAGE = 2;
  // called when photo is being swiped
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Captions are reapplied to page position and the page after it without animation. On the last
    // page position + 1 equals the count, and updatePageState ignores it.
    updatePageState(position, this.captionsShown, false);
    updatePageState(position + 1, this.captionsShown, false);
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  // called when selected photo
  @Override
  public void onPageSelected(int position) {
    // Drops the pager's activeView reference on every page change, before captions are reapplied
    // to the newly selected page.
    this.viewPager.activeView = null;
    updatePageState(position, this.captionsShown, false);
  }

  /**
   * Supplies one PhotoViewerFragment per photo from three parallel string arrays. It records each
   * live fragment by position in fragmentRefs, so the caption toggle can reach pages without
   * keeping destroyed ones in memory.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Entries are replaced on instantiateItem and only cleared on destroyItem, so a lookup can
     * return a reference whose get() is null.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Resources res = getResources();
      PhotoViewerFragment fragment = null;

      if (res != null) {
        // All three arrays are indexed by the same position, so the titles and captions arrays
        // must be at least as long as the files array that getCount uses. For example, position 2
        // with file entry "b.jpg" yields the base folder plus "b.jpg" as the asset path.
        String[] photoFiles = res.getStringArray(R.array.Gallery176571_photo_files);
        String[] photoTitles = res.getStringArray(R.array.Gallery176571_photo_titles);
        String[] photoCaptions = res.getStringArray(R.array.Gallery176571_photo_captions);

        if (photoFiles != null && photoTitles != null && photoCaptions != null) {
            String baseAssetPath = "Gallery176571/gallery_736234_498785_176571/";
            // The caption flag is read at creation time, so a page rebuilt after being destroyed
            // shows the current toggle state.
            fragment = PhotoViewerFragment.newInstance(
                baseAssetPath + photoFiles[position],
                photoTitles[position],
                photoCaptions[position],
                Gallery176571.this.captionsShown,
                Gallery176571.this.imageCache);
        }
      }

      // Null only when resources or an array are unavailable.
      return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The state adapter returns the fragment it already holds for this position or else calls
      // getItem, so this runs both for new pages and for lookups from updatePageState.
      Object obj = super.instantiateItem(container, position);
      if (obj != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
        // Any older reference for the position is cleared before being replaced, so fragmentRefs
        // holds one reference per position.
        WeakReference<Fragment> ref = this.fragmentRefs.get(position);
        if (ref != null) {
          ref.clear();
        }
        this.fragmentRefs.put(position, new WeakReference<>(fragment));
      }
      return obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      // Clearing the referent makes the caption loop skip this position; getItem later rebuilds
      // the page with the current flag.
      WeakReference ref = this.fragmentRefs.get(position);
      if (ref != null) {
        ref.clear();
      }
    }

    @Override
    public int getCount() {
      // Re-reads the files array on each call; its length bounds updatePageState and the caption
      // loop.
      return Gallery176571.this.getResources().getStringArray(R.array.Gallery176571_photo_files).length;
    }
  }

  /**
   * Set just before the rationale dialog is shown, because the dialog's click handler reads it
   * later.
   */
  private int permissionRequestCode;
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager viewPager;
  int selectedPosition = -1;

  /**
   * Static, so one resolver is shared by all instances; only isParentReachable uses it.
   */
  private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  private boolean hasStartIndex = false;
  /**
   * Computed once per instance; it hides the wallpaper menu entries and makes setAsWallpaper
   * return at once.
   */
  private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
  private boolean shareEnabled = true;
  private boolean captionsAllowed = true;

  private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
  /**
   * True only between a direct WallpaperManager.setStream call and either its IOException or the
   * next wallpaper-changed broadcast.
   */
  private boolean wallpaperSetPending = false;

  /**
   * Field initializers run in declaration order, so captionsAllowed is already true here; onCreate
   * then overwrites this from saved state.
   */
  private boolean captionsShown = this.captionsAllowed;
  private ImageCache imageCache = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // ui
    this.setToolbarTitle(R.string.Gallery176571_activity_title);


    // intent
    Intent intent = getIntent();

    // data
    this.captionsShown = (savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsAllowed);
    // Fetched before the adapter is attached, so every fragment getItem creates gets the same
    // cache instance.
    this.imageCache = ImageCache.getInstance(this);

    // wallpaper receiver
    IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
    // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
    // registered throws IllegalArgumentException.
    this.registerReceiver(this.wallpaperChangeReceiver, filter);

    // pager
    this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    this.viewPager = findViewById(R.id.pager);

    // Converts 16 dp to pixels for the gap between pages; at a density of 2.0 the margin is 32 px.
    this.viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
        getResources().getDisplayMetrics()));

    this.viewPager.setAdapter(this.pagerAdapter);
    this.viewPager.setOnPageChangeListener(this);
    // The "index_position" extra is honoured only when hasStartIndex is true; -1, whether missing
    // or explicit, leaves the pager on its first page, and the jump is made without a smooth
    // scroll.
    if (this.hasStartIndex) {
      int position = -1;
      Bundle extras = intent.getExtras();
      if (extras != null) {
        position = extras.getInt("index_position", -1);
      }
      if (position != -1) {
        this.viewPager.setCurrentItem(position, false);
      }
    }

    // ads
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    this.unregisterReceiver(this.wallpaperChangeReceiver);
  }


  // saved state
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Uses the same "CaptionState" key as onCreate and onSaveInstanceState, defaulting to true
      // when the key is absent.
      this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(savedInstanceState);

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
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState != null) {
      // Saves the toggle so a rebuilt activity restores the same caption visibility.
      outState.putBoolean("CaptionState", this.captionsShown);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery176571_activity_title);
  }

  @Override
  protected int getDetailOverridesResId() {
    // Turns each unpinned detail style into its pinned counterpart; any other style id comes back
    // unchanged.
    int resId = super.getDetailOverridesResId();
    if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    }
    if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
      return R.style.DetailOverrides_PinnedNoImage;
    }
    return resId;
  }


  // parent activity helpers
  protected boolean isParentReachable() {
    return Gallery176571.parentResolver.isParentReachable(this, "material");
  }

  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  // back button
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  // captions
  private void updatePageState(int position, boolean visible, boolean animate) {
    // Positions outside 0 to count minus 1 are ignored, so a call with -1 does nothing.
    if ((position >= 0) && (position < this.pagerAdapter.getCount())) {
      // Going through instantiateItem reuses the fragment already held for the position and
      // refreshes its weak reference; if none exists, getItem builds one.
      PhotoViewerFragment fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.viewPager, position);
      if (fragment != null) {
        fragment.setCaptionsVisible(visible, animate);
      }
    }
  }


  // options menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem item =  null;

    // menu stuff
    this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    // Items are removed only after inflation, so the menu resource must define both the captions
    // and wallpaper ids.
    if (menu != null) {
      // captions
      if (!this.captionsAllowed) {
        menu.removeItem(R.id.captions);
      }

      // set as wallpaper
      if (!this.wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    // share
    if (this.shareEnabled) {
      // The share item is added in code rather than inflated, with order 0, and is always shown as
      // a toolbar action with a share icon.
      item = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.captions:
        // The current page is animated, so its captions fade. Other live pages switch at once without
        // animation. Pages whose reference is gone pick up captionsShown from getItem when they are
        // recreated.
        this.captionsShown = !this.captionsShown;
        int position = this.viewPager.getCurrentItem();
        this.updatePageState(position, this.captionsShown, true);
        // The current page is skipped because it was already animated above; positions with no
        // entry or a cleared reference are skipped too.
        for (int i = 0; i < this.pagerAdapter.getCount(); ++i) {
          Fragment fragment = null;
          WeakReference<Fragment> ref = this.pagerAdapter.fragmentRefs.get(i);
          if (ref != null) {
            fragment = ref.get();
          }
          PhotoViewerFragment f = (PhotoViewerFragment) fragment;
          if (i != position && f != null) {
            f.setCaptionsVisible(this.captionsShown, false);
          }
        }
        return true;
      case R.id.set_as_wallpaper:
        // The wallpaper is set only after the permission check; granted access leads straight to
        // setAsWallpaper, otherwise it follows the permission result.
        ensureStoragePermission();
        return true;
      case R.id.share:
        // Shares the page currently shown; a null intent means sharing is off or the path is
        // empty, and nothing is started.
        Intent shareIntent = createShareIntent(this.viewPager.getCurrentItem());
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
        return true;
    }

    // fallback
    return super.onOptionsItemSelected(item);
  }

  // builds a chooser for sharing the photo at the given position
  private Intent createShareIntent(int position) {
    // Builds a SEND intent of type image/jpeg whose stream is a content URI: the file asset
    // provider's authority followed by the asset path from getPhotoPath. It is wrapped in a
    // chooser titled with share_using, and null is returned when sharing is off or the path is
    // empty.
    Intent shareIntent;

    // if sharing is enabled
    if (this.shareEnabled) {
      // sharing photo
      shareIntent = null;
      if (this.shareEnabled) {
        shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("image/jpeg");
        String pathToAsset = this.getPhotoPath(position);
        if (pathToAsset != "") {
          shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + pathToAsset));
        } else {
          shareIntent = null;
        }
      }

      // wrap in chooser
      if (shareIntent != null) {
        return Intent.createChooser(shareIntent, getString(R.string.share_using));
      }
    }

    return null;
  }

  // context menu
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);

    // set as wallpaper
    if (this.wallpaperEnabled) {
      // The group id identifies the action in onContextItemSelected; both entries use item id 0,
      // so the id alone cannot tell them apart.
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }

    // share
    if (this.shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Context actions apply to the page currently shown in the pager, not to the view the menu was
    // opened on.
    int selectedIndex = this.viewPager.getCurrentItem();
    if (selectedIndex != -1) {
      switch (item.getGroupId()) {
        case 1: // set as wallpaper
          if (this.wallpaperEnabled) {
            ensureStoragePermission();
          }
          break;
        // Group 2 is consumed with no action and still returns true.
        case 2:
          break;
        case 3: // share
          if (this.shareEnabled) {
            Intent shareIntent = createShareIntent(selectedIndex);
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        default:
          // fallback
          return super.onContextItemSelected(item);
      }
      return true;
    }

    // fallback
    return super.onContextItemSelected(item);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Reloads the content ad into the same layout slot that onCreate filled.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  /**
   * Returns the base asset folder plus the file entry, or "" when the index is outside the array;
   * with five photos, index 7 gives "".
   */
  private String getPhotoPath(int index) {
    String pathToAsset = "";
    Resources r = getResources();
    String[] photoFiles = r.getStringArray(R.array.Gallery176571_photo_files);
    if (index >= 0 && index < photoFiles.length && photoFiles[index] != "") {
      String baseAssetPath = "Gallery176571/gallery_736234_498785_176571/";
      pathToAsset = baseAssetPath + photoFiles[index];
    }

    return pathToAsset;
  }

  // export
  private Uri exportPhoto(int index, boolean isWallpaper) {
    String photoPath = this.getPhotoPath(index);
    File pictureFile = null;
    Uri pictureUri = null;
    if (photoPath != "") {
      // The asset path is parsed as a URI only to take its last segment. For "…/sunset.jpg" the
      // name is "sunset.jpg", extensionIndex is 6 and the extension is ".jpg"; in the wallpaper
      // branch the name becomes "wallpaper", so the target is "wallpaper.jpg".
      Uri imageUri = Uri.parse(photoPath);
      if (imageUri != null) {
        String photoName = imageUri.getLastPathSegment();
        int extensionIndex = photoName.lastIndexOf(".");
        String photoExtension = photoName.substring(extensionIndex);
        String externalDirectoryString = "";
        File externalDirectory = null;

        // export as wallpaper or image?
        if (isWallpaper) {
          if (photoName != null && !"".equals(photoName)) {
            photoExtension = photoName.substring(extensionIndex);
            photoName = "wallpaper";
          } else {
            photoName = "wallpaper";
            photoExtension = ".jpg";
          }
        } else {
          if (photoName != null && !"".equals(photoName)) {
            photoExtension = photoName.substring(extensionIndex);
          } else {
            photoName = "image";
            photoExtension = ".jpg";
          }
        }

        // On API 8 and later the folder goes under the public pictures directory; older devices
        // get the same "Pictures" subpath built under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          externalDirectory = new File(
              Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES),
              File.separator + "Death Quotes Wallpapers");
        } else {
          externalDirectory = new File(
              Environment.getExternalStorageDirectory() +
                  File.separator + "Pictures" +
                  File.separator + "Death Quotes Wallpapers");
        }

        // Creates the fixed subfolder and any missing parents on the first export.
        if (!externalDirectory.exists()) {
          externalDirectory.mkdirs();
        }

        externalDirectoryString = externalDirectory.getAbsolutePath();
        if (externalDirectoryString != null) {
          externalDirectoryString = uniqueFilePath(externalDirectoryString, photoName, photoExtension);
        }

        // build url to export file to
        if (externalDirectoryString != null) {
          pictureUri = Uri.parse(externalDirectoryString);
          if (pictureUri != null) {
            pictureFile = new File(pictureUri.getPath());
          }
        }

        // do export
        if (pictureFile != null) {
          AssetFileDescriptor inputFileDescriptor = null;
          try {
            AssetManager assetManager = getResources().getAssets();
            // openFd works only for assets stored uncompressed in the package; otherwise it throws
            // FileNotFoundException, an IOException that the catch below logs.
            inputFileDescriptor = assetManager.openFd(photoPath);
            copyAssetToFile(inputFileDescriptor, pictureFile);
            // The media scanner broadcast lets the media store index the new file, which
            // setAsWallpaper then looks up by path.
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", pictureUri));
          } catch (IOException ioException) {
            ioException.printStackTrace();
          }
        }

      }
    }
    // pictureUri is assigned before the copy, so it is returned even when the copy throws.
    return pictureUri;
  }

  private void setAsWallpaper(int index) {
    // no wallpaper support enabled? quit
    if (!this.wallpaperEnabled) {
      return;
    }

    // API 9 and later, or when WallpaperHelper asks for a chooser, exports the photo and offers an
    // attach-data chooser; earlier versions stream the asset straight into the wallpaper.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
      if (this.wallpaperEnabled) {
        String pathToAsset = this.getPhotoPath(index);
        if (pathToAsset != "") {
          Uri exportUri = exportPhoto(index, this.wallpaperEnabled);
          File exportFile = new File(exportUri.getPath());
          Uri wallpaperUri = null;
          String filePath = exportFile.getAbsolutePath();
          // Looks up an existing media store row whose DATA column equals the exported file path.
          // A match with id 42 gives EXTERNAL_CONTENT_URI plus "/42"; with no match, a new row is
          // inserted only if the file exists.
          Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[] {filePath}, null);

          if (c != null && c.moveToFirst()) {
            int imageId = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
            wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + imageId);
          } else {
            // If the image does not exist yet. Create a new MediaStore record
            if (exportFile.exists()) {
              ContentValues values = new ContentValues();
              values.put(MediaStore.Images.ImageColumns.DATA, filePath);
              wallpaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
          }
          if (c != null) {
            c.close();
          }

          if (wallpaperUri != null) {
            Intent wallpaperIntent = new Intent("android.intent.action.ATTACH_DATA");
            wallpaperIntent.setDataAndType(wallpaperUri, "image/*");
            wallpaperIntent.putExtra("mimeType", "image/*");
            wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            wallpaperIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            wallpaperIntent = Intent.createChooser(wallpaperIntent, this.getString(R.string.set_as_chooser_title));
            // NEW_TASK is added to the chooser intent itself, not to the wrapped ATTACH_DATA
            // intent.
            wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getActivityTitleForAnalytics();
            try {
              startActivity(wallpaperIntent);
            } catch (ActivityNotFoundException e) {
              // Runs only when no activity can take the chooser: WallpaperHelper's fallback if it
              // has one, otherwise the asset is streamed straight into WallpaperManager.
              if (WallpaperHelper.hasFallback()) {
                WallpaperHelper.openFallback(this);
              } else {
                try {
                  if (pathToAsset != "") {
                    try {
                      // Set before setStream so the wallpaper-changed broadcast that follows finds
                      // it and shows the success toast; an IOException clears it and shows the
                      // failure toast.
                      this.wallpaperSetPending = true;
                      InputStream ims = getResources().getAssets().open(pathToAsset);
                      WallpaperManager.getInstance(this).setStream(ims);
                      this.getActivityTitleForAnalytics();
                    } catch (IOException er) {
                      this.wallpaperSetPending = false;
                      Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                  }
                } catch (NullPointerException ignoreException) {
                }
              }

            }
          }
        }
      }
    } else {
        // The same direct stream path as the fallback above, taken on older devices without a
        // chooser.
        String pathToAsset = this.getPhotoPath(index);
        if (pathToAsset != "") {
          try {
            this.wallpaperSetPending = true;
            InputStream ims = getResources().getAssets().open(pathToAsset);
            WallpaperManager.getInstance(this).setStream(ims);
            this.getActivityTitleForAnalytics();
          } catch (IOException er) {
            this.wallpaperSetPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
    }
  }

  private static String uniqueFilePath(String parentDirectory, String filenameWithoutExtension, String extension) {
    int counter = 0;
    String container = "file://" + parentDirectory + File.separator;
    String fullFilename = filenameWithoutExtension + extension;
    File f = new File(parentDirectory, fullFilename);
    while (f.exists()) {
      counter++;
      fullFilename = filenameWithoutExtension + counter + extension;
      f = new File(parentDirectory, fullFilename);
    }
    return container + fullFilename;
  }

  /**
   * Copies the asset in 8 KB chunks. Every IOException is logged and rethrown to the caller, and
   * the finally block closes input then output, where closing the buffered output flushes its last
   * bytes.
   */
  private static void copyAssetToFile(AssetFileDescriptor inputFileDescriptor, File outputFile) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new BufferedInputStream(inputFileDescriptor.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(outputFile));
      // Transfer bytes from in to out
      byte[] buf = new byte[8192];
      int len;
      // read returns -1 at end of stream and may fill less than the buffer, so only len bytes are
      // written each time.
      while ((len = in.read(buf)) != -1) {
        out.write(buf, 0, len);
      }
    } catch (IOException io) {
      io.printStackTrace();
      throw io;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException ioEx) {
        ioEx.printStackTrace();
        throw ioEx;
      }
    }
  }

  /**
   * With write access already granted, it goes straight to setAsWallpaper for the current page.
   * Otherwise it shows a rationale dialog when the system asks for one, or requests access
   * directly; the answer arrives later in onRequestPermissionsResult. In the dialog only the
   * positive button requests access, while cancel does nothing.
   */
  private void ensureStoragePermission() {
    // check storage write permission
    this.permissionRequestCode = REQUEST_WRITE_STORAGE;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // should we show a popup?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener actionClick = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // permissionRequestCode was set to REQUEST_WRITE_STORAGE above, so the result
                // reaches the same case as a direct request.
                ActivityCompat.requestPermissions(Gallery176571.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery176571.this.permissionRequestCode);
            }
          }
        };

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, actionClick).setNegativeButton(android.R.string.cancel, actionClick).create().show();
      } else {
        // ask for permission
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
      }

    } else {
      // we already have write permission, continue.
      setAsWallpaper(this.viewPager.getCurrentItem());
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_STORAGE: {
        // Only one permission is requested, so only the first result is checked; an empty array,
        // as when the request is interrupted, does nothing.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsWallpaper(this.viewPager.getCurrentItem());
        }
        break;
      }
      default:
        // Any other request code goes to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * WALLPAPER_CHANGED fires for any wallpaper change, so the toast appears only while the direct
   * stream path has set the pending flag; clearing it keeps later changes from repeating the
   * toast.
   */
  private final class WallpaperSetReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (Gallery176571.this.wallpaperSetPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        Gallery176571.this.wallpaperSetPending = false;
      }
    }
  }
}
