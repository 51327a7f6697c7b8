/*
 * An activity that pages through photos stored as app assets and listed in string-array resources,
 * showing each in a PhotoViewerFragment. From the menus the user can toggle captions, share the
 * current photo, or set it as wallpaper. The pager adapter builds fragments on demand and keeps a
 * weak reference to each one by position, so caption changes can reach pages that already exist.
 * Caption visibility is held in one activity field, which is saved and restored across recreation
 * and pushed to fragments on scroll, on selection and on menu toggle. Setting a wallpaper first
 * checks storage write permission, then copies the asset to public storage and offers an
 * attach-data chooser, with direct WallpaperManager paths on old platforms or when no chooser
 * target exists.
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

public class Gallery176541 extends AndromoActivity
    implements ViewPager.OnPageChangeListener
{
  /**
   * Page count comes from the photo_files array. The fragments map lets the activity reach
   * fragments that are still alive without keeping them from being garbage collected.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
  {

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object)
    {
      // The superclass runs first so the state adapter can save and remove the fragment. Clearing
      // the reference afterwards makes later map lookups for this position yield null.
      super.destroyItem(container, position, object);
      WeakReference<Fragment> reference = fragments.get(position);
      if (reference != null)
      {
        reference.clear();
      }
    }

    @Override
    public final int getCount()
    {
      // The array is read fresh on every call. The titles and captions arrays must be at least
      // this long, because getItem indexes them by the same position.
      return getResources().getStringArray(R.array.Gallery176541_photo_files).length;
    }

    @Override
    public final Fragment getItem(int position)
    {
      Resources resources = getResources();
      if (resources != null)
      {
        String files[] = resources.getStringArray(R.array.Gallery176541_photo_files);
        String titles[] = resources.getStringArray(R.array.Gallery176541_photo_titles);
        String captions[] = resources.getStringArray(R.array.Gallery176541_photo_captions);
        // If resources or any array is null, the method returns null instead of a fragment.
        if (files != null && titles != null && captions != null)
        {
          // The asset path uses the same prefix as getPhotoPath. Each new fragment receives the
          // current captionsVisible value, so pages created after a toggle already match it.
          return PhotoViewerFragment.newInstance("Gallery176541/gallery_736234_498785_176541/" + files[position], titles[position], captions[position], captionsVisible, imageCache);
        }
      }
      return null;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position)
    {
      // The superclass returns the fragment already held for this position, or builds one through
      // getItem. updateFragmentAt relies on this to fetch live fragments.
      Object item = super.instantiateItem(container, position);
      if (item != null)
      {
        PhotoViewerFragment fragment = (PhotoViewerFragment)item;
        WeakReference<Fragment> reference = fragments.get(position);
        if (reference != null)
        {
          reference.clear();
        }
        // Any earlier reference for the position is cleared first, so each position maps to the
        // most recent fragment only.
        fragments.put(position, new WeakReference<Fragment>(fragment));
      }
      return item;
    }

    /**
     * Keyed by page position. Entries are cleared but never removed, so a lookup can return a
     * reference whose get() is null.
     */
    Map<Integer, WeakReference<Fragment>> fragments;

    public PhotoPagerAdapter(FragmentManager fragmentManager)
    {
      super(fragmentManager);
      fragments = new HashMap<Integer, WeakReference<Fragment>>();
    }
  }

  /**
   * Listens for WALLPAPER_CHANGED. It is registered in onCreate and unregistered in onDestroy.
   */
  private final class WallpaperChangedReceiver extends BroadcastReceiver
  {

    @Override
    public final void onReceive(Context context, Intent intent)
    {
      // wallpaperPending is set only on the direct WallpaperManager paths in setAsWallpaper, so
      // changes made through the chooser or by other apps show no toast.
      if (wallpaperPending)
      {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        // Resetting the flag means one direct set produces at most one toast.
        clearWallpaperPending(Gallery176541.this);
      }
    }

    private WallpaperChangedReceiver()
    {
    }

  }


  public Gallery176541()
  {
    currentIndex = -1;
    useIndexExtra = false;
    boolean allowed;
    if (!DeviceUtils.isWallpaperRestricted())
    {
      allowed = true;
    } else
    {
      allowed = false;
    }
    // When the device reports wallpaper restriction, the wallpaper menu items are hidden and
    // setAsWallpaper does nothing.
    wallpaperEnabled = allowed;
    shareEnabled = true;
    captionsDefault = true;
    wallpaperPending = false;
    // This is only a starting value; onCreate replaces it with the saved state when one exists.
    captionsVisible = captionsDefault;
  }

  /**
   * Copies the photo at the position into a subfolder of the public Pictures directory and asks the
   * media scanner to index it. Returns null when there is no path. Otherwise it returns the target
   * URI, even when the copy throws.
   */
  private Uri savePhotoToPictures(int position, boolean asWallpaper)
  {
    File targetFile = null;
    String path = getPhotoPath(position);
    if (path != "")
    {
      Uri assetUri = Uri.parse(path);
      if (assetUri != null)
      {
        String baseName = assetUri.getLastPathSegment();
        String extension = baseName.substring(baseName.lastIndexOf("."));
        // For wallpapers the base name becomes "wallpaper" and the original extension is kept. For
        // example, "sunset.png" becomes "wallpaper" + ".png", and buildUniqueFileUri then numbers
        // any repeats.
        if (asWallpaper)
        {
          if (baseName != null && !"".equals(baseName))
          {
            extension = baseName.substring(baseName.lastIndexOf("."));
            baseName = "wallpaper";
          } else
          {
            baseName = "wallpaper";
            extension = ".jpg";
          }
        } else
        if (baseName == null || "".equals(baseName))
        {
          baseName = "image";
          extension = ".jpg";
        }
        File directory;
        // FROYO and later use the platform's public Pictures directory. Earlier builds assemble
        // the same path by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
          directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
        } else
        {
          directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
        }
        if (!directory.exists())
        {
          // Creates the folder and any missing parents before a unique name is chosen inside it.
          directory.mkdirs();
        }
        String target = directory.getAbsolutePath();
        if (target != null)
        {
          target = buildUniqueFileUri(target, baseName, extension);
        }
        Uri targetUri;
        if (target != null)
        {
          targetUri = Uri.parse(target);
          if (targetUri != null)
          {
            targetFile = new File(targetUri.getPath());
          }
        } else
        {
          targetUri = null;
        }
        if (targetFile != null)
        {
          try
          {
            copyAssetToFile(getResources().getAssets().openFd(path), targetFile);
            // The media scanner runs asynchronously, so setAsWallpaper's MediaStore query may not
            // find the file yet; in that case it inserts a row itself.
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", targetUri));
            return targetUri;
          }
          catch (IOException ioexception)
          {
            ioexception.printStackTrace();
            return targetUri;
          }
        }
        return targetUri;
      }
    }
    return null;
  }

  // Appends a counter to the name until no file with that name exists.
  private static String buildUniqueFileUri(String directory, String baseName, String extension)
  {
    String fileName = baseName + extension;
    File file = new File(directory, fileName);
    int i = 0;
    while (file.exists())
    {
      i++;
      fileName = baseName + i + extension;
      file = new File(directory, fileName);
    }
    return "file://" + directory + File.separator + fileName;
  }

  private void checkPermissionAndSetWallpaper()
  {
    // The request code must match the 2 that onRequestPermissionsResult tests. The branch below
    // also passes a literal 2, so all three values must stay equal.
    permissionRequestCode = 2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale is shown only after an earlier denial. Only the dialog's positive button
      // goes on to request the permission; cancel does nothing.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            default:
              return;

            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Gallery176541.this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
              }, permissionRequestCode);
              break;
            }
          }
        };
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).create().show();
        return;
      } else
      {
        ActivityCompat.requestPermissions(this, new String[] {
            "android.permission.WRITE_EXTERNAL_STORAGE"
        }, 2);
        return;
      }
    } else
    {
      // When permission is already granted, the current page is set at once. Otherwise setting
      // waits for onRequestPermissionsResult.
      setAsWallpaper(pager.getCurrentItem());
      return;
    }
  }

  private void updateFragmentAt(int position, boolean visible, boolean animate)
  {
    // Out-of-range positions, such as -1 or the page count itself, are ignored. This lets
    // onPageScrolled pass position + 1 on the last page.
    if (position >= 0 && position < adapter.getCount())
    {
      // Goes through instantiateItem so the adapter hands back its existing fragment and records
      // the weak reference.
      PhotoViewerFragment photoviewerfragment = (PhotoViewerFragment)adapter.instantiateItem(pager, position);
      if (photoviewerfragment != null)
      {
        photoviewerfragment.setCaptionsVisible(visible, animate);
        return;
      }
    }
  }

  @Override
  public final void onPageScrollStateChanged(int state)
  {
  }

  @Override
  public final void onPageScrolled(int position, float offset, int positionOffsetPixels)
  {
    // Applies the caption state to pages position and position + 1 without animation.
    // updateFragmentAt ignores a position + 1 past the last page.
    updateFragmentAt(position, captionsVisible, false);
    updateFragmentAt(position + 1, captionsVisible, false);
  }

  @Override
  public final void onPageSelected(int position)
  {
    pager.activeView = null;
    updateFragmentAt(position, captionsVisible, false);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Gallery176541_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Photo";
  }

  @Override
  protected int getDetailOverridesResId()
  {
    int resId = super.getDetailOverridesResId();
    // The two unpinned detail styles are swapped for their pinned counterparts; any other style is
    // returned unchanged.
    if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
    {
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    }
    if (resId == R.style.DetailOverrides_UnpinnedNoImage)
    {
      return R.style.DetailOverrides_PinnedNoImage;
    } else
    {
      return resId;
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentResolver.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int currentItem = pager.getCurrentItem();
    // If there is no current page, the superclass handles the item.
    if (currentItem == -1)
    {
      return super.onContextItemSelected(item);
    }
    // Group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for share. Group 2
    // is consumed without any action.
    switch (item.getGroupId())
    {
    default:
      return super.onContextItemSelected(item);

    case 1:
      if (wallpaperEnabled)
      {
        checkPermissionAndSetWallpaper();
      }
      return true;

    case 3:
      if (shareEnabled)
      {
        Intent intent = createShareIntent(currentItem);
        if (intent != null)
        {
          startActivity(intent);
        }
      }
      return true;

    case 2:
      return true;
    }
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    boolean visible;
    super.onCreate(bundle);
    setToolbarTitle(R.string.Gallery176541_activity_title);
    // Restores the caption flag under the "CaptionState" key, defaulting to true if the key is
    // missing. A fresh start uses captionsDefault instead.
    if (bundle != null)
    {
      visible = bundle.getBoolean("CaptionState", true);
    } else
    {
      visible = captionsDefault;
    }
    captionsVisible = visible;
    imageCache = ImageCache.getInstance(this);
    // Must stay paired with the unregisterReceiver call in onDestroy.
    registerReceiver(wallpaperChangedReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
    adapter = new PhotoPagerAdapter(getSupportFragmentManager());
    pager = findViewById(R.id.pager);
    // Converts a 16dp gap between pages into pixels; on a density of 2.0 this gives 32 px.
    pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, getResources().getDisplayMetrics()));
    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(this);
    // Only when useIndexExtra is true does the index_position extra choose the first page. A
    // missing extra or -1 leaves the pager on page 0.
    if (useIndexExtra)
    {
      Bundle extras = getIntent().getExtras();
      int startIndex;
      if (extras != null)
      {
        startIndex = extras.getInt("index_position", -1);
      } else
      {
        startIndex = -1;
      }
      if (startIndex != -1)
      {
        pager.setCurrentItem(startIndex, false);
      }
    }
    // onDelayedAdLoad repeats this same call into the same layout.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  @Override
  public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
  {
    super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
    contextmenu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperEnabled)
    {
      // Group id 1 is what onContextItemSelected maps to the wallpaper action.
      contextmenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (shareEnabled)
    {
      // Group id 3 is what onContextItemSelected maps to sharing.
      contextmenu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    if (menu != null)
    {
      // The captions toggle only appears when captions are on by default.
      if (!captionsDefault)
      {
        menu.removeItem(R.id.captions);
      }
      if (!wallpaperEnabled)
      {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    if (shareEnabled)
    {
      // The share item is added in code under R.id.share, which onOptionsItemSelected handles.
      MenuItem menuitem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (menuitem != null)
      {
        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuitem != null)
        {
          menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuitem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    unregisterReceiver(wallpaperChangedReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuitem)
  {
    switch (menuitem.getItemId())
    {
    default:
      return super.onOptionsItemSelected(menuitem);

    case R.id.set_as_wallpaper:
      checkPermissionAndSetWallpaper();
      return true;

    case R.id.share:
      Intent intent = createShareIntent(pager.getCurrentItem());
      if (intent != null)
      {
        startActivity(intent);
      }
      return true;

    case R.id.captions:
      // The captions case breaks out of the switch into the update code below; every other case
      // returns inside the switch.
      captionsVisible = !captionsVisible;
      break;
    }
    int currentItem = pager.getCurrentItem();
    // Only the visible page animates the change.
    updateFragmentAt(currentItem, captionsVisible, true);
    // Other live pages switch without animation. Collected or never-created pages are skipped here
    // and pick up the new state from getItem when next built.
    for (int i = 0; i < adapter.getCount(); i++)
    {
      Fragment fragment = null;
      WeakReference<Fragment> reference = adapter.fragments.get(i);
      if (reference != null)
      {
        fragment = reference.get();
      }
      PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
      if (i != currentItem && photoFragment != null)
      {
        photoFragment.setCaptionsVisible(captionsVisible, false);
      }
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
  {
    // Only request code 2 is handled here. Other codes go to the superclass.
    if (requestCode != 2)
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // An empty results array means the request was interrupted. A denial ends the flow silently.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
      setAsWallpaper(pager.getCurrentItem());
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    if (bundle != null)
    {
      // Uses the same key and the same default of true as onCreate, so the flag survives
      // recreation even if onCreate's value differs.
      captionsVisible = bundle.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (bundle != null)
    {
      // The key must match the one read in onCreate and onRestoreInstanceState.
      bundle.putBoolean("CaptionState", captionsVisible);
    }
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
  protected void setContentView()
  {
    setContentView(R.layout.photo_main);
  }

  private void setAsWallpaper(int position)
  {
    if (wallpaperEnabled)
    {
      // Old platforms set the wallpaper directly from the asset.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser())
      {
        String path = getPhotoPath(position);
        if (path != "")
        {
          try
          {
            // The flag is set before setStream so that the WALLPAPER_CHANGED broadcast that
            // follows triggers the success toast.
            wallpaperPending = true;
            InputStream inputstream = getResources().getAssets().open(path);
            WallpaperManager.getInstance(this).setStream(inputstream);
            getActivityTitleForAnalytics();
            return;
          }
          catch (IOException ioexception)
          {
            // On failure the flag is cleared so an unrelated later wallpaper change does not show
            // the toast.
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            return;
          }
        }
        return;
      }
      if (wallpaperEnabled)
      {
        String path = getPhotoPath(position);
        if (path != "")
        {
          // Here wallpaperEnabled is true, so the copy is saved under the "wallpaper" base name.
          Uri savedUri = savePhotoToPictures(position, wallpaperEnabled);
          File file = new File(savedUri.getPath());
          String absolutePath = file.getAbsolutePath();
          Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
              "_id"
          }, "_data=? ", new String[] {
              absolutePath
          }, null);
          Uri contentUri;
          if (cursor != null && cursor.moveToFirst())
          {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            // Example: a row with _id 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
          } else
          if (file.exists())
          {
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("_data", absolutePath);
            // If the scanner has not indexed the file yet, a row with only its path is inserted to
            // obtain a content URI.
            contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentvalues);
          } else
          {
            contentUri = null;
          }
          if (cursor != null)
          {
            cursor.close();
          }
          // With no content URI, nothing further happens and no message is shown.
          if (contentUri != null)
          {
            Intent intent = new Intent("android.intent.action.ATTACH_DATA");
            intent.setDataAndType(contentUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            try
            {
              startActivity(chooser);
              return;
            }
            catch (ActivityNotFoundException activitynotfoundexception)
            {
              // When no activity can handle the chooser, WallpaperHelper's fallback is tried
              // first. Otherwise the asset is streamed straight into WallpaperManager, as on old
              // platforms.
              if (WallpaperHelper.hasFallback())
              {
                WallpaperHelper.openFallback(this);
                return;
              }
              try
              {
                if (path != "")
                {
                  try
                  {
                    wallpaperPending = true;
                    InputStream inputstream = getResources().getAssets().open(path);
                    WallpaperManager.getInstance(this).setStream(inputstream);
                    getActivityTitleForAnalytics();
                    return;
                  }
                  catch (IOException ioexception)
                  {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                  }
                }
                return;
              }
              catch (NullPointerException nullpointerexception)
              {
                // A NullPointerException on this last path ends the method without any message.
                return;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns a chooser wrapping a SEND intent, or null when sharing is disabled or the position has
   * no asset path.
   */
  private Intent createShareIntent(int position)
  {
    if (shareEnabled)
    {
      Intent intent;
      if (shareEnabled)
      {
        intent = new Intent("android.intent.action.SEND");
        intent.setType("image/jpeg");
        String path = getPhotoPath(position);
        if (path != "")
        {
          // The stream URI is the FileAssetProvider authority followed by the asset path, so the
          // receiving app reads the photo straight from assets through that provider.
          intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + path));
        } else
        {
          intent = null;
        }
      } else
      {
        intent = null;
      }
      if (intent != null)
      {
        return Intent.createChooser(intent, getString(R.string.share_using));
      }
    }
    return null;
  }

  private static void copyAssetToFile(AssetFileDescriptor assetfiledescriptor, File file)
    throws IOException
  {
    InputStream inputstream = null;
    OutputStream outputstream = null;
    try
    {
      // Copies in 8 KB chunks until read returns -1 at the end of the asset.
      byte buffer[] = new byte[8192];
      inputstream = new BufferedInputStream(assetfiledescriptor.createInputStream());
      outputstream = new BufferedOutputStream(new FileOutputStream(file));
      do
      {
        int read = inputstream.read(buffer);
        if (read == -1)
        {
          break;
        }
        outputstream.write(buffer, 0, read);
      } while (true);
    }
    catch (IOException ioexception)
    {
      ioexception.printStackTrace();
      // The exception is rethrown after logging so savePhotoToPictures sees that the copy failed.
      throw ioexception;
    }
    finally
    {
      try
      {
        if (inputstream != null)
        {
          inputstream.close();
        }
        if (outputstream != null)
        {
          // Closing the buffered output stream flushes its remaining bytes into the file.
          outputstream.close();
        }
      }
      catch (IOException ioexception)
      {
        ioexception.printStackTrace();
        throw ioexception;
      }
    }
  }

  private String getPhotoPath(int position)
  {
    String files[] = getResources().getStringArray(R.array.Gallery176541_photo_files);
    // Returns "" for positions outside the array, such as -1 or files.length. Callers test for
    // this empty string before touching assets.
    if (position >= 0 && position < files.length && files[position] != "")
    {
      return "Gallery176541/gallery_736234_498785_176541/" + files[position];
    } else
    {
      return "";
    }
  }

  static boolean clearWallpaperPending(Gallery176541 gallery)
  {
    // Returns false in every case; the receiver ignores the result.
    gallery.wallpaperPending = false;
    return false;
  }

  /**
   * Shared by all instances. isParentReachable asks it whether a parent activity can be reached.
   */
  private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
  PhotoPagerAdapter adapter;
  int currentIndex;
  private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
  private ImageCache imageCache;
  private boolean captionsDefault;
  private boolean captionsVisible;
  PhotoViewPager pager;
  private int permissionRequestCode;
  private boolean shareEnabled;
  private boolean useIndexExtra;
  private boolean wallpaperEnabled;
  /**
   * True only while a direct WallpaperManager set is under way. The receiver reads it and clears
   * it.
   */
  private boolean wallpaperPending;



}
