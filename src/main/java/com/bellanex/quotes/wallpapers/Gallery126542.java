/*
 * Shows the bundled album photos as square thumbnails in a RecyclerView, opens a detail screen on
 * tap, and offers long-press actions to set a photo as wallpaper or share it. onCreate sizes the
 * cells from the screen width, attaches PhotoAdapter (thumbnails come from ImageCache) and
 * registers a wallpaper-change receiver that onDestroy unregisters. The wallpaper action first
 * secures external-storage write permission, then copies the asset to the public pictures folder,
 * resolves its MediaStore entry and offers it to a "set as" chooser, falling back to
 * WallpaperHelper or WallpaperManager. Sharing sends a content URI built from the asset path.
 */
package com.bellanex.quotes.wallpapers;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery126542 extends AndromoActivity implements PhotoClickListener {
    /**
     * Wallpaper actions, both the context-menu entry and setAsWallpaper, are on unless
     * DeviceUtils.isWallpaperRestricted() says the device gives apps no wallpaper access. The value
     * is read once, when the class loads.
     */
    private static boolean wallpaperEnabled = !DeviceUtils.isWallpaperRestricted();
    /**
     * Gates the share context-menu entry and the share branch of onContextItemSelected; together
     * with wallpaperEnabled it also decides whether rows get a context menu at all.
     */
    private static boolean shareEnabled = true;
    /**
     * Set to 2 just before storage permission is asked for; PermissionDialogListener reads it so a
     * request started from the rationale dialog returns to onRequestPermissionsResult under the
     * same code as a direct request.
     */
    int permissionRequestCode;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery126542_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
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
    protected boolean isParentReachable() {
        return (parentResolver.isParentReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Registered in onCreate for ACTION_WALLPAPER_CHANGED. It shows the success toast only when
     * wallpaperSetPending is true, so wallpaper changes this activity did not start pass without a
     * toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Clearing the flag limits the toast to one per set, even if several change
                // broadcasts arrive.
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * True from just before a direct WallpaperManager.setStream call until the change broadcast
     * arrives or opening the asset fails. The chooser route never sets it, so that route shows no
     * success toast.
     */
    private boolean wallpaperSetPending = false;
    private final WallpaperChangeReceiver changeReceiver = new WallpaperChangeReceiver();
    /**
     * Square cell edge in pixels, computed in onCreate and handed to PhotoAdapter for every
     * thumbnail.
     */
    private int itemSize = 0;
    private int spanCount = 0;

    private Uri copyAssetToPictures(int position, boolean generateName) {
        Uri targetUri = null;
        String targetName;
        String targetExtension;
        String targetPath;
        String sourcePath = getPhotoPath(position);
        if (sourcePath != "") {
            Uri uri = Uri.parse(sourcePath);
            if ((uri != null)) {
                String name = uri.getLastPathSegment();
                // The extension keeps its dot: "sunset.png" gives ".png".
                targetExtension = name.substring(name.lastIndexOf("."));
                targetName = name;
                // Renaming example: source "sunset.png" becomes target name "wallpaper" with
                // extension ".png".
                if (generateName) {
                    if ((name != null) && !("".equals(name))) {
                        targetExtension = name.substring(name.lastIndexOf("."));
                        targetName = "wallpaper";
                    } else {
                        targetName = "wallpaper";
                        targetExtension = ".jpg";
                    }
                } else if ((name == null) || "".equals(name)) {
                    targetName = "image";
                    targetExtension = ".jpg";
                }
                File targetDirectory;
                // From API 8 the public Pictures directory comes from Environment; older devices
                // build the same Pictures path under external storage by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    targetDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Death Quotes Wallpapers");
                } else {
                    targetDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Death Quotes Wallpapers");
                }
                if (!targetDirectory.exists()) {
                    // If the folder cannot be created, the FileOutputStream in copyAssetToFile
                    // throws and the IOException is caught below.
                    targetDirectory.mkdirs();
                }
                targetPath = targetDirectory.getAbsolutePath();
                if (targetPath != null) {
                    targetPath = uniqueFileUri(targetPath, targetName, targetExtension);
                }
                File targetFile = null;
                if (targetPath != null) {
                    targetUri = Uri.parse(targetPath);
                    if (targetUri != null) {
                        targetFile = new File(targetUri.getPath());
                    }
                }
                if (targetFile != null) {
                    try {
                        // AssetFileDescriptor.openFd works only for assets stored uncompressed in
                        // the APK; a compressed asset makes it throw, which lands in the catch
                        // below.
                        copyAssetToFile(getResources().getAssets().openFd(sourcePath), targetFile);
                        // The scan request lets the later MediaStore lookup in setAsWallpaper find
                        // the new file, but the scan runs asynchronously.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri));
                        return targetUri;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return targetUri;
    }

    private static String uniqueFileUri(String filePath, String name, String extension) {
        String targetFileName = name + extension;
        File targetFile = new File(filePath, targetFileName);
        int suffix = 0;
        while (targetFile.exists()) {
            ++suffix;
            targetFileName = name + suffix + extension;
            targetFile = new File(filePath, targetFileName);
        }
        return "file://" + filePath + File.separator + targetFileName;
    }

    /**
     * Streams the asset into the target file in 8 KB chunks; IOExceptions are printed and rethrown
     * to the caller. Both streams are closed in finally, and closing the BufferedOutputStream
     * flushes its last buffered bytes, so the file is complete only once that close succeeds.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File targetFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            int read;
            inputStream = new BufferedInputStream(descriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
            // read returns -1 at end of stream; each write copies only the bytes just read, so a
            // short final chunk adds no stale buffer data.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Looks the index up in the photo_files array and prefixes the album asset folder, so entry
     * "a.jpg" becomes that folder path plus "a.jpg". An empty entry yields an empty string, which
     * callers treat as no photo. The index must lie within the array.
     */
    private String getPhotoPath(int photoIndex) {
        final Resources resources = getResources();
        final String[] photoFiles = resources.getStringArray(R.array.Gallery126542_photo_files);
        final String albumAssetPath = "Gallery126542/gallery_736234_498785_126542/";
        final String photoName = photoFiles[photoIndex];
        return (photoName != "") ? (albumAssetPath + photoName) : "";
    }

    /**
     * Needs write permission to external storage already granted; onContextItemSelected and
     * onRequestPermissionsResult check this before calling. From API 9, or when
     * WallpaperHelper.useChooser() is true, the photo is copied out, given a MediaStore content
     * URI and offered to a "set as" chooser. Otherwise the asset stream goes straight to
     * WallpaperManager.
     */
    private void setAsWallpaper(int photoIndex) {
        if (wallpaperEnabled) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperHelper.useChooser()) {
                if (wallpaperEnabled) {
                    String photoPath = getPhotoPath(photoIndex);
                    if (photoPath != "") {
                        // wallpaperEnabled is true on this path, so the copy is named "wallpaper"
                        // plus a number.
                        Uri targetUri = copyAssetToPictures(photoIndex, wallpaperEnabled);
                        File photoFile = new File(targetUri.getPath());
                        String mediaFile = photoFile.getAbsolutePath();
                        ContentResolver resolver = getContentResolver();
                        // Matches the MediaStore row whose DATA column equals the copy's absolute
                        // path, so a file the scanner already indexed is reused rather than
                        // inserted again.
                        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Files.FileColumns._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { mediaFile }, null);
                        if ((cursor != null) && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            targetUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (photoFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, mediaFile);
                            targetUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            // No row and no file (for example after a failed copy) leaves no URI,
                            // so no chooser is shown.
                            targetUri = null;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (targetUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(targetUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            final Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chooser start its own task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            }
                            catch (ActivityNotFoundException exception) {
                                // Reached only when no activity handles the chooser;
                                // WallpaperHelper's fallback takes precedence over setting the
                                // asset directly.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                }
                                else {
                                    try {
                                        if (photoPath != "") {
                                            try {
                                                // The flag is raised before setStream, so the change
                                                // broadcast that setStream causes already finds it
                                                // true.
                                                wallpaperSetPending = true;
                                                InputStream stream = getResources().getAssets().open(photoPath);
                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                wallpaperManager.setStream(stream);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e) {
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Pre-API 9 without a chooser: the asset is set directly, with no copy or storage
                // access.
                String photoPath = getPhotoPath(photoIndex);
                if (photoPath != "") {
                    try {
                        wallpaperSetPending = true;
                        InputStream stream = getResources().getAssets().open(photoPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(stream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * -1 means not read yet; onCreate fetches it from AppUtils once per instance.
     */
    int adPlacement = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with unregisterReceiver in onDestroy; the receiver lives for the
        // activity's whole life, not only while it is visible.
        registerReceiver(changeReceiver, intentFilter);
        if (adPlacement == -1) {
            adPlacement = AppUtils.getAdPlacement(this);
        }
        setToolbarTitle(R.string.Gallery126542_activity_title);
        recyclerView = findViewById(R.id.recycler);

        if (recyclerView != null) {
            // determine number of columns based on screen size
            final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            final int screenWidth = display.getWidth();
            final int screenHeight = display.getHeight();
            // Cells start at a third of the shorter screen side; a leftover width adds one column
            // and the cells shrink to fill the row exactly. Example 1000x1800: itemSize 333,
            // spanCount 3, remainder 1 gives 4 columns of 250. Landscape 1920x1080: itemSize 360,
            // 5 columns, remainder 120 gives 6 columns of 320.
            itemSize = Math.min(screenWidth/3, screenHeight/3);
            spanCount = screenWidth/itemSize;
            double remainder = screenWidth - itemSize * spanCount;
            if (remainder > 0) {
                spanCount += 1;
            }
            itemSize = screenWidth/spanCount;

            recyclerView.setHasFixedSize(true);

            final int linearLayout = 0;
            final int gridLayout = 1;
            // layoutType is 1 here, so a GridLayoutManager with spanCount columns is used; any
            // other value gives a single-column list.
            switch (layoutType) {
                case linearLayout:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case gridLayout:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            // The activity is the click listener, so taps come back to openPhotoDetail with the
            // adapter position.
            photoAdapter = new PhotoAdapter(this, itemSize, this);

            if (layoutType == gridLayout) {
                // Spacing is added only between grid cells, not in the linear layout.
                recyclerView.addItemDecoration(new SpaceItemDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(photoAdapter);
        }

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);

    }

    /**
     * Loads the detail activity by class name; if the class cannot be found, nothing happens.
     * CLEAR_TOP returns to an existing instance in the task instead of stacking another, and
     * "index_position" carries the tapped index.
     */
    @Override
    public final void openPhotoDetail(int photoIndex) {
        Class c = null;
        try {
            c = Class.forName("com.bellanex.quotes.wallpapers.Gallery126542_Content");
        } catch (ClassNotFoundException e) {
        }
        if (c != null) {
            final Intent intent = new Intent(this, c);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", photoIndex);
            ActivityLauncher.launch(this,intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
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
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate; an activity that leaves a receiver registered
        // when destroyed is reported by Android as leaking it.
        unregisterReceiver(changeReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    protected RecyclerView recyclerView;
    PhotoAdapter photoAdapter;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * 1 selects the grid layout, 0 a single-column list.
     */
    private int layoutType = 1;
    
    /**
     * One row per entry of the photo_index_files array, while getPhotoPath reads photo_files; a
     * row's position is used as the index into photo_files, so both arrays must list the photos in
     * the same order.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener listener;
            public PhotoViewHolder(View itemView, int size, PhotoClickListener listener) {
                super(itemView);
                this.listener = listener;
                itemView.setOnClickListener(this);
                // A row gets a context menu only when at least one of the two actions is on.
                if (wallpaperEnabled | shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                this.thumbnail = itemView.findViewById(R.id.thumbnail);
                if (this.thumbnail != null){
                    // Forces the thumbnail to a size-by-size square so every grid cell has the
                    // same height.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                }
            }
            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    final int position = getAdapterPosition();
                    listener.openPhotoDetail(position);
                }
            }
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes the menu item ID, which onContextItemSelected reads
                // back as the photo index; it is -1 while the row has no position, and that value
                // is passed to the superclass instead.
                final int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                // Group 1 selects the wallpaper action and group 3 the share action in
                // onContextItemSelected.
                if (wallpaperEnabled) menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                if (shareEnabled) menu.add(3, position, 0, R.string.photo_context_menu_share);
            }
        }
        private final LayoutInflater inflater;
        private ImageCache imageCache = null;
        Resources resources;
        int arrayResId = R.array.Gallery126542_photo_index_files;
        String[] photoFiles;
        private int thumbnailSize;
        private PhotoClickListener clickListener;

        public  PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener clickListener) {
            super();
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(arrayResId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }
        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }
        

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
            if (photoViewHolder != null && photoViewHolder.thumbnail != null) {
                ImageCallback imageCallback;
                final String albumAssetPath = "Gallery126542/gallery_736234_498785_126542/";
                final String gallery = ((albumAssetPath != null) && (albumAssetPath != "") ? albumAssetPath : "");
                // The view's tag holds the asset path while the bitmap is looked up. When load
                // returns a cached bitmap, it is shown at once and the tag is cleared; otherwise
                // the tag keeps the path and the view is left to imageCallback.
                imageCallback = new ImageCallback(photoViewHolder.thumbnail, gallery + photoFiles[position]);
                String tag = gallery + photoFiles[position];
                photoViewHolder.thumbnail.setTag(tag);
                BitmapDrawable cachedBitmap = imageCache.load(gallery + photoFiles[position], imageCallback);
                if (cachedBitmap != null) {
                    photoViewHolder.thumbnail.setImageDrawable(cachedBitmap);
                    photoViewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            PhotoViewHolder viewHolder = new PhotoViewHolder(v, thumbnailSize, clickListener);
            return viewHolder;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, com.bellanex.quotes.wallpapers.ads.AdConfig.CONTENT);
    }

    /**
     * Photo index remembered across the asynchronous permission request, so
     * onRequestPermissionsResult can set the right wallpaper once access is granted.
     */
    private int selectedPosition;
    private int pendingPosition = -1;
    
    /**
     * Code 2 is the storage request from the wallpaper action. On a grant it resumes
     * setAsWallpaper with selectedPosition; a denial or an empty result array, as from a cancelled
     * request, does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    switch (requestCode) {
                        case 2:
                            setAsWallpaper(selectedPosition);
                            break;
                    }
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Item ID carries the photo index and group ID the action, as set in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int photoIndex = menuItem.getItemId();
        if (photoIndex != -1) {
            String photoPath = "";
            switch (menuItem.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        permissionRequestCode = 2;
                        selectedPosition = photoIndex;
                        // Without permission, either a rationale dialog or a direct request is
                        // shown and true is returned at once; the wallpaper is set later from
                        // onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                final String message = getString(R.string.file_save_permission_request);
                                final PermissionDialogListener listener = new PermissionDialogListener(this);
                                new android.support.v7.app.AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create().show();
                                return true;
                            } else {
                                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                return true;
                            }
                        } else {
                            setAsWallpaper(selectedPosition);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent chooser = null;
                        if (shareEnabled) {
                            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            photoPath = getPhotoPath(photoIndex);
                            if (photoPath != "") {
                                // The share URI is the FileAssetProvider content URI followed by
                                // the asset path; the intent declares the type image/jpeg.
                                final String provider = "content://com.bellanex.quotes.wallpapers.provider.FileAssetProvider/";
                                Uri targetUri = Uri.parse(provider + photoPath);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, targetUri);
                                chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            }
                        }
                        if (chooser != null) {
                            startActivity(chooser);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every handled group, including group 2, reports the item as consumed even when
            // nothing was done.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
}
