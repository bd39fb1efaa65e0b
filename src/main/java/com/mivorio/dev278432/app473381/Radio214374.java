/*
 * Shows a list of radio stations taken from resource arrays, plays them through a bound
 * AudioService and keeps offline-cache records in step through a bound AudioCacheService. The list
 * is either built at once from resources or, when Playlist.isExpandable says so, loaded, expanded
 * and saved by Radio214374_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns
 * into list refreshes and service updates. Playback news flows back the same way:
 * AudioServiceReceiver turns state, position, title and error broadcasts into control, timer and
 * row updates, but only while the service holds this activity's playlist. onStart binds both
 * services and registers the receivers, and onStop releases them. Autoplay waits for whichever of
 * refreshList or the player connection first has both a playlist and a service, and permission
 * requests carry their action and row across callbacks in pendingPermissionRequest and
 * pendingPermissionTrack.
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

/**
 * The activity itself is the click listener for the player buttons and both PlaylistAdapter
 * listeners, which is why refreshList passes this three times when it builds the adapter.
 */
public class Radio214374 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

	/**
	 * Reacts to the playlist manager's broadcasts. A loaded or expanded list replaces the playlist
	 * field, keeps the current shuffle mode, gets repeat reset to OFF, and is handed to the audio
	 * service only if the service had no list or held the list being replaced.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced and before adoptServicePlaylist
				// runs, because both change what the service's list would be compared with;
				// checked afterwards, the test would compare against the new list instead.
				boolean serviceUsesMyPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Repeat and shuffle modes for the new list
				Playlist.RepeatMode repeatMode = getRepeatModeOff();
				// getPlaylistMode reads the outgoing playlist here, so shuffle carries over to the
				// new list while repeat is always forced to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager hands the finished list over through a static field; a null here
				// means there is nothing to show, and the broadcast then changes nothing.
				Playlist newList = Radio214374_PlaylistManager.getCurrentPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// May move the new list's current index onto the track the service is playing
					// and gives the new list to the service, so the highlighted row and the
					// service agree.
					adoptServicePlaylist(playlist);
					refreshList();
					// Writes the list back through the manager so the modes just applied are
					// stored in PLAYLIST_FILENAME as well.
					savePlaylist();
					if (serviceUsesMyPlaylist) {
						audioService.setPlaylist(playlist);
						// Every setPlaylist call in this class is paired with playerType 3, here
						// and in the other hand-over paths.
						audioService.playerType = 3;
					}

					updatePlayerState();

					// When the service is paused on this list, stopBlink starts blinkHelper so the
					// time text blinks, the same display the Paused state broadcast produces.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						stopBlink();
					}
				}
			} else if ("com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resource arrays;
				// expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED except that no save is requested here, since
				// expandPlaylist already asked the manager to save after expanding, and the player
				// state is not refreshed.
				boolean serviceUsesMyPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Repeat and shuffle modes for the new list
				Playlist.RepeatMode repeatMode = getRepeatModeOff();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newList = Radio214374_PlaylistManager.getCurrentPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptServicePlaylist(playlist);
					refreshList();
					if (serviceUsesMyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs whether or not a list arrived, ending the spinner that expandPlaylist
				// started.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				// The status extra must be the name of a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other string.
				if (status != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
					// Only a failed expansion needs action here, to clear the spinner that would
					// otherwise keep turning; other error statuses are ignored.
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
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Relays AudioService broadcasts to the player controls, title, timer and rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are dropped, so the controls only ever reflect
			// playback of this activity's list.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

				// stateString must be the name of a PlaybackState constant; valueOf throws
				// NullPointerException for a missing extra and IllegalArgumentException for an
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				// Playing, Preparing and Stopped call startBlink, which stops blinkHelper and
				// leaves the time text steadily visible; Paused calls stopBlink, which starts the
				// blinking.
				switch (state) {
				case Playing:
					updatePlayerState();
					updateControls(true);
					startBlink();
					break;

				// A track that is still preparing has no position yet, so the title is taken from
				// the service and the bar and timer are reset to zero before any position
				// broadcast arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControls(true);
					startBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Paused:
					updateControls(false);
					stopBlink();
					break;

				case Stopped:
					// resetProgress also looks the seek bar up if it is not cached, so the reset
					// works even after onStop cleared the reference.
					resetProgress();
					updateControls(false);
					startBlink();

					// The no_track text is kept as it is; any other title is cleared once playback
					// stops.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so each can show its current playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is read the same way in both branches; only the seek bar update
				// depends on the bar being present.
				int seekPosition;

				if (seekBar != null) {
					seekPosition = intent.getIntExtra(
							"com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekPosition = intent.getIntExtra(
							"com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. Non-empty text is blanked
				// when the service is stopped and the title already shows something other than
				// no_track, so a late broadcast does not bring back a title after stopping.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				// A null message leaves the current title untouched.
				if (errorMessage != null) {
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

	/**
	 * Background pass that reconciles the cache service's records for each row with the files
	 * actually on storage and, when a player is bound, with what is playing. doInBackground
	 * returns a Boolean telling whether any record changed, and onPostExecute redraws the rows
	 * only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; every piece of state the task reads goes through this
		 * reference.
		 */
		Radio214374 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Storage and network state are sampled once per pass, not once per item.
				boolean cacheAvailable = isExternalStorageMounted();
				boolean online = NetworkState.isOnline();

				// With a player bound, the pass also syncs each row's playing state; without one,
				// only the file checks in the else branch run.
				if (activity.audioService != null) {
					boolean isMyPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another list, playingItem is AudioItem.empty();
					// isPlayingItem is only acted on together with isMyPlaylist below.
					AudioItem playingItem = isMyPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// isCancelled is checked before each item so the cancel(true) issued in onStop
					// ends the pass early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;
						boolean isPlayingItem = audioItem.isSameAs(playingItem);

						// Only items the cache service knows as downloaded have their files
						// checked.
						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A record flagged as cached whose file is gone, or whose storage is
							// not mounted, has its flag cleared.
							if (cacheItem.cached) {
								if (!(cacheAvailable && activity.isCachedFile(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAvailable && activity.isCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading only while online and only if they
							// are downloadable and not live streams. A record still marked PLAYING
							// or STREAMING that is not the item now playing from this list is set
							// to STOPPED.
							if (online && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isMyPlaylist || !isPlayingItem)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The item now playing gets STREAMING or PLAYING while the player plays
						// and PAUSED while it is paused; in any other player state the continue
						// leaves its record as it was.
						if (isMyPlaylist && isPlayingItem) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, newState);
							changed = true;
						}
					}
				} else {
					// Same file reconciliation without a player; the continue statements skip
					// unchanged records, so changed is set only after a real update. For example,
					// a cached record whose file exists, or an unflagged record in state QUEUED,
					// changes nothing.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;
						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (cacheAvailable && activity.isCachedFile(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheAvailable && activity.isCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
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
			// No redraw after cancellation, when nothing changed, or when the list view is gone;
			// the result is the Boolean returned by doInBackground.
			if ((isCancelled()) || (!(((Boolean)result).booleanValue())) || (this.activity.recyclerView == null))
				return;

			RecyclerView.Adapter adapter = this.activity.recyclerView
					.getAdapter();
			if (adapter == null)
				return;

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks the playlist manager to load the saved list from PLAYLIST_FILENAME, passing
	 * maxAgeMillis as its maximum age; the outcome comes back as the broadcasts
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.action.LOAD", null,
				this, Radio214374_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds a list shell holding only name, source, owner and modes, hands it to the manager,
	 * then asks the manager to fill it from the four resource arrays and save the result. The
	 * spinner shown here is cleared by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		// Expand the track list
		Intent intent = new Intent(
				"com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio214374_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio214374/radio_playlist_17";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The shell is stored before the service is started, so it is already in place when the
		// EXPAND intent is handled.
		Radio214374_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio214374_track_files);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio214374_track_titles);
		intent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio214374_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio214374_track_types);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Hands the current list to the manager through the same static field used for loading, then
	 * asks it to save to PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.action.SAVE", null,
				this, Radio214374_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio214374_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and only swaps the list afterwards, restores the saved
	 * scroll position, then runs any pending autoplay. For example, with autoPlayTrackIndex 3 and
	 * a stopped service, track 3 plays and both autoplay flags are cleared; if the service is
	 * already playing this list, nothing plays but the flags are still cleared.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// Display the track list
		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this, this, playlist,
							 R.layout.audio_list_row_radio214374));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Without a playlist or a service both autoplay flags are kept, so the player connection
		// can act on them once the service is bound.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isMyPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// A track paused on this same list is never replaced; autoplay only starts when
				// nothing is loaded or another list is paused.
				if (audioService.isStopped() || (audioService.isPaused() && ! isMyPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			} else if (autoPlayOnStart) {
				boolean isMyPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! isMyPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * Named store shared by setPlaylistMode and setRepeatMode, separate from the activity's own
	 * getPreferences store that holds the list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Builds share text from the title plus whichever of artist, album and year are present, in
	 * brackets and comma-separated; remote items also get a space and their uri. For example,
	 * title Jazz with artist Artist and year 1999 gives Jazz (Artist, 1999). Without a title the
	 * uri alone is used, or an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			String trackText = audioItem.title;
			if (trackText != null && trackText.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackText += " (";
				}
				if (hasArtist) {
					trackText += artist;
					if (hasAlbum) {
						trackText += ", ";
						trackText += album;
					}
					if (hasYear) {
						trackText += ", ";
						trackText += year;
					}
				} else if (hasAlbum) {
					trackText += album;
					if (hasYear) {
						trackText += ", ";
						trackText += year;
					}
				} else if (hasYear) {
					trackText += year;
				}
				if (hasArtist || hasAlbum || hasYear) {
					trackText += ")";
				}

				if (audioItem.isRemote()) {
					if (trackText.length() > 0) {
						trackText = trackText + " ";
					}
					trackText = trackText + audioItem.uri;
				}
				shareText = trackText;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}

		// Every path, including a null item, goes through the listening_to format string.
		shareText = getString(R.string.listening_to, shareText);
		
		return shareText;
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts; any type other than alarm,
	 * notification or ringtone throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only a reported PHONE_TYPE_NONE rules
	 * out ringtones.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order for mounted storage, a playlist, a valid row, a non-live track and, for
	 * ringtones only, a phone; the first failure shows a toast and stops. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;

		// An invalid position leaves audioItem null, which leads to the could-not-get-item toast.
		if (playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
		}

		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		} else if (audioItem.type.isLiveStream()) {
			String message = getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

			return;
		} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
	}

	/**
	 * Request codes 1, 2 and 3 are also the context menu group ids for ringtone, notification and
	 * alarm. The pending fields are filled first because a permission answer arrives later in
	 * onRequestPermissionsResult, which reads the row from pendingPermissionTrack.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Cleared once the action has run, so a later callback cannot repeat it.
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

			// The storage permission was refused before, so an explanation is shown first; OK
			// requests the permission with the stored request code.
			showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat
										.requestPermissions(
												Radio214374.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or cancelling drops the pending request so no later
								// callback acts on a stale row.
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					});
		} else {
			// No explanation needed, we can request the permission.

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
		}
	}

	/**
	 * Sets the list's current index, looks the item up through the adapter, then hands the list to
	 * the service with autoplay off and starts playback of that index. With no service, or no
	 * adapter item, only the current index changes. The adapter lookup relies on recyclerView
	 * having been set in onCreate.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position)
				: null;

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached title view makes the next updatePlayerState fetch the new
				// now-playing text, since it only sets the title when this view is null.
				trackTitleView = null;

				// If the service is not bound yet, the same play intent is used to bind it, and
				// updatePlayerState then runs from the connection callback.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updatePlayerState();
				}
			}
		}
	}

	/**
	 * Stops blinkHelper and forces the time text visible, because blinking may have stopped on its
	 * hidden phase.
	 */
	private void startBlink() {
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinkHelper, whose runnable alternates the time text between visible and invisible.
	 */
	private void stopBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * The seek bar is looked up lazily; if the layout has no such view, only the time text is
	 * reset.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Views are looked up lazily and cached; onStop clears some of these references, so they are
	 * found again after a restart.
	 */
	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Refreshes title, time and buttons only when the service holds this list. A position of -1 is
	 * shown as 0:00, and while playing the once-per-second progress updates are started.
	 */
	private void updatePlayerState() {
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}

		if (audioService.hasTrack()) {
			// The title is only fetched when the title view reference was cleared, after playTrack
			// or onStop; otherwise broadcasts keep it current.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int seekPosition = audioService.getPosition();
			String timeText;
			if (seekPosition != -1) {
				timeText = TimeFormatter.format(seekPosition);
			} else {
				timeText = "0:00";
			}
			setTimeText(timeText);

			if (audioService.isPlaying() && timeCurrentView != null) {
				// Removing first keeps a single pending updater, so repeated calls do not start
				// parallel one-second chains.
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		updateControls(audioService.isPlaying());
	}

	/**
	 * statusText is kept alongside the view for saving state and for the no_track comparisons in
	 * the receiver.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void updateControls(boolean isPlaying) {
		// Playback of another list shows the play button, since this screen's controls describe
		// only its own list.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// Play and pause are set to opposite visibility, so when both views exist exactly one of
		// them shows.
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds a list isSameAs this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * WRITE_SETTINGS is a special permission only from API 23; on earlier releases writing
	 * settings is always allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * One listener serves both buttons, telling them apart by the which argument; back or outside
	 * taps go to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create())
				.show();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Yields radio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private static Playlist.RepeatMode getRepeatModeOff() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Precedence is this activity's list, then the service's shuffle mode, then SEQUENTIAL when
	 * neither exists.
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
	 * Gives the service the new list while keeping its current track. When the service's list no
	 * longer matches the old one but is the same list, the service's current index is kept if it
	 * still points at the item the service is playing; otherwise the item is found in the new list
	 * by identity, then by uri. In both callers the playlist field already refers to newPlaylist.
	 */
	private void adoptServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// Use the loaded version of the station list if necessary
			if (!servicePlaylist.matches(playlist)) {
				// A service busy with an unrelated list is left as it is.
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}

				// Adopt the new loaded list, moving the current track if needed
				int newTrack = servicePlaylist.getCurrentIndex();

				// For example, a service index of -1 with the current item's uri at position 2 in
				// the new list gives newTrack 2; a service index of 4 still pointing at the
				// playing item stays 4.
				if (newTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrack), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						// Try to match by finding the track object
						newTrack = newPlaylist.indexOf(currentItem);
						if (newTrack == -1) {
							// Try to match by URI
							newTrack = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						newTrack = -1;
					}
				}

				// An index of -1, or one past the new list's end, leaves the new list's own
				// current index.
				if (newPlaylist.isValidIndex(newTrack)) {
					newPlaylist.setCurrentIndex(newTrack);
				}
			}
			// The new list takes over the service's playback state so saveListPosition stores the
			// real state.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Saved list file used by the load, expand and save intents and by the download-and-play
	 * reload callback.
	 */
	private static final String PLAYLIST_FILENAME = "Radio214374_playlist.json";
	/**
	 * Keys in the activity's own getPreferences store written by saveListPosition; of these, only
	 * PREF_LIST_INDEX is read back, by restoreScrollPosition.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Bundle key under which lastBadHtml survives recreation.
	 */
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	/**
	 * Managed dialog ids passed to showDialog, built in onCreateDialog and filled or started in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/*
	 * Members
	 */
	private boolean playlistExpandable;

	/**
	 * All three receivers register here, so they hear only broadcasts sent inside this app's
	 * process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Code for which permission has just been requested.
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * Track position of request that is about to be made.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused by showToast, so quick successive messages replace its text instead of
	 * queueing.
	 */
	private Toast toast = null;

	/**
	 * Resolved once in onCreate and used for the fallback share text.
	 */
	int appNameId = -1;

	/**
	 * May be null when the layout has no seek bar; onStop clears it so it is looked up again.
	 */
	private SeekBar seekBar;
	private Playlist playlist;
	/**
	 * Default tint until applyThemeColors replaces it.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private TextView trackTitleView;
	private TextView timeCurrentView;

	/**
	 * Set by playerConnection and cleared in onDestroy; uses guard against null directly or
	 * through isPlayingThisPlaylist.
	 */
	private AudioService audioService;

	private AudioCacheService audioCacheService;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioHolder cacheObserver;
	/**
	 * serviceBindRequested stops onStart from binding twice while a bind is still waiting for its
	 * connection; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * True if the ringtone context menu item is offered.
	 */
	private boolean ringtoneEnabled = false;

	/**
	 * True if the notification sound context menu item is offered.
	 */
	private boolean notificationEnabled = false;

	/**
	 * True if the alarm sound context menu item is offered.
	 */
	private boolean alarmEnabled = false;

	/**
	 * True if the share track context menu item is offered.
	 */
	private boolean shareEnabled = true;

	/**
	 * True if the share item is shown in the action bar, false if it is
	 * removed from the options menu.
	 */
	private boolean shareAsAction = true;

	/**
	 * True while the track info dialog is open; restored in onCreate, where it makes the list
	 * reload with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Scroll offset of the description, saved across recreation and applied when the dialog is
	 * prepared.
	 */
	int trackInfoScrollY;

	/**
	 * These fields hold the text shown in the track info dialog, filled by fillTrackInfo and saved
	 * and restored with the instance state.
	 */
	String trackInfoTitle;

	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	/**
	 * Status block with listener counts and bitrate, built by fillTrackInfo; empty for items
	 * without stream info.
	 */
	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Set by the cache connection; onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists, or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner requested before the refresh item existed, so onCreateOptionsMenu can
	 * show it.
	 */
	private boolean showProgress;
	/**
	 * Whether the refresh menu item is kept; true only for expandable lists.
	 */
	private boolean needRefreshAction;
	private String statusText;
	/**
	 * Item whose info is being fetched; saved with the instance state, so onCreate treats a fetch
	 * in progress like an open dialog.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch, cancelled from the progress dialog or in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	protected RecyclerView recyclerView;
	/**
	 * A live stream whose uri equals this value gets empty info without starting a network task.
	 */
	volatile String lastBadHtml;

	private boolean titleBlinkState = false;
	/**
	 * Created while the activity is constructed, so posted work runs on the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Pending autoplay requests, consumed by refreshList or by the player connection, whichever
	 * first has a list and a service.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrackIndex = -1;
	private View trackInfoView;
	private boolean retainingConfig;

	// Blinks the current time view each time it runs
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (titleBlinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkState = !titleBlinkState;
			}
		}
	});

	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private int toolbarColor;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	/*
	 * Public member functions
	 */

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio214374");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is only offered when the row's item exists.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone, matching the check setRingtone makes again.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}

			// The offline cache's items for a file that can be downloaded
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/*
	 * Protected member functions
	 */

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio214374_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1
						&& pendingPermissionTrack != -1) {
					setRingtoneWithPermission(pendingPermissionRequest,
							pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService
						.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// With no playlist, index 0 is sent to the service.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra(
						"com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
						3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio214374");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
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
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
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
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getPlaylistMode();

			// Any mode other than SEQUENTIAL counts as shuffled, so the button always toggles
			// between the two.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting
			// from the current mode.
			Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeat) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		Intent intent = null;

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int type = item.getGroupId();

		switch (type) {
		/*
		 * Context menu items start here
		 */

		case 1: // Ringtone
			// Settings writing is checked first through the system screen, then the storage
			// permission; the same request code 1, 2 or 3 is carried through both steps.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;

		case 2: // Notification
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2,
							position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;

		case 3: // Alarm
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3,
							position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;

		case 4: // Share
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						String shareText = buildNowPlayingText(ai);
						// Falls back to the app name when the built text is empty.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppInfo
									.getAppName(this, appNameId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// showDialog leads to onPrepareDialog, which starts the info fetch for
		// pendingTrackInfoItem.
		case 6: // Track info
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null) {
					pendingTrackInfoItem = ai;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Download and play: a PLAY intent for this row is wrapped in a PendingIntent that the
		// cache service fires once the file is ready, together with a second PendingIntent that
		// reloads this list from PLAYLIST_FILENAME.
		case 11: // Download and play
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);

				if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream()) {
					break;
				}

				// Each PendingIntent gets a fresh request code; with flags 0 a matching existing
				// PendingIntent would be returned with its old extras, such as an earlier track
				// index.
				int pendingRequestRandom = RequestCodes.next();

				Playlist currentPlaylist = playlist;

				String trackTitle = ai.title;

				intent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
				intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

				if (currentPlaylist != null) {
					intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
				}

				intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
						Radio214374_PlaylistManager.getActionPrefix());

				if (trackTitle != null && ! trackTitle.isEmpty()) {
					intent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackTitle);
				}

				PendingIntent callbackIntent = PendingIntent.getService(this, RequestCodes.next(),
						Radio214374_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME), 0);
				intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", callbackIntent);

				PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestRandom, intent, 0);

				if (pendingIntent != null) {
					AudioCacheService cacheService = audioCacheService;
					// A bound cache service is called directly; otherwise a DOWNLOAD intent starts
					// it with the same autoplay PendingIntent.
					if (cacheService != null) {
						// Download, play, and save
						cacheService.startDownload(ai.uri, false, true, pendingIntent);
					} else {
						intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", ai.uri);
						intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio214374");
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}

			break;

		// Same bound-or-intent split as download and play, but with AUTOPLAY false.
		case 12: // Download
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);

				if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream()) {
					break;
				}

				if (audioCacheService == null) {
					intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", ai.uri);
					intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
					startService(intent);
				} else {
					audioCacheService.download(ai.uri);
				}
			}
			break;

		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem ai = playlist.getItem(position);

				if (ai == null) {
					break;
				}
				audioCacheService.cancelDownload(ai.uri);
			}
			break;

		// Groups 14 and 15 both start the row's track.
		case 14:
		case 15:
			// Play the selected track
			playTrack(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio214374");
			break;

		case 16: // Pause
			if (audioService != null && playlist != null) {
				boolean isMyPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Pause and stop only act on the row the service is playing from this list.
				if (isMyPlaylist && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 17: // Stop
			if (audioService != null && playlist != null) {
				boolean isMyPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (isMyPlaylist && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		// On the row playing from this list, playback stops and the cached progress resets to 0;
		// on any other row only the progress resets, and only with a bound cache service.
		case 18: // Stop and clear the cached item
			if (audioService != null && playlist != null) {
				boolean shouldRefresh = false;

				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
					}
					shouldRefresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					shouldRefresh = true;
				}

				if (shouldRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes through the bound cache service, or through a DELETE intent that starts it.
		case 19: // Delete the cached item
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);

				if (ai == null) {
					break;
				}

				if (audioCacheService == null) {
					intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", ai.uri);
					startService(intent);
				} else {
					audioCacheService.deleteFromCache(ai.uri);
				}
			}
			break;

		default:
			handled = false;
			if (super.onContextItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio214374_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);

			// With NO_ID the inflated view keeps the id set in radio_controls instead of taking
			// the stub's id.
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

		// Row content changes never resize the list view, so layout passes can be skipped.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean showingTrackInfoOnRestore = false;

		if (savedInstanceState != null) {
			showingTrackInfoOnRestore = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still in progress counts like an open dialog for the reload decision below.
			showingTrackInfoOnRestore = showingTrackInfoOnRestore || pendingTrackInfoItem != null;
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
			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The intent's autoplay track applies only to a fresh start; recreation after a
			// configuration change does not replay it, and -1 means none.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh start autoplays unless the activity was opened from a notification.
		if (savedInstanceState == null && ! fromNotification) {
			autoPlayOnStart = true;
		}

		if (!Radio214374_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio214374_track_types,
					R.array.Radio214374_track_files);

			if (playlistExpandable) {
				// Load playlist if it is not expired
				needRefreshAction = true;
				// With track info showing, the maximum age is 0; otherwise saved lists up to one
				// day old are accepted.
				loadPlaylistService(showingTrackInfo || showingTrackInfoOnRestore ? 0 : PLAYLIST_EXPIRATION_MILLISECS);
			} else {
				// A list that cannot be expanded is built here from the four resource arrays with
				// the same name and modes expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio214374/radio_playlist_17";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio214374_track_files,
						R.array.Radio214374_track_titles,
						R.array.Radio214374_track_descriptions,
						R.array.Radio214374_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();

				playlist = loaded.build();
				refreshList();
			}
		} else {
			// On recreation the saved state already holds these flags; only a fresh start computes
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio214374_track_types,
						R.array.Radio214374_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio214374_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the control color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		// The inflated view is kept in trackInfoView for onPrepareDialog to fill and
		// onSaveInstanceState to read the scroll offset; OK and cancel both clear
		// showingTrackInfo.
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title)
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

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);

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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (showProgress) {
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
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		blinkHelper.stop();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		handled = true;

		switch (item.getItemId()) {
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			// handled stays false after changing shuffle, so the item also reaches the superclass.
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.goto_current_track:
			// Always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			// The scroll position is saved first so refreshList can restore it once the expanded
			// list arrives.
			saveListPosition();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio214374");
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.share: {
			String shareText = "";

			// Prefers the service's now-playing text, plus the uri for remote items; otherwise
			// builds text from this list's current item; the app name is the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null
						&& nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem ai = playlist.getCurrentItem();
				shareText = buildNowPlayingText(ai);
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo
						.getAppName(this, appNameId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;
		}

		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View artistHeading;
				View artistLine;
				View albumHeading;
				View albumLine;
				View yearHeading;
				View yearLine;
				View shoutcastHeading;
				View shoutcastLine;
				View descriptionHeading;
				View descriptionLine;

				// Title heading
				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				// Artist heading
				artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				// Album heading
				albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				albumLine = trackInfoView
						.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				// Year heading
				yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				yearLine = trackInfoView
						.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				// Shoutcast heading
				shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				// Track info description
				descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has laid out its
							// text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Live streams use StreamInfoTask unless their uri equals lastBadHtml, which shows
			// empty info at once. Assets use AssetInfoTask and other files RemoteInfoTask; all
			// results go through showTrackInfo.
			final AudioItem trackItem = pendingTrackInfoItem;

			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (differsFromLastBad(trackItem.uri)) {
						pendingTrackInfoItem = trackItem;
						StreamInfoTask sinfo = new StreamInfoTask(
								new TrackInfoTask.Listener() {
									@Override
									public void onResult(TrackInfo2 info) {
										showTrackInfo(trackItem, info);
									}
								});
						trackInfoTask = sinfo;
						sinfo.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem,
								TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = trackItem;
					final String fileName = trackItem.uri;

					TrackInfoTask.Listener trackInfoAwaiter = new TrackInfoTask.Listener() {
						@Override
						public void onResult(TrackInfo2 info) {
							TrackInfo2 trackInfo = info;
							if (trackInfo == null) {
								trackInfo = TrackInfo2.empty();
							}

							showTrackInfo(trackItem, trackInfo);
						}
					};

					if (trackItem.isAsset()) {
						AssetInfoTask ainfo = new AssetInfoTask(
								trackInfoAwaiter);
						trackInfoTask = ainfo;

						try {
							String folder = playlist != null ? playlist.folder : null;
							String assetName = fileName;

							// For example, folder radio and uri a.mp3 give the asset name
							// radio/a.mp3; a null or empty folder leaves the uri as is.
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}

							// openFd throws IOException when the asset is missing or stored
							// compressed, which the catch below handles.
							ainfo.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// Dialog removal is posted because the dialog is still being prepared
							// at this point.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Close progress dialog
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask rinfo = new RemoteInfoTask(
								trackInfoAwaiter);
						trackInfoTask = rinfo;
						rinfo.execute(new String[] { fileName });
					}
				}
			} else {
				// Without an item there is nothing to fetch, so the progress dialog is closed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Close progress dialog
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the mode to this list and to whatever list the service holds, which may belong to
	 * another screen, then stores it under PLAYLIST_MODE and shows the optional toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets repeat through the service and on this list, then stores it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showToast(String message) {
		// Empty or null messages show nothing.
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Stores the first fully visible row plus, with a playlist, its playback state name and
	 * current index in the activity's own preferences; nothing is written without a layout
	 * manager.
	 */
	private void saveListPosition() {
		int position = 0;

		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no row is fully visible, is stored as 0.
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt(PREF_LIST_INDEX, position);

					if (playlist != null) {
						edit.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			// Defaults to row 0 when no position was saved.
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the configuration change; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * When the menu item does not exist yet, showProgress remembers the request for
	 * onCreateOptionsMenu; it is also saved across recreation.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_action_view);
			showProgress = false;
		} else {
			showProgress = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		// Cleared in every case so a stale request cannot bring the spinner back.
		showProgress = false;
	}

	/**
	 * Kept apart from the storage request codes 1 to 3; the answer arrives in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Stores the pending action, then explains why access is needed; OK opens the system
	 * write-settings screen for this package, and the result returns through onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Radio214374_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(PLAYLIST_EXPIRATION_MILLISECS);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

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
		outState.putBoolean("StartProgressWhenActionReady", showProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent(
					"com.mivorio.dev278432.app473381.audio.action.START", null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
					3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerState();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio214374_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the track list
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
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

		if (timeCurrentView != null) {
			// The updater may be posted on either view, so it is removed from both.
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * Called from the info task listeners; UI work is posted to the handler so it runs on the
	 * thread that created the activity. The scroll offset resets to 0 for a newly shown dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Close progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Prepare dialog view
					fillTrackInfo(item, info);

					trackInfoScrollY = 0;

					// Display dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBad(item.uri);
				}
			});
		}

	}

	/**
	 * Without stream info only the item's title and description are used. With info, a non-empty
	 * song title is added after a blank line, and the status block lists online state, listener
	 * counts and bitrate. Artist, album and year are always empty here, so those sections stay
	 * hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		// Set values from item and track
		String title = "";
		String artist = "";
		String album = "";
		String year = "";
		String shoutcast = "";

		if (info == null || info == TrackInfo2.empty()) {
			title = item.title;
		} else {
			String newLine = System.getProperty("line.separator");
			title = info.getSongTitle().length() > 0 ? item.title
					+ newLine + newLine + info.getSongTitle() : item.title;
			// A non-zero status shows as online.
			shoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					+ newLine
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ newLine
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ newLine
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ newLine
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}

		trackInfoTitle = title;
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = artist;
		trackInfoAlbum = album;
		trackInfoYear = year;
		trackInfoDescription = item.description;
	}

	/**
	 * Resolves the name through the cache service's getFilePath; false without a bound service or
	 * with an empty name.
	 */
	private boolean isCachedFile(String path) {
		return audioCacheService != null && path != null
				&& path.length() > 0
				&& new File(audioCacheService.getFilePath(path))
						.exists();
	}

	private boolean differsFromLastBad(String url) {
		// A null uri returns false, so no fetch is started for it.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * With -1 the color comes from the toolbar theme, and if that attribute is missing the
	 * previous controlColor stays. accentColor is worked out from it but only stored.
	 */
	private void applyThemeColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			// Take the text color from the toolbar theme
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				controlColor = toolbarTextColor;
			}
		} else {
			controlColor = toolbarTextColor;
		}

		// Calculate secondary color
		accentColor = controlColor;
		int themeResid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResid != 0) {
			accentColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, themeResid), controlColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(controlColor);
		}

		TextView timerView = (TextView) findViewById(R.id.time_current);
		if (timerView != null) {
			timerView.setTextColor(controlColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Every second while playing, copies the service's position into the seek bar and timer and
	 * posts itself again on whichever view exists. A position of -1 shows 0:00, and the seek bar
	 * clamps the -1 to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				String timeText;

				if (seekPosition != -1) {
					timeText = TimeFormatter.format(seekPosition);
					seekBar.setProgress(seekPosition);
					setTimeText(timeText);
				} else {
					timeText = "0:00";
					seekBar.setProgress(seekPosition);
					setTimeText(timeText);
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int seekPosition = audioService.getPosition();
				String timeText;

				if (seekPosition != -1) {
					timeText = TimeFormatter.format(seekPosition);
					setTimeText(timeText);
				} else {
					timeText = "0:00";
					setTimeText(timeText);
				}
				if (audioService.isPlaying()) {
					timeCurrentView
							.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Stores the service, refreshes the controls, then reconciles lists: an empty service list
	 * receives this one, while a same list held by the service replaces this activity's copy so
	 * both share one object and index.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The reference may yield null, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			updatePlayerState();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						stopBlink();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist newList = audioService.getPlaylist();

				if (newList == null || newList.size() == 0) {
					// Give service current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// Use the loaded version of the station list if necessary
					if (playlist.isSameAs(newList)) {
						playlist = newList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newList);
						}
					}
				}

				// Deferred autoplay runs here, at the first moment a service is available. As in
				// refreshList, it happens only if the service is stopped, or paused on another list.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service, then calls switchToFile with the shared cache file before
	 * requestLoadAndDelete with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoadAndDelete("Radio214374_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * 24 × 60 × 60 × 1000 gives 86,400,000 ms, one day; the product fits in an int before it is
	 * widened to long.
	 */
	private static final long PLAYLIST_EXPIRATION_MILLISECS = 24 * 60 * 60 * 1000;

}
