package com.Velmevo.djhowyoulikethat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread, recording each step's status in shared preferences so other components can poll
 * it.
 */
public class AudioplayerPlaylistManager extends IntentService {
   private LocalBroadcastManager localBroadcastManager;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile PlaylistStatus status;
   private volatile boolean cancelled;
   /**
    * Shared by every instance and caller; only the LOAD and EXPAND paths replace it, and SAVE
    * always writes whatever it holds.
    */
   private static Playlist currentPlaylist;

   public AudioplayerPlaylistManager() {
      super("Audioplayer_1594132569_458cba3b5d_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds a LOAD intent with a max age of 0, which turns off the staleness check; a LOAD sent
    * without this extra gets the one-day default instead.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.action.LOAD", (Uri)null, context, AudioplayerPlaylistManager.class);
      intent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the load is cancelled or stopped, when the file is stale, missing or
    * unreadable; the status set here tells the caller which of these happened.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
         PlaylistStatus errorStatus;
         try {
            // Taken before loading, so time spent reading the file does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // a positive max age rejects files older than it, or dated in the future
               long age = now - this.loader.lastModified;
               // Example: max age 86400000 with a timestamp 90000000 ms ago is STALE, and so is a
               // timestamp 5 ms ahead of now.
               if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.createPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.setPlaylist(playlist);
            }
         } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
            this.setStatus(errorStatus);
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
            this.setStatus(errorStatus);
         }
      }

      return playlist;
   }

   /**
    * Falls back to UNKNOWN when nothing has been stored; a stored name that is not a constant
    * makes valueOf throw.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager", 0);
      if (preferences != null && preferences.contains("STATUS")) {
         String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(name);
      }

      return result;
   }

   public static String getActionPrefix() {
      return "com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty file name fails at once with ERROR_SAVING, with no attempt
    * to write.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if (playlist == null || fileName == null || "".equals(fileName)) {
         PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
         this.setStatus(errorStatus);
         this.broadcastError(fileName, (String)null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a later CANCEL or onDestroy acts on this save loader rather
      // than an earlier load.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
         } catch (IOException e) {
            e.printStackTrace();
            PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
            this.setStatus(errorStatus);
            this.broadcastError(fileName, (String)null);
         }
      }

   }

   /**
    * Updates the in-memory status and the stored one together, so broadcasts and readStatus agree.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME", fileName);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager", 0);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            String name = value.name();
            editor.putString(key, name);
            // commit writes synchronously, so another component calling readStatus right after
            // sees the new value.
            editor.commit();
         }
      }

   }

   /**
    * Reads the current status, so callers must call setStatus with the error before broadcasting.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      String statusName = this.status.name();
      intent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.STATUS", statusName);
      if (fileName != null) {
         intent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME", fileName);
      }

      if (playlistId != null) {
         intent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.localBroadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus currentStatus = readStatus(wrapper);
      boolean result;
      PlaylistStatus expected = PlaylistStatus.LOADING;
      if(currentStatus == expected) {
         result = true;
      } else {
         expected = PlaylistStatus.EXPANDING;
         if(currentStatus == expected) {
            result = true;
         } else {
            result = false;
         }
      }

      return result;
   }

   /**
    * Also true while expanding, because an expand may end in a save when SAVE_AFTER_EXPANDING is
    * set.
    */
   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus currentStatus = readStatus(wrapper);
      boolean result;
      PlaylistStatus expected = PlaylistStatus.SAVING;
      if(currentStatus == expected) {
         result = true;
      } else {
         expected = PlaylistStatus.EXPANDING;
         if(currentStatus == expected) {
            result = true;
         } else {
            result = false;
         }
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left running so the file is not left half written.
      if(this.status != PlaylistStatus.SAVING) {
         if(this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
         }
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.action.LOAD".equals(action)) {
            PlaylistStatus loadingStatus = PlaylistStatus.LOADING;
            this.setStatus(loadingStatus);
            String fileName = intent.getStringExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME");
            // one day
            long defaultMaxAge = (long)(24 * (60 * (60 * 1000)));
            long maxAge = intent.getLongExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAge);
            if(fileName == null || "".equals(fileName)) {
               PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
               this.setStatus(errorStatus);
               this.broadcastError(fileName, (String)null);
               return;
            }

            Playlist playlist = this.loadPlaylist(fileName, maxAge);
            // A CANCEL can arrive while loading; in that case the playlist is dropped and
            // CANCELLED_LOADING is reported even if loading succeeded.
            if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
               if(playlist != null) {
                  if(playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // The shared playlist is only replaced when the load finished uncancelled.
                     currentPlaylist = playlist;
                     loadedIntent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME", fileName);
                     String playlistId = playlist.id;
                     loadedIntent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                     this.localBroadcastManager.sendBroadcast(loadedIntent);
                  }
                  return;
               }

               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory("android.intent.category.DEFAULT");
               // Carries the status from loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING) so
               // receivers can tell why nothing loaded.
               notLoadedIntent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME", fileName);
               this.localBroadcastManager.sendBroadcast(notLoadedIntent);
               return;
            }

            PlaylistStatus cancelledStatus = PlaylistStatus.CANCELLED_LOADING;
            this.setStatus(cancelledStatus);
            this.broadcastError(fileName, (String)null);
            return;
         }

         if("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.action.EXPAND".equals(action)) {
            PlaylistStatus expandingStatus = PlaylistStatus.EXPANDING;
            this.setStatus(expandingStatus);
            Playlist playlist = currentPlaylist;
            if(playlist == null) {
               PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
               this.setStatus(errorStatus);
               this.broadcastError((String)null, (String)null);
               return;
            }

            String playlistId = playlist.id;
            String filesKey = "com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILES_RES_ID";
            // Resource id 0 is not a valid id, so a missing extra makes getStringArray throw
            // rather than yield an empty list.
            int defaultResId = 0;
            int filesResId = intent.getIntExtra(filesKey, defaultResId);
            String titlesKey = "com.exampledev.djhowyoulikethat.PlaylistManager.extra.TITLES_RES_ID";
            int titlesResId = intent.getIntExtra(titlesKey, defaultResId);
            String descriptionsKey = "com.exampledev.djhowyoulikethat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
            int descriptionsResId = intent.getIntExtra(descriptionsKey, defaultResId);
            String trackTypesKey = "com.exampledev.djhowyoulikethat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
            int trackTypesResId = intent.getIntExtra(trackTypesKey, defaultResId);
            String fileName = intent.getStringExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME");
            // A null file name still passes this check; savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName)
                    && intent.getBooleanExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Resources resources;
            // When cancelled before building, resources stays null so no builder is made and the
            // expand reports ERROR_EXPANDING after CANCELLED_EXPANDING.
            if(this.cancelled) {
               PlaylistStatus cancelledStatus = PlaylistStatus.CANCELLED_EXPANDING;
               this.setStatus(cancelledStatus);
               this.broadcastError((String)null, playlist.id);
               resources = null;
            } else {
               resources = this.getResources();
            }

            Playlist expandedPlaylist = null;
            if(playlist != null && resources != null) {
               // Keeps the id and name and copies the metadata, but the tracks come only from the
               // four resource arrays.
               Playlist.PlaylistBuilder newExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
               this.expander = newExpander;
               Playlist.PlaylistBuilder builder = this.expander;
               if(builder != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  builder.author = playlist.author;
                  builder.artwork = playlist.artwork;
                  builder.description = playlist.description;
                  builder.category = playlist.category;
                  expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
               }
            }

            if(this.expander != null && this.expander.isCancelled()) {
               PlaylistStatus cancelledStatus = PlaylistStatus.CANCELLED_EXPANDING;
               this.setStatus(cancelledStatus);
               this.broadcastError((String)null, playlistId);
               return;
            }

            if(expandedPlaylist != null) {
               PlaylistStatus expandedStatus = PlaylistStatus.EXPANDED;
               this.setStatus(expandedStatus);
               AudioService.onPlaylistExpanded(playlist);
               if(expandedPlaylist != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  // Expanded playlist replaces the shared one before any save, so a later SAVE
                  // writes the expanded version.
                  currentPlaylist = expandedPlaylist;
                  String expandedId = expandedPlaylist.id;
                  expandedIntent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.PLAYLIST_ID", expandedId);
                  this.localBroadcastManager.sendBroadcast(expandedIntent);
               }

               if(saveAfterExpanding) {
                  this.savePlaylist(expandedPlaylist, fileName);
               }

               return;
            } else {
               PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
               this.setStatus(errorStatus);
               this.broadcastError((String)null, playlistId);
               return;
            }
         } else {
            String actionName = "com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.action.SAVE";
            if(actionName.equals(action)) {
               PlaylistStatus savingStatus = PlaylistStatus.SAVING;
               this.setStatus(savingStatus);
               Playlist playlist = currentPlaylist;
               String fileKey = "com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME";
               String fileName = intent.getStringExtra(fileKey);
               this.savePlaylist(playlist, fileName);
            } else {
               actionName = "com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.action.CANCEL";
               actionName.equals(action);
            }
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         // Handled here on the main thread, not queued, so it can flag the work running on the
         // worker thread at once.
         if("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            // A save in progress is left running, as in onDestroy.
            if(this.loader != null && this.status != PlaylistStatus.SAVING) {
               this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // After stopSelf, onDestroy also cancels the loader and expander, unless a save is in
            // progress.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
