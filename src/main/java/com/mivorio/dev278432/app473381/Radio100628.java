/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with a bound AudioCacheService for offline copies of downloadable tracks. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the playlist, unbinds
 * and unregisters them again. The audio receiver drives the play/pause buttons, the title, the
 * seek bar and the blinking elapsed time. The playlist-manager receiver installs playlists that a
 * separate manager service loads from, expands into or saves to a JSON file. The `playlist` field
 * is state shared with the service: it is handed over with player type 3 and swapped for the
 * service's instance whenever both are the same list by isSameAs. Row context menus lead to
 * ringtone requests gated by the write-settings and storage permission steps, to share intents, to
 * cache commands, and to a track-info dialog that background tasks fill in.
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

/**
 * Handles its own transport buttons and both adapter callbacks; updateRecyclerAdapter passes this
 * instance to PlaylistAdapter for each listener role.
 */
public class Radio100628 extends MivorioActivity 
	implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ItemContextListener
{
	/**
	 * Legacy managed-dialog ids. DIALOG_PROGRESS is shown first, its onPrepareDialog starts the
	 * info fetch, and showTrackInfo then replaces it with DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Used as context-menu group ids. onCreateItemContextMenu puts the row position in each item's
	 * id slot, so onContextItemSelected switches on getGroupId and reads the row from getItemId.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE_AND_PLAY = 11;
	private static final int MENU_CACHE = 12;
	private static final int MENU_UNCACHE = 13;
	private static final int MENU_PLAY_ITEM = 14;
	private static final int MENU_PLAY_ITEM_ALT = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET_PLAYBACK_POSITION = 18;
	private static final int MENU_DELETE_CACHED_FILE = 19;

	/**
	 * Sent to SetRingtoneService in the RINGTONE_TYPE extra and mapped to a display name by
	 * getRingtoneTypeName, which throws for any other value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Registered in onStart for the two SetRingtoneService result actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Results of the playlist-manager service. The playlist itself is taken from the static
	 * Radio100628_PlaylistManager.getLoadedPlaylist holder, not from the intent extras.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Carries the service's playback position over to a freshly loaded playlist and then
		 * installs that playlist in the service. Suppose the service's list is the same list as
		 * the loaded one but a different instance, and its current item has moved from index 3 to
		 * index 5. The item at index 3 no longer matches getCurrentItem, so the item is looked up
		 * in the loaded list, first by identity and then by URI, and setCurrentIndex(5) follows.
		 */
		private void applyLoadedPlaylist(Playlist loaded)
		{
			// Nothing happens without a bound service or a loaded playlist; callers pass the
			// just-assigned field, so the loaded check only matters when the holder was empty.
			if (audioService != null && loaded != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					// When the service's list already matches ours, the index search is skipped
					// and only the state is copied; when it is some unrelated list, the method
					// returns before the service is touched.
					if (!servicePlaylist.matches(playlist)) {
						if (!servicePlaylist.isSameAs(loaded))
							return;
						int currentTrack = servicePlaylist.getCurrentIndex();
						// The service's stored index is kept only if it still points at the item
						// the service is actually playing; -1 or a mismatch triggers the search
						// below.
						if (currentTrack == -1 || !AudioItem.areSame(
								servicePlaylist.getItem(currentTrack),
								audioService.getCurrentItem()))
						{
							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null) {
								currentTrack = loaded.indexOf(audioItem);
								if (currentTrack == -1)
									currentTrack = loaded.indexOfUri(audioItem.uri);
							}
							else {
								currentTrack = -1;
							}
						}
						// A -1 from both lookups, or an index past the new list's end, leaves the
						// loaded list's own current index unchanged.
						if (loaded.isValidIndex(currentTrack)) {
							loaded.setCurrentIndex(currentTrack);
						}
					}
					// Copied so that saveScrollPosition later writes the service's real state
					// under "playerState".
					loaded.playbackState = audioService.getState();
				}
				audioService.setPlaylist(loaded);
				// Player type 3 is the value this activity sets on every path that hands the
				// service a playlist.
				audioService.playerType = 3;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The flag is computed before `playlist` is replaced, because it compares the
			// service's list with the old list; after the swap the comparison would be against the
			// new one.
			if ("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean syncToAudioService = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Repeat is reset to OFF on every load, whatever mode was active before.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Called while `playlist` still holds the old list, so the previous shuffle mode
				// carries over to the new one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio100628_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					updateRecyclerAdapter();
					// Writes the loaded list back through the manager, which sets the static
					// holder again before starting the SAVE action.
					savePlaylistToFile();
					if (syncToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// After the UI refresh, a paused service restarts the blink so the elapsed
					// time flashes as it does after a Paused broadcast.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null)
								blinkController.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved list, the list is rebuilt from the resource arrays;
				// expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED, without the save (expandPlaylist already asked for
				// SAVE_AFTER_EXPANDING) and without the now-playing refresh.
				boolean syncToAudioService = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio100628_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					updateRecyclerAdapter();
					if (syncToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is cleared even when the holder was empty, so a failed expansion
				// does not leave it spinning.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, because valueOf throws for
				// any other string; only ERROR_EXPANDING has an effect, clearing the spinner.
				String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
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
	 * Updates the controls from service broadcasts. Every broadcast is ignored unless the service
	 * is playing this activity's list, so playback started from another screen never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name for valueOf.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						// Preparing shows the new track's title, the pause button and a zeroed
						// position; the blink is stopped and the time forced visible, because the
						// blink may have left it INVISIBLE.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Stopped:
						// The seek bar is looked up again here because onStop sets the field to
						// null.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows the no_track text, leaving
						// that placeholder in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						// updateNowPlayingUi restarts the one-second progressUpdater for the new
						// playing state.
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Pausing keeps the last position on screen and makes it blink until a
						// later state change calls stop.
						updatePlayPauseButtons(false);
						if (blinkController != null)
							blinkController.start();
						break;

					default:
						break;
				}
				// Every state change redraws all rows; recyclerView is set in onCreate before any
				// receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra reads as 0; the same value feeds both the seek bar and the
					// formatted time.
					int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else {
					int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track placeholder.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else {
					// While the service is stopped, any other text is replaced by an empty title
					// unless the placeholder is already shown, matching the Stopped branch above
					// so a late text broadcast cannot bring back a title after a stop.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				// The error message takes the title slot; a null message leaves the current title
				// unchanged.
				String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist row's cache record with the files on disk and with the player
	 * state, off the main thread. It returns true when any record changed, and onPostExecute then
	 * redraws the list. The cancel flag is checked before each row so a cancel in onStop ends the
	 * loop early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be set before execute, since doInBackground reads it without a null check.
		 */
		Radio100628 radio;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean updateAdapter = false;
			if (radio.playlist != null && radio.cacheService != null) {
				// Queued downloads are started below only while NetworkState reports the device
				// online.
				boolean isPodcastAutoDownloadEnabled = NetworkState.isOnline();
				// Reconcile each playlist item's cache entry with the cached files and the player state.
				if (radio.audioService != null) {
					// When another playlist is active, the current item is AudioItem.empty(), and
					// the later uses of isCurrentItem are each combined with isThisPlaylist.
					boolean isThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem currentItem = isThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = radio.playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String fromUri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);
						// Only URIs with a cache record are checked. A record flagged cached whose
						// file is gone loses the flag; an unflagged DOWNLOADED record gains the
						// flag when its file exists and drops back to NONE when it does not.
						if (radio.cacheService.isDownloaded(fromUri)) {
							CacheItem cacheItem = radio.cacheService.getCacheItem(fromUri);
							if (cacheItem.cached) {
								// A record marked cached with its file gone loses its cached flag.
								if (!radio.cachedFileExists(cacheItem.fileName)) {
									radio.cacheService.setItemFlag(fromUri, false);
									updateAdapter = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (radio.cachedFileExists(cacheItem.fileName))
									radio.cacheService.setItemFlag(fromUri, true);
								else
									radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								updateAdapter = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// A queued, downloadable, non-live item is handed to the cache service
							// for download.
							if (isPodcastAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									radio.cacheService.download(audioItem.uri);
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING record for anything other than the
								// service's current item of this list is left over from earlier
								// playback and is set to STOPPED.
								if (!isThisPlaylist || !isCurrentItem) {
									radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									updateAdapter = true;
								}
							}
						}
						// The current item's record follows the service: STREAMING or PLAYING
						// while it plays, chosen by isStreaming, and PAUSED while paused. A
						// stopped service leaves the record as it is.
						if (isThisPlaylist && isCurrentItem) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming())
									radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
								else
									radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
								updateAdapter = true;
							}
							else if (radio.audioService.isPaused()) {
								radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
								updateAdapter = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file-flag checks run; the continue
					// statements skip the adapter refresh for records that were already
					// consistent.
					int playlistSize = radio.playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String fromUri = audioItem.uri;
						if (radio.cacheService.isDownloaded(fromUri)) {
							CacheItem cacheItem = radio.cacheService.getCacheItem(fromUri);
							if (cacheItem.cached) {
								if (radio.cachedFileExists(cacheItem.fileName))
									continue;
								radio.cacheService.setItemFlag(fromUri, false);
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (radio.cachedFileExists(cacheItem.fileName))
										radio.cacheService.setItemFlag(fromUri, true);
									else
										radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								else {
									continue;
								}
							}
							updateAdapter = true;
						}
					}
				}
			}
			else if (radio.playlist != null) {
				AudioCacheService service = radio.cacheService;
			}
			return updateAdapter;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean success) {
			// Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled() && success) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Text for DIALOG_TRACK_INFO. It is set by showTrackInfo or by the asset-error path, saved and
	 * restored through instance state so the dialog keeps its content across recreation;
	 * trackInfoScrollY restores the description's scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), read in
	 * onPrepareDialog, cleared once the result or a cancel arrives, and saved as
	 * "GettingTrackInfo" so onCreate can tell that a fetch was running.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URI compared by differsFromLastBad; when the current live stream equals it, the
	 * fetch is skipped and empty info is shown. It is volatile so a write on one thread is seen on
	 * others, and it is kept in instance state.
	 */
	volatile String lastBadHtml;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


	/**
	 * playlistExpandable decides whether the list comes from the manager (load, expand, save) or
	 * straight from resources. needRefreshAction keeps the refresh menu item, and
	 * startProgressOnReady remembers a spinner request made before the menu existed; all three
	 * survive recreation.
	 */
	private boolean playlistExpandable;
	private boolean startProgressOnReady;
	private boolean needRefreshAction;

	/**
	 * Set from onToolbarSwatchReady and used as the background of the music-controls bar.
	 */
	private int swatchColor;
	private int tintColor = -536870913;
	private int tintColorAlt = -536870913;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private String statusText;
	/**
	 * The display rotation captured at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshItem;
	private CacheSyncTask cacheSyncTask;

	boolean showingTrackInfo;
	private View trackInfoView;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioService audioService;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	private boolean autoPlayFirst;
	/**
	 * autoPlayTrack is -1 when no track was requested. Whichever of onServiceConnected or
	 * updateRecyclerAdapter first sees both a playlist and a service consumes it, or
	 * autoPlayFirst, and clears it so auto-play happens at most once.
	 */
	private int autoPlayTrack = -1;

	private LocalBroadcastManager localBroadcastManager;

	private AudioHolder trackInfoLoader;

	/**
	 * Carries a ringtone request across the permission dialog, the system settings screen and the
	 * permission callback; -1 means none, and every exit path resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;
	/**
	 * The shared preferences file where setRepeatMode and setShuffleMode store REPEAT_MODE and
	 * PLAYLIST_MODE.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The view is looked up on first use; if the layout has no time view, the call does nothing.
	 */
	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	private final Handler handler = new Handler();

	/**
	 * Polls the service once a second while it plays. It reposts itself on the seek bar when there
	 * is one, otherwise on the time view, and stops reposting once playback ends. A position of -1
	 * is shown as 0:00. updateNowPlayingUi starts the chain and onStop removes it from both views.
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
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else {
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * The app-name string id resolved in onCreate; used for the fallback share text.
	 */
	int appNameId = -1;

	/**
	 * Feature switches for the context menu: the three ringtone entries are off and sharing is on.
	 * Each is checked again when its entry is chosen.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Builds the share text for one item from its metadata. Example: title "Song", artist "A", no
	 * album, year "1999" gives "Song (A, 1999)"; a remote item then gets " " plus its URI. Without
	 * a title only the URI is used. The result is always wrapped in the listening_to format
	 * string, and a null item wraps an empty string.
	 */
	private String getListeningText(AudioItem audioItem)
	{
		String announcement = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				announcement = trackTitle;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					announcement += " (";
					if (hasArtist) {
						announcement += artist;
						if (hasAlbum) {
							announcement += ", " + album;
							if (hasYear)
								announcement += ", " + year;
						}
						else {
							if (hasYear)
								announcement += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							announcement += album;
							if (hasYear)
								announcement += ", " + year;
						}
						else {
							if (hasYear)
								announcement += year;
						}
					}
					announcement += ")";
				}
				if (audioItem.isRemote()) {
					if (announcement.length() > 0)
						announcement += " ";
					announcement += audioItem.uri;
				}
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					announcement = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, announcement);
	}

	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not issue a second
	 * bind while the first is pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Connection for the audio service. On connect it takes the service from the binder, refreshes
	 * the controls, reconciles the service's playlist with ours and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// serviceRef.get() may yield null, and every use below checks audioService first.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null)
							blinkController.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, is given ours without auto-play.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					// When both hold the same list as different objects, the activity adopts the
					// service's instance so that later index and mode changes land on one shared
					// object, and the adapter is pointed at it too.
					if (playlist.isSameAs(servicePlaylist)) {
						// The playlist is the same, but different instances.
						// Update ours from the service.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play is allowed only when the service is stopped, or paused on some other
				// list, so it never interrupts playback in progress or a pause on this list. The
				// flags are cleared whether or not play was allowed.
				boolean canAutoPlay = audioService.isStopped()
					|| (audioService.isPaused() && !isPlayingThisPlaylist());
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	private Toast toast = null;

	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid row, and a non-live item. On
	 * a device without telephony only the ringtone type is refused. The item, the playlist folder
	 * and the type go to SetRingtoneService, which answers through SetRingtoneReceiver.
	 */
	private void setRingtoneFor(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Radio100628.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != RINGTONE_TYPE_RINGTONE) {
						Intent intent = new Intent(Radio100628.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						Toast.makeText(Radio100628.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Radio100628.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Radio100628.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Radio100628.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Connection for the cache service. On connect it switches the service to the shared
	 * "audio_cache.dat" file and requests load-and-delete of "Radio100628_cache.dat"; on
	 * disconnect trackInfoLoader is cleared as well.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			Radio100628.this.cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			Radio100628.this.cacheService.switchToFile("audio_cache.dat");
			Radio100628.this.cacheService.requestLoadAndDelete("Radio100628_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Each run flips the time view between visible and invisible; the timing lives in
	 * BlinkController. Every stop call here is followed by setting the view VISIBLE, because the
	 * blink may have stopped on the invisible phase.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * The three REQUEST_SET values serve both as pendingType and as permission request codes, so
	 * onRequestPermissionsResult can tell the ringtone kind from the code; 50 identifies the
	 * return from the system write-settings screen.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_ACTION_WRITE_SETTINGS = 50;

	/**
	 * Before API 23 (M) the write-settings permission did not need a runtime grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Radio100628.this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// not having it.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * False for a null or empty name or an unbound cache service; otherwise the file named by the
	 * service's path is tested.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Records the request, then explains why write-settings access is needed. OK opens the system
	 * screen for this package, and onActivityResult resumes through requestAudioSave once the
	 * permission is granted; Cancel or dismissing the dialog clears the request.
	 */
	private void requestWriteSettings(final int requestType, final int itemId)
	{
		pendingType = requestType;
		pendingItemId = itemId;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
					startActivityForResult(intent, REQUEST_ACTION_WRITE_SETTINGS);
					break;

				default:
					pendingType = -1;
					pendingItemId = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingType = -1;
				pendingItemId = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Second step of the ringtone flow. With storage permission already granted it acts
	 * immediately and clears the request. Otherwise it asks for permission, after a rationale
	 * dialog when the platform says one should be shown, using the request type as the code, and
	 * onRequestPermissionsResult finishes the job with pendingItemId.
	 */
	private void requestAudioSave(final int requestType, final int itemId)
	{
		pendingType = requestType;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(Radio100628.this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio100628.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio100628.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;

							default:
								pendingType = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingItemId = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(Radio100628.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			}
		}
		else {
			switch (requestType) {
			case REQUEST_SET_RINGTONE:
				setRingtoneFor(itemId, RINGTONE_TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setRingtoneFor(itemId, RINGTONE_TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setRingtoneFor(itemId, RINGTONE_TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the `which` argument; the cancel
	 * listener covers back-press and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
								DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Radio100628.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Maps a ringtone type to its display name and throws IllegalArgumentException for a value
	 * outside the three types.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
		case RINGTONE_TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RINGTONE_TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RINGTONE_TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(stringId);
	}

	/**
	 * Returns "radio_event"; the callers in this class discard the result.
	 */
	private static String getEventName() {
		StringBuilder sb = new StringBuilder("Radio".toLowerCase());
		sb.append("_event");
		return sb.toString();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio100628_activity_title);

	}

	/**
	 * Rebuilds the list from resource arrays through the manager service. The static holder is
	 * seeded with an empty playlist carrying the name, source, modes and owner class, and the
	 * intent passes the resource array ids and the target file name. The manager answers with
	 * PLAYLIST_EXPANDED or ERROR, both of which clear the spinner started here.
	 */
	private void expandPlaylist()
	{
		final String LISTING_PATH = "Radio100628/radio_playlist_103";
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio100628_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = LISTING_PATH;
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();
		Radio100628_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100628_track_files);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100628_track_titles);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100628_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100628_track_types);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio100628_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Prefers the current playlist's mode, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = defaultValue;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row stored under "listIndex" in this activity's preferences, or to row 0 when
	 * none is stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row together with the playlist's state and current index;
	 * commit writes synchronously before onPause or a refresh continues.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, such as an empty list. The top is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True only when both a service and a playlist exist and the service's list is the same list
	 * as ours by isSameAs.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * If the refresh menu item is not created yet, the request is remembered and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_action_view);
			startProgressOnReady = false;
		}
		else {
			startProgressOnReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressOnReady = false;
	}

	/**
	 * Refreshes the controls, but only when the service is playing this list. The title is fetched
	 * only while trackTitleView is null, which playTrack forces. The progress updater is removed
	 * before it is reposted so that two chains never run at once.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.isActive()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1)
						setTimeText(TimeFormatter.format(pos));
					else
						setTimeText("0:00");
					if (audioService.isPlaying() && timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Sets the static holder before starting the SAVE action, because the manager takes the list
	 * to save from that holder.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.action.SAVE",
			null, this, Radio100628_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio100628_playlist.json");
		Radio100628_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll row and consumes a pending auto-play request with the same rule as
	 * onServiceConnected.
	 */
	private void updateRecyclerAdapter() {
		// Make sure the playlist is set and displayed in the list.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio100628));
		}
		else {
			// Adapter exists.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// No auto-play was requested, so there is nothing to clear.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Moves the list cursor, then starts the service's play action with TRACK_INDEX. The item is
	 * read through the adapter, so nothing plays when the adapter has no row at that position. The
	 * service is bound when it is not already, and otherwise the controls are refreshed straight
	 * away.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, Radio100628.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
			startService(intent);

			// Clear the track title view so that the new track title is retrieved from the audio service.
			trackTitleView = null;
			// The play intent doubles as the bind intent, and onServiceConnected then refreshes
			// the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON list, passing the caller's age limit in
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMillis)
	{
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.action.LOAD",
			null, this, Radio100628_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio100628_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored, which covers a stale row position.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio100628");

	}

	private TextView trackTitleView;

	/**
	 * statusText keeps the shown text so it can be saved across recreation and compared with the
	 * no_track placeholder.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen: the stored request resumes only if the
		// permission is now granted and a request is still pending; otherwise it is dropped.
		if (requestCode == REQUEST_ACTION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItemId != -1) {
					requestAudioSave(pendingType, pendingItemId);
				}
			}
			else {
				pendingType = -1;
				pendingItemId = -1;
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
		if (view == null)
			return;
		int viewId = view.getId();
		boolean actionTaken;
		// Play hands the service our list and starts at the list's current index, or at 0 without
		// a list.
		if (viewId == R.id.play) {
			if (audioService == null)
				return;
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent intent = new Intent(audioService.getPlayAction(),
				null, Radio100628.this, audioService.getClass());
			int trackIndex = 0;
			if (playlist != null)
				trackIndex = playlist.getCurrentIndex();
			intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio100628");
		}
		else if (viewId == R.id.pause) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getPauseAction(),
				null, Radio100628.this, audioService.getClass());
			startService(intent);
		}
		else if (viewId == R.id.stop) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getStopAction(),
				null, Radio100628.this, audioService.getClass());
			startService(intent);
		}
		else if (viewId == R.id.prev) {
			actionTaken = false;
			// If this playlist is playing, then press the previous button on the audio service.
			// If the audio service isn't playing, or is playing a different playlist, then press the
			// previous button on our own playlist.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
					null, Radio100628.this, audioService.getClass());
				startService(intent);
				actionTaken = true;
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					actionTaken = true;
				}
			}
			if (!actionTaken)
				Toast.makeText(Radio100628.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.next) {
			actionTaken = false;
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
					null, Radio100628.this, audioService.getClass());
				startService(intent);
				actionTaken = true;
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					actionTaken = true;
				}
			}
			if (!actionTaken)
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes and shows a toast with the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Each press moves repeat one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF.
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

	/**
	 * Exactly one of play and pause is visible, and pause only while the service is playing this
	 * list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {			// hide play button if this playlist is playing
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {			// hide pause button if this playlist is not playing
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, saves it under REPEAT_MODE, and toasts
	 * only for a non-empty message, so the menu paths pass null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(newRepeatMode);
		if (playlist != null)
			playlist.repeatMode = newRepeatMode;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Sets the mode on both the local and the service's list objects, which may be one instance
	 * after onServiceConnected, and saves it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = newShuffleMode;
		Playlist servicePlaylist = audioService != null ?
			audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = newShuffleMode;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Builds the row's menu with the position as each item's id. Track info is offered only for a
	 * real item, ringtone entries only when their switches are on, and a downloadable non-live
	 * item gets either delete-from-cache or download depending on whether it is cached.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(position))
			return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_TRACK_INFO,
				position,
				Menu.NONE,
				R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony())
			menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);

		// The offline cache's items, for a file that can be downloaded
		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			if (cacheService != null && cacheService.isCached(audioItem.uri))
				menu.add(MENU_DELETE_CACHED_FILE, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
			else
				menu.add(MENU_CACHE, position, Menu.NONE, R.string.audio_context_menu_download);
		}
	}

	/**
	 * Entries with the -1 id go straight to the superclass; every group this switch handles
	 * returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch(item.getGroupId()) {
				case MENU_RINGTONE:
					if (ringtoneEnabled) {
						// The ringtone entries need write-settings access first and storage
						// permission second; each path ends in setRingtoneFor.
						if (canWriteSettings()) {
							requestAudioSave(REQUEST_SET_RINGTONE, itemId);
						}
						else {
							requestWriteSettings(REQUEST_SET_RINGTONE, itemId);
						}
					}
					break;

				case MENU_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestAudioSave(REQUEST_SET_NOTIFICATION, itemId);
						}
						else {
							requestWriteSettings(REQUEST_SET_NOTIFICATION, itemId);
						}
					}
					break;

				case MENU_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestAudioSave(REQUEST_SET_ALARM, itemId);
						}
						else {
							requestWriteSettings(REQUEST_SET_ALARM, itemId);
						}
					}
					break;

				case MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Only records the item; the fetch starts in onPrepareDialog for
							// DIALOG_PROGRESS.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

				case MENU_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String announcement = getListeningText(audioItem);
								// Falls back to the app name when the item produced no text.
								if (announcement.length() == 0) {
									announcement = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, announcement);
							}
							else {
								Toast.makeText(Radio100628.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Radio100628.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;

				case MENU_CACHE_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Queues a download that plays the track once it finishes. The play
							// request is wrapped in a PendingIntent carrying the track index,
							// player type, playlist id, manager prefix, title, and a nested
							// PendingIntent that reloads the saved JSON list. Fresh codes from
							// RequestCodes.next keep these PendingIntents from being matched with
							// ones created earlier.
							int requestId = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent autoplayIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY",
								null, this, AudioService.class);
							autoplayIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
							autoplayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								autoplayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							autoplayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
								Radio100628_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								autoplayIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
							}
							Intent loadIntent = Radio100628_PlaylistManager.createLoadIntent(this, "Radio100628_playlist.json");
							autoplayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestId, autoplayIntent, 0);
							if (autoplayPendingIntent != null) {
								// When the cache service is not bound, the same download is sent
								// as a DOWNLOAD intent, with the play request attached as
								// AUTOPLAY_INTENT.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, autoplayPendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio100628");
							}
							else {
								Toast.makeText(Radio100628.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case MENU_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								// A plain download without auto-play, sent directly or by intent
								// depending on whether the cache service is bound.
								cacheService.download(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case MENU_UNCACHE:
					// Cancelling needs a bound cache service; without one this entry does nothing.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case MENU_DELETE_CACHED_FILE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Deletion works bound or unbound, through a DELETE intent in the
							// latter case.
							if (cacheService != null) {
								cacheService.deleteFromCache(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				case MENU_PLAY_ITEM:
				case MENU_PLAY_ITEM_ALT:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio100628");

					break;

				case MENU_PAUSE:
				case MENU_STOP:
					if (audioService != null) {
						if (playlist != null) {
							// Pause and stop act only when the row is the service's current item
							// in this list, so they never affect another list's playback.
							boolean isActivePlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
							if (isActivePlaylist) {
								Intent intent = null;
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								switch (item.getGroupId()) {
								case MENU_PAUSE:
									intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									break;
								case MENU_STOP:
									intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									break;
								}
								startService(intent);
							}
						}
					}
					break;

				case MENU_RESET_PLAYBACK_POSITION:
					if (audioService != null) {
						if (playlist != null) {
							// On the active row playback stops and the saved progress is zeroed;
							// on any other row only the progress is zeroed, which needs a bound
							// cache service. The rows are redrawn only when something changed.
							boolean isActivePlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
							boolean saveFlag = false;
							if (isActivePlaylist) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (cacheService != null)
									cacheService.setItemProgress(playlist.getUri(itemId), 0);
								saveFlag = true;
							}
							else if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(itemId), 0);
								saveFlag = true;
							}
							if (saveFlag) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100628_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout rather than taking one
			// from the stub.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}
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

		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		boolean wasShowingTrackInfo = false;
		boolean wasGettingTrackInfo = false;
		// Restores the dialog text, the title and the menu flags; a restored pendingTrackInfoItem
		// means an info fetch was running.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			wasGettingTrackInfo = pendingTrackInfoItem != null;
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

			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// A requested track and first-track auto-play apply only to a fresh launch, and
			// first-track auto-play is skipped when the launch came from the notification.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable list is loaded from its saved JSON and any other
		// list is built from resources right away. When the manager is busy, its result arrives
		// later by broadcast.
		if (!Radio100628_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio100628_track_types,
				R.array.Radio100628_track_files);
			if (playlistExpandable) {
				needRefreshAction = playlistExpandable;
				// Load the saved playlist; a zero maximum age is used when a track info dialog was active.
				boolean requestExpand = wasShowingTrackInfo || wasGettingTrackInfo;
				loadPlaylist(requestExpand ? 0 : 1000L * 60 * 60 * 24);
			}
			else {
				final String LISTING_PATH = "Radio100628/radio_playlist_103";
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = LISTING_PATH;
				Playlist.PlaylistExpander filledExpander = playlistExpander.fromResources(this,
					R.array.Radio100628_track_files,
					R.array.Radio100628_track_titles,
					R.array.Radio100628_track_descriptions,
					R.array.Radio100628_track_types);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = Playlist.RepeatMode.OFF;
				filledExpander.ownerClassName = this.getClass().getName();
				playlist = filledExpander.build();
				this.updateRecyclerAdapter();
			}
		}
		else {
			// A load or expansion is already in progress.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio100628_track_types,
					R.array.Radio100628_track_files);
			}
			if (Radio100628_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 makes applyToolbarTheme take the tint from the toolbar theme until a swatch arrives.
		applyToolbarTheme(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
		// -1 means no swatch, and the controls bar keeps its background.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarTheme(tintColor);
	}

	/**
	 * A tintColor of -1 means the primary color of the toolbar theme, when the theme attribute
	 * resolves. The alternate tint is the theme's secondary color for that tint. The tint is
	 * applied to the play, pause and stop icons and to the title and time text.
	 */
	private void applyToolbarTheme(int tintColor) {
		if (tintColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context theme = ThemeUtils.getThemedContext(this, themeResId);
				tintColor = ThemeUtils.getPrimaryColor(theme);
				this.tintColor = tintColor;
			}
		}
		else {
			this.tintColor = tintColor;
		}
		this.tintColorAlt = this.tintColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context theme = ThemeUtils.getThemedContext(this, themeResId);
			this.tintColorAlt = ThemeUtils.getSecondaryColor(theme, this.tintColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(this.tintColor);
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(this.tintColor);
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon, or removed when sharing is not
		// shown there.
		if (shareOnActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists; a spinner deferred by
		// startRefreshProgress starts here once the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady)
				startRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// Refresh saves the scroll row first, so updateRecyclerAdapter can restore it when the
			// expanded list arrives.
			this.saveScrollPosition();
			this.expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio100628");
			handled = true;
			break;

		case R.id.share:
			// Share text: the service's now-playing text plus the URI of a remote item while the
			// service is active, else the list's current item, else the app name.
			String announcement = "";
			if (audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();

				// Construct the announcement text from track title and the item's URL.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					announcement = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (announcement.length() > 0)
						announcement += " ";
					announcement += audioItem.uri;
				}
			}
			else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					announcement = getListeningText(playlist.getCurrentItem());
				}
			}
			if (announcement.length() == 0) {
				announcement = getString(R.string.listening_to,
					AppInfo.getAppName(this, appNameId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, announcement);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
					Radio100628.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle items return false, so the superclass also receives them.
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll row is saved on every pause so that updateRecyclerAdapter can return to it.
		this.saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog from the trackInfo fields. For each of artist, album, year, stream
		// stats and description, an empty value hides its heading, rule and text together.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String titleText = trackInfoTitle;
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.track_has_no_title);
					}
					textView.setText(titleText);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after layout; scrolling before the text
							// is measured would have no room to move.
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_PROGRESS) {
			// Starts the fetch for the pending item. A live stream uses StreamInfoTask unless its
			// URI equals lastBadHtml, in which case empty info is shown at once; an asset uses
			// AssetInfoTask; any other item uses RemoteInfoTask. Each result goes to
			// showTrackInfo.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (!differsFromLastBad(audioItem.uri)) {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
					else {
						pendingTrackInfoItem = audioItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onResult(TrackInfo2 trackInfo2)
							{
								showTrackInfo(audioItem, trackInfo2);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					}
				}
				else {
					pendingTrackInfoItem = audioItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onResult(TrackInfo2 trackInfo2)
						{
							showTrackInfo(audioItem, trackInfo2);
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String assetPath = audioItem.uri;
							String folderName = playlist != null ? playlist.folder : null;
							// A non-empty folder is prefixed to the asset path: folder "radio" and
							// URI "a.mp3" open "radio/a.mp3".
							if (folderName != null && !"".equals(folderName)) {
								assetPath = folderName + "/" + assetPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetInfoTask.execute(afd);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// If the asset cannot be opened, the info dialog still opens, showing
							// only the item's title and description.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										trackInfoTitle = String.valueOf(audioItem.title);
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = audioItem.description;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(audioItem.uri);
					}
				}
			}
			else {
				// With no pending item, for example after a cancel, the progress dialog is
				// removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Radio100628.this.removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * False for a null URI or one equal to lastBadHtml, which sends a live stream straight to
	 * empty info.
	 */
	private boolean differsFromLastBad(String currentHtml) {
		return currentHtml != null && !currentHtml.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog stops the running task and drops the pending
					// item; with no task, the dialog is left to the default cancel behavior.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_PROGRESS);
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

	/**
	 * Clears the fetch state, then posts to the handler, which was created on the main thread with
	 * the activity, to swap the progress dialog for the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					String shoutcastText = "";
					// Stream stats are shown only for a real result, compared by identity with
					// TrackInfo2.empty(). A song title is appended after a blank line: "Station"
					// with song "X" becomes "Station", an empty line, then "X".
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline; any other value reads as online.
						String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText = status + lineSeparator
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while a configuration change keeps a retained instance; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled and references to the service are dropped before the
		// superclass tears down; the blink is stopped so it stops toggling a destroyed view.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinkController.stop();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type stored in pendingType. An empty grant array, as
		// when the request is interrupted, counts as a denial, and the pending request is cleared
		// in every case.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingItemId, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingItemId, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingItemId, RINGTONE_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingItemId = -1;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable lists the manager's saved status decides: EXPANDED re-expands from
		// resources and SAVED reloads the JSON with the one-day age limit.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Radio100628_PlaylistManager.readStatus(Radio100628.this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(1000L * 60 * 60 * 24);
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The item is saved only during a fetch, so onCreate can tell a running fetch from an idle
		// one.
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, so the restored dialog opens at the
		// same place.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The superclass uses this check with "material" to decide whether the parent screen can
		// be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onStart() {
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);
		// Skipped while a bind is pending or done, so returning from the background does not bind
		// twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START",
				null, Radio100628.this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio100628_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		// The views are set to null so the next title or state update looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
}
