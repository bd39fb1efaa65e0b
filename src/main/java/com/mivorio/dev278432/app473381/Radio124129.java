/*
 * Shows a fixed radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks offline copies of tracks.
 * The playlist is built from resource arrays, or, when it is expandable, loaded or expanded by
 * Radio124129_PlaylistManager, whose local broadcasts hand back the finished playlist. onStart
 * binds both services and registers three local receivers, and onStop undoes all of this, so
 * service references and receivers are only live between those two calls. onServiceConnected,
 * refreshList and the receivers all reconcile the shared playlist field with the service's own
 * playlist, and they consume the one-shot autoplay flags set in onCreate. Context-menu actions
 * open track-info dialogs, share a track, manage cached downloads, or set a track as a system
 * sound after the settings and storage permission steps.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, so taps on buttons and rows call straight back into
 * the methods below.
 */
public class Radio124129 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

	 @Override
	 protected boolean getHandleCustomWindowColor() {
	 	return false;
	 }
	 @Override
	 protected void onUserLeaveHint() {
	 }
	 @Override
	 protected void setContentView() {
		// audio_main holds the music_controls ViewStub that onCreate inflates with radio_controls,
		// and the recycler that lists the tracks.
		this.setContentView(R.layout.audio_main);
	 }
	/**
	 * Starts at -1, meaning it has not been looked up yet. onCreate fills it once from AppInfo,
	 * and the share actions use it to fall back to the app name.
	 */
	int appNameId = -1;
	/**
	 * The vertical scroll offset of the info dialog. onSaveInstanceState reads it from the live
	 * view, and onPrepareDialog applies it after layout; each newly fetched info sets it back to
	 * 0.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings are the texts for the info dialog (id 2). onPrepareDialog hides
	 * any section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is shown. It is saved
	 * in the bundle so a recreated activity rebuilds dialog 3 for the same item, and it is cleared
	 * when a result arrives or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch. It is cancelled when dialog 3 is cancelled and in onDestroy, and it
	 * is set to null once its result is handled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares against this value: a live stream whose uri equals it skips the network
	 * fetch and shows empty info. It is carried across recreation in the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing, so that it can be
	 * saved and put back on recreation.
	 */
	private String statusText;
	/**
	 * True when the playlist comes from the manager service (expanded, then saved as JSON) rather
	 * than being built in place. It enables the refresh item, the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * A one-shot request to start track 0 once both the playlist and the service exist.
	 * onServiceConnected or refreshList, whichever gets there first, clears it.
	 */
	private boolean autoPlayOnStart;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before the refresh menu item existed.
	 * onCreateOptionsMenu then shows the progress once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set for expandable playlists and
	 * saved in the bundle.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog (id 2) is open. The dialog's OK button and cancel clear it, and
	 * it is saved so the dialog content is rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list. When the service already holds an equivalent list, it is
	 * replaced by the service's own instance, so the current index and state are shared.
	 */
	private Playlist playlist;
	private AudioHolder playlistTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Bundle keys for onSaveInstanceState and onCreate. The first three instead key the activity's
	 * private preferences, written by saveScrollPosition.
	 */
	static final String KEY_LIST_INDEX = "listIndex";
	static final String KEY_PLAYER_STATE = "playerState";
	static final String KEY_CURRENT_TRACK = "currentTrack";
	static final String KEY_TRACK_INFO2_SHOUTCAST = "TrackInfoShoutcast";
	static final String KEY_TRACK_INFO2_DESCRIPTION = "TrackInfoDescription";
	static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String KEY_TRACK_INFO2_TITLE = "TrackInfoTitle";
	static final String KEY_TRACK_INFO2_ALBUM = "TrackInfoAlbum";
	static final String KEY_TRACK_INFO2_ARTIST = "TrackInfoArtist";
	static final String KEY_TRACK_INFO2_YEAR = "TrackInfoYear";
	static final String KEY_TRACK_INFO2_SCROLL_Y = "TrackInfoScrollY";
	static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
	static final String KEY_PROGRESS_REFRESH_NEEDED = "StartProgressWhenActionReady";
	static final String KEY_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
	static final String KEY_BAD_HTML = "LastBad7Html";
	static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * The launch intent may carry a track index to start at once. The fromNotification flag
	 * suppresses the default autoplay of track 0.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * The extra carrying the track index on play intents sent to AudioService.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev278432.app473381.extra.TRACK_INDEX";
	private static boolean enabledByDefault = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and the row index that wait on a
	 * permission answer; -1 means nothing is pending. The type is also used as the permission
	 * request code, so onRequestPermissionsResult can map each code back to its type.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the text of the one already shown.
	 */
	private Toast toast = null;
	/**
	 * Colors of the controls, overwritten by applyToolbarColor when a toolbar theme is found.
	 */
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private int toolbarSwatchColor;
	/**
	 * bindingPending stops onStart from starting a second bindService while one is still under
	 * way. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * These gate the context-menu entries and their handlers. With the values set here, share is
	 * offered and the three sound entries are not.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * All three receivers register here, so they receive only broadcasts sent within this process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private boolean blinkState = false;
	/**
	 * Created with the activity on the main thread. Fetch results post through it so that dialog
	 * changes run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * A track index from the launch intent, or -1 for none. It takes precedence over
	 * autoPlayOnStart and is consumed once, by onServiceConnected or by refreshList.
	 */
	private int autoPlayTrackIndex = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceRef. A null from get() leaves
			// audioService null, and the checks below allow for that.
			Radio124129.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Radio124129.this.serviceBound = true;
			Radio124129.this.updatePlaybackUi();
			// If the service is already paused on this playlist when the activity attaches, the
			// blinking of the current time is restarted to show the pause.
			if (Radio124129.this.audioService != null && Radio124129.this.isPlaylistPlaying()
					&& Radio124129.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Radio124129.this.blinkTimer != null) {
					Radio124129.this.blinkTimer.start();
				}
			}
			if (Radio124129.this.playlist != null && Radio124129.this.audioService != null) {
				Playlist svcPlaylist = Radio124129.this.audioService.getPlaylist();
				// If the service holds a non-empty playlist equal to ours, we adopt its instance.
				// If it holds none or an empty one, it is given ours. If it holds a different
				// non-empty list, both are left as they are.
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (Radio124129.this.playlist.isSameAs(svcPlaylist)) {
						Radio124129.this.playlist = svcPlaylist;
						// Player type 3 is the value this activity puts into every service intent
						// and assignment.
						Radio124129.this.audioService.playerType = 3;
						Radio124129.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Radio124129.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					Radio124129.this.audioService.setPlaylist(Radio124129.this.playlist);
					Radio124129.this.audioService.playerType = 3;
					Radio124129.this.audioService.setAutoPlay(false);
				}
				// Because && binds tighter than ||, this reads as stopped, or paused on some other
				// playlist. For example, a service paused on this same list gives false, so the
				// user's paused track is not replaced by an autoplay.
				boolean mayPlay = Radio124129.this.audioService.isStopped() || Radio124129.this.audioService.isPaused() && !Radio124129.this.isPlaylistPlaying();
				// The track index is consumed even when playback is not allowed, and
				// autoPlayOnStart is cleared with it, so refreshList does not start anything
				// later.
				if (Radio124129.this.autoPlayTrackIndex >= 0) {
					if (mayPlay) {
						Radio124129.this.playTrack(Radio124129.this.autoPlayTrackIndex);
					}
					Radio124129.this.autoPlayTrackIndex = -1;
					Radio124129.this.autoPlayOnStart = false;
					return;
				}
				if (Radio124129.this.autoPlayOnStart) {
					if (mayPlay) {
						Radio124129.this.playTrack(0);
					}
					Radio124129.this.autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio124129.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Radio124129.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Radio124129.this.cacheBound = true;
			// The cache service is pointed at the shared cache file first, then asked to load the
			// activity's own cache file and delete it.
			Radio124129.this.audioCacheService.switchToFile("audio_cache.dat");
			Radio124129.this.audioCacheService.requestLoadAndDelete("Radio124129_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio124129.this.cacheBound = false;
			// playlistTask is dropped together with the cache binding.
			Radio124129.this.playlistTask = null;
		}
	};
	// toggles the visibility of the current time while playback is paused
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the visibility of the time view, then inverts blinkState so the next
			// tick does the opposite. Since blinkState starts false, the first tick hides the
			// time.
			if (Radio124129.this.currentTimeView != null) {
				if (Radio124129.this.blinkState) {
					Radio124129.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Radio124129.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Radio124129.this.blinkState = !Radio124129.this.blinkState;
			}
		}
	});
	/**
	 * Polls the service position once a second while it is playing. It reschedules itself on the
	 * seek bar when there is one, otherwise on the time view, and stops rescheduling as soon as
	 * the service is not playing. A position of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Radio124129.this.audioService != null) {
				if (Radio124129.this.seekBar != null) {
					int position = Radio124129.this.audioService.getPosition();
					if (position != -1) {
						Radio124129.this.seekBar.setProgress(position);
						Radio124129.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Radio124129.this.seekBar.setProgress(position);
						Radio124129.this.setCurrentTimeText("0:00");
					}
					if (Radio124129.this.audioService.isPlaying()) {
						Radio124129.this.seekBar.postDelayed(Radio124129.this.progressRunnable, 1000L);
					}
					return;
				}
				int position = Radio124129.this.audioService.getPosition();
				if (position != -1) {
					Radio124129.this.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					Radio124129.this.setCurrentTimeText("0:00");
				}
				if (Radio124129.this.audioService.isPlaying()) {
					Radio124129.this.currentTimeView.postDelayed(Radio124129.this.progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * with the current playback state, off the main thread. It returns a Boolean that says whether
	 * any record changed. It reads everything through its activity field, which must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

		Radio124129 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				AudioCacheService cacheService = activity.audioCacheService;
				boolean isWiFi = NetworkState.isWifi();
				boolean fileFound;
				if (activity.audioService != null) {
					// isPlayer is true when the service holds this playlist. If it holds another
					// list, an empty placeholder item is used, so isCurrent is false for every
					// row.
					boolean isPlayer = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playerItem = isPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						// Cancellation is checked once per item, so a cancel in onStop stops the
						// loop at the next item.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						CacheItem cacheItem;
						CacheItem.CacheState state;
						boolean isCurrent = item.isSameAs(playerItem);
						if (cacheService.isDownloaded(fromUri)) {
							cacheItem = cacheService.getCacheItem(fromUri);
							// A record marked cached whose file no longer exists loses its cached
							// flag.
							if (cacheItem.cached) {
								fileFound = activity.cacheFileExists(cacheItem.fileName);
								if (!fileFound) {
									cacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								fileFound = activity.cacheFileExists(cacheItem.fileName);
								if (fileFound) {
									cacheService.setItemFlag(fromUri, true);
								} else {
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							state = cacheItem.state;
							// On Wi-Fi, queued items start downloading here, unless they are live
							// streams or cannot be downloaded. Starting a download does not count
							// as a change.
							if (isWiFi && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								if (!isPlayer || !isCurrent) {
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item's state is derived from the service: streaming or
						// playing, otherwise paused. In any other state, continue skips the change
						// flag.
						if (isPlayer && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}
							changed = true;
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						if (cacheService.isDownloaded(fromUri)) {
							CacheItem cacheItem = cacheService.getCacheItem(fromUri);
							if (cacheItem.cached) {
								fileFound = activity.cacheFileExists(cacheItem.fileName);
								if (!fileFound) {
									cacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								fileFound = activity.cacheFileExists(cacheItem.fileName);
								if (fileFound) {
									cacheService.setItemFlag(fromUri, true);
								} else {
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object object) {
			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			Boolean changed = (Boolean) object;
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

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio124129_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Sets up the views, restores saved state, decides on autoplay, and then either builds the
	 * playlist at once or asks the manager service for it. Playback state itself waits until the
	 * service connects in onStart.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		boolean recreated;
		boolean autoPlayOnStart = false;
		// The broadcast manager must exist before onStart registers the receivers.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio124129_activity_title);
		// The controls layout is swapped into the stub before the button lookups below, which
		// search the inflated views.
		ViewStub controlsPlaceholder = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsPlaceholder != null) {
			controlsPlaceholder.setLayoutResource(R.layout.radio_controls);
			// The inflated controls keep their own ids from radio_controls.
			controlsPlaceholder.setInflatedId(View.NO_ID);
			if (controlsPlaceholder.inflate() == null) {
				controlsPlaceholder.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only while its field is null. A layout without that button
		// leaves the field null, and no listener is set.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameId == -1) {
			this.appNameId = AppInfo.getAppNameId(this);
		}
		boolean showingInfo = false;
		// A non-null bundle means the activity is being recreated. The restored info fields let
		// onPrepareDialog rebuild a dialog that was open.
		if (bundle != null) {
			recreated = true;
			showingInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingInfo;
			this.lastBadHtml = bundle.getString(KEY_BAD_HTML);
			this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable(KEY_GETTING_TRACK_INFO);
			// A fetch that was in progress counts as showing info. This forces maxAge to 0 below.
			if (this.pendingTrackInfoItem != null) {
				showingInfo = true;
			}
			this.trackInfoTitle = bundle.getString(KEY_TRACK_INFO2_TITLE);
			this.trackInfoAlbum = bundle.getString(KEY_TRACK_INFO2_ALBUM);
			this.trackInfoArtist = bundle.getString(KEY_TRACK_INFO2_ARTIST);
			this.trackInfoYear = bundle.getString(KEY_TRACK_INFO2_YEAR);
			this.trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO2_SHOUTCAST);
			this.trackInfoDescription = bundle.getString(KEY_TRACK_INFO2_DESCRIPTION);
			this.trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO2_SCROLL_Y, 0);
			this.statusText = bundle.getString(KEY_STATUS_TEXT);
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean(KEY_PROGRESS_REFRESH_NEEDED);
			this.refreshNeeded = bundle.getBoolean(KEY_REFRESH_NEEDED);
			this.playlistExpandable = bundle.getBoolean(KEY_EXPANDABLE_PLAYLIST);
		} else {
			recreated = false;
		}
		Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The launch track index is read only on a fresh start, so a rotation does not start
			// the track again.
			this.autoPlayTrackIndex = recreated ? -1 : intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		// Autoplay happens only on a fresh launch not opened from the notification. For example, a
		// tap on the notification, or recreation after a rotation, leaves the current playback
		// untouched.
		if (!recreated && !fromNotification) {
			autoPlayOnStart = true;
		}
		this.autoPlayOnStart = autoPlayOnStart;
		// While the manager is loading or expanding, no load or build starts here; its broadcast
		// delivers the playlist.
		if (!Radio124129_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the list is expandable is decided from the track types and files resource
			// arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124129_track_types, R.array.Radio124129_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// A cached playlist up to one day old is accepted, but a maxAge of 0
				// forces a reload while track info is on screen.
				long maxAgeMillis = (!this.showingTrackInfo && !showingInfo) ? DateUtils.DAY_IN_MILLIS : 0;
				this.loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays, with
				// repeat off. At this point neither playlist nor service exists, so
				// getPlaylistMode gives SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio124129/radio_playlist_31";
				expander = expander.fromResources(this, R.array.Radio124129_track_files, R.array.Radio124129_track_titles, R.array.Radio124129_track_descriptions, R.array.Radio124129_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				Playlist.ShuffleMode mode = this.getPlaylistMode();
				expander.shuffleMode = mode;
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				// The service is not bound yet, so refreshList only fills the adapter here, and
				// autoplay is left to onServiceConnected.
				this.refreshList();
			}
		} else {
			// On recreation, playlistExpandable and refreshNeeded keep their bundle values.
			// Progress is shown only while the manager is expanding, not while it is loading.
			if (!recreated) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124129_track_types, R.array.Radio124129_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Radio124129_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		// The hardware volume keys control playback volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation at creation is recorded in lastRotation.
			this.lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the color from the toolbar theme.
		this.applyToolbarColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// When share stays in the menu it is forced into the action bar with its own icon;
		// otherwise it is removed.
		if (this.shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Share is kept in the action bar.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. If progress was requested before
		// the menu existed, showRefreshAction runs again now that the item is present.
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The audio service is bound only when neither a binding nor a pending bind exists. The
		// playback UI is filled in later by onServiceConnected.
		boolean needService = false;
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindingPending) {
			this.bindingPending = true;
			needService = true;
		}
		if (needService) {
			Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			// Binding also creates the service when it is not running.
			this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound again after each onStop, since onStop unbinds it.
		if (!this.cacheBound) {
			this.bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each register method returns early when its receiver already exists, so repeated onStart
		// calls register each receiver once.
		this.registerAudioReceiver();
		this.registerRingtoneReceiver();
		this.registerPlaylistReceiver();
		// This does nothing until audioService is set, which happens when the service connects.
		this.updatePlaybackUi();
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, item present, not a
	 * live stream, and a phone line for ringtones. The first check that fails shows its toast.
	 * When all pass, the item, the playlist folder and the type go to SetRingtoneService.
	 */
	private void setAsSound(int itemIndex, int ringtoneType) {
		if (Radio124129.isExternalStorageMounted()) {
			String folder;
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}
				if (item != null) {
					folder = this.playlist.folder;
					if (item.type.isLiveStream()) {
						String msg = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone needs telephony. Notification and alarm sounds skip this check.
					if (!this.hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", folder);
					serviceIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(serviceIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasCellularPhone() {
		TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone.
		return tManager == null ? true : tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// The scroll offset is read from the live dialog only while it is shown. Otherwise the key
		// is not written, and onCreate falls back to 0.
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackInfoItem != null) {
			bundle.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingTrackInfoItem);
		}
		// lastBadHtml and the six text fields are saved even when null, so a recreated activity
		// ends up with the same values.
		bundle.putString(KEY_BAD_HTML, this.lastBadHtml);
		bundle.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(KEY_TRACK_INFO2_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		bundle.putString(KEY_TRACK_INFO2_TITLE, this.trackInfoTitle);
		bundle.putString(KEY_TRACK_INFO2_ALBUM, this.trackInfoAlbum);
		bundle.putString(KEY_TRACK_INFO2_ARTIST, this.trackInfoArtist);
		bundle.putString(KEY_TRACK_INFO2_YEAR, this.trackInfoYear);
		bundle.putString(KEY_TRACK_INFO2_SHOUTCAST, this.trackInfoShoutcast);
		bundle.putString(KEY_TRACK_INFO2_DESCRIPTION, this.trackInfoDescription);
		bundle.putBoolean(KEY_PROGRESS_REFRESH_NEEDED, this.startProgressWhenReady);
		bundle.putBoolean(KEY_REFRESH_NEEDED, this.refreshNeeded);
		bundle.putBoolean(KEY_EXPANDABLE_PLAYLIST, this.playlistExpandable);
		bundle.putString(KEY_STATUS_TEXT, this.statusText);
	}

	@Override
	public void onDestroy() {
		// Cancelling the fetch and clearing the pending item keeps a late result from trying to
		// show a dialog on this activity.
		if (this.trackInfoTask != null) {
			TrackInfoTask oldTask = this.trackInfoTask;
			oldTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.blinkTimer.stop();
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Hands the manager an empty playlist with this activity's name, modes and owner, then asks it
	 * to expand the resource arrays and save the result to the JSON file. The PLAYLIST_EXPANDED
	 * broadcast then replaces the playlist, and the refresh progress shows until that broadcast or
	 * an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev278432.app473381.Radio124129.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio124129_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio124129/radio_playlist_31";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode mode = this.getPlaylistMode();
		expander.shuffleMode = mode;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio124129_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124129_track_files);
		managerIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124129_track_titles);
		managerIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124129_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124129_track_types);
		managerIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124129_playlist.json");
		managerIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(managerIntent);
		this.showRefreshAction();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row and the playback position in the list are persisted on every
		// pause, and refreshList restores the row.
		this.saveScrollPosition();
		this.retaining = false;
	}

	// -1 takes the color from the toolbar theme
	private void applyToolbarColor(int colorFromToolbar) {
		if (colorFromToolbar == -1) {
			int primaryToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (primaryToolbarTheme != 0) {
				colorFromToolbar = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryToolbarTheme));
				this.toolbarColor = colorFromToolbar;
			}
		} else {
			this.toolbarColor = colorFromToolbar;
		}
		// The accent color defaults to the primary color and is replaced by the theme's secondary
		// color when the toolbar theme resolves. The play, pause and stop icons and both texts are
		// then tinted with the primary color.
		this.toolbarAccentColor = this.toolbarColor;
		int accentToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (accentToolbarTheme != 0) {
			colorFromToolbar = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentToolbarTheme), this.toolbarColor);
			this.toolbarAccentColor = colorFromToolbar;
		}
		ImageView btnView = (ImageView) this.findViewById(R.id.play);
		if (btnView != null) {
			btnView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		btnView = (ImageView) this.findViewById(R.id.pause);
		if (btnView != null) {
			btnView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
		btnView = (ImageView) this.findViewById(R.id.stop);
		if (btnView != null) {
			btnView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED when the saved file is usable within maxAge, or
	 * with PLAYLIST_NOT_LOADED, which makes the receiver expand the list.
	 */
	private void loadPlaylist(long maxAge) {
		Intent getPlaylistIntent = new Intent("com.mivorio.dev278432.app473381.Radio124129.PlaylistManager.action.LOAD", null, this, Radio124129_PlaylistManager.class);
		getPlaylistIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124129_playlist.json");
		getPlaylistIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(getPlaylistIntent);
	}

	/**
	 * Clears the task state at once, then posts the dialog work to the main thread. The progress
	 * dialog (id 3) is removed before the info dialog (id 2) is shown with a scroll offset of 0.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio124129.this.removeDialog(3);
					Radio124129.this.setTrackInfo(item, trackInfo);
					Radio124129.this.trackInfoScrollY = 0;
					Radio124129.this.showingTrackInfo = true;
					Radio124129.this.showDialog(2);
					Radio124129.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields for a live stream. The result is compared by reference with
	 * TrackInfo2.empty(), so that instance counts as no info. The artist, album and year fields
	 * are blanked, which hides those sections.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String shoutCast;
		if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title the dialog title becomes the item title, two line breaks, then the
			// song, for example "Station", then a blank line, then "Song A".
			if (trackInfo.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			// A non-zero status is shown as online. The listener counts and the bitrate follow,
			// one per line.
			int statusId = trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			String status = this.getString(statusId);
			StringBuilder sb = new StringBuilder();
			sb.append(status);
			sb.append(lineSeparator);
			sb.append(this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
			sb.append(lineSeparator);
			sb.append(this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
			sb.append(lineSeparator);
			sb.append(this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
			sb.append(lineSeparator);
			sb.append(this.getString(R.string.metadata_bitrate, trackInfo.bitrate));
			shoutCast = sb.toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutCast = "";
		}
		this.trackInfoShoutcast = shoutCast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Sets the mode on both the local and the service playlist, which may be the same instance,
	 * and persists it under PLAYLIST_MODE. A toast is shown only for non-empty feedback, and menu
	 * callers pass null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String feedbackText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = newMode;
		}
		Playlist svcPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = newMode;
		}
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if ((feedbackText != null) && (feedbackText.length() > 0)) {
			this.showToast(feedbackText);
		}
	}

	/**
	 * Sets the mode on the service through setRepeatMode and on the local playlist, and persists
	 * it under REPEAT_MODE in the same preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedbackText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((feedbackText != null) && (feedbackText.length() > 0)) {
			this.showToast(feedbackText);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by the which argument. Back or
		// an outside tap goes to the cancel listener.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean shouldPause) {
		int visibility;
		// Pause is shown only if asked for and the service holds this playlist. For example, a
		// service playing another screen's list leaves play visible here.
		boolean realShouldPause = shouldPause && this.isPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			// Exactly one of play and pause is shown.
			visibility = realShouldPause ? View.GONE : View.VISIBLE;
			this.playButton.setVisibility(visibility);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			visibility = realShouldPause ? View.VISIBLE : View.GONE;
			this.pauseButton.setVisibility(visibility);
		}
	}

	private boolean isNewHtml(String newHtml) {
		// A null uri never counts as new.
		return (newHtml != null) && !newHtml.equals(this.lastBadHtml);
	}

	/**
	 * Stores the pending request, then asks the user. Negative, cancel and any other answer clear
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
		this.pendingPermissionType = permissionType;
		this.pendingItemIndex = itemIndex;
		String msg = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// The positive button opens the system write-settings screen; the
					// result comes back in onActivityResult with code 50.
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
						Radio124129.this.startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Radio124129.this.pendingPermissionType = -1;
						Radio124129.this.pendingItemIndex = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Radio124129.this.pendingPermissionType = -1;
				Radio124129.this.pendingItemIndex = -1;
			}
		});
	}

	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// The toast is created once with empty text and then reused.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int colorFromToolbar) {
		// A swatch of -1 means none was found: the background is left alone, but the colors are
		// still applied.
		if (swatch != -1) {
			this.toolbarSwatchColor = swatch;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		this.applyToolbarColor(colorFromToolbar);
	}

	/**
	 * With storage permission already granted, the sound is set at once and the pending state is
	 * cleared. Otherwise a rationale dialog or the system prompt asks for the permission, using
	 * the type as the request code, and onRequestPermissionsResult finishes the job. A type
	 * outside 1 to 3 with permission granted only clears the pending state.
	 */
	private void assignSoundWithPermission(int permissionType, int itemIndex) {
		this.pendingPermissionType = permissionType;
		this.pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
			switch (permissionType) {
				case 1: {
					this.setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingPermissionType = -1;
			this.pendingItemIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			String msg = this.getString(R.string.file_save_permission_request);
			this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Radio124129.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio124129.this.pendingPermissionType);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							Radio124129.this.pendingPermissionType = -1;
							Radio124129.this.pendingItemIndex = -1;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Radio124129.this.pendingPermissionType = -1;
					Radio124129.this.pendingItemIndex = -1;
				}
			});
		} else {
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still survives
	 * recreation.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted. Any other value throws
	 * IllegalArgumentException, and every caller passes one of the three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		return this.getString(resId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes back from the write-settings screen. The result code is ignored because
		// canWriteSettings checks the permission again. If it is now granted, the stored request
		// goes on to the storage permission step.
		switch (requestCode) {
			case 50: {
				if (this.canWriteSettings()) {
					if ((this.pendingPermissionType != -1) && (this.pendingItemIndex != -1)) {
						this.assignSoundWithPermission(this.pendingPermissionType, this.pendingItemIndex);
					}
				} else {
					this.pendingPermissionType = -1;
					this.pendingItemIndex = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Works only while the service holds this playlist. It refreshes the time and buttons, and
	 * starts the one-second polling when playing.
	 */
	private void updatePlaybackUi() {
		if ((this.audioService != null) && this.isPlaylistPlaying()) {
			boolean shouldPause;
			if (this.audioService.hasTrack()) {
				// The title is pulled from the service only after the cached view was dropped,
				// which playTrack and onStop do, so a title set by broadcast is not overwritten.
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int currentPosition = this.audioService.getPosition();
				String posStr = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
				this.setCurrentTimeText(posStr);
				shouldPause = this.audioService.isPlaying();
				if (shouldPause && (this.currentTimeView != null)) {
					// Removing the callback first keeps repeated calls from starting two polling
					// loops.
					this.currentTimeView.removeCallbacks(this.progressRunnable);
					this.currentTimeView.postDelayed(this.progressRunnable, 1000);
				}
			} else {
				this.setCurrentTimeText("0:00");
			}
			shouldPause = this.audioService.isPlaying();
			this.updatePlayPauseButtons(shouldPause);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	private void registerPlaylistReceiver() {
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124129.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio124129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio124129.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio124129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio124129.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M, the write-settings permission is granted at install, so this reports
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			case R.id.share: {
				String shareText = "";
				// The share text is picked in order: the service's now-playing text (skipped when
				// it is the no_track text), with the uri added for remote items; then the
				// playlist's current item; then the app name. For example, title Jazz on a remote
				// stream gives the listening_to text for Jazz, a space, then the stream uri.
				if ((this.audioService != null) && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, title);
					}
					AudioItem nowPlayingItem = this.audioService.getCurrentItem();
					if ((nowPlayingItem != null) && nowPlayingItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + nowPlayingItem.uri;
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					String appFeatureName = AppInfo.getAppName(this, this.appNameId);
					shareText = this.getString(R.string.listening_to, appFeatureName);
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			// The repeat items count as handled only when a playlist exists; otherwise the item
			// goes to the superclass.
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			}
			// Saves the list position before the list is replaced, then expands the playlist again
			// and logs the refresh.
			case R.id.refresh: {
				this.saveScrollPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio124129");
				handled = true;
			}
		}
		// Items this method does not handle go on to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * If the refresh item does not exist yet, the progress is deferred through
	 * startProgressWhenReady.
	 */
	private void showRefreshAction() {
		boolean start;
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.refresh_action_view);
			start = false;
		} else {
			start = true;
		}
		this.startProgressWhenReady = start;
	}

	private void saveScrollPosition() {
		SharedPreferences preferences;
		if (this.layoutManager != null) {
			int listIndex = 0;
			// NO_POSITION, for an empty list or one with no fully visible row, is stored as row 0.
			listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);
					// The playback state name and the current index are stored next to the row
					// index when a playlist exists.
					if (this.playlist != null) {
						editor.putString(KEY_PLAYER_STATE, this.playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The adapter is created once, and later calls only swap its playlist. The autoplay rules
	 * match onServiceConnected. Without a service the flags are kept, so that onServiceConnected
	 * can act on them.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio124129));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		this.restoreScrollPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrackIndex >= 0) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Stopped, or paused on a different list, as in onServiceConnected. A service
				// paused on this same list is left alone.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrackIndex);
				}
				this.autoPlayTrackIndex = -1;
			} else {
				if (!this.autoPlayOnStart) {
					return;
				}
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}
			// After any autoplay decision, a consumed track index also clears autoPlayOnStart.
			this.autoPlayOnStart = false;
		}
	}

	private void registerAudioReceiver() {
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types from assignSoundWithPermission. A grant sets
		// the stored item as that sound.
		switch (requestCode) {
			case 1: {
				// An empty result array means the request was cancelled.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared for every code, whether granted, denied or passed to the
		// superclass.
		this.pendingPermissionType = -1;
		this.pendingItemIndex = -1;
	}

	private void setCurrentTimeText(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Needs the adapter on the recycler and a bound service: without a service only the playlist
	 * index moves. The service gets this playlist, and then a play intent with the index.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if ((item != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			this.startService(intent);
			// Dropping the cached title view makes the next updatePlaybackUi fetch the title from
			// the service.
			this.trackTitleView = null;
			// If the service is not bound, the play intent doubles as the bind intent, and
			// onServiceConnected updates the UI.
			if (!this.serviceBound) {
				this.bindingPending = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}
		}
	}

	/**
	 * The mode comes from the local playlist first, then the service, and is SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * True when the service holds a playlist equal to this one, whatever its state, including
	 * paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		boolean playing = false;
		if ((this.audioService != null) && (this.playlist != null)) {
			Playlist svcPlaylist = this.audioService.getPlaylist();
			playing = this.playlist.isSameAs(svcPlaylist);
		}
		return playing;
	}

	/**
	 * For dialog 3 this starts the fetch for pendingTrackInfoItem. Live streams use StreamInfoTask
	 * unless the uri equals lastBadHtml, assets are opened from the app's assets, and other items
	 * use RemoteInfoTask. For dialog 2 it fills the cached info view.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != 2) {
			if (id == 3) {
				final AudioItem trackInfoItem = this.pendingTrackInfoItem;
				if (trackInfoItem != null) {
					if (trackInfoItem.type.isLiveStream()) {
						if (this.isNewHtml(trackInfoItem.uri)) {
							this.pendingTrackInfoItem = trackInfoItem;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
								@Override
								public void onResult(TrackInfo2 trackInfo) {
									Radio124129.this.showTrackInfo(trackInfoItem, trackInfo);
								}
							});
							this.trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { trackInfoItem.uri });
						} else {
							this.showTrackInfo(trackInfoItem, TrackInfo2.empty());
						}
						return;
					}
					this.pendingTrackInfoItem = trackInfoItem;
					TrackInfoTask.Listener trackInfoLoader = new TrackInfoTask.Listener() {
						@Override
						public void onResult(final TrackInfo2 info) {
							// A null result is treated as empty strings. An empty title then falls
							// back to the item's title.
							final String title = info != null ? info.title : "", album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
							Radio124129.this.trackInfoTask = null;
							Radio124129.this.pendingTrackInfoItem = null;
							if (Radio124129.this.handler != null) {
								Radio124129.this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Radio124129.this.removeDialog(3);
										Radio124129.this.trackInfoTitle = (title != null) && (title.length() > 0) ? title : trackInfoItem.title;
										Radio124129.this.trackInfoAlbum = album;
										Radio124129.this.trackInfoArtist = artist;
										Radio124129.this.trackInfoYear = year;
										Radio124129.this.trackInfoShoutcast = "";
										Radio124129.this.trackInfoDescription = trackInfoItem.description;
										Radio124129.this.trackInfoScrollY = 0;
										Radio124129.this.showingTrackInfo = true;
										Radio124129.this.showDialog(2);
									}
								});
							}
						}
					};
					// Assets are opened under the playlist folder when there is one. For example,
					// folder radio and uri a.mp3 open radio/a.mp3.
					if (trackInfoItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoLoader);
						this.trackInfoTask = assetInfoTask;
						try {
							String fromUri = trackInfoItem.uri;
							String path = (this.playlist != null) ? this.playlist.folder : null;
							if ((path != null) && (!"".equals(path))) {
								fromUri = path + "/" + fromUri;
							}
							AssetFileDescriptor afd = this.getAssets().openFd(fromUri);
							AssetFileDescriptor[] param = new AssetFileDescriptor[]{afd};
							assetInfoTask.execute(param);
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Radio124129.this.removeDialog(3);
									}
								});
							}
						}
						return;
					}
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoLoader);
					this.trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[]{trackInfoItem.uri});
					return;
				}
				// With no pending item, as after onDestroy cleared it, the progress dialog is just
				// removed.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							Radio124129.this.removeDialog(3);
						}
					});
				}
			}
			return;
		}
		// Each of the five sections, with its heading, line and text, is shown only when its
		// string is non-empty.
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				CharSequence txt = (this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
				textView.setText(txt);
			}
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albunLine = this.trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albunLine != null) {
					albunLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albunLine != null) {
					albunLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The saved offset is applied in a post, after the dialog has laid out its
					// content; scrolling before layout would have no content to scroll.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Radio124129.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved before leaving unless the manager is already saving it,
		// so the next start can load it.
		if (this.playlistExpandable) {
			if (!Radio124129_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}
		// The sync task is cancelled here and its reference dropped, so it is not left running
		// after the activity stops.
		if (this.cacheSyncTask != null) {
			CacheSyncTask syncTask = this.cacheSyncTask;
			syncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// bindingPending is cleared together with the binding, so the next onStart binds again.
		if (this.serviceBound) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindingPending = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Both possible hosts of the polling runnable are cleared, since progressRunnable posts on
		// whichever view exists.
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressRunnable);
		}
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.progressRunnable);
		}
		// Cached views are dropped so that later calls look them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	/**
	 * Removes the progress view from the refresh item and cancels any deferred request for it.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			case 2: {
				// The info view is kept in a field so that onPrepareDialog and onSaveInstanceState
				// can reach its child views.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Radio124129.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Radio124129.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDlg = new ProgressDialog(this);
				dlg = progressDlg;
				String msg = this.getString(R.string.getting_track_info);
				progressDlg.setMessage(msg);
				progressDlg.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog only
				// while a fetch is running.
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Radio124129.this.trackInfoTask != null) {
							Radio124129.this.trackInfoTask.cancel(true);
							Radio124129.this.trackInfoTask = null;
							Radio124129.this.pendingTrackInfoItem = null;
							Radio124129.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dlg = super.onCreateDialog(id);
			}
		}
		return dlg;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void registerRingtoneReceiver() {
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and asks it to play the playlist's current
			// index, or index 0 when there is no playlist.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra(EXTRA_TRACK_INDEX, index);
					intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio124129");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next are sent to the service when it holds this playlist. Otherwise
				// only the local selection moves, and the list is redrawn.
				if (this.isPlaylistPlaying()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlaylistPlaying()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves repeat one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// with a toast naming the new mode.
				Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
		}
	}

	/**
	 * Builds the title with any artist, album and year in parentheses, appends the uri for remote
	 * items, and wraps the result in the listening_to text. For example, Song with artist A and
	 * year 1999 gives Song (A, 1999), and a title with only a year gives Song (1999). An item
	 * without a title uses its uri.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String nowPlaying;
		nowPlaying = "";
		if (currentItem != null) {
			nowPlaying = currentItem.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {

				String artist = currentItem.artist;
				boolean artistAvailable = false;
				if (artist != null && artist.length() > 0) {
				artistAvailable = true;
				}
				String album = currentItem.album;
				boolean albumAvailable = false;
				if (album != null && album.length() > 0) {
				albumAvailable = true;
				}
				String year = currentItem.year;
				boolean yearAvailable = false;
				if (year != null && year.length() > 0) {

				yearAvailable = true;
				}
				if (artistAvailable || albumAvailable || yearAvailable) {
					StringBuilder sb;
					nowPlaying = nowPlaying + " (";
					if (artistAvailable) {
						nowPlaying = nowPlaying + artist;
						if (albumAvailable) {
						nowPlaying = nowPlaying + ", " + album;
						}
						if (yearAvailable) {
						sb = new StringBuilder();
						sb.append(nowPlaying);
						sb.append(", ");
						sb.append(year);
						nowPlaying = sb.toString();
						}
					} else if (albumAvailable) {

						nowPlaying = nowPlaying + album;
						if (yearAvailable) {
							sb = new StringBuilder();
							sb.append(nowPlaying);
							sb.append(", ");
							sb.append(year);
							nowPlaying = sb.toString();
						}
					} else if (yearAvailable) {

						sb = new StringBuilder();
						sb.append(nowPlaying);
						sb.append(year);
						nowPlaying = sb.toString();
					}
					nowPlaying = nowPlaying + ")";
				}
				if (currentItem.isRemote()) {

					if (nowPlaying.length() > 0) {

						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + currentItem.uri;
				}
			} else {
				String uri = currentItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = currentItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, nowPlaying);
	}

	private boolean cacheFileExists(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise the
		// service resolves the name to a path, which is checked on disk.
		return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	// keeps the service's current track selected when its playlist is replaced by a reloaded one
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist svcPlaylist = this.audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// If the service's list does not match the current one and is not equivalent to
				// the new one, the service is playing something else and is left untouched.
				if (!svcPlaylist.matches(this.playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int selection = svcPlaylist.getCurrentIndex();
					// The service's own index is reused only if it still points to the item it is
					// playing. Otherwise that item is looked up in the new list, first as an item,
					// then by uri. For example, an index of 4 that no longer matches becomes the
					// item's new index, say 2.
					if (selection == -1 || !AudioItem.areSame(svcPlaylist.getItem(selection), this.audioService.getCurrentItem())) {
						AudioItem svcItem = this.audioService.getCurrentItem();
						if (svcItem != null) {
							selection = newPlaylist.indexOf(svcItem);
							if (selection == -1) {
								selection = newPlaylist.indexOfUri(svcItem.uri);
							}
						} else {
							selection = -1;
						}
					}
					if (newPlaylist.isValidIndex(selection)) {
						newPlaylist.setCurrentIndex(selection);
					}
				}
				// The new list takes over the service's playback state before the service is given
				// the list.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.mivorio.dev278432.app473381.Radio124129.PlaylistManager.action.SAVE", null, this, Radio124129_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124129_playlist.json");
		// The manager saves the playlist handed to it through its static slot, which must be set
		// before the SAVE intent starts.
		Radio124129_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(savePlaylistIntent);
	}

	/**
	 * The group id of each entry encodes its action, and the item id is the row position.
	 * onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

		if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasCellularPhone()) {
				contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// The offline cache's items for a file that can be downloaded
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				if (this.audioCacheService != null && this.audioCacheService.isCached(item.uri)) {
					contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
				} else {
					contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored, so nothing is played or logged.
		if (index < 0) {
			return;
		}
		this.playTrack(index);
		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio124129");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 is not a row position here, so the item goes to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The info entry stores the item and shows the progress dialog. onPrepareDialog then
		// starts the fetch.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					this.pendingTrackInfoItem = audioItem;
					this.showDialog(3);
				}
			}
			return true;
		}
		boolean logPlay = false;
		switch (groupId) {
			// Setting a sound needs two grants in turn: write-settings first, then storage. The
			// item id is carried through both steps.
			case 1:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.assignSoundWithPermission(1, itemId);
					} else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.assignSoundWithPermission(2, itemId);
					} else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.assignSoundWithPermission(3, itemId);
					} else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (this.shareEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = this.buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			// Downloads the item and plays it when the download is done. The play intent carries
			// the index, player type, playlist id, manager prefix, title, and a pending load
			// intent that lets the service reload the saved playlist. Each PendingIntent gets its
			// own request code from RequestCodes.next(), because intents that differ only in
			// extras would otherwise resolve to the same PendingIntent.
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio124129_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
						}
						Intent loadIntent = Radio124129_PlaylistManager.createLoadIntent(this, "Radio124129_playlist.json");
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							// The download goes through the bound cache service when there is one;
							// otherwise it is started by a DOWNLOAD intent with the same uri and
							// autoplay intent.
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(audioItem.uri, false, true, service);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", service);
								this.startService(downloadIntent);
							}
							logPlay = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						} else {
							this.audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				this.playTrack(itemId);
				logPlay = true;
				break;
			case 16:
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track.
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 18:
				// Resets the stored progress of the row to 0. If it is the playing track, playback
				// is stopped first. The list is redrawn only when something was changed.
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.stopPlayback();
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						// Without a bound cache service, the deletion is sent as a DELETE intent
						// instead.
						if (this.audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
							this.startService(deleteIntent);
						} else {
							this.audioCacheService.deleteFromCache(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (logPlay) {
			getEventName();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio124129");
		}
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart, an expandable list is refreshed from the manager. An EXPANDED status
		// starts a new expansion, and SAVED loads the file if it is at most a day old.
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio124129_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being kept across a configuration change. onPause clears
		// the flag.
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// The string is the value of Environment.MEDIA_MOUNTED, so storage that is read-only or
		// absent gives false.
		return "mounted".equals(state);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so another screen's
			// playback does not change these controls.
			if (Radio124129.this.isPlaylistPlaying()) {
				String state;
				String status;
				String msg;
				if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
					state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
					intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra is null or not a PlaybackState name. After
					// any state the list is redrawn, so the rows show the new state.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing: {
							if (Radio124129.this.audioService != null) {
								Radio124129.this.setTrackTitle(Radio124129.this.audioService.getNowPlayingText());
							}
							Radio124129.this.updatePlayPauseButtons(true);
							if ((Radio124129.this.blinkTimer != null) && (Radio124129.this.currentTimeView != null)) {
								Radio124129.this.blinkTimer.stop();
								Radio124129.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							if (Radio124129.this.seekBar != null) {
								Radio124129.this.seekBar.setProgress(0);
							}
							Radio124129.this.setCurrentTimeText("0:00");
							break;
						}
						case Stopped: {
							if (Radio124129.this.seekBar == null) {
								Radio124129.this.seekBar = (SeekBar) Radio124129.this.findViewById(R.id.seekbar);
							}
							if (Radio124129.this.seekBar != null) {
								Radio124129.this.seekBar.setProgress(0);
							}
							Radio124129.this.setCurrentTimeText("0:00");
							Radio124129.this.updatePlayPauseButtons(false);
							if ((Radio124129.this.blinkTimer != null) && (Radio124129.this.currentTimeView != null)) {
								Radio124129.this.blinkTimer.stop();
								Radio124129.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							// When stopped, the title is blanked unless it shows the no_track
							// text.
							if (Radio124129.this.statusText != null && !Radio124129.this.statusText.equals(Radio124129.this.getString(R.string.no_track))) {
								Radio124129.this.setTrackTitle("");
							}
							break;
						}

						case Playing: {
							Radio124129.this.updatePlaybackUi();
							Radio124129.this.updatePlayPauseButtons(true);
							if ((Radio124129.this.blinkTimer != null) && (Radio124129.this.currentTimeView != null)) {
								Radio124129.this.blinkTimer.stop();
								Radio124129.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}

						case Paused: {
							Radio124129.this.updatePlayPauseButtons(false);
							if (Radio124129.this.blinkTimer != null) {
								Radio124129.this.blinkTimer.start();
							}
							break;
						}
						default:
							break;
					}
					RecyclerView.Adapter adapter = Radio124129.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
					if (Radio124129.this.seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
						Radio124129.this.seekBar.setProgress(position);
						String posStr = TimeFormatter.format(position);
						Radio124129.this.setCurrentTimeText(posStr);
					} else {
						int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
						String posStr = TimeFormatter.format(position);
						Radio124129.this.setCurrentTimeText(posStr);
					}
				} else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					status = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text is replaced by no_track. A text that arrives while
					// the service is stopped blanks the title, unless it already shows no_track.
					if ((status == null) || (status.length() == 0)) {
						msg = Radio124129.this.getString(R.string.no_track);
						status = msg;
					} else if ((Radio124129.this.audioService != null) && (Radio124129.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((Radio124129.this.statusText != null) && !Radio124129.this.statusText.equals(Radio124129.this.getString(R.string.no_track))) {
							status = "";
						}
					}
					Radio124129.this.setTrackTitle(status);
				} else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
					// The error message, when present, replaces the track title.
					state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
					if (state != null) {
						Radio124129.this.setTrackTitle(state);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Takes the playlists the manager produced and makes them the shown list. It also handles
	 * NOT_LOADED by expanding, and a failed expansion by hiding the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.Radio124129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlayer = true;
				// isPlayer is computed against the old playlist: it is true when the service
				// exists and either has no playlist or holds the current one. The new list is then
				// handed to the service as well.
				if ((Radio124129.this.audioService == null) || ((Radio124129.this.audioService.getPlaylist() != null) && !Radio124129.this.audioService.getPlaylist().isSameAs(Radio124129.this.playlist))) {
					isPlayer = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio124129.this.getPlaylistMode();
				Playlist newPlaylist = Radio124129_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The new list gets repeat off and the current shuffle mode, is synced with
					// the service, and is shown. It is then saved again, and the buttons and pause
					// blinking are updated.
					Radio124129.this.playlist = newPlaylist;
					Radio124129.this.playlist.repeatMode = repeatMode;
					Radio124129.this.playlist.shuffleMode = shuffleMode;
					Radio124129.this.syncServicePlaylist(Radio124129.this.playlist);
					Radio124129.this.refreshList();
					Radio124129.this.savePlaylist();
					if (isPlayer) {
						Radio124129.this.audioService.setPlaylist(Radio124129.this.playlist);
						Radio124129.this.audioService.playerType = 3;
					}
					Radio124129.this.updatePlaybackUi();
					if ((Radio124129.this.audioService != null) && Radio124129.this.isPlaylistPlaying() && Radio124129.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Radio124129.this.blinkTimer != null) {
							Radio124129.this.blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev278432.app473381.Radio124129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old saved file leads to a full expansion from the resource
				// arrays.
				Radio124129.this.expandPlaylist();
			} else if ("com.mivorio.dev278432.app473381.Radio124129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayer = true;
				if ((Radio124129.this.audioService == null) || ((Radio124129.this.audioService.getPlaylist() != null) && !Radio124129.this.audioService.getPlaylist().isSameAs(Radio124129.this.playlist))) {
					isPlayer = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio124129.this.getPlaylistMode();
				Playlist newPlaylist = Radio124129_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Same handover as for a loaded list, but without a save, since the expand
					// request already asked the manager to save. The refresh progress is hidden
					// even when no playlist came back.
					Radio124129.this.playlist = newPlaylist;
					Radio124129.this.playlist.repeatMode = repeatMode;
					Radio124129.this.playlist.shuffleMode = shuffleMode;
					Radio124129.this.syncServicePlaylist(Radio124129.this.playlist);
					Radio124129.this.refreshList();
					if (isPlayer) {
						Radio124129.this.audioService.setPlaylist(Radio124129.this.playlist);
						Radio124129.this.audioService.playerType = 3;
					}
				}
				Radio124129.this.hideRefreshAction();
			} else if ("com.mivorio.dev278432.app473381.Radio124129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.Radio124129.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws if the status string is not a PlaylistStatus name. Only
					// ERROR_EXPANDING acts, by hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							Radio124129.this.hideRefreshAction();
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
			if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
