/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static is…() helpers can read progress from
 * other components without a service instance. The loaded or expanded playlist is kept in a static
 * field that later expand and save requests work on, so an expand or save needs a prior load or
 * setCurrentPlaylist call. Cancel intents are handled on the main thread in onStartCommand while
 * work runs, and reach the worker through volatile flags checked after each long step.
 */
package com.mivorio.dev278432.app473381;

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

public class Radio214380_PlaylistManager extends IntentService {
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held so a cancel arriving on the main thread can reach a running loader; savePlaylist also
	 * stores its save loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and is shared with every later request in the
	 * process.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * SharedPreferences file holding the persisted status under the key STATUS.
	 */
	private static final String PREFS_NAME = 
		"com.mivorio.dev278432.app473381" + ".Radio214380.PlaylistManager";
	
	private final static String ACTION_NAMESPACE =
		"com.mivorio.dev278432.app473381" + ".Radio214380.PlaylistManager.";
	
	private final static String EXTRA_NAMESPACE = 
		"com.mivorio.dev278432.app473381" + ".PlaylistManager.";
	
	private final static String ACTION_LOAD = ACTION_NAMESPACE + "action.LOAD";
	private final static String ACTION_CANCEL = ACTION_NAMESPACE + "action.CANCEL";
	private final static String ACTION_EXPAND = ACTION_NAMESPACE + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_NAMESPACE + "action.SAVE";
	private final static String EXTRA_FILENAME = EXTRA_NAMESPACE + "extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAMESPACE + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + "extra.PLAYLIST_ID";
	
	private final static String ACTION_BROADCAST_NAMESPACE =
			"com.mivorio.dev278432" + ".app473381" + 
			".Radio214380.PlaylistManager.broadcast.";
	private final static String ACTION_PLAYLIST_LOADED =
			ACTION_BROADCAST_NAMESPACE + "PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = 
			ACTION_BROADCAST_NAMESPACE + "PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED =
			ACTION_BROADCAST_NAMESPACE + "PLAYLIST_EXPANDED";	
	private final static String ACTION_PLAYLIST_SAVED =
			ACTION_BROADCAST_NAMESPACE + "PLAYLIST_SAVED";
	private final static String ACTION_ERROR =
			ACTION_BROADCAST_NAMESPACE + "ERROR";

	private final static String EXTRA_STATUS = EXTRA_NAMESPACE + "extra.STATUS";

	/**
	 * Sends a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age;
	 * without this extra the default would be one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
    			Radio214380_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	return intent;
    }
	
	/**
	 * Reads the persisted status, so it works from any context without a running service; returns
	 * UNKNOWN when nothing has been stored yet, otherwise maps the stored name back through
	 * PlaylistStatus.valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(
						sharedPreferences.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_NAMESPACE;
	}

	/**
	 * Lets callers seed the playlist that ACTION_EXPAND and ACTION_SAVE operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop a load that is still in progress, unless a save is underway
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while
	 * onHandleIntent is busy with an earlier request.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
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
				// The cancel intent is still passed to super below, so it is also queued for
				// onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String filename = null;
		long maxAge = 0;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day (86,400,000 ms).
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, because a cancel can arrive while
					// loadPlaylist blocks; cancellation wins over any loaded result.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// broadcast playlist not loaded intent
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
						// or ERROR_LOADING as set in loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							// broadcast playlist loaded intent
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					// A null or empty filename fails without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean result = false;
				// Works on whatever an earlier load or setCurrentPlaylist left in the static
				// field; with none, the request reports ERROR_EXPANDING with no playlist ID.
				playlist = getCurrentPlaylist();
				String playlistID = null;
				if (playlist != null) {
					playlistID = playlist.id;
					// Each missing extra defaults to 0, so callers must send all four array
					// resource IDs.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point skips expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// A new expander per request, stored in the field so onStartCommand
							// and onDestroy can cancel it mid-expansion.
							expander =
									new Playlist.PlaylistExpander(
											playlist.id,
											playlist.title);
							if (expander != null) {
								// The four arrays go to expand together; the current playlist's
								// description, image URL, author and image are copied onto the
								// expander before build().
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.image = playlist.image;
								playlist = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Checked after expansion because a cancel can land while expand runs; any
					// built playlist is then discarded.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					if (playlist != null) {
						result = true;
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the newly built playlist, since the stored one is replaced only
						// further down.
						AudioService.onPlaylistExpanded(playlist);
					}
					if (!result) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						// broadcast playlist expanded intent
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving follows the EXPANDED broadcast and uses the newly built playlist;
						// its own SAVED or ERROR_SAVING broadcast comes after.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Status goes SAVING then SAVED with a saved broadcast, or ERROR_SAVING with an error
	 * broadcast carrying the filename when an argument is missing or the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean result = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy leaves the loader alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					result = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					result = false;
					e.printStackTrace();
				}
			}
		}
		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * The broadcast carries the current status, so every caller sets the failure status first;
	 * filename and playlist ID are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the saved playlist only when it loaded and is recent enough, otherwise null with the
	 * reason left in status. With the one-day default, a file saved two hours ago has age
	 * 7,200,000 ms, within 86,400,000, so FRESH; one saved two days ago gives STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// A timestamp in the future gives a negative age, which is rejected unless
					// maxAge is non-positive.
					long age = now - loader.timestamp;
					// a non-positive maxAge accepts a saved playlist of any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * The field feeds the broadcasts, the persisted copy feeds the static helpers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit blocks until the write finishes; setStatus is only reached from
				// onHandleIntent, so this runs on the worker thread.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status through getStatus, so they need neither a running
	 * nor a bound service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio214380_PlaylistManager() {
		super(Radio214380_PlaylistManager.class.getSimpleName());
	}
}
