/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it start-service intents that carry an action, a track index and player
 * type 3. In onStart it binds to the player service and to AudioCacheService, and registers local
 * receivers for player state, playlist-manager results and ringtone results; onStop undoes each of
 * these. The playlist is built straight from resource arrays or, when expandable, is loaded,
 * expanded and saved through Radio170301_PlaylistManager, whose broadcasts replace the playlist
 * field and hand it to the service. Context-menu choices are routed by group id to sound setting,
 * track info, caching, playback and sharing. Track-info fields and several flags are written to
 * the instance bundle and read back in onCreate, so dialogs and the refresh spinner survive
 * recreation.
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

public class Radio170301 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
	/**
	 * Holds -1 until onCreate looks the id up through AppInfo; the id is used to name the app in
	 * the fallback share text.
	 */
	int appNameId = -1;
	private static boolean firstRun = true;
	/**
	 * Only cancelled and cleared in onStop; nothing in this class assigns it.
	 */
	private PlaylistCacheTask syncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields feed dialog 2. They are filled by showTrackInfo or by the TrackInfoTask
	 * callback, saved in onSaveInstanceState and read back in onCreate, so the dialog can be
	 * rebuilt with the same text and scroll offset after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is saved as the
	 * "GettingTrackInfo" parcelable, and a non-null value after restore makes onCreate reload the
	 * playlist with age 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * differsFromLastBad compares a stream uri with this value, and stream info is fetched only
	 * when they differ. It is persisted under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays need expanding through the playlist manager. It decides whether
	 * onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification. onServiceConnected or
	 * refreshList consumes it once, whichever runs first with a bound service.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker =
			new MivorioActivity.ParentChecker();
	/**
	 * Set to true when a non-configuration instance is retained and set back to false in onPause.
	 */
	private boolean retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * starts the spinner once the item is inflated.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item. It is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible. The dialog's OK and cancel listeners clear it,
	 * and onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	private AudioHolder cacheRequest;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Together with pendingItemIndex, holds a sound-setting request across the permission dialogs;
	 * -1 means no request. The sound type (1 ringtone, 2 notification, 3 alarm) also serves as the
	 * permission request code.
	 */
	private int pendingSoundType = -1;
	private int pendingItemIndex = -1;
	/**
	 * The last toolbar swatch colour applied to the controls background by onToolbarSwatchReady.
	 */
	private int toolbarSwatch;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, so a new message replaces the shown text rather than
	 * queueing another toast.
	 */
	private Toast toast = null;
	private boolean showShareAction = true;
	/**
	 * Flipped by the ticker on each run to make the time text blink while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity. Task callbacks post dialog work through it
	 * so that the work runs on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
    /**
     * The last text passed to setTrackTitle. It is saved under "StatusText" and compared with the
     * no_track string to decide whether a stop or text-change broadcast clears the title.
     */
    private String statusText;

	/**
	 * On connect, takes the service from the binder, refreshes the controls, reconciles this
	 * activity's playlist with the service's one, and then runs the one-shot autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The null checks that follow allow for get() returning null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				// When the service is paused on this playlist, the time text starts blinking at
				// once instead of waiting for the next state broadcast.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (ticker != null) {
							ticker.start();
						}
					}
				}
			}
			// If the service already has a non-empty playlist from another source, neither
			// playlist is replaced; the service keeps its own.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Same playlist
						playlist = servicePlaylist;
						// Every handoff in this class sets player type 3 and disables autoplay on
						// the service, so the service does not start playback by itself.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Use the currently loaded playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit AutoPlayTrack from the intent wins over autoPlayOnStart, and both
				// are cleared so a later reconnect does not start playback again.
				// As in the list refresh, autoplay runs only while the service is stopped, or
				// paused on another playlist.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused()
						&& !isPlayingThisPlaylist());
				// Returning here skips the autoPlayOnStart branch, so only one of the two autoplay
				// requests ever runs.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * serviceBound follows the connection callbacks. bindRequested stops onStart from binding a
	 * second time while a bind is still pending; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * This starting value is replaced in onCreate by applyToolbarColors.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * These four flags gate context-menu groups 1 to 4, and onContextItemSelected checks them
	 * again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * On connect, points the cache service at "audio_cache.dat" and asks it to load and delete
	 * this activity's own cache file. Disconnecting drops the service flag and the cached request.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestLoadAndDelete("Radio170301_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Each run flips the time text between visible and invisible. BlinkController is started on
	 * Paused and stopped on every other state, where the text is forced back to visible.
	 */
	private BlinkController ticker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second while it is playing, updating the seek bar when one
	 * is found and the time text in either case. The runnable reposts itself on whichever view it
	 * uses and stops rescheduling as soon as the service stops playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 shows "0:00", and the -1 is handed to the seek bar
					// unchanged.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * Track index from the "AutoPlayTrack" intent extra, read only on a fresh create; -1 means no
	 * request.
	 */
	private int autoPlayTrack = -1;

	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		Analytics.logEvent("Radio", "Play", "Radio170301");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}
			// The ringtone option also requires a phone radio, as reported by hasTelephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
			// The offline cache's items, for a file that can be downloaded
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				// An item already in the cache gets a delete entry (group 19); otherwise it gets a
				// download entry (group 12).
				if (cacheService != null && cacheService.isCached(audioItem.uri)) {
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio170301_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 comes from the system write-settings screen opened by
		// requestWriteSettingsAndSet. If access is now granted and a request is pending, flow
		// moves on to the storage-permission step; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingSoundType, pendingItemIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands the current playlist to the service and starts it at the playlist's
				// current index, or at 0 when there is no playlist. Nothing happens before the
				// service is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent broadcastIntent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					broadcastIntent.putExtra(
							"com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					broadcastIntent.putExtra(
							"com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
							3);
					startService(broadcastIntent);
					Analytics.logEvent("Radio", "Play", "Radio170301");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent broadcastIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(broadcastIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent broadcastIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(broadcastIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist, the service moves to the previous track.
				// Otherwise only the local cursor moves, and the list is redrawn so the
				// highlighted row follows.
				if (isPlayingThisPlaylist()) {
					Intent broadcastIntent = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(broadcastIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent broadcastIntent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(broadcastIntent);
				} else if (playlist != null) {
					// Advances the local cursor in MANUAL mode and redraws the list without
					// starting playback.
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and shows the matching toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
				// counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position set in onCreateItemContextMenu; -1 marks an item that
		// belongs to super.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int group = menuItem.getGroupId();
		AudioItem audioItem;
		switch (group) {
			case 1: {
				// Groups 1 to 3 are the sound types. If write-settings access is already held,
				// flow goes straight to the storage-permission step; otherwise that access is
				// requested first, with the type and row remembered.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsAndSet(1, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsAndSet(2, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsAndSet(3, position);
					}
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						pendingItem = infoItem;
						// Showing dialog 3 makes onPrepareDialog start the fetch for pendingItem.
						showDialog(3);
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// A bound cache service deletes at once; otherwise a DELETE intent
						// carrying the uri starts the cache service.
						if (cacheService != null) {
							cacheService.deleteFromCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra(
									"com.mivorio.dev278432.app473381.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									// A plain download: the unbound path sends AUTOPLAY false, so
									// nothing plays when the file arrives.
									cacheService.download(audioItem.uri);
								} else {
									Intent download = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									download.putExtra(
											"com.mivorio.dev278432.app473381.extra.FROM_URI",
											audioItem.uri);
									download.putExtra(
											"com.mivorio.dev278432.app473381.extra.AUTOPLAY",
											false);
									startService(download);
								}
							}
						}
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Download-then-play. A PendingIntent for the AudioService PLAY action is built that
			// carries the row index, playlist id, manager prefix, title and a nested PendingIntent
			// that reloads the saved playlist file, and the cache service fires it when the
			// download finishes. Each PendingIntent gets a fresh request code from
			// RequestCodes.next(), so it is not matched against an earlier one.
			case 11: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								// This local copy shadows the field for the rest of the block.
								Playlist playlist = this.playlist;
								String titleText = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this,
										AudioService.class);
								playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
										3);
								if (playlist != null) {
									playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID",
											playlist.playlistId);
								}
								playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
										Radio170301_PlaylistManager.getPrefix());
								if (titleText != null && !titleText.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE",
											titleText);
								}
								Intent loadIntent = Radio170301_PlaylistManager.createLoadIntent(
										this, "Radio170301_playlist.json");
								playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent intent = PendingIntent.getService(this,
										requestCode,
										playIntent, 0);
								if (intent != null) {
									if (cacheService != null) {
										cacheService.startDownload(audioItem.uri,
												false, true, intent);
									}
									else {
										Intent download = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										download.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI",
												audioItem.uri);
										download.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY",
												true);
										download.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
												intent);
										startService(download);
									}
									Analytics.logEvent("Radio", "Play", "Radio170301");
								}
								else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			}
			case 16: {
				// Groups 16 and 17 pause or stop only when the row is the current track of a
				// playlist the service shares with this activity.
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist) &&
								playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent broadcastIntent =
									new Intent(audioService.getPauseAction(),
											null, this, audioService.getClass());
							startService(broadcastIntent);
						}
					}
				}
				break;
			}
			case 17: {
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist) &&
								playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent broadcastIntent = new Intent(
									audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(broadcastIntent);
						}
					}
				}
				break;
			}
			case 18: {
				// Resets the item's saved progress to 0. If the row is the track now playing,
				// playback is stopped first. The list is redrawn only when something changed, and
				// the whole action needs a bound player service.
				if (audioService != null) {
					boolean refresh = false;
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist) &&
								playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
							refresh = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			case 15:
			// Groups 14 and 15 both play the row, as a tap on it does.
			case 14: {
				playTrack(position);
				Analytics.logEvent("Radio", "Play", "Radio170301");
				break;
			}
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem shareItem = this.playlist.getItem(position);
						if (shareItem != null) {
							// The text comes back wrapped in the listening_to format; the app-name
							// version is used only when it comes back empty.
							String text = buildNowPlayingText(shareItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		// The stub is inflated and the buttons wired before the RecyclerView is set up. Saved
		// state is restored before the playlist source is chosen, because the restored track-info
		// flags decide the reload age.
		super.onCreate(savedInstance);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio170301_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id given in its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean gettingTrackInfo = false;
		// These keys mirror those written in onSaveInstanceState.
		if (savedInstance != null) {
			showingTrackInfo =
					savedInstance.getBoolean("ShowingTrackInfo");
			lastBadHtml =
					savedInstance.getString("LastBad7Html");
			pendingItem =
					(AudioItem) savedInstance.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstance.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstance.getString("TrackInfoArtist");
			trackInfoYear = savedInstance.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstance.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstance.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstance.getInt("TrackInfoScrollY", 0);
            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
			startProgressWhenReady =
					savedInstance.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstance.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstance.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh create, so rotating the screen does not
			// restart the track.
			autoPlayTrack = savedInstance == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (savedInstance == null) && (!fromNotification);
		// When the manager is not already busy, a fresh load or build starts; when it is busy,
		// only the flags and spinner are restored and the pending broadcast delivers the playlist.
		if (!Radio170301_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio170301_track_types,
					R.array.Radio170301_track_files);
			// An expandable playlist is read back from the saved JSON through the manager; the
			// outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist older than one day is expanded again. Age
				// 0 forces a reload while track info is being restored.
				long maxAge = showingTrackInfo || gettingTrackInfo
						? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// A fixed playlist is built at once from the four resource arrays and shown,
				// without the manager.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.name =
						"Radio170301/radio_playlist_106";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Radio170301_track_files,
						R.array.Radio170301_track_titles,
						R.array.Radio170301_track_descriptions,
						R.array.Radio170301_track_types);
				loaded.source =
						Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// After recreation these flags came from the bundle, so they are recomputed only on a
			// fresh start.
			if (savedInstance == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio170301_track_types,
						R.array.Radio170301_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio170301_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager manager = (WindowManager)
				getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks for the toolbar theme's own primary colour.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 2 is the track-info dialog and id 3 the progress spinner shown while info is fetched;
		// any other id goes to super.
		switch (id) {
			case 2: {
				Context context = this;
				LayoutInflater inflater = LayoutInflater.from(context);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						};
				builder.setPositiveButton(android.R.string.ok, clickListener);
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						};
				builder.setOnCancelListener(cancelListener);
				dialog = builder.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				dialog = progressDialog;
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// removeDialog discards the cached dialog, so the next
								// showDialog(3) builds a new one and onPrepareDialog runs again
								// for the next item.
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						};
				progressDialog.setOnCancelListener(cancelListener);
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is shown, the share item is pinned to the action bar with its icon;
		// otherwise it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed. Any spinner request made before the menu
		// existed is applied now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the ticker stopped so that neither touches views after the
		// activity is gone.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		ticker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The shuffle items apply their mode but leave handled false, so they still pass to super.
		boolean handled = false;
		int id = menuItem.getItemId();
		if (id == R.id.refresh) {
			// The scroll position is saved before the list is replaced by the refresh.
			saveListPosition();
			refreshPlaylist();
			Analytics.logEvent("Radio", "Refresh", "Radio170301");
			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF,
						null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
		} else if (id == R.id.shuffle_mode_on) {
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent broadcastIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(broadcastIntent);
			}
			handled = true;
		} else if (id == R.id.share) {
			String title = "";
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the uri for remote items. Without a service track, the local current item is
			// used; an empty result becomes the app-name message.
			if (audioService != null && audioService.hasTrack()) {
				String titleText = audioService.getNowPlayingText();
				if (titleText != null && titleText.length() > 0
						&& !titleText.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to,
							titleText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						if (title.length() > 0) {
							title = title + " ";
						}
						title = title + audioItem.uri;
					}
				}
			} else if (playlist != null &&
					playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				title = buildNowPlayingText(audioItem);
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			handled = true;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is stored each time the activity leaves the foreground, so
		// refreshList can restore it.
		saveListPosition();
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2, each of the five sections shows or hides its heading, divider and text
		// together, depending on whether the stored value is empty. Dialog 3 instead starts the
		// info fetch.
		if (id == 2) {
			if (showingTrackInfo &&
					trackInfoView != null) {
				TextView titleTextView = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String text = "";
					if (trackInfoTitle != null) {
						if (trackInfoTitle.length() > 0) {
							text = trackInfoTitle;
						}
					}
					// A null or empty title falls back to the track_has_no_title string.
					if (text.length() == 0) {
						text = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(text);
				}
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
				String text;
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						text =
								trackInfoArtist;
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						text =
								trackInfoAlbum;
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						text =
								trackInfoYear;
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						text = trackInfoShoutcast;
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						text = trackInfoDescription;
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied after layout by posting to the scroll
						// view; this happens only when a description is shown.
						final ScrollView scrollView =
								(ScrollView)
										trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(
											0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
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
			// Three routes: a live stream uses StreamInfoTask unless its uri matches lastBadHtml,
			// in which case empty info is shown at once. An asset is read through AssetInfoTask
			// from a file descriptor. Anything else goes to RemoteInfoTask by uri.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (differsFromLastBad(
							audioItem.uri)) {
						pendingItem = audioItem;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
							@Override
							public void onResult(TrackInfo2 trackInfo) {
								showTrackInfo(audioItem, trackInfo);
							}
						});
						pendingTask = streamTask;
						streamTask.execute(new String[] {audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, TrackInfo2.empty());
					return;
				}
				pendingItem = audioItem;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public void onResult(TrackInfo2 info) {
						// A null result yields empty fields, and an empty title falls back to the
						// item's own title.
						final String title = info != null ? info.title : "", artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
						pendingTask = null;
						pendingItem = null;
						// The progress dialog is removed before dialog 2 is shown, so the two
						// never stack.
						removeDialog(3);
						trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask =
							new AssetInfoTask(callback);
					pendingTask = assetTask;
					try {
						String pathName = audioItem.uri;
						// The playlist folder is prefixed: folder "radio" and uri "a.mp3" open
						// "radio/a.mp3", while a null or empty folder leaves the uri as it is.
						String dirName =
								playlist != null ? playlist.folder : null;
						if (dirName != null &&
								!"".equals(dirName)) {
							pathName = dirName + "/" + pathName;
						}
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(pathName)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, null);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(callback);
				pendingTask = task;
				task.execute(new String[] {audioItem.uri});
			} else {
				// With no pending item, for example after a restore without one, the progress
				// dialog is removed on the next loop pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types passed by setSoundWithPermission. On a grant,
		// the sound is set for pendingItemIndex. The pending request is cleared afterwards in
		// every case, including codes handled by super.
		int soundType = -1;
		switch (requestCode) {
			case 1: {
				soundType = RingtoneManager.TYPE_RINGTONE;
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex,
							soundType);
				}
				break;
			}
			case 2: {
				soundType = RingtoneManager.TYPE_NOTIFICATION;
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex,
							soundType);
				}
				break;
			}
			case 3: {
				soundType = RingtoneManager.TYPE_ALARM;
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex,
							soundType);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is checked. If the manager reports EXPANDED the list is
		// expanded again; if it reports SAVED the saved copy is reloaded when younger than a day.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio170301_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The item is saved only while a fetch is pending; after restore, a non-null item forces a
		// fresh playlist load.
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is shown; otherwise the
		// key is absent and the restore defaults to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Each start binds to the player and the cache service and registers the three receivers
		// only when not already done; onStop releases the same set, so the null and bound checks
		// keep start and stop paired.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindRequested) {
				// Attempt to reattach to the player in case
				// we've been stopped and unbound.
				bindRequested = true;
				// The START action with player type 3 is used for the bind intent;
				// BIND_AUTO_CREATE creates the service if it is not running.
				Intent intent = new Intent(
						"com.mivorio.dev278432.app473381.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra(
						"com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
						3);
				bindService(intent, playerConnection,
						BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter =
					new IntentFilter(
							"com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter(
							"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter(
							"com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
						playlistReceiver, filter);
			}
		}
		// Refreshes the controls from a service bound earlier; a new bind refreshes them again in
		// onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// The playlist is saved on stop unless the manager is already saving or expanding,
			// which would write the file itself.
			if (!Radio170301_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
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
			broadcastManager.unregisterReceiver(
					ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(
					playlistReceiver);
			playlistReceiver = null;
		}
		// Pending progress updates are removed from both views, since the runnable may be posted
		// on either.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// Cached views are dropped so later code looks them up again with findViewById.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// A swatch of -1 leaves the controls background unchanged. The accent colour becomes the
		// new primary, and applyToolbarColors reads -1 as the theme's default.
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
			LinearLayout layout = (LinearLayout)
					findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service's playlist matches this activity's
			// playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
						0);
				// valueOf needs the STATE extra to be the exact name of a PlaybackState constant.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// Preparing shows the now-playing text and the pause button, stops any
					// blinking, and resets progress to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (ticker != null &&
								timeCurrentView != null) {
							ticker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (ticker != null &&
								timeCurrentView != null) {
							ticker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						// Paused shows the play button and starts the time text blinking.
						updatePlayPauseButtons(false);
						if (ticker != null) {
							ticker.start();
						}
						break;
					}
					case Stopped: {
						// Stopped resets progress and buttons, and clears the title unless it
						// already shows the no_track text.
						if (seekBar == null) {
							seekBar = (SeekBar)
									findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (ticker != null &&
								timeCurrentView != null) {
							ticker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					}
					default:
						break;
				}
				// The list is redrawn after every state change so the row markers follow playback.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(
					action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra(
							"com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra(
							"com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, new text is replaced
				// by an empty string unless the title already shows no_track; a null statusText
				// keeps the new text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				// Error messages replace the track title; a missing message leaves the title as it
				// is.
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

    /**
     * A null url counts as not different, so no stream fetch is started for it.
     */
    private boolean differsFromLastBad(String url) {
        return url != null &&
                !url.equals(lastBadHtml);
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty; for title "T",
     * album "A" and artist "B" the result is "T (A, B)". Remote items get a space and their uri
     * appended. With no title the uri alone is used. The result is always passed through the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;


                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";
                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Records the request and checks storage write access. If access is missing, it either shows a
     * rationale dialog or asks directly, using the sound type as the request code, and the answer
     * arrives in onRequestPermissionsResult. If access is held, it maps 1, 2 and 3 to ringtone,
     * notification and alarm and clears the request.
     */
    private void setSoundWithPermission(int type, int index) {
		pendingSoundType = type;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message;
				message = getString(
						R.string.file_save_permission_request);
				DialogInterface.OnClickListener
						listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio170301.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingSoundType);
								break;
							// default falls into the negative case, so every button other than OK
							// drops the request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		switch (type) {
			case 3:
				setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
				break;
			case 2:
				setRingtoneForItem(index,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 1:
				setRingtoneForItem(index,
						RingtoneManager.TYPE_RINGTONE);
				break;
			default:
				break;
		}
		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the manager service to read the saved playlist file, passing the age limit; the manager
	 * reports back by broadcast rather than to the caller.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.action.LOAD",
				null, this, Radio170301_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
				"Radio170301_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

    /**
     * Clears the pending fetch and does all UI work in a handler post, so it may be called from a
     * task callback. Stream info, unless null or the instance returned by TrackInfo2.empty(),
     * yields a title of the item title, two line separators and the song title, plus status lines
     * for online state, listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        final Context context = this;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String status = "";
                            if (trackInfo != null &&
                                    trackInfo != TrackInfo2.empty()) {
                                String systemNewLine = System.getProperty("line.separator");
                                trackInfoTitle =
                                        trackInfo.getSongTitle().length() > 0 ?
                                                audioItem.title +
                                                        systemNewLine + systemNewLine +
                                                        trackInfo.getSongTitle() : audioItem.title;
                                // A status of 0 reads as offline; any other value reads as online.
                                status = context.getString(trackInfo.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline);
                                status += systemNewLine + context.getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners);
                                status += systemNewLine + context.getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners);
                                status += systemNewLine + context.getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners);
                                status += systemNewLine + context.getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                            } else {
                                trackInfoTitle = audioItem.title;
                            }
                            // Stream details go into the shoutcast section, while artist, album
                            // and year are blanked so those sections hide.
                            trackInfoShoutcast = status;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    }
            );
        }
    }

	/**
	 * Sets the mode on the local and the service playlist, persists its name under PLAYLIST_MODE
	 * and toasts only non-empty text. commit writes synchronously, so the mode is stored before
	 * the method returns.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode,
						  String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	/**
	 * Goes through the service's setter rather than its playlist, updates the local playlist and
	 * persists the name under REPEAT_MODE.
	 */
	private void applyRepeatMode(Playlist.RepeatMode playlistRepeatMode,
								  String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(playlistRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = playlistRepeatMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", playlistRepeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void updatePlayPauseButtons(boolean showPause) {
		// The pause button shows only when asked for and the service is on this playlist; in every
		// other case play shows, so exactly one of the two is visible.
		boolean isThisPlaylist = showPause && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void requestWriteSettingsAndSet(final int type, int index) {
		pendingSoundType = type;
		pendingItemIndex = index;
		String message;
		message = getString(
				R.string.write_settings_permission_request);
		// OK opens the system write-settings screen for this package with request 50, and
		// onActivityResult carries the request on; cancel or dismiss clears it.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse(
								"package:com.mivorio.dev278432.app473381"));
						startActivityForResult(intent,
								50);
						break;
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingSoundType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * When the service holds a different instance built from the same source, the current track is
	 * carried across: the service's index is kept if it still points at its current item,
	 * otherwise the item is searched for in the new playlist, first by item and then by uri. A
	 * playlist from another source leaves the service untouched, and a service without a playlist
	 * simply receives the new one.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					// Only a service playlist built from the same source is carried over
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// For example, if the service index is 4 but its current item is no longer at
					// 4 and is found at 2 in the new playlist, the new playlist's index becomes 2.
					// An index not found (-1) leaves the new playlist's own index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						// Look the service's current track up in the new playlist
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so row markers match the service even before the
				// next broadcast.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "",
							Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	private void setTimeText(String text) {
		// The view is looked up lazily, because onStop drops some cached views and the controls
		// come from an inflated stub.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)
					findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void applyToolbarColors(int newPrimaryColor) {
		// -1 takes the primary colour from the toolbar theme when that attribute resolves;
		// otherwise the previous primary is kept. The secondary colour defaults to the primary and
		// is derived from the theme when possible.
		if (newPrimaryColor == -1) {
			int theme = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor =
						ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			primaryColor = newPrimaryColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor =
					ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		// The play, pause and stop icons are tinted with SRC_IN, and the title and time text are
		// coloured with the primary colour.
		ImageView playButton = (ImageView)
				findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)
				findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)
				findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView)
				findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView stopButton = (ImageView)
				findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtoneForItem(int position, int ringtoneType) {
		// Checks in order that storage is mounted, that a playlist exists and that the row is
		// valid, and rejects live streams and, on devices without a phone, ringtones. It then
		// hands the item, the folder and the type to SetRingtoneService, whose outcome is
		// broadcast to SetRingtoneReceiver.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String toastText = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType));
						Toast.makeText(this,
								toastText, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String storageState = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));
			Toast.makeText(this, storageState, Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the saved state still holds it.
        statusText = title;
		if (trackTitleView == null) {
			trackTitleView =
					(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The item is taken from the adapter, and nothing is sent without a bound service.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter listAdapter =
				(PlaylistAdapter)
						recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (listAdapter != null) {
			audioItem = (AudioItem) listAdapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(
						"com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
						position);
				startService(intent);
				// Clearing the cached view makes updatePlaybackUi write the service's now-playing
				// text again.
				trackTitleView = null;
				// When not bound, the same play intent is used to bind, and onServiceConnected
				// later refreshes the controls.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		String soundTypeName;
		// Callers pass only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return soundTypeName;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED adopts the manager's playlist, resets repeat to OFF, keeps the shuffle mode,
			// syncs it with the service, shows it and saves it. NOT_LOADED falls back to expanding
			// from resources. EXPANDED does the same as LOADED without saving and stops the
			// spinner. An ERROR with ERROR_EXPANDING stops the spinner.
			if ("com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean playingList = true;
				// This is evaluated against the old playlist before it is replaced. Because &&
				// binds tighter than ||, a bound service with no playlist counts as playing this
				// list.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					// No service, or it has a playlist not based on the
					// one we're trying to load
					playingList = false;
				}
				Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.OFF;
				// Read before the replacement, so the new playlist keeps the shuffle mode of the
				// one it replaces.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Radio170301_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					// Saving right after loading refreshes the file, so its age counts from now.
					savePlaylist();
					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (ticker != null) {
									ticker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved copy, the playlist is rebuilt by expansion, which also
				// shows the spinner.
				refreshPlaylist();
			} else if ("com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playingList = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					// No service, or it has a playlist not based on the
					// one we're trying to load
					playingList = false;
				}
				Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Radio170301_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is stopped even when the manager returned no playlist.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(statusStr);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

    /**
     * Background pass over every playlist item that reconciles cache records with files on disk
     * and with live playback. It clears the flag of cached items whose file has gone, flags or
     * resets DOWNLOADED items, marks stale PLAYING or STREAMING items STOPPED, re-requests QUEUED
     * downloads when online, and marks the current item from the service. It reads everything
     * through activity, which must be assigned before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio170301 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    boolean isNetworkAvailable = NetworkState.isConnected();
                    if (activity.audioService != null) {
                        boolean isPlayingThisPlaylist =
                                activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        AudioItem nowPlayingItem =
                                isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int trackCount = activity.playlist.size();
                        for (int position = 0; position < trackCount; position++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem audioItem = activity.playlist.getItem(position);
                            if (audioItem != null) {
                                String filename = audioItem.uri;
                                boolean isCurrentItem = audioItem.isSameAs(nowPlayingItem);
                                if (activity.cacheService.isDownloaded(filename)) {
                                    CacheItem item = activity.cacheService.getCacheItem(filename);
                                    if (item.cached) {
                                        // Files count as downloaded only with the cached file still
                                        // present; otherwise the flag is cleared.
                                        if (activity.cacheService == null ||
                                                item.fileName == null ||
                                                item.fileName.length() == 0 ||
                                                !new File(activity.cacheService.getFilePath(item.fileName)).exists()
                                                ) {
                                            activity.cacheService.setItemFlag(filename, false);
                                            changed = true;
                                        }
                                    } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.cacheService == null ||
                                                item.fileName == null ||
                                                item.fileName.length() == 0 ||
                                                !new File(activity.cacheService.getFilePath(item.fileName)).exists()
                                                ) {
                                            activity.cacheService.setItemStatus(filename,
                                                    CacheItem.CacheState.NONE);

                                        } else {
                                            activity.cacheService.setItemFlag(filename, true);
                                        }
                                        changed = true;
                                    }
                                    CacheItem.CacheState cacheState = item.state;
                                    // Offline, only PLAYING or STREAMING marks on items other than
                                    // the live current one are reset to STOPPED.
                                    if (!isNetworkAvailable) {
                                        if ((cacheState == CacheItem.CacheState.PLAYING ||
                                                cacheState == CacheItem.CacheState.STREAMING) &&
                                                (!isPlayingThisPlaylist || !isCurrentItem)) {
                                            activity.cacheService.setItemStatus(filename,
                                                    CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    } else {
                                        // Online, a QUEUED item is requested again when it can be
                                        // downloaded and is not a live stream.
                                        if (cacheState == CacheItem.CacheState.QUEUED) {
                                            if (audioItem.isDownloadable()) {
                                                if (!audioItem.type.isLiveStream()) {
                                                    activity.cacheService.download(audioItem.uri);
                                                }
                                            }
                                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                                cacheState == CacheItem.CacheState.STREAMING) &&
                                                (!isPlayingThisPlaylist || !isCurrentItem)
                                                ) {
                                            activity.cacheService.setItemStatus(filename,
                                                    CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current item's mark is overwritten last from the service's
                                // live state, so it wins over the changes above.
                                if (isPlayingThisPlaylist) {
                                    if (isCurrentItem) {
                                        if (activity.audioService.isPlaying()) {
                                            if (activity.audioService.isStreaming()) {
                                                activity.cacheService.setItemStatus(filename,
                                                        CacheItem.CacheState.STREAMING);
                                            } else {
                                                activity.cacheService.setItemStatus(filename,
                                                        CacheItem.CacheState.PLAYING);
                                            }
                                            changed = true;
                                        } else if (activity.audioService.isPaused()) {
                                            activity.cacheService.setItemStatus(filename,
                                                    CacheItem.CacheState.PAUSED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a player service only the file and flag reconciliation runs;
                        // continue skips marking changed for records that are already consistent.
                        int trackCount = activity.playlist.size();
                        for (int position = 0; position < trackCount; position++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem audioItem = activity.playlist.getItem(position);
                            if (audioItem != null) {
                                String filename = audioItem.uri;
                                if (activity.cacheService.isDownloaded(filename)) {
                                    CacheItem item = activity.cacheService.getCacheItem(filename);
                                    if (item.cached) {
                                        if (activity.cacheService == null ||
                                                item.fileName == null ||
                                                item.fileName.length() == 0 ||
                                                !new File(activity.cacheService.getFilePath(item.fileName)).exists()
                                                ) {
                                            activity.cacheService.setItemFlag(filename, false);
                                        } else {
                                            continue;
                                        }
                                    } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.cacheService == null ||
                                                item.fileName == null ||
                                                item.fileName.length() == 0 ||
                                                !new File(activity.cacheService.getFilePath(item.fileName)).exists()
                                                ) {
                                            activity.cacheService.setItemStatus(filename,
                                                    CacheItem.CacheState.NONE);

                                        } else {
                                            activity.cacheService.setItemFlag(filename, true);
                                        }
                                    } else {
                                        continue;
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    if (activity.playlist != null) {
                        AudioCacheService service = activity.cacheService;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is always a Boolean, and a cancelled task leaves the list
            // alone.
            Boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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

	private boolean canWriteSettings() {
		// Before Android M no runtime check exists, so settings access counts as granted.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasTelephony() {
		// Returns true when no telephony manager is available; otherwise true only for a phone
		// type other than NONE.
		boolean result = true;
		TelephonyManager telephony = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			result = telephony.getPhoneType() !=
					TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		String externalStorageState =
				Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	private void startRefreshSpinner() {
		// If the menu item does not exist yet, the request stays in startProgressWhenReady for
		// onCreateOptionsMenu.
		startProgressWhenReady = true;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_action_view);
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service is on this playlist. The title is set only when no title view is
	 * cached yet. Time comes from the service position, with -1 shown as "0:00". While playing,
	 * progressUpdater is removed and reposted for one second later, so repeated calls never queue
	 * two updaters.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(
								audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(
								TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(
						audioService.isPlaying());
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		// Shuffle and repeat modes are stored in this named preferences file; list position uses
		// the activity's own preferences instead.
		return getSharedPreferences(
				"com.mivorio.dev278432.app473381.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Takes the local playlist's mode first, then the service's, and SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.action.SAVE", null,
				this, Radio170301_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
				"Radio170301_playlist.json");
		// The manager picks the playlist up from this static handoff, so it must be set before the
		// save intent starts the service.
		Radio170301_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylist() {
		// Seeds the manager with a playlist built from an expander carrying only name, source,
		// modes and owner, then sends the four resource array ids, the file name and the
		// save-after flag. The result arrives as PLAYLIST_EXPANDED, and the spinner runs until
		// then.
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio170301_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name =
				"Radio170301/radio_playlist_106";
		expander.source =
				Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode =
				getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio170301_PlaylistManager.setCurrentPlaylist(
				expander.build());

		intent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio170301_track_files);
		intent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio170301_track_titles);
		intent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio170301_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio170301_track_types);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
				"Radio170301_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * scroll position and runs the one-shot autoplay. Without a bound service nothing is consumed
	 * here, and onServiceConnected handles autoplay later.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_radio170301));
		} else {
			PlaylistAdapter listAdapter =
					(PlaylistAdapter)
							recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null) {
			if (audioService != null) {
				// AutoPlayTrack takes priority and is cleared once tried. Either request plays
				// only when the service is stopped or paused on another playlist, and both fall
				// through to clear autoPlayOnStart.
				if (autoPlayTrack >= 0) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
					if (audioService.isStopped()) {
						playTrack(autoPlayTrack);
					} else if (audioService.isPaused() && !isSamePlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayOnStart) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
					if (audioService.isStopped()) {
						playTrack(0);
					} else if (audioService.isPaused() && !isSamePlaylist) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayOnStart = false;
			}
		}
    }

    private void restoreListPosition() {
        // The index saved by saveListPosition is read back; 0 is used when none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Besides the first fully visible row, stores the playlist's playback state name and current
     * index in the activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible and is saved as 0.
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only and says nothing about whether the service is actually playing;
     * false without a service or a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                result = playlist.isSameAs(servicePlaylist);
            }
        }
        return result;
    }
}
