/*
 * Shows one fixed radio playlist in a RecyclerView and drives playback of it through a bound
 * AudioService, with a bound AudioCacheService tracking downloaded copies of tracks. The playlist
 * is built from resource arrays or loaded, expanded and saved by the companion PlaylistManager
 * service. Results come back as local broadcasts, which PlaylistManagerReceiver turns into the
 * `playlist` field, hands to the audio service and pushes into the adapter. onStart binds both
 * services and registers three receivers, and onStop saves the playlist and undoes the bindings
 * and registrations, so most members tolerate `audioService`, `cacheService`, `seekBar` and the
 * text views being null. Each time the audio service is given the playlist, its playerType is set
 * to 3, and the intents this activity builds carry that same player type.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons, and its own track-click and
 * item-context listener for the PlaylistAdapter. Row taps therefore arrive in onItemClick, and
 * long-press menus arrive in onCreateItemContextMenu and onContextItemSelected.
 */
public class Shoutcastradio_1585269826_68ab84e96d extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
	private static boolean initialized = true;
	/**
	 * Background colour that onToolbarSwatchReady applies to the music controls bar when the
	 * swatch colour is not -1.
	 */
	private int toolbarColor;
	/**
	 * Shared by all instances; isParentReachable asks it about this activity with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Dialog ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog branch on
	 * them, and any other id falls through to the superclass.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Background pass that reconciles the cache entry of each playlist item with the files on disk
	 * and with the audio service's state. It returns true when it changed any entry, so that
	 * onPostExecute redraws the list. doInBackground reads everything through the `activity`
	 * field, so that field has to point at the running activity before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask {
		Shoutcastradio_1585269826_68ab84e96d activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			// Both the playlist and a bound cache service are needed; without the cache service
			// nothing is checked and the result stays false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean isNetworkAvailable = NetworkState.isOnline();
				// With a bound audio service, the pass also mirrors the playback state into the
				// cache entries. Without one, the else branch below only runs the pinned and
				// downloaded file checks.
				if (activity.audioService != null) {
					// check each item to see if it is now playing
					boolean playingCurrent = activity.playlist.isSameAs(
						activity.audioService.getPlaylist());
					// The empty item only fills the slot when the service is on another playlist.
					// The checks below also test playingCurrent, so an item counts as current only
					// when both playingCurrent and isPlaying hold.
					AudioItem nowPlaying = playingCurrent
					  ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on each pass, so cancel(true) from onStop stops the
					// loop between items rather than after the whole playlist.
					for (int j = 0; j < count && !isCancelled(); ++j) {
						AudioItem item = activity.playlist.getItem(j);
						if (item == null)
							continue;

						// The item's uri is the key for every cacheService call in this iteration.
						String filename = item.uri;
						CacheItem cacheItem;
						boolean isPlaying = item.isSameAs(nowPlaying);
						// Only entries that the cache reports as downloaded get file checks and
						// download or stop handling. Other items still reach the now-playing
						// update further down.
						if (activity.cacheService.isDownloaded(filename)) {
							cacheItem = activity.cacheService.getCacheItem(filename);
							// make sure pinned items are available, otherwise unpin
							if (cacheItem.cached) {
								// A pinned entry stays pinned only while its cached file still
								// exists on disk. A null or empty file name counts as missing.
								if (activity.cacheService == null ||
								  cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
								  !new File(activity.cacheService.getFilePath(cacheItem.fileName)).
									exists()) {
									// The pinned flag is cleared when the service is gone, the
									// stored file name is null or empty, or no file exists at
									// getFilePath of that name. Unpinning counts as a change.
									activity.cacheService.setItemFlag(
										filename, false);
									result = true;
								}
							} else {
								// make sure items marked downloaded are,
								// otherwise delete them from cache
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry that is not pinned gets pinned if its
									// file exists, and is reset to NONE otherwise. Both outcomes
									// set result, so the rows redraw even when the only change is
									// the flag.
									if (activity.cacheService != null &&
									  cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									  new File(activity.cacheService.getFilePath(cacheItem.fileName)).
										exists()) {
										activity.cacheService.setItemFlag(
											filename, true);
									} else {
										activity.cacheService.setItemStatus(
											filename, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}

							// Queued items start downloading only while the network is reported
							// online. Entries marked PLAYING or STREAMING that are no longer the
							// service's current item of this playlist are set to STOPPED.
							CacheItem.CacheState status = cacheItem.state;
							// start or stop downloads based on conditions (if
							// data is allowed)
							if (isNetworkAvailable &&
							  status == CacheItem.CacheState.QUEUED) {
								// Live streams and items that are not downloadable are never sent
								// to download, even when queued.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if (status == CacheItem.CacheState.PLAYING ||
							  status == CacheItem.CacheState.STREAMING) {
								// stop active playback if no longer the current item
								if (!playingCurrent || !isPlaying) {
									activity.cacheService.setItemStatus(
										filename, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}
						// For the service's current item of this playlist, the entry mirrors the
						// service. Playing sets STREAMING or PLAYING depending on isStreaming, and
						// paused sets PAUSED. Any other state yields null, and continue leaves the
						// entry untouched. This step also runs for items the cache does not hold.
						if (playingCurrent && isPlaying) {
							CacheItem.CacheState cacheState = activity.audioService.isPlaying()
							  ? (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
								CacheItem.CacheState.PLAYING) :
							  (activity.audioService.isPaused() ? CacheItem.CacheState.PAUSED : null);
							if (cacheState == null) {
								continue;
							}
							activity.cacheService.setItemStatus(filename, cacheState);
							result = true;
						}
					}
				} else {
					// Without an audio service, only the pinned and downloaded file checks run. No
					// download is started and no playback status is written.
					int count = activity.playlist.size();
					for (int j = 0; j < count && !isCancelled(); ++j) {
						AudioItem item = activity.playlist.getItem(j);
						if (item == null)
							continue;

						String filename = item.uri;
						CacheItem cacheItem;
						if (activity.cacheService.isDownloaded(filename)) {
							cacheItem = activity.cacheService.getCacheItem(filename);
							// make sure pinned items are available, otherwise unpin
							if (cacheItem.cached) {
								if (activity.cacheService == null ||
								  cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
								  !new File(activity.cacheService.getFilePath(cacheItem.fileName)).
									exists()) {
									activity.cacheService.setItemFlag(
										filename, false);
									result = true;
								}
							} else {
								// make sure items marked downloaded are,
								// otherwise delete them from cache
								if (cacheItem.state ==
								  CacheItem.CacheState.DOWNLOADED) {
									if (activity.cacheService != null &&
									  cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									  new File(activity.cacheService.getFilePath(cacheItem.fileName)).
										exists()) {
										activity.cacheService.setItemFlag(
											filename, true);
									} else {
										activity.cacheService.setItemStatus(
											filename, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// Reached when the playlist exists but no cache service is bound; nothing is
				// changed and false is returned.
				AudioCacheService service = activity.cacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a boolean, which arrives boxed as Boolean. The adapter is
			// redrawn only when something changed, the task was not cancelled and the list view
			// exists.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter =
					activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reacts to the PlaylistManager broadcasts for this activity's playlist: loaded, not loaded,
	 * expanded, saved and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();
			if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or already plays this one, and only then is the service switched to
				// the new list below.
				boolean startPlaying = (audioService != null && (
					audioService.getPlaylist() == null ||
					  audioService.getPlaylist().isSameAs(playlist)));
				// Repeat is forced OFF. getPlaylistMode still reads the previous playlist here,
				// since the field is reassigned only after the null check, so the old shuffle mode
				// carries over to the loaded list.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist list = Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The order matters. The service is synced first so that its current track is
					// kept in the new list. The adapter is then pointed at the list, and the list
					// is saved back to the manager's file.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylistToFile();
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// Restarts the paused blinking, which would otherwise stop showing once the UI
					// is refreshed for a paused service.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// paused, so show paused status
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
			} else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// No usable saved file, so the playlist is built again from the resource arrays;
				// the outcome arrives later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Handled like PLAYLIST_LOADED but without savePlaylistToFile, because
				// expandPlaylist already asked the manager to save after expanding. The spinner is
				// hidden whether or not a list came back.
				boolean startPlaying = (audioService != null && (
					audioService.getPlaylist() == null ||
					  audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist list = Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshSpinner();
			} else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
				// reload not required
			} else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// The STATUS extra must be the name of a PlaylistStatus constant, since valueOf
				// rejects any other text. Only ERROR_EXPANDING has an effect, and that effect is
				// hiding the refresh spinner.
				final String statusText = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusText);
					switch (status) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();
			if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts. The guard below drops every broadcast
	 * while the service is bound to another playlist or not bound at all.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isPlayingCurrentPlaylist())
				return;

			String intentAction = intent.getAction();
			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(intentAction)) {
				// depending on new state, update title, play/pause buttons, stop
				String statusNameText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
				// The STATE extra must carry a PlaybackState constant name; the player type extra
				// is read but its value is not used.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusNameText);
				switch (state) {
					// Preparing counts as playing for the buttons, so the pause button shows at
					// once. Blinking is stopped, and position and time are reset to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
							titleBlinker.start();
						break;

					// seekBar is set to null in onStop, so it is looked up again before being
					// reset.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player blanks the title unless it currently shows the no-track
						// text.
						if (statusText != null &&
						  !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Every state change redraws the rows, so per-row indicators follow the service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The SEEK_POSITION extra defaults to 0 and feeds both the seek bar and the time text
			// through TimeFormatter.
			if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// if playing, update progress bar
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
				return;
			}
			// A missing or empty text shows the no-track string. A non-empty text is replaced by
			// an empty one when the service is stopped and the title shows something other than
			// no-track. For example, if the title already reads no-track while stopped, the new
			// text is shown as it is.
			if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// update track title if present
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() ==
					  AudioService.PlaybackState.Stopped &&
					  statusText != null &&
					  !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED is consumed with no update; the STATE_CHANGED handling refreshes the
			// rows.
			if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(intentAction)) {
				return;
			}
			if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(intentAction)) {
				// show error message
				String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Errors replace the title text, which also becomes statusText and is saved
					// with the instance state.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;
	/**
	 * cacheBound and serviceBound mirror the two ServiceConnection callbacks, and onStop unbinds
	 * only when the flag is set.
	 */
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called for the audio service and cleared in onStop. It keeps onStart
	 * from binding a second time before onServiceConnected has arrived.
	 */
	private boolean bindRequested = false;
	/**
	 * Created with the activity, so the info-task callbacks posted through it run on the
	 * activity's thread. showTrackInfo and the progress-dialog cleanup rely on this.
	 */
	private final Handler mainHandler = new Handler();

	//=======================================================
	//   Track Info Dialog State
	//=======================================================
	boolean showingTrackInfo;
	/**
	 * The track info fields below hold the text that onPrepareDialog writes into the dialog. They
	 * are saved in onSaveInstanceState and restored in onCreate, so the dialog survives
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched; it is kept across recreation under GettingTrackInfo so
	 * the fetch can be redone.
	 */
	AudioItem pendingTrack;
	TrackInfoTask infoTask;
	/**
	 * isNewHtml treats a stream uri equal to this value as already known to have no info, and
	 * skips the network task for it. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * The last text given to setTrackTitle. It is compared with the no-track string by the
	 * receivers and restored in onCreate.
	 */
	private String statusText;

	private boolean playlistExpandable;
	/**
	 * refreshActionPending keeps the refresh menu item when the menu is built. progressWhenReady
	 * records a spinner request made before that item existed.
	 */
	private boolean refreshActionPending;
	private boolean progressWhenReady; // start progress when menu is created?
	private MenuItem refreshMenuItem;
	private boolean startPlayback;
	private Playlist playlist;
	/**
	 * -1 in pendingRequestCode or pendingItemIndex means no ringtone request is waiting for a
	 * permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	protected LinearLayoutManager trackLayoutManager;
	protected RecyclerView trackList;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private AudioHolder cacheHandle;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Shoutcastradio_1585269826_68ab84e96d.CacheSyncTask cacheSyncTask;
	int appNameId = -1;
	/**
	 * Placeholders until applyToolbarTheme sets the tint from the theme or the swatch and derives
	 * the accent from it.
	 */
	private int toolbarTint = 0xdfffffff;
	private int toolbarAccent = 0xdfffffff;

	/**
	 * Compile-time switches. With these values, the context menu never offers ringtone,
	 * notification or alarm entries, and it does offer share.
	 */
	private static final boolean trackClickPlays = true;
	private static final boolean ringtoneEnabled = false;
	private static final boolean notificationEnabled = false;
	private static final boolean alarmEnabled = false;
	private static final boolean shareEnabled = true;
	private static final boolean showShareAction = true;
	/**
	 * Track index from the AutoPlayTrack launch extra, used once and then reset to -1; -1 means no
	 * auto-play.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	/**
	 * On connect, the UI is refreshed and the service's playlist is reconciled with the
	 * activity's. Then any auto-play or start-playback request that refreshPlaylistAdapter could
	 * not serve before the service existed is carried out.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder hands over a reference to the service; the null checks below cover the
			// case where it yields none.
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// if currently playing this playlist and paused, show paused status
			if (audioService != null && isPlayingCurrentPlaylist() &&
			  audioService.getState() ==
				AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			if (playlist == null || audioService == null)
				return;

			// A service with no list, or an empty one, is given this activity's playlist without
			// starting it. If the service already holds this playlist, the activity adopts the
			// service's instance so that both share one current index and mode, and the adapter is
			// repointed at it. A service busy with another playlist is left alone.
			Playlist svcList = audioService.getPlaylist();
			if (svcList == null || svcList.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else if (playlist.isSameAs(svcList)) {
				playlist = svcList;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(svcList);
				}
			}
			// Auto-play takes priority over the plain start-playback flag. Both are cleared so a
			// later reconnect does not restart playback. As in refreshPlaylistAdapter, either runs
			// only when the service is stopped, or paused on another playlist.
			boolean mayPlay = audioService.isStopped() ||
			  (audioService.isPaused() && !isPlayingCurrentPlaylist());
			// For example, AutoPlayTrack 2 and a stopped service play track 2 and clear both
			// flags. With no auto-play index but startPlayback set, track 0 is played.
			if (autoPlayTrack >= 0) {
				if (mayPlay) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlayback = false;
			} else if (startPlayback) {
				if (mayPlay) {
					playTrackAt(0);
				}
				startPlayback = false;
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects, it is pointed at the shared cache file and asked to load
	 * and then remove this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService =
				(AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestLoadAndDelete("Shoutcastradio_1585269826_68ab84e96d_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// cacheHandle is only ever cleared here.
			cacheHandle = null;
		}
	};

	/**
	 * Each run flips the time text between visible and invisible. titleVisible holds the
	 * visibility to apply on the next tick: from false the first tick hides the text and sets
	 * true, and the next tick shows it again. Runs start on pause and end in stopBlinking.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			boolean show;
			if (timeCurrentView != null) {
				if (show = titleVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				titleVisible = !show;
			}
		}
	});
	private boolean titleVisible = false;

	/**
	 * Keeps the seek bar and time text in step with the service. While the service is playing, it
	 * reposts itself one second later on whichever of the two views exists. A position of -1 is
	 * shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				final int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setTimeText(
						TimeFormatter.format(seekPos));
				} else {
					seekBar.setProgress(seekPos);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// post another update after one second while playing only
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				final int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					setTimeText(
						TimeFormatter.format(seekPos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// post another update after one second while playing only
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Evaluates to "radio_event"; the analytics calls below ignore the result.
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Private preferences file that stores REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Falls back in this order: the activity's playlist, then the service's shuffle mode, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Asks the PlaylistManager service to rebuild the playlist from the four resource arrays.
	 * Before the service starts, the manager's current playlist is set to a fresh build with the
	 * playlist name, automatic source and current shuffle mode. The JSON file name and the save
	 * flag make the manager write the result to file. The spinner stays up until PLAYLIST_EXPANDED
	 * or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Shoutcastradio_1585269826_68ab84e96d/radio_playlist_116";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1585269826_68ab84e96d_track_files);
		expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1585269826_68ab84e96d_track_titles);
		expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1585269826_68ab84e96d_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1585269826_68ab84e96d_track_types);
		expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585269826_68ab84e96d_playlist.json");
		expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshSpinner();
	}

	/**
	 * Asks the manager to read the saved JSON playlist; the answer comes back as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED. onCreate passes 0 while a track info dialog is showing or pending,
	 * and one day otherwise.
	 */
	private void loadPlaylistFromFile(long apiMaxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585269826_68ab84e96d_playlist.json");
		loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", apiMaxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The manager is given the activity's playlist first, and only then is the SAVE action started
	 * with the file name.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585269826_68ab84e96d_playlist.json");
		Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// hands the given playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist list) {
		if (audioService != null && list != null) {
			Playlist svcList = audioService.getPlaylist();
			if (svcList != null) {
				// Playlist.prepare() is called for its side effect; its result is not used here.
				Playlist.prepare();
				// At both shown call sites, the playlist field already equals list. When the
				// service's list does not match it but is the same playlist, the current index is
				// recomputed. The service's own index is kept if it still points at the service's
				// current item. Otherwise the item is looked up in the new list, first as an item
				// and then by uri. For example, a current item that moved to row 2 gives
				// setCurrentIndex(2). An index of -1 or one out of range is not applied.
				if (!svcList.matches(playlist)) {
					if (!svcList.isSameAs(list))
						return;
					int currentIndex = svcList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(
						svcList.getItem(currentIndex),
						audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = list.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = list.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (list.isValidIndex(currentIndex)) {
						list.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied into the list, and saveScrollState later
				// stores it as playerState.
				list.playbackState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.playerType = 3;
		}
	}

	/**
	 * Uses the activity's own preferences, not the file getPrefs opens; the listIndex written by
	 * saveScrollState defaults to the top row.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null)
				trackLayoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollState() {
		if (trackLayoutManager != null) {
			// The first row that is fully visible. When none is, RecyclerView reports NO_POSITION,
			// which is stored as 0.
			int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// With a playlist, the state name and current index are stored alongside
						// the scroll position.
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * False while either side is missing; otherwise true only when the service's playlist is the
	 * same playlist as the activity's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Applies the mode to the service and to the activity's playlist, and persists it as
	 * REPEAT_MODE. Options menu calls pass a null message and so show no toast; the repeat
	 * indicator passes one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The mode goes to both the activity's list and the service's list, which are one object after
	 * onServiceConnected adopts it. It is persisted as PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
	  String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		if (pl != null)
			pl.shuffleMode = shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queuing another toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Shoutcastradio_1585269826_68ab84e96d.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily because onCreate inflates the controls from a stub, and the
	 * reference is re-resolved whenever it is null.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the title view cannot be found, so the saved state
		// still has the latest text.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView =
				(TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Does nothing until the time view has been resolved, since both the stop and the visibility
	 * reset act on it.
	 */
	private void stopBlinking() {
		if (titleBlinker != null && timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when the caller says playing and the service is on this
		// playlist; in every other case the play button shows.
		final boolean isTrackPlaying = (playing && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isTrackPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isTrackPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns early unless the service is bound to this playlist. The title is fetched only when
	 * trackTitleView is null, which onStop and playTrackAt arrange. Existing progress callbacks
	 * are removed before one is posted, so only one update chain runs.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlayingCurrentPlaylist())
			return;
		// get rest of info about current track
		if (audioService.isActive()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int seekPos = audioService.getPosition();
			if (seekPos != -1)
				setTimeText(
					TimeFormatter.format(seekPos));
			else
				setTimeText("0:00");
			if (audioService.isPlaying() && timeCurrentView != null) {
				// playing, so start updating with following code
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * A colour of -1 means the tint is taken from the primary colour of the toolbar_theme
	 * attribute; if the theme has none, the stored tint stays. The accent starts equal to the tint
	 * and, with a theme, comes from its secondary colour. The tint is then applied to the play,
	 * pause and stop icons and to the title and time text.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
				toolbarTint = color;
			}
		} else {
			toolbarTint = color;
		}
		toolbarAccent = toolbarTint;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			toolbarAccent = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), toolbarTint);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarTint);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(toolbarTint);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * If the refresh item exists, the spinner layout replaces it now. Otherwise progressWhenReady
	 * is set so that onCreateOptionsMenu shows the spinner once the item exists.
	 */
	private void showRefreshSpinner() {
		boolean updateProgress = true;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_action_view);
			updateProgress = false;
		}
		progressWhenReady = updateProgress;
	}

	/**
	 * Clears any deferred request too, so a later menu build does not show the spinner again.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Below API 23 (M) no grant is needed, so only newer devices check Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

	/**
	 * Both buttons share one click listener, so callers switch on the button value. Dismissing the
	 * dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener ocListener,
		DialogInterface.OnCancelListener ocCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).
			setPositiveButton(android.R.string.ok, ocListener).
			setNegativeButton(android.R.string.cancel, ocListener).
			setOnCancelListener(ocCancelListener).
			create().
			show();
	}

	/**
	 * Only the alarm, notification and ringtone constants of RingtoneManager are accepted; any
	 * other value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}
	}

	/**
	 * The request is stored before asking. OK opens the system write-settings screen for this
	 * package, and its result arrives in onActivityResult under MANAGE_WRITE_SETTINGS. Cancel or
	 * dismissal resets both pending values to -1.
	 */
	private void requestWriteSettingsPermission(int requestCode,
	  int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
							startActivityForResult(intent,
								MANAGE_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Without the external storage permission, a rationale dialog or the system prompt is shown,
	 * and the work resumes in onRequestPermissionsResult with the same request code. With the
	 * permission, the request code picks the ringtone type at once and the pending values are
	 * cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
		  Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		  PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
									  Shoutcastradio_1585269826_68ab84e96d.this,
										new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
			return;
		}
		switch (requestCode) {
			default:
				break;
			case PERMISSION_REQUEST_RINGTONE:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid item, not a live
	 * stream. A ringtone additionally needs phone service, while notification and alarm sounds do
	 * not. Only a passing item is sent to SetRingtoneService, with its playlist folder; every
	 * failure ends in a long toast.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			String toastText = null;
			if (playlist == null) {
				toastText = getString(R.string.error_no_playlist);
			} else {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item == null) {
					toastText = getString(R.string.error_could_not_get_selected_item);
				} else if (item.type.isLiveStream()) {
					toastText = getString(R.string.unable_to_set_live_stream,
						ringtoneTypeName(ringtoneType));
				} else if (hasPhoneService() || ringtoneType !=
					RingtoneManager.TYPE_RINGTONE) {
					Intent songIntent = new Intent(this,
						SetRingtoneService.class);
					songIntent.putExtra(
						"com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM",
						item);
					songIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					songIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(songIntent);
					return;
				} else {
					toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
				}
			}
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Null counts as not new. Any other text is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Called from the info tasks' listeners, so the dialog work is posted to the main handler. The
	 * task and the pending track are cleared first, so a later recreation does not refetch.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingTrack = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					// show dialog with track details
					String description;
					// The stats block is left out when info is null or is the object
					// TrackInfo2.empty() returns, compared by reference.
					boolean nullInfo = (info == null ||
					  info == TrackInfo2.empty());
					if (nullInfo) {
						description = "";
						trackInfoTitle = item.title;
					} else {
						final String lineBreak = System.getProperty("line.separator");

						// A song title is appended after two line breaks. For example, item
						// "Station" and song "Song" give "Station", a blank line, then "Song";
						// with no song, only the item title is used.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
						// A nonzero status reads as online. The listener, peak, max and bitrate
						// lines follow, separated by the system line separator.
						description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
							getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + lineBreak +
							getString(R.string.metadata_peak_listeners,
								info.peakListeners) + lineBreak +
							getString(R.string.metadata_max_listeners,
								info.maxListeners) + lineBreak +
							getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	//==================================================================
	//   Activity Lifecycle
	//==================================================================

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set during super.onCreate, through the setContentView override, so the
		// lookups below can find the views.
		super.onCreate(savedInstanceState);

		broadcastManager =
			LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1585269826_68ab84e96d_activity_title);

		// insert radio_controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		trackList =
			(RecyclerView)findViewById(R.id.recycler);
		// The recycler is used without a null check, so the layout must contain R.id.recycler.
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean pendingTrackInfo = false;
		// Restores the track info dialog state, the status text and the menu flags. A saved
		// pending track marks that info was still being fetched, which also stops a day-old cache
		// from being used below.
		if (savedInstanceState != null) {
			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack =
				(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				pendingTrackInfo = true;
			}
			trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionPending =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check for optional auto-play track extra
		boolean isNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh launch, so a rotation does not replay it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			isNotification = intent.getBooleanExtra("fromNotification", false);
		}
		startPlayback = (savedInstanceState == null && !isNotification);

		// While the manager is loading or expanding this playlist, the activity waits for its
		// broadcasts instead of loading or building the list again.
		boolean noExpand = Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.isLoadingOrExpanding(this);
		if (!noExpand) {
			// An expandable playlist is loaded from its saved file, accepting one day of age
			// unless track info is showing or pending. Any other playlist is built directly from
			// the four resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Shoutcastradio_1585269826_68ab84e96d_track_types, R.array.Shoutcastradio_1585269826_68ab84e96d_track_files);
			if (playlistExpandable) {
				refreshActionPending = true;
				long apiMaxAge = 0;
				if (!showingTrackInfo && !pendingTrackInfo) {
					apiMaxAge = DateUtils.DAY_IN_MILLIS; // 1 day
				}
				loadPlaylistFromFile(apiMaxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Shoutcastradio_1585269826_68ab84e96d/radio_playlist_116";
				expander = expander.fromResources( this, R.array.Shoutcastradio_1585269826_68ab84e96d_track_files,
						R.array.Shoutcastradio_1585269826_68ab84e96d_track_titles,
						R.array.Shoutcastradio_1585269826_68ab84e96d_track_descriptions,
						R.array.Shoutcastradio_1585269826_68ab84e96d_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, only a fresh launch works out whether the playlist is
			// expandable; on recreation the restored flag is kept. The spinner is shown only while
			// expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Shoutcastradio_1585269826_68ab84e96d_track_types,
					R.array.Shoutcastradio_1585269826_68ab84e96d_track_files
				);
				refreshActionPending = playlistExpandable;
			}
			if (Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// get current rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the tint from the toolbar theme until
		// onToolbarSwatchReady supplies a colour.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled and the pending track dropped, so no result is shown
		// after destruction.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		titleBlinker.stop();

		super.onDestroy();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen, a granted permission resumes the stored ringtone
		// request, which then checks storage permission. A refusal clears the stored request.
		if (requestCode == MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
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
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.isSavingOrExpanding(this)) {
			// save playlist to file
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Each unbind or unregister is guarded by its flag or a null check, and the references are
		// cleared so onStart can redo them.
		if (serviceBound) {
			unbindService(audioConnection);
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
		// Progress updates are removed from both views, because the updater reposts on whichever
		// one exists.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// These view references are cleared and later re-resolved by setTrackTitle and the STOPPED
		// handler.
		trackTitleView = null;

		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means no swatch colour; the title colour is still applied, and -1 there makes
		// applyToolbarTheme use the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When returning to an expandable playlist, the manager's last status decides the next
		// step. EXPANDED re-expands, SAVED reloads with one day of allowed age, and any other
		// status does nothing.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus expanderStatus = Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.readStatus(this);
			if (expanderStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expanderStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The preference is read into the field; the bind intent below fixes the player type to 3
		// regardless.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered with the local broadcast manager only when it is null,
		// matching the unregister-and-clear steps in onStop.
		if (audioReceiver == null) {
			// intent filters
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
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
			// intent filters
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			// intent filters
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and playback state are saved on every pause, and
		// restoreScrollPosition reads them back.
		saveScrollState();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys match those read in onCreate.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the dialog is showing; otherwise no
		// key is written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1585269826_68ab84e96d_activity_title);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are those passed to ActivityCompat.requestPermissions in
		// setRingtoneWithPermission. A result for any code clears the pending values afterwards,
		// including codes handled by the superclass.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingItemIndex holds the item index, since setRingtoneWithPermission
					// stored it there. The second argument gives the ringtone type.
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	//==================================================================
	//   Main Menu
	//==================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// The share item is forced into the toolbar with its own icon. Without a pending refresh
		// action, the refresh item is removed and refreshMenuItem is cleared.
		inflater.inflate(R.menu.radio_list_options_menu, menu);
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

		if (refreshActionPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that the refresh item is
			// available.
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Refresh saves the scroll position, then rebuilds the playlist through expandPlaylist
			// and logs the event.
			case R.id.refresh:
				saveScrollState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio",
					"Refresh",
					"Shoutcastradio_1585269826_68ab84e96d");
				handled = true;
				break;
			case R.id.share: {
				// get current track name
				String nowPlaying = "";
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
					  !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to,
							trackTitle);
					}
					AudioItem station = audioService.getCurrentItem();
					if (station != null && station.isRemote()) {
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += station.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentTrack = playlist.getCurrentItem();
					nowPlaying = describeNowPlaying(currentTrack);
				}
				if (nowPlaying.length() == 0) {
					// no track name, recommend whole app
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			case R.id.goto_current_track:
				// Only a toast is shown; the list is not scrolled.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle entries leave handled false, so the superclass also sees the selection.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat entries take effect only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	//==================================================================
	//   Dialogs
	//==================================================================

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Cancelling the progress dialog cancels the running info task and removes the dialog,
			// so a late result has nothing to show.
			case DIALOG_PROGRESS: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView, which onPrepareDialog and
				// onSaveInstanceState read. OK or cancel only clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							// Just stop showing it.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Just stop showing it.
							showingTrackInfo = false;
						}
					}).
					create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream stats and description) is shown only when its
		// text is non-empty. The heading, rule and text are hidden together otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (!showingTrackInfo || trackInfoView == null)
				return;
			TextView text;
			View header, line;
			TextView field;

			text = (TextView) trackInfoView.findViewById(R.id.title_text);
			// An empty or missing title is replaced with the no-title string.
			if (text != null) {
				text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			header = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			field = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (field != null) {
					field.setText(trackInfoArtist);
					field.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (field != null)
					field.setVisibility(View.GONE);
			}
			header = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			field = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (field != null) {
					field.setText(trackInfoAlbum);
					field.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (field != null)
					field.setVisibility(View.GONE);
			}
			header = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			field = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (field != null) {
					field.setText(trackInfoYear);
					field.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (field != null)
					field.setVisibility(View.GONE);
			}
			header = trackInfoView.findViewById(
				R.id.shoutcast_heading);
			line = trackInfoView.findViewById(
				R.id.shoutcast_line);
			field = (TextView) trackInfoView.findViewById(
				R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (field != null) {
					field.setText(trackInfoShoutcast);
					field.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (field != null)
					field.setVisibility(View.GONE);
			}
			header = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			field = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (field != null) {
					field.setText(trackInfoDescription);
					field.setVisibility(View.VISIBLE);

					final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroller != null) {
						// Scrolling is posted so it runs after layout, restoring the offset saved
						// in onSaveInstanceState.
						scroller.post(new Runnable() {
							@Override
							public void run() {
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (field != null)
					field.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_PROGRESS) {
			// Preparing the progress dialog is what starts the info fetch for pendingTrack. With
			// no pending track, the dialog is removed through a post.
			final AudioItem item = pendingTrack;
			if (item != null) {
				// A live stream whose uri equals lastBadHtml skips the network and shows the
				// dialog with empty info.
				if (item.type.isLiveStream()) {
					// Stream
					if (isNewHtml(item.uri)) {
						pendingTrack = item;
						StreamInfoTask task = new StreamInfoTask(
							new TrackInfoTask.Listener() {
								@Override
								public void onResult(TrackInfo2 info) {
									showTrackInfo(item, info);
								}
							}
						);
						infoTask = task;
						task.execute(item.uri);
						return;
					}
					// site already determined to have no info
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingTrack = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onResult(TrackInfo2 info) {
						showTrackInfo(item, info);
					}
				};
				// Asset paths get the playlist folder prefixed. For example, folder "music" and
				// uri "a.mp3" open "music/a.mp3". If the file cannot be opened, the task and track
				// are dropped and the dialog is removed.
				if (item.isAsset()) {
					// Asset
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						AssetFileDescriptor afd = getAssets().openFd(path);
						task.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingTrack = null;
						if (mainHandler != null) {
							// remove progress dialog
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_PROGRESS);
								}
							});
						}
					}
					return;
				}
				// Internet URL
				RemoteInfoTask task = new RemoteInfoTask(listener);
				infoTask = task;
				task.execute(item.uri);
			} else if (mainHandler != null) {
				// remove progress dialog
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	//==================================================================
	//   Extra Functions
	//==================================================================

	private String describeNowPlaying(AudioItem currentTrack) {
		String nowPlaying = "";
		if (currentTrack != null) {
			String text = currentTrack.title;
			if (text != null && text.length() > 0) {
				String artist = currentTrack.artist;
				String album = currentTrack.album;
				String year = currentTrack.year;
				boolean hasArtist = artist != null &&
					artist.length() > 0;
				boolean hasAlbum = album != null &&
					album.length() > 0;
				boolean hasYear = year != null &&
					year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else {
						if (hasAlbum) {
							text = text + album;
							if (hasYear) {
								text = text + ", " + year;
							}
						} else if (hasYear) {
							text = text + year;
						}
					}
					text = text + ")";
				}
				if (currentTrack.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += currentTrack.uri;
				}
			} else {
				text = currentTrack.uri;
				if (text != null && text.length() > 0) {
					text = currentTrack.uri;
				}
			}
			if (text != null)
				nowPlaying = text;
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	//==================================================================
	//   Listener Events
	//==================================================================

	@Override
	public void onItemClick(int itemIndex) {
		// validate item index
		if (itemIndex < 0) {
			// index out of range
			return;
		}

		// play track
		playTrackAt(itemIndex);
		// Playback is started before the event is logged; the two calls above it discard their
		// results.
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio",
			"Play",
			"Shoutcastradio_1585269826_68ab84e96d");
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		final int viewId = view.getId();
		// Play hands the service this playlist and starts it at the playlist's current index, or
		// at 0 without a playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playAt = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playAt.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playAt.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
				startService(playAt);

				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio",
					"Play",
					"Shoutcastradio_1585269826_68ab84e96d");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// Previous and next go to the service when it plays this playlist. Otherwise only the
			// playlist's own position moves and the rows redraw.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter =
					trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter =
					trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (viewId == R.id.indicator_shuffle) {
			// The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
			// mode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
			// OFF. A missing playlist counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
		// Invalid rows get no menu. Each entry carries the row index as its item id and an action
		// group id, which onContextItemSelected uses.
		if (playlist == null || !playlist.isValidIndex(itemId))
			return;

		AudioItem track = playlist.getItem(itemId);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(
				TRACK_INFO_GROUP,
				itemId,
				Menu.NONE,
				R.string.audio_context_menu_track_info
			);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(RINGTONE_GROUP, itemId, Menu.NONE,
				R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(NOTIFICATION_GROUP, itemId, Menu.NONE,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(ALARM_GROUP, itemId, Menu.NONE,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(SHARE_GROUP, itemId, Menu.NONE,
				R.string.audio_context_menu_share);
		}
		// The offline cache's items, for a file that can be downloaded
		if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
			if (cacheService != null && cacheService.isCached(track.uri)) {
				menu.add(CACHE_DELETE_GROUP, itemId, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
			} else {
				menu.add(CACHE_QUEUE_GROUP, itemId, Menu.NONE, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Group ids for the context menu actions. The item id of each entry is the playlist row index.
	 */
	public static final int TRACK_INFO_GROUP = 6;
	public static final int RINGTONE_GROUP = 1;
	public static final int NOTIFICATION_GROUP = 2;
	public static final int ALARM_GROUP = 3;
	public static final int SHARE_GROUP = 4;
	public static final int CACHE_PLAY_GROUP = 11;
	public static final int CACHE_QUEUE_GROUP = 12;
	public static final int CACHE_CANCEL_GROUP = 13;
	public static final int CACHE_PLAY_FROM_THEN_GROUP = 14;
	public static final int CACHE_PLAY_FROM_CONTEXT_MENU_ITEM = 15;
	public static final int CACHE_PLAY_AFTER_STOP_GROUP = 16;
	public static final int CACHE_PLAY_AFTER_SLEEP_GROUP = 17;
	public static final int CACHE_PLAY_AFTER_STOP_DELETE_GROUP = 18;
	public static final int CACHE_DELETE_GROUP = 19;
	/**
	 * Permission request codes reused by setRingtoneWithPermission and onRequestPermissionsResult
	 * to pick the ringtone type.
	 */
	public static final int PERMISSION_REQUEST_RINGTONE = 1;
	public static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	public static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	public static final int MANAGE_WRITE_SETTINGS = 50;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == View.NO_ID)
			return super.onContextItemSelected(item);

		// Each branch returns true whether or not it could act. Unknown groups go to the
		// superclass.
		switch (item.getGroupId()) {
			case TRACK_INFO_GROUP: {
				if (playlist == null) return true;
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					// The progress dialog's onPrepareDialog starts the fetch for this track.
					pendingTrack = trackItem;
					showDialog(DIALOG_PROGRESS);
				}
				return true;
			}
			case RINGTONE_GROUP:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
					}
				}
				return true;
			case NOTIFICATION_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION,
							itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
					}
				}
				return true;
			case ALARM_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_ALARM,
							itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
					}
				}
				return true;
			case SHARE_GROUP:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							String nowPlaying = describeNowPlaying(track);
							if (nowPlaying.length() == 0) {
								// no track name, recommend whole app
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}

							shareIntent = new Intent(
								android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
								android.content.Intent.EXTRA_TEXT,
								nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			case CACHE_QUEUE_GROUP:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							Intent downloadSong;
							// With the cache service bound, the download is requested directly.
							// Otherwise a DOWNLOAD intent starts the service with the uri and
							// AUTOPLAY set to false.
							if (cacheService == null) {
								downloadSong = new Intent(
									"com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
								downloadSong.putExtra(
									"com.mivorio.dev278432.app473381.extra.FROM_URI",
									trackItem.uri);
								downloadSong.putExtra(
									"com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
							} else {
								cacheService.download(trackItem.uri);
								return true;
							}
							startService(downloadSong);
						}
					}
				}
				return true;
			case CACHE_CANCEL_GROUP:
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				return true;
			case CACHE_PLAY_FROM_THEN_GROUP:
			case CACHE_PLAY_FROM_CONTEXT_MENU_ITEM:
				playTrackAt(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio",
					"Play",
					"Shoutcastradio_1585269826_68ab84e96d");
				return true;
			case CACHE_PLAY_AFTER_STOP_GROUP:
				// Acts only when the row is the service's current item of this playlist; auto-play
				// is turned off and the pause action is sent.
				if (audioService != null) {
					boolean beforeThisTrack = (playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId));
					if (beforeThisTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				return true;
			case CACHE_PLAY_AFTER_STOP_DELETE_GROUP:
				// For the current item, playback stops and the stored progress resets to 0. For
				// any other row, only the progress resets. Without a cache service, nothing
				// changes for other rows and the list is not redrawn.
				if (audioService != null && playlist != null) {
					boolean beforeThisTrack = (audioService != null &&
						playlist != null && playlist.isSameAs(
						audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId));
					if (beforeThisTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setItemProgress(
								playlist.getUri(itemId), 0);
						}
					} else if (cacheService != null) {
						cacheService.setItemProgress(
							playlist.getUri(itemId), 0);
					} else
						return true;
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return true;
			case CACHE_PLAY_AFTER_SLEEP_GROUP:
				if (audioService != null && playlist != null) {
					boolean beforeThisTrack = (audioService != null &&
						playlist != null && playlist.isSameAs(
						audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId));
					if (beforeThisTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
					}
				}
				return true;
			case CACHE_PLAY_GROUP:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							Intent playFromCacheIntent;
							// create pending intent that will be triggered after
							// cache finishes loading this track
							int notificationId = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String trackKey = trackItem.title;
							// The play intent carries the row index, player type, playlist id,
							// manager prefix, title and a nested pending load intent for the
							// playlist file. The cache service fires it once the track has been
							// fetched.
							Intent playIntent =
								new Intent(
									"com.mivorio.dev278432.app473381.audio.action.PLAY",
									null,
									this,
									AudioService.class
								);
							playIntent.putExtra(
								"com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
								itemId);
							playIntent.putExtra(
								"com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
								3
							);
							if (currentPlaylist != null) {
								playIntent.putExtra(
									"com.mivorio.dev278432.app473381.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}
							playIntent.putExtra(
								"com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
								Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.getActionPrefix());
							if (trackKey != null && !trackKey.isEmpty()) {
								playIntent.putExtra(
									"com.mivorio.dev278432.app473381.extra.TITLE",
									trackKey
								);
							}
							Intent loadIntent =
								Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.createLoadIntent(this,
									"Shoutcastradio_1585269826_68ab84e96d_playlist.json");
							playIntent.putExtra(
								"com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playFromCacheCompleteIntent =
								PendingIntent.getService(
									this,
									notificationId,
									playIntent,
									0
								);
							if (playFromCacheCompleteIntent != null) {
								// A bound cache service receives the pending intent directly.
								// Otherwise it travels in a DOWNLOAD intent with AUTOPLAY set to
								// true.
								if (cacheService != null) {
									cacheService.startDownload(
										trackItem.uri,
										false,
										true,
										playFromCacheCompleteIntent
									);
								} else {
									playFromCacheIntent = new Intent(
											"com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									playFromCacheIntent.putExtra(
											"com.mivorio.dev278432.app473381.extra.FROM_URI",
											trackItem.uri);
									playFromCacheIntent.putExtra(
											"com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
									playFromCacheIntent.putExtra(
											"com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
											playFromCacheCompleteIntent);
									startService(playFromCacheIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio",
									"Play",
									"Shoutcastradio_1585269826_68ab84e96d");
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
							return true;
						}
					}
				}
				return true;
			case CACHE_DELETE_GROUP:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						Intent removeOne;
						// A bound cache deletes at once; otherwise a DELETE intent with the uri is
						// started.
						if (cacheService == null) {
							removeOne = new Intent(
								"com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
							removeOne.putExtra(
								"com.mivorio.dev278432.app473381.extra.FROM_URI",
								trackItem.uri);
						} else {
							cacheService.deleteFromCache(trackItem.uri);
							return true;
						}
						startService(removeOne);
					}
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	//==================================================================
	//   User-Requested Actions
	//==================================================================

	private void refreshPlaylistAdapter() {
		// The first call creates the adapter with this activity as all three listeners. Later
		// calls swap in the current playlist and restore the saved scroll position.
		if (trackList == null) return;

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this,
				this, playlist, R.layout.audio_list_row_shoutcastradio_1585269826_68ab84e96d));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		// Without a bound service, the auto-play flags are left for onServiceConnected. With one,
		// auto-play takes precedence and is cleared even if playback was not allowed.
		// startPlayback is cleared whenever it was considered.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist =
					playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
				  (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlayback) {
				boolean playingCurrentPlaylist =
					playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
				  (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			startPlayback = false;
		}
	}

	/**
	 * The playlist index is set before the item is fetched from the adapter, which shows the same
	 * playlist. A missing item or service aborts before any intent is sent.
	 */
	private void playTrackAt(int index) {
		AudioItem item;

		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		// start service for audio streaming
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
		startService(intent);

		// Cleared so that the next updatePlaybackUi re-reads the new track title from the service.
		trackTitleView = null;

		// When not bound, the play intent doubles as the bind intent; otherwise the UI is
		// refreshed at once.
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}
}
