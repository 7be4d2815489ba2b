/*
 * Shows a grid of photo thumbnails packaged as app assets, opens a detail screen when one is
 * tapped, and offers a long-press menu to set the photo as wallpaper or share it. onCreate sizes
 * the grid columns from the display and attaches a PhotoAdapter, which reads thumbnail names from
 * a string-array resource and loads them through ThumbnailLoader. Setting a wallpaper first checks
 * the storage-write permission, then copies the asset into the public Pictures folder, finds or
 * inserts its MediaStore entry and opens an attach-data chooser, with WallpaperManager.setStream
 * as the direct path. The wallpaperPending flag is set before each wallpaper attempt and read by a
 * receiver, registered in onCreate and unregistered in onDestroy, to show a success toast. Sharing
 * sends a content URI built from the asset path.
 */
package com.ixlerel.dev739608.app921747;

import android.Manifest;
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

public class Photogallery_1600267931_20ed83a9e9 extends AndromoActivity implements OnItemClickListener {
	/**
	 * Computed once when the class loads; holders read it to decide whether to attach a context
	 * menu and whether to add the wallpaper item.
	 */
	private static boolean wallpaperEnabled = !AppFlags.isWallpaperDisabled();
	/**
	 * Because this is true, every holder attaches a context-menu listener and shows the share
	 * item.
	 */
	private static boolean shareEnabled = true;
	/**
	 * One receiver per activity instance, registered in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
	PhotoAdapter photoAdapter;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	private int lastPosition = -1;
	/**
	 * Set to true just before this activity changes the wallpaper or starts the chooser, reset on
	 * IOException, and consumed by WallpaperReceiver so only changes started here produce the
	 * success toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Holds the context-menu item id, which is the adapter position, so onRequestPermissionsResult
	 * can resume setAsWallpaper after the user grants the permission.
	 */
	private int pendingItemId;
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	
  	/**
  	 * A value of -1 means not yet loaded; onCreate fills it from AppConfig only in that case.
  	 */
  	int configId = -1;	

	// request codes for runtime permissions
    int permissionRequestCode;

    // layout
  	private int columnWidth = 0;
  	private int columnCount = 0;
  	/**
  	 * A value of 1 selects a grid with spacing decoration; 0 or any other value selects a vertical
  	 * list.
  	 */
  	private int layoutMode = 1;
	
	/**
	 * Shows one item per entry of the index-files array; the position of each item is also the
	 * index that getPhotoPath uses in the full-size photo array.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		private ThumbnailLoader imageLoader = null;
		 private int thumbSize;
		Resources resources;
		int indexFilesResId = R.array.Photogallery_1600267931_20ed83a9e9_photo_index_files;
		private final LayoutInflater inflater;
		String[] photoFiles;
		private OnItemClickListener clickListener;
		
		
		/**
		 * Forwards taps to the click listener and builds the long-press menu, using the adapter
		 * position both as the menu item id and as the photo index.
		 */
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			private OnItemClickListener clickListener;
			ImageView thumbnail = null;
			

			public PhotoViewHolder(View itemView, int thumbSize, OnItemClickListener clickListener) {
				super(itemView);
				this.clickListener = clickListener;
				itemView.setOnClickListener(this);
				
				// If both actions were disabled, no menu listener would be attached and a long
				// press would do nothing.
				if(wallpaperEnabled || shareEnabled){
					itemView.setOnCreateContextMenuListener(this);
				}
				
				thumbnail = itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Square sizing makes every thumbnail one column width wide and tall.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
					thumbnail.setLayoutParams(layoutParams);
				}
			}
			
			@Override
			public void onClick(View view) {
				if (clickListener != null) {
					// The position is read at click time, not bind time, so it follows later
					// changes to the adapter.
					int pos = getAdapterPosition();
					clickListener.onItemClick(pos);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int pos = getAdapterPosition();
				
				// Group ids 1 (wallpaper) and 3 (share) are the values that onContextItemSelected
				// switches on, and the item id carries the position.
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				
				if(wallpaperEnabled){
					menu.add(1, pos, 0, R.string.photo_context_menu_wallpaper);
				}
				
				if(shareEnabled){
					menu.add(3, pos, 0, R.string.photo_context_menu_share);
				}
			}
		}
		
		public PhotoAdapter(Context context, int thumbSize, OnItemClickListener clickListener) {
			inflater = LayoutInflater.from(context);
			imageLoader = ThumbnailLoader.getInstance(context);
			resources = context.getResources();
			
			// the entries come from the index files array resource
			photoFiles = resources.getStringArray(indexFilesResId);
			
			this.thumbSize = thumbSize;
			this.clickListener = clickListener;
		}

		@Override
		public int getItemCount() {
			return photoFiles.length;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        	PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
			if (photoHolder != null) {
				if (photoHolder.thumbnail != null) {
					// For an entry "a.jpg" the key becomes
					// "Photogallery_1600267931_20ed83a9e9/gallery_1/a.jpg", an asset-relative
					// path.
					String imageUri = "Photogallery_1600267931_20ed83a9e9" + "/gallery_1" + "/" + photoFiles[position];
					ThumbnailRequest req = new ThumbnailRequest(photoHolder.thumbnail, imageUri);
					// The tag records which URI the view is waiting for; if load returns a
					// drawable at once, it is shown and the tag is cleared, otherwise the view is
					// left to the ThumbnailRequest.
					photoHolder.thumbnail.setTag(imageUri);
					BitmapDrawable drawable = imageLoader.load(imageUri, req);
					if (drawable != null) {
						photoHolder.thumbnail.setImageDrawable(drawable);
						photoHolder.thumbnail.setTag(null);
					}
				}
			}
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Every holder gets its own inflated view, sized later by the holder constructor.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(view, thumbSize, clickListener);
		}
	}

	/**
	 * Reacts to every wallpaper-changed broadcast, but toasts only when wallpaperPending shows
	 * that this activity started the change, then clears the flag so one change gives one toast.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override 
		public final void onReceive(Context context, Intent intent) {
			if(wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	/**
	 * Maps a position into the full-size photo array and prefixes the gallery asset folder; an
	 * empty entry yields an empty path, which every caller checks before opening anything.
	 */
	private String getPhotoPath(int files_array_pos) {
		String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1600267931_20ed83a9e9_photo_files);
		String dir = "Photogallery_1600267931_20ed83a9e9" + "/gallery_1" + "/";
						
		if(photoFiles[files_array_pos] != "") {
			return dir + photoFiles[files_array_pos];
		} else {
			return "";
		}
	}
	
	private void setAsWallpaper(int files_array_pos) {
		if (wallpaperEnabled) {
			// On Gingerbread and later, or when FallbackHelper asks for it, the chooser path is
			// used; otherwise the asset is streamed straight into WallpaperManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || FallbackHelper.useChooser()) {
				openSetAsChooser(files_array_pos);	
			} else {
				String path = getPhotoPath(files_array_pos);
			
				if (path != "") {
					// The flag is raised before setStream so that the broadcast the change
					// triggers finds it set; try-with-resources closes the asset stream on both
					// outcomes.
					try (InputStream ims = getResources().getAssets().open(path)) {
						wallpaperPending = true;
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
	
	private void openSetAsChooser(int files_array_pos) {
		if (wallpaperEnabled) {
			String path = getPhotoPath(files_array_pos);
			
			if (path != "") {
				// Copies the asset into public storage and returns its file URI, or null when the
				// path is empty or the copy failed.
				Uri originUri = exportPhotoUri(files_array_pos, wallpaperEnabled);
				if (originUri == null) return;
				
				File file = new File(originUri.getPath());
				// The attach intent needs a MediaStore content URI rather than a file URI, so the
				// copied file is looked up or registered first.
				Uri uri = Photogallery_1600267931_20ed83a9e9.findMediaUri(this, file);
				if (uri != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
				    intent.setDataAndType(uri, "image/*");
				    intent.putExtra("mimeType", "image/*");
				    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				    
				    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
				    // Needed because the chooser is started with its own task flag set alongside
				    // the grant flags.
				    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					getActivityTitleForAnalytics();
					
					try {
						// Raised before starting, so a wallpaper change made in whichever app the
						// user picks still produces the toast here.
						wallpaperPending = true;
						startActivity(chooserIntent);
					} catch (ActivityNotFoundException e) {
						// no activity can handle the chooser intent
						if (FallbackHelper.isAvailable()) {
							FallbackHelper.show(this);
						} else {

							// fallback: set the wallpaper directly
							try {
								if (path != "") {
									try (InputStream ims = getResources().getAssets().open(path)) {
										wallpaperPending = true;
										WallpaperManager.getInstance(this).setStream(ims);
										getActivityTitleForAnalytics();
									} catch (IOException e1) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException e1) {
								// ignored
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Queries MediaStore images by file path; a hit with _ID 42 gives EXTERNAL_CONTENT_URI/42, a
	 * miss inserts a new row for an existing file, and null is returned if neither applies. The
	 * cursor is closed on both branches.
	 */
	private static Uri findMediaUri(Context ctx, File photoFile) {
		String filePath = photoFile.getAbsolutePath();
		ContentResolver contentResolver = ctx.getContentResolver();
		Uri uri = null;
		
		Cursor c = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		    new String[]{ MediaStore.Images.Media._ID },
		    MediaStore.Images.Media.DATA + "=? ",
		    new String[]{ filePath }, null);
		
		if (c != null && c.moveToFirst()) {
			int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		} else if (photoFile.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			
			uri  = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}

		if (c != null) {
			c.close();
		}
		
		return uri;
	}
	
	/**
	 * Builds the export name: for wallpaper it is "wallpaper" plus the original extension, so
	 * "cat.png" becomes "wallpaper.png", or "wallpaper1.png" if that exists; otherwise the
	 * original name is kept.
	 */
	private Uri exportPhotoUri(int files_array_pos, boolean wallpaper) {
		String path = getPhotoPath(files_array_pos);
		
		String uri = null;
		Uri parsedUri = null;
		
		String file_name = null;
		String file_ext = null;
		File exportFile = null;
		
		if(path != "") {
			parsedUri = Uri.parse(path);
		} else {
			return null;
		}
		
		if (parsedUri != null) {
			file_name = parsedUri.getLastPathSegment();
			int dotIndex = file_name.lastIndexOf(".");
			// The extension keeps its dot, for example ".jpg", so it can be appended directly to
			// the base name.
			file_ext = file_name.substring(dotIndex);
			
			if(wallpaper){
				if(file_name != null && !"".equals(file_name)){
					int wallpaperDotIndex = file_name.lastIndexOf(".");
					file_ext = file_name.substring(wallpaperDotIndex);
					file_name = "wallpaper";
				} else {
					// default
					file_name = "wallpaper";
					file_ext = ".jpg";
				}
			} else {
				if(file_name == null || "".equals(file_name)){
					file_name = "image";
					file_ext = ".jpg";
				}
			}
			
			File mediaStorageDir;
			// From Froyo onward the public Pictures directory is used; older versions build the
			// same Pictures path under the external storage root, and both use the same subfolder.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	        			Environment.DIRECTORY_PICTURES), File.separator + "Rihanna Songs");
			} else {
				mediaStorageDir = new File(Environment.getExternalStorageDirectory()
	        		+ File.separator + "Pictures" + File.separator + "Rihanna Songs");
			}

		    // Create the storage directory if it does not exist
		    if (! mediaStorageDir.exists()){
		    	// mkdirs also creates any missing parent folders.
		    	mediaStorageDir.mkdirs();
		    }
		    
		    String file_path = mediaStorageDir.getAbsolutePath();
			String file_name_ext = Photogallery_1600267931_20ed83a9e9.buildUniqueUri(file_path, file_name, file_ext);
			if (file_name_ext != null) {
				parsedUri = Uri.parse(file_name_ext);
				uri = parsedUri.toString();
			}
			
			if (uri != null) {
				parsedUri = Uri.parse(uri);
				
				if(parsedUri != null) {
					exportFile = new File(parsedUri.getPath());
				}
			} else {
				parsedUri = null;
			}
			
			if (exportFile != null) {
				try {
					// openFd works only for assets stored uncompressed; otherwise it throws an
					// IOException, which lands in the catch below.
					AssetFileDescriptor afd = getResources().getAssets().openFd(path);
					Photogallery_1600267931_20ed83a9e9.copyAssetToFile(afd, exportFile);
					// The media scanner broadcast makes the new file visible to gallery apps and
					// MediaStore.
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, parsedUri);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					// A missing or partial copy is not handed on.
					exportFile.delete();
					parsedUri = null;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}

			return parsedUri;
		} else {
			return null;
		}
	}
	
	/**
	 * Tries the base name first and then appends 1, 2 and so on until no file exists, so
	 * "wallpaper.jpg" leads to "wallpaper1.jpg" and then "wallpaper2.jpg". It never returns null.
	 */
	private static String buildUniqueUri(String folder, String filename, String extension) {
		String fullExt = filename + extension;
		File f = new File(folder, fullExt);
		int index = 0;
		while (f.exists()) {
			++index;
			fullExt = filename + index + extension;
			f = new File(folder, fullExt);
		}

		return "file://" + folder + File.separator + fullExt;
	}

	/**
	 * Copies in 8 KB chunks until read returns -1, then closes the input before the output;
	 * closing the buffered output flushes the last bytes. Errors are logged and rethrown to the
	 * caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File outputFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;

		try {
			int bufferSize = 0x2000; // 8 kb
			byte[] buffer = new byte[bufferSize];
			is = new BufferedInputStream(afd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(outputFile));

			int bytesRead;
			do {
				bytesRead = is.read(buffer);
				if (bytesRead != -1) {
					os.write(buffer, 0, bytesRead);
				}
			} while (bytesRead != -1);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
				throw e2;
			}
		}
	}
	
	/**
	 * Opens {@link Photogallery_1600267931_20ed83a9e9_Content} at the given position.
	 * */
	@Override
	public final void onItemClick(int position) {
		try {
			// The detail activity is looked up by name; if the class is missing, the exception is
			// swallowed and the tap does nothing.
			Class<?> clazz = Class.forName("com.ixlerel.dev739608.app921747.Photogallery_1600267931_20ed83a9e9_Content");
			Intent intent = new Intent(this, clazz);
			// CLEAR_TOP brings back an existing detail activity instead of stacking a new one, and
			// "index_position" tells it which photo was tapped.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityNavigator.start(this, intent);
		} catch (ClassNotFoundException e) {
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Photogallery_1600267931_20ed83a9e9_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// These class names come from a resource array and are handed to the base class for
		// up-navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected boolean isDetailActivity() { return false; }
	/**
	 * The checker is static, so all instances of this activity share it.
	 */
	@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected void setContentView() { setContentView(R.layout.photo_index_main); }
	@Override public void onBackPressed() { super.onBackPressed(); }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		// An id of -1 cannot be a valid position, so such items go to the base class.
		if (itemId != -1) {
		    // Group 1 sets the wallpaper, group 2 is consumed with no action, group 3 shares, and
		    // any other group is passed to the base class.
		    switch (item.getGroupId()) {
		        case 1:
		        	if (wallpaperEnabled) {
			            this.pendingItemId = itemId;
			            this.permissionRequestCode = 2;
			            // With the permission already granted, the wallpaper is set at once;
			            // otherwise a rationale dialog or a direct request follows, and the flow
			            // resumes in onRequestPermissionsResult under code 2.
			            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			                != PackageManager.PERMISSION_GRANTED)
			            {
			                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			                {
			                    String message = getString(R.string.file_save_permission_request);
			                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			                        @Override
			                        public final void onClick(DialogInterface dialog, int which) {
			                        	// Only the positive button requests the permission; cancel
			                        	// just closes the dialog, leaving pendingItemId unused.
			                        	switch (which) {
			                        		case DialogInterface.BUTTON_POSITIVE:
			                        			ActivityCompat.requestPermissions(Photogallery_1600267931_20ed83a9e9.this,
			                            			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                            			permissionRequestCode);
			                        			break;
			                        	}
			                        }
			                    };
			                    (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
			                } else {
			                    // The literal 2 matches permissionRequestCode and the case in
			                    // onRequestPermissionsResult.
			                    ActivityCompat.requestPermissions(this,
			                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                        2);
			                }
			            } else {
			                setAsWallpaper(itemId);
			            }
		            }
		            break;
		            
		        case 2:
		            break;
		            
		        case 3:
		        	if (shareEnabled) {
			            Intent intent = null;
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("image/jpeg");
						String path = getPhotoPath(itemId);
						if (path != "") {
							// The stream is addressed as the FileAssetProvider authority followed
							// by the asset path, so no copy is made for sharing.
							shareIntent.putExtra(Intent.EXTRA_STREAM,
								Uri.parse("content://com.ixlerel.dev739608.app921747.provider.FileAssetProvider/"
								+ path));
							intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
						}
						if (intent != null){
							startActivity(intent);
						}
		            }
		            break;
		            
		        default:
		            return super.onContextItemSelected(item);
		    }
		    return true;
		} else {
		    return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered before the UI is built and paired with the unregister call in onDestroy.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);
		
		if (configId == -1) {
	        configId = AppConfig.getConfigId(this);
    	}
		
		setToolbarTitle(R.string.Photogallery_1600267931_20ed83a9e9_activity_title);

		// get a handle to the RecyclerView
		recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
        	// determine display and calculate column count and width
         	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         	// Example on a 1000x1920 display: min(333, 640) gives 333, and 1000 / 333 gives 3
         	// columns. Since 3 < 3.003, the count rises to 4, and the width becomes 1000 / 4 =
         	// 250, so a partial column rounds up and the cells shrink to fill the width.
         	columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
         	columnCount = display.getWidth() / columnWidth;
         	if (columnCount < (double) display.getWidth() / columnWidth) {
         		++columnCount;
         	}
         	columnWidth = display.getWidth() / columnCount;

         	// use this setting to improve performance if you know that changes in content do not change the 
         	// layout size of the RecyclerView
			recyclerView.setHasFixedSize(true);

			switch (layoutMode) {
				case 0: layoutManager = new LinearLayoutManager(this); break;
				case 1: layoutManager = new GridLayoutManager(this, columnCount); break;
				default: layoutManager = new LinearLayoutManager(this); break;
			}
			recyclerView.setLayoutManager(layoutManager);
			// The column width becomes the thumbnail size, and this activity receives item clicks.
			photoAdapter = new PhotoAdapter(this, columnWidth, this);

			if (layoutMode == 1) {
				// Spacing is added only in grid mode.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
			}

	        recyclerView.setAdapter(photoAdapter);
        }

		
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    	// The ad is loaded here and again in onDelayedAdLoad into the same layout.
    	AdLoader.loadAd(this, contentAdLayout);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    	AdLoader.loadAd(this, contentAdLayout);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2:
				// A denied or empty result leaves the request dropped; on a grant the stored
				// position resumes the wallpaper flow.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(pendingItemId);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

}
