/*
 * Runs playlist work one request at a time on the IntentService worker thread: it loads a playlist
 * file, expands the current playlist from string-array resources, and saves it. Each step records
 * a PlaylistStatus in a volatile field and in private shared preferences, so the static helpers
 * such as readStatus and isLoading can check progress from any context. Results go out as local
 * broadcasts that carry the filename, the playlist id or the status name. The static
 * currentPlaylist is what expand and save work on, so a load (or setCurrentPlaylist) must come
 * before them, or they end in ERROR_EXPANDING or ERROR_SAVING. A cancel request is caught in
 * onStartCommand on the main thread, before it is queued.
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

public class Radio124090_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * These broadcast actions are private, but they are built on ACTION_PREFIX, which
	 * getActionPrefix exposes.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist. If the extra is absent,
	 * onHandleIntent uses DEFAULT_MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String CONFIG_NAME = "com.mivorio.dev278432.app473381.Radio124090.PlaylistManager";
	private static final String CONFIG_STATUS = "STATUS";
	/**
	 * The int product 86,400,000 fits well inside int range before it is widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // one day
	/**
	 * This is volatile because the worker thread writes it, while onDestroy and onStartCommand run
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = 
			PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read by the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;
	private volatile 
			Playlist.PlaylistLoader 
				playlistLoader;
	private volatile 
			Playlist.PlaylistExpander 
				playlistExpander;
	/**
	 * This is static, so the playlist outlives the service instance, which IntentService stops
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager 
			localBroadcastManager;

	public Radio124090_PlaylistManager()
	{
		super("Radio124090_PlaylistManager");
	}
	
	/**
	 * The max age of 0 makes any loaded file count as fresh whatever its timestamp. An intent
	 * without the extra would get the one-day default.
	 */
	static Intent createLoadIntent(
			final Context context,
			final String filename)
	{
		Intent localIntent = 
				new Intent(
						ACTION_LOAD, 
						null, 
						context, 
						Radio124090_PlaylistManager.class);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return localIntent;
	}
	
	/**
	 * Returns null for a stale, cancelled, failed, missing or unreadable file and records which
	 * case it was. On cancellation it sets no status here, so the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{	
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before the load, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (	!playlistLoader.isCancelled() &&
						!playlistLoader.isFailed())
				{
					// For example, with a timestamp 90,000,000 ms before now and a maxAge of
					// 86,400,000, the file is too old and is marked STALE. A negative age, meaning
					// a timestamp in the future, is also STALE.
					long fileAge = now - playlistLoader.timestamp;
					if (	maxAge > 0 &&
							(	fileAge < 0 ||
								fileAge > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns null when playlist is null. The intent defaults each resource id to 0, so the sender
	 * must supply all four ids for getStringArray to find the arrays.
	 */
	private Playlist expandPlaylist(
			final Playlist playlist,
			final int filesResId,
			final int titlesResId,
			final int descriptionsResId,
			final int trackTypesResId)
	{
		Playlist expandedPlaylist = null;
		
		if (playlist != null)
		{
			Resources resources = getResources();
			if (resources != null)
			{
				// The expander is stored in the field before expand runs, so onDestroy or a cancel
				// request can cancel it partway through.
				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (playlistExpander != null)
				{
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					Playlist.PlaylistExpander expander = playlistExpander;
					expander.description = playlist.description;
					expander.image = playlist.image;
					expander.author = playlist.author;
					expander.genre = playlist.genre;
					// The id, title, description, image, author and genre carry over from the
					// original playlist, and only the track list comes from the resource arrays.
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		
		return expandedPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save. That case, like an
	 * IOException, falls through to ERROR_SAVING and an error broadcast. Only a successful write
	 * returns early with SAVED.
	 */
	private void savePlaylist(
			final Playlist playlist,
			final String filename)
	{
		if (	playlist != null &&
				filename != null &&
				!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader is kept in the field, and onDestroy leaves it alone while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is written to preferences as well, so other components can read it through
	 * readStatus without a reference to this service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(CONFIG_STATUS, this.status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(
			final String filename,
			final String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so callers set the status before they broadcast
		// the error.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void saveStatus(
			final String key,
			final PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString(key, status.name());
				// commit writes synchronously, and every caller of setStatus runs on the worker
				// thread.
				ed.commit();
			}
		}	
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Stored values always come from status.name()
	 * in saveStatus, so valueOf gets a valid constant name.
	 */
	static PlaylistStatus readStatus(
    		ContextWrapper contextWrapper)
    {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences savedSettings = 
    			contextWrapper.getSharedPreferences(
    					CONFIG_NAME, Context.MODE_PRIVATE);
    	if (		savedSettings != null &&
    				savedSettings.contains(CONFIG_STATUS))
    	{
			status = 
					PlaylistStatus.valueOf(
    						savedSettings.getString(
    								CONFIG_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
	
	/**
	 * EXPANDING counts as loading as well as in isSavingOrExpanding, so both return true during an
	 * expansion.
	 */
	static boolean isLoading(
    		ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return	(	status == PlaylistStatus.LOADING ||
    				status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(
    		ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return	(	status == PlaylistStatus.SAVING ||
    				status == PlaylistStatus.EXPANDING);
    }

	static boolean isExpanding(
    		ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return	(	status == PlaylistStatus.EXPANDING);
    }

	public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }

	static void setCurrentPlaylist(final Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

	static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

	@Override
	public void onCreate() 
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is not marked cancelled, so the write can finish.
		// A running expansion is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (	playlistLoader != null &&
					(	playlistLoader.isRunning() ||
						playlistLoader.isPending()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (	playlistExpander != null &&
				(	playlistExpander.isRunning() ||
					playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
 		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (	filename == null ||
						"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge); 
					// A cancel is detected through the service flag or through the loader's or
					// expander's own state, because onStartCommand sets all three.
					if (	!cancelled &&
							(	playlistLoader == null ||
								!playlistLoader.isCancelled()) &&
							(	playlistExpander == null ||
								!playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is updated before the broadcast, so receivers
								// that call getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(localIntent);
							}
						}
						else
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why no playlist came back: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the loader stopped without
							// failing.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is read once, so a later setCurrentPlaylist cannot change which
				// playlist this request expands.
				final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null)
				{
					final String origPlaylistId = origPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set, savePlaylist
					// runs and reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							(	!"".equals(filename) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (!cancelled)
					{
						if (origPlaylist != null)
						{
							playlist = 
									expandPlaylist(
											origPlaylist,
											filesResId,
											titlesResId,
											descriptionsResId,
											trackTypesResId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
					// The expander's own state is checked after expanding, because a cancel can
					// arrive while expand runs.
					if (	playlistExpander != null &&
							playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
					else if (playlist != null)
					{
						// Order of steps: mark EXPANDED, notify AudioService, replace
						// currentPlaylist and broadcast, then save if asked. A save then changes
						// the status to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
            {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
            }
			else if (ACTION_CANCEL.equals(action))
            {
       			// cancelled flag was set in onStartCommand(); nothing more to do
            }
		}
	}
}
