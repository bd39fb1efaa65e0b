/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status stored in shared preferences. A
 * load reads a playlist file through PlaylistLoader and rejects it as stale when it is older than
 * the allowed age. An expand builds a fuller playlist from four string-array resources, using the
 * static current playlist as its source. A save writes the current or just-expanded playlist to a
 * file. Cancel requests arrive on the main thread in onStartCommand and flag the active loader or
 * expander, which onHandleIntent checks once the work returns; expand and save need a successful
 * load or expand, or setCurrentPlaylist, to have set the current playlist first.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio130539_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent changes it on
	 * the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Shared by every instance and by the static accessors; it is replaced only by a successful
	 * load or expand broadcast or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by a cancel request and read by the worker; nothing in this class
	 * clears it once set.
	 */
	private volatile boolean cancelled;
	
	public Radio130539_PlaylistManager() {
		super("Radio130539_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver built in savePlaylist, so it is left
		// running to finish the file; a pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
	        		expander.cancel();
	        	}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent sends zero, which turns
				// the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any cancel flag wins even when a playlist was read: it is then neither made
					// current nor broadcast, although loadPlaylist has already passed it to
					// AudioService.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// A null result carries the status loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell the causes apart.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails before any loader is created, and the
					// error broadcast then carries no filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// Kept so the error broadcasts below can still name the source playlist.
					String playlistId = sourcePlaylist.id;
					// All four ids default to 0 when absent, and Resources.getStringArray throws
					// NotFoundException for an id it cannot find, so callers must supply each one.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this test, but savePlaylist then reports
					// ERROR_SAVING instead of writing.
					boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
					// A cancel that arrived before this intent was handled stops the expand before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
			            	expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
			            	if (expander != null) {
			            		String[] files = resources.getStringArray(filesResId);
			            		String[] titles = resources.getStringArray(titlesResId);
			            		String[] descriptions = resources.getStringArray(descriptionsResId);
			            		String[] trackTypes = resources.getStringArray(trackTypesResId);
			            		// The constructor takes only id and title, so the remaining
			            		// metadata is copied across from the source playlist.
			            		expander.description = sourcePlaylist.description;
			            		expander.imageUrl = sourcePlaylist.imageUrl;
			            		expander.author = sourcePlaylist.author;
			            		expander.genre = sourcePlaylist.genre;
			            		playlist =
			            				expander
				            				.expand(files, titles, descriptions, trackTypes)
				            				.build();
			            	}
						}
					}
					// A cancelled expander is reported as cancelled, and whatever playlist was
					// built is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told about the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Saving runs after the broadcast and replaces the EXPANDED status with
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none set yet, or with no filename, the
				// status ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file was read without cancel or failure and is within
	 * maxAgeMilliSecs; otherwise returns null, setting STALE, NOT_FOUND or ERROR_LOADING where
	 * those apply. The loader is stored in the field so a cancel request can flag it while load
	 * blocks.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	PlaylistStatus errorStatus = null;
            // FileNotFoundException is a subclass of IOException, so its catch must come first for
            // a missing file to be reported as NOT_FOUND.
            try {
            	long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                	long timestamp = loader.timestamp;
                	long age = (now - timestamp);
                	// Example: with the one-day default of 86400000 and a timestamp 90000000 ms
                	// before now, the age exceeds the limit and the result is STALE; a future
                	// timestamp gives a negative age, also STALE; a limit of 0 skips the check.
                	if ((maxAgeMilliSecs > 0L) && ((age < 0) || (age > maxAgeMilliSecs))) {
                    	setStatus(PlaylistStatus.STALE);
                    } else {
                    	playlist = loader.getPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                	errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
            	errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
            	e.printStackTrace();
            	errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
            	setStatus(errorStatus);
            }
        }
        return playlist;
	}

	/**
	 * Makes the playlist current before sending, so receivers that call getCurrentPlaylist on
	 * delivery see it; LocalBroadcastManager delivers only within this process.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every failure and cancellation goes out under this one action; the status extra says which,
	 * and the filename and id extras are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

	public static String getPreferencesName() {
		return PREFERENCES_NAME + ".";
	}

    /**
     * Sends a maximum age of zero, so a load started this way never rejects its file as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio130539_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE_MILLISECS);
        return intent;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These read shared preferences instead of the service, so they work from any component; the
	 * answer is the last stored status, which outlives the service.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// An expand counts here as saving as well, just as isLoading counts it as loading.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reuses the loader field for the saving loader, which is why onDestroy leaves it alone while
	 * the status is SAVING. A null playlist, a null or empty filename, or an IOException each ends
	 * in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			error = false;
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            	return;
            }
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the stored copy together, so getStatus in other components agrees with
	 * the status the broadcasts carry.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREFERENCE_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences =
				this.getSharedPreferences(
						PREFERENCES_NAME,
						Context.MODE_PRIVATE
						);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call after setStatus returns already
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored; valueOf would throw on a string that is not
	 * a constant name, and storeStatus writes only enum names under this key.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(
						PREFERENCES_NAME,
						Context.MODE_PRIVATE
						);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFERENCE_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
    private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app473381.Radio130539.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day: 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final long NO_MAX_AGE_MILLISECS = 0L;
}
