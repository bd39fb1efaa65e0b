/*
 * Runs playlist load, expand and save requests from intents one at a time on the IntentService
 * worker thread, and reports each outcome through a local broadcast. Each step writes a
 * PlaylistStatus to the field and to SharedPreferences, so the static readStatus helpers can query
 * progress from elsewhere in the process. A loaded or expanded playlist is published in the static
 * sharedPlaylist before its broadcast is sent. An expand starts from sharedPlaylist, so it needs
 * an earlier load or setSharedPlaylist call. Cancel intents are acted on in onStartCommand on the
 * main thread, which flags the loader and expander that the worker checks.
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

public class Radio214285_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * the worker uses it; savePlaylist replaces it with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last status written by setStatus; the error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent; the worker checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	public Radio214285_PlaylistManager()
	{
		super("Radio214285_PlaylistManager");
		// This initial value is not persisted until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getPrefix()
	{
		return PACKAGE_NAME + ".PlaylistManager.";
	}

	
	/**
	 * Builds an explicit load intent for this service. Without the max-age extra, onHandleIntent
	 * would apply a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio214285_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of 0 disables the staleness check
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;		
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The shared playlist is a static shared across the process; broadcastLoaded and
	 * broadcastExpanded replace it.
	 */
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;		
	}
	
	/**
	 * Persists the status with a synchronous commit, so a readStatus call made after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(key, status.name());
				ed.commit();			
			}
		}		
	}
	
	/**
	 * Returns the playlist only for a load that neither failed nor was cancelled, and that is not
	 * stale; otherwise it returns null. For example, with a limit of 86,400,000 and a timestamp
	 * two days old, age is 172,800,000, so the status becomes STALE and null is returned. A
	 * cancelled load changes no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge)
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// Captured before loading, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.timestamp;
					// A zero or negative limit turns the check off. A timestamp in the future
					// gives a negative age, which also counts as stale.
					if ((maxPlaylistAge > 0) && ((age < 0) || (age > maxPlaylistAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);							
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent decides whether to broadcast
						// the result.
						AudioService.onPlaylistLoaded(playlist);
					}	
				}
				else if (loader.isFailed())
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
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. An IOException is printed and ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			// While the status is SAVING, onDestroy leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					success = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}					
		}
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is not marked cancelled, so the save it is doing is not
		// interrupted.
		if ((status != PlaylistStatus.SAVING) && (this.loader != null))
		{
			if (this.loader.isPending() || this.loader.isRunning())
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// The load outcome is checked in this order: cancellation first, then a loaded
			// playlist, then the not-loaded broadcast.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms, which is one day.
				long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;					
				}
				
				Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAge);

				// Cancellation takes precedence over the result, so even a playlist that did load
				// is reported as CANCELLED_LOADING. A cancelled expander left over from an earlier
				// expand also counts.
				if (cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);				
				}
				else if (loadedPlaylist != null)
				{
					broadcastLoaded(filename, loadedPlaylist);										
				}
				else
				{
					// The broadcast carries the status set by loadPlaylist, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastNotLoaded(filename);																		
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so that the whole expansion uses the same base, even if sharedPlaylist
				// is replaced meanwhile.
				Playlist basePlaylist = sharedPlaylist;
				if (basePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = basePlaylist.id;
				Playlist expandedPlaylist = null;
				// A missing resource extra leaves id 0, and getStringArray rejects that with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a filename that is not empty. A null filename
				// passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
 
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);				
					return;
				}
				else if (basePlaylist != null)
				{					
					Resources res = getResources();
					if (res != null)
					{
						// The expander copies the base playlist's id, title and metadata, then
						// build() produces a new playlist from the four string arrays.
						this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (this.expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							this.expander.author = basePlaylist.author;
							this.expander.imageUrl = basePlaylist.imageUrl;
							this.expander.description = basePlaylist.description;
							this.expander.genre = basePlaylist.genre;
							expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during expand() is detected here, after the work is done.
				if ((this.expander != null) && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);				
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The service and listeners both receive the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastExpanded(expandedPlaylist);										

					// Saving runs after the expanded broadcast, so the status goes from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, saveFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);				
				}				
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is in sharedPlaylist at this moment.
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This method runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier intent is still being handled. The cancel intent itself still
		// reaches onHandleIntent, which does nothing with it.
		final String action = intent != null ? intent.getAction() : null;
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * The playlist travels through sharedPlaylist, and the intent carries only the filename and
	 * id. Receivers fetch the playlist with getSharedPlaylist.
	 */
	private void broadcastLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastNotLoaded(String filename)
	{
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell why the load did not produce a playlist.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Filename and playlist id are added only when they are non-null, so expand errors carry only
	 * the id and load errors carry only the filename.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	public static final String PACKAGE_NAME = "com.mivorio.dev278432.app473381.Radio214285";
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
	private static Playlist sharedPlaylist;
}
