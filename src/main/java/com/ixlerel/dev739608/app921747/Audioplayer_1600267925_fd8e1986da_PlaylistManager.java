/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work by the action string of each incoming intent. Each request records its
 * progress as a LoadStatus, both in a field and in private shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from other components. Results are
 * reported through local broadcasts. A loaded or expanded playlist is kept in a static field,
 * which later expand and save requests work on. A cancel intent takes effect as soon as it
 * arrives: it flags the running loader and expander and stops the service.
 */
package com.ixlerel.dev739608.app921747;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600267925_fd8e1986da_PlaylistManager extends IntentService {
   /**
    * Shared by all instances. It is set after a successful load or expansion and read by EXPAND
    * and SAVE requests and by getCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   /**
    * Mirrors the status last written to preferences. broadcastError and the not-loaded broadcast
    * send its name, so it must be set before they go out.
    */
   private volatile LoadStatus status;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
    * the write visible there. Nothing in this class clears it.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager localBroadcastManager;

   public Audioplayer_1600267925_fd8e1986da_PlaylistManager() {
      super("Audioplayer_1600267925_fd8e1986da_PlaylistManager");
      // The status starts as UNKNOWN only in memory. Preferences keep whatever the last instance
      // wrote until the first setStatus call.
      status = LoadStatus.UNKNOWN;
   }

   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.action.LOAD", null, context, Audioplayer_1600267925_fd8e1986da_PlaylistManager.class);
      // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
      // this intent is used however old it is. An intent without this extra gets one day from
      // onHandleIntent.
      intent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.FILENAME", fileName).putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist, or null. On success it also sets FRESH and passes the playlist
    * to AudioService. If the loader is cancelled or ends in FAILED, null is returned and the
    * status is left as the caller set it.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null)
      {
         long now = System.currentTimeMillis();
         try
         {
            this.loader.load(this, fileName);
            if((!this.loader.isCancelled()) && (this.loader.state != Playlist.PlaylistLoader.LoadState.FAILED))
            {
               // a saved playlist older than the allowed age is not used
               long age = now - this.loader.timestamp;
               // Example: with now at 10,000, a saved timestamp of 4,000 and a max age of 5,000,
               // the age is 6,000, so the playlist is rejected as STALE. A timestamp later than
               // now gives a negative age and is rejected too.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
               {
                  this.setStatus(LoadStatus.STALE);
                  return playlist;
               }
               playlist = new Playlist(this.loader, this);
               this.setStatus(LoadStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            }
         }
         catch(FileNotFoundException e)
         {
            // A missing file is reported as NOT_FOUND without a stack trace. Other I/O failures
            // print one, set ERROR_LOADING and fall through to return null.
            this.setStatus(LoadStatus.NOT_FOUND);
            return playlist;
         }
         catch(IOException e)
         {
            e.printStackTrace();
            this.setStatus(LoadStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the status last committed by any instance of this service. It gives UNKNOWN when none
    * has been written.
    */
   static LoadStatus readStatus(ContextWrapper wrapper) {
      LoadStatus result = LoadStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         // If the stored string names no LoadStatus constant, valueOf throws
         // IllegalArgumentException.
         result = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
      }

      return result;
   }

   public static String getActionPrefix() {
      return "com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      Audioplayer_1600267925_fd8e1986da_PlaylistManager.currentPlaylist = playlist;
   }

   /**
    * Writes the playlist under fileName and broadcasts the outcome. A null playlist, or a null or
    * empty name, fails at once with ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(LoadStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      }
      else {
         this.setStatus(LoadStatus.SAVING);
         // Replaces any loader kept from an earlier load with one built from the playlist to be
         // written.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader != null) {
            try {
               this.loader.save(this, fileName);
               this.setStatus(LoadStatus.SAVED);
               this.broadcastSaved(fileName);
            }
            catch(IOException e) {
               e.printStackTrace();
               this.setStatus(LoadStatus.ERROR_SAVING);
               this.broadcastError(fileName, null);
            }
         }
      }
   }

   /**
    * Each change goes to preferences as well as to the field, so readStatus in another component
    * sees the latest step.
    */
   private void setStatus(LoadStatus newStatus) {
      this.status = newStatus;
      this.putStatus("STATUS", newStatus);
   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.FILENAME", fileName);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   private void putStatus(String key, LoadStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously on the worker thread, so the status is stored before any
            // broadcast that follows.
            editor.commit();
         }
      }
   }

   /**
    * Always carries the current status name. The file name and playlist id are added only when
    * they are non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.localBroadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return Audioplayer_1600267925_fd8e1986da_PlaylistManager.currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return Audioplayer_1600267925_fd8e1986da_PlaylistManager.readStatus(wrapper) == LoadStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper wrapper) {
      LoadStatus savedStatus = Audioplayer_1600267925_fd8e1986da_PlaylistManager.readStatus(wrapper);
      return savedStatus == LoadStatus.LOADING || savedStatus == LoadStatus.EXPANDING;
   }

   /**
    * Like isLoading, this also answers true while the status is EXPANDING.
    */
   static boolean isSaving(ContextWrapper wrapper) {
      LoadStatus savedStatus = Audioplayer_1600267925_fd8e1986da_PlaylistManager.readStatus(wrapper);
      return savedStatus == LoadStatus.SAVING || savedStatus == LoadStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // onCreate runs before onHandleIntent, so the manager is in place for every broadcast.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // On teardown, a pending or running loader is marked CANCELLED unless the status is SAVING.
      // A pending or running expander is always cancelled.
      if(this.status != LoadStatus.SAVING && this.loader != null && (this.loader.state == Playlist.PlaylistLoader.LoadState.PENDING || this.loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
         this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if(this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
         this.expander.cancel();
      }
      
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set first. A load that fails without setting any other status is
            // therefore reported as LOADING in the not-loaded broadcast.
            this.setStatus(LoadStatus.LOADING);
            String fileName = intent.getStringExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation takes priority over any result. If a cancel arrived during the load,
               // or a previous expander was stopped, a loaded playlist is dropped and
               // CANCELLED_LOADING is broadcast instead.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isStopped()) {
                  this.setStatus(LoadStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
               else if(playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before the broadcast goes out, so a receiver calling getCurrentPlaylist
                  // sees the new playlist.
                  Audioplayer_1600267925_fd8e1986da_PlaylistManager.setCurrentPlaylist(playlist);
                  loadedIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.FILENAME", fileName);
                  loadedIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.localBroadcastManager.sendBroadcast(loadedIntent);
               }
               else {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoadedIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.FILENAME", fileName);
                  this.localBroadcastManager.sendBroadcast(notLoadedIntent);
               }
            }
            else {
               // Reached when the file name is null or empty.
               this.setStatus(LoadStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         }
         else if("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(LoadStatus.EXPANDING);
            Playlist current = Audioplayer_1600267925_fd8e1986da_PlaylistManager.currentPlaylist;
            if(current != null) {
               String playlistId = current.id;
               // Each resource id defaults to 0 when the extra is missing. getStringArray(0)
               // throws Resources.NotFoundException, so a caller must supply all four ids.
               int filesResId = intent.getIntExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // A null file name also passes this test, since "".equals(null) is false.
               // savePlaylist then rejects the null name with ERROR_SAVING.
               if(!"".equals(fileName)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               Playlist expanded = null;
               if(this.cancelled) {
                  this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
               }
               else if(current != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                     if(this.expander != null) {
                        // The four arrays come from the resource ids in the intent. The expander
                        // also receives the current playlist's folder, title, description and
                        // type.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.sourceFolder = current.folder;
                        this.expander.sourceTitle = current.title;
                        this.expander.sourceDescription = current.description;
                        this.expander.sourceType = current.type;
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // An expander stopped by a cancel intent turns the outcome into
               // CANCELLED_EXPANDING. With no expander, or one still live, a null result means
               // ERROR_EXPANDING.
               if(this.expander == null || !this.expander.isStopped()) {
                  if(expanded != null) {
                     this.setStatus(LoadStatus.EXPANDED);
                     // The service is told before currentPlaylist is replaced, so it takes the
                     // expanded playlist in place of the one it plays.
                     AudioService.onPlaylistExpanded(expanded);
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     Audioplayer_1600267925_fd8e1986da_PlaylistManager.setCurrentPlaylist(expanded);
                     expandedIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.localBroadcastManager.sendBroadcast(expandedIntent);

                     // Saving runs after the expanded broadcast has gone out. The status then
                     // moves from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
                     if(saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                     }
                  }
                  else {
                     this.setStatus(LoadStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
               }
               else {
                  this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            }
            else {
               this.setStatus(LoadStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         }
         else if("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again itself. The request always ends in SAVED or
            // ERROR_SAVING, with a matching broadcast.
            this.setStatus(LoadStatus.SAVING);
            this.savePlaylist(Audioplayer_1600267925_fd8e1986da_PlaylistManager.currentPlaylist, intent.getStringExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.FILENAME"));
         }
         else if("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.action.CANCEL".equals(action)) ;
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Asks the system to stop the service, which leads to onDestroy cancelling whatever is
         // still active.
         this.stopSelf();
      }

      // Passing the intent on still queues the cancel, and onHandleIntent then ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
