/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each phase change is written to shared preferences, so the static status helpers can answer from
 * any component without binding. Outcomes go out as local broadcasts. The static loadedPlaylist
 * links the actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND
 * and SAVE need a prior LOAD or setLoadedPlaylist. CANCEL is intercepted in onStartCommand on the
 * main thread, marks the current loader and expander as cancelled, and makes LOAD and EXPAND
 * handled later by this instance report cancellation.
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
import android.text.format.DateUtils;

public class Radio214464_PlaylistManager extends IntentService {

	/**
	 * Last status set; it is read by the error and not-loaded broadcasts and by onDestroy on the
	 * main thread while the worker writes it, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save; CANCEL and onDestroy set its state from the main thread
	 * while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives the service instance, which can be destroyed and recreated between
	 * intents.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Nothing in this class sets it back to false, so it stays set for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled; // Set by onStartCommand when it receives a CANCEL action

	/**
	 * Set in onCreate; every broadcast method depends on it, so nothing can be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio214464_PlaylistManager() {
		super("Radio214464_PlaylistManager"); // Name the intent service thread
	}

	/**
	 * A max age of 0 makes loadPlaylist treat the file as fresh whatever its timestamp. An intent
	 * built without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Radio214464_PlaylistManager.class);
		load.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		load.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return load;
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * fresh; otherwise it returns null. For example, with a max age of 86,400,000 ms and a file
	 * stamped 90,000,000 ms before now, it sets STALE and returns null. A cancelled load sets no
	 * status here, so the caller's cancellation check decides what is reported.
	 */
	private Playlist loadPlaylist(String inputPlaylistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load runs, so the time spent loading is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, inputPlaylistFilename);
				if (!(playlistFile.isCancelled() || playlistFile.isFailed())) { // Only go on if loading was neither cancelled nor failed
					long age = now - playlistFile.timestamp;
					// When a positive max age is given, a timestamp later than now gives a
					// negative age, which counts as stale.
					boolean fresh = maxAgeMillis <= 0L || ((age >= 0L) && (age <= maxAgeMillis)); // A maxAgeMillis <= 0 means never stale
					if (fresh) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the same preferences file and "STATUS" key that writeStatus writes; returns UNKNOWN
	 * when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(KEY_STATUS))
				status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.";
	}
	
	/**
	 * Lets other code provide the playlist that EXPAND and SAVE work on without a LOAD request.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast that has no playlist id. Otherwise the status moves through SAVING to SAVED, or to
	 * ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String outputPlaylistFilename) {
		if ((playlist == null) || (outputPlaylistFilename == null) || ("".equals(outputPlaylistFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(outputPlaylistFilename, null);
			return;
		}
		// Set before the loader is replaced, so onDestroy sees SAVING and leaves this save alone.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, outputPlaylistFilename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(outputPlaylistFilename);
			} catch (IOException e) {
				// Error creating new output playlist file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(outputPlaylistFilename, null);
			}
		}
	}
	
	/**
	 * The literal key equals KEY_STATUS, so readStatus finds what is written here.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		writeStatus("STATUS", value);
	}
	
	private void sendSavedBroadcast(String outputFile) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", outputFile);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a status change is visible to readStatus as soon as
	 * setStatus returns; it blocks only the worker thread.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPreference = getSharedPreferences("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreference != null) {
			SharedPreferences.Editor spe = sharedPreference.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell ERROR_LOADING, CANCELLED_EXPANDING
	 * and similar cases apart; the filename and id extras are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any component
	 * holding a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state field, while the expander has a cancel()
	 * method.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // An ongoing save is left alone
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) { // If the PlaylistFile is either loading or parsing, cancel it
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) { // If the PlaylistExpander is either loading or parsing, cancel it
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the intent's action; an action matching none of the four is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD PLAYLIST
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the filename is checked, so isLoadingOrExpanding reports true
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String inputPlaylistFilename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours when the caller gives no max age.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((inputPlaylistFilename == null) || ("".equals(inputPlaylistFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(inputPlaylistFilename, null);
				} else {
					final Playlist playlist = loadPlaylist(inputPlaylistFilename, maxAgeMillis);
					// Checked after loading, so a CANCEL that arrives during the load yields
					// CANCELLED_LOADING even if a playlist came back. The expander check can match
					// an expander left over from an earlier EXPAND in this instance.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(inputPlaylistFilename, null);
					} else if (playlist != null) { // We have a valid playlist
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getLoadedPlaylist
							// get this playlist.
							loadedPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", inputPlaylistFilename);
							loadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Playlist has not loaded
						Intent notLoadedIntent = new Intent();
						// The STATUS extra is what loadPlaylist left, for example STALE when the
						// file was older than the max age.
						notLoadedIntent.setAction("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", inputPlaylistFilename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			// EXPAND PLAYLIST
			} else if (ACTION_EXPAND.equals(action)) {
				// The persisted status is EXPANDING from here until one of the outcomes below is
				// set.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;
					final boolean savePlaylist;
					// All four ids default to 0. Resources.getStringArray throws NotFoundException
					// for an id that does not exist and nothing here catches it, so callers must
					// supply real array ids.
					final int filesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String outputPlaylistFilename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
					// A missing extra is null, not "", so it takes the else branch; if
					// SAVE_AFTER_EXPANDING is true, savePlaylist then rejects the null name with
					// ERROR_SAVING.
					if ("".equals(outputPlaylistFilename)) {
						savePlaylist = false; // In all cases, if no filename has been specified to save to, we do not save.
					} else {
						savePlaylist = intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Checked before any work, so a CANCEL received earlier in this instance's
					// life stops the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand runs, so CANCEL or onDestroy can
							// cancel it partway through; the metadata below comes from the loaded
							// playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.image = playlist.image;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if expandedPlaylist was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the loaded playlist means a later SAVE writes the expanded
							// version.
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs after the expanded broadcast, and its SAVING and SAVED or
						// ERROR_SAVING statuses overwrite EXPANDED.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, outputPlaylistFilename);
						}
					} else { // Then we have failed to expand the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					// No loaded playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			// SAVE PLAYLIST
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String outputPlaylistFilename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, outputPlaylistFilename);
	        // CANCEL
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand before the intent reaches this thread.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. The super call still queues the CANCEL intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; // Makes queued LOAD and EXPAND requests report cancellation
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Leads to onDestroy, which cancels any loader or expander again unless a save is
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.action.CANCEL";

	/**
	 * Must match the literal key used in setStatus.
	 */
	private static final String KEY_STATUS = "STATUS";

}
