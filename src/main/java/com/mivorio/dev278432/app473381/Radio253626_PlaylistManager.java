/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist. Each step records a PlaylistStatus both in a field and in
 * shared preferences, where the static readStatus helpers let other components poll it. Results go
 * out as local broadcasts (loaded, not loaded, expanded, saved or error). A successful load or
 * expansion replaces the static currentPlaylist and informs AudioService. A CANCEL intent is
 * caught on the main thread in onStartCommand and reaches the running worker through volatile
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
import android.text.format.DateUtils;

public class Radio253626_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance; here it is replaced only after a successful
     * LOAD or EXPAND, just before the matching broadcast, and otherwise only through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Worker fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or cancel them on the main thread; loader is reused for
     * both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status set; broadcastError and onDestroy read it, while other
	 * components see the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and cleared nowhere in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Builds an explicit LOAD intent for this service; the filename must be non-empty, since
	 * onHandleIntent reports ERROR_LOADING for a null or empty one.
	 */
	static Intent createLoadIntent(final Context context,
            				final String filename) {
        Intent intent = new Intent(
                        "com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.action.LOAD",
                        null, context, Radio253626_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
                filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(
                "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Returns null on staleness, cancellation, failure or a missing file, leaving status STALE,
     * NOT_FOUND or ERROR_LOADING; a cancelled loader sets no status here, so the caller must check
     * cancellation itself.
     */
    private Playlist loadPlaylist(final String filename,
    						final long maxAge) {
    	Playlist result = null;
    	this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null) {
    		try {
                // The time is taken before load runs, so the time spent loading is not counted
                // toward the file's age.
                final long now = System.currentTimeMillis();
    			this.loader.load(this, filename);

                if (!this.loader.isCancelled() &&
                		!this.loader.isFailed()) {
                	final long age = now - this.loader.timestamp;
                	// Example: with the default maxAge of 86,400,000 ms, a timestamp 25 hours
                	// before now gives an age above maxAge and STALE; a timestamp later than now
                	// gives a negative age and is also STALE.
                	if (maxAge > 0L && (age < 0L || age > maxAge)) {
                		this.setStatus(PlaylistStatus.STALE);
                		return null;
                	}

                	result = this.loader.getPlaylist(this);

                	this.setStatus(PlaylistStatus.FRESH);

                	// AudioService hears of the playlist here, before onHandleIntent checks for
                	// cancellation or sends any broadcast.
                	AudioService.onPlaylistLoaded(result);
                } else if (this.loader.isFailed()) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
    		} catch (FileNotFoundException e) {
    			this.setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return result;
    }

    /**
     * Reads the status persisted by saveStatus, so it works from any component without a running
     * service; an absent key gives UNKNOWN, and a stored string that is not a PlaylistStatus name
     * makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus status =
    		PlaylistStatus.UNKNOWN;
    	 
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.mivorio.dev278432.app473381.Radio253626.PlaylistManager",
                Context.MODE_PRIVATE);
         
        if (sharedPrefs != null) {
        	if (sharedPrefs.contains("STATUS")) {
        		final String statusString = sharedPrefs.getString(
        				"STATUS",
                        PlaylistStatus.UNKNOWN.name());
        		status = PlaylistStatus.valueOf(statusString);
        	}
        }
        
        return status;
    }

    /**
     * Prefix shared by the action and broadcast strings; the extra keys lack the Radio253626
     * segment, so they cannot be built from it.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Status predicates over readStatus; each call reads shared preferences again, so a status
     * change between two calls can give different answers.
     */
    static boolean isExpanding(final ContextWrapper mContext) {
    	return readStatus(mContext) ==
    			PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper mContext) {
    	final PlaylistStatus status =
    			readStatus(mContext);
    	return status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper mContext) {
    	final PlaylistStatus status =
    			readStatus(mContext);
    	return status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * The name given to super names the IntentService worker thread.
	 */
	public Radio253626_PlaylistManager() {
		super("Radio253626_PlaylistManager");
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    // Set before any intent is handled, since every broadcast path uses it.
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader in use for saving is left alone, so a save in progress is not marked cancelled
		// on destroy; a pending or running expander is cancelled regardless.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null &&
					(this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.expander != null &&
				(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, not when the worker reaches it, so
		// cancellation can reach a load or expansion already running in onHandleIntent; the CANCEL
		// intent is still queued by super, where onHandleIntent does nothing with it.
		if (intent != null && "com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (this.expander != null) {
				this.expander.cancel();
			}

			// Stopping the service leads to onDestroy, which also cancels any loader or expander
			// still pending or running.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			PlaylistStatus finalStatus = null;
			// LOADING is recorded first, so isLoadingOrExpanding reads true for the whole load.
			if ("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
				// An intent from createLoadIntent carries 0 and skips the staleness check; one
				// without the extra gets the one-day limit.
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);		// 24 hours
				
				// A null or empty filename fails at once; broadcastError leaves a null filename
				// out of the error broadcast.
				if (filename == null ||
						"".equals(filename)) {
					finalStatus =
							PlaylistStatus.ERROR_LOADING;
					this.setStatus(finalStatus);

					this.broadcastError(filename, null);
				} else {
					final Playlist newPlaylist =
							this.loadPlaylist(filename, maxAge);

					// Cancellation is checked after loading and wins even when a playlist was
					// returned, giving CANCELLED_LOADING; that playlist is then not made current.
					if (this.cancelled ||
					    (this.loader != null &&
						 this.loader.isCancelled()) ||
						 	(this.expander != null &&
							 this.expander.isCancelled())) {
						finalStatus = PlaylistStatus.CANCELLED_LOADING;
						this.setStatus(finalStatus);
						
						this.broadcastError(filename, null);
					} else if (newPlaylist == null) {
						// Send broadcast
						Intent broadIntent = new Intent();
			            // The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND,
			            // ERROR_LOADING, or FRESH if the loader returned no playlist.
			            broadIntent.setAction(
			            		"com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadIntent.putExtra(
								"com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS",
								this.status.name());
						broadIntent.putExtra(
								"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
								filename);
						this.broadcastManager.sendBroadcast(broadIntent);
					} else {
						// Send broadcast
						if (newPlaylist != null) {
							Intent broadIntent = new Intent();
				            broadIntent.setAction(
				            		"com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;
							broadIntent.putExtra(
									"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
									filename);
							broadIntent.putExtra(
									"com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							this.broadcastManager.sendBroadcast(broadIntent);
						}
					}
				}
			} else if ("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND works on whatever currentPlaylist holds when the intent is handled; its
				// id is captured up front for the error broadcasts below.
				this.setStatus(PlaylistStatus.EXPANDING);

				final Playlist initialPlaylist =
						Radio253626_PlaylistManager.currentPlaylist;
				final String initialPlaylistId =
						initialPlaylist != null ?
					initialPlaylist.id :
					null;

				Playlist newPlaylist = null;
				if (initialPlaylist != null) {
					// Each resource id extra defaults to 0 when absent; the four arrays are passed
					// to expand in the order files, titles, descriptions, track types.
					final int filesId = intent.getIntExtra(
							"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra(
							"com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsId = intent.getIntExtra(
							"com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra(
							"com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
					// A null filename still yields save true when the flag is set, and
					// savePlaylist then records ERROR_SAVING and broadcasts an error; only an
					// empty string turns saving off here.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					// A cancel that arrived before expansion began ends here with
					// CANCELLED_EXPANDING, before any expander is made or resources read.
					if (this.cancelled) {
						finalStatus = PlaylistStatus.CANCELLED_EXPANDING;
						this.setStatus(finalStatus);

						this.broadcastError(null, initialPlaylist.id);
						return;
					} else if (initialPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
				            // The expander is seeded with the current playlist's id and title,
				            // then given its genre, author, description and image URL before
				            // expand and build run.
				            this.expander = new Playlist.PlaylistExpander(
				            		initialPlaylist.id,
				            		initialPlaylist.title);
				            
				            if (this.expander != null) {
					        	final String[] files = resources.getStringArray(filesId);
					    	    final String[] titles = resources.getStringArray(titlesId);
					        	final String[] descs = resources.getStringArray(descsId);
					        	final String[] trackTypes = resources.getStringArray(trackTypesId);

				            this.expander.genre = initialPlaylist.genre;
				            this.expander.author = initialPlaylist.author;
				            this.expander.description = initialPlaylist.description;
				            this.expander.imageUrl = initialPlaylist.imageUrl;
				            
				            newPlaylist = this.expander.expand(
				            		files,
				            		titles,
				            		descs,
				            		trackTypes)
								.build();
				            } else {
				        		newPlaylist = null;
				        	}
				        } else {
				        	newPlaylist = null;
				        }
					}
						
					// An expander cancelled during expand wins over any result, giving
					// CANCELLED_EXPANDING; otherwise a null result means ERROR_EXPANDING.
					if (this.expander != null &&
							this.expander.isCancelled()) {

						finalStatus = PlaylistStatus.CANCELLED_EXPANDING;
						this.setStatus(finalStatus);

						this.broadcastError(null, initialPlaylistId);
					} else if (newPlaylist == null) {
						finalStatus = PlaylistStatus.ERROR_EXPANDING;
						this.setStatus(finalStatus);

						this.broadcastError(null, initialPlaylistId);
					} else {
						finalStatus = PlaylistStatus.EXPANDED;
						this.setStatus(finalStatus);

						// AudioService is told before currentPlaylist is replaced and before the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							// Send broadcast
							Intent responseIntent = new Intent();
				            responseIntent.setAction(
				            		"com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				currentPlaylist = newPlaylist;
		    				responseIntent.putExtra(
		    						"com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID",
		    						newPlaylist.id);
		    				this.broadcastManager.sendBroadcast(responseIntent);
						}

						// Saving runs after the EXPANDED broadcast, and savePlaylist overwrites
						// the status with SAVING and then SAVED or ERROR_SAVING, so the persisted
						// status no longer reads EXPANDED.
						if (save) {
							this.savePlaylist(newPlaylist,
									filename);
						}
					}
				} else {
					// With no current playlist to expand, the error broadcast carries neither a
					// filename nor a playlist id.
					finalStatus = PlaylistStatus.ERROR_EXPANDING;
					this.setStatus(finalStatus);

					this.broadcastError(null, null);
				}
			} else if ("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the static currentPlaylist; with none set, or with no filename,
				// savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				
				this.savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Sets the field first so a following broadcastError reports this status, then persists it for
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		this.saveStatus(
				"STATUS",
				status);
	}
    
    private void savePlaylist(final Playlist playlist,
            				final String filename) {
        // Invalid input goes straight to ERROR_SAVING and an error broadcast without touching the
        // loader.
        if (playlist == null ||
        	filename == null ||
        	"".equals(filename)) {
            this.setStatus(
            		PlaylistStatus.ERROR_SAVING);

            this.broadcastError(
            		filename,
            		null);
        } else {
            this.setStatus(
            		PlaylistStatus.SAVING);

    		// The loader field now wraps the playlist; with status SAVING, onDestroy leaves it
    		// uncancelled.
    		this.loader = new Playlist.PlaylistLoader(
    								playlist);
    		
        	if (this.loader != null) {
        		try {
					this.loader.save(
							this,
							filename);
					// SAVED and the saved broadcast follow only a save that returned without
					// IOException; on IOException the status becomes ERROR_SAVING and the error
					// broadcast carries the filename.
					this.setStatus(
							PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
        	}
		}
	}

    /**
     * Carries only the filename; on both paths into savePlaylist, currentPlaylist already holds
     * the playlist that was saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
    	// Send broadcast
        final Intent responseIntent = new Intent();
        responseIntent.setAction(
                "com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.PLAYLIST_SAVED");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(
        		"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
        		filename);
        this.broadcastManager.sendBroadcast(responseIntent);
    }
    
	/**
	 * commit writes synchronously, so the stored status is in place before the caller goes on to
	 * broadcast; a null prefs or editor skips persisting while the in-memory field is already set.
	 */
	private void saveStatus(final String key,
							final PlaylistStatus status) {
		final SharedPreferences sharedPrefs = this.getSharedPreferences(
				"com.mivorio.dev278432.app473381.Radio253626.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
		    final SharedPreferences.Editor editor =
		        sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
			    editor.commit();
			}
		} 
	}
	
    /**
     * Shared by load, save and expand failures: the STATUS extra tells them apart, and filename or
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename,
    						final String playlistId) {
		// Send broadcast
		final Intent broadIntent = new Intent();
		broadIntent.setAction(
				"com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.ERROR");
		broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadIntent.putExtra(
						"com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS",
						this.status.name());

		if (filename != null) {
			broadIntent.putExtra(
								"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
								filename);
		}
		
		if (playlistId != null) {
			broadIntent.putExtra(
								"com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID",
								playlistId);
		}
		
		this.broadcastManager.sendBroadcast(broadIntent);
	}
}
