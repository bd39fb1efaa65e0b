/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) one
 * intent at a time on the IntentService worker thread, chosen by the intent action. Results go
 * into the static currentPlaylist, which other code in the package reads and writes through the
 * two static accessors, and are announced through in-process local broadcasts. Each status change
 * is kept both in a volatile field, which feeds broadcast extras, and in private shared
 * preferences, which readStatus and the is* helpers read from any component. CANCEL is handled on
 * the main thread in onStartCommand: it sets a flag and cancels the live loader and expander, and
 * the worker checks for this after each step returns. EXPAND works on currentPlaylist, so a LOAD
 * or a setCurrentPlaylist call must come first.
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

public class Radio157781_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names in this class begin with this prefix; the extra keys do not,
	 * because they lack the Radio157781 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.";
	}

	/**
	 * Static, so it outlives the service instance, which stops itself once its queue is empty;
	 * instance fields are lost at that point, but this value stays for the life of the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this field on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and each save, so a cancel from the main thread reaches whichever
	 * loader is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast helper finds it
	 * non-null.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Radio157781_PlaylistManager() {
		super("Radio157781_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Leave the loader alone while saving.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
		        // The state is written directly; the worker sees it through isCancelled once load
		        // returns.
		        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled even while saving.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
	        expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
	    // effect at once rather than waiting behind the current job.
	    if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if (loader != null) {
	    	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// Stop the service so that queued requests are not handled after the current one.
	        	stopSelf();
	        }
	    }
	    // The CANCEL intent is still queued here and later reaches onHandleIntent, which does
	    // nothing with it.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is stored first, so readStatus in other components reports it while the
            	// file is read.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
            	// With no extra the maximum age is one day (86,400,000 ms); createLoadIntent
            	// passes 0, which turns the age check off in loadPlaylist.
            	final long timeToExpiresMillis = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            	// A missing filename also gets here; broadcastError then leaves out the FILENAME
            	// extra.
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	} else {
            		final Playlist playlist = loadPlaylist(filename, timeToExpiresMillis);
            		// Cancellation is checked only after loading returns; any of the three sources
            		// counts, and a playlist that was loaded is then dropped without touching
            		// currentPlaylist.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
            		} else {
            			if (playlist != null) {
                	        // send broadcast so any receivers who care can take some
                			// action
                	        Intent broadcastEvent;
		                	if (playlist != null) {
		                    	broadcastEvent = new Intent();
		                    	broadcastEvent.setAction("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                    	broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
		            			// set the playlist before the broadcast
		                    	currentPlaylist = playlist;
		                    	broadcastEvent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		                    	// Receivers get only the id; they read the playlist itself through
		                    	// getCurrentPlaylist.
		                    	broadcastEvent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                    	broadcastManager.sendBroadcast(broadcastEvent);
	                		}
                		} else {
                	        // send a different broadcast if we were not able to load
                		    // the playlist.
                        	final Intent broadcastEvent = new Intent();
                        	broadcastEvent.setAction("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        	broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// This status is whatever loadPlaylist last set, such as STALE,
                        	// NOT_FOUND or ERROR_LOADING, so receivers can tell an old file from a
                        	// missing or unreadable one.
                        	broadcastEvent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
                        	broadcastEvent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
                        	broadcastManager.sendBroadcast(broadcastEvent);
                		}
            		}
            	}
            } else if ("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                // EXPAND has no source of its own and uses only the playlist left by an earlier
                // LOAD, EXPAND or setCurrentPlaylist.
                if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                } else {
            		final String playlistId = playlist.id;
            		// get the resource ids and other goodies from the intent
                    final int filesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
                    // An empty filename forces no save, but a null one does not ("".equals(null)
                    // is false); the flag is then read, and savePlaylist answers a null name with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
		            } else if (playlist != null) {
		            	Resources resources = getResources();
		            	if (resources != null) {
		            		// Kept in a field while expand runs so that onStartCommand or
		            		// onDestroy can cancel it from the main thread.
		            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		            		if (expander != null) {
			    	            // get the data
			    	            String[] uriStrings, uriTitles, uriDescriptions, uriTypes;
		                		uriStrings = resources.getStringArray(filesResId);
		    	            	uriTitles = resources.getStringArray(titlesResId);
		    	            	uriDescriptions = resources.getStringArray(descriptionsResId);
		    	            	uriTypes = resources.getStringArray(typesResId);
			    	            // The source playlist's description, image, author and image URL
			    	            // are copied so the built playlist carries them too.
			    	            expander.description = playlist.description;
			    	            expander.image = playlist.image;
			    	            expander.author = playlist.author;
			    	            expander.imageUrl = playlist.imageUrl;
		            			newPlaylist = expander.expand(uriStrings, uriTitles, uriDescriptions, uriTypes).build();
		            		}
		            	}
		            }
		            // The expander may have been cancelled even though a playlist was returned.
		            if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	// playlistId was taken from the source playlist before expanding, so the
		            	// error names the playlist that was asked for.
		            	broadcastError(null, playlistId);
		            	return;
		            }
		            if (newPlaylist != null) {
                    	// EXPANDED is stored before the audio service and receivers are told, so a
                    	// receiver calling readStatus sees it.
                    	setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the expanded playlist here.
                        AudioService.onPlaylistExpanded(newPlaylist);
        	            if (newPlaylist != null) {
                	        // send broadcast so any receivers who care can take some
                			// action
        					Intent broadcastEvent = new Intent();
        		            broadcastEvent.setAction("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        		            broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
        	    			// set the playlist before the broadcast
        	            	currentPlaylist = newPlaylist;
        		            broadcastEvent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
        		            broadcastManager.sendBroadcast(broadcastEvent);
        	            }

        	            // Now, if requested to then save after expanding, do that now
        	            if (saveAfterExpanding) {
        	            	// The save runs on the same worker pass, so status goes EXPANDED,
        	            	// SAVING, then SAVED or ERROR_SAVING, and its broadcast follows
        	            	// PLAYLIST_EXPANDED.
        	            	savePlaylist(newPlaylist, filename);
        	            }
		            } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
		            }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist sets SAVING again and rejects a null currentPlaylist or a missing
            	// filename with ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
            	savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
	}

	/**
	 * Returns a playlist only when the file loads and is young enough; otherwise it returns null
	 * and the status tells why.
	 */
	private Playlist loadPlaylist(String filename, long timeToExpires) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
	            // The time is taken before loading, so the time spent reading the file does not
	            // add to the playlist's age.
	            final long currentTime = System.currentTimeMillis();
		        loader.load(Radio157781_PlaylistManager.this, filename);
		        if (!loader.isCancelled() && !loader.isFailed()) {
		            // Example with the default one-day limit: a timestamp two hours old gives an
		            // age of 7,200,000 ms and FRESH, one 25 hours old gives STALE, and a timestamp
		            // in the future gives a negative age and STALE.
		            final long ageOfPlaylistInMilliseconds = currentTime - loader.timestamp;
			        // A timeToExpires of 0 or less means to never expire or take into consideration
			        // the age of the playlist.
		            if (timeToExpires <= 0 || (ageOfPlaylistInMilliseconds >= 0 && ageOfPlaylistInMilliseconds <= timeToExpires)) {
		            	playlist = loader.getPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);
                    	// hand the playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
		            } else {
                    	setStatus(PlaylistStatus.STALE);
		            }
		        } else if (loader.isFailed()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
	        } catch (FileNotFoundException fnf) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
	        try {
	            // While status is SAVING, onDestroy does not cancel this loader.
	            loader = new Playlist.PlaylistLoader(playlist);
	            if (loader != null) {
	                loader.save(this, filename);
                	// SAVED and its broadcast come only after save returns without throwing.
                	setStatus(PlaylistStatus.SAVED);
                	broadcastPlaylistSaved(filename);
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
	        }
    	}
	}

	/**
	 * These helpers read the stored status rather than the field, so any component can call them
	 * whether or not the service is running; the stored value stays after the service stops and
	 * reflects the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
    	return Radio157781_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = Radio157781_PlaylistManager.readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = Radio157781_PlaylistManager.readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
    	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// default to unknown if for some reason we have never
		// set a status or do not have an object to get it from
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The preferences name must match the one used in putStatus.
    	SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
	            	// valueOf throws IllegalArgumentException if the stored text is not the name
	            	// of a PlaylistStatus constant.
	            	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
	}

	/**
	 * The field feeds broadcast extras and the stored copy feeds readStatus, so both are updated
	 * together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences preferences = getSharedPreferences("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
	            editor.putString(key, status.name());
	            // Every setStatus call comes from the worker thread, so commit's synchronous write
	            // blocks only that thread, and the value is on disk before any broadcast that
	            // follows.
	            editor.commit();
        	}
        }
	}

	/**
	 * STATUS comes from the field, so callers set the status before calling this; a null filename
	 * or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
        // send broadcast so any receivers who care can take some
		// action
        Intent broadcastEvent = new Intent();
        broadcastEvent.setAction("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.ERROR");
        broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastEvent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	broadcastEvent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	broadcastEvent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastEvent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastEvent = new Intent();
        broadcastEvent.setAction("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the error broadcast, this carries only the filename, with no status or playlist
        // id.
        broadcastEvent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastEvent);
	}

    /**
     * Builds an explicit LOAD intent for this service, to be passed to startService; the max age
     * of 0 means the file is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.action.LOAD", null, context, Radio157781_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

}
