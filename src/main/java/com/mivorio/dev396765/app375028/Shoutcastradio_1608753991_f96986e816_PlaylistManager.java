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

/**
 * IntentService that loads, expands and saves the playlist on its worker thread, one intent at a
 * time. Each status change is written to shared preferences, so callers in other components can
 * poll it through getStatus.
 */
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
   * Shared by every instance of the service and read from outside it, so it lasts longer than any
   * single service run.
   */
  private static Playlist currentPlaylist;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Shoutcastradio_1608753991_f96986e816_PlaylistManager()
  {
    super(TAG);
  }
  
  /**
   * Either extra may be null and is then left out; the current status name is always attached.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra(EXTRA_FILENAME, paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    broadcastManager.sendBroadcast(localIntent);
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Shoutcastradio_1608753991_f96986e816_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    // A max age of 0 turns the staleness check off, so an intent built here loads the file
    // whatever its age.
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }
  
  /**
   * Reads the status stored in preferences, or UNKNOWN if none is stored. valueOf throws if the
   * stored name does not match a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREFS_NAME, 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getIntentPrefix()
  {
    return "com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale, or the file is missing or
   * unreadable. In every case except a cancel or failure reported by the loader, the status is set
   * to show why.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l = System.currentTimeMillis();
        this.loader.load(this, paramString);
        // When the loader reports a cancel or failure, no status is set here, so the status stays
        // LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A negative age means the saved timestamp is later than the current time. With a max
          // age set, that is also treated as stale. Example: max age 86400000 and age 90000000
          // gives STALE.
          long age = l - this.loader.timestamp;
          // A max age of zero or less disables the staleness check.
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences(PREFS_NAME, 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the new status can be read at once from another
        // component.
        localEditor.commit();
      }
    }
  }
  
  /**
   * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(paramString);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is never cancelled on destroy, so a write in progress can finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str2 = paramIntent.getAction();
      if (ACTION_LOAD.equals(str2))
      {
        setStatus(PlaylistStatus.LOADING);
        String str1 = paramIntent.getStringExtra(EXTRA_FILENAME);
        // If the extra is missing, the max age defaults to one day: 86400000 ms = 24 × 60 × 60 ×
        // 1000.
        long l = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((str1 == null) || ("".equals(str1)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str1, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str1, l);
        // Cancel is checked before the null result, so a cancelled load broadcasts an error
        // instead of NOT_LOADED.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str1, null);
          return;
        }
        if (localPlaylist == null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra(EXTRA_STATUS, status.name());
          localIntent.putExtra(EXTRA_FILENAME, str1);
          broadcastManager.sendBroadcast(localIntent);
          return;
        }
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent.addCategory("android.intent.category.DEFAULT");
        // The shared playlist is replaced only after a successful load.
        currentPlaylist = localPlaylist;
        localIntent.putExtra(EXTRA_FILENAME, str1);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
        broadcastManager.sendBroadcast(localIntent);
        return;
      }
      if (ACTION_EXPAND.equals(str2))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str1 = localPlaylist.id;
        int i = 0;
        // A resource id of 0 is passed straight to getStringArray below.
        int j = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int k = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int m = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int n = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String str3 = paramIntent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this check, because only the empty string is excluded.
        if ((!"".equals(str3)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
          i = 1;
        }
        Playlist localExpandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist.id);
          return;
        }
        else if (localPlaylist != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(j);
              String[] arrayOfString2 = localResources.getStringArray(k);
              String[] arrayOfString3 = localResources.getStringArray(m);
              String[] arrayOfString4 = localResources.getStringArray(n);
              Playlist.PlaylistExpander localExpander = this.expander;
              localExpander.description = localPlaylist.description;
              localExpander.artist = localPlaylist.artist;
              localExpander.imageUrl = localPlaylist.imageUrl;
              localExpander.album = localPlaylist.album;
              localExpandedPlaylist = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str1);
          return;
        }
        if (localExpandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The listener gets the playlist as it was before expansion, and currentPlaylist is then
          // changed to the expanded result.
          AudioService.onPlaylistExpanded(localPlaylist);
          Intent localIntent = new Intent();
          localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          localIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localExpandedPlaylist;
          localIntent.putExtra(EXTRA_PLAYLIST_ID, localExpandedPlaylist.id);
          broadcastManager.sendBroadcast(localIntent);
          // Saving runs only after the EXPANDED broadcast has been sent, so listeners see the
          // expansion before the save.
          if (i != 0) {
            savePlaylist(localExpandedPlaylist, str3);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str1);
        return;
      }
      if (ACTION_SAVE.equals(str2))
      {
        // savePlaylist sets SAVING again itself, or ERROR_SAVING if its inputs are missing.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      // Cancellation is handled in onStartCommand.
      if (ACTION_CANCEL.equals(str2)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // A cancel is acted on here, on the main thread, because onHandleIntent would only reach it
    // after the intent currently running. The loader and expander are flagged directly so the work
    // in progress sees the cancel.
    if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
