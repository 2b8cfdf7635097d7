/*
 * Runs playlist work on the IntentService worker thread: load, expand and save requests arrive as
 * intents and are handled one at a time in onHandleIntent, while a cancel is caught in
 * onStartCommand so it can act while a request is still running. Each step records a status both
 * in a volatile field and in shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read it through any ContextWrapper. Outcomes go out as local broadcasts carrying the
 * filename, the playlist id or the status name. The loaded or expanded playlist is kept in a
 * static field that later save and expand requests read.
 */
package com.mivorio.dev396765.app375028;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1608754163_d8c19032ec_PlaylistManager extends IntentService {
  /**
   * Actions and broadcasts share this prefix; with its trailing dot removed it also names the
   * shared preferences file that holds the status.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.";

  private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app375028.PlaylistManager.";

  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Preference key under which putStatus stores the status name.
   */
  private static final String STATUS = "STATUS";

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives one service instance; set by the loaded and expanded broadcasts and by
   * setCurrentPlaylist, and read by the save and expand actions.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy read these fields on the main thread while
   * onHandleIntent writes them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile boolean cancelled;

  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  public Shoutcastradio_1608754163_d8c19032ec_PlaylistManager() {
    super("Shoutcastradio_1608754163_d8c19032ec_PlaylistManager");
  }

  /**
   * The max age of 0 accepts a stored playlist of any age, so the 24-hour default in
   * onHandleIntent applies only to intents built without this extra.
   */
  static Intent createLoadIntent(Context context, String playlistFilename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the load was neither cancelled nor failed and the stored
   * timestamp passes the age check; otherwise null. For example, with a max age of 3600000 and a
   * playlist stamped 5000000 ms before the load started, the check fails and the status becomes
   * STALE. A missing file gives NOT_FOUND and other I/O errors give ERROR_LOADING; a cancelled or
   * failed load sets no new status here.
   */
  private Playlist loadPlaylist(String playlistSource, long maxAgeMilliSecs) {
    Playlist playlist = null;
    PlaylistStatus st = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long loadStartTime = System.currentTimeMillis();
        loader.load(this, playlistSource);
        if (!loader.isCancelled()) {
          if (!loader.hasFailed()) {
            // Age measured from when this load started; a negative value means a timestamp later
            // than the start, which fails any positive max age.
            long millis = loadStartTime - loader.timestamp;
            // A max age of zero or less accepts a playlist of any age
            if (maxAgeMilliSecs <= 0 || (millis >= 0 && millis <= maxAgeMilliSecs)) {
              playlist = loader.createPlaylist(this);
              this.setStatus(PlaylistStatus.FRESH);
              // The audio service hears of the playlist before onHandleIntent sends the loaded
              // broadcast.
              AudioService.onPlaylistLoaded(playlist);
            } else {
              st = PlaylistStatus.STALE;
            }
          }
        }
      } catch (FileNotFoundException e) {
        st = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        st = PlaylistStatus.ERROR_LOADING;
      }

      // Written once here for each non-fresh outcome, since FRESH is already set above.
      if (st != null) {
        this.setStatus(st);
      }
    }
    return playlist;
  }

  /**
   * Reads the status as other components see it; UNKNOWN when none has been stored yet. valueOf
   * throws if the stored string names no PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = ctx.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
    if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }

  /**
   * Writes the playlist through a loader wrapping it and broadcasts success. A null playlist, a
   * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast,
   * whose filename may then be null.
   */
  private void savePlaylist(Playlist pl, String filename) {
    if (pl != null && filename != null && !"".equals(filename)) {
      this.setStatus(PlaylistStatus.SAVING);
      // Stored in the loader field, but while the status is SAVING onDestroy does not cancel it.
      loader = new Playlist.PlaylistLoader(pl);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }

    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the in-memory status used in broadcasts and persists it with a synchronous commit, so
   * the static checks see the change before this returns.
   */
  private void setStatus(PlaylistStatus st) {
    status = st;
    putStatus(STATUS, st);
  }

  private void broadcastPlaylistSaved(String filename) {
    final Intent rsp = new Intent();
    rsp.setAction(BROADCAST_PLAYLIST_SAVED);
    rsp.addCategory(Intent.CATEGORY_DEFAULT);
    rsp.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(rsp);
  }

  private void putStatus(String prefKey, PlaylistStatus status) {
    SharedPreferences sharedPreferences = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(prefKey, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    final Intent rsp = new Intent();
    rsp.setAction(BROADCAST_ERROR);
    rsp.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which step failed, so setStatus has to run before this call.
    rsp.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      rsp.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      rsp.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(rsp);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    // EXPANDING counts as loading here, and isSaving counts it too, since an expand can end in a
    // save.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled, so the playlist still gets written
    if (status != PlaylistStatus.SAVING) {
      // Marks a pending or running load as cancelled, so loadPlaylist and onHandleIntent treat it
      // as cancelled.
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // ultimate fall back 24 hours
        if (playlistFilename != null && !"".equals(playlistFilename)) {
          Playlist pl = loadPlaylist(playlistFilename, maxAgeInMilliSecs);
          // Checked after the load because a cancel can arrive through onStartCommand while
          // loadPlaylist runs; the cancel overrides whatever status the load set.
          if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
            return;
          }
          if (pl != null) {
            broadcastPlaylistLoaded(playlistFilename, pl);
          } else {
            // With no playlist and no cancel, the broadcast carries whatever status loadPlaylist
            // left, such as STALE, NOT_FOUND or ERROR_LOADING.
            final Intent rsp = new Intent();
            rsp.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            rsp.addCategory(Intent.CATEGORY_DEFAULT);
            rsp.putExtra(EXTRA_STATUS, status.name());
            rsp.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcastManager.sendBroadcast(rsp);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on the playlist kept from an earlier load or expand; without one the
        // request fails at once.
        Playlist pl = currentPlaylist;
        if (pl == null) {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String pId = pl.id;
        // The four ids name string arrays in the app resources, passed to the expander side by
        // side.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns off saving after the expand whatever the extra says; a missing
        // filename leaves the extra in charge.
        final boolean saveAfterExpand = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        Playlist expandedPl = null;
        if (cancelled) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, pl.id);
          return;
        } else if (pl != null) {
          Resources resources = this.getResources();
          if (resources != null) {
            // The expander copies the current playlist's id, title, author, image, description and
            // link so the built playlist keeps them.
            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descResId);
              String[] types = resources.getStringArray(typesResId);
              expander.author = pl.author;
              expander.imageUrl = pl.imageUrl;
              expander.description = pl.description;
              expander.link = pl.link;
              Playlist.PlaylistExpander result = expander.expand(files, titles, descriptions, types);
              expandedPl = result.build();
            }
          }
        }
        if (expander != null && expander.isCancelled()) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, pId);
          return;
        }
        if (expandedPl != null) {
          this.setStatus(PlaylistStatus.EXPANDED);
          // The audio service receives the original playlist, while the broadcast stores the
          // expanded one as the current playlist.
          AudioService.onPlaylistExpanded(pl);
          broadcastPlaylistExpanded(filename, expandedPl);
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, pId);
          return;
        }

        // Saving runs on the same worker thread after the expanded broadcast, so EXPANDED gives
        // way to SAVING and then SAVED or ERROR_SAVING.
        if (saveAfterExpand) {
          savePlaylist(expandedPl, filename);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist the static field holds; savePlaylist reports an error if it is
        // null.
        this.setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }

    }
  }

  private void broadcastPlaylistExpanded(String filename, Playlist pl) {
    if (pl != null) {
      final Intent rsp = new Intent();
      rsp.setAction(BROADCAST_PLAYLIST_EXPANDED);
      rsp.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = pl;
      rsp.putExtra(EXTRA_PLAYLIST_ID, pl.id);
      broadcastManager.sendBroadcast(rsp);
    }
  }

  /**
   * Replaces the kept playlist before announcing it, so receivers calling getCurrentPlaylist see
   * the new one.
   */
  private void broadcastPlaylistLoaded(final String playlistFilename, Playlist pl) {
    if (pl != null) {
      final Intent rsp = new Intent();
      rsp.setAction(BROADCAST_PLAYLIST_LOADED);
      rsp.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = pl;
      rsp.putExtra(EXTRA_FILENAME, playlistFilename);
      rsp.putExtra(EXTRA_PLAYLIST_ID, pl.id);
      broadcastManager.sendBroadcast(rsp);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }



}
