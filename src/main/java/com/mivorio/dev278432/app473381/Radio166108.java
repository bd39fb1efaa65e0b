/*
 * Shows one radio playlist and lets the user control playback of it through a bound AudioService.
 * It also offers per-track actions: track info, ringtone, notification or alarm sound, sharing,
 * and downloads to the offline cache. The playlist is either built directly from resource arrays
 * or, when those arrays need expanding, loaded and expanded by the Radio166108_PlaylistManager
 * service, which reports back through local broadcasts caught by PlaylistManagerReceiver. onStart
 * binds the audio and cache services and registers three receivers, and onStop unbinds and
 * unregisters them, so live service callbacks only arrive between those two calls. Playback
 * widgets are refreshed from service state by syncPlaybackUi and AudioServiceReceiver, and both do
 * nothing while the service plays a different playlist. Track info is fetched by async tasks
 * behind a progress dialog, and the result dialog's content is carried across recreation in the
 * saved instance state.
 */
package com.mivorio.dev278432.app473381;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import android.text.format.DateUtils;

/**
 * Acts as click listener for the play, pause and stop buttons, as the adapter's track click
 * listener for starting a track, and as its context listener for building the per-track menu.
 */
public class Radio166108 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in onSaveInstanceState and reapplied in onCreate; stop handling compares it with the
	 * no_track string.
	 */
	private String statusText;
	/**
	 * Inflated anew in onCreateDialog for the track info dialog, filled in onPrepareDialog, and
	 * read in onSaveInstanceState to capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info scroll view; captured on save while the dialog
	 * shows, reapplied in onPrepareDialog, and reset to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * Content of the track info dialog, written by showTrackInfo and saved and restored across
	 * recreation; a null or empty field hides its heading, divider and text together in
	 * onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
		trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown and cleared on
     * success, failure, cancel or destroy. It is saved under GettingTrackInfo so onCreate can tell
     * that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Location of the last live stream whose info fetch returned null; volatile, so a value
     * written on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the selector of the
	 * ringtone type in startRingtoneAction and onRequestPermissionsResult; 50 identifies the
	 * return from the system write-settings screen.
	 */
	private static final int RC_PERMISSION_SET_RINGTONE = 1;
    private static final int RC_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int RC_PERMISSION_SET_ALARM_SOUND = 3;
    private static final int RC_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    private static boolean firstRun = true;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand; it
     * drives loading in onCreate and onRestart, saving in onStop, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch not started from a notification, and consumed once by
     * refreshPlaylistAdapter or onServiceConnected, whichever first finds both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only when the refresh entry is kept in the menu; when it is null, spinner requests are
     * remembered in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when showRefreshSpinner ran before the menu existed; onCreateOptionsMenu then shows the
     * spinner, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu entry is kept; set when the playlist is expandable.
     */
    private boolean needRefresh;
	/**
	 * True while the track info dialog is up; its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate looks up the app name resource used in share text fallbacks.
     */
    int appNameId = -1;
    /**
     * Remember which ringtone action, and for which list position, waits on a permission or
     * settings result; -1 means none, and every exit path of the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so each new message replaces the one showing instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * ARGB defaults, white at alpha 0xdf; applyToolbarColors overwrites them from the toolbar
     * theme or swatch.
     */
    private int textColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;
    
    /**
     * Non-null exactly while registered: each is created and registered in onStart and
     * unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    
	/**
	 * Taken from the binder's serviceRef in onServiceConnected; it can be null after that call,
	 * and the code checks for that before each use.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Keeps onStart from issuing a second bind while one is already requested; it stays true until
	 * onStop resets it.
	 */
	private boolean bindPending = false;
	private Playlist playlist;
	/**
	 * Feature switches that gate both the context menu entries and their handlers; as set here
	 * only sharing is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	private TrackInfoLoader cacheSession;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop so no reconciliation runs after the services are unbound.
	 */
	private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Toggled by the blinker on each tick; the time view is shown when the flag was true before
     * the toggle, so visibility alternates.
     */
    private boolean titleVisible = false;
    
    /**
     * Shared by all instances of this activity and consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * fetch callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index requested by the launching intent, read only on first creation; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the audio service. On connect it refreshes the playback widgets, reconciles
     * the playlist the service holds with this one, and starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();
			// When the service is paused on this playlist, the blinking time display is stopped so
			// the time stays steady.
			if (audioService != null && isPlayingThisPlaylist()) {
    			if (audioService.getState() == AudioService.PlaybackState.Paused) {
    				if (blinker != null)
    					blinker.stop();
    			}
			}
	        // If the service holds no tracks it is given this playlist without auto-play. If it
	        // holds the same playlist, this activity adopts the service's instance so both share
	        // one current index and state, and the adapter is pointed at it. Otherwise the service
	        // keeps playing its own playlist.
	        if (playlist != null) {
		        if (audioService != null) {
		            Playlist servicePlaylist = audioService.getPlaylist();
		            if (servicePlaylist == null || servicePlaylist.size() == 0) {
		            	audioService.setPlaylist(playlist);
						audioService.playerType = 3;
		        		audioService.setAutoPlay(false);
		            } else if (playlist.isSameAs(servicePlaylist)) {
		            	playlist = servicePlaylist;
			    		audioService.playerType = 3;
			    		audioService.setAutoPlay(false);
			            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			            if (adapter != null) {
				            adapter.setPlaylist(servicePlaylist);
			            }
		            } 
		            // An explicit track from the launching intent wins over the generic auto-play
		            // of track 0. Both flags are cleared so a later reconnect does not start
		            // playback again.
		            // As in refreshPlaylistAdapter, it starts only when the service has no track, or
		            // is paused on a different playlist.
		            boolean mayPlay = !audioService.hasTrack() || audioService.isPaused() && !isPlayingThisPlaylist();
		            if (autoPlayTrack >= 0) {
		            	if (mayPlay)
	            			playTrack(autoPlayTrack);
	            		autoPlayTrack = -1;
	            		autoPlayPending = false;
		            } else if (autoPlayPending) {
		            	if (mayPlay)
	                    	playTrack(0);
	            		autoPlayPending = false;
		            }
		        }
	        }
		}
		// Only the flag is cleared here, so the next onStart binds again.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service. Once bound, the service is pointed at the shared cache file
	 * and asked to load and delete this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestLoadAndDelete("Radio166108_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing cacheBound lets onStart bind again after the connection drops.
			cacheBound = false;
			cacheSession = null;
		}
	};
    /**
     * Blinks the elapsed-time view; it is started on Playing, Preparing and Stopped broadcasts and
     * stopped on Paused, on connecting while paused, and in onDestroy.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
    		if (currentTimeView != null) {
    			currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
    			titleVisible = !titleVisible;
    		}
		}
	});
    
    /**
     * Polls the service position once a second. It reposts itself only while isPlaying is true, so
     * the loop ends by itself on pause or stop. It posts on the seek bar when there is one,
     * otherwise on the time view, and onStop removes it from both. A position of -1 means none and
     * shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public void run() {
    		if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
	    			if (audioService.isPlaying()) {
					    seekBar.postDelayed(this, 1000);
	    			}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
	    			if (audioService.isPlaying()) {
					    currentTimeView.postDelayed(this, 1000);
	    			}
				}
    		}
    	}
    };
    
    /**
     * Builds share text from the item's tags. Example: title Song, artist Band, no album and year
     * 1999 gives "Song (Band, 1999)"; a remote item then gets a space and its uri appended. With
     * no title the uri alone is used, and the result is always wrapped in the listening_to format,
     * even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
    	String nowPlayingText = "";
    	if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				nowPlayingText = title;
			} else {
				String location = item.uri;
				if (location != null && location.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio166108_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    /**
     * Class names from the activity_000_classes array, used by the base class as the parent
     * candidates.
     */
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent is reachable for the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }
    
    /**
     * Runs a ringtone-type action once external storage write permission is in place. It stores
     * the request so the permission callbacks can finish it. If permission is missing it either
     * shows a rationale first or requests directly. If permission is granted it acts at once.
     */
    private void startRingtoneAction(int requestCode, int position) {
    	pendingRequestCode = requestCode;
    	pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The positive button requests permission with the stored code, so
				// onRequestPermissionsResult picks the ringtone type from it; declining or
				// cancelling drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio166108.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					});
			} else {
				// No rationale needed: the system prompt answers in onRequestPermissionsResult
				// with this code.
				ActivityCompat.requestPermissions(Radio166108.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm types; the pending
			// request is cleared after, since nothing waits on it.
			switch (requestCode) {
			case RC_PERMISSION_SET_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case RC_PERMISSION_SET_NOTIFICATION_SOUND:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RC_PERMISSION_SET_ALARM_SOUND:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
	    	pendingRequestCode = -1;
	    	pendingPosition = -1;
		}
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAge. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
		final Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.action.LOAD", 
				null, this, Radio166108_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", 
				"Radio166108_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }
    
    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, which may be the
     * same object. It then persists the mode by name under PLAYLIST_MODE and toasts only when a
     * message is given, so menu selections pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    	}
    	Playlist servicePlaylist = null;
    	if (audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
    	}
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = mode;
    	}
    	// commit writes synchronously, so the stored mode is current before this method returns.
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
    	}
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }
    
    /**
     * Same pattern as setPlaylistMode for repeat: the service is told through setRepeatMode, the
     * local playlist field is set, and the mode is stored by name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }
    
    /**
     * Returning from the system write-settings screen: if the grant went through and an action
     * waits, it resumes through startRingtoneAction, which checks storage permission next;
     * otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case RC_REQUEST_WRITE_SETTINGS:
    		if (canWriteSettings()) {
    			if (pendingRequestCode != -1 && pendingPosition != -1) {
    				startRingtoneAction(pendingRequestCode, pendingPosition);
    			}
    		} else {
		    	pendingRequestCode = -1;
		    	pendingPosition = -1;
    		}
    		break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	public void onBackPressed() {
    	super.onBackPressed();
	}
    
	/**
	 * Handles the control buttons. Play, pause and stop go to the service as start intents.
	 * Previous and next act on the service only when it plays this playlist. Shuffle and repeat
	 * indicators cycle the modes.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		switch (view.getId()) {
		case R.id.play:
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 when there is no playlist; nothing happens until the service is bound.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();
				intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio166108");
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			// When the service plays another playlist, only the local cursor moves and the list is
			// redrawn to show the new selection, without starting playback.
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Radio166108.this, 
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Radio166108.this, 
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Shuffle toggles between the two modes, with a toast naming the new state.
		case R.id.indicator_shuffle: {
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, 
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		}
		case R.id.indicator_repeat: {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist it counts
			// as OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			break;
		}
		}
	}
	
	/**
	 * Always yields "radio_event".
	 */
	private static String getEventName() {
		String name = "Radio";
		return name.toLowerCase() + "_event";
	}
    
    /**
     * Builds the controls and list, restores saved dialog and refresh state, and records the
     * launch's auto-play request. It then either starts a playlist load through the manager or
     * builds the playlist directly from resources and attaches the adapter.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio166108_activity_title);
		// The controls layout is inflated into the stub and the stub is hidden if inflation gives
		// no view; the buttons are looked up after this, since they only exist once inflated.
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
	        viewStub.setLayoutResource(R.layout.radio_controls);
	        viewStub.setInflatedId(View.NO_ID);
	        View view = viewStub.inflate();
	        if (view == null)
	        	viewStub.setVisibility(View.GONE);
		}
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        if (stopButton == null)
        	stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        	stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the list skip relayout when adapter content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

		boolean restoringTrackInfo = false;
		//Check if state has been restored from previous instance
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play intent extras count only on first creation; after recreation the index is
			// -1, so rotation does not restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Opening from the notification means playback is already under way, so no auto-play of
		// track 0 is queued.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// While the manager is idle, the playlist is loaded from its saved file when expandable.
		// Otherwise it is built now from the track arrays with sequential repeat off, the stored
		// shuffle mode and this class as owner, and shown at once.
		if (!Radio166108_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio166108_track_types, R.array.Radio166108_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A max age of 0 forces a reload. The one-day limit (DateUtils.DAY_IN_MILLIS)
				// is used only when no track info dialog is open or being restored, so a
				// restored dialog sees fresh data.
				long maxAge = 0;
				if (!showingTrackInfo && !restoringTrackInfo) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio166108/radio_playlist_85";
				Playlist.PlaylistExpander withTracks = expander.fromResources(this, 
								R.array.Radio166108_track_files, 
								R.array.Radio166108_track_titles, 
								R.array.Radio166108_track_descriptions, 
								R.array.Radio166108_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getPlaylistMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is busy, so its result arrives by broadcast; flags are recomputed only
			// on a fresh start, since a recreated instance restored them above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio166108_track_types, R.array.Radio166108_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio166108_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, 
				(LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded and the toolbar colors are applied from the theme, -1
        // meaning no swatch yet.
        final WindowManager windowMngr = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowMngr.getDefaultDisplay();
        if (display != null)
        	lastRotation = display.getRotation();
        applyToolbarColors(-1);
	}
	
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is going through a configuration change; onPause clears it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Share is shown as a toolbar action or removed, and refresh is kept only when needRefresh is
	 * set. A spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		MenuItem item = null;
		if (shareAsAction) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, 
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels an info fetch in flight and stops the blinker so no callback or timed tick touches
	 * this instance afterward.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Handles the toolbar menu. Refresh saves the list position and starts a new expansion. Share
	 * builds text from what is playing. Stop goes to the service. The shuffle and repeat entries
	 * set modes without toasts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh: {
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
         	Analytics.logEvent("Radio", "Refresh", "Radio166108");
			handled = true;
			break;
		}
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share: {
			String text = "";
			// Share prefers the service's now-playing text while it is active, skipping the
			// no_track placeholder, and appends the uri for remote items; otherwise it describes
			// the local current item, and with neither the app name is used.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The list position and playback snapshot are written on every pause so restoreScrollPosition
	 * has a current value.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}
    
	/**
	 * Fills the track info dialog from the stored fields, or starts the info fetch for the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				// The title falls back to the track_has_no_title string when empty.
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
						trackInfoTitle : getString(R.string.track_has_no_title));

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				final View descHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null)
						descHeading.setVisibility(View.VISIBLE);
					if (descLine != null)
						descLine.setVisibility(View.VISIBLE);
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
			            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
						    // Scrolling is posted so it runs after the dialog has laid out its
						    // text; run at once, the view would have no height to scroll.
						    scrollView.post(new Runnable() {
						            @Override
						            public void run() {
						                scrollView.scrollTo(0, trackInfoScrollY);
						            }
						    });
						}
					}
				} else {
					if (descHeading != null)
						descHeading.setVisibility(View.GONE);
					if (descLine != null)
						descLine.setVisibility(View.GONE);
					if (descText != null)
						descText.setVisibility(View.GONE);
				}
			}
			break;
		// Starts the fetch for pendingItem. Live streams use StreamInfoTask unless the location is
		// the last failed one, which shows the dialog at once with empty info. Assets are read
		// through a file descriptor, and other items go to RemoteInfoTask.
		case DIALOG_PROGRESS: {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						pendingItem = item;
						TrackInfoTask.Listener callback = 
							new TrackInfoTask.Listener() {
								@Override
								public void onResult(TrackInfo2 info) {
									if (info != null) {
										showTrackInfo(item, info);
										return;
									}
									// The failed location is kept as the last bad value so the
									// next request for the same location can skip the fetch.
									final String html = item.uri;
							        if (html != null && html.length() > 0) {
										lastBadHtml = html;
							        }
									infoTask = null;
									pendingItem = null;
									// The dialog removal and toast are posted to the main-thread
									// handler, since onResult may be called off that thread.
									if (handler != null)
										handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_PROGRESS);
											showToast(item.uri);
										}
									});
								}
						};
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// Non-live failures are not recorded as last bad, so the same file is fetched
					// again on the next request.
					pendingItem = item;
					TrackInfoTask.Listener callback = 
						new TrackInfoTask.Listener() {
						@Override
						public void onResult(TrackInfo2 info) {
							if (info != null) {
								showTrackInfo(item, info);
								return;
							}
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_PROGRESS);
									showToast(item.uri);
								}
							});
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String uri = item.uri;
							// Asset paths are relative to the playlist folder; folder radio and
							// uri a.mp3 open radio/a.mp3.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							final AssetFileDescriptor aFD = 
									getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[] { aFD });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										showToast(item.uri);
									}
								});
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS);
						Toast.makeText(Radio166108.this, 
								R.string.error_unable_to_get_track_info, 
								Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
		}
	}
	
    /**
     * Only the first result is read, since each request asks for the one storage permission. The
     * pending request is cleared on every path, including codes handed to the base class.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case RC_PERMISSION_SET_RINGTONE: {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case RC_PERMISSION_SET_NOTIFICATION_SOUND: {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case RC_PERMISSION_SET_ALARM_SOUND: {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }
    	pendingRequestCode = -1;
    	pendingPosition = -1;
    }

    /**
     * On return to an expandable playlist, it resynchronises with the manager: an expanded status
     * triggers a new expansion, and a saved status reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
	        PlaylistStatus status = Radio166108_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	        	loadPlaylist(DateUtils.DAY_IN_MILLIS);
	        }
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    /**
     * Writes the state read back in onCreate. The scroll offset is written only while the info
     * dialog shows; otherwise onCreate reads its default 0.
     */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AudioItem item = pendingItem;
		if (item != null)
			savedInstanceState.putParcelable("GettingTrackInfo", item);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
		        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	

    /**
     * Reads the player type, binds the audio and cache services if not already bound, and
     * registers the three local receivers.
     */
    @Override
	public void onStart() {
        super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);

      // The service is started with the START action and player type 3, and BIND_AUTO_CREATE
      // creates it if needed.
      if (!serviceBound && !bindPending) {
    		bindPending = true;
        Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound)
        bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      // Each receiver is registered only when its field is null, so repeated onStart calls never
      // register a second copy.
      if (audioReceiver == null) {
    	  	final IntentFilter stateFilter = new IntentFilter(
  	    		  "com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
    	  	stateFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
    	  	stateFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
    	  	stateFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
    	  	stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null) {
	    	    broadcastManager.registerReceiver(audioReceiver, stateFilter);
        	}
      }
      if (ringtoneReceiver == null) {
    	  	final IntentFilter stateFilter = new IntentFilter(
  	    		  "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
  			stateFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
    	  	stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null) {
	    	    broadcastManager.registerReceiver(ringtoneReceiver, stateFilter);
        	}
      }
      if (playlistReceiver == null) {
  	  	final IntentFilter stateFilter = new IntentFilter(
  			"com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.PLAYLIST_LOADED");
  	  	stateFilter.addAction("com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
  	  	stateFilter.addAction("com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.PLAYLIST_SAVED");
  	  	stateFilter.addAction("com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
  	  	stateFilter.addAction("com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.ERROR");
  	  	stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
          playlistReceiver = new PlaylistManagerReceiver();
      	if (playlistReceiver != null) {
	  	    broadcastManager.registerReceiver(playlistReceiver, stateFilter);
      	}
      }
      
      // syncPlaybackUi does nothing while audioService is null; onServiceConnected calls it again
      // once the bind completes.
      syncPlaybackUi();
    }
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels cache reconciliation, unbinds both services and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && 
			!Radio166108_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
        if (serviceBound) {
        	unbindService(audioConnection);
        	serviceBound = false;
        	bindPending = false;
        }
        if (cacheBound) {
        	unbindService(cacheConnection);
        	cacheBound = false;
        }
        if (audioReceiver != null) {
    	  	broadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
    	  	broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
    	  	broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        // The progress updater may be posted on either view, so it is removed from both.
        if (currentTimeView != null)
        	currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
        	seekBar.removeCallbacks(progressUpdater);
        // Dropping the cached title view and seek bar makes later calls look them up again, and
        // makes syncPlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
	}
	
	/**
	 * An opaque color of -1 means none, so the controls background is kept; applyToolbarColors
	 * then uses the tinted color or, when it is -1 as well, the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int opaqueColor, int tintedColor) {
		if (opaqueColor != -1) {
			toolbarColor = opaqueColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(tintedColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
    	if (position < 0)
    		return;
    	
    	playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio166108");
    }

	/**
	 * Builds the per-track menu. The group id encodes the action and the item id carries the
	 * position, which onContextItemSelected reads back. Entries appear only for valid positions
	 * and enabled features.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs a telephony radio, as well as the feature switch.
		if (ringtoneEnabled && hasPhoneRadio()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
		// The offline cache's items, for a file that can be downloaded
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			if (cacheService != null && cacheService.isCached(item.uri)) {
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
			} else {
				menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
			}
		}
	}
    
	/**
	 * Dispatches per-track actions by group id. Groups 1 to 3 need the write-settings grant, which
	 * is requested first when missing. Group 6 shows the progress dialog whose preparation starts
	 * the info fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		// Group ids encode the action and item ids encode the list position. Groups 1–4 and 6
		// match the items added in onCreateItemContextMenu.
		switch (item.getGroupId()) {
		case 1:
        	if (ringtoneEnabled) {
	        	if (canWriteSettings()) {
	        		startRingtoneAction(RC_PERMISSION_SET_RINGTONE, position);
	        	} else {
	    			requestWriteSettingsPermission(RC_PERMISSION_SET_RINGTONE, position);
	        	}
        	}
			break;
		case 2:
        	if (notificationEnabled) {
	        	if (canWriteSettings()) {
	        		startRingtoneAction(RC_PERMISSION_SET_NOTIFICATION_SOUND, position);
	        	} else {
	    			requestWriteSettingsPermission(RC_PERMISSION_SET_NOTIFICATION_SOUND, position);
	        	}
        	}
			break;
		case 3:
        	if (alarmEnabled) {
	        	if (canWriteSettings()) {
	        		startRingtoneAction(RC_PERMISSION_SET_ALARM_SOUND, position);
	        	} else {
	    			requestWriteSettingsPermission(RC_PERMISSION_SET_ALARM_SOUND, position);
	        	}
        	}
			break;
		case 4:
        	if (shareEnabled) {
        		Intent intent = null;
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(position);
        			if (audioItem != null) {
        				String nowPlayingText = buildNowPlayingText(audioItem);
        				if (nowPlayingText.length() == 0) {
        					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
        				}
    					intent = new Intent(Intent.ACTION_SEND);
    					intent.setType("text/plain");
    					intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        			} else {
            			Toast.makeText(this, R.string.error_could_not_get_selected_item, 
            					Toast.LENGTH_LONG).show();
        			}
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, 
        					Toast.LENGTH_LONG).show();
        		}
        		if (intent != null) {
    				startActivity(intent);
        		}
        	}
			break;
		case 6: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingItem = audioItem;
		    		showDialog(DIALOG_PROGRESS);
				}
    		}
			break;
		}
    	// Resets a track's saved progress to 0. If it is the service's current track on this
    	// playlist, playback is stopped first; the list is redrawn only when something changed.
    	case 18: {
    		boolean refresh = false;
    		if (audioService != null && this.playlist != null) {
    			// Reset
    			if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
    				audioService.playerType = 3;
    				audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
    	                String currLoc = playlist.getUri(position);
    	                cacheService.setItemProgress(currLoc, 0);
                    }
                    refresh = true;
    			} else if (cacheService != null) {
	                // Reset the progress
	                String currLoc = playlist.getUri(position);
	                cacheService.setItemProgress(currLoc, 0);
                    refresh = true;
    			}
				if (refresh) {
       				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
       				if (adapter != null)
       					adapter.notifyDataSetChanged();
				}
			}
    		break;
    	}
    	// Deletes the cached file, directly when the cache service is bound, otherwise by a DELETE
    	// intent that starts it.
    	case 19: {
    		if (this.playlist != null) {
    			AudioItem audioItem = playlist.getItem(position);
    			if (audioItem != null) {
    				if (cacheService == null) {
    					Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", 
    							null, getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
    					startService(intent);
    				} else {
    					cacheService.deleteFromCache(audioItem.uri);
    				}
    			}
    		}
    		break;
    	}
    	case 14:
    	case 15:
    		playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
        	Analytics.logEvent("Radio", "Play", "Radio166108");
    		break;
    	// Pause, and stop below, act only when the position is the service's current track on this
    	// same playlist; other positions are ignored.
    	case 16: {
    		if (audioService != null && this.playlist != null && 
    				this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), 
                		null, this, audioService.getClass());
    			startService(intent);
    		}
    		break;
    	}
    	case 17: {
    		if (audioService != null && this.playlist != null && 
    				this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), 
                		null, this, audioService.getClass());
    			startService(intent);
    		}
    		break;
    	}
    	// Downloads the item and plays it when done. Two pending intents are built: one reloads
    	// the saved playlist, and one plays this position with the playlist id and manager prefix.
    	// Each takes a fresh request code from RequestCodes so it does not replace another pending
    	// intent with an equal intent.
    	case 11: {
    		if (this.playlist != null) {
    			AudioItem audioItem = playlist.getItem(position);
    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
    				// Create the PendingIntent directly
    				Intent loadIntent = 
    					Radio166108_PlaylistManager.createLoadIntent(this, "Radio166108_playlist.json");
    				int playRequestCode = RequestCodes.next();
    				int loadRequestCode = RequestCodes.next();
		            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, 
		            	loadIntent, 0);
    				Playlist useList = playlist;
    				String title = audioItem.title;
    				Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
	        		playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            		playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
    				if (useList != null) {
    					playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", useList.playlistId);
    				}
    				playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", 
    						Radio166108_PlaylistManager.getPrefsKeyPrefix());
    				if (title != null && !title.isEmpty()) {
    					playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
    				}
		            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", 
		            	loadPendingIntent);
		            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, 
		            	playIntent, 0);
		            if (playPendingIntent != null) {
                        if (cacheService != null) {
                            // When the cache service is not bound, the same request goes as a
                            // DOWNLOAD intent with AUTOPLAY true and the play pending intent
                            // attached.
                            cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
            				Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", 
            						null, getApplicationContext(), AudioCacheService.class);
            				intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
            				intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
            				intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);
            				startService(intent);
                        }
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio166108");
		            } else {
            			Toast.makeText(this, 
            					R.string.error_unable_to_start_audio_service, 
            					Toast.LENGTH_LONG).show();
		            }
    			}
    		}
    		break;
    	}
    	// Download without auto-play; cancelling in group 13 works only while the cache service is
    	// bound.
    	case 12: {
    		if (this.playlist != null) {
    			AudioItem audioItem = playlist.getItem(position);
    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
    				if (cacheService == null) {
        				Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", 
        						null, getApplicationContext(), AudioCacheService.class);
        				intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
        				intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
            			startService(intent);
    				} else {
    					cacheService.download(audioItem.uri);
    				}
    			}
    		}
    		break;
    	}
    	case 13: {
    		if (this.playlist != null && cacheService != null) {
    			AudioItem audioItem = playlist.getItem(position);
    			if (audioItem != null) {
    				cacheService.cancelDownload(audioItem.uri);
    			}
    		}
    		break;
    	}
    	default: {
			return super.onContextItemSelected(item);
    	}
    	}
		return true;
	}
    
    /**
     * Takes the mode from the local playlist first, then from the service, then defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
    	Playlist.ShuffleMode mode = null;
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			mode = audioService.getShuffleMode();
    		} else {
    			mode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
		return mode;
	}
    
	/**
	 * Scrolls to the index stored by saveListState in the activity's private preferences, or to 0
	 * when none was stored.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. When there is a
     * playlist, the playback state name and current index are stored with it in one commit.
     */
    private void saveListState() {
		if (layoutManager != null) {
			int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemPosition == RecyclerView.NO_POSITION) {
				firstItemPosition = 0;
			}
	        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
	        if (settings != null) {
		        final SharedPreferences.Editor editor = settings.edit();
		        if (editor != null) {
		            editor.putInt("listIndex", firstItemPosition);
		            if (playlist != null) {
		            	editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
		            }
		            editor.commit();
		        }
	        }
		}
    }
    
	/**
	 * Shared preferences file holding the shuffle and repeat modes, separate from the
	 * activity-private file used for list position.
	 */
	private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
	}
    
    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return Settings.System.canWrite(this);
		}
		return true;
    }
    
    /**
     * A missing telephony manager is treated as having a radio; only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = 
	        (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    return (telephonyManager == null || 
	    	telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * Only the three RingtoneManager types are accepted; any other throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int stringId;
    	switch (ringtoneType) {
    	case RingtoneManager.TYPE_ALARM:
    		stringId = R.string.alarm_sound;
    		break;
    	case RingtoneManager.TYPE_RINGTONE:
    		stringId = R.string.ringtone;
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		stringId = R.string.notification_sound;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    	}
    	return getString(stringId);
    }
    
    /**
     * Checks in turn for mounted storage, a playlist, a valid item, a non-live item and, for
     * ringtones, a phone radio, toasting and returning at the first failure. It then asks
     * SetRingtoneService to apply the item with the playlist folder and type.
     */
    private void setRingtone(int position, int ringtoneType) {
    	if (!isExternalStorageMounted()) {
    		Toast.makeText(this, 
    				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
    				Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (playlist == null) {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	AudioItem item = null;
    	if (playlist.isValidIndex(position)) {
    		item = playlist.getItem(position);
    	}
    	if (item == null) {
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (item.type.isLiveStream()) {
    		Toast.makeText(this, 
    				getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
    				Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    		return;
    	}
    	Intent intent = new Intent(this, SetRingtoneService.class);
    	intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
    	intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    	intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    	startService(intent);
    }
    
    /**
     * Asks the user before opening the system write-settings screen for this package; its result
     * returns to onActivityResult under code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
    	pendingRequestCode = requestCode;
    	pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
						startActivityForResult(intent, RC_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			});
    }
    
    /**
     * Both buttons use the same listener, which tells them apart by its which argument; dismissing
     * by back or outside touch calls onCancel.
     */
    private void showConfirmDialog(String message, 
    		final DialogInterface.OnClickListener onYes, 
    		final DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onYes)
			.setNegativeButton(android.R.string.cancel, onYes)
			.setOnCancelListener(onCancel)
			.create().show();
    }
    
    /**
     * Attaches the adapter on first use and later only swaps its playlist, so scroll state is
     * kept. It then restores the saved position and consumes any pending auto-play once both
     * playlist and service exist.
     */
    private void refreshPlaylistAdapter() {
    	if (recyclerView == null)
    		return;
    	
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
					playlist, R.layout.audio_list_row_radio166108));
		} else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }			
		}
		restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
        		if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // The requested track starts only when the service has no track, or when it
                    // is paused on a different playlist.
                    if (!audioService.hasTrack() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (!audioService.hasTrack() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }
    
    // Carries the service's current track and player state over to the given playlist
    // and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
    	if (audioService == null || newPlaylist == null) {
    		return;
    	}
    	Playlist current = audioService.getPlaylist();
    	if (current != null) {
    		// The service's playlist is kept only when it differs from this one but is the same as
    		// the new one. In that case the service's current track is located in the new
    		// playlist: by the service playlist's index if it still names the playing item, else
    		// by item, else by uri. The index is applied only if valid.
    		Playlist.prepare();
    		if (!current.matches(playlist)) {
    			if (!current.isSameAs(newPlaylist)) {
    				return;
    			}
    			int index = current.getCurrentIndex();
    			if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
    				AudioItem currentItem = audioService.getCurrentItem();
    				if (currentItem != null) {
    					index = newPlaylist.indexOf(currentItem);
    					if (index == -1) {
    						index = newPlaylist.indexOfUri(currentItem.uri);
    					}
    				} else {
    					index = -1;
    				}
    			}
    			if (newPlaylist.isValidIndex(index)) {
    				newPlaylist.setCurrentIndex(index);
    			}
    		}
    		// The playback state is copied whenever the service holds a playlist, even when the
    		// index step was skipped.
    		newPlaylist.playbackState = audioService.getState();
    	}
    	audioService.setPlaylist(newPlaylist);
    	audioService.playerType = 3;
    }
    
	/**
	 * Refreshes the title, time and buttons from the service, but only while it plays this
	 * playlist. The title is fetched only when no title view is cached, which playTrack and onStop
	 * arrange by clearing it.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
	        	if (audioService.isPlaying()) {
	        		if (currentTimeView != null) {
		                // Removing before posting keeps a single updater copy pending however
		                // often this runs.
		                currentTimeView.removeCallbacks(progressUpdater);
		                currentTimeView.postDelayed(progressUpdater, 1000);
	        		}
	    		}
			} else {
				setCurrentTime("0:00");
			}
            updatePlayPauseButtons(audioService.isPlaying());
		}
	}
    
    /**
     * Sets the text color from the swatch, or from the toolbar theme's primary color when given
     * -1. It derives the accent from the theme's secondary color, falling back to the text color,
     * then tints the three control icons and the title and time text.
     */
    private void applyToolbarColors(int tintedColor) {
        if (tintedColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
    		this.textColor = tintedColor;
        }
		this.accentTextColor = this.textColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.accentTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}
		ImageView thumb = (ImageView) findViewById(R.id.play);
		if (thumb != null)
			thumb.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		thumb = (ImageView) findViewById(R.id.pause);
		if (thumb != null)
			thumb.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(this.textColor);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(this.textColor);
		thumb = (ImageView) findViewById(R.id.stop);
		if (thumb != null)
			thumb.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}
    
	/**
	 * The info view is inflated each time the dialog is created; removeDialog for the progress
	 * dialog forces it to be built fresh on the next show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
	    case DIALOG_TRACK_INFO:
	        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
	    		.setTitle(R.string.track_info_dialog_title)
	    		.setView(trackInfoView)
	    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				showingTrackInfo = false;
	    			}
	    		})
	    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				showingTrackInfo = false;
	    			}
	    		})
	    		.create();
	    case DIALOG_PROGRESS: {
	    	final ProgressDialog dialog = new ProgressDialog(this);
	        dialog.setMessage(getString(R.string.getting_track_info));
	        dialog.setIndeterminate(true);
	        // Cancelling the progress dialog cancels a running fetch and clears its item; without
	        // a running task the cancel does nothing further.
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
				         infoTask.cancel(true);
				         infoTask = null;
				         pendingItem = null;
						 removeDialog(DIALOG_PROGRESS);
					}
				}
	        });
	        return dialog;
	    }
	    }
	    
		return super.onCreateDialog(id);
	}
    
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && 
        	playlist.isSameAs(audioService.getPlaylist());
	}
    
	/**
	 * Moves the local cursor, then, when the adapter has an item there and the service is known,
	 * hands the playlist over and starts playing that index. It binds with the same intent if not
	 * yet bound; otherwise it refreshes the widgets at once.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
    		audioService.playerType = 3;
    		audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), 
            		null, this, audioService.getClass());
    		intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
	    		bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}
	
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
	    }
	}
	
	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
	    }
	}
	
	/**
	 * True for a non-null location unlike the last failed one; null gives false, and with
	 * lastBadHtml null any non-null location gives true.
	 */
	private boolean isDifferentFromLastBad(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
    /**
     * Clears fetch state on the calling thread, then fills the dialog fields on the main thread
     * and shows the dialog. Artist, album and year are emptied so their rows stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_PROGRESS);
				String shoutcastInfo = "";
				// Empty info is recognised by reference equality with the value returned by
				// TrackInfo2.empty(), and then only the item title is shown.
				if (info == null || info == TrackInfo2.empty()) {
					trackInfoTitle = item.title;
				} else {
					String lineSep = System.getProperty("line.separator");
					// A non-empty song title is placed under the item title after a blank line; a
					// nonzero status reads as online.
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					int status = info.status != 0 ? R.string.metadata_status_online : 
						R.string.metadata_status_offline;
					shoutcastInfo += getString(status) + lineSep;
					shoutcastInfo += getString(
							R.string.metadata_current_listeners, 
							info.currentListeners, 
							info.uniqueListeners) + lineSep;
					shoutcastInfo += getString(
							R.string.metadata_peak_listeners, 
							info.peakListeners) + lineSep;
					shoutcastInfo += getString(
							R.string.metadata_max_listeners, 
							info.maxListeners) + lineSep;
					shoutcastInfo += getString(
							R.string.metadata_bitrate, 
							info.bitrate);
				}
				trackInfoShoutcast = shoutcastInfo;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
	    		showDialog(DIALOG_TRACK_INFO);
	    		isDifferentFromLastBad(item.uri);
			}
		});
    }
	
	/**
	 * Empty or null messages are skipped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
	        if (toast == null)
	        	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        if (toast != null) {
		        toast.setText(message);
		        toast.show();
	        }
		}
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only while playing this playlist, and play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
    	if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
    	if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
            if (showPause) {
            	pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
	}
	
	/**
	 * Puts a playlist built from the expander's settings into the manager's static slot, then asks
	 * the manager to expand it from the track resource arrays and save the result. The outcome
	 * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner shows meanwhile.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Radio166108_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio166108/radio_playlist_85";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio166108_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Radio166108_track_files);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Radio166108_track_titles);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Radio166108_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Radio166108_track_types);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", 
			"Radio166108_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshSpinner();		
	}
	
	/**
	 * The intent carries only the file name, so the playlist itself is passed through the
	 * manager's static slot before the service starts.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.action.SAVE", 
				null, this, Radio166108_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", 
			"Radio166108_playlist.json");
		Radio166108_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Without a menu item yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		boolean pendingShow = false;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_action_view);
		} else {
			pendingShow = true;
		}
		progressWhenReady = pendingShow;
	}
	
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}
	
    /**
     * Applies service broadcasts to the widgets, ignoring all of them while the service plays a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra(
						"com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws for a null or
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(stateText)) {
				case Playing:
					syncPlaybackUi();
					updatePlayPauseButtons(true);
		        	if (blinker != null && currentTimeView != null) {
		        		blinker.start();
		    			currentTimeView.setVisibility(View.VISIBLE);
		        	}
					break;
				// Preparing shows the new title, the pause button and a reset position before
				// playback begins.
				case Preparing:
				    if (audioService != null) {
				    	setTrackTitle(audioService.getNowPlayingText());
				    }
	        		updatePlayPauseButtons(true);
		        	if (blinker != null && currentTimeView != null) {
		        		blinker.start();
		    			currentTimeView.setVisibility(View.VISIBLE);
		        	}
	    			if (seekBar != null) {
	    				seekBar.setProgress(0);
	    			}
	    			setCurrentTime("0:00");
					break;
				case Paused:
	        		updatePlayPauseButtons(false);
		        	if (blinker != null) {
		        		blinker.stop();
		        	}
					break;
				case Stopped:
					if (seekBar == null) 
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
	    			setCurrentTime("0:00");
	        		updatePlayPauseButtons(false);
		        	if (blinker != null && currentTimeView != null) {
		        		blinker.start();
		    			currentTimeView.setVisibility(View.VISIBLE);
		        	}
		        	// On stop the title is blanked unless it already shows the no_track text.
		        	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	        			setTrackTitle("");
					break;
				default:
					break;
				}
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = 
						intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = 
						intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra(
						"com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped, a real title is replaced by blank
				// unless no_track is already showing.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped) {
			        	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
			        		title = "";
					}
				}
    			setTrackTitle(title);
			} else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    	
    }
    
    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the current one
     * with repeat off and the current shuffle mode. It is synchronised with the service, shown,
     * and handed to the service when allowed. A failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service is updated only if it holds
				// no playlist or the same one as the previous local playlist.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement, so the new playlist keeps the previous playlist's
				// shuffle mode.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio166108_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// The loaded playlist is saved back through the manager right away.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.stop();
					}
				}
			} else if ("com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Radio166108_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The manager saves an expanded playlist itself, so only the spinner is hidden
				// here.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING hides the spinner; the status must name a
					// PlaylistStatus constant or valueOf throws.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
    }

    /**
     * Reconciles the cache service's records for each playlist item in the background, and the
     * activity field must be set before execute. Downloaded records are checked against files on
     * disk. Queued items are downloaded when online. Stale playing or streaming marks are cleared,
     * and the active item gets its current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio166108 activity;
        
		@Override
		protected final Object doInBackground(Object... params) {
        		boolean found = false;
				if (activity.playlist != null && 
					activity.cacheService != null) {
					boolean autoDownload = NetworkState.isOnline();
					if (activity.audioService != null) {
						boolean playing = activity.playlist.isSameAs(
								activity.audioService.getPlaylist());
						AudioItem activeItem = playing ? 
								activity.audioService.getCurrentItem() :
								AudioItem.empty();
		        		int count = activity.playlist.size();
		        		for (int i = 0; i < count; i++) {
		        			// Cancellation is checked before each item, so onStop's cancel takes
		        			// effect within one item.
		        			if (isCancelled()) {
			        			break;
		        			}
		        			AudioItem item = activity.playlist.getItem(i);
		        			if (item != null) {
		        				String location = item.uri;
		        				boolean active = playing && item.isSameAs(activeItem);
			        			if (activity.cacheService.isDownloaded(location)) {
			        				CacheItem cacheItem = activity.cacheService.getCacheItem(location);
				        			// Kept items lose their keep flag when the file is gone.
				        			if (cacheItem.cached) {
				        				boolean fileExists = activity.cacheService != null && 
			        					cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
		        						new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
				        				if (!fileExists) {
				        					activity.cacheService.setItemFlag(location, false);
				        		    		found = true;
				        				}
				        			} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				        				boolean fileExists = activity.cacheService != null && 
			        					cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
		        						new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
				        				if (fileExists) {
				        					activity.cacheService.setItemFlag(location, true);
				        				} else {
				        					activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
				        				}
		    		        			found = true;
				        			}
				        			CacheItem.CacheState state = cacheItem.state;
				        			if (autoDownload && state == CacheItem.CacheState.QUEUED) {
				        				if (item.isDownloadable() && !item.type.isLiveStream()) {
					        				activity.cacheService.download(item.uri);
				        				}
				        			} else {
				        				if (state == CacheItem.CacheState.PLAYING ||
		        							state == CacheItem.CacheState.STREAMING) {
				        					// Items still marked playing or streaming while not
				        					// the service's active item are marked stopped.
				        					if (!playing || !active) {
						        				activity.cacheService.setItemStatus(location, 
					        								CacheItem.CacheState.STOPPED);
		    		        		    		found = true;
				        					}
				        				}
				        			}
			        			}
			        			// The active item is marked streaming or playing by the service's
			        			// streaming flag, or paused; any change sets found so the list is
			        			// redrawn.
			        			if (playing && active) {
				        			if (activity.audioService.isPlaying()) {
				    					activity.cacheService.setItemStatus(location, 
        								activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : 
        									CacheItem.CacheState.PLAYING);
		    		        			found = true;
				        			} else if (activity.audioService.isPaused()) {
				    					activity.cacheService.setItemStatus(location, 
        								CacheItem.CacheState.PAUSED);
		    		        			found = true;
				        			}
		        				}
		        			}
		        		}
					} else {
		        		int count = activity.playlist.size();
		        		for (int i = 0; i < count; i++) {
		        			if (isCancelled()) {
			        			break;
		        			}
		        			AudioItem item = activity.playlist.getItem(i);
		        			if (item != null) {
		        				String location = item.uri;
			        			if (activity.cacheService.isDownloaded(location)) {
			        				CacheItem cacheItem = activity.cacheService.getCacheItem(location);
				        			if (cacheItem.cached) {
				        				boolean fileExists = activity.cacheService != null && 
			        					cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
		        						new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
				        				if (!fileExists) {
				        					activity.cacheService.setItemFlag(location, false);
		    		        			found = true;
				        				}
				        			} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				        				boolean fileExists = activity.cacheService != null && 
			        					cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
		        						new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
				        				if (fileExists) {
				        					activity.cacheService.setItemFlag(location, true);
				        				} else {
				        					activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
				        				}
		    		        			found = true;
				        			}
			        			}
		        			}
		        		}
					}
				} else {
					if (activity.playlist != null) {
						AudioCacheService service = activity.cacheService;
					}
				}
			return found;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean found from doInBackground; the list is redrawn only when a
			// record changed and the task was not cancelled.
			if (!isCancelled() && (Boolean) result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
			 
		}
    }        
}
