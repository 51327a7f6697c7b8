/*
 * Shows a swipeable gallery of photos bundled as app assets, with one fragment page per entry in a
 * string-array resource, and lets the user share the current photo or set it as wallpaper. Page
 * callbacks and the captions menu toggle push one captionsShown flag into the fragments, which the
 * adapter tracks by position through weak references. The flag survives recreation through the
 * saved-state bundle. Setting a wallpaper first passes a storage-permission check that uses
 * request code 2. It then either streams the asset straight to WallpaperManager, or exports it to
 * the public pictures folder, finds or inserts it in MediaStore and opens an attach-data chooser.
 */
package com.bellanex.quotes.wallpapers;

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

public class Gallery176475 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Built once in the static initializer and shared by every instance of this activity; only
     * isParentReachable uses it.
     */
    private static AndromoActivity.ParentResolver parentResolver;

    /**
     * The pager widget, which shows the photos and allows swiping horizontally between them.
     */
    PhotoViewPager pager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    PhotoPagerAdapter pagerAdapter;

    /**
     * Last-selected index.
     */
    int selectedIndex = -1;

    /**
     * If true, scrolls the pager adapter to the selected position specified in the intent.
     */
    private boolean openAtIndex = false;

    // options
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    /**
     * Both flags start true and are private. shareEnabled gates the share menu entries and
     * createShareIntent. captionsEnabledByDefault is the first caption state and decides whether
     * the captions menu item is kept.
     */
    private boolean shareEnabled = true;
    private boolean captionsEnabledByDefault = true;

    // Set/Share
    private int permissionRequestCode;
    /**
     * Listens for ACTION_WALLPAPER_CHANGED; registered in onCreate and unregistered in onDestroy,
     * so it lives as long as the activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream call and cleared on IOException or when
     * the change broadcast arrives, so the success toast appears only for wallpapers set directly
     * here; the chooser path leaves it false.
     */
    private boolean wallpaperPending = false;

    // saved state
    private boolean captionsShown = captionsEnabledByDefault;

    // Passed to each photo fragment
    private ImageCache imageCache = null;

    static
    {
        parentResolver = new AndromoActivity.ParentResolver();
    }

    /**
     * Android creates activities through a public no-argument constructor; all setup happens in
     * onCreate.
     */
    public Gallery176475()
    {

    }

    /**
     * Exports the photo asset to an external location with a descriptive filename.
     *
     * @param index The index of the photo to save. see {@link #getPhotoPath(int)}
     *
     * @return the exported file URI, or null if no destination could be determined.
     */
    private Uri exportPhotoFile(int index, boolean isWallpaper)
    {
        // Stays null when the index has no asset path, in which case nothing is written.
        Uri exportedUri = null;

        // check on a photo path for the image, determine whether it can be exported
        String photoPath = getPhotoPath(index);
        // getPhotoPath yields an empty string for an out-of-range index or a blank array entry, so
        // no file work starts for those.
        if (photoPath != "")
        {
            // determine the original file's extension
            String expectedDescription = "";
            String expectedExt = "";
            Uri fileUri = Uri.parse(photoPath);
            if (fileUri != null)
            {
                String fileName = fileUri.getLastPathSegment();
                // The extension keeps its dot, e.g. "sunset.jpg" gives ".jpg".
                String extFromFN = fileName.substring(fileName.lastIndexOf("."));
                expectedDescription = "image";
                expectedExt = extFromFN;

                // A wallpaper export is named "wallpaper" plus the asset's extension, e.g.
                // "wallpaper.jpg" before uniqueFileUri adds a number.
                if (isWallpaper)
                {
                    // Check the description of the photo
                    if (fileName != null && !"".equals(fileName))
                    {
                        expectedExt = fileName.substring(fileName.lastIndexOf("."));
                    }
                    else
                    {
                        expectedExt = ".jpg";
                    }
                    expectedDescription = "wallpaper";
                }
                else
                {
                    if (fileName != null && !"".equals(fileName))
                    {
                        expectedDescription = fileName;
                    }
                    else
                    {
                        expectedExt = ".jpg";
                    }
                }

                // determine the destination directory
                File destDir = null;
                // getExternalStoragePublicDirectory exists from API 8 on; older systems get the
                // Pictures path built by hand under the storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
                {
                    destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
                }
                else
                {
                    destDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
                }
                if (!destDir.exists())
                {
                    // Creates the folder and any missing parents on the first export.
                    destDir.mkdirs();
                }

                // Generate a unique filename
                String destPath = destDir.getAbsolutePath();
                Uri filePathUri = (destPath != null ? Uri.parse(uniqueFileUri(destPath, expectedDescription, expectedExt)) : null);

                // determine that a file object exists
                File destinationFile = null;
                if (filePathUri != null)
                {
                    exportedUri = filePathUri;
                    destinationFile = new File(filePathUri.getPath());
                }

                // if possible, try copying the file
                if (destinationFile != null)
                {
                    try
                    {
                        // openFd gives a descriptor onto the asset inside the package, which
                        // copyAssetToFile streams into the destination file; the scan broadcast
                        // that follows asks the media scanner to index the new file.
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), destinationFile);

                        // Let the local scanner know that the photo is available
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportedUri));
                    }
                    catch (IOException e)
                    {
                        // A failed copy is only logged and the URI is still returned; setWallpaper
                        // checks file.exists() before inserting into MediaStore.
                        e.printStackTrace();
                    }
                }
            }
        }

        return exportedUri;
    }

    /**
     * Returns a "file://" URI in the given directory whose file name does not exist yet.
     */
    private static String uniqueFileUri(String destPath, String description, String ext)
    {
        // Tries the bare name first, then appends 1, 2 and so on; e.g. with "wallpaper.jpg" and
        // "wallpaper1.jpg" present, the loop stops at "wallpaper2.jpg".
        String filename = description + ext;
        File file = new File(destPath, filename);
        int index = 0;
        while (file.exists())
        {
            filename = description + ++index + ext;
            file = new File(destPath, filename);
        }

        // Built by plain concatenation, so the path is not percent-encoded.
        return "file://" + destPath + File.separator + filename;
    }

    private void checkStoragePermission()
    {
        // Code 2 is the value onRequestPermissionsResult matches; the no-rationale branch below
        // passes the literal 2, so both must change together.
        permissionRequestCode = 2;
        // With permission already granted the wallpaper is set at once; otherwise the set happens
        // later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // No permission to write -- need to request it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Tell the user why we need it.
                String explanation = getString(R.string.file_save_permission_request);

                // One listener serves both dialog buttons and tells them apart by the button
                // argument.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button)
                    {
                        // Cancel just dismisses the dialog, so no request is made and no wallpaper
                        // is set.
                        if (button != DialogInterface.BUTTON_POSITIVE)
                        {
                            return;
                        }
                        ActivityCompat.requestPermissions(Gallery176475.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                    }
                };

                // Show the explanation, and then request permission again.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(explanation);
                builder.setPositiveButton(android.R.string.ok, listener);
                builder.setNegativeButton(android.R.string.cancel, listener);
                builder.create().show();
            }
            else
            {
                // Prompt with no explanation.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        }
        else
        {
            // We have permission. Set the wallpaper.
            setWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Updates the caption state of the photo fragment at the given position.
     */
    private void refreshPhotoFragment(int position, boolean captionsVisible, boolean animated)
    {
        // Drops positions outside the pager; e.g. onPageScrolled on the last page asks for
        // position + 1, which equals getCount() and returns here.
        if (position < 0 || position >= pagerAdapter.getCount())
        {
            // out of bounds
            return;
        }

        // FragmentStatePagerAdapter returns the fragment it already holds for this position or
        // builds one through getItem; the override below also refreshes the stored weak reference.
        PhotoViewerFragment photoFragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
        if (photoFragment != null)
        {
            photoFragment.setCaptionsVisible(captionsVisible, animated);
        }
    }

    /**
     * Copies the asset to the given file.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File outFile)
        throws IOException
    {
        InputStream is = null;
        OutputStream os = null;
        try
        {
            is = new BufferedInputStream(asset.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(outFile));
            // Copies in 8 KB chunks.
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream; a chunk may be shorter than the buffer, so only
            // count bytes are written.
            while ((count = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, count);
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            // Logged and rethrown so the caller's catch still sees the failure.
            throw ioe;
        }
        finally
        {
            // Input is closed before output; closing the BufferedOutputStream flushes its
            // remaining bytes to the file.
            try
            {
                if (is != null)
                {
                    is.close();
                }
                if (os != null)
                {
                    os.close();
                }
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    /**
     * Returns a chooser wrapping ACTION_SEND for the photo, or null when sharing is off or the
     * index has no asset, so callers check for null before startActivity.
     */
    private Intent createShareIntent(int selectedIndex)
    {
        Intent shareIntent = null;
        if (shareEnabled)
        {
            shareIntent = null;

            if (shareEnabled)
            {
                shareIntent = new Intent(Intent.ACTION_SEND);
                // The MIME type is fixed at image/jpeg whatever the asset's extension.
                shareIntent.setType("image/jpeg");

                String photoPath = getPhotoPath(selectedIndex);
                if (photoPath != "")
                {
                    // The stream is a content URI on the app's asset provider authority with the
                    // asset path appended, so the receiving app reads the photo through that
                    // provider rather than from a file.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
                        "content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath));
                }
                else
                {
                    shareIntent = null;
                }
            }
        }

        if (shareIntent != null)
        {
            // Wrapping in a chooser lets the user pick the target app each time.
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return null;
    }

    /**
     * Builds a complete asset path for the photo at the specified index, or empty string if no such asset exists.
     *
     * @param index the index of the photo within the photo files array.
     */
    private String getPhotoPath(int index)
    {
        String path = "";

        // The resource array is re-read on every call.
        String[] filenames = getResources().getStringArray(R.array.Gallery176475_photo_files);
        if (index >= 0 && index < filenames.length)
        {
            String filename = filenames[index];
            if (filename != "")
            {
                // E.g. index 0 with entry "a.jpg" yields the gallery folder prefix followed by
                // "a.jpg"; PhotoPagerAdapter.getItem hard-codes the same prefix, so both must stay
                // equal.
                path = "Gallery176475/gallery_736234_498785_176475/" + filename;
            }
        }

        return path;
    }

    private void setWallpaper(int index)
    {
        // Covers devices where DeviceUtils reports wallpapers as restricted, as well as any path
        // that skipped the menu checks.
        if (!wallpaperEnabled)
        {
            return;
        }

        // Before Gingerbread, unless WallpaperHelper asks for a chooser, the asset stream goes
        // straight to WallpaperManager; every other case exports the photo and offers it to a
        // chooser.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser())
        {
            String photoPath = getPhotoPath(index);
            if (photoPath != "")
            {
                try
                {
                    // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that the call
                    // triggers finds it true.
                    wallpaperPending = true;

                    InputStream photoStream = getResources().getAssets().open(photoPath);
                    WallpaperManager wm = WallpaperManager.getInstance(this);
                    wm.setStream(photoStream);

                    getActivityTitleForAnalytics();
                }
                catch (IOException exc)
                {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            if (wallpaperEnabled)
            {
                String photoPath = getPhotoPath(index);
                if (photoPath != "")
                {
                    // wallpaperEnabled is true in this branch, so the export is named as a
                    // wallpaper.
                    Uri exportedUri = exportPhotoFile(index, wallpaperEnabled);
                    File file = new File(exportedUri.getPath());
                    Uri imageUri = null;

                    // Get an image URI that starts with content://media/
                    String filePath = file.getAbsolutePath();
                    ContentResolver cr = this.getContentResolver();
                    Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[] { filePath },
                        null);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        // The row id from the first match is appended to the images collection
                        // URI.
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            String.valueOf(id));
                    }
                    else if (file.exists())
                    {
                        // Insert it if it's missing from the MediaStore
                        ContentValues values = new ContentValues();
                        // Registering only the DATA path adds the exported file as a new
                        // MediaStore row and returns its content URI.
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // The cursor is closed whichever branch ran.
                    if (cursor != null)
                    {
                        cursor.close();
                    }

                    // When no URI was found or inserted, the method ends without any message.
                    if (imageUri != null)
                    {
                        // ACTION_ATTACH_DATA with an image type offers the photo to apps that can
                        // use it, such as wallpaper setters; the grant flags let the chosen app
                        // open the content URI.
                        Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaperIntent.setDataAndType(imageUri, "image/*");
                        wallpaperIntent.putExtra("mimeType", "image/*");
                        wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        wallpaperIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK starts the chooser in its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        try
                        {
                            startActivity(chooserIntent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            // When no activity handles the intent, WallpaperHelper's fallback is
                            // opened if it has one; otherwise the asset is streamed straight to
                            // WallpaperManager as in the old-platform branch.
                            if (WallpaperHelper.hasFallback())
                            {
                                WallpaperHelper.openFallback(this);
                            }
                            else
                            {
                                // fall back to setting the wallpaper directly
                                try
                                {
                                    // photoPath was already checked as non-empty above, so this
                                    // test always passes here.
                                    if (photoPath != "")
                                    {
                                        try
                                        {
                                            // Same pending flag as the direct branch, so the
                                            // change broadcast shows the success toast.
                                            wallpaperPending = true;

                                            InputStream photoStream = getResources().getAssets().open(photoPath);
                                            WallpaperManager wm = WallpaperManager.getInstance(this);
                                            wm.setStream(photoStream);

                                            getActivityTitleForAnalytics();
                                        }
                                        catch (IOException exc)
                                        {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                catch (NullPointerException exc)
                                {
                                    // ignored
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Required by the listener interface; scroll state changes need no work.
     */
    @Override
    public final void onPageScrollStateChanged(int state)
    {

    }

    /**
     * During a drag the current page and the one to its right can both be visible, so both get the
     * current caption flag without animation.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        refreshPhotoFragment(position, captionsShown, false);
        refreshPhotoFragment(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position)
    {
        // Resets the pager's activeView on every selection, before the newly selected page is
        // refreshed.
        pager.activeView = null;

        refreshPhotoFragment(position, captionsShown, false);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Also called during wallpaper setting, where its result is not used.
        return getString(R.string.Gallery176475_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId()
    {
        // Maps the two unpinned detail styles to their pinned versions; any other style passes
        // through unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();

        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
        {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage)
        {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverridesResId;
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
        // Delegates to the shared static resolver.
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
        // Context items are told apart by group id, matching onCreateContextMenu: 1 is wallpaper,
        // 3 is share, and group 2 is consumed without action.
        int currentIndex = pager.getCurrentItem();
        if (currentIndex != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    // click on set wallpaper
                    if (wallpaperEnabled)
                    {
                        // Goes through the permission check, which ends in setWallpaper for the
                        // current page.
                        checkStoragePermission();
                    }

                    return true;
                }

                case 2:
                {
                    // no action

                    return true;
                }

                case 3:
                {
                    // click on share

                    if (shareEnabled)
                    {
                        Intent shareIntent = createShareIntent(currentIndex);
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    return true;
                }
            }
        }

        // Any other group falls through to the base activity.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176475_activity_title);

        // A saved bundle wins over the default, and a bundle without the key reads as true.
        captionsShown = (savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault);

        // set up stuff
        imageCache = ImageCache.getInstance(this);

        // wallpaper and share stuff
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before the pager is set up; onDestroy must unregister it or the receiver
        // leaks.
        registerReceiver(wallpaperReceiver, filter);

        // pager and adapter
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // 16 dp between pages, converted to pixels; e.g. 32 px on a screen with density 2.0.
        pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // This activity receives page callbacks to keep captions in step.
        pager.setOnPageChangeListener(this);

        // openAtIndex is false unless changed; when set, the extra "index_position" picks the
        // first page, and -1 or missing extras leave page 0.
        if (openAtIndex)
        {
            Bundle intentBundle = this.getIntent().getExtras();
            int indexSelected = (intentBundle != null ? intentBundle.getInt("index_position", -1) : -1);
            if (indexSelected != -1)
            {
                pager.setCurrentItem(indexSelected, false);
            }
        }

        // Fills contentAdLayout; onDelayedAdLoad loads into the same container again.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled)
        {
            // Group ids 1 and 3 are the values onContextItemSelected switches on.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled)
        {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // if caption show/hide is disabled by default, remove the menu option
        if (menu != null)
        {
            // Without captions on by default, the show/hide item is taken out.
            if (!captionsEnabledByDefault)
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
            // Share is added in code with id R.id.share so onOptionsItemSelected handles it; the
            // icon shows only because it is pinned to the action bar.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // show ads
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // wallpaperEnabled is checked inside setWallpaper, and the item is removed from the
            // menu when it is false.
            case R.id.set_as_wallpaper:
            {
                // click on set wallpaper
                checkStoragePermission();

                return true;
            }
            case R.id.share:
            {
                // click on share
                Intent shareIntent = createShareIntent(pager.getCurrentItem());
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }

                return true;
            }
            case R.id.captions:
            {
                // click on captions show/hide
                captionsShown = !captionsShown;

                // Read after the flag flips, so the current page animates to the new state.
                int index = pager.getCurrentItem();

                // immediately change state on current page
                refreshPhotoFragment(index, captionsShown, true);

                // change the state on all other tracked pages
                for (int i = 0; i < pagerAdapter.getCount(); i++)
                {
                    // Other pages are reached through the adapter's weak references; a ref that
                    // was cleared or collected gives null and is skipped. Pages created later take
                    // the new flag from getItem, which reads captionsShown.
                    Fragment fragment = null;
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null)
                    {
                        fragment = fragmentRef.get();
                    }
                    PhotoViewerFragment frag = (PhotoViewerFragment)fragment;
                    if (i != index && frag != null)
                    {
                        frag.setCaptionsVisible(captionsShown, false);
                    }
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Matches the code sent by checkStoragePermission; a denial or an empty result does
            // nothing.
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted. Do set wallpaper operation.
                    setWallpaper(pager.getCurrentItem());
                }
                break;
            default:
                // Other request codes belong to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        if (savedState != null)
        {
            // A missing key reads as true, the same as in onCreate.
            captionsShown = savedState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (outState != null)
        {
            // The key "CaptionState" is shared with onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsShown);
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
        // The layout must contain the pager and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_main);
    }

    private final class WallpaperChangedReceiver
        extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Any wallpaper change fires this broadcast, so the flag decides whether the toast is
            // shown.
            if (wallpaperPending)
            {
                // Display a toast that wallpaper is set, but only if we know that we were the one that set it.
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Builds one PhotoViewerFragment per photo and remembers each live fragment by position so
     * that caption changes can reach pages that are off screen.
     */
    public final class PhotoPagerAdapter
        extends FragmentStatePagerAdapter
    {
        /**
         * Maps position to a weak fragment reference, so the map never keeps a destroyed page
         * alive; read by the captions toggle.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);

            fragmentRefs = new HashMap<>();
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null)
            {
                // Clears the reference as the page is destroyed, so the captions loop skips it.
                fragmentRef.clear();
            }
        }

        @Override
        public final int getCount()
        {
            // The count follows the files array; the titles and captions arrays are read at the
            // same positions in getItem and must be at least as long.
            return getResources().getStringArray(R.array.Gallery176475_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position)
        {
            Resources res = getResources();
            if (res != null)
            {
                String[] photoFiles = res.getStringArray(R.array.Gallery176475_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery176475_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery176475_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null)
                {
                    // Each new fragment takes the current captionsShown value and the shared image
                    // cache.
                    return PhotoViewerFragment.newInstance("Gallery176475/gallery_736234_498785_176475/" + photoFiles[position], photoTitles[position],
                        photoCaptions[position], captionsShown, imageCache);
                }
            }

            // Null is returned only when resources or arrays are unavailable.
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            Object object = super.instantiateItem(container, position);
            if (object != null)
            {
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;

                // Keep a weak reference to the fragment so other pages can be updated later.
                WeakReference<Fragment> oldRef = fragmentRefs.get(position);
                // Clears any older reference for this position before storing the fragment just
                // returned.
                if (oldRef != null)
                {
                    oldRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return object;
        }
    }
}
