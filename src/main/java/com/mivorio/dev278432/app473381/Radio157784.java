/*
 * Runs a radio-style audio screen. It lists a playlist in a RecyclerView, binds AudioService for
 * playback and AudioCacheService for offline copies, and follows playback through local
 * broadcasts. A list that needs no expanding is built from resource arrays in onCreate. An
 * expandable one goes through Radio157784_PlaylistManager, which loads, expands and saves it in
 * the background and answers through PlaylistManagerReceiver. onStart binds both services and
 * registers three receivers, and onStop releases them, so service fields can be null until a
 * connection arrives. Auto-play waits for both playlist and service, and track info and ringtone
 * setting pass through managed dialogs and permission requests.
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

public class Radio157784 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
	/**
	 * Keys in the preferences file returned by getPrefs. setShuffleMode and setRepeatMode store
	 * the chosen mode's enum name under them, so renaming an enum constant changes what is stored.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back. Each key must be the
	 * same on both sides. Otherwise the restored field silently falls back to null, false or 0.
	 */
	private static final String EXTRA_STATUS_TEXT = "StatusText";
	private static final String EXTRA_SHOW_TRACK_INFO = "ShowingTrackInfo";
	private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String EXTRA_LAST_BAD_7HTML = "LastBad7Html";
	private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String EXTRA_NEED_REFRESH = "NeedRefreshAction";
	private static final String EXTRA_STARTING = "StartProgressWhenActionReady";
	private static final String EXTRA_EXPANDABLE = "PlaylistIsExpandable";
	private static boolean firstLaunch = true;
	/**
	 * Local broadcast receivers created and registered in onStart and unregistered and nulled in
	 * onStop. The null checks in onStart are what stop a second registration of the same kind
	 * while one is live.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Feature switches for the row context menu. Each one gates both adding its entry in
	 * onCreateItemContextMenu and acting on that entry in onContextItemSelected. With these
	 * initial values only sharing is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar with its icon
     * and removing it from the menu.
     */
    private boolean shareInMenu = true;
    /**
     * Reconciliation task for cache flags. onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
	/**
	 * Static, so every instance of this activity shares one checker. isParentReachable asks it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * True when the resource track list must be expanded by Radio157784_PlaylistManager. It
     * decides in onCreate, onRestart and onStop whether the playlist goes through the manager's
     * load, expand and save cycle, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh launch that did not come from the notification. It asks for
     * track 0 to start once both the playlist and the service are present, and refreshList or
     * onServiceConnected clears it after the first attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set true while the system retains a non-configuration instance, and reset in every onPause.
     */
    private boolean retainingInstance;
    /**
     * The sound type waiting on a permission answer (1 ringtone, 2 notification, 3 alarm) and the
     * row it is for. -1 in either field means nothing is pending. The type also serves as the
     * permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * Tint for the playback controls. applyToolbarColor overwrites it from the swatch or the theme
     * before it is applied.
     */
    private int accentColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Replaced in every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which updates its text and shows it again.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is non-null only while the menu contains it (needRefresh true),
     * and the spinner helpers do nothing while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu item existed. onCreateOptionsMenu
     * starts the spinner once it finds the item. The flag survives recreation under
     * EXTRA_STARTING.
     */
    private boolean refreshSpinning;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true
     * whenever the playlist is expandable.
     */
    private boolean needRefresh;

	/**
	 * Control views looked up lazily with findViewById. onStop nulls trackTitleView and seekBar,
	 * so they are looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Filled from the binder in onServiceConnected and nulled in onDestroy. The connection arrives
	 * asynchronously after bindService, so every use first checks for null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound holds from onServiceConnected until onServiceDisconnected or onStop's unbind.
	 * bindRequested stops onStart from binding again while a bind is still pending, and onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * True between the cache service connecting and its disconnect or onStop's unbind. onStart
	 * binds again whenever it is false.
	 */
	private boolean cacheBound;
	/**
	 * The playlist the adapter shows. onServiceConnected can replace it with the service's
	 * instance, and PlaylistManagerReceiver with the manager's.
	 */
	private Playlist playlist;
	private AudioHolder controller;
    /**
     * Current phase of the blinking time display, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
	/**
	 * Last text passed to setTrackTitle, even when the title view was missing. It is saved across
	 * recreation and compared against the no_track string by the receivers.
	 */
	private String statusText;
	/**
	 * Created on the thread that builds the activity, the main thread. Runnables posted to it
	 * therefore run on the UI thread, where dialogs may be shown and removed.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Contents of track-info dialog 2. fillTrackInfo fills them and onPrepareDialog copies them
	 * into the views. They are saved in the instance state so a recreated dialog shows the same
	 * text.
	 */
	boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched behind progress dialog 3. It is saved as a Parcelable,
     * so after recreation onPrepareDialog(3) starts the fetch again.
     */
    AudioItem pendingInfoItem;
	/**
	 * The running info task. The progress dialog's cancel, showTrackInfo and onDestroy cancel or
	 * clear it.
	 */
	TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info came back with status -1, or whose asset lookup
     * failed. differsFromLastBadHtml makes the next request for that URI show empty info without
     * fetching.
     */
    volatile String lastBadHtml;
	/**
	 * String resource id for the app name. It is looked up once and -1 means not yet looked up.
	 * Sharing uses it as fallback text.
	 */
	int appNameId = -1;
    /**
     * The inflated content of dialog 2. onPrepareDialog fills its views and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    private int displayRotation = -1;
    /**
     * Row index taken from the launching intent's AutoPlayTrack extra on a fresh start, or -1 for
     * none. When set, it wins over autoPlayPending, which would start row 0.
     */
    private int autoPlayTrack = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio157784_activity_title);
	}
	
	/**
	 * Before API 23 WRITE_SETTINGS is granted at install time, so true is returned. From API 23 on
	 * the user must allow it on a system screen, and Settings.System.canWrite reports that choice.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

    /**
     * Stores the choice first, so that onActivityResult can resume it when the user comes back
     * from the system screen. The positive button opens this package's write-settings page with
     * request code 50. Any other button, or cancelling the dialog, resets both pending fields to
     * -1.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, onCancel);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. Back
     * or outside-touch cancels go to onCancel instead.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create().show();
    }

	/**
	 * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
	 * returns false. The result hides the ringtone menu entry and makes setRingtone refuse
	 * TYPE_RINGTONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null) {
			return true;
		} else if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Obtained before anything else, because onStart registers all three receivers through
		// this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio157784_activity_title);
        boolean gettingInfo = false;
        boolean launchFromNotification = false;

        // The controls stub, if the layout has one, is replaced by radio_controls. View.NO_ID
        // leaves the inflated root with the id from radio_controls instead of one assigned here.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and gets this activity as its click
        // listener. onClick then dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Not null-checked, so audio_main must contain R.id.recycler. Fixed size lets the
        // RecyclerView skip relayout of itself when only the adapter contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if(appNameId == -1) {
        	appNameId = AppInfo.getAppNameId(this);
        }

        // Restores the dialog, refresh and status state. A saved pendingInfoItem means an info
        // fetch was running, which sets gettingInfo and changes the load age below.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOW_TRACK_INFO);
        	lastBadHtml  = savedInstanceState.getString(EXTRA_LAST_BAD_7HTML);
        	pendingInfoItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
        	gettingInfo = pendingInfoItem != null;
        	trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
        	trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
        	trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
        	trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
        	trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
        	trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
        	trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLLY, 0);
        	statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			// Puts the last status text back into the title view straight away, before any service
			// broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
        	refreshSpinning = savedInstanceState.getBoolean(EXTRA_STARTING);
        	needRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_EXPANDABLE);
        }
        Intent intent = getIntent();
        if(intent != null) {
			// AutoPlayTrack is honoured only on a fresh start. After recreation it is forced to
			// -1, so a rotation does not start a track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			launchFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
        // Example: opening from the launcher (no saved state, fromNotification false) gives true.
        // Reopening from the notification, or recreation, gives false.
        autoPlayPending = savedInstanceState == null && !launchFromNotification;
        
        // When the manager is idle, the resource arrays decide whether the list needs expanding.
        // When it is busy, a load or expansion is already under way and its broadcast reaches
        // PlaylistManagerReceiver.
        if(!Radio157784_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio157784_track_types, R.array.Radio157784_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed to the
                // manager as the largest age accepted for the saved playlist file.
                long maxAgeMillis = 24L * 60L * 60L * 1000L;
                // While the info dialog is open or its fetch is pending, a maximum age of 0 is
                // passed instead of a day.
                if(showingTrackInfo || gettingInfo) {
                	maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that needs no expanding is built right away from four parallel resource
                // arrays (files, titles, descriptions, types) and shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio157784/radio_playlist_34";
                Playlist.PlaylistExpander withTracks = expander
                		.fromResources(this, R.array.Radio157784_track_files,
                								   R.array.Radio157784_track_titles,
                								   R.array.Radio157784_track_descriptions, 
                								   R.array.Radio157784_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from getPlaylistMode, which at this point finds neither playlist
                // nor service and returns SEQUENTIAL. Repeat always starts OFF.
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
        	// Only a fresh start recomputes the expandable state here. After recreation the values
        	// restored from the bundle are kept.
        	if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio157784_track_types, R.array.Radio157784_track_files);
                needRefresh = playlistExpandable;
        	}
        	// While an expansion is running the spinner is requested. If the menu is not built
        	// yet, startRefreshSpinner only records refreshSpinning for onCreateOptionsMenu.
        	if(Radio157784_PlaylistManager.isExpanding(this)) {
        		startRefreshSpinner();
        	}
        }

		// Hardware volume keys adjust the music stream while this screen is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

		// 0xffffffff is the value applyToolbarColor reads as "no swatch", so the controls get the
		// theme's primary color until onToolbarSwatchReady supplies one.
		applyToolbarColor(0xffffffff);
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.action.LOAD", null, this, Radio157784_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio157784_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * A private preferences file shared by name, holding the shuffle and repeat choices written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Takes the shown playlist's mode first, then the bound service's, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
    	Playlist.ShuffleMode mode = null;
		if(mode == null) {
		    if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
		    } else {
		        mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
		return mode;
    }
    
    /**
     * Reads the listIndex that saveListState stored in this activity's own preferences, default 0,
     * and scrolls there. refreshList calls it after every adapter update.
     */
    private void restoreScrollPosition() {
        SharedPreferences appState = getPreferences(Context.MODE_PRIVATE);
        if(appState != null) {
            int index = appState.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Stores the first fully visible row. NO_POSITION, as with an empty list, is stored as 0. With
     * a playlist it also stores the playback state name and current index. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences appState = getPreferences(Context.MODE_PRIVATE);
            if(appState != null) {
                SharedPreferences.Editor editor = appState.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                    	editor.putString("playerState", playlist.playbackState.name());
                    	editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar with the share icon. Otherwise it is removed
		// from the menu.
		if(shareInMenu) {
			final MenuItem shareitem = menu.findItem(R.id.share);
			if(shareitem != null) {
				shareitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareitem != null) {
					shareitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        // The refresh item exists only when needRefresh is set. Keeping refreshMenuItem null
        // otherwise makes startRefreshSpinner and stopRefreshSpinner do nothing to the menu. A
        // spinner requested before the menu existed starts here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * True for a non-null URI that is not the last failing one. A null URI gives false, so
	 * onPrepareDialog shows empty info for it without a fetch.
	 */
	private boolean differsFromLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog createdDialog = null;
		switch(id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field, because onPrepareDialog and onSaveInstanceState reach its child
				// views later.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				createdDialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears showingTrackInfo, so it is neither
                        // saved as open nor shown again after recreation.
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
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				String msg = getString(R.string.getting_track_info);
				progressDialog.setMessage(msg);
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the task and drops the pending item.
				// removeDialog makes the next showDialog(3) build a new dialog. Nothing happens if
				// no task was running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
			                removeDialog(3);
						}
					}
				});
				createdDialog = progressDialog;
				break;
			default:
				createdDialog = super.onCreateDialog(id);
				break;
		}
		return createdDialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
    	LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);
	}

	@Override
	public void onDestroy() {
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		blinker.stop();
        super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.share:
				{
					// Prefers the service's title when it is neither empty nor the no_track text,
					// and appends the URI of a remote item. Otherwise it uses the shown playlist's
					// current item. The app name is the last fallback. Example: title "Jazz" on a
					// remote item with uri U gives listening_to("Jazz") + " " + U.
					String shareText = "";
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getTrackTitle();
						if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, title);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null && currentItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = buildNowPlayingText(playlist.getCurrentItem());
					}
					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, because the expanded list reaches
				// refreshList, which restores the position from preferences.
				saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio157784");
                handled = true;
				break;
            case R.id.stop:
                if(audioService != null) {
                    // Playback commands go to the service as startService intents carrying the
                    // action string the service supplies.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
			// Repeat items count as handled only when a playlist exists. Without one they fall
			// through to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
			    	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			    	setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// The shuffle items leave handled false, so after changing the mode the call still
			// reaches super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
		    	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
		    	Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode2, null);
				break;
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break;
		}
		if(handled)
		    return true;
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds "title (artist, album, year)" with empty parts left out, adds the URI for remote
	 * items, and uses the URI alone when there is no title. Example: title A, empty artist, album
	 * B, year 1999, remote uri U gives "A (B, 1999) U", wrapped in listening_to. A null item wraps
	 * an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
    	if(item != null) {
    		String title = item.title;
    		if(title != null && title.length() > 0) {
    			String artist = item.artist;
    			String album = item.album;
    			String year = item.year;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if(hasArtist || hasAlbum || hasYear) {
    				nowPlayingText = title + " (";
    				if (hasArtist) {
    					nowPlayingText += artist;
    					if(hasAlbum) {
    						nowPlayingText += ", " + album;
    					}
    					if(hasYear) {
        					nowPlayingText += ", " + year;
    					}
    				} else if (hasAlbum) {
                        nowPlayingText += album;
                        if(hasYear) {
                            nowPlayingText += ", " + year;
                        }
    				} else if (hasYear) {
                        nowPlayingText += year;
    				}
    				nowPlayingText += ")";
    				
    			} else {
    				nowPlayingText = title;
    			}
    			if(item.isRemote()) {
    				if(nowPlayingText.length() > 0) {
    					nowPlayingText += " ";
    				}
    				nowPlayingText += item.uri;
    			}
    		} else {
    			String fileName = item.uri;
    			if(fileName != null && fileName.length() > 0) {
    				nowPlayingText = item.uri;
    			}
    		}
    	}
		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if(index != -1) {
			switch(item.getGroupId()) {
				case 1:
					// Groups 1 to 3 set a sound type. Without write-settings permission the
					// request detours through requestWriteSettingsPermission and resumes in
					// onActivityResult. If the matching switch is off, nothing happens but true is
					// still returned.
					if(ringtoneEnabled) {
						if(canWriteSettings()) {
							startSetRingtone(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if(notificationEnabled) {
						if(canWriteSettings()) {
							startSetRingtone(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if(alarmEnabled) {
						if(canWriteSettings()) {
							startSetRingtone(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					// Shares one row's text as plain text. A missing playlist or item shows an
					// error toast instead of sending.
					if(shareEnabled) {
					    Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null) {
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
                // Group 6 remembers the row and shows progress dialog 3. onPrepareDialog(3) then
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if(track != null) {
                            pendingInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
				// Group 11 downloads the track so that it plays when done. A PLAY intent for
				// AudioService with row index, player type 3, playlist id, manager prefix and
				// title is wrapped in a PendingIntent and handed to the cache service. It also
				// carries a PendingIntent for the manager's load intent.
				case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && (track.isDownloadable() && !track.type.isLiveStream())) {
                            PendingIntent pending = null;
                            // PendingIntents that differ only in extras count as the same one, and
                            // flag 0 keeps the existing one's extras. A distinct request code is
                            // therefore what keeps each row's target index apart.
                            int requestCode = RequestCodes.next();
                            Intent intent = Radio157784_PlaylistManager.createLoadIntent(this, "Radio157784_playlist.json");

                            Playlist listCopy = playlist;
                            String itemTitle = track.title;

                            Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                            cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                            cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if(listCopy != null) {
                                cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", listCopy.id);
                            }
                            cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio157784_PlaylistManager.getPrefix());
                            if(itemTitle != null && !itemTitle.isEmpty()) {
                                cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", itemTitle);
                            }
                            int reloadId = RequestCodes.next();
                            PendingIntent reloadPending = PendingIntent.getService(this, reloadId, intent, 0);

                            cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", reloadPending);

                            pending = PendingIntent.getService(this, requestCode, cacheIntent, 0);
                            if (pending != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY set and the
                                // PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, pending);
                                } else {
                                    intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio157784");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
					break;
				// Group 12 downloads only, with AUTOPLAY false. Like group 11 it skips live
				// streams and items that are not downloadable.
				case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && (track.isDownloadable() && !track.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
				// Group 13 cancels a download and needs the cache service bound. Otherwise nothing
				// is done.
				case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
				// Group 19 removes the cached copy, by direct call when bound or by a DELETE
				// intent.
				case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
				case 14:
				case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio157784");
					break;
				// Pause and stop (groups 16 and 17) act only when the service plays this playlist
				// and the row is its current track. Auto-play is turned off first.
				case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        Intent intent;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
					break;
				case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        Intent intent;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
					break;
				// Group 18 resets the stored progress of the row to 0. When the row is the
				// service's current track, playback is stopped first. Rows are redrawn only if
				// something was reset.
				case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if(audioCacheService != null){
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Any recognised group returns true, even when its checks let nothing happen.
			return true;
		}
		return super.onContextItemSelected(item);
	}

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if(swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    public void onPause() {
		super.onPause();
        saveListState();
        retainingInstance = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch(id) {
            case 2:
                // Each metadata row (heading, divider line, text) is shown only when its value is
                // non-empty and set to GONE otherwise, so empty fields leave no gap. The title
                // falls back to track_has_no_title.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
							
						    // The scroll is posted so it runs after layout has given the
						    // ScrollView its content height. trackInfoScrollY is 0 for a new
						    // result and holds the saved offset after recreation.
						    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						    if(scrollView != null) {
						        scrollView.post(new Runnable() {
						                @Override
						                public void run() {
						                    scrollView.scrollTo(0, trackInfoScrollY);
						                }
						            });
						    }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
			// Runs every time dialog 3 is shown. Live streams use StreamInfoTask unless their URI
			// is the last bad one, which gets empty info at once. Assets are opened from the APK's
			// assets, and anything else uses RemoteInfoTask.
			case 3:
                final AudioItem itemIn = pendingInfoItem;
                if(itemIn != null) {
					final AudioItem item = itemIn;
					if(item.type.isLiveStream()) {
						boolean offline = false;
						if(differsFromLastBadHtml(item.uri)) {
							pendingInfoItem = itemIn;
							StreamInfoTaskListener infoListener = new StreamInfoTaskListener(this, item);
							StreamInfoTask task = new StreamInfoTask(infoListener);
							infoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							offline = true;
						}
						if(offline) {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingInfoItem = itemIn;
						AssetTrackListener infoListener = new AssetTrackListener(this, item);
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            infoTask = task;
                            AssetFileDescriptor afd = null;
                            try {
                                String fileName = item.uri;
                                String sub = playlist != null ? playlist.folder : null;
                                // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3". A
                                // null or empty folder leaves the uri unchanged.
                                if(sub != null && !"".equals(sub)) {
                                    fileName = sub + "/" + fileName;
                                }
                                afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if(mainHandler != null) {
                                    mainHandler.post(new TrackInfoFailure(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(infoListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
					// With no pending item there is nothing to fetch, so dialog 3 is closed
					// through a posted runnable.
					if(mainHandler != null) {
						mainHandler.post(new NoPendingInfo(this));
					}
				}
                break;
        }
    }

	/**
	 * Called from the task listeners. It clears the fetch state at once, then on the main thread
	 * replaces dialog 3 with dialog 2, scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		this.infoTask = null;
		this.pendingInfoItem = null;

		if(mainHandler != null) {
			mainHandler.post(new Runnable() {
					public void run() {
                        removeDialog(3);
						fillTrackInfo(item, info);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						differsFromLastBadHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * Only stream info from TrackInfo2 fills the title and listener lines. Artist, album and year
	 * are always blanked and the description comes from the item. Example: song "S" on item "Radio
	 * One" gives "Radio One", two line breaks, then "S".
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastInfo;
		// TrackInfo2.empty() is compared by identity, so only that exact object counts as "no
		// info".
		if(info != null && info != TrackInfo2.empty()) {
			String br = System.getProperty("line.separator");
			if(info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + br + br + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any non-zero status selects the online string. The listener and bitrate lines
			// follow, each ended by the platform line separator except the last.
			String online = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastInfo = online + br;
			shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br;
			shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + br;
			shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + br;
			shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio157784_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        if(pendingInfoItem != null) {
        	savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingInfoItem);
        }
    	savedInstanceState.putString(EXTRA_LAST_BAD_7HTML, lastBadHtml);
        savedInstanceState.putBoolean(EXTRA_SHOW_TRACK_INFO, showingTrackInfo);
        
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(EXTRA_STARTING, refreshSpinning);
        savedInstanceState.putBoolean(EXTRA_NEED_REFRESH, needRefresh);
        savedInstanceState.putBoolean(EXTRA_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
        // Read on every start, so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed. bindRequested guards against a second
        // bind before onServiceConnected has run.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound whenever cacheBound is false, and onServiceConnected sets
        // that flag.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The five playback broadcasts. AudioServiceReceiver ignores them unless the service plays
        // this playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Replies from the playlist manager about loading, saving, expanding and errors, handled
        // by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service is already connected, the controls are brought up to date here. On a
        // first start audioService is still null and onServiceConnected does this instead.
        updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding, so a save
        // does not start while another write is in progress.
        if(playlistExpandable) {
            if(!Radio157784_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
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
		// The progress ticker can be posted on either view, so pending posts are removed from
		// both.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// Nulling the cached views makes setTrackTitle and the progress code look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;
        stopRefreshSpinner();
	}
    
    /**
     * 0xffffffff selects the theme's primary color. Any other value becomes the accent.
     * toolbarAccentColor is the theme's secondary color derived from the accent. The controls are
     * tinted with SRC_IN, which keeps each icon's shape and replaces its color.
     */
    private void applyToolbarColor(int swatchColor) {
    	if (swatchColor == 0xffffffff) {
    		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    		if (attr != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                accentColor = swatchColor;
    		}
    	} else {
            accentColor = swatchColor;
        }
        toolbarAccentColor = accentColor;
		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), accentColor);
		}

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView mediaStopButton = (ImageView)findViewById(R.id.stop);
        if(mediaStopButton != null) {
            mediaStopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Acts only while the service plays this playlist. The title is fetched only if no title view
     * is cached, and a position of -1 shows as 0:00. While playing, any pending tick is removed
     * before one is posted, so only one tick per second stays queued.
     */
    private void updatePlaybackUi() {
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                TextView trackTitle = trackTitleView;
                if(trackTitle == null) {
                    String title = audioService.getTrackTitle();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                String timeString = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeString);
                if(audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * The time view is looked up on first use and cached. If the layout lacks it, the call does
     * nothing.
     */
    private void setTimeText(String timeStr) {
        if(currentTimeView == null) {
            TextView mediaCurrentTime = (TextView)findViewById(R.id.time_current);
            currentTimeView = mediaCurrentTime;
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }
    
    /**
     * Play and pause are never both visible. While this playlist is playing, pause is shown and
     * play hidden; in every other case, including another playlist playing, it is the other way
     * round.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if(playButton == null) {
            ImageButton btn = (ImageButton)findViewById(R.id.play);
            playButton = btn;
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            ImageButton mediaPause = (ImageButton)findViewById(R.id.pause);
            pauseButton = mediaPause;
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True only with both service and playlist present and the service holding the same playlist
     * by isSameAs. Receivers and controls use this to ignore playback of other screens.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The track is read from the adapter, so nothing plays before refreshList has installed it or
     * while the service is unbound. Nulling trackTitleView makes updatePlaybackUi take the new
     * title from the service.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
            	audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                // If the binding was lost, the play intent is also used to bind again. The UI then
                // updates in onServiceConnected rather than here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            // Play hands the shown list to the service and starts at its current index, or at 0
            // without a playlist.
            if(id == R.id.play) {
            	if (audioService != null) {
                    audioService.setPlaylist(playlist);
                	audioService.playerType = 3;
                	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                	intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio157784");
                }
            } else if(id == R.id.pause) {
            	if(audioService != null) {
                	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
            	if(audioService != null) {
                	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                // Previous and next go through the service only while it plays this list.
                // Otherwise they only move the list's selection and redraw the rows.
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                        	adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                        	adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles shuffle and shows a toast naming the new state.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            } else if(id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without
                // a playlist it acts as if the mode were OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                    {
                        Playlist.RepeatMode nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(nextRepeatMode, message);
                    }
                    break;
                    case ONE_TRACK:
                    {
                        Playlist.RepeatMode nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(nextRepeatMode, message);
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        Playlist.RepeatMode nextRepeatMode = Playlist.RepeatMode.OFF;
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(nextRepeatMode, message);
                    }
                    break;
                    default:
                    break;
                }
            }
        }
    }
    
    /**
     * Sets the mode on both the shown playlist and the service's, which can be different objects.
     * It is stored under the PLAYLIST_MODE key. A toast appears only for non-empty text, so menu
     * changes stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // This local shadows the field. From here on it means the service's playlist.
        Playlist playlist = null;
        if(audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if(playlist != null) {
        	playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * Repeat mode goes to the service through its setter and to the shown list directly, then is
     * stored in preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
        	playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Makes the service adopt the given playlist, keeping its current track where both lists match.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list already matches the old shown list, the index is left
                // alone. Otherwise, if it is not the same playlist as the new one, nothing is
                // handed over and the method returns.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // Example: the service is at index 4 but playing item X, which is not item 4.
                    // X is looked up in the new list, first as an item and then by URI, say at 6,
                    // and 6 becomes current. If X is missing, index -1 fails isValidIndex and is
                    // not applied.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service had a list. Then the service
                // adopts the new list with player type 3.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    @Override
    public void onItemClick(int adapterPosition) {
        if(adapterPosition < 0) {
            return;
        }
        playTrack(adapterPosition);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio157784");
    }
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if(playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem track = playlist.getItem(adapterPosition);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, adapterPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, adapterPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, adapterPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, adapterPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, adapterPosition, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache's items for a file that can be downloaded
            if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                // A cached track offers delete (19) and any other downloadable one offers download
                // (12). Without a bound cache service, download is offered.
                if(audioCacheService != null && audioCacheService.isCached(track.uri)) {
                    menu.add(19, adapterPosition, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, adapterPosition, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Reconciles cache flags and states with the files on disk and the current playback. A file
     * counts as present only while external storage is mounted, so otherwise downloaded items lose
     * their flag or drop back to NONE. onPostExecute refreshes the list only if something changed
     * and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services the task reads. The task reads them from its
         * background thread.
         */
        Radio157784 activity;

		@Override
		protected void onCancelled() {

		}

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage state is read once per run. An unmounted card makes every file check
                // fail for that run.
                boolean storageMounted = isExternalStorageMounted();
                // Queued downloads are restarted only when NetworkState reports a connection.
                boolean mobileData = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist an empty item stands in, so samePlaying is false for
                    // every row.
                    AudioItem playingItem = (playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked for every row, so the cancel in onStop ends a long
                    // list early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track == null) {
                            continue;
                        }
                        String trackKey = track.uri;
                        boolean samePlaying = track.isSameAs(playingItem);
                        if (activity.audioCacheService.isDownloaded(trackKey)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(trackKey);
                            // A row marked cached whose file is gone loses the flag. A DOWNLOADED
                            // row gets the flag if its file exists, or drops back to NONE.
                            if (item.cached) {
                                boolean hasFile = storageMounted && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                                if (!hasFile) {
                                    activity.audioCacheService.setItemFlag(trackKey, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = storageMounted && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                                if (hasFile) {
                                    activity.audioCacheService.setItemFlag(trackKey, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = item.state;
                            if (mobileData && status == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.download(track.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!playing || !samePlaying) {
                                    activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The row being played gets STREAMING, PLAYING or PAUSED from the service
                        // on every run, and each such update counts as a change.
                        if (playing && samePlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service there is no playback state, so only the file checks run.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String trackKey = item.uri;
                        if (activity.audioCacheService.isDownloaded(trackKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackKey);
                            if (cacheItem.cached) {
                                boolean hasFile = storageMounted && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!hasFile) {
                                    activity.audioCacheService.setItemFlag(trackKey, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = storageMounted && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (hasFile) {
                                    activity.audioCacheService.setItemFlag(trackKey, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task or a run without changes leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

	/**
	 * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's playlist, sync
	 * it with the service and refresh the list. LOADED also saves it back. NOT_LOADED falls back
	 * to expanding and ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist;
                boolean atCurrentTrack;
                // Computed before playlist is replaced: true when the service has no list or holds
                // the one shown until now, so the service follows the shown list onto the new one.
                atCurrentTrack = audioService != null
                		&& (audioService.getPlaylist() == null
                			|| audioService.getPlaylist().isSameAs(playlist));
                // Loaded lists always get repeat OFF. Shuffle is read before the field is
                // replaced, so the old list's mode carries over.
                Playlist.RepeatMode repeatMode = accessRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				loadedPlaylist = Radio157784_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					savePlaylist();
					if(atCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                    updatePlaybackUi();
                    // When this list is paused, the time display stops blinking.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
				}
			} else if ("com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
			} else if ("com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist loadedPlaylist;
                boolean atCurrentTrack;
                atCurrentTrack = audioService != null
                		&& (audioService.getPlaylist() == null
                			|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = accessRepeatModeOff();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				loadedPlaylist = Radio157784_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					if(atCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not a playlist came back, so the spinner always ends after an
				// expansion reply.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws IllegalArgumentException for a name PlaylistStatus lacks.
					// Only ERROR_EXPANDING has an effect.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch(ps) {
						case ERROR_EXPANDING:
                        	stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Every broadcast is dropped unless the service plays this playlist, so playback started from
     * another screen leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and match a PlaybackState name, or valueOf
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    // Preparing shows the title and the pause button, starts blinking the time and
                    // resets it to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and stops the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.stop();
                        }
                        break;
                    // Stopped resets the seek bar and time and shows play. It clears the title
                    // unless it already shows the no_track text.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(Radio157784.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position goes to the seek bar when it exists, and always to the time
                // text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A real text that arrives while stopped is
                // blanked unless the title already shows no_track, matching the Stopped branch
                // above.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio157784.this.getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line. A broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio157784.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Reads the position once per second and posts itself again only while the service is playing,
     * so it stops by itself on pause or stop. onStop and updatePlaybackUi remove pending runs.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
        	if(audioService != null) {
		        if(seekBar != null) {
		            int position = audioService.getPosition();
		            if (position != -1) {
		                seekBar.setProgress(position);
		                setTimeText(TimeFormatter.format(position));
		            } else {
		                seekBar.setProgress(position);
		                setTimeText("0:00");
		            }
		            if(audioService.isPlaying()) {
		                seekBar.postDelayed(this, 1000);
		            }
		        } else {
		            int position = audioService.getPosition();
		            if (position != -1) {
		                setTimeText(TimeFormatter.format(position));
		            } else {
		                setTimeText("0:00");
		            }
		            if(audioService.isPlaying()) {
		                currentTimeView.postDelayed(this, 1000);
		            }
		        }
        	}
        }
    };
    
    /**
     * Each run of the runnable flips the time view between visible and invisible. Nothing happens
     * while the view is not yet cached.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Creates the adapter on the first call and later only swaps its playlist. With both playlist
     * and service present it runs pending auto-play once: an explicit row wins over row 0, and
     * play starts only if the service is stopped or paused on another list. Example: paused on
     * this list means no restart, but the flags are still cleared.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter == null) {
            PlaylistAdapter mAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio157784);
            recyclerView.setAdapter(mAdapter);
        } else {
            PlaylistAdapter mAdapter = (PlaylistAdapter)adapter;
            if(mAdapter != null) {
                mAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Without a service the flags stay set, and onServiceConnected runs the same auto-play
        // later.
        if (playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isRightPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isRightPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if(!autoPlayPending) {
                    return;
                }
                boolean isRightPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isRightPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// Brings the controls up to date as soon as the service reference exists, then stops
			// the blinking if this list is paused.
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}
			// An empty or missing service list is replaced by the shown one. When the service
			// already holds the same playlist, the activity adopts the service's instance and
			// gives it to the adapter, so indices and state match what is playing.
			if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                	boolean resume = playlist.isSameAs(serviceList);
                	if (resume) {
                		playlist = serviceList;
						audioService.playerType = 3;
                		audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(serviceList);
						}
                	}
                }
                // Pending auto-play runs here when the service connects after the playlist.
                // refreshList covers the opposite order. Each path clears the flags, so playback
                // starts at most once, and, as in refreshList, only when the service is stopped
                // or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // After connecting, the cache service is given the shared file name and asked to load
            // and delete the file named for this activity.
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio157784_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            controller = null;
        }
    };

	/**
	 * Builds the lower-cased base name plus "_event", which gives "radio_event".
	 */
	private static String getEventName()
    {
        String baseActivity = "Radio".toLowerCase();
        return baseActivity + "_event";
    }

	/**
	 * Checks in order: storage mounted, playlist present, valid row, not a live stream, and
	 * telephony when type is TYPE_RINGTONE. The first failing check shows a toast. On success
	 * SetRingtoneService gets the item, folder and type, and replies through broadcasts to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int type) {
		String errorMessage = "";
		if(isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if(playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
				if (track != null) {
					if(track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// The phone ringtone is refused on devices without
						// telephony. Notification and alarm sounds are still allowed.
						if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					errorMessage = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
			} else {
				errorMessage = getString(R.string.error_no_playlist);
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
		} else {
			errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types are accepted. Any other value throws
	 * IllegalArgumentException, so callers pass one of these constants.
	 */
	private String getSoundTypeName(int type) {
		String soundName = "";
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return soundName;
	}

    /**
     * Null or empty text shows nothing. Otherwise the shared Toast is updated and shown.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets as the manager's current playlist one built from name, modes and owner without tracks,
     * then sends the resource array ids. The service builds the tracks and saves them to the JSON
     * file. The answer is PLAYLIST_EXPANDED or ERROR, and the spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio157784_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio157784/radio_playlist_34";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio157784_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio157784_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio157784_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio157784_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio157784_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio157784_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Hands the shown playlist to the manager as its current one, then asks the service to write
     * it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.action.SAVE", null, this, Radio157784_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio157784_playlist.json");
        Playlist currentList = playlist;
        Radio157784_PlaylistManager.setCurrentPlaylist(currentList);
        startService(intent);
    }

    /**
     * With the menu item present the spinner view is shown at once and the flag stays false.
     * Without it only refreshSpinning is set, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean canStart = true;
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            canStart = false;
        }
        refreshSpinning = canStart;
    }

    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * statusText is updated even when the view is missing, so it can be saved and reapplied after
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        TextView trackTitle = trackTitleView;
        if(trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
            trackTitleView = trackTitle;
        }
        if(trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * Static, so it holds only the activity passed in. It closes dialog 3 from a posted run.
     */
    private static class NoPendingInfo implements Runnable {
        Radio157784 activity;
        NoPendingInfo(Radio157784 activity) {
            this.activity = activity;
        }
        public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * Closes dialog 3 after a failed asset lookup. A live stream's URI is recorded as bad, so the
     * next request shows empty info without a fetch.
     */
    private static class TrackInfoFailure implements Runnable {
        Radio157784 activity;
        AudioItem item;
        TrackInfoFailure(Radio157784 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        public void run() {
            activity.removeDialog(3);
            if(item != null) {
                if(item.type.isLiveStream()) {
                    activity.lastBadHtml = item.uri;
                }
            }
        }
    }

    /**
     * Forwards any result, null included, to showTrackInfo for the item it was built with.
     */
    private static class AssetTrackListener implements TrackInfoTask.Listener {
        Radio157784 activity;
        AudioItem item;
        AssetTrackListener(Radio157784 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void onResult(TrackInfo2 info) {
            activity.showTrackInfo(item, info);
        }

    }

	/**
	 * Shows the result, then records the URI as bad for status -1. Any other status, or null info
	 * (taken as 0), clears the bad URI.
	 */
	private static class StreamInfoTaskListener implements TrackInfoTask.Listener {
		Radio157784 activity;
		AudioItem item;
		StreamInfoTaskListener(Radio157784 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		@Override
		public void onResult(TrackInfo2 info) {
            activity.showTrackInfo(item, info);
			switch(info != null ? info.status : 0) {
				default:
                    activity.lastBadHtml = null;
					break;
				case -1:
                    activity.lastBadHtml = item.uri;
					break;
			}
        }
	}

    /**
     * Second permission step: WRITE_EXTERNAL_STORAGE. If it is missing, a rationale dialog or a
     * direct request follows, with the sound type as request code. If granted, types 1, 2 and 3
     * map to the RingtoneManager types, the sound is set and the pending fields are cleared.
     */
    private void startSetRingtone(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingPermissionType equals the type stored above, so the
                                // answer comes back under the same request code.
                                ActivityCompat.requestPermissions(Radio157784.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
				
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    startSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Loaded and expanded playlists always get repeat OFF through this.
	 */
	private static Playlist.RepeatMode accessRepeatModeOff() {
		return Playlist.RepeatMode.OFF;
	}
}
