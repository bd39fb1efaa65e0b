/*
 * Runs playlist work on a background worker thread: it loads a playlist file and checks its age,
 * builds an expanded playlist from the current one plus string-array resources, and saves a
 * playlist to a file. Each request arrives as an intent whose action is the shared prefix plus
 * "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL", and each outcome goes out as a
 * local broadcast built on the same prefix. The working playlist sits in a static field that other
 * code in the package reads and replaces, while every status change is also written to a private
 * SharedPreferences file so the static query helpers can read it without a service instance.
 * Cancel requests are handled in onStartCommand on the main thread and set flags that the worker
 * checks after each long step.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import android.text.format.DateUtils;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 */
public class Radio124099_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; every broadcast from this service goes through it, so the broadcasts stay
	 * inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread assigns these in onHandleIntent, loadPlaylist and
	 * savePlaylist, while onStartCommand and onDestroy read them on the main thread to cancel work
	 * in progress.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile Playlist.PlaylistLoader playlistLoader = null;

	/**
	 * Copy of the last value passed to setStatus; broadcasts and onDestroy read it, while the
	 * static getStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance; a successful load or expansion replaces it
	 * and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Only ever set to true, by a CANCEL request, so once set it marks every later LOAD as
	 * cancelled and stops every later EXPAND for this service instance.
	 */
	private volatile boolean cancelled = false;

	public Radio124099_PlaylistManager() {
		super("Radio124099_PlaylistManager");
	}

	/**
	 * The trailing dot lets names be appended directly, e.g. prefix + "action.LOAD"; with the dot
	 * removed, the prefix also names the preferences file.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app473381.Radio124099.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The file name is the prefix without its last character, and it must match the name used
		// in saveStatus.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPreferences
				.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus playlistStatus = getStatus(contextWrapper);

		return playlistStatus == PlaylistStatus.LOADING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus playlistStatus = getStatus(contextWrapper);

		return playlistStatus == PlaylistStatus.SAVING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Updates the field and the stored copy together, so broadcasts and static queries report the
	 * same status.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		saveStatus("STATUS", status);
	}

	private void saveStatus(String rootKey, PlaylistStatus playlistStatus) {

		SharedPreferences sharedPreferences = getSharedPreferences(
			getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

		if (sharedPreferences != null) {

			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(rootKey, playlistStatus.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// already updated when setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra tells receivers which failure occurred, such as NOT_FOUND,
	 * CANCELLED_LOADING or ERROR_SAVING; the filename and id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		// Data to broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent
			.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any request is handled, since every broadcast path uses this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread while the worker may be busy in onHandleIntent, so a cancel
		// reaches a load or expansion already running instead of waiting behind it in the queue.
		if (intent != null
			&& (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {

			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// The CANCEL intent is still passed to super below, which queues it, and
			// onHandleIntent does nothing for that action.
			stopSelf();

		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// A loader is left alone while the status is SAVING; otherwise a pending or running loader
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null
			&& (playlistLoader.isPending() || playlistLoader.isRunning())) {

			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {

				// LOADING is stored before the filename is checked, so a status query sees that a
				// request has started.
				setStatus(PlaylistStatus.LOADING);

				String filename =
					intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");

				// Defaults to one day (DateUtils.DAY_IN_MILLIS) when the extra is absent;
				// createLoadIntent passes 0, which loadPlaylist treats as no age limit.
				long maxAge = intent.getLongExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist playlist = loadPlaylist(filename, maxAge);

					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even when a fresh playlist was loaded and AudioService has already been told
					// about it.
					if (!cancelled
						&& (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {

						if (playlist != null) {

							broadcastLoadedPlaylist(playlist, filename);

						} else {

							// Here loadPlaylist has left the status as STALE, NOT_FOUND or
							// ERROR_LOADING, and the STATUS extra tells receivers which one.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra(
								"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);

						}
					} else {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Resources resources = null;

				// Read once into a local, so the expansion works from one playlist even if another
				// thread replaces the static field meanwhile.
				Playlist originalPlaylist = currentPlaylist;
				String playlistId = null;

				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

				// Each id is passed to Resources.getStringArray, which throws
				// Resources.NotFoundException for an id that is not a string-array resource,
				// including the default 0.
				int filesResId = intent.getIntExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");

				// Saving only happens when the intent asks for it; savePlaylist also refuses a
				// null or empty filename and reports ERROR_SAVING.
				boolean saveAfterExpanding = false;

				if (!"".equals(filename)) {

					saveAfterExpanding = intent.getBooleanExtra(
						"com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);
				}

				// A cancel that arrived before expansion started skips the resource reads
				// entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);

					return;
				} else if (originalPlaylist != null) {

					Playlist.PlaylistExpander expander;

					resources = getResources();

					if (resources != null) {

						// Stored in the field before expand runs, so onStartCommand or onDestroy
						// can cancel it during expansion.
						playlistExpander =
							new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

						expander = playlistExpander;

						if (expander != null) {

							String[] files = resources
								.getStringArray(filesResId);
							String[] titles = resources
								.getStringArray(titlesResId);
							String[] descriptions = resources
								.getStringArray(descriptionsResId);
							String[] trackTypes = resources
								.getStringArray(trackTypesResId);

							// The expander gets its id and title through the constructor; the rest
							// of the original playlist's metadata is copied here so the expanded
							// playlist keeps it.
							expander.description = originalPlaylist.description;

							expander.author = originalPlaylist.author;
							expander.imageUrl = originalPlaylist.imageUrl;
							expander.genre = originalPlaylist.genre;

							playlist = expander.expand(files, titles, descriptions, trackTypes)
								.build();

						} // if (expander != null)

					} // if (resources != null)

				} // if (originalPlaylist != null)

				// Don't continue if the expander was cancelled
				Playlist.PlaylistExpander expander = playlistExpander;
				// Checked again after expand returns, because a cancel can come from the main
				// thread while it runs; the built playlist is then dropped and currentPlaylist
				// stays unchanged.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

				if (playlist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told before currentPlaylist is replaced and before the
					// broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix()
					+ "broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only after a successful expansion, so
						// PLAYLIST_EXPANDED receivers calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
				broadcastIntent.putExtra(
					"com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);

				}

				// Runs after the expanded broadcast; savePlaylist then moves the status through
				// SAVING to SAVED or ERROR_SAVING and sends its own broadcast.
				if (saveAfterExpanding) {

					savePlaylist(playlist, filename);
				}

				} else {

					// Reached when no playlist was built, for example when getResources returned
					// null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

				}

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static field holds now; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME"));

			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null unless the file loads and is fresh. The status is left as FRESH, STALE,
	 * NOT_FOUND, ERROR_LOADING, or LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {

			try {

				// Taken before loading, so age is measured from when the load began; e.g. a
				// timestamp two hours old gives 7,200,000 ms, within the one-day default of
				// 86,400,000, so the file counts as FRESH.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// A cancelled loader that has not failed gets no new status here, so LOADING
				// remains.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

					long age = now - playlistLoader.timestamp;

					// A maxAge of zero or less turns off the check; a negative age, meaning a
					// timestamp after now, counts as STALE unless the check is off.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

						playlist = playlistLoader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Only a fresh playlist reaches AudioService; a stale file returns null,
						// and the caller then broadcasts PLAYLIST_NOT_LOADED.
						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
					}

				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Replacing the field means onDestroy sees this saving loader and leaves it alone
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {

				try {

					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

					// Returning here skips the error path below, which covers invalid arguments
					// and an IOException during save.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastLoadedPlaylist(Playlist playlist, String filename) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A successful fresh load replaces the shared playlist just before receivers are notified.
		currentPlaylist = playlist;
		broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		broadcastIntent.putExtra(
			"com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * MAX_AGE_MILLISECS of 0 makes the load accept the file at any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context,
			Radio124099_PlaylistManager.class);

		result.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return result;
	}
}
