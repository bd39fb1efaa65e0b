/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and stores the latest status in shared
 * preferences so other components can poll it through the static readers. A load reads a saved
 * playlist file and keeps it only if it is young enough. An expand takes the playlist in the
 * static current-playlist slot, adds streams from four string-array resources and can then save
 * the result. A save writes the current playlist to a file. Callers fill the static slot before
 * expand or save requests, and successful loads and expansions replace it, while cancel requests
 * skip the queue and flag the running loader or expander.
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

public class Radio124562_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.extra.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String SETTINGS_NAME = "com.mivorio.dev278432.app473381.Radio124562.PlaylistManager";
	public static final String SETTINGS_STATUS = "STATUS";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used only when a load intent
	 * carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Process-wide playlist that outlives service instances; expand and save read it, and a
	 * successful load or expand overwrites it.
	 */
	private static Playlist currentPlaylist = null;

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * A max age of 0 means loadPlaylist never checks the saved file's timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio124562_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the status last persisted by setStatus, or UNKNOWN when none is stored; a stored
	 * string that is not a PlaylistStatus constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(SETTINGS_STATUS)) {
			String string = preferences.getString(SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(string);
		}

		return status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio124562_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These fields are volatile because onStartCommand on the main thread sets cancelled and
	 * cancels the loader or expander, while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Radio124562_PlaylistManager() {
		super("Radio124562_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left untouched, so only a load's loader is cancelled here;
		// an unfinished expander is cancelled whatever the status.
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
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before validation, so pollers see isLoadingOrExpanding as true
			// for the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to one day, while createLoadIntent always sends 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist loaded = this.loadPlaylist(filename, maxAgeMillisecs);

			// Cancellation is checked after the blocking load returns, because onStartCommand may
			// have flagged it at any point during the load; a cancelled load reports
			// CANCELLED_LOADING instead of the loaded or not-loaded broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result here means a stale, missing or failed file; the broadcast carries the
			// status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell these
			// apart.
			if (loaded == null) {
				Intent loadFailedIntent = new Intent();
				loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
				loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(loadFailedIntent);
			}
			else {
				if (loaded != null) {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// The static slot is replaced before broadcasting, so receivers that call
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = loaded;
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

					broadcaster.sendBroadcast(intentBroadcast);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Save writes whatever playlist is in the static slot; savePlaylist reports
			// ERROR_SAVING if it is null.
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;
			String playlistId = null;
			Playlist expanded = null;

			// Expansion needs a current playlist, put there by an earlier load or expand or by
			// setCurrentPlaylist.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlistId = playlist.id;

			// Missing resource ids default to 0, and getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so callers must send all
			// four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expansion needs the flag and a filename that is not empty; a null
			// filename passes this test and savePlaylist later rejects it with ERROR_SAVING.
			final boolean shouldSaveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A cancel that arrived before expansion starts stops the request before any resources
			// are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else {
				Resources resources = playlist != null ? this.getResources() : null;
				if (resources != null) {
					// The expander starts with the current playlist's id and title, and its
					// author, image URL, description and genre are copied onto it before
					// expanding.
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						// The arrays are read in the order files, titles, descriptions, track
						// types and passed to expand in that same order.
						final String[] allFilesToExpand = resources.getStringArray(filesResId);
						final String[] allStreamTitlesToExpand = resources.getStringArray(titlesResId);
						final String[] allStreamDescriptionsToExpand = resources.getStringArray(descriptionsResId);
						final String[] allTrackTypesToExpand = resources.getStringArray(trackTypesResId);

						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.description = playlist.description;
						expander.genre = playlist.genre;

						expanded = expander
								.expand(allFilesToExpand, allStreamTitlesToExpand, allStreamDescriptionsToExpand, allTrackTypesToExpand)
								.build();
					}
				}
			}

			// onStartCommand or onDestroy may cancel the expander while expand runs; in that case
			// the built result is thrown away.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expanded != null) {
				// EXPANDED is stored before the broadcast and before any save; a follow-up save
				// then moves the status to SAVING, and on to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);

				// Receives the expanded playlist, including the newly added streams.
				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null) {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// The slot is replaced before broadcasting, so receivers read the expanded
					// playlist.
					currentPlaylist = expanded;
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(intentBroadcast);
				}

				if (shouldSaveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel is handled here on the main thread because onHandleIntent works through queued
		// intents one at a time and would reach a queued cancel only after the current work had
		// finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true; // In case we're still inside onHandleIntent()
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which runs the same cancellation checks on anything
			// still pending.
			stopSelf();
		}

		// The cancel intent is still passed on and queued, but onHandleIntent has no branch for
		// ACTION_CANCEL, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only if the file was read without cancellation or failure and is young
	 * enough; every other outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist playlist = null;
		try {
			// Example: start 50,000 ms, file timestamp 1,000 ms and max age 86,400,000 give an age
			// of 49,000, which is accepted; a negative age, from a timestamp later than the start,
			// is STALE unless the max age is not positive.
			long loaderStartTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.isFailed()) {
				playlist = null;
				// A cancelled load leaves the status as LOADING, and onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			else {
				// A non-positive maximum age accepts a saved playlist of any age
				long ageMillis = loaderStartTimeMillis - loader.timestamp;
				if (maxAgeMilliSecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMilliSecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent updates the
					// static slot and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
			}

		}
		catch (FileNotFoundException fnfe) {
			// FileNotFoundException is caught before its IOException superclass, so a missing file
			// gets NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a loader that wraps it, then broadcasts PLAYLIST_SAVED with the
	 * filename, or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Keeping the saving loader in the shared field lets onDestroy see it, and the SAVING
		// status there stops onDestroy from cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every failure uses the same action, with the current status name saying which failure it
	 * was; filename and playlist id are added only when they are known.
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
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The in-memory copy feeds the status extras of broadcasts, and the persisted copy feeds
	 * readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(SETTINGS_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus state) {

		SharedPreferences settings = this.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}

		SharedPreferences.Editor prefEditor = settings.edit();
		if (prefEditor == null) {
			return;
		}

		prefEditor.putString(key, state.name());
		// commit writes synchronously on the worker thread, so the status is on disk before the
		// next broadcast goes out.
		prefEditor.commit();
	}

}
