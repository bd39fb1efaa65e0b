/*
 * Runs playlist load, template expansion and save requests one at a time on the IntentService
 * worker thread, and reports each outcome through LocalBroadcastManager broadcasts that carry
 * EXTRA_STATUS, EXTRA_FILENAME or EXTRA_PLAYLIST_ID. A loaded or expanded playlist becomes the
 * static currentPlaylist, which both expansion and saving read, so with no earlier successful load
 * or expand those requests end in ERROR_EXPANDING or ERROR_SAVING. Every state change goes through
 * setStatus, which keeps an instance copy for the broadcasts and commits the name to private
 * SharedPreferences so the static getStatus helpers can read it from any context. Cancel requests
 * are handled in onStartCommand before they are queued, by setting flags that the worker thread
 * checks after loading or expanding.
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

import com.mivorio.dev278432.app473381.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app473381.Playlist.PlaylistLoader;
import com.mivorio.dev278432.app473381.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio124098_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name shares ACTION_PREFIX, which getActionPrefix exposes, while
	 * the extras below use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app473381.Radio124098.PlaylistManager."; //$NON-NLS-1$
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager."; //$NON-NLS-1$
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$
	/**
	 * Preferences file holding the latest status under KEY_STATUS; saveStatus writes it and
	 * getStatus reads it back.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev278432.app473381.Radio124098.PlaylistManager"; //$NON-NLS-1$
	private static final String KEY_STATUS= "STATUS"; //$NON-NLS-1$

	/* Auxiliary method for building 'playlist load' intents */
	static Intent buildLoadIntent(Context context, String filename)
	{
		// Explicit intent aimed at this service; the max age of 0 makes loadPlaylist accept the
		// file whatever its timestamp, because any maxAgeMillisecs of 0 or less skips the age
		// check.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio124098_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// The current playlist
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so the playlist outlives each service instance; it is replaced after a successful
	 * load or expand and read by expand and save.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// Playlist status
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		// Falls back to UNKNOWN when nothing was stored yet; a stored value must be an exact
		// PlaylistStatus name, or valueOf throws IllegalArgumentException.
		if (prefs != null && prefs.contains(KEY_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here and also in isSaving, so during an expand both helpers report
		// true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	private void setStatus(PlaylistStatus status)
	{
		// The instance copy is set first so broadcasts read the new value, and saveStatus uses
		// commit(), which writes synchronously, so a receiver calling getStatus after a broadcast
		// sees the same status.
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	/**
	 * volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request in onStartCommand; once true it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	public Radio124098_PlaylistManager()
	{
		super("Radio124098_PlaylistManager"); //$NON-NLS-1$
	}

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Loader and expander
	private volatile PlaylistLoader loader;
	/**
	 * loader is replaced by each load and each save, expander by each expand; onStartCommand and
	 * onDestroy reach both from the main thread, hence volatile.
	 */
	private volatile PlaylistExpander expander;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left alone so destroying the service does not mark it cancelled; a
		// pending or running load is cancelled by setting its state field directly.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Load playlist from disk
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; buildLoadIntent passes 0, which disables
				// the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) //$NON-NLS-1$
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// loadPlaylist returns null on a cancelled load without changing the status
					// from LOADING, so this check is what sets CANCELLED_LOADING before the error
					// broadcast.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						// Don't broadcast results after cancelling
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// Load succeeded
							if (playlist != null)
							{
								// Status stays FRESH as loadPlaylist set it, and currentPlaylist
								// is replaced before the broadcast so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								Intent successIntent = new Intent();
								successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								successIntent.putExtra(EXTRA_FILENAME, filename);
								successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(successIntent);
							}
						}
						else
						{
							// Load failed
							Intent failedIntent = new Intent();
							// Receivers learn why the load failed from EXTRA_STATUS, for example
							// STALE for an old file or NOT_FOUND for a missing one.
							failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							failedIntent.putExtra(EXTRA_STATUS, status.name());
							failedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(failedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expand current template
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a setCurrentPlaylist call during the expand
				// does not change the template used here.
				final Playlist current = currentPlaylist;
				Playlist templateExpanded = null;
				if (current == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String templateId = current.id;
					// Each id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four array resource
					// ids.
					int changedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int changedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int changedDescriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int changedTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the filename is not the empty string; a
					// null filename passes this test and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) //$NON-NLS-1$
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This check runs before the expander is built; a cancel that arrives during
					// expand is caught afterwards through expander.isCancelled.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
						return;
					}
					else
					{
						if (current == null)
						{
						}
						else
						{
							Resources res = getResources();
							if (res == null)
							{
								// Shouldn't be possible
							}
							else
							{
								// The expander carries the template's id, title, description,
								// author, image URL and genre, and expand followed by build yields
								// the new playlist.
								expander = new PlaylistExpander(current.id, current.title);
								if (expander != null)
								{
									String[] changedFiles = res.getStringArray(changedFilesResId);
									String[] changedTitles = res.getStringArray(changedTitlesResId);
									String[] changedDescriptions = res.getStringArray(changedDescriptionResId);
									String[] changedTrackTypes = res.getStringArray(changedTypesResId);
									expander.description = current.description;
									expander.author = current.author;
									expander.imageUrl = current.imageUrl;
									expander.genre = current.genre;
									templateExpanded = expander.expand(changedFiles, changedTitles, changedDescriptions, changedTrackTypes).build();
								}
							}
						}
					}
					// Cancelling in onStartCommand or onDestroy marks the expander, so a finished
					// result is dropped and CANCELLED_EXPANDING is broadcast in its place.
					if (expander != null && expander.isCancelled())
					{
						// Don't broadcast results after cancelling
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					}
					else
					{
						// Status is set to EXPANDED and AudioService is notified before the
						// broadcast, and any save comes after it, so a save failure arrives as a
						// separate BROADCAST_ERROR after BROADCAST_PLAYLIST_EXPANDED.
						if (templateExpanded != null)
						{
							// Expand succeeded
							setStatus(PlaylistStatus.EXPANDED);

							// Passes the expanded result.
							AudioService.onPlaylistExpanded(templateExpanded);

							// Publish the expanded playlist
							if (templateExpanded != null)
							{
								Intent successIntent = new Intent();
								successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the template as currentPlaylist,
								// so a later ACTION_SAVE writes the expanded version.
								currentPlaylist = templateExpanded;
								successIntent.putExtra(EXTRA_PLAYLIST_ID, templateExpanded.id);
								broadcastManager.sendBroadcast(successIntent);
							}

							// Save new playlist to disk?
							if (saveAfterExpanding)
							{
								savePlaylist(templateExpanded, filename);
							}
						}
						else
						{
							// Expand failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, templateId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Save current playlist to disk
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when the intent is handled; a null playlist
				// or a null or empty filename gives ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
	 * while the worker is still busy; the cancel intent still goes to super and is queued, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Cancel loading or expanding
				cancelled = true;
				if (loader != null)
				{
					// The loader is cancelled by setting its state field, the expander through
					// cancel().
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the loader and expander
				// cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist result = null;
		// Each load replaces the loader field, so cancel requests and onDestroy reach the loader
		// currently in use.
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// now is taken before loading, so the time spent reading the file is not added to
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the result stays null and the status is left as LOADING for
				// onHandleIntent to change.
				if (loader.isCancelled())
				{
					// Load was cancelled
				}
				else if (loader.isFailed())
				{
					// Load failed
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long creationTime = loader.timestamp;
					long age = now - creationTime;
					// Example: now 10,000 and timestamp 4,000 give age 6,000, within the default
					// 86,400,000, so the playlist is FRESH; a timestamp later than now gives a
					// negative age, which counts as STALE whenever the limit is above 0.
					if (maxAgeMillisecs <= 0L
							|| ((age >= 0) && age <= maxAgeMillisecs))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	// Save the current playlist to disk
	private void savePlaylist(Playlist playlist, String filename)
	{
		// The error broadcast carries ERROR_SAVING and, when present, the filename.
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) //$NON-NLS-1$
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist to save; while the status is SAVING,
			// onDestroy leaves it uncancelled.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
			{
				// Shouldn't be possible
			}
			else
			{
				try
				{
					loader.save(this, filename);
					// SAVED is set and broadcast only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		// Same file and mode that getStatus reads.
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String templateId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the instance status, so callers set the status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (templateId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, templateId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent successIntent = new Intent();
		successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		successIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(successIntent);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
