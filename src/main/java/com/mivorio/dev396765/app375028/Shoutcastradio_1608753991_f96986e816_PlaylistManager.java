/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService and reports
 * each outcome as a local broadcast. Every status change is written both to an instance field and
 * to shared preferences, so the static query methods can report progress to other components
 * without a reference to the service. The loaded or expanded playlist sits in a static field, and
 * the expand and save actions work on whatever that field holds, so a load has to come first. A
 * cancel request is caught in onStartCommand on the main thread, where it sets flags that the
 * worker checks after loading or expanding.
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

public class Shoutcastradio_1608753991_f96986e816_PlaylistManager
  extends IntentService
{
  private static final String ACTION_CANCEL = "com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.action.SAVE";
  private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String PREFS_NAME = "com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager";
  private static final String TAG = "Shoutcastradio_1608753991_f96986e816_PlaylistManager";
  /**
   * Shared by all instances and by callers through the static accessors; replaced after a
   * successful load and again after a successful expansion.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread and read on the worker thread, hence volatile. Nothing clears it, so
   * any later load or expand handled by the same instance reports cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value persisted by setStatus; starts as UNKNOWN until the first intent is
   * handled.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Shoutcastradio_1608753991_f96986e816_PlaylistManager()
  {
    super(TAG);
  }
  
  /**
   * Callers set the failing status first, because receivers tell the cause apart by the STATUS
   * extra; filename and playlist id are attached only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory("android.intent.category.DEFAULT");
    savedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedIntent);
  }
  
  /**
   * A max age of 0 turns the staleness check off, so the file is accepted whatever its timestamp;
   * an intent without this extra would get the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1608753991_f96986e816_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Reads the persisted status rather than the instance field, so it works from any component;
   * returns UNKNOWN if no status was ever written.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  /**
   * Matches the start of every ACTION_ and BROADCAST_ name above, but not the EXTRA_ keys, which
   * use a different prefix.
   */
  public static String getIntentPrefix()
  {
    return "com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
   * failed. In the last two cases no status is written here, so LOADING, set by the caller,
   * remains.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist loadedPlaylist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long loadStartTime = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: a load starting at 100000 with a stored timestamp of 40000 gives age 60000,
          // within a one-day limit. A timestamp later than the start time gives a negative age and
          // is treated as stale.
          long age = loadStartTime - this.loader.timestamp;
          // A max age of zero or less disables the staleness check.
          if ((maxAgeMilliSecs > 0L) && ((age < 0L) || (age > maxAgeMilliSecs)))
          {
            setStatus(PlaylistStatus.STALE);
            return loadedPlaylist;
          }
          loadedPlaylist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service is told before onHandleIntent sends the loaded broadcast.
          AudioService.onPlaylistLoaded(loadedPlaylist);
        }
        return loadedPlaylist;
      }
      catch (FileNotFoundException e)
      {
        // This handler must come before the IOException one, since FileNotFoundException is a
        // subclass and would otherwise be reported as ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return loadedPlaylist;
  }
  
  /**
   * commit writes synchronously, so a getStatus call made right after this returns already sees
   * the new value.
   */
  private void putStatus(String pref, PlaylistStatus newStatus)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(pref, newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps the
   * playlist in a loader to write it, and an IOException falls through to the error broadcast
   * below.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Assigning the field lets onDestroy and a cancel request see this loader; onDestroy leaves it
    // alone while the status is SAVING.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Broadcasts go only to receivers registered with this app's LocalBroadcastManager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is not interrupted. A pending or running load is cancelled by setting the
    // loader state directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService calls this on one worker thread, one queued intent at a time.
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
        // true from the very start.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 86400000 ms (24 hours) applies only when the extra is missing;
        // createLoadIntent always sends 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Checked after loading returns, so a load cancelled partway reports CANCELLED_LOADING
        // instead of a not-loaded broadcast.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a failed
        // loader, and it is sent along so receivers can react.
        if (playlist == null)
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // Stored before broadcasting, so a receiver calling getCurrentPlaylist gets this playlist.
        currentPlaylist = playlist;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion always starts from the playlist left by the previous load or expansion.
        Playlist loadedPlaylist = currentPlaylist;
        if (loadedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = loadedPlaylist.id;
        int saveAfterExpanding = 0;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename also passes this test; savePlaylist then rejects it with ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
          saveAfterExpanding = 1;
        }
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, loadedPlaylist.id);
          return;
        }
        else if (loadedPlaylist != null)
        {
          Resources res = getResources();
          if (res != null)
          {
            // The expander takes the id and title here and the description, artist, image URL and
            // album below, then builds the result from the four resource arrays.
            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
            if (this.expander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander newExpander = this.expander;
              newExpander.description = loadedPlaylist.description;
              newExpander.artist = loadedPlaylist.artist;
              newExpander.imageUrl = loadedPlaylist.imageUrl;
              newExpander.album = loadedPlaylist.album;
              expandedPlaylist = newExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that arrives through onStartCommand during expansion shows up here, and the
        // partial result is discarded.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The audio service gets the playlist as it was loaded, before currentPlaylist is
          // replaced by the expanded one.
          AudioService.onPlaylistExpanded(loadedPlaylist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(expandedIntent);
          // The save runs after the expanded broadcast, so observers can see EXPANDED and then
          // SAVING, followed by SAVED or ERROR_SAVING.
          if (saveAfterExpanding != 0) {
            savePlaylist(expandedPlaylist, filename);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (ACTION_SAVE.equals(action))
      {
        // savePlaylist then replaces this with SAVING again, SAVED or ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      // Cancellation is handled in onStartCommand.
      if (ACTION_CANCEL.equals(action)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread, so cancellation takes effect while the worker is busy. super still
    // queues the cancel intent, and onHandleIntent ignores it; stopSelf asks the service to stop,
    // which leads to onDestroy.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
