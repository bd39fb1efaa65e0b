/*
 * Shows a radio playlist and controls its playback through a bound audio service. The playlist is
 * either built directly from resource arrays or loaded and expanded by a playlist manager service,
 * which reports back through local broadcasts. onStart binds the audio and cache services and
 * registers the receivers, and onStop unbinds and unregisters them, so the service fields are
 * usable only between those calls. Once the player connects, the activity either adopts the
 * service's matching playlist or hands its own over, then runs any pending auto play. Context menu
 * actions, permission prompts and background metadata lookups share pending fields that carry a
 * request from one callback to the next.
 */
package com.mivorio.dev278432.app473381;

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

public class Radio123611 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
	
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, using the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	// Playlist file
	private static final String PLAYLIST_FILENAME = "Radio123611_playlist.json";
	
	// Saved instance state keys
	private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	/**
	 * Stores a parcelable AudioItem, not a flag; its presence when state is restored means a track
	 * info lookup was running, and onCreate then treats the info dialog as showing.
	 */
	private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Written only while the info dialog is showing and its view exists; otherwise the key is
     * absent and the restore reads the default of 0.
     */
    private final static String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
	private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private final static String STATUS_TEXT_KEY = "StatusText";
	private final static String PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_KEY = "NeedRefreshAction";
	private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	
	// Dialog IDs
	private final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills only
	 * these two IDs, and every other ID goes to the superclass.
	 */
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	// Track info
	String trackInfoTitle;
	/**
	 * The text shown in the track info dialog, filled by the lookup listeners or
	 * setStreamTrackInfo and kept in the saved state so a recreated dialog can be refilled; an
	 * empty or null value hides that section.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical offset of the info dialog's scroll view; onSaveInstanceState captures it and each
	 * new lookup result resets it to 0.
	 */
	int trackInfoScrollY;
	
	// App ID
	int appId = -1;

	// Url task
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched. It must be set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose and start
	 * the lookup; it is cleared when a result arrives or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * isNewHtml compares stream URIs against this value, and a matching stream skips the network
	 * lookup and shows empty info. It is kept in the saved state under its own key.
	 */
	volatile String lastBadHtml;
	
	// Track info dialog
	boolean showingTrackInfo;
	/**
	 * Inflated each time DIALOG_TRACK_INFO is created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position, so it stays null until the dialog has been
	 * built once.
	 */
	private View trackInfoView;
	
	// App status
	private boolean playlistExpandable;
	
	// True if we are playing from the start
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none. It takes priority over autoPlayPending, which plays track 0. Whichever of
	 * onServiceConnected and refreshList first has both a playlist and a service consumes it.
	 */
	private int autoPlayTrack = -1;

	// Instance tracking
	private boolean retainingInstance;
	
	// Refresh stuff
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
	 * the spinner once the refresh item is found. Both flags are kept in the saved state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
	 * playlist is expandable.
	 */
	private boolean needRefresh;

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it, and
	 * onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	// Async tasks
	private CacheSyncTask syncTask;

	// View controls
	private Playlist playlist;
	
	// "RecyclerView" specific fields
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Playback info
	private PlayerType playerType = PlayerType.STREAM;
	
	// Toast
	private Toast toast = null;

	// Music controls
	private int toolbarColor;
	/**
	 * Tint for the playback controls; applyTheme replaces it with the toolbar theme's primary
	 * color when that theme resolves, or with the title color the swatch callback passes in.
	 */
	private int controlColor = -536870913;
	private int controlColorDark = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private String statusText;
	
	// Audio service support
	private android.content.ServiceConnection playerConnection;
	private AudioService audioService;
	/**
	 * bindPending keeps onStart from issuing a second bindService while a connection is still
	 * outstanding; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	
	// Audio cache support
	private android.content.ServiceConnection cacheConnection;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioHolder audioHolder;
	
	// Permissions
	private int pendingRequestCode = -1;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and the track waiting on a settings or
	 * storage permission result, used as request codes as well; -1 means none, and both are reset
	 * after every outcome.
	 */
	private int pendingTrackIndex = -1;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * These flags decide which context menu entries are added. With the values assigned here,
	 * ringtone, notification and alarm are never offered and sharing is.
	 */
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	// Blinking time display
	private BlinkController blinkTimer;
	/**
	 * Flipped on each blink tick; the time view is set visible when the flag was true before the
	 * flip, and invisible otherwise.
	 */
	private boolean blinkOn = false;
	
	// Runnable for updating progress bar
	private final android.os.Handler handler = new android.os.Handler();
	private Runnable progressUpdater;

	// Display rotation
	private int rotation = -1;

	private static boolean initialized = true;

	/**
	 * Constructor.
	 */
	public Radio123611()
	{
		appId = -1;
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;

		// Initialize
		autoPlayTrack = -1;
		controlColor = -536870913;
		controlColorDark = -536870913;

		serviceBound = false;
		bindPending = false;

		// Install flags
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = true;
		shareVisible = true;
		
		blinkOn = false;

		// Display fields
		rotation = -1;

		// Reads the service position and writes it to the seek bar when one is held and to the
		// time text. While the service keeps playing it re-posts itself one second later on
		// whichever view it used, and it stops re-posting once playback ends. A position of -1 is
		// shown as "0:00".
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				// With no service the updater simply ends; updateNowPlaying posts it again after a
				// later connection.
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						}
						else {
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
					else {
						int position = audioService.getPosition();
						if (position != -1) {
							setCurrentTime(TimeFormatter.format(position));
						}
						else {
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};


		// Handles the player binding: it stores the service, refreshes the display, syncs the
		// playlist with the service and runs any auto play that was waiting for the connection.
		playerConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected( ComponentName componentName, IBinder binder )
			{
				// The binder is expected to be a ServiceBinder holding a reference to the service;
				// that reference may yield null, which the later checks allow for.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceBound = true;
				updateNowPlaying();
				// Pause broadcasts sent while unbound are missed, so blinking is restarted here
				// when the service is found paused on this playlist.
				if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
					// Blink the time while paused
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}

				// If the service already holds a non-empty copy of the same playlist, that
				// instance is adopted so the current index and state match the service. A
				// different non-empty playlist on the service is left in place, and an empty or
				// missing one is replaced by this activity's playlist.
				if ((playlist != null) && (audioService != null)) {
					// Get playlist
					Playlist service = audioService.getPlaylist();

					// Check for existing playlist
					if ((service != null) && (service.size() != 0)) {
						// Check for same playlist
						if (playlist.isSameAs(service)) {
							// Just take service playlist
							playlist = service;
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							
							// recyclerView is assigned in onCreate, which runs before onStart
							// binds the service, so it exists here.
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist( service );
							}
						}
					}
					else {
						// Set playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
					}

					// Play track? As in refreshList: only when stopped, or paused on another playlist
					boolean canPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
					// An explicit track wins over the track-0 auto play. Both requests are cleared
					// even when canPlay is false, so each is tried once. For example, an intent
					// carrying AutoPlayTrack 4 with the service stopped plays track 4 and returns
					// before the track-0 branch.
					if ( autoPlayTrack >= 0 ) {
						if ( canPlay ) {
							playTrack( autoPlayTrack );
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
						return;
					}
					if (autoPlayPending) {
						if ( canPlay ) {
							playTrack( 0 );
						}
						autoPlayPending = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected( ComponentName name )
			{
				serviceBound = false;
			}
		};

		// On connect the shared cache file is selected first, then the activity's own cache file
		// is passed for loading; both calls repeat on every connection.
		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected( ComponentName name, IBinder binder )
			{
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;

				// Load cache
				audioCacheService.switchToFile( "audio_cache.dat" );
				audioCacheService.requestLoadAndDelete( "Radio123611_cache.dat" );
			}

			@Override
			public void onServiceDisconnected( ComponentName name )
			{
				// The cached holder belongs to the lost connection and is dropped with it.
				cacheBound = false;
				audioHolder = null;
			}
		};
		
		// Runs on each blink tick and toggles the time text; it does nothing until currentTimeView
		// has been looked up.
		blinkTimer = new BlinkController(new Runnable() {
			@Override
			public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

                    blinkOn = !blinkOn;
                }
			}
		});
		
	}
	
	/**
	 * Called when a track is clicked.
	 */
	@Override
	public void onItemClick( int pos ) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if ( pos < 0 ) { return; }

		playTrack(pos);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent( "Radio", "Play", "Radio123611" );
	}

	/**
	 * Called when an item is clicked.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int pos ) {
		// Each entry's group ID names the action and its item ID is the row position, which
		// onContextItemSelected reads back as the track index. For example, long-pressing row 3 on
		// a downloadable file that is not cached adds group 12 with ID 3, which starts a download
		// of item 3.
		if ( playlist != null ) {
			if (playlist.isValidIndex(pos)) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add( 6, pos, Menu.NONE, R.string.audio_context_menu_track_info );
				}
				else {
					// A row with no item still gets the permitted entries, only without a track
					// info entry and a track title header.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
		    	// hasTelephony also reports true when no TelephonyManager is available, so the
		    	// ringtone entry is hidden only on devices that report no phone type.
		    	if (ringtoneAllowed && hasTelephony()) {
		    		menu.add( 1, pos, Menu.NONE, R.string.audio_context_menu_ringtone );
		    	}
		    	if (notificationAllowed) {
		    		menu.add( 2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound );
		    	}
		    	if (alarmAllowed) {
		    		menu.add( 3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound );
		    	}
		    	if (shareAllowed) {
		    		menu.add( 4, pos, Menu.NONE, R.string.audio_context_menu_share );
		    	}
		    	// Live streams and items that cannot be downloaded get neither entry; otherwise
		    	// the cache state picks between delete and download.
		    	if ( (item != null) && item.isDownloadable() && !item.type.isLiveStream() ) {
		    		if ( (audioCacheService != null) && audioCacheService.isCached( item.uri ) ) {
		    			menu.add( 19, pos, Menu.NONE, R.string.audio_context_menu_delete_from_cache );
		    		}
		    		else {
		    			menu.add( 12, pos, Menu.NONE, R.string.audio_context_menu_download );
		    		}
		    	}
			}
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Request code 50 is the system write-settings screen opened by requestWriteSettings. On
		// return the permission is checked again and the remembered sound type and track are
		// retried, or both are cleared if it is still denied.
		if ( requestCode == 50 ) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestSetAudio(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		// Every result, including code 50, is passed on to the superclass as well.
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	/**
	 * Intercepts the Back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles button click events.
	 */
	@Override
	public void onClick( View v )
	{
		if ( v == null ) { return; }

		int id = v.getId();

		// Play hands the playlist to the service again and starts it with the play action and the
		// playlist's current index, or 0 when there is no playlist.
		if ( id == R.id.play ) {
			if (audioService != null) {
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;

				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra( "com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index );
				intent.putExtra( "com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3 );
				startService( intent );

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent( "Radio", "Play", "Radio123611" );
			}
		}
		else if ( id == R.id.pause ) {
			if (audioService != null) {
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
			}
		}
		else if ( id == R.id.stop ) {
			if (audioService != null) {
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			}
		}
		else if ( id == R.id.prev ) {
			// When the service is playing this playlist, previous and next go to the service;
			// otherwise only the local cursor moves and the list is redrawn so the highlighted row
			// changes without starting playback.
			if (isPlayingThisPlaylist()) {
				startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if ( id == R.id.next ) {
			if (isPlayingThisPlaylist()) {
				startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
			}
			else if (playlist != null) {
				playlist.advance( Playlist.AdvanceMode.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two modes and shows a toast for each. Repeat cycles OFF,
			// ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode is read as OFF, so
			// the first tap selects ONE_TRACK.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch ( mode ) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}

	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID is the track index set in onCreateItemContextMenu; -1 and unknown groups are
		// passed to the superclass, and every handled group returns true.
		int id = item.getItemId();
		if ( id != -1 ) {
			switch (item.getGroupId()) {
				case 1:
			    	// Ringtone
			    	if (ringtoneAllowed) {
				    	// Sound changes need the write-settings permission first; when it is
				    	// missing, requestWriteSettings remembers the request and onActivityResult
				    	// resumes it.
				    	if (canWriteSettings()) {
							requestSetAudio( 1, id );
				    	}
				    	else {
				    		requestWriteSettings( 1, id );
				    	}
			    	}
			    	break;
			    case 2:
			    	// Notification
			    	if (notificationAllowed) {
				    	if (canWriteSettings()) {
							requestSetAudio( 2, id );
				    	}
				    	else {
				    		requestWriteSettings( 2, id );
				    	}
			    	}
			    	break;
			    case 3:
			    	// Alarm
			    	if (alarmAllowed) {
				    	if (canWriteSettings()) {
							requestSetAudio( 3, id );
				    	}
				    	else {
				    		requestWriteSettings( 3, id );
				    	}
			    	}
			    	break;
			    case 4:
			    	// Share
			    	if (shareAllowed) {
				    	// The share text comes from buildNowPlayingText, with the app name as a
				    	// fallback; a missing playlist or item shows an error toast instead and no
				    	// chooser is started.
				    	Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
								}

								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
			    	}
			    	break;
			    case 6:
			    	// Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Setting pendingItem first matters: showDialog runs onPrepareDialog,
							// which reads it to start the lookup.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
			    	break;
				case 11:
					// Cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if ( (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
							// Builds a chain of requests so playback can start after the download
							// even if this activity is gone. The play intent carries the track
							// index, player type, playlist ID, manager prefix and title, and it
							// nests a pending request that reloads the saved playlist file.
							PendingIntent autoPlay = null;
							// Each pending request gets its own code from RequestCodes.next(), so
							// the play and load requests stay separate instead of replacing each
							// other.
							int afterDownloadRequestCode = RequestCodes.next();
							Playlist lastPlaylist = playlist;
							String title = audioItem.title;
							Intent afterDownloadIntent = new Intent( "com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class );
							afterDownloadIntent.putExtra( "com.mivorio.dev278432.app473381.extra.TRACK_INDEX", id );
							afterDownloadIntent.putExtra( "com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3 );
							if ( lastPlaylist != null ) { afterDownloadIntent.putExtra( "com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", lastPlaylist.playlistId ); }
							afterDownloadIntent.putExtra( "com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio123611_PlaylistManager.getPackagePrefix() );
							if ( (title != null) && !title.isEmpty() ) {
								afterDownloadIntent.putExtra( "com.mivorio.dev278432.app473381.extra.TITLE", title );
							}
							Intent loadIntent = Radio123611_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME );
							PendingIntent loadPlaylist = PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 );
							afterDownloadIntent.putExtra( "com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadPlaylist );
							autoPlay = PendingIntent.getService( this, afterDownloadRequestCode, afterDownloadIntent, 0 );
							// The bound cache service is called directly when connected; otherwise
							// the same download, with auto play, is started through a service
							// intent.
							if ( autoPlay != null ) {
								// Check if Service is bound
								if ( audioCacheService != null ) {
									audioCacheService.startDownload( audioItem.uri, false, true, autoPlay );
								}
								else {
									Intent intent = new Intent( "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									intent.putExtra( "com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri );
									intent.putExtra( "com.mivorio.dev278432.app473381.extra.AUTOPLAY", true );
									intent.putExtra( "com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoPlay );

									// Start download service
									startService( intent );
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent( "Radio", "Play", "Radio123611" );
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if ( (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
							// Same pattern as the cached case but without auto play: a direct call
							// when bound, or a DOWNLOAD intent with AUTOPLAY false.
							if (audioCacheService != null) {
								// Check if Service is bound
								audioCacheService.download( audioItem.uri );
							}
							else {
								Intent intent = new Intent( "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri );
								intent.putExtra( "com.mivorio.dev278432.app473381.extra.AUTOPLAY", false );

								// Start download service
								startService( intent );
							}
						}
					}
					break;
				case 13:
					// Cancel download
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null){
							audioCacheService.cancelDownload( audioItem.uri );
						}
					}
					break;
				// Case 14 falls through to case 15, so both groups play the selected track.
				case 14:
					// Autoplay
				case 15:
					// Play
					playTrack(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent( "Radio", "Play", "Radio123611" );
					break;
				case 16:
					// Pause
					if ((audioService != null) && (playlist != null)) {
						// Pause and stop act only when the service holds the same playlist and the
						// selected row is its current track; other rows are ignored.
						boolean playing = false;
						Playlist service = audioService.getPlaylist();
						if (playlist.isSameAs(service) && playlist.isCurrentIndex(id)) {
							playing = true;
						}
						if (playing){
							audioService.playerType = 3;
							audioService.setAutoPlay( false );

							Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
							startService( intent );
						}
					}
					break;
				case 17:
					// Stop
					if ((audioService != null) && (playlist != null)) {
						boolean playing = false;
						Playlist service = audioService.getPlaylist();
						if (playlist.isSameAs(service) && playlist.isCurrentIndex(id)) {
							playing = true;
						}
						if (playing){
							audioService.playerType = 3;
							audioService.setAutoPlay( false );

							Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
							startService( intent );
						}
					}
					break;
				case 18:
					// Clear cache
					if ((audioService != null) && (playlist != null)) {
						// Resets the item's cache progress to 0, stopping playback first when the
						// row is the service's current track; without a cache service only that
						// stop happens and the list is not redrawn.
						boolean changed = false;
						boolean playing = false;

						Playlist service = audioService.getPlaylist();
						if ( playlist.isSameAs( service ) && playlist.isCurrentIndex( id ) ) {
							playing = true;
						}
						if ( playing ) {
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							audioService.stopPlayback();

							if ( audioCacheService != null ) {
								audioCacheService.setItemProgress( playlist.getUri( id ), 0 );
							}
							changed = true;
						}
						else {
							if ( audioCacheService != null ) {
								audioCacheService.setItemProgress(playlist.getUri( id ), 0);
								changed = true;
							}
						}

						if ( changed ) {
							RecyclerView.Adapter adapter =  recyclerView.getAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Remove cache item
					if (playlist != null) {
						// Deletes through the bound cache service when it is connected, or
						// otherwise through a DELETE intent carrying the item's URI.
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null){
							if (audioCacheService != null) {
								audioCacheService.deleteFromCache( audioItem.uri );
							}
							else {
								Intent intent = new Intent( "com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri );

								startService( intent );
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected( item );
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called on creation.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// The steps run in order: inflate the controls, wire up the buttons and list, restore
		// saved state, read the launch extras, decide how the playlist is obtained, then load ads,
		// save the rotation and apply the theme.
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		
		setToolbarTitle( R.string.Radio123611_activity_title );
		
		// Music controls
		android.view.ViewStub controlsStub = (android.view.ViewStub) findViewById( R.id.music_controls );
		if ( controlsStub != null ) {
			// The controls layout replaces the stub; NO_ID keeps the inflated root's own layout ID
			// instead of assigning a new one.
			controlsStub.setLayoutResource( R.layout.radio_controls );
			controlsStub.setInflatedId( View.NO_ID );
			
			if ( controlsStub.inflate() == null ) {
				// Hide ViewStub if nothing was inflated
				controlsStub.setVisibility( android.view.View.GONE );
		    }
		}
		
		// Buttons are looked up only if not already held, and each sends its clicks to onClick.
		if ( playButton == null ) { playButton = (ImageButton) findViewById( R.id.play ); }
		if ( playButton != null ) { playButton.setOnClickListener( this ); }
		if ( pauseButton == null ) { pauseButton = (ImageButton) findViewById( R.id.pause ); }
		if ( pauseButton != null ) { pauseButton.setOnClickListener( this ); }
		if ( stopButton == null ) { stopButton = (ImageButton) findViewById( R.id.stop ); }
		if ( stopButton != null ) { stopButton.setOnClickListener( this ); }

		// Views...
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that item changes do not change its own size, so
		// refreshing the playlist skips a relayout of the list.
		recyclerView.setHasFixedSize(true);
	   	layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

		// Init app ID
		if ( appId == -1 ) { appId = AppInfo.getAppNameId( this ); }
		
		// Check if need to refresh
		boolean prevShowingTrackInfo = false;
		// A track info dialog that was showing, or a lookup that was pending, marks
		// prevShowingTrackInfo, which makes the playlist load below accept a max age of 0.
		if ( savedInstanceState != null ) {
			// Save track info status
			prevShowingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO_KEY );
			showingTrackInfo = prevShowingTrackInfo;
			
			// Get details of last bad7 html check
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			// Check for track info check
			pendingItem = (AudioItem) savedInstanceState.getParcelable( GETTING_TRACK_INFO_KEY );
			if ( pendingItem != null ) {
				prevShowingTrackInfo = true;
			}
			
			// Restore track info
			trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE_KEY );
			trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM_KEY );
			trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST_KEY );
			trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR_KEY );
			trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST_KEY );
			trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION_KEY );
			trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLLY_KEY, 0 );
			
			statusText = savedInstanceState.getString( STATUS_TEXT_KEY );
			// The saved status text is shown again right away, before the service reconnects.
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}

			progressWhenReady = savedInstanceState.getBoolean( PROGRESS_WHEN_READY_KEY );
			needRefresh = savedInstanceState.getBoolean( NEED_REFRESH_KEY );
			playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE_KEY );
		}
		
		// Get intent bundle
		boolean fromNotification = false;
		Intent intent = getIntent();
		if ( intent != null ) {
			// Launch extras are read only on a fresh start, so recreating the activity after
			// rotation does not replay the track.
			autoPlayTrack = ( savedInstanceState == null ) ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}

		// Check if need to autoplay on display
		autoPlayPending = ( savedInstanceState == null ) && (fromNotification == false);
		
		// Check for list loading/expanding
		if ( !Radio123611_PlaylistManager.isLoadingOrExpanding( this ) ) {
			// Manager is idle
	    	playlistExpandable = Playlist.isExpandable( this, R.array.Radio123611_track_types, R.array.Radio123611_track_files );
	    	// With the manager idle, an expandable playlist is loaded from the saved file with a
	    	// max age of 0 when the info dialog was involved, or DAY_IN_MILLIS (86,400,000 ms)
	    	// otherwise. A non-expandable one is built at once from the resource arrays.
	    	if ( playlistExpandable ) {
	    		// Need to expand, refresh now or before CONTENT activity is viewed
	    		needRefresh = true;
	    	
	    		// Load playlist
	    		loadPlaylist( ( prevShowingTrackInfo || showingTrackInfo ) ? 0L : DateUtils.DAY_IN_MILLIS );
	    	}
	    	else {
 	    		// Get playlist
	    		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
	    		// Built directly from the title, description, file and type arrays, with repeat
	    		// forced off and the current shuffle mode.
	    		expander.name = "Radio123611/radio_playlist_6";
	    		Playlist.PlaylistExpander resources = expander.fromResources( this, R.array.Radio123611_track_files, R.array.Radio123611_track_titles, R.array.Radio123611_track_descriptions, R.array.Radio123611_track_types );
	    		resources.source = Playlist.PlaylistSource.AUTOMATIC;
	    		resources.shuffleMode = getShuffleMode();
	    		resources.repeatMode = Playlist.RepeatMode.OFF;
	    		resources.ownerClassName = getClass().getName();
	    		// refreshList shows the list and also runs auto play if the service has already
	    		// connected.
	    		playlist = resources.build();
	    		
	    		// Display playlist
	    		refreshList();
   	       }
		}
		else {
			// Manager is busy
			if ( savedInstanceState == null ) {
	    		// Flag for refresh when resumed (manually or by syncing)
				needRefresh = Playlist.isExpandable( this, R.array.Radio123611_track_types, R.array.Radio123611_track_files );
	    		// On a recreation the restored refresh flags are kept; only a fresh start works
	    		// them out again while the manager is busy.
	    		playlistExpandable = needRefresh;
			}
			
        	// Check if expanding
        	if ( Radio123611_PlaylistManager.isExpanding( this ) ) {
        		// The spinner is started only when the manager is expanding; if the menu is not
        		// built yet, the start is deferred through progressWhenReady.
        		startRefreshAnimation();
        	}
		}
		
		// Set volume controls...
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// Save display rotation
		Display display = ((android.view.WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		// The display rotation is stored at creation.
		if ( display != null ) {
			rotation = display.getRotation();
		}

		// -1 tells applyTheme to take the control color from the toolbar theme; the swatch
		// callback later passes a real color.
		applyTheme( -1 );
	}
	
	/**
	 * Called to create a dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the two track info dialogs are built here; any other ID is created by the
		// superclass.
		Dialog dialog = null;
		
		switch ( id ) {
			case DIALOG_GETTING_TRACK_INFO:
            	ProgressDialog progressDialog = new ProgressDialog( this );
            	progressDialog.setMessage( getString( R.string.getting_track_info) );
            	progressDialog.setIndeterminate( true );
            	// Cancelling cancels the running lookup, clears the pending item and removes the
            	// dialog, so the next showDialog builds a fresh one.
            	progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel( DialogInterface dialog ) {
						if ( infoTask != null ) {
							infoTask.cancel( true );
							infoTask = null;
						
							pendingItem = null;
			            	Radio123611.this.removeDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
				} );
				dialog = progressDialog;
				break;
			case DIALOG_TRACK_INFO:
				// A new view is inflated each time this dialog is created, replacing the one that
				// onPrepareDialog and onSaveInstanceState read.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
						
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
				    .setTitle( R.string.track_info_dialog_title )
				    .setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick( DialogInterface dialog, int which )
	                    {
	                    	// Clearing the flag on OK or cancel keeps a later state save from
	                    	// reopening the dialog.
	                    	showingTrackInfo = false;
	                    }
		            } )
	                .setOnCancelListener( new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                    	showingTrackInfo = false;
	                    }
					} )
					.create();
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		
		return dialog;
	}

	/**
	 * Called to create menu (if there are any items).
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		// Sharing is shown as an action button only when shareVisible is set. The refresh item is
		// kept and remembered only when needRefresh is set, and a spinner that was requested
		// earlier is started on it now.
		inflater.inflate( R.menu.radio_list_options_menu, menu );
		
		if ( shareVisible ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}
		
		if ( needRefresh ) {
			refreshItem = menu.findItem( R.id.refresh );
			if ( progressWhenReady ) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		// The inflater and true are passed to the superclass along with the menu.
		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	/**
	 * Called when delayed ad load posted (previous ad had failed to load).
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Retries the content ad in the same layout the first load used.
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}
	
	/**
	 * Called on destruction.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any url task
		if (infoTask != null) {
			// Any running lookup is cancelled and the pending item dropped, so no dialog is
			// rebuilt for this instance.
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		// Clear references
		audioService = null;
		// The blink timer is stopped so its runnable no longer toggles the view.
		blinkTimer.stop();
		
		super.onDestroy();
	}
	
	/**
	 * Called on menu option selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch ( item.getItemId() ) {
			case R.id.shuffle_mode_off:
				// The shuffle cases leave handled false, so the item is also passed to the
				// superclass; the repeat cases count as handled only when a playlist exists.
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;
			case R.id.shuffle_mode_on:
            	setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            	handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
			      	setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
			      	setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// The list position is saved before the expand request, so the refreshed list can
				// scroll back to it.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent( "Radio", "Refresh", "Radio123611" );
				handled = true;
				break;
			}
			case R.id.share: {
				String text = "";
				// When the service has a track, its now-playing text is used, followed by a space
				// and the URI for remote items. Otherwise the local current item is used, and the
				// app name is the last fallback.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals( getString( R.string.no_track ) )) {
						text = getString( R.string.listening_to, title );
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.uri;
						}
					}
				}
				else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
					// Build now playing text
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				// An empty text at this point means neither source produced anything.
				if (text.length() == 0) {
					text = getString( R.string.listening_to, AppInfo.getAppName( this, appId ) );
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", text);
				startActivity( shareIntent );

				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Called when no longer the foreground activity.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Save list state
		saveListState();
		// Each pause saves the scroll row and the current track to the activity preferences.
		retainingInstance = false;
	}
	
	/**
	 * Called before displaying a dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog. For the info dialog, each section is shown when its field is
		// non-empty and hidden when it is empty or null; the progress dialog case starts the
		// lookup for pendingItem.
		super.onPrepareDialog(id, dialog);

		switch ( id ) {
			case DIALOG_TRACK_INFO:
				// The view is filled only while the flag says the dialog should show, and only
				// after it has been inflated.
				if ( !showingTrackInfo || (trackInfoView == null) ) {
					break;
				}
				
				// Basic track info
				TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
				// An empty title falls back to the no-title string rather than hiding the row.
				if ( titleText != null ) { 
					titleText.setText( ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) ? trackInfoTitle : getString( R.string.track_has_no_title ) );
				}
				
				// Artist
				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
					if ( artistHeading != null ) {
						artistHeading.setVisibility( View.VISIBLE );
					}
					if ( artistLine != null ) {
						artistLine.setVisibility( View.VISIBLE );
					}
					if ( artistText != null ) {
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( artistHeading != null ) {
						artistHeading.setVisibility( View.GONE );
					}
					if ( artistLine != null ) {
						artistLine.setVisibility( View.GONE );
					}
					if ( artistText != null ) {
						artistText.setVisibility( View.GONE );
					}
				}
				
				// Album
				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
					if ( albumHeading != null ) {
						albumHeading.setVisibility( View.VISIBLE );
					}
					if ( albumLine != null ) {
						albumLine.setVisibility( View.VISIBLE );
					}
					if ( albumText != null ) {
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( albumHeading != null ) {
						albumHeading.setVisibility( View.GONE );
					}
					if ( albumLine != null ) {
						albumLine.setVisibility( View.GONE );
					}
					if ( albumText != null ) {
						albumText.setVisibility( View.GONE );
					}
				}
				
				// Year
				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
					if ( yearHeading != null ) {
						yearHeading.setVisibility( View.VISIBLE );
					}
					if ( yearLine != null ) {
						yearLine.setVisibility( View.VISIBLE );
					}
					if ( yearText != null ) {
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( yearHeading != null ) {
						yearHeading.setVisibility( View.GONE );
					}
					if ( yearLine != null ) {
						yearLine.setVisibility( View.GONE );
					}
					if ( yearText != null ) {
						yearText.setVisibility( View.GONE );
					}
				}
				
				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.VISIBLE );
					}
					if ( shoutcastText != null ) {
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.GONE );
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.GONE );
					}
					if ( shoutcastText != null ) {
						shoutcastText.setVisibility( View.GONE );
					}
				}
				
				// Description
				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if ( descriptionText != null ) {
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the
                            // description, and the saved offset is applied to the measured view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
					}
				}
				else {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.GONE );
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility( View.GONE );
					}
					if ( descriptionText != null ) {
						descriptionText.setVisibility( View.GONE );
					}
				}
				break;
            // Three lookup paths: live streams go to StreamInfoTask, assets to AssetInfoTask with
            // a file descriptor, and other URIs to RemoteInfoTask. A stream whose URI equals
            // lastBadHtml gets empty info without a lookup, and a null pendingItem only dismisses
            // the dialog.
            case DIALOG_GETTING_TRACK_INFO:
            	final AudioItem item = pendingItem;
            	if (item != null) {
            		if (item.type.isLiveStream()) {
            			// Only the Shoutcast streamer supported
            			if ( isNewHtml( item.uri ) ) {
		            		pendingItem = item;
		            		TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								
								@Override
								public void onResult( final TrackInfo2 info ) {
									// The stream listener passes the result to showTrackInfo,
									// which does the UI work on the handler.
									showTrackInfo( item, info );
								}
							};
		            		StreamInfoTask task = new StreamInfoTask( listener );
		            		infoTask = task;
		            		task.execute( item.uri );
            			}
            			else {
            				// No request is made; the dialog shows the item's own title and
            				// description.
            				showTrackInfo(item, TrackInfo2.empty());
            			}
            		}
            		else {
            			pendingItem = item;
            			
            			TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							
    						@Override
    						public void onResult( TrackInfo2 info ) {
						    	// The listener clears the task and pending item first, then posts
						    	// the view updates through the handler, since the result may
						    	// arrive off the main thread.
						    	infoTask = null;
						    	pendingItem = null;
    						    	
    					    	if (handler != null) {
	    							final AudioItem finalItem = item;
	    					    	final TrackInfo2 finalInfo = info;
						    		handler.post( new Runnable() {
						    			@Override
						    			public void run() {
											removeDialog( DIALOG_GETTING_TRACK_INFO );
							    			if ( finalInfo != null ) {
												// The title falls back to the item's title; an empty
												// album, artist or year hides that section, file
												// tracks never show the stream section, and the
												// description comes from the item.
												trackInfoTitle = ( (finalInfo.title != null) && (finalInfo.title.length() > 0) ) ? finalInfo.title : finalItem.title;
												trackInfoAlbum = (finalInfo.album != null) && (finalInfo.album.length() > 0) ? finalInfo.album : "";
												trackInfoArtist = (finalInfo.artist != null) && (finalInfo.artist.length() > 0) ? finalInfo.artist : "";
												trackInfoYear = (finalInfo.year != null) && (finalInfo.year.length() > 0) ? finalInfo.year : "";
												trackInfoShoutcast = "";
												trackInfoDescription = finalItem.description != null ? finalItem.description : "";
												trackInfoScrollY = 0;
								    	
									    	    showingTrackInfo = true;
						    			    	showDialog( DIALOG_TRACK_INFO );        	    	
							    			}
							    			else {
							    				Toast.makeText( Radio123611.this, getString( R.string.error_unable_to_get_track_info ), Toast.LENGTH_LONG).show();
			        	    					removeDialog( DIALOG_GETTING_TRACK_INFO );
							    			}
						    			}
						    		} );
						    	}
    						}
    					};
    			
            			if (item.isAsset()) {
		    				AssetInfoTask task = new AssetInfoTask( listener );
		    				infoTask = task;
		    				
						    try {
						    	String url = item.uri;
						    	// Asset paths are prefixed with the playlist folder when one is
						    	// set; for example, folder "radio" and URI "a.mp3" open
						    	// "radio/a.mp3".
						    	String folder = ( playlist != null ) ? playlist.folder : null;
						    	if ( (folder != null) && !"".equals( folder ) ) {
						    		url = folder + "/" + url;
						    	}
					    		// If the asset cannot be opened, the catch block clears the task,
					    		// removes the progress dialog and shows the missing path.
					    		AssetFileDescriptor afd = getAssets().openFd( url );
					    		task.execute( afd );
							}
						    catch (IOException e) {
								e.printStackTrace();
								
		    					infoTask = null;
		    					pendingItem = null;

		    					if (handler != null) {
		    						handler.post( new Runnable() {
		    							@Override
		    							public void run() {
											removeDialog( DIALOG_GETTING_TRACK_INFO );
		        	    					Toast.makeText(Radio123611.this, getString( R.string.error_asset_not_found, item.uri ), Toast.LENGTH_LONG).show();
		    							}
		    						} );
		    					}
							}
		    			}
		    			else {
		    				// Remote items pass their URI straight to the task.
		    				RemoteInfoTask task = new RemoteInfoTask( listener );
		    				infoTask = task;
		    				task.execute( item.uri );
		    			}
            		}
            	}
            	else {
            		// With no pending item there is nothing to look up, so the progress dialog is
            		// removed on the next pass of the main loop.
            		if (handler != null) {
            			handler.post( new Runnable() {
        	    			@Override
        	    			public void run() {
        	    				// Dismiss dialog
        	    				removeDialog( DIALOG_GETTING_TRACK_INFO );
        	    			}
        	    		} );
            		}
            	}
		}
	}
	
	/**
	 * Called to prepare menu before display.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu( menu );
	}
	
	/**
	 * Called when permissions have been granted/denied.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		// The request codes are the sound types that requestSetAudio passes on. A grant applies
		// the sound to pendingTrackIndex, and a denial or cancel does nothing.
		switch ( requestCode ) {
			case 1:
		        // If request is cancelled, the result arrays are empty.
		        if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
		            setAudioAs( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
		        }
				break;
			case 2:
		        // If request is cancelled, the result arrays are empty.
		        if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
		            setAudioAs( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
		        }
				break;
			case 3:
		        // If request is cancelled, the result arrays are empty.
		        if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
		            setAudioAs( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
		        }
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		
		// Pending values are cleared after every result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }
	
	/**
	 * Called when becoming visible.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists check the manager's status on return: EXPANDED starts a new
		// expansion and SAVED loads the file again with a one-day max age.
		if ( playlistExpandable ) {
           	AdManager.reset();

           	// Check if a refresh was requested
           	PlaylistStatus status = Radio123611_PlaylistManager.readStatus( this );
           	if ( status == PlaylistStatus.EXPANDED ) {
           		expandPlaylist();
           	}
           	else if ( status == PlaylistStatus.SAVED ) {
           		loadPlaylist( DateUtils.DAY_IN_MILLIS );
           	}
		}
	}
	
	/**
	 * Sets state from saved instance.
	 */
	@Override
	protected void onRestoreInstanceState(android.os.Bundle savedState) {
		super.onRestoreInstanceState( savedState );
	}
	
	/**
	 * Called when becoming visible.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Returns our non-configuration instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Note that we're now retaining the instance
		retainingInstance = true;
		
		// The flag is set when the instance is retained across a configuration change; onPause
		// clears it.
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves state to instance bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );

		// Save any URL request
		if ( pendingItem != null ) {
			// Saved only while a lookup is pending, so on restore its presence alone marks the
			// lookup.
			outState.putParcelable( GETTING_TRACK_INFO_KEY, pendingItem );
		}

		// Save last bad HTML check
		outState.putString( "LastBad7Html", lastBadHtml );

		// Save track info status
		outState.putBoolean( SHOWING_TRACK_INFO_KEY, showingTrackInfo );
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the live view here; when the dialog is not
				// showing, no offset is written and restore falls back to 0.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( TRACK_INFO_SCROLLY_KEY, trackInfoScrollY );
			}
		}

		// Save track info
		outState.putString( TRACK_INFO_TITLE_KEY, trackInfoTitle );
		outState.putString( TRACK_INFO_ALBUM_KEY, trackInfoAlbum );
		outState.putString( TRACK_INFO_ARTIST_KEY, trackInfoArtist );
		outState.putString( TRACK_INFO_YEAR_KEY, trackInfoYear );
		outState.putString( TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast );
		outState.putString( TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription );
		
		// Save refresh status
		outState.putBoolean( PROGRESS_WHEN_READY_KEY, progressWhenReady );
		outState.putBoolean( NEED_REFRESH_KEY, needRefresh );
		outState.putBoolean( PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable );
		
		// Save status text
		outState.putString( STATUS_TEXT_KEY, statusText );
	}
	
	/**
	 * Called when becoming visible.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is read on each start, while the bind and play intents always
		// carry type 3.
		playerType = PodcastPreferences.getPlayerType( this );
		
		// New player service...
		if ( !serviceBound && !bindPending ) {
			// BIND_AUTO_CREATE creates the service if it is not running. After the connection,
			// onServiceConnected syncs the playlist and runs any auto play, and the
			// updateNowPlaying call below takes effect only if the service is still held from
			// earlier.
			bindPending = true;
			
			Intent intent = new Intent( "com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3 );
			bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
		}
		// The cache service is bound on each start when not bound; its connection callback loads
		// the cache files.
		if ( !cacheBound ) {
			bindService( new Intent( "com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}
		
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
		// it. The filter covers state, now-playing text, position, track changes and errors.
		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED" );
			
			filter.addAction( "com.mivorio.dev278432.app473381.broadcast.ERROR" );

			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) {
				localBroadcastManager.registerReceiver( audioReceiver, filter );
			}
		}
		
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}
		
		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
            playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				localBroadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}
		
		// Make sure everything is up to date
		updateNowPlaying();
	}
	
	/**
	 * Called when no longer visible.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Check if still loading playlist
		if ( playlistExpandable && !Radio123611_PlaylistManager.isSavingOrExpanding( this ) ) {
			// The playlist is written on stop unless the manager is already saving or expanding
			// it.
			savePlaylist();
		}
		
	    // Cancel task
		if (syncTask != null) {
			// A running cache sync is cancelled, so its loop stops at the next item check.
			syncTask.cancel( true );
			syncTask = null;
		}
		
		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService( playerConnection );
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService( cacheConnection );
			cacheBound = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		
		// The updater may be posted on either the time view or the seek bar, so callbacks are
		// removed from both.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks( progressUpdater );
		}
		if (seekBar != null) {
			seekBar.removeCallbacks( progressUpdater );
		}

		// Clear references
		trackTitleView = null;
		// The views are dropped so they are looked up again after a restart; updateNowPlaying sets
		// the title only when trackTitleView is null.
		seekBar = null;

		// Hide spinner
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		// -1 means no swatch color; the control bar keeps its background, and the title color
		// still goes to applyTheme.
		if ( toolbarColor != -1 ) {
			this.toolbarColor = toolbarColor;

			// Set music controls background color
			LinearLayout ll = (LinearLayout) findViewById( R.id.music_controls );
			if ( ll != null ) {
				ll.setBackgroundColor( this.toolbarColor );
			}
		}

		applyTheme( titleColor );
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Radio123611_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called when pressing Home button in action bar, and also when leaving app.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * Sets the content view.
	 */
	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	/**
	 * Builds the "listening to" text for an item.
	 */
	private String buildNowPlayingText( AudioItem item ) {
		// The title is followed by details in parentheses: artist, album and year joined by ", ".
		// Without an artist it is album and year, or year alone. For example, title "Song", artist
		// "A" and year "1999" give "Song (A, 1999)", while album "B" with year "1999" gives "Song
		// (B, 1999)".
		String text = "";
		if ( item != null ) {
			String title = item.title;
			if ( (title != null) && (title.length() > 0) ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ( hasArtist || hasAlbum || hasYear ) {
					String details = title + " (";
					if ( hasArtist ) {
						details = details + artist;
						if ( hasAlbum ) {
							details = details + ", " + album;
						}
						if ( hasYear ) {
							details = details + ", " + year;
						}
					}
					else if ( !hasAlbum ) {
						if ( hasYear ) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if ( hasYear ) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote items add a space and their URI after the title; an item without a title
				// uses its URI alone.
				text = item.isRemote() ? ( title.length() > 0 ? title + " " : title ) + item.uri : title;
			}
			else {
				String url = item.uri;
				if ( (url != null) && (url.length() > 0) ) {
					text = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening-to string, even when the text is empty.
		return getString( R.string.listening_to, text );
	}

	/**
	 * Sets an item as a ringtone, notification or alarm sound once storage permission is granted.
	 */
	private void requestSetAudio( int requestCode, int trackIndex ) {
		// The request is remembered before checking storage access because the answer arrives
		// later, in onRequestPermissionsResult or the dialog listener.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if ( ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED ) {
			// When Android asks for a rationale, a dialog explains first; its positive button
			// requests the permission, and any other choice or a cancel clears the pending
			// request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) ) {
				showPermissionDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode rather than the parameter because the
								// listener runs after this method has returned.
								ActivityCompat.requestPermissions( Radio123611.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode );
								return;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				} );
				return;
			}
			// The permission request code equals the sound type, which onRequestPermissionsResult
			// uses to choose the sound.
			ActivityCompat.requestPermissions( this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode );
			return;
		}
		// With access already granted the sound is applied at once and the pending values cleared.
		switch ( requestCode ) {
			case 1:
				setAudioAs( trackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				setAudioAs( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				setAudioAs( trackIndex, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist( long maxAge ) {
		// The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles; the max age is passed through as MAX_AGE_MILLISECS.
		Intent intent = new Intent( "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.action.LOAD", null, this, Radio123611_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	/**
	 * Shows stream track info once it has been loaded.
	 */
	private void showTrackInfo( final AudioItem item, final TrackInfo2 info ) {
		// May be called from a lookup's thread, so the task state is cleared here and the dialog
		// work is posted to the handler.
		infoTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog( DIALOG_GETTING_TRACK_INFO );
					// The progress dialog is removed before the info dialog is shown, and the
					// scroll is reset so new info opens at the top.
					setStreamTrackInfo( item, info );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					isNewHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Fills the track info fields from stream metadata.
	 */
	private void setStreamTrackInfo( AudioItem item, TrackInfo2 info ) {
		String shoutcast;
		// Compares by reference with TrackInfo2.empty(), so only that shared empty value, or null,
		// takes the plain branch.
		if ( (info != null) && (info != TrackInfo2.empty()) ) {
			String separator = System.getProperty( "line.separator" );
			// A non-empty song title goes under the station title after a blank line, using the
			// platform line separator.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			// Five lines: online or offline from a non-zero status, then current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			shoutcast = new StringBuilder()
					.append( getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( separator )
					.append( getString( R.string.metadata_current_listeners, Integer.valueOf( info.currentListeners ), Integer.valueOf( info.uniqueListeners ) ) ).append( separator )
					.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( info.peakListeners ) ) ).append( separator )
					.append( getString( R.string.metadata_max_listeners, Integer.valueOf( info.maxListeners ) ) ).append( separator )
					.append( getString( R.string.metadata_bitrate, Integer.valueOf( info.bitrate ) ) ).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// Streams have no artist, album or year, so those sections are hidden.
		trackInfoDescription = item.description;
	}

	/**
	 * Sets the shuffle mode and stores it in the preferences.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message ) {
		// Applied to both the local playlist and the service's playlist so they agree, then stored
		// by enum name under PLAYLIST_MODE; commit writes at once.
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}
		// The menu passes null, so only the indicator taps show a toast.
		if ( (message != null) && (message.length() > 0) ) {
			showToast( message );
		}
	}

	/**
	 * Sets the repeat mode and stores it in the preferences.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message ) {
		// The service gets the mode through its setter and the local playlist directly;
		// REPEAT_MODE keeps the enum name, though every playlist built here starts with repeat
		// OFF.
		if ( audioService != null ) {
			audioService.setRepeatMode( mode );
		}
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if ( (message != null) && (message.length() > 0) ) {
			showToast( message );
		}
	}

	private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
		// The same listener handles both buttons and tells them apart by the button value; a
		// cancel goes to the separate listener.
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
	}

	/**
	 * Shows the pause button while this playlist is playing, otherwise the play button.
	 */
	private void setPlayPauseVisibility( boolean playing ) {
		// Pause is shown only when playing this playlist, and exactly one of play and pause is
		// visible; both buttons are looked up if not held yet.
		boolean showPause = playing && isPlayingThisPlaylist();
		if ( playButton == null ) { playButton = (ImageButton) findViewById( R.id.play ); }
		if ( playButton != null ) {
			if ( showPause ) {
				playButton.setVisibility( View.GONE );
			}
			else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) { pauseButton = (ImageButton) findViewById( R.id.pause ); }
		if ( pauseButton != null ) {
			if ( showPause ) {
				pauseButton.setVisibility( View.VISIBLE );
				return;
			}
			pauseButton.setVisibility( View.GONE );
		}
	}

	private boolean isNewHtml( String url ) {
		// A null URL counts as not new, so such streams go straight to empty info.
		return (url != null) && !url.equals( lastBadHtml );
	}

	/**
	 * Asks the user to allow changing system settings.
	 */
	private void requestWriteSettings( int requestCode, int trackIndex ) {
		// Remembers the request, then opens the system page that lets this app change settings;
		// request code 50 brings the answer to onActivityResult.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				switch ( which ) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
						intent.setData( Uri.parse( "package:com.mivorio.dev278432.app473381" ) );
						startActivityForResult( intent, 50 );
						return;
					}
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		} );
	}

	/**
	 * Hands the new playlist to the service, keeping the current track where possible.
	 */
	private void updateServicePlaylist( Playlist newPlaylist ) {
		// Hands the new playlist to the service while keeping its current track. If the service
		// playlist matches neither the current nor the new one, the service keeps its own
		// playlist. If it matches the current one, only the playback state is copied over.
		if ( (audioService != null) && (newPlaylist != null) ) {
			Playlist service = audioService.getPlaylist();
			if ( service != null ) {
				Playlist.prepare();

				if ( !service.matches( playlist ) ) {
					if ( !service.isSameAs( newPlaylist ) ) {
						return;
					}
					// Get current item on service
					int index = service.getCurrentIndex();
					// The service's index is kept when its item is the one playing; otherwise the
					// playing item is searched in the new playlist by item, then by URI. For
					// example, if item X is at index 2 in the service and is playing, index 2 is
					// kept; if X is not found at all, the index becomes -1 and the current index
					// is left alone.
					if ( (index == -1) || !AudioItem.areSame( service.getItem( index ), audioService.getCurrentItem() ) ) {
						// Get item from service
						AudioItem item = audioService.getCurrentItem();
						if ( item != null ) {
							index = newPlaylist.indexOf( item );
							if ( index == -1 ) {
								index = newPlaylist.indexOfUri( item.uri );
							}
						}
						else {
							index = -1;
						}
					}

					if ( newPlaylist.isValidIndex( index ) ) {
						newPlaylist.setCurrentIndex( index );
					}
				}

				// The new playlist takes the service's playback state so the rows draw the right
				// status.
				newPlaylist.playbackState = audioService.getState();
			}

			// A service with no playlist also ends up here and receives the new one directly.
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}

	private void showToast( String message ) {
		if ( (message != null) && (message.length() > 0) ) {
			// One toast is reused, so quick taps replace its text rather than queueing separate
			// toasts.
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * With -1, the color comes from the toolbar theme's primary color, and if no toolbar theme
	 * exists the previous controlColor is kept. The result tints the play, pause and stop images
	 * and the title and time text.
	 */
	private void applyTheme(int color) {
		// Set icon and title color
		if ( color == -1 ) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if ( toolbarTheme != 0 ) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				color = ThemeUtils.getPrimaryColor(toolbarContext);
				controlColor = color;
			}
		}
		else {
			controlColor = color;
		}

		// The dark variant starts equal to controlColor and becomes the theme's secondary color
		// when a toolbar theme exists.
		controlColorDark = controlColor;

		int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if ( toolbarTheme != 0 ) {
			Context toolbarContext = ThemeUtils.getThemedContext( this, toolbarTheme );
			controlColorDark = ThemeUtils.getSecondaryColor( toolbarContext, controlColor );
		}

		ImageView playImage = (ImageView) findViewById( R.id.play );
		if ( playImage != null ) {
			playImage.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView pauseImage = (ImageView) findViewById( R.id.pause );
		if ( pauseImage != null ) {
			pauseImage.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
		}

		TextView titleText = (TextView) findViewById( R.id.track_title );
		if ( titleText != null ) {
			titleText.setTextColor( controlColor );
		}

		TextView currentText = (TextView) findViewById( R.id.time_current );
		if ( currentText != null ) {
			currentText.setTextColor( controlColor );
		}

		ImageView stopImage = (ImageView) findViewById( R.id.stop );
		if ( stopImage != null ) {
			stopImage.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Starts the service that sets the item as ringtone, notification or alarm sound.
	 */
	private void setAudioAs( int trackIndex, int type ) {
		// Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
		// for ringtones a phone. The first failure shows its toast and stops.
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem item;
				if ( playlist.isValidIndex( trackIndex ) ) {
					item = playlist.getItem( trackIndex );
				}
				else {
					item = null;
				}
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
						return;
					}
					if ( !hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE) ) {
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist folder for asset paths,
					// and the RingtoneManager type.
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type );
					startService( intent );
					return;
				}
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				return;
			}
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}
		Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
	}

	private void setCurrentTime( String text ) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( text );
		}
	}

	/**
	 * Starts playing the given track through the audio service.
	 */
	private void playTrack( int index ) {
		// The local current index is set even when nothing plays, so the row highlight follows the
		// tap.
		if ( playlist != null ) {
			playlist.setCurrentIndex( index );
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at the index and a service is held.
		if ( ((adapter != null) ? (AudioItem) adapter.getItem( index ) : null) != null && (audioService != null) ) {
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoPlay( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index );
			startService( intent );
			// Clearing the title view makes updateNowPlaying fetch it and set the new title.
			trackTitleView = null;
			// When not yet bound, the play intent is also used to bind, and onServiceConnected
			// refreshes the display later.
			if ( !serviceBound ) {
				bindPending = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
				return;
			}
			updateNowPlaying();
		}
	}

	private void setTrackTitle( String title ) {
		// statusText is kept for the saved state and for the no-track comparisons in the receiver.
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}

	private String getSoundTypeName( int type ) {
		int resId;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		if ( type != RingtoneManager.TYPE_ALARM ) {
			switch ( type ) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException( "Invalid type: ".concat( String.valueOf( type ) ) );
			}
		}
		else {
			resId = R.string.alarm_sound;
		}
		return getString( resId );
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist() {
		// An expander with only the name, source, modes and owner is stored with the manager,
		// while the intent carries the resource array IDs. With SAVE_AFTER_EXPANDING the manager
		// writes the file itself, and the spinner runs until EXPANDED, ERROR_EXPANDING or onStop.
		Intent intent = new Intent( "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio123611_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.name = "Radio123611/radio_playlist_6";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio123611_PlaylistManager.setLastPlaylist( expander.build() );
		intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio123611_track_files );
		intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio123611_track_titles );
		intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio123611_track_descriptions );
		intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio123611_track_types );
		intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		startRefreshAnimation();
	}

	/**
	 * Shows the playlist and starts any pending auto play.
	 */
	private void refreshList() {
		// The adapter is created once and later given each new playlist, then the saved scroll row
		// is restored.
		if ( recyclerView == null ) {
			return;
		}
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio123611 ) );
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}
		restoreListPosition();
		if ( (playlist != null) && (audioService != null) ) {
			if ( autoPlayTrack >= 0 ) {
				boolean same = playlist.isSameAs( audioService.getPlaylist() );
				// && binds tighter than ||, so auto play runs when the service is stopped, or
				// paused on a different playlist. For example, a service paused on this same
				// playlist is left alone so it can resume where it was.
				if ( audioService.isStopped() || audioService.isPaused() && !same ) {
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a track or pending request there is nothing more to do.
				if ( !autoPlayPending ) {
					return;
				}
				boolean same = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !same ) {
					playTrack( 0 );
				}
			}
			// Cleared only when both the playlist and the service existed; otherwise
			// onServiceConnected handles the request later.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Shuffle and repeat modes are stored in this named, private preferences file.
		return getSharedPreferences( "com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE );
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Prefers the local playlist's mode, then the service's, then SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			}
			else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreListPosition() {
		// The row is read from this activity's own preferences, defaulting to 0.
		SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
		if ( preferences != null ) {
			int index = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( index );
			}
		}
	}

	private void saveListState() {
		if ( layoutManager != null ) {
			// The first fully visible row is saved, or 0 when none is fully visible, for example
			// in an empty list.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( position == RecyclerView.NO_POSITION ) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
			if ( preferences != null ) {
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", position );
					if ( playlist != null ) {
						// The playback state name and current index are saved along with the row
						// when a playlist exists.
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service's playlist is the same as this one.
		return (audioService != null) && (playlist != null) && playlist.isSameAs( audioService.getPlaylist() );
	}

	private boolean canWriteSettings() {
		// Before Android M there is no write-settings check, so the permission counts as held.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as having telephony.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	private void startRefreshAnimation() {
		boolean pending;
		// Swaps the refresh item for the spinner layout; when the menu is not built yet,
		// progressWhenReady defers the start to onCreateOptionsMenu.
		if ( refreshItem != null ) {
			refreshItem.setActionView(R.layout.refresh_action_view);
			pending = false;
		}
		else {
			// Menu not ready yet, start once it is created
			pending = true;
		}
		// The flag stays true only while the spinner is waiting for the menu.
		progressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		if ( refreshItem != null ) {
			refreshItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Updates title, time and buttons from the audio service.
	 */
	private void updateNowPlaying() {
		// Acts only when the service plays this playlist.
		if ( (audioService != null) && isPlayingThisPlaylist() ) {
			if ( audioService.hasTrack() ) {
				// The title is set only when its view reference has been cleared, which happens
				// after playTrack or onStop.
				if ( trackTitleView == null ) {
					setTrackTitle( audioService.getNowPlayingText() );
				}
				int position = audioService.getPosition();
				setCurrentTime( position != -1 ? TimeFormatter.format( position ) : "0:00" );
				if ( audioService.isPlaying() && (currentTimeView != null) ) {
					// The pending updater is removed before posting again, so at most one is
					// queued on this view.
					currentTimeView.removeCallbacks( progressUpdater );
					currentTimeView.postDelayed( progressUpdater, 1000L );
				}
			}
			else {
				setCurrentTime( "0:00" );
			}
			setPlayPauseVisibility( audioService.isPlaying() );
		}
	}

	private void savePlaylist() {
		// The playlist goes to the manager through setLastPlaylist rather than the intent, and the
		// manager writes it to the shared file; the PLAYLIST_SAVED reply is not acted on.
		Intent intent = new Intent( "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.action.SAVE", null, this, Radio123611_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		Radio123611_PlaylistManager.setLastPlaylist( playlist );
		startService( intent );
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			}
			else if ( "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals( action ) ) {
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service is playing this playlist.
			if ( !isPlayingThisPlaylist() ) { return; }

			if ( "com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals( action ) ) {
				String state = intent.getStringExtra( "com.mivorio.dev278432.app473381.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0 );
				// Preparing shows the title and resets the time; Stopped resets the time and seek
				// bar and shows play; Playing refreshes from the service; Paused shows play and
				// blinks the time.
				switch ( AudioService.PlaybackState.valueOf( state ) ) {
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						setPlayPauseVisibility( true );

						// Stop blinking and show the time
						if ( blinkTimer != null ) {
							if ( currentTimeView != null ) {
								blinkTimer.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}
						}
						
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;
					case Stopped:
						// The seek bar is looked up here if not held, so later position updates
						// can use it.
						if ( seekBar == null ) {
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );

						// Hide pause button
						setPlayPauseVisibility( false );

						// Stop blinking and show the time
						if ( blinkTimer != null ) {
							if ( currentTimeView != null ) {
								blinkTimer.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}
						}
		
						// A status other than the no-track text is cleared once playback stops.
						if ( (statusText != null) && !statusText.equals( getString( R.string.no_track )) ) {
							// Clear status text
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();

						setPlayPauseVisibility( true );

						// Stop blinking and show the time
						if ( blinkTimer != null ) {
							if ( currentTimeView != null ) {
								blinkTimer.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}
						}
						break;
					case Paused:
						// Show play button
                        setPlayPauseVisibility( false );

						// Blink the time while paused
						if ( blinkTimer != null ) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				
				// Each state change redraws the rows so their indicators match.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals( action ) ) {
				// Get position
				if ( seekBar != null ) {
					// The position extra defaults to 0 and updates the seek bar when present and
					// the time text in every case.
					int seekPosition = intent.getIntExtra( "com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTime( TimeFormatter.format( seekPosition ) );
				}
				else {
					int seekPosition = intent.getIntExtra( "com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0 );
					setCurrentTime( TimeFormatter.format( seekPosition ) );
				}
			}
			else if ( "com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
		    	String title = intent.getStringExtra( "com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT" );
				// An empty text shows the no-track string. A non-empty text arriving while the
				// service is stopped clears the title, unless it already shows the no-track
				// string.
				if ( (title == null) || (title.length() == 0) ) {
					title = getString(R.string.no_track);
				}
				else if ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals( getString( R.string.no_track ) ) ) {
					// Clear status text
					title = "";
				}
				
				// Update track title
				setTrackTitle( title );
			}
			else if ( "com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals( action ) ) {
			}
			else if ( "com.mivorio.dev278432.app473381.broadcast.ERROR".equals( action ) ) {
				String msg = intent.getStringExtra( "com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE" );
				if ( msg != null ) {
					setTrackTitle( msg );
				}
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Check if service is playing this playlist
		    	boolean check = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs( playlist ));
			    // The check above compares the service with the old playlist, so it must run
			    // before the playlist is replaced; a service with no playlist also counts as a
			    // match.
			    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			    Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the loaded playlist through setLastPlaylist and
				// getLastPlaylist; if none is stored, the broadcast changes nothing.
				Playlist lastPlaylist = Radio123611_PlaylistManager.getLastPlaylist();
                if ( lastPlaylist != null ) {
				    playlist = lastPlaylist;
					// Repeat is forced off and shuffle is taken from the playlist before
					// replacement.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Update any playlist being used by service
					updateServicePlaylist( playlist );

					// Refresh display
                    refreshList();
                    
					// Save playlist and command
		    		savePlaylist();

		    		// Check if service should be attached to playlist
		    		if (check) {
			    		// The service gets the new playlist when it had none or was on the old
			    		// one.
			    		audioService.setPlaylist( playlist );
			    		audioService.playerType = 3;
		    		}
                
	                // Update seek time and player state
	                updateNowPlaying();
	                
	                // Start blinking if paused
	                if ( ( audioService != null ) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused) ) {
						// Pause broadcasts may have arrived before the playlist changed, so
						// blinking is started again here if needed.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
                }
            }
			else if ( "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// A missing or too old file leads to an expansion, which reports back with
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ( "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Check if service is playing this playlist
				boolean check = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs( playlist ));
			    // Same as the loaded case, but without a save, because the expand request asked
			    // the manager to save after expanding.
			    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			    Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist lastPlaylist = Radio123611_PlaylistManager.getLastPlaylist();
                if ( lastPlaylist != null ) {
				    playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Update any playlist being used by service
					updateServicePlaylist( playlist );

					// Refresh display
                    refreshList();

		    		// Check if service should be attached to playlist
		    		if (check) {
			    		audioService.setPlaylist( playlist );
			    		audioService.playerType = 3;
		    		}
                }

				// Hide spinner
				stopRefreshAnimation();
			}
			else if ( "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
			}
			else if ( "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// The status extra is parsed as a PlaylistStatus name; only ERROR_EXPANDING stops
				// the spinner.
				String text = intent.getStringExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS" );
				if ( text != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf( text );
					switch (status) {
						case ERROR_EXPANDING:
							// Hide spinner
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Brings each playlist item's cache record into line with the files on disk and, when the
	 * player is bound, with playback; it returns true if anything changed, and onPostExecute then
	 * redraws the list. It runs off the main thread and reads the activity's fields through
	 * activity.
	 */
	final class CacheSyncTask extends android.os.AsyncTask<Object, Object, Object>
	{
		Radio123611 activity;
			
		@Override
		protected Object doInBackground( Object... params ) {
			boolean ret = false;

			// Check for playlist and cache service
			if ( (activity.playlist != null) && (activity.audioCacheService != null) ) {

				// Get connection status
				boolean isConnected = NetworkState.isConnected();
				
				// Check if service is bound
				if ( activity.audioService != null ) {
					// Check if service is playing this playlist
					Playlist service = activity.audioService.getPlaylist();
					// When the service is not playing this playlist, the current item is
					// AudioItem.empty(), and items are compared against that.
					boolean playing = activity.playlist.isSameAs( service );

					// Get service item
					AudioItem item = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for ( int i = 0; i < count; i++ ) {

						// Check if cancelled
						if ( isCancelled() ) { break; }

						// Get item
						AudioItem audioItem = activity.playlist.getItem( i );
						if ( audioItem != null ) {
							String url = audioItem.uri;
							boolean current = audioItem.isSameAs( item );

							// Check if it's in the cache
							if ( activity.audioCacheService.isDownloaded( url ) ) {
								// Get current cache details
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
								// An item flagged as cached whose file is missing loses its flag.
								// An unflagged item in DOWNLOADED state gets the flag when its
								// file exists, or drops to NONE when it does not.
								boolean keep = cacheItem.cached;
								CacheItem.CacheState state = cacheItem.state;

								if ( keep ) {
	                				// Check for existence
	                				File file = null;
	                				if ( activity.audioCacheService != null ) {
		                				String path = cacheItem.fileName;
		                				if ( (path != null) && (path.length() > 0) ) {
		                					path = activity.audioCacheService.getFilePath( path );
		                    				file = new File( path );
	                					}
	                				}
	                				// No file name, or a path that does not exist, counts as
	                				// missing.
	                				boolean canKeep = (file != null) && file.exists();
	                				
									if ( !canKeep ) {
										// Reset
										activity.audioCacheService.setItemFlag( url, false );
										ret = true;
									}
								}
								else {
									// Check current state
									if ( state == CacheItem.CacheState.DOWNLOADED ) {
		                				// Check for existence
		                				File file = null;
		                				if ( activity.audioCacheService != null ) {
			                				String path = cacheItem.fileName;
			                				if ( (path != null) && (path.length() > 0) ) {
			                					path = activity.audioCacheService.getFilePath( path );
			                    				file = new File( path );
		                					}
		                				}
		                				boolean canCache = (file != null) && file.exists();
	
		                				if ( canCache ) {
		                					// Enable caching
		                					activity.audioCacheService.setItemFlag( url, true );
		                				}
		                				else {
		                					// Disable caching
		                					activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
						    			}
										ret = true;
		                			}
								}
								
			                	// Check current state
			                	state = cacheItem.state;

		                		// Check if queued and has connection
		                		if ( isConnected && (state == CacheItem.CacheState.QUEUED) ) {
		                			// Check if not live
		                			if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
		                				// Add to download queue
		                				activity.audioCacheService.download( audioItem.uri );
		                			}
		                		}
		                		else if ( (state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING) ) {
		                			// Queued items download when the device is connected. Items
		                			// marked playing or streaming become STOPPED unless they are
		                			// the service's current item on this playlist.
		                			if ( !playing || !current ) {
		                				// Set state to stopped
		                				activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.STOPPED );

		                				ret = true;
		    	                	}
		                		}
							}
	
							// Check if service is playing this playlist, and if so,
							// if current item is playing...
							if ( playing && current ) {
								// The current item's record copies the service state: STREAMING or
								// PLAYING while playing, PAUSED while paused.
								if ( activity.audioService.isPlaying() ) {
		                			if ( activity.audioService.isStreaming() ) {
		                				// Set state to streaming
		                				activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.STREAMING );
		                			}
		                			else {
		                				// Set state to playing
		                				activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.PLAYING );
		                			}

		                			ret = true;
								}
								else if ( activity.audioService.isPaused() ) {
									// Set state to paused
		                			activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.PAUSED );

		                			ret = true;
		    	                }
							}
						}
					}
				}
				else {

					// Get item count
					int count = activity.playlist.size();
					// With no player bound, only the file checks run; playback states are left as
					// they are.
					for ( int i = 0; i < count; i++ ) {

						// Check if cancelled
						if ( isCancelled() ) { break; }

						// Get item
						AudioItem audioItem = activity.playlist.getItem( i );
						if ( audioItem != null ) {
							String url = audioItem.uri;

							// Check if it's in the cache
							if ( activity.audioCacheService.isDownloaded( url ) ) {
								// Get current cache details
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
								boolean keep = cacheItem.cached;
								CacheItem.CacheState state = cacheItem.state;

								if ( keep ) {
	                				// Check for existence
	                				File file = null;
	                				if ( activity.audioCacheService != null ) {
		                				String path = cacheItem.fileName;
		                				if ( (path != null) && (path.length() > 0) ) {
		                					path = activity.audioCacheService.getFilePath( path );
		                    				file = new File( path );
	                					}
	                				}
	                				boolean canKeep = (file != null) && file.exists();
	                				
									if ( !canKeep ) {
										// Reset
										activity.audioCacheService.setItemFlag( url, false );
										ret = true;
									}
								}
								else {
									// Check current state
									if ( state == CacheItem.CacheState.DOWNLOADED ) {
		                				// Check for existence
		                				File file = null;
		                				if ( activity.audioCacheService != null ) {
			                				String path = cacheItem.fileName;
			                				if ( (path != null) && (path.length() > 0) ) {
			                					path = activity.audioCacheService.getFilePath( path );
			                    				file = new File( path );
		                					}
		                				}
		                				boolean canCache = (file != null) && file.exists();
	
		                				if ( canCache ) {
		                					// Enable caching
		                					activity.audioCacheService.setItemFlag( url, true );
		                				}
		                				else {
		                					// Disable caching
		                					activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
						    			}

										ret = true;
		                			}
								}
							}
						}
					}
				}
			}
			
			// Stays false when there is no playlist or cache service.
			return ret;
		}
		
		@Override
        protected void onCancelled() {
		}
		
		@Override
        protected void onPostExecute(Object result) {
        	// The result is redrawn only if the task was not cancelled and reported a change.
        	boolean ret = (Boolean) result;
            if ( !isCancelled() ) {
    			// Show any results
    			if ( ret ) {
    				if ( activity.recyclerView != null ) {
    					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    					if ( adapter != null ) {
    						adapter.notifyDataSetChanged();
    					}
    				}
    			}
            }
        }
	}
}
