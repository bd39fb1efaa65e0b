/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * per-track downloads kept by a bound AudioCacheService. The playlist is either built in memory
 * from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Radio157779_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters, so service and broadcast work happens between those two calls.
 * AudioServiceReceiver and the one-second progressUpdater keep title, time and play/pause buttons
 * in step with the service. Row context menus lead to ringtone setting behind two permission
 * checks, sharing, cache actions and a track info dialog whose data a background task fetches and
 * showTrackInfo displays.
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
 * Acts as its own click listener for the control buttons and as the row tap and row menu listener
 * of the PlaylistAdapter it creates in updateAdapter, so button taps, row taps and row menus all
 * land in methods of this class.
 */
public class Radio157779 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
	/**
	 * True only when the activity starts fresh and not from a notification (see onCreate). It asks
	 * for track 0 to play once service and playlist are both ready, and onServiceConnected or
	 * updateAdapter clears it after deciding.
	 */
	private boolean shouldAutoPlay;
	/**
	 * Track index asked for by the launching intent's AutoPlayTrack extra on a fresh start, or -1
	 * for none. When set it wins over shouldAutoPlay, and it is reset to -1 after one attempt so a
	 * later connection does not play it again.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The refresh menu item, kept only while needRefreshAction holds. It is null before the
	 * options menu exists, in which case startRefreshAnimation records the request in
	 * startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu replays
	 * it, and it is saved in the instance bundle so the spinner comes back after recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the track list is expanded by Radio157779_PlaylistManager rather than built directly
	 * from resources, taken from Playlist.isExpandable over the track type and file arrays. Only
	 * expandable playlists are saved in onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set for
	 * expandable playlists in onCreate and restored from the bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is on screen; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog and saved in the
	 * instance bundle, so a recreated activity can show the same details without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. Set before DIALOG_GET_TRACK_INFO is shown, cleared
	 * when the fetch ends or is cancelled, and saved as a parcelable so onCreate treats a restored
	 * value as track info in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch; cancelled from the progress dialog's cancel handler and from onDestroy,
	 * and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by isNewBadHtml: a live stream whose uri equals it skips the stream fetch and
	 * gets an empty info dialog at once. Volatile, so a write from one thread is seen by later
	 * reads on others; it is kept across recreation through the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view, applied by a posted scrollTo once the
	 * description is shown; showTrackInfo resets it to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameId, and it is later
	 * passed back to AppInfo.getAppName for share text.
	 */
	int appNameId = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static boolean sAllowPlayback = true;

	// Broadcast receiver for audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles the five service actions registered in onStart. Every action is dropped unless
		 * the service holds this activity's playlist, so broadcasts about another playlist never
		 * touch these views.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Make sure this playlist is the playlist playing in the audio
			// service
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// The state travels as an enum name; PlaybackState.valueOf throws if the extra is
			// missing or names no constant, so the sender must always include a valid one.
			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra(
						"com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);

				switch (state) {
				// Preparing counts as playing for the buttons, so pause shows while the track
				// opens, and the time restarts from 0:00 with any pause blink stopped.
				case Preparing:
					// Put clock back to 0:00, show prepare controls, update
					// track title
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// Stopped resets the clock and clears the title, but a title that already shows
				// the no_track text is left in place.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing restarts the one-second progressUpdater through syncPlaybackUi and swaps
				// play for pause.
				case Playing:
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Paused shows play and makes the elapsed time blink until another state stops it.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Update list on any track state change
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Any state change redraws all rows so they are rebound against the new service
				// state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position is passed to formatTime as sent, and a missing extra counts as 0.
				// Without a seek bar only the time text changes.
				if (seekBar != null) {
					int trackPosition = intent.getIntExtra(
							"com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(trackPosition);
					setCurrentTime(formatTime(trackPosition));
				} else {
					isTimeDisplayEnabled();
					int trackPosition = intent.getIntExtra(
							"com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setCurrentTime(formatTime(trackPosition));
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// An empty or missing text becomes no_track; while the service is stopped any
				// other text is blanked, matching the Stopped case.
				isNowPlayingTextEnabled();
				String trackTitle = intent
						.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					trackTitle = "";
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				// Service errors replace the title; an error broadcast without a message changes
				// nothing.
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager's results. Loaded and expanded lists both replace the
		 * playlist field after the current shuffle mode and the fixed repeat mode are copied onto
		 * them, so a reload keeps the shuffle choice and repeat always starts OFF.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Determine whether to reset audio or just new playlist
				boolean playlistWillChange = false;
				// playlistWillChange is true when the service has no playlist or holds one that
				// isSameAs the old playlist; with no service it stays false, which also guards the
				// audioService calls further down.
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist)) {
						playlistWillChange = true;
					}
				}

				// Grab a local copy of repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				// Both modes are read before the field is replaced, since getPlaylistMode reads
				// the old playlist. Example: old list SHUFFLE, loaded list SEQUENTIAL; the new
				// field ends up SHUFFLE with repeat OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio157779_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the screen as it is.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Reapply local copy of repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service receives the new list with its position carried over before the
					// adapter redraws and the list is written back to its file.
					syncServicePlaylist(playlist);

					updateAdapter();
					savePlaylist();

					if (playlistWillChange) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// After a load the controls are resynced, and a paused service holding this
					// list restarts the blink that onStop stopped.
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					syncPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheEnabled();
				}
			} else if ("com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no stored list can be loaded, it is rebuilt from resources through an
				// expand request.
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Determine whether to reset audio or just new playlist
				boolean playlistWillChange = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist)) {
						playlistWillChange = true;
					}
				}

				// Grab a local copy of repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newExpandedPlaylist = Radio157779_PlaylistManager.getCurrentPlaylist();
				if (newExpandedPlaylist != null) {
					// Same replacement as for a loaded list, but without saving here, because the
					// expand request already asked the manager to save after expanding.
					playlist = newExpandedPlaylist;

					// Reapply local copy of repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					if (playlistWillChange) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Status travels as a PlaylistStatus name; only ERROR_EXPANDING has a reaction,
				// ending the refresh spinner started by expandPlaylist.
				String statusCode = intent
						.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusCode);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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
			isCacheEnabled();
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and, while the audio
	 * service is bound, with the playback state, off the main thread. The activity field must be
	 * assigned before execute, and the Boolean result tells onPostExecute whether rows need a
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio157779 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemsChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// The network flag is read once per pass, so every item in one pass is judged
				// against the same connectivity.
				boolean dataOn = NetworkState.isConnected();
				// With the service bound, playback states are reconciled too; without it only the
				// downloaded flags are checked.
				if (activity.audioService != null) {
					boolean playlistsAreEqual = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());

					// When the service holds another playlist, AudioItem.empty() is used as the
					// current item, and the current-item branches below also require
					// playlistsAreEqual.
					AudioItem currentItem = playlistsAreEqual ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					itemsChanged = false;
					// isCancelled is checked before every item, so cancel(true) from onStop ends a
					// pass early; AsyncTask then calls onCancelled instead of onPostExecute.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem == null) {
							continue;
						}
						String listUri = listItem.uri;
						boolean isCurrentItem = listItem.isSameAs(currentItem);

						// Only items with a downloaded record are checked against disk and against
						// the queue.
						if (activity.audioCacheService.isDownloaded(listUri)) {
							CacheItem cacheItem = activity.audioCacheService
									.getCacheItem(listUri);
							if (cacheItem.cached) {
								// A downloaded file counts only while the file exists. Otherwise
								// the flag is dropped, so a deleted file is not offered as cached.
								if (!activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(listUri, false);
									itemsChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(listUri, true);
								} else {
									activity.audioCacheService.setItemStatus(listUri,
											CacheItem.CacheState.NONE);
								}
								itemsChanged = true;
							}

							// QUEUED items start downloading only while the network check above
							// saw a connection, and never for live streams or items that are not
							// downloadable. An item left PLAYING or STREAMING that is not the
							// service's current item is marked STOPPED.
							CacheItem.CacheState currentState = cacheItem.state;
							if (dataOn && currentState == CacheItem.CacheState.QUEUED) {
								if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
									activity.audioCacheService.download(listItem.uri);
								}
							} else if ((currentState == CacheItem.CacheState.PLAYING
									|| currentState == CacheItem.CacheState.STREAMING)
									&& (!playlistsAreEqual || !isCurrentItem)) {
								activity.audioCacheService.setItemStatus(listUri,
										CacheItem.CacheState.STOPPED);
								itemsChanged = true;
							}
						}

						// The current item's record mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; any other service state leaves it
						// untouched. This runs whether or not the item is downloaded.
						if (playlistsAreEqual && isCurrentItem) {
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
							activity.audioCacheService.setItemStatus(listUri, newState);
							itemsChanged = true;
						}
					}
				} else {
					// Without the service only flags are reconciled: a cached item whose file is
					// gone loses the flag, and a DOWNLOADED one gains it or is reset to NONE.
					int size = activity.playlist.size();
					itemsChanged = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem == null) {
							continue;
						}
						String listUri = listItem.uri;

						if (activity.audioCacheService.isDownloaded(listUri)) {
							CacheItem cacheItem = activity.audioCacheService
									.getCacheItem(listUri);
							if (cacheItem.cached) {
								if (activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(listUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(listUri, true);
								} else {
									activity.audioCacheService.setItemStatus(listUri,
											CacheItem.CacheState.NONE);
								}
							}
							itemsChanged = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService acs = activity.audioCacheService;
			}

			// False when no pass ran, for example with no playlist or no bound cache service.
			return itemsChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean itemsChanged = (Boolean) result;

			// A cancelled task, an unchanged cache or a missing list view skips the redraw.
			if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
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
	 * Builds the share line for a track: the title, then album, artist and year in parentheses,
	 * joined by commas and skipping empty parts, then the uri for remote items. Without a title
	 * the uri alone is used. Example: title Song, no album, artist Band, year 1999 gives Song
	 * (Band, 1999). The result always passes through the listening_to format, even when empty.
	 */
	private String buildTrackLabel(AudioItem itemToBuildFor) {
		String itemTitle = "";
		if (itemToBuildFor != null) {
			if ((itemToBuildFor.title != null)
					&& (itemToBuildFor.title.length() > 0)) {
				String itemAlbum = itemToBuildFor.album;
				String itemArtist = itemToBuildFor.artist;
				String itemYear = itemToBuildFor.year;
				boolean hasAlbum = ((itemAlbum != null) && (itemAlbum
						.length() > 0));
				boolean hasArtist = ((itemArtist != null) && (itemArtist
						.length() > 0));
				boolean hasYear = ((itemYear != null) && (itemYear.length() > 0));

				itemTitle = itemToBuildFor.title;
				if (hasAlbum || hasArtist || hasYear) {
					itemTitle += " (";
					if (hasAlbum) {
						itemTitle += itemAlbum;
						if (hasArtist) {
							itemTitle += ", " + itemArtist;
						}
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else {
						if (hasArtist) {
							itemTitle += itemArtist;
							if (hasYear) {
								itemTitle += ", " + itemYear;
							}
						} else if (hasYear) {
							itemTitle += itemYear;
						}
					}
					itemTitle += ")";
				}

				// Remote items also expose their uri, separated by one space from any label before
				// it.
				if (itemToBuildFor.isRemote()) {
					if (itemTitle.length() > 0) {
						itemTitle = itemTitle + " ";
					}
					itemTitle += itemToBuildFor.uri;
				}
			} else {
				String itemUri = itemToBuildFor.uri;
				if ((itemUri != null) && (itemUri.length() > 0)) {
					itemTitle = itemToBuildFor.uri;
				}
			}
		}
		itemTitle = getString(R.string.listening_to, itemTitle);
		return itemTitle;
	}

	/**
	 * Runs a sound operation (1 ringtone, 2 notification, 3 alarm) once external storage write
	 * permission is granted. The operation type doubles as the permission request code, so
	 * onRequestPermissionsResult can map the answer back, and the track index waits in
	 * pendingTrackIndex meanwhile.
	 */
	private void setRingtoneWithPermission(int operationType, int trackIndex) {
		this.pendingRequestType = operationType;
		this.pendingTrackIndex = trackIndex;

		// Check storage permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When the system says a rationale is due, the request is made only after the user
			// confirms the explanation dialog; declining or cancelling clears the pending
			// operation.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialogInterface,
									int buttonId) {
								switch (buttonId) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio157779.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialogInterface) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				// Without a rationale the system prompt appears directly; the answer comes back
				// through onRequestPermissionsResult and this method returns without acting.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						operationType);
			}
			return;
		}

		// Permission already held: the operation runs now. A type outside 1 to 3 runs nothing but
		// still clears the pending values below.
		switch (operationType) {
		case 1:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows an OK/Cancel dialog. Both buttons share clickListener, which must switch on the button
	 * id, while cancelListener handles the dialog being cancelled, for example with the back key.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Hands the track to SetRingtoneService, after checking external storage, the playlist, the
	 * index, that the track is not a live stream, and telephony for ringtones. Each failure shows
	 * its own toast and returns. ringtoneType must be a RingtoneManager type, or
	 * getRingtoneTypeName throws.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checks run in the order storage, playlist, index, live stream, telephony, so only the
		// first failure is reported.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				// An index the playlist rejects leaves track null and ends in the
				// could-not-get-item toast.
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs a phone radio. Notification and alarm sounds are
					// allowed on devices without telephony.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// The write itself is left to SetRingtoneService, given the item, the playlist
					// folder and the type.
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra(
							"com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", track);
					ringtoneIntent.putExtra(
							"com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					ringtoneIntent.putExtra(
							"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the fully mounted state counts; a read-only mount makes setRingtone refuse.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Sound operation and track index waiting on a permission answer, -1 when none. They live only
	 * in memory and are cleared after every answer or refusal.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Request codes 1 to 3 are the operation types passed from setRingtoneWithPermission; a
	 * granted first result runs the matching setRingtone with the saved index, anything else runs
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// Pending values are cleared after any request code, including ones passed to super.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the permission now holds, the saved operation restarts through setRingtoneWithPermission,
	 * which may still ask for storage permission; otherwise the pending values are dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					setRingtoneWithPermission(pendingRequestType,
							pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * One checker shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker sParentLookup = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return sParentLookup.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio157779_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * One Toast reused for mode messages, so each new message replaces the text of the same toast
	 * object.
	 */
	private Toast toast = null;

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * toolbarColor is the latest swatch background; primaryColor and secondaryColor keep their
	 * defaults until applyToolbarColor runs.
	 */
	private int toolbarColor;
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Tints the play, pause and stop icons and colours the title and time text with primaryColor.
	 * An argument of -1 takes the primary colour from the toolbar_theme attribute; if that
	 * attribute is absent, primaryColor keeps its previous value. secondaryColor is derived from
	 * the theme and primaryColor.
	 */
	private void applyToolbarColor(int defBg) {
		if (defBg == -1) {
			int pcRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (pcRes != 0) {
				defBg = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, pcRes));
				primaryColor = defBg;
			}
		} else {
			primaryColor = defBg;
		}

		secondaryColor = primaryColor;
		int scRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (scRes != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, scRes), primaryColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView
					.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_title);
		if (trackTextView != null) {
			trackTextView.setTextColor(primaryColor);
		}

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView
					.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged; the swatch text colour goes to
	 * applyToolbarColor, where -1 again means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchPrimaryTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(swatchPrimaryTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
	 * treated as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Switches for context menu entries. The three sound entries start off and are not turned on
	 * in this class, so onCreateItemContextMenu adds only info, share and cache entries.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Builds a row's context menu. Each entry's group id is the operation code
	 * onContextItemSelected switches on, and its item id is the track index, so the handler can
	 * find the track again: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 19 delete from
	 * cache, 12 download.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(itemIndex) == false) {
			return;
		}

		AudioItem itemToMenuBuild = playlist.getItem(itemIndex);
		// A null item still gets a menu, with a generic title and no info entry.
		if (itemToMenuBuild == null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		} else {
			menu.setHeaderTitle(itemToMenuBuild.title);

			menu.add(6, itemIndex, Menu.NONE,
					R.string.audio_context_menu_track_info);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, itemIndex, Menu.NONE,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(2, itemIndex, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(3, itemIndex, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
		}

		// The offline cache's items for a file that can be downloaded
		if (itemToMenuBuild != null && itemToMenuBuild.isDownloadable() && !itemToMenuBuild.type.isLiveStream()) {
			if (audioCacheService != null && audioCacheService.isCached(itemToMenuBuild.uri)) {
				menu.add(19, itemIndex, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
			} else {
				menu.add(12, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Row taps play the tapped track; negative indices are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio157779");
	}

	/**
	 * Item id carries the track index and group id the operation, as set by
	 * onCreateItemContextMenu; an id of -1 belongs to a menu not built here and goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == -1) { // Context menu for app
			return super.onContextItemSelected(item);
		}

		AudioItem trackItemToProcess;
		int menuGroup = item.getGroupId();

		switch (menuGroup) {
		// Sound operations first need WRITE_SETTINGS; without it the settings screen is offered
		// and the operation resumes from onActivityResult.
		case 1:
			if (ringtoneMenuEnabled == true) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;

		case 2:
			if (notificationMenuEnabled == true) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;

		case 3:
			if (alarmMenuEnabled == true) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;

		// Share text falls back to listening_to with the app name when the label comes out empty.
		case 4: {
			if (shareMenuEnabled == true) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(itemId);
					if (listItem != null) {
						String shareText = buildTrackLabel(listItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppInfo.getAppName(this, this.appNameId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
		}
			break;

		// The chosen item is stored first because onPrepareDialog for the progress dialog reads
		// trackInfoItem to start the fetch.
		case 6:
			if (playlist != null) {
				trackItemToProcess = playlist.getItem(itemId);
				if (trackItemToProcess != null) {
					trackInfoItem = trackItemToProcess;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;

		// Download then play: builds a PendingIntent that plays the track on AudioService with
		// player type 3, the playlist id, the manager's action prefix, the title and a pending
		// playlist load intent, and gives it to the cache service as the action to run after the
		// download.
		case 11:
			if (playlist != null) {
				trackItemToProcess = playlist.getItem(itemId);
				if (trackItemToProcess != null && trackItemToProcess.isDownloadable()
						&& !trackItemToProcess.type.isLiveStream()) {
					// Each PendingIntent takes its own code from RequestCodes.next(), because the
					// system treats PendingIntents with equal intents and equal request codes as
					// one.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = trackItemToProcess.title;
					Intent playIntent = new Intent(
							"com.mivorio.dev278432.app473381.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
							itemId);
					playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
							3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra(
							"com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
							Radio157779_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE",
								trackTitle);
					}
					Intent loadIntent = Radio157779_PlaylistManager.createLoadIntent(this,
							"Radio157779_playlist.json");
					playIntent.putExtra(
							"com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this,
							requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes as a DOWNLOAD intent with the uri and autoplay extras.
						if (audioCacheService != null) {
							audioCacheService.startDownload(
									trackItemToProcess.uri,
									false, true, playPendingIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.mivorio.dev278432.app473381.extra.FROM_URI",
									trackItemToProcess.uri);
							cacheIntent.putExtra(
									"com.mivorio.dev278432.app473381.extra.AUTOPLAY",
									true);
							cacheIntent.putExtra(
									"com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio157779");
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Plain download: the same two routes, with autoplay off and no play intent.
		case 12:
			if (playlist != null) {
				trackItemToProcess = playlist.getItem(itemId);
				if (trackItemToProcess != null && trackItemToProcess.isDownloadable()
						&& !trackItemToProcess.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(trackItemToProcess.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra(
								"com.mivorio.dev278432.app473381.extra.FROM_URI",
								trackItemToProcess.uri);
						cacheIntent.putExtra(
								"com.mivorio.dev278432.app473381.extra.AUTOPLAY",
								false);
						startService(cacheIntent);
					}
				}
			}
			break;

		// Cancelling a download needs the bound cache service; there is no intent route.
		case 13:
			if (playlist != null && audioCacheService != null) {
				trackItemToProcess = playlist.getItem(itemId);
				if (trackItemToProcess != null) {
					audioCacheService.cancelDownload(trackItemToProcess.uri);
				}
			}
			break;

		// Both codes play the track just like a row tap.
		case 14:
		case 15: {
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio157779");
			break;
		}

		// Pause and stop act only when the item is the current track of the playlist the service
		// holds; the service's autoplay is switched off before the intent is sent.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		// Resets the stored progress of a track to 0. For the service's current track playback is
		// also stopped directly; for any other track only the cache record changes. Rows are
		// redrawn when anything changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean cacheChanged = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getUri(itemId), 0);
					}
					cacheChanged = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(
							playlist.getUri(itemId), 0);
					cacheChanged = true;
				}
				if (cacheChanged) {
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes from cache, directly on the bound service or through a DELETE intent.
		case 19:
			if (playlist != null) {
				trackItemToProcess = playlist.getItem(itemId);
				if (trackItemToProcess != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(trackItemToProcess.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra(
								"com.mivorio.dev278432.app473381.extra.FROM_URI",
								trackItemToProcess.uri);
						startService(cacheIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Returning true tells the framework the selection was consumed.
		return true;
	}

	/**
	 * Order matters: the broadcast manager, controls and list view are set up before the playlist
	 * is built or requested, since updateAdapter, called here for a resource playlist, needs the
	 * list view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio157779_activity_title);

		// The control bar is a ViewStub filled with radio_controls; setInflatedId(View.NO_ID)
		// leaves the inflated root with the id from its own layout, and a failed inflate hides the
		// stub.
		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.radio_controls);
			controlsViewStub.setInflatedId(View.NO_ID);

			View controlsView = controlsViewStub.inflate();
			if (controlsView == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once here; updatePlayPauseButtons repeats the lookup while they
		// are still null.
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

		// Link list control to adapter
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// True when track info is being shown or fetched after a restore
		boolean restoringTrackInfo = false;
		// restoringTrackInfo becomes true when the bundle says the dialog was showing or an info
		// item was being fetched, which makes loadPlaylist below, if reached, use a max age of 0.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			// The last title is restored and shown before the service connects.
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		boolean autoStart = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			// The requested track counts only on a fresh start, so a recreated activity does not
			// play it again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			autoStart = intent.getBooleanExtra("fromNotification", false);
		}

		// A launch from a notification never autoplays track 0.
		shouldAutoPlay = ((savedInstanceState == null) && !autoStart);

		// Create or expand playlist if needed
		if (Radio157779_PlaylistManager.isLoading(this)) {
			// If the manager is already busy, a fresh start only recomputes the flags, and the
			// spinner is requested while it expands; the list itself is left to the manager's
			// broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio157779_track_types,
						R.array.Radio157779_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if (Radio157779_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// Otherwise a non-expandable list is built at once from the resource arrays, with
			// repeat OFF and shuffle from getPlaylistMode, which gives SEQUENTIAL here because
			// neither a playlist nor a service is set yet.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio157779_track_types,
					R.array.Radio157779_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
						this);
				playlistExpander.name = "Radio157779/radio_playlist_100";
				Playlist.PlaylistExpander resourceExpander = playlistExpander
						.fromResources(this, R.array.Radio157779_track_files,
								R.array.Radio157779_track_titles,
								R.array.Radio157779_track_descriptions,
								R.array.Radio157779_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateAdapter();
			} else {
				needRefreshAction = true;
				// One day is the maximum age of the stored playlist. The value 0 is
				// sent while track info is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
		}

		// Make sure hardware volume keys control music, even when player is
		// not active
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads content into contentAdLayout through AdManager; onDelayedAdLoad repeats this.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) (this
				.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		if (display != null) {
			// Rotation of the default display is kept in lastRotation.
			this.lastRotation = display.getRotation();
		}

		// Theme colours are applied at once; onToolbarSwatchReady may recolour later.
		applyToolbarColor(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is still saving or expanding it,
	 * cancels the cache pass, unbinds both services, unregisters the three receivers and stops the
	 * progress and blink callbacks.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if ((playlistExpandable)
				&& (Radio157779_PlaylistManager.isSavingOrExpanding(this) == false)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			// bindRequested is cleared here only when bound, so the next onStart binds again.
			this.bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Views are dropped so the next use looks them up again; syncPlaybackUi refreshes the
		// title only while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		stopRefreshAnimation();
	}

	// Audio service
	private AudioService audioService;
	private boolean audioServiceBound = false;

	/**
	 * On connection the two playlists are reconciled: if the service holds one that isSameAs this
	 * playlist, its copy replaces the field and the adapter's list, keeping the service's
	 * position; if it holds none or an empty one, this playlist is handed over. A different
	 * non-empty playlist is left in place here. Service autoplay is set from isCacheEnabled(),
	 * which returns false.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			isTimeDisplayEnabled();
			syncPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist playlistCopy = audioService.getPlaylist();
				if (playlistCopy != null && playlistCopy.size() != 0) {
					// If the service holds the same playlist, use its copy
					if (playlist.isSameAs(playlistCopy)) {
						playlist = playlistCopy;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();

						// Force refresh so we redisplay
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistCopy);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();

				// A requested track wins over the default play from track 0. Both flags are
				// cleared so nothing plays twice. As in updateAdapter, playback starts only when
				// the service is stopped, or paused on a different playlist.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoPlay = false;
					return;
				}
				if (shouldAutoPlay) {
					if (mayPlay) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		// Only the flag drops; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * Stops onStart from binding a second time while a bind from onStart or playTrack is still
	 * pending.
	 */
	private boolean bindRequested = false;
	/**
	 * On connection the cache service is pointed at audio_cache.dat and given
	 * Radio157779_cache.dat through requestLoadAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoadAndDelete("Radio157779_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
			isCacheEnabled();
		}
	};

	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioHolder cacheListener;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;

	// UI elements
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton stopButton;
	private TextView trackTitleView;
	protected String statusText;

	// Button control
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Playlist playlist;

	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread where views may be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run flips the elapsed time between VISIBLE and INVISIBLE; startBlinking and
	 * stopBlinking drive it through BlinkController.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Toggle the current time display
			if (currentTimeView != null) {
				int visible = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visible);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Stopping forces the time visible so a blink never leaves it hidden; nothing happens before
	 * the time view has been found.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Fixed switches for this screen: seek bar off, time display and now-playing text on, cache
	 * off. Each only returns its constant.
	 */
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Repeat mode given to every playlist that arrives from the manager.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * True only with a bound cache service and a non-empty name whose path from getFilePath
	 * exists; also called from the cache task's background thread.
	 */
	private boolean cachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	// Hands a newly loaded playlist to the audio service, keeping its position
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list; when the service has no playlist yet,
		// the new list is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.prepare();
				// When the service list neither matches this playlist nor isSameAs the new one,
				// the method returns without touching the service. Otherwise the service list's
				// current index is kept if the item there is the service's current item; if not,
				// the new list is searched by item and then by uri. Example: index -1 and current
				// item uri u found at 7 in the new list gives 7.
				if (!existingPlaylist.matches(playlist)) {
					if (!existingPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int playlistPosition = existingPlaylist.getCurrentIndex();
					if (playlistPosition == -1
							|| !AudioItem.areSame(existingPlaylist.getItem(playlistPosition),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playlistPosition = newPlaylist.indexOf(currentItem);
							if (playlistPosition == -1) {
								playlistPosition = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							playlistPosition = -1;
						}
					}
					// A position the new list rejects, such as -1, leaves its own current index
					// unchanged.
					if (newPlaylist.isValidIndex(playlistPosition)) {
						newPlaylist.setCurrentIndex(playlistPosition);
					}
				}
				// Also reached when the service list matches this playlist, in which case only the
				// playback state is copied before the handover.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the repeat mode to the service and this playlist, stores it under REPEAT_MODE with a
	 * synchronous commit, and shows repeatText when not empty; menu callers pass null to skip the
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if ((repeatText != null) && (repeatText.length() > 0)) {
			showToast(repeatText);
		}
	}

	/**
	 * Same as setRepeatMode for shuffle, except the service's playlist object is changed directly
	 * and the mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String shuffleText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist existingPlaylist = null;
		if (audioService != null) {
			existingPlaylist = audioService.getPlaylist();
		}
		if (existingPlaylist != null) {
			existingPlaylist.shuffleMode = shuffleMode;
		}

		// Save playlist mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}

		if ((shuffleText != null) && (shuffleText.length() > 0)) {
			showToast(shuffleText);
		}
	}

	/**
	 * Refreshes the position and reposts itself after one second only while the service is
	 * playing, so it stops by itself on pause or stop; syncPlaybackUi starts it again and onStop
	 * removes it from both views. A position of -1 shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int trackPosition = audioService.getPosition();
					if (trackPosition == -1) {
						seekBar.setProgress(trackPosition);
						setCurrentTime("0:00");
					} else {
						seekBar.setProgress(trackPosition);
						setCurrentTime(formatTime(trackPosition));
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					isTimeDisplayEnabled();
					int trackPosition = audioService.getPosition();
					if (trackPosition == -1) {
						setCurrentTime("0:00");
					} else {
						setCurrentTime(formatTime(trackPosition));
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Shuffle mode comes from this playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private static String getEventName() {
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Dispatches control bar buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts at its current index, or
					// 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int playlistPosition = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
							playlistPosition);
					playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio157779");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it holds this playlist;
				// otherwise they move this playlist's own index and redraw, or report that no
				// playlist exists.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes; any mode other than SEQUENTIAL becomes
				// SEQUENTIAL.
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {

					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with no playlist
				// treated as OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
			}
		}
	}

	/**
	 * Mode preferences live in a named file; scroll state uses getPreferences, which is private to
	 * this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Scrolls to the stored first row, or row 0 when none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus this playlist's playback state and current index
	 * when a playlist exists.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {

			int position = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, and it is stored as 0 so restore scrolls
			// to the top.
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					// With a playlist, also save its playback state
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on first use with this activity
	 * passed for the first three arguments, restores the scroll position, then decides autoplay.
	 * Play starts only when the service is stopped, or paused on a different playlist. Without a
	 * service nothing is decided here and onServiceConnected decides later.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio157779));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsAreEqual = playlist
						.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistsAreEqual)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no requested track and no autoplay pending, shouldAutoPlay is already
				// false, so returning early loses nothing.
				if (!shouldAutoPlay) {
					return;
				}
				boolean playlistsAreEqual = playlist
						.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistsAreEqual)) {
					playTrack(0);
				}
			}
			shouldAutoPlay = false;
		}
	}

	/**
	 * Resyncs title, time and buttons only while the service holds this playlist; a service on
	 * another list leaves the views unchanged.
	 */
	private void syncPlaybackUi() {
		// If audio is playing this playlist, update the views
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int trackPosition = audioService.getPosition();
					String currentTime = "0:00";
					if (trackPosition != -1) {
						currentTime = TimeFormatter.format(trackPosition);
					}
					setCurrentTime(currentTime);
					if ((audioService.isPlaying())
							&& (currentTimeView != null)) {
						// Removing before posting keeps at most one pending progressUpdater on
						// this view.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setCurrentTime("0:00");
				}

				// Update play or pause button depending on play state
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Pause shows only when playing and the service holds this playlist; in every other case play
	 * shows. Buttons are looked up lazily in case onCreate did not find them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playerAction = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerAction) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerAction) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		return getString(id);
	}

	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title still reaches the bundle.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Plays a track of this playlist: sets its current index, reads the item through the list's
	 * adapter, hands the playlist to the service and sends PLAY with the index. A null item or no
	 * service sends nothing, although the index has already moved. recyclerView must already
	 * exist.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(trackIndex);
		}

		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent startIntent = new Intent(audioService
						.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
						trackIndex);
				startService(startIntent);
				// The title view is dropped so syncPlaybackUi reloads the new title; when the
				// service is not bound yet, the PLAY intent itself is used to bind.
				trackTitleView = null;

				if (!audioServiceBound) {
					this.bindRequested = true;
					bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whatever its playback state.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist
				.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Asks the manager to load the saved file if it is not older than maxAgeMilliseconds; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.action.LOAD", null, this,
				Radio157779_PlaylistManager.class);
		loadIntent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
				"Radio157779_playlist.json");
		loadIntent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Shows share as an action when room allows, and keeps refresh only while needRefreshAction
	 * holds, replaying a spinner requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem sharedMenuItem = menu.findItem(R.id.share);
			if (sharedMenuItem != null) {
				sharedMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (sharedMenuItem != null) {
					sharedMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					sharedMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				startRefreshAnimation();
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

	/**
	 * Shuffle items do not set processed, so super also receives them after the mode changes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		int itemId = item.getItemId();
		// This item only reports that there is no current track.
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();

			processed = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}

			processed = true;
		} else if (itemId == R.id.refresh) {
			// Refresh stores the scroll position first, so updateAdapter can restore it once the
			// expanded list arrives.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio157779");

			processed = true;
		} else if (itemId == R.id.share) {
			String shareText = "";
			// Share prefers the service's track: its now-playing text unless that is no_track,
			// plus the uri for remote items. Without a service track the playlist's current item
			// label is used, and an empty result falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0)
						&& (!trackTitle.equals(
						getString(R.string.no_track)))) {
					shareText = getString(R.string.listening_to,
							trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isRemote())) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildTrackLabel(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppInfo.getAppName(this,
								this.appNameId));
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sharingIntent);

			processed = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
		}
		return (processed || super.onOptionsItemSelected(item));
	}

	/**
	 * Cancels a running info fetch and drops the info item and the service reference before super
	 * runs.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Keys match the ones onCreate reads. The dialog scroll is saved only while the dialog shows
	 * and its view exists; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (this.trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo) {
			// Save dialog scroll position
			if (this.trackInfoView != null) {
				View scrollView = this.trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					this.trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Ids for the managed dialogs: the info dialog and the progress dialog shown while details are
	 * fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Managed dialogs are created once per id and then reused, so per-show content is set in
	 * onPrepareDialog; removeDialog makes the next showDialog build a new progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO: {
			this.trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}

		case DIALOG_GET_TRACK_INFO: {
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog) dialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog stops the fetch; removeDialog runs
							// only when a task was running.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					});

			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. The info dialog gets its title, or track_has_no_title when empty,
	 * and each of artist, album, year, trackInfoShoutcast and description shows its heading, line
	 * and text only when non-empty. Example: an empty artist hides all three artist views.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (this.showingTrackInfo && (this.trackInfoView != null)) {
				TextView textView = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((this.trackInfoTitle != null)
							&& (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View heading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null)
						&& (this.trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null)
						&& (this.trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null)
						&& (this.trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null)
						&& (this.trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView
						.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null)
						&& (this.trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved offset is applied in a runnable posted to the scroll view
						// rather than at once.
						ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Starts the fetch for trackInfoItem. Live streams use StreamInfoTask unless the uri
		// equals lastBadHtml, which shows empty info at once; asset tracks open a file descriptor
		// from the playlist folder plus uri for AssetInfoTask; other tracks use RemoteInfoTask.
		case DIALOG_GET_TRACK_INFO: {
			if (trackInfoItem != null) {
				// Keep a local copy; the field is cleared once the task completes
				final AudioItem finalizedItem = trackInfoItem;
				if (finalizedItem.type.isLiveStream()) {
					if (isNewBadHtml(finalizedItem.uri)) {
						this.trackInfoItem = finalizedItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onResult(TrackInfo2 info) {
								Radio157779.this.showTrackInfo(finalizedItem, info);
							}
						};

						StreamInfoTask task = new StreamInfoTask(callback);
						this.trackInfoTask = task;

						task.execute(new String[] { finalizedItem.uri });
					} else {
						showTrackInfo(finalizedItem,
								TrackInfo2.empty());
					}
				} else {
					this.trackInfoItem = finalizedItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onResult(TrackInfo2 info) {
							Radio157779.this.showTrackInfo(finalizedItem, info);
						}
					};

					if (finalizedItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						this.trackInfoTask = task;
						try {

							String trackFilename = finalizedItem.uri;

							String folderName = playlist != null ? playlist.folder : null;
							// Asset path example: folder radio and uri a.mp3 give radio/a.mp3; a
							// null or empty folder leaves the uri as it is.
							if ((folderName != null) && (!"".equals(folderName))) {
								trackFilename = folderName + "/"
										+ trackFilename;
							}

							AssetFileDescriptor afd = getAssets().openFd(
									trackFilename);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										showTrackInfo(finalizedItem, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[] { finalizedItem.uri });
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed in a posted runnable.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String bad7Url) {
		return ((bad7Url != null) && (!bad7Url.equals(lastBadHtml)));
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Turns a fetch result into dialog fields on the main thread through the handler. The title
	 * gets two line breaks and the song title when the info has one. trackInfoShoutcast holds
	 * online or offline by info.status, then current and unique listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are blanked so their sections hide.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 info) {
		trackInfoTask = null;

		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String end = "";
					// Info that is null or the same reference as TrackInfo2.empty() counts as no
					// result and keeps only the item title.
					if ((info != null)
							&& (info != TrackInfo2.empty())) {
						String userBreak = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = trackItem.title + userBreak
									+ userBreak
									+ info.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}

						end = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ userBreak
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ userBreak
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ userBreak
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ userBreak
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
					}
					trackInfoShoutcast = end;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Remembers the operation and, after the user confirms, opens the system write-settings screen
	 * for this package; onActivityResult picks it up under request code 50.
	 */
	private void requestWriteSettingsPermission(int operationType,
			int trackIndex) {
		pendingRequestType = operationType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialogInterface, int buttonId) {
						switch (buttonId) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.mivorio.dev278432.app473381"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// 6.0 and newer require this permission, other versions are OK
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * The SAVE intent carries only the file name, so the list is handed over through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.action.SAVE", null, this,
				Radio157779_PlaylistManager.class);
		saveIntent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
				"Radio157779_playlist.json");

		Radio157779_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Hands the manager a playlist built from an expander with only name, modes and owner set,
	 * plus the resource array ids to fill it from, and asks it to save afterwards. The spinner
	 * starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio157779_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio157779/radio_playlist_100";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		Radio157779_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio157779_track_files);
		expandIntent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio157779_track_titles);
		expandIntent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio157779_track_descriptions);
		expandIntent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio157779_track_types);

		expandIntent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
				"Radio157779_playlist.json");
		expandIntent
				.putExtra(
						"com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);

		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Display rotation seen in onCreate, -1 before that.
	 */
	private int lastRotation = -1;

	/**
	 * On return to an expandable list AdManager is reset; an EXPANDED status triggers a new expand
	 * and a SAVED one a reload of the file if under a day old, while other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus playlistStatus = Radio157779_PlaylistManager
					.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Binds the audio service with START and player type 3 unless bound or a bind is pending,
	 * binds the cache service unless bound, registers each of the three receivers once, and
	 * resyncs the controls, which only acts if the service is already connected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev278432.app473381.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		syncPlaybackUi();
	}

	/**
	 * Scroll position is saved on every pause, and retainingInstance is reset.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		this.retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reloads content into contentAdLayout when the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Shows the spinner layout as the refresh item's action view, or records the request when the
	 * item does not exist yet.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_action_view);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the spinner and any pending request for one.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}

}
