/*
 * Drives a radio playlist screen. It gets a playlist from Radio123614_PlaylistManager or builds
 * one from resource arrays, shows it in a RecyclerView, and turns play, pause, stop, skip, shuffle
 * and repeat requests into intents for a bound AudioService. Results come back through local
 * broadcast receivers and service connections, which onStart registers and binds and onStop
 * unregisters and unbinds. Most control updates first check isCurrentPlaylistPlaying, so playback
 * of some other playlist leaves these controls alone. Per-track context-menu groups open
 * track-info dialogs, set ringtones behind storage and write-settings permissions, share text, and
 * download or delete cached audio.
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

public class Radio123614 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ItemContextListener
{
	/**
	 * -1 means the app-name resource has not been looked up yet; onCreate fills it once, and the
	 * share paths use it for their fallback text.
	 */
	int appNameId = -1;

	/**
	 * Together with the index below, carries one ringtone request through the permission dialogs
	 * and the system settings screen. The code is a context-menu group (1 ringtone, 2
	 * notification, 3 alarm), not a RingtoneManager type. -1 means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * Replaced from PodcastPreferences at every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Obtained in onCreate; onStart and onStop need it to register and unregister the receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while it is registered. onStart creates one only
	 * when the field is null, and onStop unregisters it and sets it back to null, so a receiver is
	 * never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * A single Toast is reused by showToast, so a quick series of mode changes replaces the text
	 * on screen instead of queuing new toasts.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Kept until applyThemeColors reads a color from the toolbar theme or from a palette swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int controlsColor = 0xDFFFFFFF;

	/**
	 * Taken from the binder in playbackConnection. Every use checks it for null, because binding
	 * is asynchronous and onDestroy clears it.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioHolder playbackHelper;
	/**
	 * serviceBound is true between a connect callback and either a disconnect or onStop.
	 * bindRequested stops onStart from calling bindService again while a bind started here or in
	 * playTrackAt is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;

	/**
	 * These flags control both whether onCreateItemContextMenu adds the matching entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * The playlist this screen shows. It stays null until a manager broadcast delivers one or
	 * onCreate builds one from resources, so each user path checks it.
	 */
	private Playlist playlist;
	/**
	 * Single-use auto-play requests from onCreate. Either the service connection or
	 * refreshPlaylistAdapter consumes them, whichever first has both a playlist and the service.
	 * autoPlayTrack >= 0 picks a track and takes precedence over the pending flag.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean timeBlinkVisible = false;

	/**
	 * Created with the activity, so posted dialog work runs on the thread that created it. The
	 * track-info task callbacks use it.
	 */
	private final Handler handler = new Handler();
	/**
	 * The track-info lookup compares a live stream's URI with this value and shows an empty result
	 * instead of starting a fetch when they match. It survives recreation through the instance
	 * bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private int displayRotation = -1;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when the view was not found. The Stopped
	 * and now-playing handlers compare it with the no_track string, and it is saved in the
	 * instance bundle.
	 */
	private String statusText;

	/**
	 * Held only while needRefreshAction is set. startProgressWhenReady records that a refresh
	 * spinner was requested before the menu existed, so onCreateOptionsMenu can show it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True when the track resource arrays describe a playlist that the manager must expand. It
	 * makes onStop save and onRestart reload or expand again.
	 */
	private boolean playlistExpandable;

	private static boolean sInitialized = true;

	/**
	 * One checker is shared by all instances and used only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * On connect this captures the service, refreshes the controls, resumes blinking when this
	 * playlist is paused, reconciles the two playlists, and then runs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder's serviceRef.get() can hand back null, which is why the steps below check
			// audioService before use.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;

			// Runs before reconciliation, so it only affects the controls when the service already
			// holds an equivalent playlist.
			updatePlaybackUi();

			if (audioService != null) {
				if (isCurrentPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();

				// A service with no tracks is given this playlist with auto-play off, so it is
				// loaded but not started.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When the contents match, the activity adopts the service's instance. Both
					// sides then share one object, so index and state changes made by the service
					// show up here directly.
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// show the service's copy of the playlist in the list
						PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// An explicit track from the launching intent wins over the generic auto-play of
				// track 0; both flags are cleared so a later reconnect does not start playback
				// again. As in refreshPlaylistAdapter, auto-play starts only if the player is idle
				// or paused on another playlist.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying());
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (idle) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is reset; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Mirrors service broadcasts into the toolbar controls and the list, but only while the
	 * service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// This early return keeps playback of another playlist from touching the seek bar,
			// title or buttons.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws for a name that is not a PlaybackState constant and for a
				// missing (null) extra.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					case Stopped:
					{
						// Looked up again here because onStop sets seekBar to null.
						if (seekBar == null) {
							seekBar = (SeekBar) Radio123614.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						// Stopped resets position and buttons. It also stops the blinker and
						// forces the time visible, since blinking may have left it invisible. The
						// title is cleared unless it already shows the no_track text.
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Playing refreshes the controls, which also restarts the one-second progress
					// loop, and ends any pause blinking.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// While paused, the elapsed time blinks through the blinker runnable.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// Preparing shows the new track's title and the pause button and resets the
					// position to 0:00 before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}
				// After any state change the list is redrawn so that row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text becomes the no_track string. Otherwise, while the service
				// is stopped and the title is not already no_track, the text is replaced by an
				// empty title, which keeps the stopped display blank.
				String playing = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				if (playing == null || playing.length() == 0) {
					playing = Radio123614.this.getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null && !statusText.equals(Radio123614.this.getString(R.string.no_track)))) {
					playing = "";
				}
				setTrackTitle(playing);
			} else if (!"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Tracks the cache service binding. On connect it points the service at audio_cache.dat and
	 * requests load-and-delete for this screen's Radio123614_cache.dat.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoadAndDelete("Radio123614_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// Also drops playbackHelper, along with the binding flag.
			playbackHelper = null;
		}
	};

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
	 * Applies playlist-manager results: a loaded or expanded playlist replaces the current one and
	 * is pushed to the service and the list; a failed load falls back to expansion; failures stop
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app473381.Radio123614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the field is replaced. It is true only when the service is
				// bound and either has no playlist or holds one equivalent to the old one. Only
				// then is the new playlist also handed to the service below.
				boolean servicePlaylistIsSame = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The new playlist gets repeat OFF and the current shuffle mode, taken from the
				// old playlist, else the service, else SEQUENTIAL.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist loadedPlaylist = Radio123614_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track index and playback state over to the new
					// instance before the list shows it.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// Also republishes this playlist as the manager's current one and starts a
					// SAVE of the JSON file.
					savePlaylist();

					// A true value already implies audioService is non-null.
					if (servicePlaylistIsSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}

			} else if ("com.mivorio.dev278432.app473381.Radio123614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved file could be loaded, the playlist is rebuilt from the resource
				// arrays through an EXPAND request.
				expandPlaylist();

			} else if ("com.mivorio.dev278432.app473381.Radio123614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except there is no save here, because
				// expandPlaylist asks the manager to save after expanding. The spinner stops even
				// when no playlist came back.
				boolean servicePlaylistIsSame = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist savedPlaylist = Radio123614_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (servicePlaylistIsSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopProgressRefresh();

			} else if ("com.mivorio.dev278432.app473381.Radio123614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev278432.app473381.Radio123614.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING has an effect: it ends the spinner that expandPlaylist
					// started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							stopProgressRefresh();
							break;
						default:
							break;
					}
				}

			}
		}
	}

	/**
	 * A background pass that reconciles cache records with the files on disk and with the player
	 * state, returning a Boolean that says whether any record changed. radio must be assigned
	 * before execute, because doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio123614 radio;

		@Override
		protected final Object doInBackground(Object[] objects) {
			// With no playlist or no bound cache service, nothing is examined and the result is
			// false.
			boolean result = false;
			Playlist pl = radio.playlist;
			if (pl != null && radio.audioCacheService != null) {
				// Queued downloads are started only while NetworkState reports the device online.
				boolean canDo3GDynamicDownload = NetworkState.isOnline();

				if (radio.audioService != null) {
					boolean isPlaylistCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item, so row comparisons work the same either way.
					AudioItem currentItem = isPlaylistCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String key = item.uri;
						boolean isItemCurrent = item.isSameAs(currentItem);
						if (radio.audioCacheService.isDownloaded(key)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
							if (cacheItem.cached) {
								// A cached flag is kept only while the file still exists;
								// otherwise the flag is cleared.
								if (!radio.isCachedFileAvailable(cacheItem.fileName)) {
									radio.audioCacheService.setItemFlag(key, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (radio.isCachedFileAvailable(cacheItem.fileName)) {
									radio.audioCacheService.setItemFlag(key, true);
								} else {
									radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState itemState = cacheItem.state;
							// A queued item is downloaded only if it is downloadable and not a
							// live stream.
							if (canDo3GDynamicDownload && (itemState == CacheItem.CacheState.QUEUED)) {
								if ((item.isDownloadable() && !item.type.isLiveStream())) {
									radio.audioCacheService.download(item.uri);
								}
							} else if (((itemState == CacheItem.CacheState.PLAYING)
									|| (itemState == CacheItem.CacheState.STREAMING))
									&& (!isPlaylistCurrent || !isItemCurrent)) {
								radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}

						// only the currently playing item reflects the player state
						if (isPlaylistCurrent && isItemCurrent) {
							// The current row gets STREAMING or PLAYING depending on the service's
							// streaming mode, or PAUSED. A stopped player leaves the record as it
							// is.
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
								} else {
									radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
								}
								result = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; no player state is
					// written.
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String key = item.uri;
						if (radio.audioCacheService.isDownloaded(key)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
							if (cacheItem.cached) {
								if (radio.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								radio.audioCacheService.setItemFlag(key, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (radio.isCachedFileAvailable(cacheItem.fileName)) {
									radio.audioCacheService.setItemFlag(key, true);
								} else {
									radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			}
			// Autoboxed to Boolean; onPostExecute casts it back.
			return result;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list is redrawn only for an uncancelled pass that changed something and while
			// the RecyclerView still exists.
			if (!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * False while the cache service is unbound or the name is null or empty. Otherwise the name is
	 * turned into a path by the cache service and checked on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing when the service is unbound or the argument is null.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Another instance that is not equivalent to the new one leaves the service's
				// playlist untouched.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept only if it points at the item the service is
					// playing. Otherwise the item is searched in the new playlist, first as an
					// item and then by URI. Example: service index 2, playing item found at 4 in
					// the new list, gives index 4. An index of -1 leaves the new playlist's index
					// unchanged.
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
				// Copied so that the new instance reports the same playback state as the service.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service has no playlist, holds this same instance, or holds an
			// equivalent one. Only a non-equivalent playlist returns early above.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Each run flips the elapsed-time view between visible and invisible. Callers that stop the
	 * blinker set the view VISIBLE themselves so it cannot stay hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// ****************************************************************************************
	// toolbar track info
	private SeekBar seekBar;
	/**
	 * View fields are looked up lazily and reset in onStop and playTrackAt, so each helper checks
	 * for null and calls findViewById again.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Reads the position once, shows it (-1 shows 0:00), and reposts itself one second later while
	 * the service is playing, so the loop ends by itself on pause or stop. It posts through the
	 * seek bar when that exists, otherwise through the time view, and onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * statusText is updated before the view lookup, so the text is kept for the instance bundle
	 * even when the layout has no title view.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Lazily finds the elapsed-time view; a missing view makes this a no-op.
	 */
	private void setTimeText(String elapsed) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(elapsed);
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared Toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Refreshes title, elapsed time, progress loop and buttons, but only while the service holds
	 * this screen's playlist. The title is rewritten only when trackTitleView is null, which is
	 * the case after playTrackAt or onStop clears it.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isCurrentPlaylistPlaying()) {

				int position;
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					position = audioService.getPosition();
					setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							// Starts the progress loop; updatePlaybackUi can run several times,
							// so a pending run is removed before posting a new one.
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Despite the name, this checks that the service holds an equivalent playlist (isSameAs), not
	 * that audio is playing. A paused or stopped service with the same playlist also returns true.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while audio is playing from this playlist; in every other
		// case the play button shows.
		final boolean isCurrentPlaylist = (isPlaying && this.isCurrentPlaylistPlaying());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container that onCreate fills.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * -1 means take the primary color of the toolbar theme. If that theme attribute is missing,
	 * accentColor keeps its earlier value. controlsColor is derived from the theme's secondary
	 * color, while play, pause, stop and both texts are tinted with accentColor.
	 */
	private void applyThemeColors(int color) {
		int theToolbarTheme;

		if (color == -1) {
			theToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theToolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theToolbarTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		controlsColor = accentColor;

		theToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theToolbarTheme != 0) {
			controlsColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theToolbarTheme), accentColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A swatch color of -1 leaves the controls background as it is. The title color passes to
	 * applyThemeColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	// ****************************************************************************************
	// track info
	int trackInfoScrollY;
	/**
	 * Texts for the track-info dialog (id 2), filled by fillTrackInfo or by the tag-task listener.
	 * All are saved and restored through the instance bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Non-null while a lookup for the progress dialog (id 3) is under way. It is saved so that a
	 * recreated activity resumes the lookup.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	private View trackInfoView;
	boolean showingTrackInfo;

	private boolean isDifferentFromLastHtml(String url) {
		// A null URL counts as not different.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Fills the dialog texts for a live stream. With real stream info, the title becomes the item
	 * title, a blank line, and the song title. Status lines list online state, current and unique
	 * listeners, peak, maximum and bitrate. With no info or the empty() instance, only the item
	 * title is shown. Artist, album and year are always cleared, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String status;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			status = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			status += lineSeparator;
			status += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
			status += lineSeparator;
			status += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
			status += lineSeparator;
			status += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
			status += lineSeparator;
			status += getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			status = "";
		}

		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from a task callback. It clears the task bookkeeping at once and posts the dialog
	 * switch: the progress dialog 3 is destroyed, the texts are filled, and the info dialog 2 is
	 * shown from the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		Handler handler = Radio123614.this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 is the return from the write-settings screen. If permission is now
		// granted, the stored ringtone request continues; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingPermissionIndex != -1) {
					setRingtoneWithPermission(pendingPermissionCode, pendingPermissionIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes 1, 2 and 3 are the ringtone groups, passed as the permission request
		// code by setRingtoneWithPermission. The pending request is cleared afterwards in every
		// case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionCode = -1;
		pendingPermissionIndex = -1;
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Maps a RingtoneManager type to its label string. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(nameRes);
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install time, so only newer
		// systems are asked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons report to the same listener, which switches on the button argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending request, then explains the need. OK opens the system write-settings page
	 * for this package with request code 50, handled in onActivityResult; Cancel or dismissing the
	 * dialog drops the request.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int pendingItemIndex) {
		pendingPermissionCode = permissionRequestCode;
		pendingPermissionIndex = pendingItemIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:" + "com.mivorio.dev278432.app473381"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Takes a menu group code, not a RingtoneManager type. When storage permission is missing,
	 * that same code is the permission request code, so onRequestPermissionsResult can tell the
	 * kinds apart. When the permission is held, the switch converts the code, mapping 3 to
	 * TYPE_ALARM, and acts at once.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int index) {
		pendingPermissionCode = ringtoneType;
		pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested again once the user agrees.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio123614.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										pendingPermissionIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingPermissionIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
	 * telephony when a ringtone is asked for. Each failure shows a long toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the share text. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)".
	 * Album "B" alone gives "Song (B)". Remote items get a space and their URI appended. An item
	 * with no title uses its URI. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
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
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Notifies the PlaylistManager that it needs to expand the current playlist.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Radio123614.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio123614_PlaylistManager.class);
		// The expander's playlist, holding name, modes and owner, is made the manager's current
		// playlist before the EXPAND intent, with its resource-array extras, is sent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio123614/radio_playlist_104";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio123614_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio123614_track_files);
		expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio123614_track_titles);
		expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio123614_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio123614_track_types);
		expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123614_playlist.json");
		// With this extra the manager saves after expanding, so the PLAYLIST_EXPANDED handler does
		// not save again.
		expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startProgressRefresh();
	}

	/**
	 * Notifies the PlaylistManager that it needs to load the playlist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		// The maximum age, in milliseconds, is passed through to the manager. onCreate sends one
		// day, or 0 while a track-info dialog is shown or pending; onRestart sends one day.
		Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Radio123614.PlaylistManager.action.LOAD", null, this, Radio123614_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123614_playlist.json");
		loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
	 * scroll position. When the service is bound it also consumes the auto-play requests, playing
	 * only if the player is stopped or paused on another playlist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio123614));
			} else {
				PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			restoreListScroll();

			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Sets the current index first. Playback starts only if the adapter has an item at that index
	 * and the service is bound. The play intent carries the index. trackTitleView is cleared so
	 * the next updatePlaybackUi rewrites the title. If no binding is active, the same intent is
	 * used to bind, and the connect callback refreshes the UI.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as an unresolved adapter position, are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio123614");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
		// The menu group encodes the action and the item id holds the playlist index, which
		// onContextItemSelected reads back. Only valid indexes get a menu.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Downloadable, non-live items offer delete (group 19) when cached and download (group
			// 12) otherwise.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
					contextMenu.add(19, itemIndex, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
				} else {
					contextMenu.add(12, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Entries with no index are left to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 stores the item and shows progress dialog 3; onPrepareDialog for id 3 then
		// starts the lookup.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Ringtone groups check the write-settings permission first. The storage permission is
			// handled next, inside setRingtoneWithPermission.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String playing = buildNowPlayingText(audioItem);
							// buildNowPlayingText wraps its text in listening_to, so this check
							// only catches an empty result; the app name is then used instead.
							if (playing.length() == 0) {
								playing = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playing);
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
			// Group 11 downloads and then plays. The play PendingIntent targets this index in
			// AudioService and embeds a second PendingIntent that reloads the playlist file.
			// Separate RequestCodes.next() values keep the two PendingIntents from matching each
			// other. When the cache service is unbound, a DOWNLOAD intent with AUTOPLAY extras is
			// sent instead.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio123614_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
						}
						Intent loadIntent = Radio123614_PlaylistManager.createLoadIntent(this, "Radio123614_playlist.json");
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio123614");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download without playback, through the bound cache service or a DOWNLOAD intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; otherwise nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio123614");
				break;
			case 16:
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service holds.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// For the playing row, playback stops at once and its stored progress is reset to
				// 0. For any other row, only the progress is reset, which needs the cache service.
				// The list is redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteFromCache(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private SharedPreferences getAppPreferences() {
		// Shared with the other audio screens through this fixed preferences name. Shuffle and
		// repeat modes are stored here by enum name.
		return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Precedence is the current playlist's mode, then the service's, then SEQUENTIAL. Example: no
	 * playlist and a service in SHUFFLE gives SHUFFLE.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode playbackMode = null;

		if (playbackMode == null) {
			Playlist pl = playlist;
			if (pl != null) {
				playbackMode = pl.shuffleMode;
			} else if (audioService != null) {
				playbackMode = audioService.getShuffleMode();
			} else {
				playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playbackMode;
	}

	@Override
	public void onClick(View v) {
		if (v != null)
		switch (v.getId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Hands this screen's playlist to the service before starting it, so the play button
			// takes the service over for this playlist at its current index, or 0 without a
			// playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio123614");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// When the service holds this playlist, the service skips. Otherwise only the
				// local selection moves and the list is redrawn.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Radio123614.this.getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Radio123614.this.getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; shuffle toggles
				// between SEQUENTIAL and SHUFFLE.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Radio123614.this.getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Radio123614.this.getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, Radio123614.this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved at every pause, so refreshPlaylistAdapter can restore it.
		saveListScroll();
		retainingInstance = false;
	}

	private void restoreListScroll() {
		// Uses this activity's own preferences; the position defaults to 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			// NO_POSITION (-1), for example when no row is fully visible, is stored as 0. The
			// playlist's playback state name and current index are stored along with it, and
			// commit writes synchronously.
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemIndex == RecyclerView.NO_POSITION) {
				firstItemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstItemIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
			{
				// Dialog 2 is refilled every time it is shown. Each of the five sections is shown
				// only when its text is non-empty; otherwise its heading, divider and text are all
				// GONE.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView;
					titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle
								: Radio123614.this.getString(R.string.track_has_no_title));
					}
					View heading, line;
					TextView text;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// The restored scroll offset is applied in a posted runnable, after
							// the new text has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3:
				// Dialog 3 starts the lookup for trackInfoItem. Live streams go to StreamInfoTask
				// unless their URI equals lastBadHtml. Bundled assets go to AssetInfoTask.
				// Anything else goes to RemoteInfoTask. Each path ends by closing dialog 3 and
				// showing dialog 2.
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							trackInfoItem = item;
							StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
								@Override
								public void onResult(TrackInfo2 trackInfo) {
									showTrackInfo(item, trackInfo);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(streamListener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						trackInfoItem = item;
						TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
							@Override
							public void onResult(TrackInfo2 info) {
								// A null result is treated as empty tags. The title falls back to
								// the item's own title, and the shoutcast section is cleared so it
								// stays hidden.
								TrackInfo tags = info != null ? info : TrackInfo.empty();
								removeDialog(3);
								trackInfoTitle = (tags.title != null && tags.title.length() > 0) ? tags.title : item.title;
								trackInfoArtist = tags.artist;
								trackInfoAlbum = tags.album;
								trackInfoYear = tags.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								trackInfoTask = null;
								trackInfoItem = null;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						if (item.isAsset()) {
							// the track is bundled in the app's assets
							final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
							trackInfoTask = assetTask;
							try {
								String trackName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a
								// null or empty folder opens "a.mp3".
								String trackPath = (folder != null && !"".equals(folder)) ? folder + '/' + trackName : trackName;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
							} catch (IOException e) {
								// If the asset cannot be opened, the info dialog still opens,
								// showing just the item's title and description.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								Handler handler = Radio123614.this.handler;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											fillTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							final RemoteInfoTask urlTask = new RemoteInfoTask(trackInfoListener);
							trackInfoTask = urlTask;
							urlTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without an item there is nothing to look up, so the progress dialog is
					// closed again.
					Handler handler = Radio123614.this.handler;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 inflates a fresh trackInfoView each time it is created. OK and cancel clear
			// showingTrackInfo, so a later save does not reopen it.
			case 2:
				LayoutInflater li = LayoutInflater.from(Radio123614.this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Radio123614.this)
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
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(Radio123614.this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the running lookup and destroys the dialog, so the next
				// showDialog(3) creates it anew. A cancel with no task leaves the dialog managed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private void savePlaylist() {
		// The playlist is published as the manager's current one before the SAVE intent is
		// started.
		Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Radio123614.PlaylistManager.action.SAVE", null, this, Radio123614_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123614_playlist.json");
		Radio123614_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Shows the refresh progress indicator, or remembers to show it once the menu item exists.
	 */
	private void startProgressRefresh() {
		// Shows the spinner action view now, or records that onCreateOptionsMenu should show it
		// once the menu item exists.
		boolean waiting;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_action_view);
			waiting = false;
		} else {
			waiting = true;
		}
		startProgressWhenReady = waiting;
	}

	private void stopProgressRefresh() {
		if (refreshMenuItem != null) {
			// Clears the pending flag as well, so a later menu creation does not show a stale
			// spinner.
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Order matters: binding starts first, but the connect callbacks arrive later, so the
		// receivers registered below can already see broadcasts while audioService is still null.
		playerMode = PodcastPreferences.getPlayerType(this);

		// The playback bind uses a START action with player type 3. It is skipped while a bind is
		// still pending from playTrackAt.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		boolean activateServiceReceiver = audioServiceReceiver == null;
		if (activateServiceReceiver) {
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		boolean activateRingtoneReceiver = setRingtoneReceiver == null;
		if (activateRingtoneReceiver) {
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			stateFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, stateFilter);
			}
		}

		boolean activatePlaylistManagerReceiver = playlistManagerReceiver == null;
		if (activatePlaylistManagerReceiver) {
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio123614.PlaylistManager.broadcast.PLAYLIST_LOADED");
			stateFilter.addAction("com.mivorio.dev278432.app473381.Radio123614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			stateFilter.addAction("com.mivorio.dev278432.app473381.Radio123614.PlaylistManager.broadcast.PLAYLIST_SAVED");
			stateFilter.addAction("com.mivorio.dev278432.app473381.Radio123614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			stateFilter.addAction("com.mivorio.dev278432.app473381.Radio123614.PlaylistManager.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
			}
		}

		// Refreshes the controls at once in case the binding is still alive.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Radio123614_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also resets bindRequested, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		boolean unregisterServiceReceiver = audioServiceReceiver != null;
		if (unregisterServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		boolean unregisterRingtoneReceiver = setRingtoneReceiver != null;
		if (unregisterRingtoneReceiver) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		boolean unregisterPlaylistManagerReceiver = playlistManagerReceiver != null;
		if (unregisterPlaylistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The progress loop may sit on either view's queue, so it is removed from both.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Cached views are dropped so the next start looks them up again; updatePlaybackUi also
		// rewrites the title when trackTitleView is null.
		trackTitleView = null;

		seekBar = null;
		stopProgressRefresh();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here. EXPANDED status triggers a new expansion;
		// SAVED status reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Radio123614_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancels any running lookup and stops blinking before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is shown as an action with its icon, or removed entirely.
		if (showShareAction) {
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
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgressRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle choices leave handled false, so the superclass also receives them.
		boolean handled = false;
		switch (item.getItemId()) {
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
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListScroll();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio123614");
				handled = true;
				break;
			case R.id.share: {
				// Prefers the service's current title, wrapped in listening_to unless it equals
				// no_track, plus the URI for remote items. Without a service track it falls back
				// to the playlist's current item, and then to the app name.
				String playing = "";
				if (audioService != null && audioService.hasTrack()) {
					playing = audioService.getTrackTitle();
					if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track))) {
						playing = Radio123614.this.getString(R.string.listening_to, playing);
					} else {
						playing = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							boolean hasPlaying = playing.length() > 0;
							playing = hasPlaying ? playing + " " : playing;
							playing += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					playing = buildNowPlayingText(currentItem);
				}
				if (playing.length() == 0) {
					playing = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playing);
				startActivity(intent);
				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applied to both the local and the service playlists, which may be one object, and persisted
	 * as PLAYLIST_MODE. The menu passes a null message, so only the toolbar toggle shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through setRepeatMode, the local playlist through its field.
	 * It is persisted as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio123614_activity_title);

		// The controls layout is inflated into the stub. NO_ID keeps the id given in
		// radio_controls, so the later lookups by id still work.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; the calls below and playTrackAt use it
		// without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean trackInfoPending;
		// An interrupted lookup (a saved GettingTrackInfo item) counts as pending, just like an
		// open info dialog.
		if (savedInstanceState != null) {
			// Restore UI state from the savedInstanceState.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();

		boolean fromNotification = false;
		if (intent != null) {
			// Only a fresh creation reads the AutoPlayTrack extra, so recreation does not play it
			// again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Generic auto-play applies only to a fresh launch that did not come from the
		// notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is not already loading, an expandable playlist is loaded from its JSON
		// file, and a fixed one is built from the resource arrays and shown now. If a load is
		// under way, the flags are recomputed only on a fresh start, and the spinner shows if an
		// expansion is running.
		boolean noSavedPlaylist = !Radio123614_PlaylistManager.isLoading(this);
		if (noSavedPlaylist) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio123614_track_types, R.array.Radio123614_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long loadIntervalMilliSecs = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(loadIntervalMilliSecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio123614/radio_playlist_104";
				Playlist.PlaylistExpander tracks = expander.fromResources(this,
						R.array.Radio123614_track_files,
						R.array.Radio123614_track_titles,
						R.array.Radio123614_track_descriptions,
						R.array.Radio123614_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaybackMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio123614_track_types, R.array.Radio123614_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean expanding = Radio123614_PlaylistManager.isExpanding(this);
			if (expanding) {
				startProgressRefresh();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the initial colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(outState);

		// The keys must match those read in onCreate. The dialog's scroll offset is captured only
		// while the info dialog is showing.
		AudioItem gettingTrackInfoItem = trackInfoItem;
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called before onDestroy
		retainingInstance = true;
		// Marks a configuration-change recreation; onPause clears the mark.
		return super.onRetainCustomNonConfigurationInstance();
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio123614_activity_title);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * This override runs nothing and does not call the superclass implementation.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
