/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling queued
 * intents one at a time and reporting each outcome through local broadcasts. onHandleIntent
 * dispatches by action: a load goes through loadPlaylist, which checks the file's timestamp
 * against a maximum age; an expand builds a larger playlist from four string-array resources on
 * top of the current one; a save writes the current playlist to a file. Every step records a
 * PlaylistStatus both in a volatile field and in a private preferences file, so other components
 * can poll it through the static status helpers. The static currentPlaylist is shared across the
 * process and is replaced on each successful load or expand. Cancel intents are intercepted in
 * onStartCommand on the main thread, where they flag the running loader or expander and stop the
 * service.
 */
package com.mivorio.dev396765.app375028;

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

public class Radio80064_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast-action string below is built by appending to this prefix, so any
     * receiver must match the full prefixed value.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    protected static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Extra keys use their own fixed prefix rather than getActionPrefix. EXTRA_EXPAND_STATUS
     * carries the status name in not-loaded and error broadcasts for every action, not only for
     * expansion.
     */
    protected static final String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra." + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra." + "MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra." + "PLAYLIST_ID";
    protected static final String EXTRA_EXPAND_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra." + "STATUS";

    /**
     * These five extras are read only by the expand branch; a missing resource ID reads as 0 and a
     * missing save flag as false.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra." + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra." + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra." + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra." + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra." + "TRACK_TYPES_RES_ID";

    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    private LocalBroadcastManager broadcastManager;

	/**
	 * The status is persisted under this key so the static getters can read it from any context,
	 * even when no service instance exists.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
    private static final String PREFS_FILE = "com.mivorio.dev396765.app375028.Radio80064.PlaylistManager";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so it stays set for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service between intents; written by the load and expand broadcast
     * helpers and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Radio80064_PlaylistManager() {
        super(Radio80064_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a load started this way accepts a
     * file of any age. Without this extra, the default would be one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Radio80064_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Reads the persisted status, so the result reflects the last value any instance wrote, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent. Enum valueOf throws if the stored string is not an
	 * enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The field feeds the broadcasts, while the stored copy serves the static getters; both are
	 * updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_KEY_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is on
				// disk before the broadcast that follows it.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast helper uses this manager, so they can only run after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
        // During a save, the loader field holds the saving loader, so it is left alone. Otherwise
        // a pending or running load is marked cancelled. The expander is cancelled in every
        // status.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@SuppressWarnings("unused")
    @Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgedMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename)) {
					final Playlist loaded = loadPlaylist(filename, maxAgedMillisecs);
                    // Cancellation is checked after loadPlaylist returns. A cancel that arrives
                    // mid-load therefore yields CANCELLED_LOADING and an error broadcast even when
                    // a playlist was built.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(loaded != null) {
						broadcastPlaylistLoaded(loaded, filename);
					} else {
						// A null result without a cancel leaves a status such as STALE, NOT_FOUND
						// or ERROR_LOADING. For example, a file two days old with a one-day limit
						// gives STALE, and that name goes out in the broadcast.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// Reached for a null or empty filename; the error broadcast then omits or
					// carries that filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // The static field is snapshotted, so later reassignments do not change which
                // playlist this expansion builds on or which ID the error broadcasts carry.
                final Playlist base = currentPlaylist;
                if(base != null) {
                    final String basePlaylistId = base.id;
                    Playlist expanded = null;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag is honoured only when the filename is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else {
					    Resources resources = getResources();
					    if(resources != null) {
						    expander = new Playlist.PlaylistExpander(base.id, base.title);
						    if(expander != null) {
							    // The four arrays are passed to expand side by side, presumably
							    // one entry per track across all four.
							    String[] files = resources.getStringArray(filesResId);
							    String[] titles = resources.getStringArray(titlesResId);
							    String[] descriptions = resources.getStringArray(descriptionsResId);
							    String[] trackTypes = resources.getStringArray(trackTypesResId);
							    // Author and image are copied onto the expander so the built
							    // playlist keeps the base playlist's values.
							    expander.author = base.author;
							    expander.imageUrl = base.imageUrl;
							    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						    }
					    }
                    }
                    // This is checked before the result, so a cancelled expansion is never
                    // broadcast as expanded, even if build returned a playlist.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if(expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist. The broadcast on the next line
                        // then replaces currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(base);
                        broadcastPlaylistExpanded(expanded);
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
				    } else {
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
					    broadcastError(null, basePlaylistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current at this moment. A null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if(playlist != null) {
			Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Publishing before sending ensures that receivers calling getCurrentPlaylist see the
			// new playlist.
			currentPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// status here is the load outcome set in loadPlaylist, for example STALE or NOT_FOUND.
		i.putExtra(EXTRA_EXPAND_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

	private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
	}

	/**
	 * Both identifiers are optional and are added only when non-null, so receivers must check
	 * whether each extra is present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_EXPAND_STATUS, status.name());
        if(filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(i);
	}

    /**
     * now is taken before loading, and age is now minus the loader's timestamp. With a limit of
     * 86,400,000 ms and a timestamp 3,600,000 ms earlier, age is 3,600,000, which gives FRESH. A
     * future timestamp makes age negative, which gives STALE unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgedMillisecs) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader leaves the status at LOADING and returns null.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgedMillisecs <= 0 || (age >= 0 && age <= maxAgedMillisecs)) {
                        loaded = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
    			if(loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
    		}
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with a saving loader is why onDestroy skips the loader
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The early return is what separates success. Every other path, including a
                    // null playlist, a null or empty filename and an IOException, falls through to
                    // ERROR_SAVING.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
