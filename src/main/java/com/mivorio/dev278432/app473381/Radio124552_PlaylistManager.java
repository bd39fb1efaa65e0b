/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a local broadcast. Each status change
 * is kept both in a field and in private SharedPreferences, so the static query methods can read
 * progress from any ContextWrapper without a service instance. The last playlist loaded or
 * expanded is kept in a static field. EXPAND reads it and SAVE writes it to a file, so both need
 * an earlier successful LOAD or a setCurrentPlaylist call. CANCEL is caught in onStartCommand,
 * which marks the loader and expander while queued or running work later checks them.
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

public class Radio124552_PlaylistManager extends IntentService {

	/**
	 * Loader for the current load or save. It is volatile because onStartCommand and onDestroy
	 * mark it cancelled on the main thread while the worker thread may be using it.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Shared by every instance through the static accessors. It is set by setCurrentPlaylist and
	 * replaced on each successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and read by LOAD and EXPAND between their steps.
	 */
	private volatile boolean cancelled;

	public Radio124552_PlaylistManager() {
		super("Radio124552_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so any file that loads is accepted. Without this extra, onHandleIntent falls
	 * back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.action.LOAD", null, context, Radio124552_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return loadIntent;
	}

	/**
	 * Loads filename with a new loader and, once it has finished, accepts the playlist unless
	 * maxAge is positive and the file's timestamp is in the future or older than maxAge. For
	 * example, maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives STALE and a null
	 * result. Every path except FRESH returns null, and the status left here is what the
	 * NOT_LOADED broadcast reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// Captured before load runs, so the age is measured against the moment the load
				// started.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				// If the loader is still pending or running, nothing is built and the status stays
				// LOADING; onHandleIntent then reports this as a cancelled load.
				if (!fileStore.isPending() && !fileStore.isRunning()) {
					long age = now - fileStore.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent checks
						// for cancellation and before currentPlaylist is set.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (java.io.FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status last stored by setStatus, or UNKNOWN if none was ever stored. valueOf
	 * throws IllegalArgumentException if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio124552_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Writes playlist to filename through a new loader, then broadcasts PLAYLIST_SAVED. A null
	 * playlist, a null or empty filename, or an IOException each ends as ERROR_SAVING with an
	 * error broadcast carrying that filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and the preference together, so reads inside the service and the static
	 * queries agree. commit blocks until the value is stored.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers must call setStatus first for the
	 * broadcast to give the right reason. A null filename or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
        return  getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates the broadcast manager, which every broadcast method uses; onCreate runs before any
	 * intent is handled.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks an unfinished loader cancelled unless a save is in progress, which lets a write
	 * finish. A running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing. Intents from createLoadIntent
				// carry 0.
				long maxAge = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// Null and empty names fail here, before any file is touched.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// A loader still pending at this point means the load did not finish, so it is
				// reported as a cancelled load, the same as an explicit cancel.
				if (cancelled || (fileStore != null && fileStore.isPending()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set only on success, so a failed or stale load leaves the previous playlist
					// in place.
					currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// EXPAND works on the static current playlist and fails at once if neither a load
				// nor setCurrentPlaylist has supplied one.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistid = playlist.id;
				// Each extra is an array resource id. The four arrays are read from this service's
				// resources and passed to expand in the order files, titles, descriptions, track
				// types.
				int filesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off whatever the extra says. A null filename does
				// not, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = this.getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Metadata the constructor does not take is copied from the source
							// playlist before expansion.
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.genre = playlist.genre;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A CANCEL that arrives during expansion is seen here through the expander. The
				// cancelled check above only catches one that came before expansion started.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistid);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist here.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the optional save, so later EXPAND or SAVE intents act
						// on the expanded playlist.
						currentPlaylist = expanded;
						broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistid);
				}
			} else if ("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, ahead of the worker queue, so a CANCEL can
	 * reach a load or expansion already running. The flag and the marks on the loader and expander
	 * are what onHandleIntent checks. stopSelf then ends the service, and onDestroy cancels again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on and queued. When CANCEL's turn comes
		// in onHandleIntent, it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
