/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can poll it through the static status helpers.
 * Each outcome is announced over LocalBroadcastManager with the file name, playlist id or status
 * as extras. The loaded or expanded playlist lives in a static field that outlives any one service
 * instance. CANCEL is intercepted in onStartCommand on the main thread, which flags the running
 * loader and builder so the worker reports a cancelled result.
 */
package com.Velmevo.djhowyoulikethat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
    * hence volatile; replaced on each load and each save.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * In-memory copy of the last status; setStatus keeps it in step with the persisted value, and
    * error broadcasts send its name.
    */
   private volatile PlaylistStatus status;
   /**
    * Set only by a CANCEL intent, and checked by the LOAD and EXPAND branches after their
    * long-running work.
    */
   private volatile boolean cancelled;
   /**
    * Shared by all instances; set after a successful load or expansion and read by EXPAND and SAVE
    * as their input.
    */
   private static Playlist currentPlaylist;

   public AudioplayerPlaylistManager() {
      super("Audioplayer_1594132569_458cba3b5d_PlaylistManager");
      // The status starts as UNKNOWN in memory only; nothing is persisted until the first
      // setStatus call.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * The zero max age disables the staleness check in loadPlaylist, so a playlist loaded this way
    * is accepted however old its file is.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
      intent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null on any failure and leaves the reason in the status: STALE, NOT_FOUND or
    * ERROR_LOADING. If the loader ends cancelled or failed without throwing, the status stays at
    * the LOADING set by the caller. For example, with a max age of 86400000 ms and a file modified
    * 172800000 ms before now, the age exceeds the limit and the result is STALE.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
         try {
            // Taken before the load so a slow read does not inflate the measured age.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // a positive max age rejects files older than it, or dated in the future
               long age = now - this.loader.lastModified;
               if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.createPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.setPlaylist(playlist);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the persisted status, so the answer reflects the last write by any instance, even after
    * the service has stopped. The stored value is an enum name written by saveStatus, which lets
    * valueOf turn it back into the constant.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Shared prefix of every action and broadcast string used here, followed by "action." or
    * "broadcast."; the extra keys use a shorter prefix and do not start with it.
    */
   public static String getActionPrefix() {
      return "com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
    * broadcast, before any file is touched. The loader field is replaced by one wrapping the
    * playlist, so onDestroy and CANCEL see the save in progress and, because the status is SAVING,
    * leave it to finish.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if (playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
         }
      }

   }

   /**
    * Both copies must change together: broadcasts read the field while other components read the
    * preferences.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME", fileName);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so a receiver that calls readStatus on the broadcast
            // sent right after sees the new value.
            editor.commit();
         }
      }

   }

   /**
    * The status extra is whatever setStatus last recorded, so callers must set the failure status
    * before calling this.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.STATUS", this.status.name());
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

   /**
    * The three helpers let callers such as the UI check for a running job without binding to the
    * service; each compares only the persisted status.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus currentStatus = readStatus(wrapper);
      boolean result;
      if(currentStatus == PlaylistStatus.LOADING) {
         result = true;
      } else {
         if(currentStatus == PlaylistStatus.EXPANDING) {
            result = true;
         } else {
            result = false;
         }
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus currentStatus = readStatus(wrapper);
      boolean result;
      if(currentStatus == PlaylistStatus.SAVING) {
         result = true;
      } else {
         if(currentStatus == PlaylistStatus.EXPANDING) {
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
      // Created here rather than in the constructor because the service Context is not usable
      // before onCreate.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Like CANCEL, an interrupted save is left to finish so the file is not written halfway.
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
      // IntentService may deliver a null intent when the process restarts, which is ignored here.
      if(intent != null) {
         String action = intent.getAction();
         if("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME");
            // Without the extra the default is one day; createLoadIntent always supplies zero.
            long maxAge = intent.getLongExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(fileName, maxAge);
            // The load counts as cancelled if the CANCEL flag is set or if the loader or builder
            // was marked cancelled, either by CANCEL or by onDestroy.
            if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
               if(playlist != null) {
                  if(playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Published before the broadcast so receivers reading getCurrentPlaylist find
                     // the new playlist.
                     currentPlaylist = playlist;
                     loadedIntent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.localBroadcastManager.sendBroadcast(loadedIntent);
                  }
                  return;
               }

               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Carries the reason left by loadPlaylist, such as STALE or NOT_FOUND.
               notLoadedIntent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME", fileName);
               this.localBroadcastManager.sendBroadcast(notLoadedIntent);
               return;
            }

            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, null);
            return;
         }

         // Expands the playlist kept by an earlier LOAD or EXPAND; with none kept it fails at once
         // with ERROR_EXPANDING.
         if("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if(playlist == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            String playlistId = playlist.id;
            int filesResId = intent.getIntExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME");
            // A null file name does not block the save flag here; savePlaylist then rejects it
            // with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName)
                    && intent.getBooleanExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Resources resources;
            if(this.cancelled) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlist.id);
               resources = null;
            } else {
               resources = this.getResources();
            }

            Playlist expandedPlaylist = null;
            if(playlist != null && resources != null) {
               // The new builder takes the current playlist's id and name and copies its other
               // metadata, then appends one track per entry of the four parallel string arrays.
               this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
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

            // onDestroy or CANCEL may have cancelled the builder while tracks were being added on
            // the worker thread.
            if(this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            if(expandedPlaylist != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(playlist);
               if(expandedPlaylist != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces the current one before the broadcast, so a
                  // later SAVE writes the expanded version.
                  currentPlaylist = expandedPlaylist;
                  expandedIntent.putExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                  this.localBroadcastManager.sendBroadcast(expandedIntent);
               }

               if(saveAfterExpanding) {
                  // Saving runs on the same worker thread after the expanded broadcast, so
                  // listeners get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                  this.savePlaylist(expandedPlaylist, fileName);
               }

               return;
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }
         } else if("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.action.SAVE".equals(action)) {
            // Set before savePlaylist so a CANCEL arriving now does not mark the loader cancelled.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra("com.exampledev.djhowyoulikethat.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, fileName);
         } else if("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         // Handled here on the main thread because the worker handles intents one at a time and
         // would reach a queued CANCEL only after the running job.
         if("com.exampledev.djhowyoulikethat.Audioplayer_1594132569_458cba3b5d.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            // A save in progress is left running, as in onDestroy.
            if(this.loader != null && this.status != PlaylistStatus.SAVING) {
               this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // Stops the service; onDestroy then cancels the loader and builder again under the
            // same rule for saves.
            this.stopSelf();
         }
      }

      // The super call still queues CANCEL for onHandleIntent, where it does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
