/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the isLoading, isExpanding and isSaving helpers. A loaded or expanded playlist
 * goes into a static cache, and later EXPAND and SAVE requests read from that cache. The cache
 * must therefore be filled first by an earlier LOAD, EXPAND or setCachedPlaylist call. CANCEL is
 * caught in onStartCommand, where it sets a flag and cancels the current loader or expander, and
 * onDestroy does the same unless a save is under way.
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

public class Radio123609_PlaylistManager extends IntentService {

	public Radio123609_PlaylistManager() {
		super("Radio123609_PlaylistManager");
	}

    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, which runs before any intent is handled, so every send method can rely on
     * it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Once a CANCEL sets it, it stays true for this service instance, so later LOAD and EXPAND
	 * requests in the same queue also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; sendError and the not-loaded broadcast read it to fill
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCachedPlaylist; it holds the last playlist that was loaded or expanded.
	 */
	private static Playlist cachedPlaylist;
	
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.";

	private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.action.SAVE";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_CANCEL="com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The status lives in its own private preferences file, under PREF_KEY_STATUS, stored as the
	 * enum constant's name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.Radio123609.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Creates an intent that loads the given playlist file. A max age of 0
	 * skips the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Radio123609_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return load;
	}
	
	/**
	 * Loads through a fresh loader that is kept in the field, so a concurrent CANCEL can reach it.
	 * A playlist is returned only if the load neither failed nor was cancelled and the file's
	 * timestamp passes the age check; every other outcome returns null, with a status that says
	 * why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
    		try {
                long loadStartTime = System.currentTimeMillis();
    			loader.load(this, filename);
                // A cancelled load leaves the playlist null and the status as it was, so the
                // caller still sees LOADING. A failed load sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // With maxAgeMS 86400000 and a load started at T, a file stamped T-3600000
                    // gives diff 3600000 and is FRESH, while a file stamped T-90000000 gives diff
                    // 90000000 and is STALE.
                    long diff = loadStartTime - loader.timestamp;
                    // A zero or negative max age accepts any file. Otherwise a file dated after
                    // the load start gives a negative diff and counts as stale, just like one
                    // older than the limit.
                    if (maxAgeMS <= 0 || (diff >= 0 && diff <= maxAgeMS)) {
                    	playlist = loader.getPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);
                        // Only the fresh path hands the playlist to AudioService; onHandleIntent
                        // caches and broadcasts it afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                    	setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. A failed check or an IOException falls
	 * through to ERROR_SAVING and an error broadcast, while success broadcasts SAVED and returns
	 * early so the error path is skipped.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	sendError(filename, null);
	}

	/**
	 * The field is updated before the preference so that a broadcast built next on this thread
	 * carries the new value, and commit writes synchronously, so a component polling readStatus
	 * sees the change once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_KEY_STATUS, status);
	}
	
	private void sendPlaylistSaved(String filename) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcast);		
    }
    
    private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edits = prefs.edit();
			if (edits != null) {
				edits.putString(key, value.name());
				edits.commit();
			}
		}
    }
    
    /**
     * Adds the current status name, plus whichever of filename and playlist id is non-null; LOAD
     * errors pass only the filename, EXPAND errors only the id.
     */
    private void sendError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
	    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcast);
    }
    
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while the status is SAVING, so a save in progress is not cut short;
     * a pending or running expander is cancelled regardless of status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the max age defaults to 1000*60*60*24 = 86400000 ms;
				// intents from createLoadIntent pass 0 and so skip the check.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if (filename != null && !"".equals(filename)) {
				    Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Cancellation wins over the outcome: even a playlist that did load is dropped
					// and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
				    	broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						// Let everyone know the playlist has been loaded.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is set before the broadcast goes out, so receivers calling
							// getCachedPlaylist get this playlist.
							cachedPlaylist = playlist;
					    	broadcast.putExtra(EXTRA_FILENAME, filename);
					    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					// A null or empty filename is reported as an error without attempting a load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the cached playlist; if the cache is empty, the outer else
				// reports ERROR_EXPANDING without an id.
				Playlist template = cachedPlaylist;
				if (template != null) {
					String playlistId = template.id;
					Playlist expanded = null;
					int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String destFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag plus a filename other than the empty string; a missing
					// filename keeps the flag as given, and savePlaylist then rejects the null and
					// reports ERROR_SAVING.
					boolean saveAfterExpansion = !"".equals(destFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	// A CANCEL that has already arrived stops the expansion before any resources
	            	// are read.
	            	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, template.id);
						return;
	            	} else if (template != null) {
	            		Resources res = getResources();
	            		if (res != null) {
							// The expander takes the template's id and title and copies its
							// author, description and image fields, then expands the four resource
							// arrays into a new playlist.
							expander = new Playlist.PlaylistExpander(template.id, template.title);
	            			if (expander != null) {
	            				String[] files = res.getStringArray(fileListId);
	            				String[] titles = res.getStringArray(titleListId);
	            				String[] descriptions = res.getStringArray(descListId);
	            				String[] types = res.getStringArray(typeListId);
	            				expander.author = template.author;
	            				expander.description = template.description;
	            				expander.imageUrl = template.imageUrl;
	            				expander.image = template.image;
	            				expanded = expander.expand(files, titles, descriptions, types).build();
	            			}
	            		}
	            	}
		    		// Expander cancellation is checked before the result, so a cancelled run
		    		// reports CANCELLED_EXPANDING even if expand returned a playlist.
		    		if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
		    		} else if (expanded != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		                // The service is told about the expanded playlist, which also goes into the
		                // cache.
		                AudioService.onPlaylistExpanded(expanded);
		                if (expanded != null) {
			        		Intent broadcast = new Intent();
			        		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        		// As with loading, the cache is replaced before broadcasting so
			        		// receivers read the expanded playlist.
			        		cachedPlaylist = expanded;
			        		broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			        		broadcastManager.sendBroadcast(broadcast);
		                }
		                // The save runs after the broadcast, so receivers hear of the expansion
		                // before the file is written; savePlaylist then moves the status to SAVING
		                // and on to SAVED or ERROR_SAVING.
		                if (saveAfterExpansion) {
		                	savePlaylist(expanded, destFilename);
		                }
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			sendError(null, playlistId);
		    		}
				} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, and with an empty cache or no filename it
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL can
	 * reach a loader or expander that onHandleIntent is still running. The intent is still handed
	 * to IntentService afterwards.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	            if (expander != null) {
	            	expander.cancel();
	            }
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
