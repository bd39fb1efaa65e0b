/*
 * Runs as a queued background service that loads, expands and saves one shared playlist in
 * response to action intents, and reports each outcome through local broadcasts. onHandleIntent
 * dispatches on the intent action. A load reads a file through a PlaylistLoader and checks its
 * age. An expand builds a larger playlist from four string-array resources. A save writes the
 * current playlist back through a new loader. The result of a successful load or expansion is kept
 * in the static loadedPlaylist, so a later expand or save works on whatever the last broadcast
 * stored. Every state change goes through setStatus, which also persists it for the static read
 * helpers. Cancellation arrives through onStartCommand, outside the worker queue, and the worker
 * sees it through volatile fields.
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

public class Shoutcastradio_1585266424_0b06820955_PlaylistManager extends IntentService
{
	/**
	 * Shared across service instances and across actions. It is set only when a loaded or expanded
	 * broadcast is sent, or through setLoadedPlaylist, and it is read by the expand and save
	 * branches.
	 */
	private static Playlist loadedPlaylist;
		
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Its name is copied into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel intent and never reset in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced for each load and each save, so it refers to the most recent one; cancellation and
	 * onDestroy act on that instance.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Created in onCreate; every broadcast method relies on it being set before onHandleIntent
	 * runs.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Shoutcastradio_1585266424_0b06820955_PlaylistManager()
	{
		super("Shoutcastradio_1585266424_0b06820955_PlaylistManager");
	}

	/**
	 * Shared prefix for action and broadcast names; the extras use a different prefix, written out
	 * in full.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager.";
	}
	
	// Actions
	
	public static final String 
		ACTION_LOAD = getActionPrefix() + "action.LOAD",
		ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
		ACTION_SAVE = getActionPrefix() + "action.SAVE",
		ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Extras

	public static final String 
		EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcasts
	
	public static final String
		BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Builds a load intent with max age 0, which loadPlaylist treats as accepting a playlist of
	 * any age. Without this extra, the load branch would default to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistPath)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1585266424_0b06820955_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistPath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
	       		setStatus(PlaylistStatus.LOADING);
            	final String playlistPath
	                = intent.getStringExtra(EXTRA_FILENAME); 

            	// When the sender gives no max age, the default is 1000*60*60*24 = 86,400,000 ms,
            	// one day.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            		
                // A null or empty path fails before any loader is made, so playlistLoader keeps
                // its previous value.
                if (null == playlistPath || "".equals(playlistPath))
                {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(playlistPath, null);

	            	return;
                }
		            
	        	// This local hides the static field of the same name; the static is updated only
	        	// inside broadcastPlaylistLoaded.
	        	Playlist loadedPlaylist = loadPlaylist(playlistPath, maxAgeMillisecs);
            	
	        	// Broadcast result of loading playlist

	        	if (!cancelled && (null == playlistLoader || !playlistLoader.isCancelled()) && (null == playlistExpander || !playlistExpander.isCancelled()))
	        	{
		        	// A null result with no cancellation carries whatever status loadPlaylist
		        	// left, such as NOT_FOUND, STALE or ERROR_LOADING, and receivers get it as
		        	// EXTRA_STATUS in the not-loaded broadcast.
		        	if (null != loadedPlaylist)
		        	{
		        		broadcastPlaylistLoaded(loadedPlaylist, playlistPath);
		        	}
		        	else
		        	{
		            	Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    	        broadcastIntent.putExtra(EXTRA_FILENAME, playlistPath);
		            	broadcastManager.sendBroadcast(broadcastIntent);
		        	}
	        	}
	        	else
	        	{
	        		// A cancellation flag on the service, the loader or a leftover expander turns
	        		// the result into a cancelled error, even if a playlist was read.
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	
                    broadcastError(playlistPath, null);
	        	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion works on the last playlist stored by a load or expand broadcast, not
            	// on anything carried in the intent.
            	Playlist playlist = loadedPlaylist;
            	
            	if (null == playlist)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		
            		broadcastError(null, null);
            		
            		return;
            	}
            	
    			String playlistId = playlist.id;
	        	// Each of the four ids must name a string-array resource; an absent extra leaves
	        	// 0, which is not a valid resource id.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null path passes this test, because only an empty string is rejected;
	        	// savePlaylist then reports ERROR_SAVING for it.
	        	boolean saveAfterExpanding 
	        		= !"".equals(playlistPath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
	        	Playlist expandedPlaylist = null;
	        	
            	// Checked after the extras are read but before the expander is built, so a cancel
            	// that arrived earlier skips the resource work.
            	if (cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	else if (null != playlist)
            	{
		        	Resources resources = getResources();
		
		        	if (null != resources)
			        {
	            		// Stored in the field before expanding, so a cancel intent or onDestroy
	            		// can reach it while expand runs.
	            		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	            		
	            		if (null != playlistExpander)
	        			{
			            	String[] files = null;
			            	String[] titles = null;
			            	String[] descriptions = null;
			            	String[] trackTypes = null;
		
			            	files = resources.getStringArray(filesResId);
			            	titles = resources.getStringArray(titlesResId);
			            	descriptions = resources.getStringArray(descriptionsResId);
			            	trackTypes = resources.getStringArray(trackTypesResId);

			            	// Copies the metadata the expander constructor does not take, so the
			            	// built playlist keeps the original description, image URL, author and
			            	// image.
			            	playlistExpander.description = playlist.description;
			            	playlistExpander.imageUrl = playlist.imageUrl;
			            	playlistExpander.author = playlist.author;
			            	playlistExpander.image = playlist.image;
			            	expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		        		}
			        }
            	}
            	
            	// Cancellation wins over a result: a playlist built before cancel() took effect is
            	// discarded.
            	if (null != playlistExpander && playlistExpander.isCancelled())
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		
            		broadcastError(null, playlistId);
            	}
            	else if (null != expandedPlaylist)
	        	{
	        		setStatus(PlaylistStatus.EXPANDED);

	        		// Given expandedPlaylist, not the playlist before expansion.
	        		AudioService.onPlaylistExpanded(expandedPlaylist);
	        		
		        	if (null != expandedPlaylist)
		        	{
		        		broadcastPlaylistExpanded(expandedPlaylist);
		        	}

	                // Saving happens only after the expanded broadcast, which has already stored
	                // expandedPlaylist as the shared playlist.
	                if (saveAfterExpanding)
	                {
	    	        	savePlaylist(expandedPlaylist, playlistPath);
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
            	
	        	// Saves whatever the last load or expand stored. A null playlist or a missing path
	        	// ends in ERROR_SAVING with an error broadcast.
	        	Playlist playlist = loadedPlaylist;
	        	String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	savePlaylist(playlist, playlistPath);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }
	
	/**
	 * Handles cancel on the main thread as soon as it is delivered, instead of waiting behind
	 * queued work. The cancel intent is still passed to the superclass and queued, and its branch
	 * in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if (null != intent)
		{
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	
            	if (null != playlistLoader)
            	{
            		// The loader is cancelled by setting its state directly, while the expander is
            		// cancelled through its cancel method.
            		playlistLoader.state
            			= Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}

            	if (null != playlistExpander)
            	{
            		playlistExpander.cancel();
            	}
            	
            	// Asks the service to stop; onDestroy then cancels any loader or expander that is
            	// still pending or running.
            	stopSelf();
            }
		}

		return super.onStartCommand( intent, flags, startId );
	}
	
	/**
	 * Returns a playlist only when loading succeeded, was not cancelled and the file's timestamp
	 * is within the age limit. Every other outcome returns null and records the reason in the
	 * status.
	 */
	private Playlist loadPlaylist(String playlistPath, long maxAgeMillisecs)
	{
        Playlist playlist = null;
        
    	playlistLoader = new Playlist.PlaylistLoader();

    	if (null != playlistLoader)
        {
            try
            {              
            	// The clock is read before loading, so time spent reading the file does not count
            	// towards the age.
            	long now = System.currentTimeMillis();

            	playlistLoader.load(this, playlistPath);

	        	// A cancelled load leaves the status at LOADING; onHandleIntent then sees the
	        	// cancelled loader and reports CANCELLED_LOADING.
	        	if (!playlistLoader.isCancelled())
	        	{
	                if (!playlistLoader.isFailed())
	                {
	                	// Example: a timestamp 10,000 ms before now with a one-day limit gives an
	                	// age of 10,000, which passes. A timestamp in the future gives a negative
	                	// age, which fails unless the max age is 0 or less.
	                	long ageMillisecs = now - playlistLoader.timestamp;

	                	// A max age of zero or less accepts a playlist of any age
	                	if (maxAgeMillisecs <= 0 
	                		|| (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
	                	{
		                    playlist = playlistLoader.getPlaylist(this);

		                    setStatus(PlaylistStatus.FRESH);		                    

		                    // The audio service is told about the raw loaded playlist here, before
		                    // onHandleIntent sends the loaded broadcast.
		                    AudioService.onPlaylistLoaded(playlist);
	                	}
	                	else
	                	{
		            		setStatus(PlaylistStatus.STALE);
	                	}	 
					}
	                else
	                {
	                	setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	        	}
            }
            catch (FileNotFoundException fnfe)
            {
        		// FileNotFoundException is a subclass of IOException, so it must be caught first
        		// to get its own NOT_FOUND status.
        		setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
            	ioe.printStackTrace();
            	
        		setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }   
        
        return playlist;
	}	
	
	/**
	 * Writes through a fresh loader wrapping the playlist. Success sends a saved broadcast; an
	 * IOException or bad input ends in ERROR_SAVING plus an error broadcast carrying the path.
	 */
	private void savePlaylist(Playlist playlist, String playlistPath)
	{
        if (null == playlist || null == playlistPath || "".equals(playlistPath))
        {
    		setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(playlistPath, null);
            
        	return;
        }
        
        // Save playlist

        setStatus(PlaylistStatus.SAVING);

        // Replacing the shared loader field means onDestroy sees this save loader, and onDestroy
        // leaves a loader alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader( playlist );

        if ( null == playlistLoader )
        {
        	return;
        }

        try
        {
            playlistLoader.save( this, playlistPath );

    		setStatus(PlaylistStatus.SAVED);
    		
    		broadcastPlaylistSaved(playlistPath);

    		// Returns early so the error steps below run only when save threw.
    		return;
        }
        catch ( IOException e )
        {
        	e.printStackTrace();
        }

		setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(playlistPath, null);
	}	
	
	/**
	 * Status is kept in memory for broadcasts and also written to preferences, so readStatus can
	 * report it from other components.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String playlistPath)
	{
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The static playlist is replaced just before sending, so receivers can fetch it with
		// getLoadedPlaylist.
		Shoutcastradio_1585266424_0b06820955_PlaylistManager.loadedPlaylist = loadedPlaylist;

		broadcastIntent.putExtra(EXTRA_FILENAME, playlistPath);		    	        
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);		    	        
    	broadcastManager.sendBroadcast(broadcastIntent);			
	}	

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		Shoutcastradio_1585266424_0b06820955_PlaylistManager.loadedPlaylist = expandedPlaylist;

        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);		    	        
    	broadcastManager.sendBroadcast(broadcastIntent);			
	}	

	private void broadcastPlaylistSaved(String playlistPath)
	{
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistPath);		    	        
    	broadcastManager.sendBroadcast(broadcastIntent);			
	}	

	/**
	 * Path and id are each added only when not null. The status always comes from the field, so
	 * setStatus must run first.
	 */
	private void broadcastError(String playlistPath, String playlistId)
	{
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (null != playlistPath)
        {
	        broadcastIntent.putExtra(EXTRA_FILENAME, playlistPath);
        }
        if (null != playlistId)
        {
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
    	broadcastManager.sendBroadcast(broadcastIntent);			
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
    	// A loader is left alone while saving, so a save in progress is not cancelled. An expander
    	// is cancelled in any status if it is still pending or running.
    	if (status != PlaylistStatus.SAVING)
    	{
    		if (null != playlistLoader 
    			&& (playlistLoader.isPending() || playlistLoader.isRunning()))

    		{
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}

    	if (null != playlistExpander)
    	{
		 	if (playlistExpander.isPending() || playlistExpander.isRunning())
	    	{
	    		playlistExpander.cancel();
	    	}
    	}

		super.onDestroy();
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously on the calling thread, so the value is stored before the next
	 * broadcast is sent.
	 */
	private void writeStatus(String key, PlaylistStatus statusValue)
	{
		SharedPreferences sharedPreferences
			= getSharedPreferences("com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager", MODE_PRIVATE);

        if ( null != sharedPreferences )
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            
            if ( null != editor )
            {
                editor.putString(key, statusValue.name());
                editor.commit();
            }
        }
	}
	
	/**
	 * Returns UNKNOWN when nothing has been written yet; the default passed to getString is never
	 * used because contains is checked first.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences
			= context.getSharedPreferences("com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager", MODE_PRIVATE);

        if (null != sharedPreferences)
        {
            if (sharedPreferences.contains("STATUS"))
            {
            	String statusString 
            		= sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            	
            	statusValue = PlaylistStatus.valueOf(statusString);
            }
        }
        
        return statusValue;
	}

	/**
	 * This and the next two checks read the persisted value, so they reflect the last status
	 * written by any instance, even one that has since been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statusValue = readStatus(context);
		
		return statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING;
	}	

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus statusValue = readStatus(context);
		
		return statusValue == PlaylistStatus.EXPANDING;
	}	

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statusValue = readStatus(context);
		
		return statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING;
	}
}
