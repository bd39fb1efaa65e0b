package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev278432.app473381.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app473381.Playlist.PlaylistLoader;
import com.mivorio.dev278432.app473381.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Manages loading, expanding and saving playlists.
 */
public class Shoutcastradio_1585267767_3d04d21f35_PlaylistManager extends IntentService
{
	// This intent is for loading a playlist. 
	private static final String ActionLoad = "com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.action.LOAD";
	
	// Intents specifying these actions take a filename extra named below.
	private static final String ExtraFilename = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	
	// Load intents may take this extra.
	private static final String ExtraMaxAgeMillisecs = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// This intent expands the current playlist.
	private static final String ActionExpand = "com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.action.EXPAND";
	
	// The playlist id extra as used on certain broadcast intents.
	private static final String ExtraPlaylistId = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
	
	// The current status extra as used on certain broadcast intents.
	private static final String ExtraStatus = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	
	// The following four extras indicate which arrays contain the expansion information for the different playlists.
	private static final String ExtraFilesResId = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	private static final String ExtraTitlesResId = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	private static final String ExtraDescriptionsResId = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String ExtraTrackTypesResId = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// This extra is to be used with intents to be sent to the PlaylistManager service.
	private static final String ExtraSaveAfterExpanding = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// This intent saves the loaded playlist.
	private static final String ActionSave = "com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.action.SAVE";
	
	// This intent cancels ongoing loading and/or expanding operations.
	private static final String ActionCancel = "com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.action.CANCEL";
	
	// The action in broadcasts when a playlist has been loaded.
	private static final String BroadcastActionPlaylistLoaded = "com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	// The action in broadcasts when a playlist has not been loaded.
	private static final String BroadcastActionPlaylistNotLoaded = "com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// The action in broadcasts when a playlist has been expanded.
	private static final String BroadcastActionPlaylistExpanded = "com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// The action in broadcasts when a playlist has been saved.
	private static final String BroadcastActionPlaylistSaved = "com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// The action in broadcasts when an error has occurred.
	private static final String BroadcastActionError = "com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.ERROR";

	// The current status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// This indicates whether loading or expanding should be cancelled.
	private volatile boolean cancelled;
	
	// The loader, used when loading and saving.
	private volatile PlaylistLoader playlistLoader;
	
	// The expander, used only when expanding.
	private volatile PlaylistExpander playlistExpander;
	
	// This keeps track of the last loaded playlist so we can use it when expanding.
	private static Playlist loadedPlaylist;
	
	// Set this each time a new playlist is loaded.
	static void setLoadedPlaylist(Playlist playlist)
	{
		// Static, so the playlist outlives this service instance; it is shared by every component
		// in the process.
		loadedPlaylist = playlist;
	}
	
	// Retrieve the last loaded playlist.
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	// The name of the preferences file where we will store our status.
	private static final String PlaylistManagerPrefs = "com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager";
	
	// The key in the preferences file where we will store our status.
	private static final String StatusKey = "STATUS";
	
	// The broadcast manager we use to send notifications when loading and saving is done.
	private LocalBroadcastManager broadcastManager;
	
	// Lets the caller retrieve the action prefix for listening to broadcasts.
	public static String getActionPrefix()
	{
		// Every action and broadcast string below starts with this prefix, so listeners can match
		// on it.
		return "com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.";
	}
	
	// Updates the current status and stores it in the prefs file.
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Save the new status.
		saveStatus(StatusKey, status);
	}
	
	// Retrieves the status saved by the playlist manager in its prefs file.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PlaylistManagerPrefs, android.content.Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(StatusKey))
			{
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name, so values written here must stay in step with the enum's
				// constant names.
				status = PlaylistStatus.valueOf(prefs.getString(StatusKey, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	// Opens the prefs file and adds the value.
	private void saveStatus(String key, PlaylistStatus value)
	{
		android.content.SharedPreferences prefs = getSharedPreferences(PlaylistManagerPrefs, android.content.Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
	        	editor.putString(key, value.name());
	           	// commit writes synchronously, so the static status readers in other components
	           	// see the new value as soon as setStatus returns.
	           	editor.commit();
			}
		}
	}
	
	// Returns true if we are currently loading or expanding.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	// Returns true if we are currently saving or expanding.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// Returns true if we are currently expanding.
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	// Create intent to load the playlist.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ActionLoad, null, context, Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.class);        
		intent.putExtra(ExtraFilename, filename);
		// An explicit zero turns off the age check in loadPlaylist, whereas omitting the extra
		// there falls back to one day (86,400,000 ms).
		intent.putExtra(ExtraMaxAgeMillisecs, 0L);
		return intent;
	}
	
	// Creates the service and names its worker thread.
	public Shoutcastradio_1585267767_3d04d21f35_PlaylistManager()
	{
		super("Shoutcastradio_1585267767_3d04d21f35_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Store a broadcast manager instance for later.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// Invoked when the service is destroyed.
	@Override
	public void onDestroy()
	{
		// A save in progress is left running so the file is not left half written; only loading
		// and expanding are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ActionLoad.equals(action))
			{
				// Indicate that we are loading.
				setStatus(PlaylistStatus.LOADING);
				
				// We need a filename. If not provided, send a broadcast indicating an error.
		        String filename = intent.getStringExtra(ExtraFilename);
		        
		        // We could also have had a maximum age in milliseconds, though by default we don't require that.
		        // If the maximum age is specified (non-zero) we will check the last retrieved moment against
		        // current time. If too old, we'll send a broadcast indicating that the playlist was not loaded.
		        long maxAgeMillisecs = intent.getLongExtra(ExtraMaxAgeMillisecs, 24*60*60*1000);
		        
		    	if (filename != null && !"".equals(filename))
		        {
		        	Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
		    	
			    	// Any of the three cancel paths wins over the load result, so a playlist that
			    	// loaded fully is still reported as a cancellation.
			    	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			    	{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		sendError(filename, null);
			    	}
			        else if (loaded == null)
			        {
			        	// We couldn't load, so send a broadcast indicating this.
			        	Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction(BroadcastActionPlaylistNotLoaded);
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The status here is whatever loadPlaylist last set, for example
			        	// NOT_FOUND, STALE or ERROR_LOADING, which lets receivers tell apart why
			        	// nothing was loaded.
			        	broadcastIntent.putExtra(ExtraStatus, status.name());
			        	broadcastIntent.putExtra(ExtraFilename, filename);
			        	broadcastManager.sendBroadcast(broadcastIntent);
			        }
			        else
			        {
			        	// Send a broadcast indicating success.
			        	broadcastPlaylistLoaded(loaded, filename);
			        }
		    	}
		    	else
		    	{
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		sendError(filename, null);
		    	}
			}
			else if (ActionExpand.equals(action))
			{
				// Indicate that we have begun expanding.
				setStatus(PlaylistStatus.EXPANDING);
				
				// We need the loaded playlist to know what to expand.
				Playlist playlist = getLoadedPlaylist();

				if (playlist != null)
				{
					String playlistId = playlist.id;
					
					// Get the resource ids of the arrays we need to create our expanded playlist.
					int filesResId = intent.getIntExtra(ExtraFilesResId, 0);
			        int titlesResId = intent.getIntExtra(ExtraTitlesResId, 0);
			        int descriptionsResId = intent.getIntExtra(ExtraDescriptionsResId, 0);
			        int trackTypesResId = intent.getIntExtra(ExtraTrackTypesResId, 0);
		
			        // Get the filename if supplied (we don't need it but it helps us decide whether to save or not.
			        String filename = intent.getStringExtra(ExtraFilename);
			        
			        // Decide whether to save after expanding or not.
			        boolean saveAfterExpanding = ((!"".equals(filename)) ? intent.getBooleanExtra(ExtraSaveAfterExpanding, false) : false);
			        
			        Playlist expanded = null;
			        if (cancelled)
			        {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				sendError(null, playlistId);
	    				return;
			        }
			        else if (playlist != null)
			        {
			        	// Load the arrays
			        	Resources res = getResources();
			        	if (res != null)
			        	{
			        		playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
			        		if (playlistExpander != null)
			        		{
				        		String[] filesArray = res.getStringArray(filesResId);
				        		String[] titlesArray = res.getStringArray(titlesResId);
				        		String[] descriptionsArray = res.getStringArray(descriptionsResId);
				        		String[] trackTypesArray = res.getStringArray(trackTypesResId);
				        		playlistExpander.description = playlist.description;
				        		playlistExpander.author = playlist.author;
				        		playlistExpander.imageUrl = playlist.imageUrl;
				        		playlistExpander.genre = playlist.genre;
				        		
			        			expanded = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
			        		}
			        	}
			        }
			        
			        // A cancellation that arrives during expand is only noticed here, after the
			        // work is done, and it discards the expanded result.
			        if ((playlistExpander == null) || (playlistExpander != null && !playlistExpander.isCancelled()))
			        {
			        	// If a cancellation has not been previously requested and no problems were encountered, then indicate the playlist has been expanded.
				        if (expanded != null)
				        {
				        	setStatus(PlaylistStatus.EXPANDED);
				        	
				        	// Let the audio service know that the playlist has been expanded.
				        	AudioService.onPlaylistExpanded(expanded);
				        	
				        	broadcastPlaylistExpanded(expanded);
				        	
				        	// Save the playlist if we have been asked to do so.
				        	if (saveAfterExpanding == true)
				        		savePlaylist(expanded, filename);
				        }
				        else
				        {
				        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		        sendError(null, playlistId);
				        }
			        }
			        else
			        {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		        sendError(null, playlistId);
			        }
				}
				else
				{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}
			else if (ActionSave.equals(action))
			{
				// Indicate that we have begun saving.
				setStatus(PlaylistStatus.SAVING);
			
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(ExtraFilename));
			}
			else if (ActionCancel.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	// Save the provided playlist and broadcast on completion.
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		// Any missing argument falls through to the ERROR_SAVING broadcast below instead of
		// throwing.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
	        // Create the loader so we can save the playlist.
	        playlistLoader = new PlaylistLoader(playlist);
	        if (playlistLoader != null)
	        {
	        	try
	        	{
	        		if (filename != null && !"".equals(filename))
	        		{
	        			playlistLoader.save(this, filename);
	        			setStatus(PlaylistStatus.SAVED);
	        			sendPlaylistSaved(filename);
	        			saved = true;
	        		}
	        	}
	        	catch(IOException ex)
	        	{
	        		ex.printStackTrace();
	        	}
	        }
		}
		
		if (saved == false)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
	        sendError(filename, null);
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{		
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null)
        {
        	try
        	{
				long startTime = System.currentTimeMillis(); 
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				{
					// Loading was cancelled or failed. No point continuing.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Elapsed time is measured from just before loading began, so the load's own
					// duration is not counted against the age limit.
					long elapsedMillisecs = startTime - playlistLoader.timestamp;
					// Accept the playlist unless an age limit is set and the file is either too
					// old or timestamped in the future; e.g. a limit of 86,400,000 ms rejects a
					// file retrieved 90,000,000 ms ago.
					if (!(maxAgeMillisecs > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs)))
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Let the audio service know about the loaded playlist, in case it needs it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
        	}
        	catch(FileNotFoundException ex)
        	{
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch(IOException ex)
        	{
        		ex.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
       	}
    	
       	return playlist;
	}
	
    // Send broadcast that playlist has been loaded.
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
    	if (playlist != null)
    	{
        	Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(BroadcastActionPlaylistLoaded);
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	// Store the playlist so the activity can attach to it.
        	setLoadedPlaylist(playlist);
        	broadcastIntent.putExtra(ExtraFilename, filename);
        	broadcastIntent.putExtra(ExtraPlaylistId, playlist.id);
        	
        	broadcastManager.sendBroadcast(broadcastIntent);
    	}
    }
    
    // Send broadcast that playlist has been expanded.
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
    	if (playlist != null)
    	{
    	   	Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(BroadcastActionPlaylistExpanded);
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	// Store the playlist so the activity can attach to it.
        	setLoadedPlaylist(playlist);
        	broadcastIntent.putExtra(ExtraPlaylistId, playlist.id);
        	
        	broadcastManager.sendBroadcast(broadcastIntent);
    	}
    }
    
    // Send broadcast that playlist has been saved.
    private void sendPlaylistSaved(String filename)
    {
    	Intent intent = new Intent();
    	intent.setAction(BroadcastActionPlaylistSaved);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(ExtraFilename, filename);
    	broadcastManager.sendBroadcast(intent);	
    }
    
    // Send broadcast to indicate an error of some sort.
    private void sendError(String filename, String playlistId)
    {
    	Intent intent = new Intent();
     	intent.setAction(BroadcastActionError);
     	intent.addCategory(Intent.CATEGORY_DEFAULT);
     	// The broadcast reports the status set just before this call, so callers must call
     	// setStatus first.
     	intent.putExtra(ExtraStatus, status.name());
     	
     	if (filename != null)
     		intent.putExtra(ExtraFilename, filename);
     	if (playlistId != null)
     		intent.putExtra(ExtraPlaylistId, playlistId);
     	
     	broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
			String action = intent.getAction();
			// Cancel is handled here on the calling thread because onHandleIntent runs queued
			// intents one at a time and could not reach it while a load or expand is running.
			if (ActionCancel.equals(action))
			{
				// Set a flag indicating that we have been cancelled. This will help as we go back and forth
				// between loading and expanding steps.
				cancelled = true;
				
				if (playlistLoader != null)
				{
					// If we are in the middle of loading something, set the state to cancelled.
					playlistLoader.state = LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					// If we are in the middle of expanding something, cancel it.
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
    	}
    	
    	// The cancel intent is still queued to onHandleIntent, where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
