/*
 * Shows a gallery of photos bundled in the app's assets in a swipeable pager, one fragment per
 * photo, and lets the user toggle captions, share the current photo or set it as wallpaper. Asset
 * paths come from a string-array resource, prefixed with the gallery's asset folder by
 * getPhotoPath and by the adapter. Sharing copies the asset into private app storage and hands out
 * a file provider URI. Setting a wallpaper either streams the asset straight into WallpaperManager
 * or exports it to public storage, registers it with the media store and opens a "set as" chooser.
 * Caption visibility lives in captionsVisible, survives recreation through the saved state and is
 * pushed to the live page fragments.
 */
package com.ixlerel.dev739608.app921747;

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
import android.widget.Toast;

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

public class Photogallery_1600267931_20ed83a9e9_Content extends AndromoActivity implements ViewPager.OnPageChangeListener  {
	/**
	 * Shared by every instance of this activity and only used by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Set to 2 before each permission request; onRequestPermissionsResult compares against the
	 * literal 2, so the two values have to stay equal.
	 */
	private int permissionRequestCode;

	int currentPosition = -1;
	/**
	 * While true, onCreate jumps to the page given by the launching intent's "index_position"
	 * extra.
	 */
	private boolean applyIntentIndex = true;

	// feature set flags
	private boolean wallpaperSupported = !AppFlags.isWallpaperDisabled();
	private boolean shareEnabled = true;
	/**
	 * When false, the captions menu item is removed and a fresh start shows no captions.
	 */
	private boolean captionsEnabled = false;

	// notifies when the wallpaper has been changed
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Raised just before a wallpaper change is started here and lowered by the receiver or on
	 * failure, so the success toast appears only for changes this activity asked for.
	 */
	private boolean wallpaperPending = false;

	// keeps track of caption visibility between sessions
	private boolean captionsVisible = captionsEnabled;

	/**
	 * Obtained in onCreate and handed to each page fragment in getItem; it is still null before
	 * onCreate runs.
	 */
	private ThumbnailLoader thumbnailLoader = null;

	PhotoPagerAdapter adapter;
	PhotoViewPager pager;

	private Uri exportPhotoToStorage(final int position, boolean wallpaper)
	{
		String assetFilename = getPhotoPath(position);
		if (assetFilename != "") {
			Uri assetUri = Uri.parse(assetFilename);
			if (assetUri != null) {
				File extFile;

				String assetFilenameOnly = assetUri.getLastPathSegment();
				// The extension keeps its dot, so "sunset.jpg" gives ".jpg".
				String assetFilenameExt = assetFilenameOnly.substring(assetFilenameOnly.lastIndexOf("."));
				if (wallpaper) {
					if (assetFilenameOnly == null || "".equals(assetFilenameOnly)) {
						assetFilenameOnly = "wallpaper";
						assetFilenameExt = ".jpg";
					} else {
						assetFilenameExt = assetFilenameOnly.substring(assetFilenameOnly.lastIndexOf("."));
						assetFilenameOnly = "wallpaper";
					}
				} else {
					if (assetFilenameOnly == null || "".equals(assetFilenameOnly)) {
						assetFilenameOnly = "image";
						assetFilenameExt = ".jpg";
					}
				}

				File myDir;
				// From API 8 the platform call gives the public Pictures folder; older builds
				// assemble the same path by hand from the external storage root.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Rihanna Songs");
				}
				else {
					myDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Rihanna Songs");
				}
				if (!myDir.exists()) myDir.mkdirs();
				Uri fileUri = null;
				String myDirPath = myDir.getAbsolutePath();
				if (myDirPath != null) {
					String uniqueFilePath = buildUniqueFileUri(myDirPath, assetFilenameOnly, assetFilenameExt);
					if (uniqueFilePath != null) {
						fileUri = Uri.parse(uniqueFilePath);
					}
				}
				if (fileUri != null) {
					extFile = new File(fileUri.getPath());
				} else {
					extFile = null;
				}

				if (extFile != null) {
					try {
						// openFd only works for assets stored uncompressed; for other assets it
						// throws an IOException, which ends in the catch below.
						AssetFileDescriptor afd = getResources().getAssets().openFd(assetFilename);
						copyAssetToFile(afd, extFile);
						// The scan broadcast makes the new file visible to the media store and to
						// gallery apps.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
					} catch (IOException e) {
						e.printStackTrace();
						// A missing or partial copy is not handed on.
						extFile.delete();
						fileUri = null;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}

				return fileUri;
			}
		}
		return null;
	}

	/**
	 * Looks up the images media store row whose DATA column equals the file's absolute path and
	 * returns its content URI. For example, row id 42 gives EXTERNAL_CONTENT_URI followed by
	 * "/42". If no row exists but the file does, a new row holding only the path is inserted and
	 * its URI returned. If neither holds, it returns null. The cursor is closed on every path.
	 */
	private static Uri getMediaStoreUri(final Context context, final File file) {
		final String filePath = file.getAbsolutePath();
		final Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		Uri mediaContentUri = null;
		if (cursor != null && cursor.moveToFirst()) {
			final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			mediaContentUri = Uri.withAppendedPath(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,	String.valueOf(id));
		} else if (file.exists()) {
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			mediaContentUri = context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		if (cursor != null) {
			cursor.close();
		}
		return mediaContentUri;
	}
	
	private static String buildUniqueFileUri(final String basePath, final String fileName, final String fileExt) 
	{
		String uniqueName = fileName + fileExt;
		int i = 0;
		File test = new File(basePath, uniqueName); 
		while (test.exists()) {
			uniqueName = fileName + (++i) + fileExt;
			test = new File(basePath, uniqueName);
		}
		return "file://" + basePath + File.separator + uniqueName;
	}
	
	/**
	 * Every wallpaper request goes through here. If write access to storage is already granted, it
	 * calls setWallpaper for the current page at once. Otherwise it requests the permission with
	 * code 2, first showing a rationale dialog when the platform says one is due; only that
	 * dialog's OK button goes on to the request. The outcome arrives in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermission()
	{
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Photogallery_1600267931_20ed83a9e9_Content.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
						}
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,	new String[] { 	Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
		}
		else {
			setWallpaper(pager.getCurrentItem());
		}
	}
		
	/**
	 * Positions outside 0 to count minus 1 are ignored, so onPageScrolled may pass position + 1 on
	 * the last page. instantiateItem returns the fragment already added for that position or
	 * creates it through getItem.
	 */
	private void applyCaptionState(final int position, final boolean visible, final boolean animate) {
		if (position >= 0 && position < adapter.getCount()) {
			final PhotoViewerFragment fragment = (PhotoViewerFragment)adapter.instantiateItem(pager, position);
			if (fragment != null) {
				fragment.setCaptionVisible(visible, animate);
			}
		}
	}

	/**
	 * Copies the descriptor's stream into the file in 8 KB chunks until read returns -1. Errors
	 * are printed and rethrown so that exportPhotoToStorage can delete the file and report
	 * failure. Both streams are closed in the finally block, input first.
	 */
	private static void copyAssetToFile(final AssetFileDescriptor afd, final File file) throws IOException {
		 InputStream inputStream = null;
		 OutputStream outputStream = null;
		 try {
			 byte[] buff = new byte[8192];
			 inputStream = new BufferedInputStream(afd.createInputStream());
			 outputStream = new BufferedOutputStream(new FileOutputStream(file));
			 while (true) {
				 int read = inputStream.read(buff);
				 if (read == -1) break;
				 outputStream.write(buff, 0, read);
			 }
		 } catch(final IOException ex) {
			 ex.printStackTrace();
			 throw ex;
		 } finally {
			 try {
				 if (inputStream != null) inputStream.close();
				 if (outputStream != null) outputStream.close();
			 } catch(final IOException ex) {
				 ex.printStackTrace();
				 throw ex;
			 }
		 }
	 } 

	/**
	 * The same listener gets both buttons, so callers must check which button was pressed.
	 */
	private void showPermissionRationale(final String rationale, final DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this)
		.setMessage(rationale)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.create()
		.show();
	}

	/**
	 * Copies the asset into the app's private files directory under a millisecond timestamp name
	 * with the original extension. It wraps that file in a content URI from FileProviderWrapper
	 * with the authority "<package>.provider" and grants the receiving app read access. It returns
	 * null when sharing is off, the position has no path, or the copy or URI lookup fails; the
	 * last case also shows a toast.
	 */
	private Intent createShareIntent(final int position)
	{
		Intent result = null;
		if (shareEnabled) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");

			String assetFilename = getPhotoPath(position);
			if (assetFilename != "") {
				String ext = assetFilename.substring(assetFilename.lastIndexOf("."));
				String name = String.valueOf(System.currentTimeMillis()) + ext;
				File tmp = new File(getFilesDir(), name);
				try (InputStream stream = getAssets().open(assetFilename);
					 FileOutputStream fileOutput = new FileOutputStream(tmp)) {
					int chunk = 0;

					byte[] data = new byte[1024];

					// The loop stops on any count that is not positive, which includes the -1
					// returned at end of stream.
					while ((chunk = stream.read(data, 0, data.length)) > 0) {
						fileOutput.write(data, 0, chunk);
					}

					Uri tmpUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", tmp);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, tmpUri);
					result = intent;
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.unable_to_open_file, assetFilename), Toast.LENGTH_LONG).show();
				}
			}
		}
		return result;
	}

	/**
	 * Wraps the share intent in a chooser titled with share_using; a null share intent gives null
	 * here.
	 */
	private Intent createShareChooser(final int position)
	{
		if (shareEnabled) {
			final Intent intent = createShareIntent(position);
			if (intent != null) {
				return Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		return null;
	}
	
	/**
	 * Turns a pager position into an asset-relative path inside the gallery's "gallery_1" folder.
	 * It returns "" for out-of-range positions, and callers test for that before use.
	 */
	private String getPhotoPath(final int position)
	{
		String[] photoUris = getResources().getStringArray(R.array.Photogallery_1600267931_20ed83a9e9_photo_files);
		if (position >= 0 && position < photoUris.length)
		{
			if (photoUris[position] != "") {
				return "Photogallery_1600267931_20ed83a9e9/gallery_" + "1" + "/" + photoUris[position];
			}
		}
		return "";
	}

	/**
	 * On platform versions before Gingerbread, unless FallbackHelper asks for the chooser, the
	 * asset is streamed straight into WallpaperManager. The pending flag lets the receiver show
	 * the success toast; on IOException the flag is lowered and a failure toast shown. Other
	 * versions go through openSetAsChooser. Nothing happens while wallpapers are disabled.
	 */
	@SuppressWarnings("deprecation")
	private void setWallpaper(final int position)
	{
		if (wallpaperSupported) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !FallbackHelper.useChooser()) {
				String assetFilename = getPhotoPath(position);
				if (assetFilename != "") {
					try (InputStream ims = getResources().getAssets().open(assetFilename)) {
						wallpaperPending = true;
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						wallpaperManager.setStream(ims);
						getActivityTitleForAnalytics();
					}
					catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else {
				openSetAsChooser(position);
			}
		}
	}

	/**
	 * Exports the photo to public storage, resolves its media store content URI and offers it
	 * through an ACTION_ATTACH_DATA chooser with read and write grants. If no activity can handle
	 * that intent, FallbackHelper is shown when available. Failing that, the asset is streamed
	 * directly into WallpaperManager. It returns quietly when the export fails, because the export
	 * has already shown a toast.
	 */
	private void openSetAsChooser(final int position)
	{
		if (wallpaperSupported) {
			String assetFilename = getPhotoPath(position);
			if (assetFilename != "") {
				// The guard above makes this flag true here, so the exported copy is always named
				// "wallpaper" plus a counter.
				Uri assetUri = exportPhotoToStorage(position, wallpaperSupported);
				if (assetUri == null) return;
				Uri mediaUri = getMediaStoreUri(this, new File(assetUri.getPath()));  // for media store
				if (mediaUri != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(mediaUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(
							Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_READ_URI_PERMISSION);					
					Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					try {
						// The flag is raised before the chooser opens and stays raised until the
						// next wallpaper-changed broadcast.
						wallpaperPending = true;
						startActivity(chooser);
					} catch (ActivityNotFoundException ex) {
						if (FallbackHelper.isAvailable()) {
							FallbackHelper.show(this);
						} else {
							try {
								if (assetFilename != "") {
									try (InputStream ims = getResources().getAssets().open(assetFilename)) {
										wallpaperPending = true;
										WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
										wallpaperManager.setStream(ims);
										getActivityTitleForAnalytics();
									}
									catch (IOException ioEx) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException npe) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy. It shows the success toast only while
	 * a request from this activity is pending, then lowers the flag so each request gets one
	 * toast.
	 */
	final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Besides supplying pages, it keeps a weak reference to the fragment at each position. The
	 * captions toggle uses these to reach live fragments without keeping destroyed ones in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Keys are never removed, only cleared, so a lookup can give a reference whose get()
		 * returns null.
		 */
		Map<Integer,WeakReference<Fragment>> fragmentRefs = new HashMap<>();
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(final ViewGroup collection, final int position, final Object object) {
			super.destroyItem(collection, position, object);
            // Clearing the reference makes the captions loop skip a page that has been destroyed.
            final WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
            	fragmentRef.clear();
            }
		}

		@Override
		public int getCount() {
			return getResources().getStringArray(R.array.Photogallery_1600267931_20ed83a9e9_photo_files).length;
		}

		/**
		 * Builds the page from the photo, title and caption arrays at the same index, so the
		 * titles and captions arrays need at least as many entries as the photos array. Passing
		 * the current captionsVisible makes newly created pages match the state the user picked.
		 */
		@Override
		public Fragment getItem(final int position) {
			Resources res = getResources();
			if (res != null)
			{
				String[] photos = res.getStringArray(R.array.Photogallery_1600267931_20ed83a9e9_photo_files);
				String[] titles = res.getStringArray(R.array.Photogallery_1600267931_20ed83a9e9_photo_titles);
				String[] captions = res.getStringArray(R.array.Photogallery_1600267931_20ed83a9e9_photo_captions);
				if (photos != null && titles != null && captions != null) {
					return PhotoViewerFragment.newInstance("Photogallery_1600267931_20ed83a9e9/gallery_" + "1" + "/" + photos[position],
												titles[position], captions[position], captionsVisible, thumbnailLoader);
				}
			}
			return null;
		}

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The base class returns the fragment it already holds for the position or a new one
            // from getItem; the reference kept for that position is replaced either way.
            final Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                final PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                	fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<>(photoFragment));
            }
            return fragment;
        }
	}

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    	// During a swipe the page at position and the next one can both be on screen, so both get
    	// the current state without animation.
    	applyCaptionState(position, captionsVisible, false);
		applyCaptionState(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(final int position) {
		pager.activeItem = null;
    	applyCaptionState(position, captionsVisible, false);
    }
		
	@Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Photogallery_1600267931_20ed83a9e9_activity_title);
	}
	
	@Override
    protected String getActivityTypeForAnalytics() {
    	return "Photo";
    }

	@Override
	protected int getDetailOverridesResId() {
		// Turns the unpinned detail styles into their pinned versions and leaves any other style
		// id unchanged.
		int styleId = super.getDetailOverridesResId();
		if (styleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			styleId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if (styleId == R.style.DetailOverrides_UnpinnedNoImage)
			styleId = R.style.DetailOverrides_PinnedNoImage;
		return styleId;
	}
	
    @Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    };
    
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
    
    @Override
        public void onBackPressed() {
        super.onBackPressed();
	}
    
    @Override
	public boolean onContextItemSelected(final MenuItem item) {
    	// The position is compared against View.NO_ID, which is -1.
    	final int position = pager.getCurrentItem();
    	if (position != View.NO_ID) {
	    	// Group ids match those set in onCreateContextMenu: 1 starts the wallpaper permission
	    	// flow, 3 shares, and 2 is consumed with no action. Other groups go to the superclass.
	    	switch (item.getGroupId()) {
	    	case 1:
				if (wallpaperSupported) {
					requestStoragePermission();
				}
				return true;
	    	case 2:
	    		return true;
			case 3:
				if (shareEnabled) {
					final Intent intent = createShareChooser(position);
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
	    	}
    	}
    	return super.onContextItemSelected(item);
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);

	    setToolbarTitle(R.string.Photogallery_1600267931_20ed83a9e9_activity_title);

	    // reload if not first time (in case of orientation change, etc.)
		if (savedInstanceState != null) captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		else captionsVisible = captionsEnabled;

		thumbnailLoader = ThumbnailLoader.getInstance(this);
		
	    // register wallpaper change receiver
	    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
	    // This registration is paired with unregisterReceiver in onDestroy, and the pair must stay
	    // together.
	    registerReceiver(wallpaperReceiver, filter);

		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// The 16dp margin is converted to pixels, for example 32 px at a density of 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		
		// A missing extra or -1 leaves the pager on page 0. Other values are applied without
		// animation, and ViewPager clamps them to the valid range.
		if (applyIntentIndex) {
			int gotoIndex = -1;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				gotoIndex = extras.getInt("index_position", -1);
			}
			if (gotoIndex != -1) {
				pager.setCurrentItem(gotoIndex, false);
			}
		}

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConstants.AdPlacement.CONTENT);
    }
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// Group ids 1 and 3 are the keys that onContextItemSelected switches on.
		if (wallpaperSupported) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		final MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.photo_viewer_options_menu, menu);

	    if (menu != null) {
	    	// Items are removed from the inflated menu when their feature is off; share is added
	    	// afterwards in code as an always-visible action with an icon.
	    	if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
	    	}
	    	if (!wallpaperSupported) {
				menu.removeItem(R.id.set_as_wallpaper);
	    	}
	    }

    	MenuItem mi = null;
	    if (shareEnabled) {
	    	mi = menu.add(0, R.id.share, 0, R.string.options_menu_share);
	    	if (mi != null) {
	    		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	}
	    }
	    	
		if (mi != null) {
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mi.setIcon(R.drawable.ic_share_black_24dp);
		}

	    return super.onCreateOptionsMenu(menu);
	}
    
	@Override
	public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConstants.AdPlacement.CONTENT);		
	}

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
	    unregisterReceiver(wallpaperReceiver);
    }
    
    @Override
	public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.set_as_wallpaper:
			requestStoragePermission();
        	return true;

        case R.id.captions:
	    	// The current page animates to the new state. Every other page still tracked by the
	    	// adapter switches without animation, and pages created later take the state from
	    	// getItem.
	    	captionsVisible = !captionsVisible; // swap visible flag
	      	int position = pager.getCurrentItem();
	      	applyCaptionState(position, captionsVisible, true);
        	// current page updated, apply the new state to the others
			for (int i = 0; i < adapter.getCount(); ++i) {
				Fragment ref = null;
				WeakReference<Fragment> fragmentRef = adapter.fragmentRefs.get(i);
				if (fragmentRef != null) {
					ref = fragmentRef.get();
				}
    			PhotoViewerFragment fragment = (PhotoViewerFragment)ref;
				if (i != position && fragment != null) {
					fragment.setCaptionVisible(captionsVisible, false);
				}
			}
        	return true;
        	
        case R.id.share:
        	final Intent shareChooser = createShareChooser(pager.getCurrentItem());
        	if (shareChooser != null) {
        		startActivity(shareChooser);
        	}
			return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 2) {
			// An empty results array, as when the request is interrupted, counts as a denial; a
			// denial does nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setWallpaper(pager.getCurrentItem());
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
    	// Uses the same key and the same default of true as onCreate.
    	if (savedInstanceState != null) captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle saveInstanceState) 
    {
    	super.onSaveInstanceState(saveInstanceState);
    	// The "CaptionState" key must match the reads in onCreate and onRestoreInstanceState.
    	if (saveInstanceState != null) saveInstanceState.putBoolean("CaptionState", captionsVisible);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
	protected void setContentView()
    {
		// The layout must contain the pager and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.photo_main);
	}
    
}
