/*
 * Runs playlist work off the main thread as an IntentService: a queued intent loads a playlist
 * from a file, builds one from four string-array resources plus the current playlist's metadata,
 * or saves the current playlist to a file. Every status change goes through setStatus, which
 * updates the field and writes the status name to private shared preferences, so the static query
 * methods can read it from any component. Results go out as local broadcasts, and loaded or built
 * playlists are kept in the static current_playlist, which later expand and save intents read. A
 * cancel intent is acted on in onStartCommand on the main thread, and the worker checks the flags
 * once its step returns.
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

public class Radio240456_PlaylistManager extends IntentService
{

	/**
	 * Set in the static block at the end of the class; getStatus reads and saveStatus writes this
	 * one preferences file.
	 */
	private static final String PREFERENCES_FILE;
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.action.LOAD";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.action.EXPAND";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.action.SAVE";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.action.CANCEL";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.ERROR";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	private static final String COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives a single service instance: load and expand store their result here,
	 * and later expand and save intents, plus getCurrentPlaylist callers, read it.
	 */
	private static Playlist current_playlist = null;
	
    
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches check it after
	 * their work.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast report its
	 * name, and onDestroy reads it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Assigned in onCreate; every broadcast in this class goes through it, so it reaches only
	 * receivers in this app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Intents should contain enough information to complete the required action,
	 * one of the following:
	 * 		- Load the playlist from a file
	 * 		- Expand the string array resources into a playlist
	 * 		- Save the current playlist into a file
	 */
	public Radio240456_PlaylistManager()
	{
		super("Radio240456_PlaylistManager");
	}

	/**
     * Convenience method for populating a "load" intent.
     * 
     * @param context A Context of the application package implementing this class.
     * @param filename The name of the file to load the playlist from.
     * @return An intent to send to startService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_ACTION_LOAD, null, context, Radio240456_PlaylistManager.class);
        intent.putExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        // A max age of 0 means no age limit in loadPlaylist; an intent without this extra gets one
        // day instead.
        intent.putExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

	/**
	 * Load the playlist from the specified filename into a PlaylistLoader class, then convert
	 * it into a playlist.
	 * @param filename Name of the file to load
	 * @param max_age_in_millisecs Maximum age of the file, or 0 or less for no limit
	 * @return The playlist loaded from the file, or null if it was not loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long max_age_in_millisecs)
	{
		Playlist playlist = null;
		PlaylistStatus status;
		long cur_millisecs;
		long diff_millisecs;
		
		// Kept in the field rather than a local so a cancel arriving on the main thread can mark
		// this loader cancelled while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		
		try
		{	
			// The time is taken before load(), so the file's age is measured from when loading
			// began.
			cur_millisecs = System.currentTimeMillis();
			loader.load(this, filename);
			// A load that was cancelled without failing skips both branches and sets no status
			// here; onHandleIntent sees loader.isCancelled() and reports CANCELLED_LOADING.
			if (!loader.isCancelled() && !loader.isFailed())
			{
				// Example with the one-day default of 86,400,000 ms: timestamp 1,000 and now
				// 86,401,500 give a difference of 86,400,500, over the limit, so the status
				// becomes STALE and null is returned. A timestamp later than now gives a negative
				// difference, which also counts as stale unless the limit is 0 or less.
				diff_millisecs = cur_millisecs - loader.timestamp;
				if ((max_age_in_millisecs <= 0) || ((diff_millisecs >= 0) && (diff_millisecs <= max_age_in_millisecs)))
				{
					playlist = loader.getPlaylist(this);
					status = PlaylistStatus.FRESH;
					setStatus(status);
					// Pass the playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
				} else
				{
					status = PlaylistStatus.STALE;
					setStatus(status);
				}
			} else if (loader.isFailed())
			{
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		} catch (FileNotFoundException e)
		{
			// A missing file gets its own NOT_FOUND status, which the not-loaded broadcast
			// carries, apart from read errors.
			status = PlaylistStatus.NOT_FOUND;
			setStatus(status);
		} catch (IOException e)
		{
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			setStatus(status);
		}
		// Null covers stale, missing, failed and cancelled loads; the status field tells them
		// apart.
		return playlist;
	} // End of loadPlaylist()

	/**
	 * Get last known status from shared preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when no status was ever written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				// The stored string is a PlaylistStatus name written by saveStatus, so valueOf
				// maps it back to the same constant.
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	} // End of getStatus()

	/**
	 * Return a prefix for all actions.
	 * @return Action prefix
	 */
	public static String getActionPrefix()
	{
		// Action and broadcast names begin with this string; the extra keys use a different
		// prefix.
		return "com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.";
	}

	/**
	 * Set the current playlist
	 * @param playlist The playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets other code supply the source playlist for a later expand or save intent.
		current_playlist = playlist;
	}

	/**
	 * Save the playlist to a file.
	 * @param playlist Playlist to be saved
	 * @param filename Name of the file
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty input fails at once with ERROR_SAVING and an error broadcast, without
		// touching the loader.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
			return;
		}
		
		status = PlaylistStatus.SAVING;
		setStatus(status);
		
		// Replaces the loader field with one wrapping the playlist; while status is SAVING,
		// onDestroy leaves this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try
		{
			loader.save(this, filename);
			status = PlaylistStatus.SAVED;
			setStatus(status);
			// SAVED is stored before the broadcast, so a receiver that calls getStatus sees the
			// final status.
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		}
	} // End of savePlaylist()

	private void setStatus(PlaylistStatus status)
	{
		// The field serves broadcastError and onDestroy in this instance, while the stored copy
		// serves the static queries, so both are updated together.
		this.status = status;
		saveStatus("STATUS", status);
	} // End of setStatus()

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	} // End of broadcastPlaylistSaved()

	/**
	 * Save the specified status to shared preferences
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the stored status is
				// current before the next step runs.
				editor.commit();
			}
		}
	} // End of saveStatus()

	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so setStatus must run first; the status tells the
		// receiver which step failed, such as ERROR_SAVING or CANCELLED_EXPANDING.
		intent.putExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlist_id != null)
		{
			intent.putExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	} // End of broadcastError()
	
	/**
	 * Get the current playlist
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return current_playlist;
	}

	/**
	 * Return true if expansion status, returns the status saved from the previous time this
	 * intent was run.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	} // End of isExpanding()

	/**
	 * Return true if loading or expansion status, returns the status saved from the previous time this
	 * intent was run.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	} // End of isLoadingOrExpanding()

	/**
	 * Return true if saving or expanding status, returns the status saved from the previous time this
	 * intent was run.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	} // End of isSavingOrExpanding()

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast needs this, and the framework calls onCreate before any intent reaches
		// onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	} // End of onCreate()

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					// The loader is cancelled by setting its state directly, while the expander is
					// cancelled through its cancel() method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	} // End of onDestroy()

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename;
		long max_age_in_millisecs;

		if (intent == null) return;
		final String action = intent.getAction();
		if (COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the extras are read, so isLoadingOrExpanding reports true
			// for the whole load.
			status = PlaylistStatus.LOADING;
			setStatus(status);
			filename = intent.getStringExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_FILENAME);
			max_age_in_millisecs= intent.getLongExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || ("".equals(filename)))
			{
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
				broadcastError(filename, null);
			} else
			{
				Playlist playlist = loadPlaylist(filename, max_age_in_millisecs);
				// Cancellation is checked after loadPlaylist returns, since the flag and loader
				// state are changed from the main thread during the load; the expander check also
				// covers one left from an earlier expand on this instance.
				if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
				{
					status = PlaylistStatus.CANCELLED_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				} else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// current_playlist is set before the broadcast, so a receiver calling
						// getCurrentPlaylist gets the new playlist.
						current_playlist = playlist;
						broadcast_intent.putExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						broadcast_intent.putExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast_intent);
					}
				} else
				{
					Intent broadcast_intent = new Intent();
					broadcast_intent.setAction(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast_intent.putExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
					broadcast_intent.putExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast_intent);
				}
			}
		} else if (COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_ACTION_EXPAND.equals(action))
		{
			status = PlaylistStatus.EXPANDING;
			setStatus(status);
			Playlist playlist = null;
			String playlist_id = null;
			// Expansion needs a source playlist from an earlier load or setCurrentPlaylist; its id
			// goes into the later broadcasts.
			Playlist source_playlist = current_playlist;
			if (source_playlist != null)
			{
				playlist_id = source_playlist.id;
				int files_resource_id = intent.getIntExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
				int titles_resource_id = intent.getIntExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
				int descriptions_resource_id = intent.getIntExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_resource_id = intent.getIntExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Saving is requested only when the extra is true and the filename is not the
				// empty string; savePlaylist checks for null itself.
				boolean save_after_expanding = ((!("".equals(filename))) && intent.getBooleanExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// Catches a cancel that arrived before expansion started, so no resources are
				// read.
				if (cancelled)
				{
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, source_playlist.id);
					return;
				} else if (source_playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Kept in the field so onStartCommand or onDestroy can cancel it during
						// expand().
						expander = new Playlist.PlaylistExpander(source_playlist.id, source_playlist.title);
						if (expander != null)
						{
							String[] files = resources.getStringArray(files_resource_id);
							String[] titles = resources.getStringArray(titles_resource_id);
							String[] descriptions = resources.getStringArray(descriptions_resource_id);
							String[] track_types = resources.getStringArray(track_types_resource_id);
			
							// Id, title, author, description, image URL and genre come from the
							// source playlist, while the four arrays go to expand().
							expander.author = source_playlist.author;
							expander.description = source_playlist.description;
							expander.imageUrl = source_playlist.imageUrl;
							expander.genre = source_playlist.genre;
							
							// Get playlist
							playlist = expander.expand(files, titles, descriptions, track_types).build();
						}
					}
				}
				// A cancel during expand() takes precedence over a built playlist.
				if ((expander != null) && (expander.isCancelled()))
				{
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, playlist_id);
				} else if (playlist != null)
				{
					status = PlaylistStatus.EXPANDED;
					setStatus(status);
            
		            // Pass the playlist to the audio service
		            AudioService.onPlaylistExpanded(playlist);

					// Inform listeners that the playlist is expanded
					if (playlist != null)
					{
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						current_playlist = playlist;
						broadcast_intent.putExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast_intent);
					}
					
					// The save follows the expanded broadcast, so the stored status moves from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (save_after_expanding) savePlaylist(playlist, filename);
				} else
				{
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, playlist_id);
				}
			} else
			{
				// With no current playlist the error broadcast carries neither a filename nor an
				// id.
				status = PlaylistStatus.ERROR_EXPANDING;
				setStatus(status);
				broadcastError(null, null);
			}
		} else if (COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_ACTION_SAVE.equals(action))
		{
			status = PlaylistStatus.SAVING;
			setStatus(status);
			filename = intent.getStringExtra(COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_EXTRA_FILENAME);
			// Saves the shared current_playlist; if none was loaded or set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(current_playlist, filename);
		} else if (COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_ACTION_CANCEL.equals(action))
		{
		}
	} // End of onHandleIntent()

	/**
	 * This method is invoked on the main thread before the intent is queued for
	 * delivery to onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches work the worker
		// thread is still doing instead of waiting behind it.
		if ((intent != null) && (COM_MIVORIO_DEV278432_APP473381_PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
    		if (loader != null)
    		{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null)
    		{
    			expander.cancel();
    		}
            // Stopping the service leads to onDestroy, which cancels a running loader or expander
            // as well.
            stopSelf();
		}
		// The cancel intent is still passed on and queued, so it later reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	static
	{
		PREFERENCES_FILE = "com.mivorio.dev278432.app473381.Radio240456.PlaylistManager";
	}
	
} // End of class Radio240456_PlaylistManager
