/*
 * Shows the bundled photos in a swipeable pager with one fragment per entry in the photo-files
 * string array, taking each page's title and caption from the matching arrays. One
 * caption-visibility flag belongs to the activity: each new fragment receives it, live fragments
 * are updated through the adapter's weak references, and it is saved across recreation. Menu and
 * context-menu actions share the current photo or set it as wallpaper. The wallpaper path checks
 * storage write permission, copies the asset into the public pictures folder, finds or creates a
 * MediaStore entry and opens a "set as" chooser, falling back to WallpaperManager.setStream when
 * no chooser can start. A receiver registered in onCreate and unregistered in onDestroy shows a
 * toast once a direct wallpaper set completes.
 */
package com.bellanex.quotes.wallpapers;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Gallery176535 extends AndromoActivity
    implements ViewPager.OnPageChangeListener  {

    // Fields

    private static AndromoActivity.ParentResolver parentResolver =
        new AndromoActivity.ParentResolver();
    int selectedIndex = -1;
    /**
     * Fixed at false here, so onCreate never reads the index_position extra and the pager opens on
     * its first page.
     */
    private boolean useIndexExtra = false;  // whether an index can be used
                                            //  to select the starting photo
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    private boolean shareEnabled = true;
    /**
     * Seeds captionsVisible on a fresh start, and when false onCreateOptionsMenu removes the
     * captions toggle.
     */
    private boolean captionsEnabledByDefault = true;
    /**
     * Final so that the same instance passed to registerReceiver in onCreate is the one passed to
     * unregisterReceiver in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call and back to false by the
     * receiver or when the set fails, so the success toast shows only for a set this activity
     * started.
     */
    private boolean wallpaperPending = false;
    /**
     * Caption state shared by all pages; getItem hands it to new fragments and the captions menu
     * item flips it.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    /**
     * Assigned in onCreate before the adapter is attached, so each fragment built by getItem
     * receives the cache rather than null.
     */
    private ImageCache imageCache = null;

    // Inner classes

    /*** WallpaperReceiver ***/
    private final class WallpaperReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        // ACTION_WALLPAPER_CHANGED fires for any wallpaper change, so the flag limits the toast to
        // changes made through setStream here.
        if (wallpaperPending) {
          Toast.makeText(context, R.string.wallpaper_set_successfully,
              Toast.LENGTH_LONG).show();
          // Cleared so a later, unrelated wallpaper change does not show the toast again.
          wallpaperPending = false;
          }
        }
      }

    /*** PhotoPagerAdapter ***/
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

      /**
       * Maps a page position to its live fragment. The references are weak, so holding them does
       * not keep a destroyed page in memory; onOptionsItemSelected reads them to update captions
       * on off-screen pages.
       */
      Map<Integer, WeakReference<Fragment>> fragmentRefs;

      /*** PhotoPagerAdapter.<init> ***/
      public PhotoPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        }

      /*** PhotoPagerAdapter.destroyItem ***/
      @Override
      public final void destroyItem(ViewGroup container, int position,
          Object object) {
        // The superclass removes the fragment and keeps its saved state. Clearing the reference
        // leaves the key in the map, so later lookups get a reference whose get() returns null.
        super.destroyItem(container,position,object);

        // Release the reference kept for this item
        WeakReference<Fragment> ref = fragmentRefs.get(position);
        if (ref != null) {
          ref.clear();
          }
        }

      /*** PhotoPagerAdapter.getCount ***/
      @Override
      public final int getCount() {
        // The page count comes from the files array alone; getItem indexes the titles and captions
        // arrays at the same position, so those arrays need at least as many entries.
        return getResources().getStringArray(
            R.array.Gallery176535_photo_files).length;
        }

      /*** PhotoPagerAdapter.getItem ***/
      @Override
      public final Fragment getItem(int position) {

        // Get all data arrays for the photo being viewed
        Resources res = getResources();
        if (res==null)
          return null;
        String files[] = res.getStringArray(
            R.array.Gallery176535_photo_files);
        String titles[] = res.getStringArray(
            R.array.Gallery176535_photo_titles);
        String captions[] = res.getStringArray(
            R.array.Gallery176535_photo_captions);
        if ( (files==null) || (titles==null) || (captions==null) )
          return null;

        // Construct the photo viewer fragment and arguments
        String imageAsset = "Gallery176535/gallery_736234_498785_176535/" + files[position];
        String title = titles[position];
        String caption = captions[position];
        // The caption flag is read when the fragment is created, so pages built after a toggle
        // start in the current state.
        return PhotoViewerFragment.newInstance(imageAsset, title, caption,
            captionsVisible, imageCache);

        }

      /*** PhotoPagerAdapter.instantiateItem ***/
      @Override
      public final Object instantiateItem(ViewGroup container, int position) {
        // Returns the fragment already attached for this position if there is one, and otherwise
        // calls getItem; refreshFragmentAt relies on this to reach live pages.
        Object obj = super.instantiateItem(container,position);
        if (obj!=null) {

          // Keep a weak reference to the item
          PhotoViewerFragment f = (PhotoViewerFragment) obj;
          // A position may be instantiated again after its earlier fragment was destroyed; the
          // stale reference is cleared before it is replaced.
          WeakReference<Fragment> ref = fragmentRefs.get(position);
          if (ref != null) {
            ref.clear();
            }
          fragmentRefs.put(position, new WeakReference<Fragment>(f));
          }
        return obj;
        }

      }

    // Fields

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /*** Gallery176535.exportPhotoToGallery ***/
    private Uri exportPhotoToGallery(int position, boolean isWallpaper) {

      // Export the photo at the selected position
      String assetPath = getPhotoPath(position);
      Uri result = null;

      if (assetPath != "") {

        // Resolve the asset path
        Uri assetPathUri = Uri.parse(assetPath);
        if (assetPathUri!=null) {

          // Copy the photo to public storage 
          String filenameWithExt = assetPathUri.getLastPathSegment();
          String filename = filenameWithExt;
          // The extension keeps its dot, so for a file named sunset.jpg it is .jpg.
          String extension = filenameWithExt.substring(
              filenameWithExt.lastIndexOf("."));

          // Build the wallpaper filename
          if (isWallpaper) {
            if ( (filenameWithExt!=null) && !"".equals(filenameWithExt) ) {
              extension = filenameWithExt.substring(
                  filenameWithExt.lastIndexOf("."));
              // Wallpaper exports use the name wallpaper plus the source extension, so
              // uniqueFilePath yields wallpaper.jpg, then wallpaper1.jpg, wallpaper2.jpg and so on
              // when earlier copies exist.
              filename = "wallpaper";
              }
            else {
              filename = "wallpaper";
              extension = ".jpg";
              }
            }

          // Build the photo filename
          else {
            if ( (filenameWithExt==null) || "".equals(filenameWithExt) ) {
              filename = "image";
              extension = ".jpg";
              }
            }

          // Build the destination directory
          File storageFolder = null;
          // Environment.getExternalStoragePublicDirectory exists from API 8 (FROYO); older devices
          // get the same Pictures subfolder built by hand under the storage root.
          if (android.os.Build.VERSION.SDK_INT >= 
              android.os.Build.VERSION_CODES.FROYO) {
            storageFolder = new File(
              Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES),
                  File.separator + "Death Quotes Wallpapers");
            }
          else {
            storageFolder = new File(
                Environment.getExternalStorageDirectory()+ File.separator +
                "Pictures" + File.separator + "Death Quotes Wallpapers");
            }
          // mkdirs also creates any missing parent folders.
          if (!storageFolder.exists()) {
            storageFolder.mkdirs();
            }
          String destFolderPath = storageFolder.getAbsolutePath();
          String destFilePath = null;
          if (destFolderPath!=null) {
            destFilePath = uniqueFilePath(destFolderPath,filename,extension);
            }

          // Resolve and use the destination path
          Uri destUri = null;
          File destFile = null;
          if (destFilePath!=null) {
            destUri = Uri.parse(destFilePath);
            if (destUri!=null) {
              destFile = new File(destUri.getPath());
              }
            }
          result = destUri;

          // Copy the photo to the destination file
          if (destFile!=null) {
            try {
              // AssetManager.openFd works only for assets stored uncompressed in the package;
              // otherwise it throws IOException, which the catch below logs.
              copyAssetToFile(getResources().getAssets().openFd(assetPath),
                  destFile);

              // Ask the media scanner to register the new file
              Intent scanMediaIntent = new Intent(
                  Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri);
              // The media scan runs asynchronously, so a MediaStore query made straight afterwards
              // may not find the file yet; setPhotoAsWallpaper inserts a row itself in that case.
              sendBroadcast(scanMediaIntent);

              }
            catch (IOException ex) {
              ex.printStackTrace();     // continue
              }
            }

          }
        }

      return result;

      }

    /*** Gallery176535.uniqueFilePath ***/
    private static String uniqueFilePath(String folder, String rootName,
        String ext) {
      // The bare name is tried first, and a number is appended only if that file already exists.
      String filename = rootName + ext;
      File f = new File(folder, filename);
      int index = 0;
      // For example, if wallpaper.jpg and wallpaper1.jpg already exist, index reaches 2 and the
      // loop stops at wallpaper2.jpg.
      while (f.exists()) {
        index++;
        filename = rootName + index + ext;
        f = new File(folder, filename);
        }
      return "file://" + folder + File.separator + filename;
      }

    /*** Gallery176535.checkPermissionAndSetWallpaper ***/
    @SuppressLint("NewApi")
    private void checkPermissionAndSetWallpaper() {
      // The dialog listener below reads this field as its request code, and
      // onRequestPermissionsResult matches the same value 2.
      storagePermissionRequest = 2;
      int permissionCheck = ContextCompat.checkSelfPermission(this, 
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // When the permission is already granted the code skips the request and sets the current
      // page as wallpaper at once.
      if (permissionCheck!=PackageManager.PERMISSION_GRANTED) {
        // This returns true after the user has denied the request once, so the explanation is
        // shown before asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          
          // Show an explanation asynchronously
          String helpText = getString(R.string.file_save_permission_request);
          // Only the positive button triggers the permission request; cancel closes the dialog
          // without setting the wallpaper.
          DialogInterface.OnClickListener listener = new 
              DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      ActivityCompat.requestPermissions(Gallery176535.this, 
                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                          storagePermissionRequest);
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                      break;
                    default:
                      break;
                    }
                }
              };
          android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
              .setMessage(helpText)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .create();
          // show() returns straight away; the request is made later from the click handler, and
          // the wallpaper is set only in onRequestPermissionsResult.
          dialog.show();
          }
        else {
          // No explanation needed, we can request the permission.
          ActivityCompat.requestPermissions(this, 
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
          }
        }
      else {
        // Sets the page that is showing when the menu action runs.
        setPhotoAsWallpaper(pager.getCurrentItem());
        }
      }

    /*** Gallery176535.onRequestPermissionsResult ***/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms,
        int[] grantResults) {
      switch (requestCode) {
        case 2: {

          // If request is cancelled, the result arrays are empty.
          if ( (grantResults.length > 0) && 

              // Permission is granted
               grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Uses the page that is showing when the result arrives.
            setPhotoAsWallpaper(pager.getCurrentItem());
            }
          break;
          }
        default:
          // Request codes other than 2 go to the base class.
          super.onRequestPermissionsResult(requestCode, perms, grantResults);
        }
      }

    /*** Gallery176535.refreshFragmentAt ***/
    private void refreshFragmentAt(int position, boolean visible,
        boolean animate) {
      // onPageScrolled passes position+1, which is out of range while on the last page; the bounds
      // check turns that call into a no-op.
      if (position>=0 && position<pagerAdapter.getCount()) {
        // instantiateItem returns the attached fragment for this page and creates one through
        // getItem only if none exists.
        PhotoViewerFragment f = (PhotoViewerFragment)
            pagerAdapter.instantiateItem(pager,position);
        if (f!=null) {
          // Only the captions menu toggle animates; scroll and page-select refreshes pass false.
          f.setCaptionsVisible(visible, animate);
          }
        }
      }

    /*** Gallery176535.copyAssetToFile ***/
    private static void copyAssetToFile(AssetFileDescriptor afd, File dst)
        throws IOException {
      InputStream in = null;
      OutputStream out = null;
      try {
        // Copies in 8 KB chunks so the whole image is never held in memory at once.
        byte[] buf = new byte[8192];
        in = new BufferedInputStream(afd.createInputStream());
        out = new BufferedOutputStream(new FileOutputStream(dst));
        int length;
        // read returns -1 at end of stream, and only the bytes read on each pass are written,
        // because the last chunk is usually shorter than the buffer.
        while ((length = in.read(buf)) != -1) {
          out.write(buf, 0, length);
          }
        }
      catch (IOException ex) {
        ex.printStackTrace();
        // The exception is logged and rethrown so that exportPhotoToGallery's own catch sees the
        // failure.
        throw ex;
        }
      finally {
        // Closing the buffered output stream flushes its remaining bytes to the file, so the copy
        // is complete only after this block.
        try {
          if (in!=null) {
            in.close();
            }
          if (out!=null) {
            out.close();
            }
          }
        catch (IOException ex) {
          ex.printStackTrace();
          throw ex;
          }
        }
      }

    /*** Gallery176535.createShareIntent ***/
    private Intent createShareIntent(int position) {
      // Stays null when sharing is off or the position has no file; both callers check for null
      // before calling startActivity.
      Intent result = null;
      if (shareEnabled) {
        Intent shareIntent = null;
        if (shareEnabled) {

          // Share the photo at the selected position
          String assetPath  =  getPhotoPath(position);

          if (assetPath != "") {
            shareIntent = new Intent(Intent.ACTION_SEND);
            // Every shared photo is declared as image/jpeg.
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, 
                Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + 
                assetPath));
            }
          }
        if (shareIntent!=null) {
          // Wrapping the intent in a chooser lets the user pick the target app each time, with the
          // share_using string as title.
          result = Intent.createChooser(shareIntent, 
              getString(R.string.share_using));
          }
        }
      return result;
      }

    /*** Gallery176535.getPhotoPath ***/
    private String getPhotoPath(int position) {

      // Get the original asset path of the photo
      String fileName = "";
      String fileNames[] = getResources().getStringArray(
          R.array.Gallery176535_photo_files);
      // Out-of-range positions such as -1 or the page count leave the name empty, and the method
      // then returns "".
      if (position >= 0 && position < fileNames.length) {
        fileName = fileNames[position];
        }
      if (fileName != "")
        fileName = "Gallery176535/gallery_736234_498785_176535/" + fileName;
      else
        fileName = "";
      // For an entry a.jpg this returns the gallery folder prefix followed by /a.jpg, a path
      // relative to the assets root.
      return fileName;

      }

    /*** Gallery176535.setPhotoAsWallpaper ***/
    @SuppressLint("NewApi")
    private void setPhotoAsWallpaper(int position) {
      // GINGERBREAD is API 9; from there, or whenever WallpaperHelper asks for it, the photo goes
      // through a "set as" chooser instead of being set directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {

        // Export the photo to public storage and launch the image picker 
        // used for setting a wallpaper
        if (wallpaperEnabled) {

          // Set the photo at the selected position as the wallpaper
          String assetPath = getPhotoPath(position);

          if (assetPath != "") {

            // wallpaperEnabled is true inside this branch, so the export is always named as a
            // wallpaper file.
            Uri wallpaperPictureUri = exportPhotoToGallery(position,wallpaperEnabled);

            // Resolve the wallpaper picture URI from MediaStore.Images 
            File f = new File(wallpaperPictureUri.getPath());
            String pictureAbsolutePath = f.getAbsolutePath();
            ContentResolver cr = getContentResolver();
            // Looks up an existing media row whose DATA column equals the exported file's path,
            // fetching only its _ID.
            Cursor cursor = 
                cr.query(
                  MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                  new String[] {MediaStore.Images.Media._ID},
                  MediaStore.Images.Media.DATA + "=? ",
                  new String[] {pictureAbsolutePath}, null);
            Uri pictureUri = null;
            // A match gives a content URI with the row id appended, for example …/images/media/42.
            if (cursor != null && cursor.moveToFirst()) {
              int id = cursor.getInt(
                cursor.getColumnIndex(MediaStore.MediaColumns._ID));
              pictureUri = Uri.withAppendedPath(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                String.valueOf(id));
              }
            else if (f.exists() ) {
              ContentValues values = new ContentValues();
              values.put(MediaStore.Images.Media.DATA, pictureAbsolutePath);
              pictureUri = cr.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
              }
            // Closed on both the found and not-found paths once the id has been read.
            if (cursor != null) {
              cursor.close();
              }

            if (pictureUri!=null) {

              // Build and launch the "set as wallpaper" image picker using 
              // the FLAG_GRANT_ URI permission flags
              Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
              intent.setDataAndType(pictureUri, "image/*");
              intent.putExtra("mimeType", "image/*");
              // The grant flags let whichever app the user picks open the MediaStore URI.
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | 
                  Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
              Intent wallpaperIntent = Intent.createChooser(intent, 
                  getString(R.string.set_as_chooser_title));
              // Starts the chooser in a new task.
              wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              getActivityTitleForAnalytics();
              try {
                startActivity(wallpaperIntent);
                }
              catch (ActivityNotFoundException ex) {

                // No picker available: use the helper's fallback if it has
                // one, else set the wallpaper stream directly
                if (WallpaperHelper.hasFallback()) {
                  WallpaperHelper.openFallback(this);
                  }
                else {
                  try {
                    String assetPath0 = getPhotoPath(position);
                    if (assetPath0 != "") {
                      try {
                        // Set before setStream so the flag is already true when the
                        // wallpaper-changed broadcast reaches the receiver.
                        wallpaperPending = true; // notify the receiver
                        InputStream wallpaperStream = 
                            getResources().getAssets().open(assetPath0);
                        WallpaperManager wallpaperManager = 
                            WallpaperManager.getInstance(this);
                        // setStream decodes the asset and applies it as the wallpaper
                        // synchronously.
                        wallpaperManager.setStream(wallpaperStream);
                        getActivityTitleForAnalytics();
                        }
                      catch (IOException ex0) {
                        // Reset so that a later, unrelated wallpaper change does not trigger the
                        // success toast.
                        wallpaperPending = false;
                        Toast.makeText(this,R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                        }
                      }
                    }
                  catch (NullPointerException ex0) {
                    }
                  }
                }
              }
            }
          }
        }
      else {

        // Below API level 9, use WallpaperManager's stream setter
        if (wallpaperEnabled) {

          // Set the photo at the selected position as the wallpaper
          String assetPath  =  getPhotoPath(position);

          if (assetPath != "") {
            try {
              // Set before the call so the receiver sees it when the change broadcast arrives; the
              // catch resets it.
              wallpaperPending = true;    // notify the receiver
              InputStream wallpaperStream = getResources()
                      .getAssets().open(assetPath);
              WallpaperManager wallpaperManager = 
                  WallpaperManager.getInstance(this);
              wallpaperManager.setStream(wallpaperStream);
              getActivityTitleForAnalytics();
              }
            catch (IOException ex0) {
              wallpaperPending = false;
              Toast.makeText(this, R.string.failed_to_set_wallpaper, 
                  Toast.LENGTH_LONG).show();
              }
            }
          }
        }
      }

    /*** Gallery176535.<init> ***/
    public Gallery176535() {
      super();
      }

    /*** Gallery176535.getActivityTitleForAnalytics ***/
    @Override
    protected String getActivityTitleForAnalytics() {
      return getText(R.string.Gallery176535_activity_title).toString();
      }

    /*** Gallery176535.getActivityTypeForAnalytics ***/
    @Override
    protected String getActivityTypeForAnalytics() {
      return "Photo";
      }

    /*** Gallery176535.getDetailOverridesResId ***/
    @Override
    protected int getDetailOverridesResId() {
      // Swaps the unpinned detail styles for their pinned counterparts; any other style is
      // returned unchanged.
      int base = super.getDetailOverridesResId();
      if (base==R.style.DetailOverrides_UnpinnedWithBackgroundImage)
        return R.style.DetailOverrides_PinnedWithBackgroundImage;
      if (base==R.style.DetailOverrides_UnpinnedNoImage)
        return R.style.DetailOverrides_PinnedNoImage;
      return base;
      }

    /*** Gallery176535.getHandleCustomWindowColor ***/
    @Override
    protected boolean getHandleCustomWindowColor() {
      return false;
      }

    /*** Gallery176535.getParentClassNamesArray ***/
    @Override
    public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
      }

    /*** Gallery176535.isDetailActivity ***/
    @Override
    protected boolean isDetailActivity() {
      return true;
      }

    /*** Gallery176535.isParentReachable ***/
    @Override
    protected boolean isParentReachable() {
      // The string "material" is passed to the resolver unchanged.
      return parentResolver.isParentReachable(this,"material");
      }

    /*** Gallery176535.isToolbarEnabled ***/
    @Override
    protected boolean isToolbarEnabled() {
      return true;
      }

    /*** Gallery176535.onBackPressed ***/
    @Override
    public void onBackPressed() {
      super.onBackPressed();
      }

    /*** Gallery176535.onContextItemSelected ***/
    @Override
    public boolean onContextItemSelected(MenuItem item) {

      // The group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares.
      // Group 2 is consumed with no action.
      int position = pager.getCurrentItem();
      if (position!=-1) {
        switch (item.getGroupId()) {
          case 1:
            if (wallpaperEnabled) {
              checkPermissionAndSetWallpaper();
              }
            return true;
          case 2:
            return true;
          case 3:
            if (shareEnabled) {
              Intent shareIntent = createShareIntent(position);
              if (shareIntent!=null)
                startActivity(shareIntent);
              }
            return true;
          default:
            break;
          }
        }
      return super.onContextItemSelected(item);
      }

    /*** Gallery176535.onCreate ***/
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Gallery176535_activity_title);

      // The fallback true applies only when the bundle lacks the CaptionState key; the same key
      // and fallback are used in onRestoreInstanceState.
      if (savedInstanceState!=null) {
        captionsVisible = savedInstanceState.getBoolean("CaptionState",true);
        }
      else {
        captionsVisible = captionsEnabledByDefault;
        }

      // Init the imageCache and wallpaper receiver
      imageCache = ImageCache.getInstance(this);
      IntentFilter intentFilter = new IntentFilter(
          Intent.ACTION_WALLPAPER_CHANGED);
      // Paired with unregisterReceiver in onDestroy; leaving out either call leaks the receiver or
      // throws on unregister.
      registerReceiver(wallpaperReceiver,intentFilter);

      // Generate custom view
      pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
      pager = findViewById(R.id.pager);
      // A 16 dp gap between pages is converted to pixels for this screen, so a density of 2.0
      // gives 32 px.
      float dps = 16;
      int pixels = (int)TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,dps,getResources().getDisplayMetrics());
      pager.setPageMargin(pixels);
      pager.setAdapter(pagerAdapter);
      // The activity listens to page changes so it can refresh captions as pages scroll into view.
      pager.setOnPageChangeListener(this);
      if (useIndexExtra) {
        Bundle extras = getIntent().getExtras();
        int position = -1;
        if (extras != null) 
          position = extras.getInt("index_position",-1);
        // setCurrentItem is called with smoothScroll false, so the pager opens directly on the
        // requested page.
        if (position != -1)
          pager.setCurrentItem(position,false);
        }

      LinearLayout adLayout = findViewById(R.id.contentAdLayout);
      // The same ad load runs again in onDelayedAdLoad.
      AdLoader.loadAd(this,adLayout, AdConfig.CONTENT);

      }

    /*** Gallery176535.onCreateContextMenu ***/
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, 
        ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      menu.setHeaderTitle(R.string.photo_context_menu_title);
      if (wallpaperEnabled) {
        // Group ids 1 and 3 must stay in step with the switch in onContextItemSelected.
        menu.add(1,0,0,R.string.photo_context_menu_wallpaper);
        }
      if (shareEnabled) {
        menu.add(3,0,0,R.string.photo_context_menu_share);
        }
      }

    /*** Gallery176535.onCreateOptionsMenu ***/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

      // Inflate the menu; this adds items to the action bar if it is present
      MenuInflater inflater = getMenuInflater();
      // The inflated menu holds the captions and set_as_wallpaper items, and each is removed below
      // when its feature is off.
      inflater.inflate(R.menu.photo_viewer_options_menu, menu);
      MenuItem item = null;
      if (menu!=null) {
        if (!captionsEnabledByDefault) {
          menu.removeItem(R.id.captions);
          }
        if (!wallpaperEnabled) {
          menu.removeItem(R.id.set_as_wallpaper);
          }
        }
      if (shareEnabled) {
        // The share item is added in code rather than in the menu resource and is always shown in
        // the action bar with the share icon.
        item = menu.add(Menu.NONE,R.id.share,Menu.NONE,R.string.options_menu_share);
        if (item!=null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          if (item!=null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
            }
          }
        }
      return super.onCreateOptionsMenu(menu);
      }

    /*** Gallery176535.onDelayedAdLoad ***/
    @Override
    public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      LinearLayout adLayout = findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this,adLayout, AdConfig.CONTENT);

      }

    /*** Gallery176535.onDestroy ***/
    @Override
    public void onDestroy() {
      super.onDestroy();
      // Unregisters the receiver registered in onCreate.
      unregisterReceiver(wallpaperReceiver);
      }

    /*** Gallery176535.onOptionsItemSelected ***/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

      // Handle item selection
      switch (item.getItemId()) {
        case R.id.set_as_wallpaper:
          checkPermissionAndSetWallpaper();
          return true;
        case R.id.share:
          Intent shareIntent = createShareIntent(pager.getCurrentItem());
          if (shareIntent!=null)
            startActivity(shareIntent);
          return true;
        case R.id.captions:

          // Toggle the caption state
          captionsVisible = !captionsVisible;

          // Reload the visible item with the new caption state
          int currentItem = pager.getCurrentItem();
          // Only the visible page animates its caption change.
          refreshFragmentAt(currentItem,captionsVisible,true);

          // Update the caption state of the other live fragments
          for (int index = 0; index<pagerAdapter.getCount(); index++) {
            PhotoViewerFragment f = null;
            WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(index);
            if (ref!=null) {
              f = (PhotoViewerFragment) ref.get();
              }
            if (index!=currentItem && f!=null) {
              f.setCaptionsVisible(captionsVisible,false);
              }
            }

          return true;
        default:
          break;
        }
      return super.onOptionsItemSelected(item);
      }

    /*** Gallery176535.onPageScrollStateChanged ***/
    @Override
    public final void onPageScrollStateChanged(int state) {

      }

    /*** Gallery176535.onPageScrolled ***/
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      // Turn on or off captions of views around the center item
      refreshFragmentAt(position,captionsVisible,false);
      refreshFragmentAt(position+1,captionsVisible,false);

      }

    /*** Gallery176535.onPageSelected ***/
    @Override
    public final void onPageSelected(int position) {

      pager.activeView = null;

      // Toggle the visible caption corresponding to the selected item
      refreshFragmentAt(position,captionsVisible,false);

      }

    /*** Gallery176535.onPause ***/
    @Override
    protected void onPause() {
      super.onPause();

      }

    /*** Gallery176535.onRestoreInstanceState ***/
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

      if (savedInstanceState!=null) {
        // Reads the same key and fallback as onCreate, so either restore path yields the same
        // caption state.
        captionsVisible = savedInstanceState.getBoolean("CaptionState",true);
        }

      // Always call the superclass so it can restore the view hierarchy
      super.onRestoreInstanceState(savedInstanceState);

      }

    /*** Gallery176535.onResume ***/
    @Override
    protected void onResume() {
      super.onResume();

      }

    /*** Gallery176535.onSaveInstanceState ***/
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

      // Always call the superclass so it can save the view hierarchy state
      super.onSaveInstanceState(savedInstanceState);

      if (savedInstanceState!=null) {
        // Stored under CaptionState, the key that onCreate and onRestoreInstanceState read back.
        savedInstanceState.putBoolean("CaptionState",captionsVisible);
        }

      }

    /*** Gallery176535.onStart ***/
    @Override
    protected void onStart() {
      super.onStart();

      }

    /*** Gallery176535.onStop ***/
    @Override
    protected void onStop() {
      super.onStop();

      }

    /*** Gallery176535.setContentView ***/
    @Override
    protected void setContentView() {
      setContentView(R.layout.photo_main);
      }

    // Fields

    private int storagePermissionRequest;

    }
