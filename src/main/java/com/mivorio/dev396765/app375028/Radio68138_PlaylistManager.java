/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist from four string-array resources and can save the result, and SAVE
 * writes the current playlist to a file. Each step records its status both in a field and in
 * SharedPreferences, so the static helpers can query progress from any component without a service
 * instance. Outcomes go out as local broadcasts. The current playlist is held in a static field
 * shared by every instance of the service. CANCEL is caught in onStartCommand: it sets a flag and
 * cancels the active loader or expander, and onHandleIntent checks both after loading or
 * expanding.
 */
package com.mivorio.dev396765.app375028;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio68138_PlaylistManager extends IntentService {
  /**
   * Holds the value last passed to setStatus. It is volatile because onStartCommand and onDestroy
   * run on the main thread while onHandleIntent runs on the worker thread. broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast both send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader or expander currently in use, so that a cancel arriving on the main thread
   * can reach it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by CANCEL and never cleared, so it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
   * use it.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the playlist outlives each service instance; LOAD, EXPAND and setCurrentPlaylist
   * replace it.
   */
  private static Playlist currentPlaylist;

  public Radio68138_PlaylistManager() {
    super("Radio68138_PlaylistManager");
  }

  /**
   * Sets a max age of 0, so loadPlaylist skips the staleness check, unlike the one-day default
   * used when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent("com.mivorio.dev396765.app375028.Radio68138.PlaylistManager.action.LOAD", null, context, Radio68138_PlaylistManager.class);

    i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);

    i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }

  /**
   * Returns null when the load is cancelled, fails, is stale or throws. Stale, not-found and I/O
   * errors set a matching status. A cancelled or failed loader returns early and leaves the status
   * at LOADING, as set by onHandleIntent.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist pl = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
      try
      {
        // The time is taken before load runs, so the time spent loading does not count toward the
        // file's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
          return pl;
        }
        // A positive maxAge rejects files saved too long ago or in the future
        long age = now - this.loader.timestamp;
        // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds maxAge
        // and the result is STALE. A timestamp later than now gives a negative age, which is also
        // STALE.
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
          newStatus = PlaylistStatus.STALE;
          setStatus(newStatus);
          return pl;
        }
        pl = this.loader.createPlaylist(this);
        newStatus = PlaylistStatus.FRESH;
        setStatus(newStatus);
        // AudioService hears about the playlist here, before onHandleIntent assigns it to
        // currentPlaylist.
        AudioService.onPlaylistLoaded(pl);
      }
      catch (FileNotFoundException e) {
        newStatus = PlaylistStatus.NOT_FOUND;
        setStatus(newStatus);
      } catch (IOException e) {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
        setStatus(newStatus);
      }
    }
    return pl;
  }

  /**
   * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
   * IllegalArgumentException if the stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus pls = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev396765.app375028.Radio68138.PlaylistManager", 0);
    if ((sharedPrefs != null) && 
      (sharedPrefs.contains("STATUS"))) {
      String statusText = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      pls = PlaylistStatus.valueOf(statusText);
    }

    return pls;
  }

  /**
   * The action strings used here, such as action.LOAD, and the broadcast actions all start with
   * this prefix.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev396765.app375028.Radio68138.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING without touching the loader.
   * Otherwise the playlist is wrapped in a new loader and written, ending in SAVED or
   * ERROR_SAVING. While the status is SAVING, onDestroy leaves the loader alone.
   */
  private void savePlaylist(Playlist pl, String filename) {
    if ((pl == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(pl);
    if (this.loader == null) {
      return;
    }
    try {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    // commit writes synchronously, so readStatus called from another component sees the new value
    // as soon as this returns.
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistStatus newState) {
    SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev396765.app375028.Radio68138.PlaylistManager", 0);
    if (sharedPrefs == null) return;
    SharedPreferences.Editor spe = sharedPrefs.edit();
    if (spe == null) return;
    spe.putString(key, newState.name());
    spe.commit();
  }

  private void broadcastPlaylistSaved(String filename)
  {
    android.content.Intent broadcastIntent = new android.content.Intent();
    broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68138.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * The broadcast carries the current status name, so callers must call setStatus before this to
   * tell receivers which step failed.
   */
  private void broadcastError(String filename, String playlistId)
  {
    android.content.Intent broadcastIntent = new android.content.Intent();
    broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68138.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status rather than the field, so activities can call them
   * without a service instance.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Outside SAVING, a running or pending loader is marked cancelled; a running or pending
    // expander is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
    {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app375028.Radio68138.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load,
        // including the filename check.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms equals 24 hours and applies only when the extra is missing.
        long maxAge = intent.getLongExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist newPlaylist = loadPlaylist(filename, maxAge);
        // A cancel that arrives during the load discards even a loaded playlist and reports
        // CANCELLED_LOADING.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (newPlaylist != null) {
          if (newPlaylist == null) return;
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68138.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced only on success; any failure keeps the previous playlist.
          currentPlaylist = newPlaylist;
          broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
        // failed without being cancelled.
        broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", this.status.name());
        broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);

        return;
      }if ("com.mivorio.dev396765.app375028.Radio68138.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist pl = currentPlaylist;

        if (pl == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = pl.id;
        // A missing id extra leaves 0, and getStringArray rejects 0 with
        // Resources.NotFoundException.
        int filesId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

        int trackTypesId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        String filename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");

        // A null filename passes this check because "".equals(null) is false; savePlaylist then
        // reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        Playlist newPlaylist = null;

        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, pl.id);
          return;
        } else if (pl != null) {
          Resources res = getResources();
          if (res != null) {
            // The expander starts from the source id and title, and the remaining metadata is
            // copied from pl, so the built playlist keeps them.
            this.expander = new Playlist.PlaylistExpander(pl.id, pl.title);
            if (this.expander != null) {
              String[] files = res.getStringArray(filesId);
              String[] titles = res.getStringArray(titlesId);
              String[] descriptions = res.getStringArray(descriptionsId);
              String[] trackTypes = res.getStringArray(trackTypesId);
              this.expander.description = pl.description;
              this.expander.imageUrl = pl.imageUrl;
              this.expander.author = pl.author;
              this.expander.link = pl.link;

              // The four arrays are passed in order (files, titles, descriptions, track types);
              // build produces a new playlist and leaves pl unchanged.
              newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives pl, the playlist before expansion, and is called before
          // currentPlaylist switches to the result.
          AudioService.onPlaylistExpanded(pl);
          if (newPlaylist == null) return;
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = newPlaylist;
          broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);

          // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
          // SAVING and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(newPlaylist, filename); 
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }if ("com.mivorio.dev396765.app375028.Radio68138.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever playlist is current; if none is loaded, savePlaylist reports
        // ERROR_SAVING.
        Playlist pl = currentPlaylist;
        String filename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");

        savePlaylist(pl, filename);
      } else {
        "com.mivorio.dev396765.app375028.Radio68138.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  // Cancel requests are handled on arrival, before queued work reaches onHandleIntent
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app375028.Radio68138.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    // Every intent, CANCEL included, is passed to super and queued for onHandleIntent, where
    // CANCEL changes nothing. stopSelf leads to onDestroy, which cancels any loader or expander
    // that is still active.
    return super.onStartCommand(intent, flags, startId);
  }
}
