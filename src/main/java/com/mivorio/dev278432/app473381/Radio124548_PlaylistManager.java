/*
 * Runs playlist jobs one intent at a time on a worker thread. LOAD reads a playlist file and
 * checks its age. EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's metadata, and SAVE writes the current playlist to a file. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * readStatus and is-helpers can report progress to other components. Results go out as local
 * broadcasts and to AudioService, and the static currentPlaylist chains the jobs, since EXPAND and
 * SAVE act on whatever LOAD, EXPAND or setCurrentPlaylist last stored. CANCEL is acted on in
 * onStartCommand on the main thread while onHandleIntent may still be busy, hence the volatile
 * fields.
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

public class Radio124548_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Loader of the load or save in progress, replaced by each one; onStartCommand and onDestroy
	 * set its state to CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created per EXPAND and kept afterwards, so a cancelled expander from an earlier EXPAND in
	 * this instance also makes a later LOAD end as CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance; it is the source for EXPAND and SAVE and is
	 * what getCurrentPlaylist returns.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio124548_PlaylistManager() {
		super("Radio124548_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// The action string is matched against the same prefix-plus-suffix in onHandleIntent.
		Intent intentLoadPlaylist = new Intent(
				getPrefix() + "action.LOAD",
				null,
				context,
				Radio124548_PlaylistManager.class
		);

		// Load the existing playlist file
		intentLoadPlaylist.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
				filename
		);

		// A maximum age of zero skips the staleness check
		intentLoadPlaylist.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long) 0
		);

		return intentLoadPlaylist;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file; the status is set before
	 * returning in each case except cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist newPlaylist = null;

		// Reset the playlist loader
		loader = new Playlist.PlaylistLoader();

		// This should never happen, even if RAM was constrained
		if (null == loader)
			return newPlaylist;

		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

		try {

			// Get current time in millisecs
			long currentTime = System.currentTimeMillis();

			// Load the playlist
			loader.load(this, filename);

			// Playlist loader may have been cancelled or may have failed
			if (loader.isCancelled() || loader.isFailed()) {
				// A cancelled loader sets no status here, leaving LOADING in place for
				// onHandleIntent to replace with CANCELLED_LOADING.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return newPlaylist;
			}

			// If we got here, the playlist was loaded from file

			// Get the age of the file in milliseconds
			long maxAge = (currentTime - loader.timestamp);

			// If we specified a maximum age for the file, check if this playlist needs
			// to be updated
			if (maxAgeMillisecs > 0 && (maxAge < 0 || maxAge > maxAgeMillisecs)) {
				// Reached when the file's age exceeds a positive limit, or is negative because the
				// stored timestamp is later than currentTime; for example, an age of 90,000,000 ms
				// against a limit of 86,400,000 ms is stale.
				setStatus(PlaylistStatus.STALE);
				return newPlaylist;
			}

			// If we got here, the playlist is not stale
			// Try to prepare it
			newPlaylist = loader.getPlaylist(this);

			// Note that the playlist is good to go!
			setStatus(PlaylistStatus.FRESH);

			// Hand the loaded playlist to the AudioService
			AudioService.onPlaylistLoaded(newPlaylist);

			// FRESH is stored and AudioService already holds the playlist before onHandleIntent
			// sends PLAYLIST_LOADED.
			return newPlaylist;

		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than as a loading error.
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}

		// Only reached from a catch block, so newStatus is NOT_FOUND or ERROR_LOADING here.
		setStatus(newStatus);

		return newPlaylist;
	}

	/**
	 * Reads the status last committed by setStatus, so it also reflects a job that ended earlier
	 * or a service instance that has stopped; returns UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs =
				context.getSharedPreferences("com.mivorio.dev278432.app473381.Radio124548.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
			String statusString =
					playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			plStatus = PlaylistStatus.valueOf(statusString);
		}
		return plStatus;
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR; the extra keys use a different prefix without the Radio124548 segment.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.";
	}

	/**
	 * Sets the playlist that the next EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio124548_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING without touching
	 * the loader; an IOException ends the same way, and success stores SAVED and broadcasts
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			// Stored before the loader is replaced, so onDestroy sees SAVING and leaves the loader
			// alone while it writes.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader)
				return;

			boolean error = false;
			try {
				loader.save(this, filename);
			} catch (IOException e) {
				error = true;
				e.printStackTrace();
			}

			if (!error) {
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
		}

		// The error broadcast carries the filename, which may be null or empty on this path.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step: broadcasts report the field, and
	 * readStatus sees the preference.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast that this playlist was saved
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistPrefs =
				getSharedPreferences("com.mivorio.dev278432.app473381.Radio124548.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step of
				// the job runs.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name plus whichever of filename and playlist_id is non-null: LOAD
	 * and SAVE errors pass a filename, EXPAND errors a playlist ID, and the no-current-playlist
	 * case passes neither.
	 */
	private void broadcastError(String filename, String playlist_id) {
		// Broadcast error
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());

		// Particular to loading
		if (null != filename)
			intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);

		// Particular to expanding
		if (null != playlist_id)
			intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist_id);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus plStatus = readStatus(context);
		return (plStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Treats LOADING and EXPANDING as busy; like the other helpers it reads the stored value, not
	 * the field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus plStatus = readStatus(context);
		return (plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus plStatus = readStatus(context);
		return (plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader
		// (except for when its busy writing the file)
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel the expander
		if (null != expander && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on IntentService's worker thread, handling one intent at a time and dispatching on its
	 * action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Ignore null intents
		if (null == intent)
			return;

		String action = intent.getAction();

		if ((getPrefix() + "action.LOAD").equals(action)) {

			// LOADING is stored before the filename is checked, so readers see work in progress at
			// once.
			setStatus(PlaylistStatus.LOADING);

			String filename =
					intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");

			// Without this extra the limit defaults to one day: 24*60*60*1000 = 86,400,000 ms.
			long maxAge = intent.getLongExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24 * 60 * 60 * 1000
			);

			// If no filename was given, just cancel - object is useless
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING as the status, unless the loader was
			// cancelled.
			Playlist playlist = loadPlaylist(filename, maxAge);

			// If loading was cancelled, report it as an error
			if (cancelled ||
					(null != loader && loader.isCancelled()) ||
					(null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result covers stale, missing and failed files; receivers tell them apart by
			// the STATUS extra.
			boolean new_playlist_errored = (null == playlist);
			if (new_playlist_errored) {

				Intent newIntent = new Intent();
				newIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
				newIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(newIntent);

			} else {

				// Loading succeeded

				if (null != playlist) {
					Intent newIntent = new Intent();
					newIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers calling getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					newIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
					newIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(newIntent);
				}

			}

		} else if ((getPrefix() + "action.EXPAND").equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist sourcePlaylist = currentPlaylist;

			// If no current playlist was set
			if (null == sourcePlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Get playlist ID
			String playlist_id = sourcePlaylist.id;

			// Get resource ids for files, titles, descriptions and track types
			int fileResId = intent.getIntExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
					0
			);
			// Each missing resource ID extra defaults to 0.
			int titlesResId = intent.getIntExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
					0
			);
			int descriptionsResId = intent.getIntExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0
			);
			int trackTypesResId = intent.getIntExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0
			);
			String filename = intent.getStringExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME"
			);
			// A null FILENAME extra still counts as specified because only the empty string is
			// excluded; savePlaylist then rejects the null and reports ERROR_SAVING.
			boolean specifiedFilename = !"".equals(filename);

			boolean saveAfterExpanding = intent.getBooleanExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false);

			// Act:
			Playlist playlist = null;

			// Only act if we didn't previously cancel
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (null != sourcePlaylist) {
				Resources res = getResources();
				if (null != res) {
					// The new expander copies the source's id and title, and its description,
					// genre, author and image are copied below, so the built playlist keeps the
					// source's metadata.
					expander = new Playlist.PlaylistExpander(
							sourcePlaylist.id,
							sourcePlaylist.title);
					if (null != expander) {
						// Each ID must name a string-array resource; an ID of 0 or any unknown ID
						// makes getStringArray throw Resources.NotFoundException, which nothing
						// here catches.
						String[] files = res.getStringArray(fileResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = sourcePlaylist.description;
						expander.genre = sourcePlaylist.genre;
						expander.author = sourcePlaylist.author;
						expander.image = sourcePlaylist.image;
						playlist = expander
								.expand(
										files,
										titles,
										descriptions,
										trackTypes)
								.build();
					}
				}
			}

			// Check for cancellation:
			if (null != expander && expander.isCancelled()) {
				// Checked after expand returns because onStartCommand may cancel the expander
				// while it runs; whatever it built is dropped.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_id);
				return;
			}

			if (null != playlist) {
				// EXPANDED is stored and AudioService notified before the broadcast and the
				// optional save.
				setStatus(PlaylistStatus.EXPANDED);

				// Hand the expanded playlist to the AudioService
				AudioService.onPlaylistExpanded(playlist);

				if (null != playlist) {
					// Broadcast that we've expanded the playlist
					Intent newIntent = new Intent();
					newIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the source playlist, so a later SAVE writes the expanded one.
					currentPlaylist = playlist;
					newIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(newIntent);
				}

				// Needs both a non-empty filename and the SAVE_AFTER_EXPANDING flag; the save runs
				// on this thread and moves the status from EXPANDED to SAVING, then to SAVED or
				// ERROR_SAVING.
				if (specifiedFilename && saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}

			} else {

				// Attempt did not succeed. Nothing to save.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist_id);

			}

		} else if ((getPrefix() + "action.SAVE").equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			// Whatever currentPlaylist holds at this moment is saved; if it is null, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;

			String filename = intent.getStringExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME"
			);

			// Save the playlist
			savePlaylist(playlist, filename);

		} else if ((getPrefix() + "action.CANCEL").equals(action)) {
			// Do nothing here: all cancelling occurs in onStartCommand(...)
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL can reach the running loader or
	 * expander while onHandleIntent is blocked on it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (null != intent && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (null != loader)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (null != expander)
				expander.cancel();
			stopSelf();

		}

		// The CANCEL intent is still passed to super, as every other intent is.
		return super.onStartCommand(intent, flags, startId);
	}

}
