/*
 * Android screen that lists a fixed set of radio streams, drives an AudioService for playback and
 * an AudioCacheService for downloads, and offers track info, sharing and ringtone actions for each
 * row. onCreate either builds the playlist at once from string-array resources or asks the
 * PlaylistManager service to load or expand it; that result arrives later as a local broadcast
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so those two methods
 * must stay balanced. Where it can, the activity shares one Playlist object with the service, and
 * isPlaylistInService decides whether service broadcasts may change this screen's controls.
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
 * The activity listens to the play, pause and stop buttons and is passed to PlaylistAdapter for
 * both listener roles. Row taps therefore arrive in onItemClick, and row context menus are built
 * in onCreateItemContextMenu and answered in onContextItemSelected.
 */
public class Shoutcastradio_1585269936_328470ec92 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The check goes through the static parentChecker that all instances of this class share,
		// with "material" as the key it is given.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1585269936_328470ec92_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * -1 means the name resource has not been looked up yet. onCreate fills it once through
	 * AppInfo.getAppNameId, and both share paths use it to build the fallback text when no track
	 * text is available.
	 */
	int appNameId = -1;
	/**
	 * The blink runnable applies this value to the elapsed-time view before flipping it. Starting
	 * from false, the first tick hides the view, the second shows it again, and so on.
	 */
	private boolean blinkVisible = false;
	private final Handler mHandler = new Handler();

	private boolean cacheBound;
	private Shoutcastradio_1585269936_328470ec92.CacheSyncTask cacheTask;

	private AudioCacheService audioCacheService;
	private AudioHolder cacheHelper;
	/**
	 * Read from the default display in onCreate; it stays -1 if no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Set before bindService is called, so that a second onStart, or playTrackAt, does not bind
	 * again while a connection is still pending. onStop clears it together with serviceBound after
	 * unbinding.
	 */
	private boolean bindRequested = false;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * pendingRequestCode and pendingRequestValue hold the ringtone kind (1, 2 or 3, as switched on
	 * in requestRingtoneSet) and the list position while permission dialogs are open. -1 in either
	 * one means nothing is pending, and every exit path resets both together.
	 */
	private int pendingRequestCode = -1;

	private LocalBroadcastManager broadcastManager;
	private boolean shareAllowed = true;
	private boolean shareActionEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set only
	 * when the playlist can be expanded, and it is kept in the saved instance state so the menu
	 * looks the same after recreation.
	 */
	private boolean needRefreshAction;

	private int pendingRequestValue = -1;
	private boolean notificationAllowed = false;
	private int toolbarSwatchColor;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected LinearLayoutManager layoutManager;
	private boolean alarmAllowed = false;
	/**
	 * True while the track info dialog (id 2) is meant to be on screen. The dialog's OK and cancel
	 * handlers clear it, and onCreate uses the restored value to load the saved playlist
	 * regardless of age.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean ringtoneAllowed = false;
	private TextView trackTitleView;
	private Playlist playlist;
	private boolean serviceBound = false;
	private MenuItem refreshMenuItem;
	/**
	 * True only on a fresh launch that did not come from a notification. refreshAdapter or
	 * onServiceConnected clears it once both a playlist and a bound service exist, so playback
	 * starts at most once.
	 */
	private boolean autoPlayOnStart;
	private Toast toast = null;
	private AudioService audioService;
	/**
	 * Records a request for the refresh spinner made before the menu item existed;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean startProgressWhenReady;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	/**
	 * Holds the uri of the last live stream whose metadata query failed. onPrepareDialog skips the
	 * network query for a stream with the same uri and shows empty info straight away, and the
	 * value survives recreation through the instance state.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	private SetRingtoneReceiver setRingtoneReceiver;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private static boolean sFirstRun = true;
	private ImageButton playButton;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private boolean playlistExpandable;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is read only
	 * when there is no saved state, so rotating the screen does not start the track again.
	 */
	private int autoPlayTrack = -1;
	private ImageButton stopButton;

	/**
	 * On connect, this takes the service from the binder, refreshes the controls, and then
	 * reconciles playlists. If the service already holds a non-empty list that isSameAs this one,
	 * the activity switches to the service's instance so both edit one object; if the service has
	 * no list, or an empty one, it is handed this playlist. A service busy with some other list is
	 * left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The reference the binder holds can yield null, which is why each later step checks
			// audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			isLiveStream();
			syncPlaybackUi();
			// Blinking starts only when the service is paused on this activity's own playlist, not
			// on one set by another screen.
			if (audioService != null && isPlaylistInService()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Taking the service's object means index and state changes made by the
						// service show up in this adapter without copying.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();
				// An explicit track from the launching intent wins over the generic auto-play of
				// track 0; both flags are cleared so a later reconnect does not restart playback.
				// As in refreshAdapter, it starts only when the service is idle, or paused on a
				// different playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistInService());
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes here; audioService keeps its last value until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service may already be gone when the reference is read; switchToFile runs
			// right away so cache state is ready before any cache-aware code asks for it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// The shared cache file is selected before the activity-specific file name is
				// passed to requestLoadAndDelete, so the second call runs against the file chosen
				// by the first.
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.requestLoadAndDelete("Shoutcastradio_1585269936_328470ec92_cache.dat");
			}
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheHelper is dropped with the connection; nothing on this screen reads it while
			// unbound.
			cacheHelper = null;
			isCachingEnabled();
		}
	};

	// Toggles the elapsed time view to make it flash while playback is paused.
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays; each run reschedules itself only if
	 * isPlaying is still true, so the loop ends by itself on pause or stop. With a seek bar it
	 * updates bar and text and posts on the bar; without one it updates only the text and posts on
	 * the time view. onStop removes the callback from both views.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none. -1 is still given to the seek
					// bar, which clamps progress below zero to its minimum, and the text falls
					// back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isLiveStream();
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(formatTime(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * The running metadata query. It is kept so the progress dialog's cancel handler and onDestroy
	 * can cancel it; showTrackInfo sets it back to null once a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True only when the service and a playlist both exist and isSameAs matches the service's
	 * list. Nearly every reaction to service broadcasts depends on this check, so one screen does
	 * not overwrite controls for a list that another screen is playing.
	 */
	private boolean isPlaylistInService() {
		return audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Resolves the shuffle mode in order: this playlist's own mode, then the service's, then
	 * SEQUENTIAL. expandPlaylist and the playlist receivers call it to carry the current mode over
	 * onto a newly built list.
	 */
	private Playlist.ShuffleMode getPlaylistShuffle() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the service and to this playlist, then stores its enum name under
	 * REPEAT_MODE with commit, which writes synchronously. A toast appears only for a non-empty
	 * message: the options menu passes null and stays silent, while the repeat indicator passes
	 * text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The intent carries only the action and the file name. The Playlist object itself goes
	 * through setCurrentPlaylist, which must happen before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585269936_328470ec92.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1585269936_328470ec92_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585269936_328470ec92_playlist.json");
		Shoutcastradio_1585269936_328470ec92_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which value; the cancel
	 * listener covers dismissal by back or touch outside, which fires neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * maxAgeMilliseconds lets the manager decide whether the saved file is fresh enough; onCreate
	 * passes DateUtils.DAY_IN_MILLIS (24 hours) normally and 0 when track info must be restored.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585269936_328470ec92.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1585269936_328470ec92_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585269936_328470ec92_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The first call creates the adapter, with this activity as context and as both listeners;
	 * later calls only swap in the current playlist. The scroll position is then restored. If the
	 * service is not bound yet, the auto-play flags stay set so onServiceConnected can consume
	 * them later.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1585269936_328470ec92));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		restoreListIndex();
		if (this.playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean wasInUse = this.playlist.isSameAs(audioService.getPlaylist());
				// Example: the service is paused on this same playlist, so wasInUse is true and
				// nothing restarts, keeping the user's pause. If it is paused on another list, or
				// stopped, the track starts.
				if (audioService.isStopped() || (audioService.isPaused() && !wasInUse)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean wasInUse = this.playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !wasInUse)) {
					playTrackAt(0);
				}
			} else {
				// With neither flag set, there is nothing to clear and no playback to start.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * The file name does not depend on the activity class, unlike getPreferences, which
	 * saveListIndex uses and which is keyed by activity.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Turns a RingtoneManager type into its label for toasts. Any value other than the three
	 * constants throws IllegalArgumentException, so callers must pass one of TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Stores the pending pair, then asks the user to open the system write-settings screen for
	 * this package. Request code 50 sends the answer to onActivityResult, which continues with
	 * requestRingtoneSet; declining or cancelling the dialog clears the pair.
	 */
	private void requestWriteSettingsThenSet(int ringtoneType, int position) {
		this.pendingRequestCode = ringtoneType;
		this.pendingRequestValue = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Shoutcastradio_1585269936_328470ec92.this.pendingRequestCode = -1;
						Shoutcastradio_1585269936_328470ec92.this.pendingRequestValue = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Shoutcastradio_1585269936_328470ec92.this.pendingRequestCode = -1;
				Shoutcastradio_1585269936_328470ec92.this.pendingRequestValue = -1;
			}
		});
	}

	/**
	 * If the menu item exists, its action view becomes the progress layout at once. Otherwise the
	 * request is remembered so onCreateOptionsMenu can apply it; hideRefreshAction clears the view
	 * and the request together.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.refresh_action_view);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From API 23 on, writing system settings is a special permission that must be checked
			// at run time; earlier releases grant it at install, so the method returns true there.
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Sets the playlist's index first, then reads the item through the adapter, so recyclerView
	 * must already be set up (onCreate does this). With no item or no bound service nothing plays,
	 * although the index has already moved. The service gets this playlist with auto-play off and
	 * a play intent carrying the row index.
	 */
	private void playTrackAt(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		} else {
			audioItem = null;
		}
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Nulling the cached title view makes syncPlaybackUi call setTrackTitle again, so the
			// title is refreshed for the new track.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				// Binding with the same intent means onServiceConnected will run and call
				// syncPlaybackUi, so the method returns here instead of syncing with a service
				// that is not connected yet.
				bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}

	/**
	 * Reads the row saved by saveListIndex from this activity's own preferences, defaulting to row
	 * 0 if none was stored.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Besides the first fully visible row, this also stores the playlist's playback state name and
	 * current index, and commits synchronously. It runs from onPause and before a refresh rebuilds
	 * the list; without a layout manager nothing is written.
	 */
	private void saveListIndex() {
		if (this.layoutManager != null) {
			// NO_POSITION means no row is fully visible, for example with an empty list; 0 is
			// stored instead so restore scrolls to the top.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (this.playlist != null) {
						ed.putString("playerState", this.playlist.playbackState.name());
						ed.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * The view is looked up once and cached; onStop does not clear this cache, so the same view
	 * keeps being used after restarts.
	 */
	private void setTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view cannot be found, so the title survives
		// recreation through onSaveInstanceState.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only while no title
	 * view is cached, which happens after onStop or playTrackAt has cleared it. removeCallbacks
	 * before postDelayed keeps repeated calls from stacking several one-second loops.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlaylistInService()) {
			if (audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.removeCallbacks(this.progressUpdater);
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands a new playlist to the service while keeping the track it is playing selected. Unless
	 * the service's list matches the current one, the service keeps its own list when it isSameAs
	 * the new one is false, and the early return skips setPlaylist. Otherwise the current index is
	 * trusted only if it still points at the service's current item; if not, the item is searched
	 * for in the new list, by item and then by uri. Example: service list index 4 holds item X,
	 * and X sits at index 2 in the new list, so index 2 is selected.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				// The service's playback state is copied onto the new list whenever the service
				// had a list and the early return was not taken, even when no index was
				// recomputed.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
	 * play in every other case, including when another screen's list is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingThis = isPlaying && isPlaylistInService();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playingThis) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playingThis) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A color of -1 means the primary color is taken from the toolbar theme; if that theme
	 * attribute resolves to 0, primaryColor keeps its previous value. The accent starts as the
	 * primary and is replaced by the theme's secondary color when the theme resolves. Only the
	 * play, pause and stop icons and the two text views are tinted with the primary color.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.primaryColor = color;
		}
		this.accentColor = this.primaryColor;
		int resolveToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resolveToolbarTheme != 0) {
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resolveToolbarTheme), this.primaryColor);
		}
		ImageView playButtonImg = (ImageView) findViewById(R.id.play);
		if (playButtonImg != null) {
			playButtonImg.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonImg = (ImageView) findViewById(R.id.pause);
		if (pauseButtonImg != null) {
			pauseButtonImg.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.primaryColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds an empty playlist with the name, source, modes and the class name as id, and passes
	 * it through setCurrentPlaylist. The intent names the four string arrays to fill it from and
	 * asks the manager to save after expanding. The result comes back as a PLAYLIST_EXPANDED
	 * broadcast, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585269936_328470ec92.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1585269936_328470ec92_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Shoutcastradio_1585269936_328470ec92/radio_playlist_117";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffle();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Shoutcastradio_1585269936_328470ec92_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1585269936_328470ec92_track_files);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1585269936_328470ec92_track_titles);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1585269936_328470ec92_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1585269936_328470ec92_track_types);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585269936_328470ec92_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * False for a null uri or for the uri that last failed, so only streams not already known to
	 * fail get a network query.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Resolves the cache's file name to a full path through the cache service; false when the
	 * service is unbound or the name is null or empty.
	 */
	private boolean cachedFileExists(String path) {
		return this.audioCacheService != null && path != null && path.length() > 0
				&& new File(this.audioCacheService.getFilePath(path)).exists();
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	// Fixed switches of this activity type; some calls only keep their results unused.
	private static boolean isPodcast() {
		return false;
	}

	private static boolean isLiveStream() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * The empty marker is compared by reference with TrackInfo2.empty(). With data, the title
	 * becomes the item title plus two line separators and the song title, for example "Station",
	 * blank line, "Song"; the status text lists online or offline state, current and unique
	 * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
	 * emptied, so those sections stay hidden in the dialog.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 data) {
		String shoutcastInfo;
		if (data != null && data != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = data.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + data.getSongTitle()
					: item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		this.trackInfoShoutcast = shoutcastInfo;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * The task reference and pending item are cleared first, so a later recreation does not
	 * restart the query. The dialog work is posted to mHandler, which was created on the thread
	 * that built the activity; there the progress dialog (id 3) is removed, the fields are filled,
	 * the scroll is reset and the info dialog (id 2) is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 data) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.mHandler != null) {
			this.mHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, data);
					Shoutcastradio_1585269936_328470ec92.this.trackInfoScrollY = 0;
					Shoutcastradio_1585269936_328470ec92.this.showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
	 * the previous one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Works like setRepeatMode, but also writes the mode onto the service's own playlist object,
	 * and stores it under PLAYLIST_MODE. The options menu passes null and gets no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist savedList;
		if (this.audioService != null) {
			savedList = audioService.getPlaylist();
		} else {
			savedList = null;
		}
		if (savedList != null) {
			savedList.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Visibility is restored after stopping, because the blink may have left the time view
	 * invisible. Nothing happens until the view has been looked up.
	 */
	private void stopBlinking() {
		if (this.blinkHelper != null && this.timeCurrentView != null) {
			this.blinkHelper.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (this.blinkHelper != null) {
			this.blinkHelper.start();
		}
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Background pass that brings cache flags and states in line with files on disk and with what
	 * the service is playing; it returns true if anything changed. The activity field must be set
	 * before execute, since nothing else fills it. The loops check isCancelled on each item, and
	 * onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Shoutcastradio_1585269936_328470ec92 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = this.activity.playlist;
			boolean wasChanged = false;
			if (list != null && this.activity.audioCacheService != null) {
				// The general connection state only decides whether queued downloads start.
				boolean connected = NetworkState.isConnected();
				if (this.activity.audioService != null) {
					boolean wasInUse = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays another list, the comparison is made against an empty
					// item, so no row of this playlist is treated as the one in use.
					AudioItem currentItem = wasInUse ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem playlistItem = this.activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean wasUsed = playlistItem.isSameAs(currentItem);
							if (this.activity.audioCacheService.isDownloaded(uri)) {
								CacheItem info = this.activity.audioCacheService.getCacheItem(uri);
								if (info.cached) {
									// A saved item loses its flag when the file is missing.
									if (!this.activity.cachedFileExists(info.fileName)) {
										this.activity.audioCacheService.setItemFlag(uri, false);
										wasChanged = true;
									}
								} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
									if (this.activity.cachedFileExists(info.fileName)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									wasChanged = true;
								}
								CacheItem.CacheState state = info.state;
								// Queued items start downloading only while connected, and only
								// for downloadable items that are not live streams.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										this.activity.audioCacheService.download(playlistItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!wasInUse || !wasUsed)) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									wasChanged = true;
								}
							}
							// The item the service is playing from this list gets STREAMING,
							// PLAYING or PAUSED to match the service; a stopped service leaves its
							// state unchanged.
							if (wasInUse && wasUsed) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									wasChanged = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									wasChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only the file and flag reconciliation runs; queued
					// downloads and play states are not touched.
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.audioCacheService.isDownloaded(uri)) {
								CacheItem info = this.activity.audioCacheService.getCacheItem(uri);
								if (info.cached) {
									if (this.activity.cachedFileExists(info.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (info.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (this.activity.cachedFileExists(info.fileName)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								wasChanged = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
			}
			return wasChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean afterResult = (Boolean) result;
			// The result is a Boolean. The adapter redraws only if the task was not cancelled and
			// something changed.
			if (!isCancelled() && afterResult != null && afterResult.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A swatch of -1 keeps the control bar's background. The light vibrant color goes on to
	 * applyToolbarColor, where -1 again means the theme color is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int lightVibrantSwatchColor) {
		if (swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		applyToolbarColor(lightVibrantSwatchColor);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE blocks the
	 * ringtone menu entry and the ringtone type in setRingtoneOfType.
	 */
	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Handled items return true; the shuffle cases return false after acting, so the superclass
	 * also sees them, as do unknown ids. Refresh saves the list position before the list is
	 * rebuilt, so restoreListIndex can scroll back to it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListIndex();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1585269936_328470ec92");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// The share text is built from the service's now-playing text, with the stream uri
				// added for remote items. If the service has no track, the playlist's current item
				// is used, and the app name is the last fallback.
				String listeningText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = this.audioService.getNowPlayingText();
					// The no_track placeholder is excluded, so a share never reports the
					// placeholder text as the song.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem playlistItem = this.audioService.getCurrentItem();
					if (playlistItem != null && playlistItem.isRemote()) {
						if (listeningText.length() > 0) {
							listeningText = listeningText + " ";
						}
						listeningText = listeningText + playlistItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(this.playlist.getCurrentItem());
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", listeningText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause, so the scroll row and playback state are written even if the
		// process ends later without a stop.
		saveListIndex();
		this.retainingInstance = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsThenSet. If write access is now
		// granted and a pair is pending, the flow continues with the storage permission step; if
		// not, the pair is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRequestValue != -1) {
					requestRingtoneSet(this.pendingRequestCode, this.pendingRequestValue);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks in order: external storage, playlist, a valid item, not a live stream, and telephony
	 * for the ringtone type. Each failure shows a long toast and stops. On success,
	 * SetRingtoneService gets the item, the playlist folder and the type, and it reports back
	 * through broadcasts that SetRingtoneReceiver listens for.
	 */
	private void setRingtoneOfType(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
						return;
					}
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * ringtoneType here is the menu group, 1, 2 or 3, not a RingtoneManager constant. It is also
	 * used as the permission request code, so onRequestPermissionsResult can map the code back to
	 * the matching type. When permission is already held, the pair is used at once and then
	 * cleared.
	 */
	private void requestRingtoneSet(int ringtoneType, int position) {
		this.pendingRequestCode = ringtoneType;
		this.pendingRequestValue = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// If the system says a reason should be shown, a confirm dialog comes first; its OK
			// button asks for the permission with the pending code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Shoutcastradio_1585269936_328470ec92.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1585269936_328470ec92.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Shoutcastradio_1585269936_328470ec92.this.pendingRequestCode = -1;
								Shoutcastradio_1585269936_328470ec92.this.pendingRequestValue = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Shoutcastradio_1585269936_328470ec92.this.pendingRequestCode = -1;
						Shoutcastradio_1585269936_328470ec92.this.pendingRequestValue = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1:
					setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingRequestValue = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The position comes from pendingRequestValue, stored before the request. The pair is
		// cleared afterwards in every case, including a denied permission.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(this.pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(this.pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(this.pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingRequestValue = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1585269936_328470ec92_activity_title);
		// The stub is replaced with the radio control layout; setting the inflated id to NO_ID
		// leaves the inflated view without that id.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameId == -1) {
			this.appNameId = AppInfo.getAppNameId(this);
		}
		boolean hadTrackInfo;
		// Restores the track info dialog state, the failed-stream uri and the menu flags. A
		// pending info item also counts as showing track info, so that the playlist load below
		// accepts a saved file of any age.
		if (savedInstanceState != null) {
			hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = hadTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				hadTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			hadTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// When no manager work is under way, an expandable playlist is loaded from the saved file
		// and arrives by broadcast; a fixed one is built from resources now. When work is already
		// running, for example begun by an earlier instance, only the flags are recomputed on a
		// fresh start and the spinner is shown if an expansion is in progress.
		if (!Shoutcastradio_1585269936_328470ec92_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1585269936_328470ec92_track_types, R.array.Shoutcastradio_1585269936_328470ec92_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// With 0 the manager accepts a saved file of any age.
				startPlaylistLoad(!this.showingTrackInfo && !hadTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Shoutcastradio_1585269936_328470ec92/radio_playlist_117";
				Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Shoutcastradio_1585269936_328470ec92_track_files, R.array.Shoutcastradio_1585269936_328470ec92_track_titles, R.array.Shoutcastradio_1585269936_328470ec92_track_descriptions, R.array.Shoutcastradio_1585269936_328470ec92_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getPlaylistShuffle();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.id = getClass().getName();
				this.playlist = withTracks.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1585269936_328470ec92_track_types, R.array.Shoutcastradio_1585269936_328470ec92_track_files);
			}
			if (Shoutcastradio_1585269936_328470ec92_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 asks for the toolbar theme's primary color until onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	/**
	 * The share item is forced into the toolbar or removed. refreshMenuItem is kept only when a
	 * refresh action is needed, and a spinner requested earlier is applied now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The info task is cancelled and the pending item cleared so no dialog opens after
		// destruction; the blink controller is stopped so it no longer touches the time view.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		audioService = null;
		this.blinkHelper.stop();
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For an expandable playlist, the manager's stored status decides what to do: EXPANDED expands
	 * again from resources, and SAVED reloads the file with the 24-hour limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Shoutcastradio_1585269936_328470ec92_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play sends the playlist's current index, or 0 with no playlist. Pause and stop only
			// forward the service's own actions.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269936_328470ec92");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service when it holds this playlist; otherwise
				// only the local index moves and the rows redraw.
				if (isPlaylistInService()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				if (isPlaylistInService()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistShuffle() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
				}
			}
		}
	}

	@Override
	public void onStart() {
		// The player service is bound once, guarded by both flags. The three receivers are
		// registered only while their fields are null, matching onStop, which unregisters and
		// nulls them. syncPlaybackUi then brings the controls up to date in case the service is
		// already connected.
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter intentFilter;

		if (this.audioServiceReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.Shoutcastradio_1585269936_328470ec92.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269936_328470ec92.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269936_328470ec92.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269936_328470ec92.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269936_328470ec92.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		syncPlaybackUi();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending info item is saved so that onPrepareDialog for dialog 3 has its item again
		// and can restart the query after recreation. The scroll offset is read from the dialog
		// only while it is showing.
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (this.playlistExpandable && !Shoutcastradio_1585269936_328470ec92_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// bindRequested is reset along with serviceBound, so the next onStart binds again.
		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.progressUpdater);
		}
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.progressUpdater);
		}
		// Cached views are dropped so they are looked up again, and clearing the title view makes
		// syncPlaybackUi rewrite the title. hideRefreshAction also clears startProgressWhenReady.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The menu item id carries the row position and the group id selects the action, matching
		// what onCreateItemContextMenu adds. Known groups return true; an id of -1 or an unknown
		// group goes to the superclass.
		int pos = menuItem.getItemId();
		if (pos != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					// Each ringtone kind checks write-settings access first, then moves on to the
					// storage permission step.
					if (this.ringtoneAllowed) {
						if (canWriteSettings()) {
							requestRingtoneSet(1, pos);
						} else {
							requestWriteSettingsThenSet(1, pos);
						}
					}
					break;
				case 2:
					if (this.notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtoneSet(2, pos);
						} else {
							requestWriteSettingsThenSet(2, pos);
						}
					}
					break;
				case 3:
					if (this.alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtoneSet(3, pos);
						} else {
							requestWriteSettingsThenSet(3, pos);
						}
					}
					break;
				case 4:
					if (this.shareAllowed) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(pos);
							if (audioItem != null) {
								String shareText = buildListeningText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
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
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(pos);
						if (audioItem != null) {
							// Stores the item and opens the progress dialog; onPrepareDialog for
							// id 3 starts the matching query.
							this.pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(pos);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Both PendingIntents get fresh request codes from RequestCodes.next,
							// so they do not replace each other or earlier ones. The play intent
							// carries the row, the player type, the playlist id, the manager
							// prefix and a load intent for the saved playlist file.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", pos);
							playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1585269936_328470ec92_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
							}
							Intent loadIntent = Shoutcastradio_1585269936_328470ec92_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1585269936_328470ec92_playlist.json");
							playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlay != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
								} else {
									// Without a bound cache service, the same request goes as a
									// DOWNLOAD intent carrying the auto-play flag and the pending
									// play intent.
									Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269936_328470ec92");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(pos);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (this.audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								this.audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(pos);
						if (audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(pos);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269936_328470ec92");
					break;
				case 16:
					// Pause and stop act only when this row is the current track of the playlist
					// the service holds.
					if (audioService != null && this.playlist != null
							&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && this.playlist != null
							&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// For the current track, playback stops and the saved progress is reset to 0;
					// for any other row, only the progress is reset, and only if the cache service
					// is bound. The rows redraw only if one of these happened.
					if (audioService != null && this.playlist != null) {
						boolean isUsed = false;
						if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (this.audioCacheService != null) {
								this.audioCacheService.setItemProgress(this.playlist.getUri(pos), 0);
							}
							isUsed = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getUri(pos), 0);
							isUsed = true;
						}
						if (isUsed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(pos);
						if (audioItem != null) {
							// Without a bound cache service, the delete is sent as an intent so it
							// still happens.
							if (this.audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								this.audioCacheService.deleteFromCache(audioItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach it; OK and cancel both clear showingTrackInfo. Dialog 3 is
		// an indeterminate progress dialog whose cancel stops the running query and removes the
		// dialog.
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Shoutcastradio_1585269936_328470ec92.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Shoutcastradio_1585269936_328470ec92.this.showingTrackInfo = false;
					}
				}).create();
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Shoutcastradio_1585269936_328470ec92.this.trackInfoTask != null) {
							Shoutcastradio_1585269936_328470ec92.this.trackInfoTask.cancel(true);
							Shoutcastradio_1585269936_328470ec92.this.trackInfoTask = null;
							Shoutcastradio_1585269936_328470ec92.this.pendingTrackInfoItem = null;
							Shoutcastradio_1585269936_328470ec92.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section of dialog 2 is shown only when its text is non-empty, and the title falls
		// back to track_has_no_title.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content; it is applied only when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Shoutcastradio_1585269936_328470ec92.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Picks the query for the pending item. A live stream uses StreamInfoTask unless its
			// uri last failed, in which case empty info is shown straight away. Assets use
			// AssetInfoTask with a file descriptor; everything else uses RemoteInfoTask. A null
			// result counts as a failure, and only the stream path records lastBadHtml.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLastBad(item.uri)) {
						this.pendingTrackInfoItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							public void onMetadataFailure(String message) {
								// Remember the station that gave no status page so it is not queried again.
								Shoutcastradio_1585269936_328470ec92.this.lastBadHtml = item.uri;
								showTrackInfo(item, TrackInfo2.empty());
							}

							@Override
							public void onResult(TrackInfo2 data) {
								if (data == null) {
									onMetadataFailure(null);
									return;
								}
								showTrackInfo(item, data);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				this.pendingTrackInfoItem = item;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					public void onMetadataFailure(String message) {
						showTrackInfo(item, TrackInfo2.empty());
					}

					@Override
					public void onResult(TrackInfo2 data) {
						if (data == null) {
							onMetadataFailure(null);
							return;
						}
						showTrackInfo(item, data);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					this.trackInfoTask = task;
					try {
						String audioUri = item.uri;
						String audioFolder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder gives "a.mp3".
						String assetFilePath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioUri : audioUri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog shows the item's own fields
						// with empty metadata instead of waiting for a task.
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (this.mHandler != null) {
							this.mHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									fillTrackInfo(item, TrackInfo2.empty());
									Shoutcastradio_1585269936_328470ec92.this.trackInfoScrollY = 0;
									Shoutcastradio_1585269936_328470ec92.this.showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(callback);
				this.trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, the progress dialog is removed and an error toast is shown.
			if (this.mHandler != null) {
				this.mHandler.post(new Runnable() {
					@Override
					public final void run() {
						Shoutcastradio_1585269936_328470ec92.this.removeDialog(3);
						Toast.makeText(Shoutcastradio_1585269936_328470ec92.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as NO_POSITION from a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269936_328470ec92");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as its item id and a group id that
		// onContextItemSelected switches on. The ringtone entry also needs telephony, and
		// downloadable non-live items get either delete or download, depending on whether the
		// cache already holds them.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// The offline cache's items, for a file that can be downloaded
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				if (this.audioCacheService != null && this.audioCacheService.isCached(item.uri)) {
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote
	 * item then has " " and its uri appended. With no title, the uri is used, or an empty string.
	 * The result is always wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String trackTitle = "";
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
					String text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					title = text + ")";
				}
				trackTitle = item.isRemote()
						? (title.length() > 0 ? title + " " : title) + item.uri
						: title;
			} else {
				String urlString = item.uri;
				if (urlString != null && urlString.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	/**
	 * Handles the manager's answers to load, expand and save requests. LOADED and EXPANDED both
	 * replace this playlist with the manager's current one, reset repeat to OFF, keep the shuffle
	 * mode and hand the list to the service; LOADED also saves it, and EXPANDED hides the spinner.
	 * NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isNew = true;
			if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269936_328470ec92.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isNew stays true only when the service exists and holds no list, or the same
				// one. This also means the setPlaylist call below is never reached with a null
				// service.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isNew = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffle();
				Playlist newPlaylist = Shoutcastradio_1585269936_328470ec92_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (isNew) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isPodcast();
					isLiveStream();
					syncPlaybackUi();
					if (audioService != null && isPlaylistInService()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCachingEnabled();
				}
				return;
			}
			if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269936_328470ec92.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269936_328470ec92.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isNew = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffle();
				Playlist newPlaylist = Shoutcastradio_1585269936_328470ec92_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshAdapter();
					if (isNew) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				hideRefreshAction();
				return;
			}
			// Only ERROR with an ERROR_EXPANDING status has an effect here, which is to stop the
			// spinner; PLAYLIST_SAVED needs no work.
			if (!"com.mivorio.dev278432.app473381.Shoutcastradio_1585269936_328470ec92.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev278432.app473381.Shoutcastradio_1585269936_328470ec92.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this screen's playlist. State changes
	 * switch the buttons, blinking and title, and every state change redraws the rows so their
	 * status indicators follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistInService()) {
				return;
			}
			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a missing or unknown name, so the STATE extra must hold
				// a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared on stop unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isPodcast();
						isLiveStream();
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Without a SEEK_POSITION extra the position reads as 0, and the time shows
					// 0:00.
					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(formatTime(seekPosition));
					return;
				}
				isLiveStream();
				int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
				setTimeText(formatTime(seekPosition));
				return;
			}
			if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. While the service is stopped, a
				// non-empty text is blanked unless the title currently shows the placeholder or is
				// unset.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if (!"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				// Error messages replace the title line; a broadcast without a message leaves it
				// unchanged.
				String msg = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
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
