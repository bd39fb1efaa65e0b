/*
 * Runs a radio-style playlist screen: it builds or loads a playlist from resource arrays, binds to
 * an audio playback service and an audio cache service, and mirrors playback state in the play
 * controls and list rows. The playlist travels through a separate manager service: loadPlaylist,
 * savePlaylist and expandPlaylist send intents and put the playlist in that manager's static slot,
 * and PlaylistManagerReceiver picks up the result broadcast, merges it with the service's playlist
 * and redraws. onStart binds both services and registers local receivers, and onStop undoes each
 * step in the same order, so most methods must tolerate a null audioService. Context menu actions
 * start playback or cache downloads, or set a track as a system sound after a permission flow that
 * parks its request in pendingRequestCode and pendingItemId. Track info uses two managed dialogs:
 * a progress dialog starts a background info task, and its result swaps in the info dialog through
 * showTrackInfo.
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

public class Radio123602 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

	private static boolean sFirstRun = true;

	/**
	 * Shared by every instance of this activity; here only isParentReachable queries it, always
	 * with the "material" argument.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/*
		Holds the request code for a pending permission request
		so that the request can be handled when permissions
		are received
	 */
	private int pendingRequestCode = -1;
    /**
     * Playlist position of the item waiting on a permission or settings screen, paired with
     * pendingRequestCode; -1 in either means no request is waiting, and onActivityResult resumes
     * only when both differ from -1.
     */
    private int pendingItemId = -1;


	/**
	 * Stored only when onToolbarSwatchReady receives a color other than -1; it is then painted
	 * onto the music_controls layout.
	 */
	private int toolbarColor;		//	background color of the music controls
	/**
	 * Stays -1 until onCreate resolves it; the share actions pass it to AppInfo.getAppName for the
	 * fallback text used when no track text is available.
	 */
	int appNameId = -1;

	/**
	 * Last text given to setTrackTitle, stored even when the title view is missing; the receiver
	 * compares it with the no_track string to decide whether to blank the title, and it survives
	 * recreation through the saved instance state.
	 */
	private String statusText;

	private View trackInfoView;

	// Info for track info dialog
	int trackInfoScrollY;
	/**
	 * Backing values for the track info dialog: showTrackInfo fills them, onPrepareDialog reads
	 * them, and onSaveInstanceState stores them so a recreated activity can show the same dialog
	 * again. showTrackInfo always empties artist, album and year, so those sections only appear
	 * when restored values are non-empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Cleared by the dialog's OK button and by cancelling it; while true, onSaveInstanceState also
	 * captures the dialog's scroll offset.
	 */
	boolean showingTrackInfo;			// true if showing dialog

	// The item that is getting track info
	AudioItem pendingTrack;
	/**
	 * The info task now running; showTrackInfo clears it, and cancelling the progress dialog or
	 * destroying the activity cancels it with interruption.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a live stream's uri by differsFromLastBadHtml; when they are equal the stream
	 * statistics fetch is skipped and the dialog shows without statistics. It is saved and
	 * restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * Builds the share text for one item as "title (album, artist, year)" using only the non-empty
	 * parts, then wraps it in the listening_to string. Example: title "Song", no album, artist
	 * "A", year "1999" gives "Song (A, 1999)". A null track, or one with neither title nor uri,
	 * still yields listening_to with an empty argument.
	 */
	private String describeItem(final AudioItem track) {
		String trackName = "";

		//	Get the track name and album of the track
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				// A part counts only when it is non-null and non-empty, so an empty album string
				// is treated the same as a missing one.
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parentheses are added only when at least one part exists, so a title-only
				// item reads "Song" and never "Song ()".
				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder sb = new StringBuilder();
					sb.append(title);
					sb.append(" (");
					if (hasAlbum) {
						sb.append(album);
						if (hasArtist) {
							sb.append(", ");
							sb.append(artist);
						}
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (hasArtist) {
						sb.append(artist);
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");
					title = sb.toString();
				}
				// Remote items also carry their address after a space so the recipient can reach
				// the stream; local items share only the title.
				if (track.isRemote())
					trackName = (title.length() > 0 ? title + " " : title) + track.uri;
				else
					trackName = title;
			}
			else {
				// Without a title the uri becomes the whole name; if the uri is empty as well, the
				// name stays empty.
				final String uri = track.uri;
				if (uri != null && uri.length() > 0)
					trackName = track.uri;
			}
		}

		String message;
		// The name is inserted into the listening_to format string, so the result is never just
		// the bare name.
		message = getString(R.string.listening_to, trackName);

		return message;
	}

	/*
		Set the current item as a ringtone, notification sound, or alarm
	 */
	private void handleSoundRequest(final int requestCode, final int itemId) {
		// Recorded first so the later permission callbacks can finish this request:
		// onRequestPermissionsResult reads pendingItemId, and the rationale dialog reuses
		// pendingRequestCode.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		//	Check for external storage permission
		boolean hasStoragePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		// Without storage permission nothing is set now; the method asks for it and returns, and
		// the sound is applied later in onRequestPermissionsResult if the user grants it.
		if (!hasStoragePermission) {
			//	Explain to the user why the permission is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog re-requests the permission only on the positive button;
				// negative, any other button, or dismissing it clears the pending pair so
				// onActivityResult cannot resume it later.
				showMessageDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The positive case asks again with the field pendingRequestCode
                                // rather than the parameter, so that field must still hold the
                                // code stored at the top of this method.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemId = -1;
                                        //	Cancel dialog
                                        break;
                                    default:
										//	Cancel the operation
										pendingRequestCode = -1;
										pendingItemId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //	Handle positive button
										ActivityCompat.requestPermissions(Radio123602.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
                                        break;
                                }
                            }
                        },
						new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
                            }
                        }
				);
			} else {
				//	No explanation needed, we can request the permission.
				//	Callback is onRequestPermissionsResult
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

			// Returning here leaves pendingRequestCode and pendingItemId set on purpose, because
			// the asynchronous permission result still needs them.
			return;
		}

		// Maps each request code to its RingtoneManager type; any other code falls through and
		// sets nothing.
		switch (requestCode) {
			case REQUEST_RINGTONE:
				setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION:
				setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM_TONE:
				setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
		}

		// The immediate path is finished, so the pair is reset to the "nothing waiting" value.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the age limit; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.action.LOAD", null, this, Radio123602_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123602_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * manager's static setter, which must run before startService for the service to see it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.action.SAVE", null, this, Radio123602_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123602_playlist.json");
		Radio123602_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}


	/*
		Shows the track info dialog for the track, including
		the stream statistics, if available.
	*/
	private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
		// Cleared first so that any later preparation of the progress dialog finds no pending
		// track and closes itself instead of starting another fetch.
		pendingTask = null;
		pendingTrack = null;

		// The info tasks call back through listeners; posting to the handler runs the dialog work
		// on the main thread, where the handler was created.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog both dismisses the progress dialog and drops the managed
					// instance, so the next showDialog builds a fresh one.
					Radio123602.this.removeDialog(DIALOG_GETTING_INFO);

					String shoutcastStats = "";
					// Statistics appear only for real info; a null result or the shared empty
					// instance (compared by reference) shows just the item title.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = track.title;
					}
					else {
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = track.title + nl + nl + info.getSongTitle();
						else
							trackInfoTitle = track.title;

						// Show status, current listeners, peak listeners, max listeners, and bitrate
						StringBuilder shoutcastStatsBuilder = new StringBuilder();
						// A non-zero status reads as online and zero as offline; the following
						// lines join one line each for listeners, peak, maximum and bitrate,
						// separated by the platform line separator.
						String statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastStatsBuilder.append(statusText).append(nl);

						String currentText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastStatsBuilder.append(currentText).append(nl);

						String peakText = getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastStatsBuilder.append(peakText).append(nl);

						String maxText = getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastStatsBuilder.append(maxText).append(nl);

						String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);
						shoutcastStatsBuilder.append(bitrateText);

						shoutcastStats = shoutcastStatsBuilder.toString();
					}
					trackInfoShoutcast = shoutcastStats;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showDialog triggers onPrepareDialog, which reads the fields assigned above,
					// so they must be set before this call.
					Radio123602.this.showDialog(DIALOG_TRACK_INFO);

					differsFromLastBadHtml(track.uri);
				}
			});
		}
	}

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; a back press
     * or outside touch goes to cancelListener instead.
     */
    private void showMessageDialog(
            final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

	/**
	 * One Toast is reused so a rapid series of messages replaces the text instead of queueing
	 * several toasts; null or empty messages are ignored.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * The connection to the AudioService. The reference to the service
	 * allows this activity to get updates directly from the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			// The binder is unwrapped through serviceRef, whose get() can return null, which is
			// why the checks below test audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();
			// A service paused on this playlist stops the time blink so the paused position stays
			// steady.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null)
					blinkController.stop();
			}

			// if the service has a different playlist, apply this activity's playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one adopts the activity's playlist with
				// autoplay off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service does not have a playlist, so use the activity's
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// When both hold the same playlist, the activity switches to the service's
					// instance so the current index and state are shared and the adapter draws
					// from that same object; different playlists are left untouched.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) Radio123602.this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// The activity may need to play a track, from the notification, for example. As in
				// refreshPlaylistView, it never interrupts a pause on this playlist.
				boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist();
				// A specific track from the launching intent wins over the generic "play first
				// track" flag; both are cleared after one use so a later reconnect does not play
				// again.
				if (autoPlayTrack >= 0) {
					if (mayPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (mayPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Switches the cache service to the shared cache file and asks it to fold in and
			// remove this activity's own cache file.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoadAndDelete("Radio123602_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// Dropping the loader along with the flag keeps a stale object from outliving the
			// connection.
			trackInfoLoader = null;
		}
	};

	/**
	 * Null until the connection delivers the service and again after onDestroy, so callers check
	 * it before use.
	 */
	private AudioService audioService;
	private boolean cacheBound;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private AudioCacheService audioCacheService;
	/**
	 * Refreshed from preferences in onStart; the intents built in this class send the constant 3
	 * as the player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private Toast toast = null;
	/**
	 * Translucent white until applyThemeColor replaces it with a theme or swatch color.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested and cleared in onStop, so onStart does not issue a second bind
	 * while one is still connecting.
	 */
	private boolean bindPending = false;

	private TrackInfoLoader trackInfoLoader;

	/**
	 * A CacheSyncTask walks the playlist in the background and reconciles the cache service's
	 * records with the files on disk and with the player's state; it returns whether anything
	 * changed, and onPostExecute then redraws the list. onStop cancels it.
	 */
	private CacheSyncTask cacheTask;


	// Synchronizes the cache states of the playlist's items
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground reads the playlist and both
		 * services through this reference.
		 */
		Radio123602 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			Playlist playlist = activity.playlist;
			boolean updated = false;

			//	Synchronize the current playlist
			if (playlist != null && activity.audioCacheService != null) {
				// Queued downloads are started only while the device is online; the other fixes
				// below run regardless.
				boolean dataAllowed = NetworkState.isOnline();

				if (activity.audioService != null) {
					// If the audio service is playing this playlist, its current item must not be deleted
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Computed once before the loop, so every item is compared with the same
					// protected item.
					AudioItem trackThatCanNotBeDeleted = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// Stops early once the task is cancelled, leaving the remaining items for a
					// later pass.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							boolean isCurrentTrackMatch = item.isSameAs(trackThatCanNotBeDeleted);

							// Only items the cache service already knows about are reconciled;
							// others keep no cache record.
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned item stays pinned only while its cache file exists.
								// Otherwise the pin is dropped.
								if (cacheItem.cached) {
									// A pinned item whose file has disappeared loses its pin and
									// the pass counts as a change.
									if (!activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download that is not yet pinned is pinned when
									// its file exists and reset to NONE when it does not; either
									// way the row must be redrawn.
									if (activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only if they can be downloaded
								// and are not live streams.
								if (dataAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentTrackMatch)) {
									// A PLAYING or STREAMING mark on any item other than the
									// service's current one is stale and becomes STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// Sync the playing state
							if (isPlaylistPlaying && isCurrentTrackMatch) {
								// The protected item mirrors the service: STREAMING or PLAYING
								// while playing, PAUSED while paused, and no change in any other
								// state.
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying()) {
									status = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else {
									// Neither playing nor paused means there is nothing to mirror,
									// so the loop moves to the next item without writing a status.
									if (!activity.audioService.isPaused())
										continue;
									status = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, status);
								updated = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file-presence checks apply, matching
					// the pin rules of the branch above.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (activity.isCacheFilePresent(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return updated;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean updated = (Boolean)result;
			// A cancelled task skips the redraw, since the activity may already be stopping.
			if (!isCancelled()) {
				if (updated) {
					//	Redraw the RecyclerView.
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Observer for the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * All broadcasts are dropped unless the service is playing this activity's playlist, so
		 * another screen's playback never changes these controls.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			//	Ignore intent if this isn't the active playlist
			if (!isPlayingPlaylist())
				return;

			// A state change resets or updates the controls for that state and then redraws every
			// row.
			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
				// valueOf requires the extra to name a PlaybackState constant; a missing or
				// unknown value throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Stopped: the seek bar and time go back to zero, the play button returns, the
					// time starts blinking, and the title is blanked unless it already shows the
					// no_track text.
					case Stopped:
						// Reset the SeekBar
						if (seekBar == null) {
							seekBar = (SeekBar) Radio123602.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayButtons(false);

						if (blinkController != null && currentTimeView != null) {
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						//After the track has stopped
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					// Paused shows the play button and stops the blink so the paused time stays
					// visible.
					case Paused:
						updatePlayButtons(false);

						if (blinkController != null)
							blinkController.stop();

						break;

					// Playing refreshes the title and time, shows the pause button, and starts the
					// time blink.
					case Playing:
						updateNowPlaying();

						updatePlayButtons(true);

						if (blinkController != null && currentTimeView != null) {
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					// Preparing shows the service's now-playing text and the pause button before
					// audio starts, so the user can stop a slow connection.
					case Preparing:
						if (audioService != null) {
							String nowPlaying = audioService.getNowPlayingText();
							setTrackTitle(nowPlaying);
						}

						updatePlayButtons(true);

						if (blinkController != null && currentTimeView != null) {
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Reset the SeekBar
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;
				}

				//	Redraw the RecyclerView.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 and is shown on the seek bar when present and
				// always as formatted time.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))  {
				String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track message; a non-empty text that arrives while
				// the service is stopped and the title shows something else is replaced with an
				// empty title.
				if (text == null || text.length() == 0) {
					// consider this a no track message
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Ignore the message a this point
					text = "";
				}
				setTrackTitle(text);

			} else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * The runnable called after each delay to update the seek bar
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms only while the service reports playing, posting on the
		// seek bar when it exists and on the time view otherwise; onStop removes it from both
		// views. A position of -1 means no position and is shown as "0:00".
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Each run flips the time view between visible and invisible using titleVisible, so
	 * consecutive calls make the time blink; start and stop are called from the state handlers.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	private TextView trackTitleView;
	private SeekBar seekBar;

	private TextView currentTimeView;
	private boolean titleVisible = false;


	/**
	 * The view is looked up on first use and cached; onStop leaves this cache alone while it
	 * clears the title and seek bar views.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Created when the activity object is constructed, on the main thread, so every runnable
	 * posted to it runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Receiver for the {@link SetRingtoneService} responses that reports when tasks are finished
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
			if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
			}
        }
    }

	/**
	 * Receiver for the {@link Radio123602_PlaylistManager} responses
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Every branch here runs after a request sent by loadPlaylist, savePlaylist or
		 * expandPlaylist; the playlist itself arrives through the manager's static slot, not in
		 * the intent.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service holds no
				// playlist or the same one as the old activity playlist. With no service it is
				// false, which also keeps the later service calls from running on null.
				boolean playerMatches = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playerMatches = false;
				}

				// Each load resets repeat to OFF, while shuffle keeps the value getShuffleMode
				// reads, which still comes from the old playlist at this point.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				//	Set the current playlist
				Playlist currentPlaylist = Radio123602_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merge, redraw and then save, so the saved file holds the current index and
					// state copied from the service.
					mergeWithServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					// Apply the current playlist to the service
					if (playerMatches) {
						// Only a service that was playing this playlist (or none) receives the new
						// object; a service on a different playlist keeps its own.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null)
							blinkController.stop();
					}
				}
			}
            else if ("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays; that
                // request ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
			else if ("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as PLAYLIST_LOADED, without the save call, since the expand
				// request asked the manager to save after expanding.
				boolean playerMatches = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playerMatches = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				//	Set the current playlist
				Playlist currentPlaylist = Radio123602_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshPlaylistView();

					// Apply the current playlist to the service
					if (playerMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh spinner stops even when no playlist arrived, because expansion has
				// ended either way.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on an unknown status; only ERROR_EXPANDING needs action,
					// which is stopping the spinner, and all other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/*
		Applies the service's playlist state (current track and playback state)
		to the given playlist and hands that playlist to the service
	 */
	private void mergeWithServicePlaylist(final Playlist newPlaylist) {
		// Copies the service's current index and playback state into newPlaylist and then gives
		// newPlaylist to the service. Both callers assign the field playlist to newPlaylist first,
		// so the match check below compares the service playlist with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service playlist that neither matches nor is the same as the new list returns
				// early, and the service keeps its own playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// The service's index is trusted only while its item is still the service's
					// current item; otherwise the current item is searched in the new list, first
					// as an item and then by uri. Example: the service sits at index 4, but its
					// current item's uri is found at index 2 of the new list, so the new list gets
					// index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					// An index of -1 or one outside the new list leaves the new list's own current
					// index untouched.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied whenever a service playlist exists, even when the
				// index was not changed.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service has no playlist or the two match; the service then plays
			// the new object directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// True if the file of the given cache name exists
	private boolean isCacheFilePresent(final String cacheName) {
		// False for a missing cache service or an empty name; otherwise the file at the path given
		// by the service is checked on disk.
		return audioCacheService != null && cacheName != null && cacheName.length() > 0
				&& new File(audioCacheService.getFilePath(cacheName)).exists();
	}

	/**
	 * Show the currently playing item while the player is running.
	 */
	private void updateNowPlaying() {
		// Only runs while the service plays this playlist, so another screen's playback never
		// changes these controls.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is set only when the cached view is null, which happens after onStop
				// or playTrack clear it; setTrackTitle then looks the view up again.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}

				// Any scheduled update is removed first so that repeated calls never leave two
				// progress loops on the same view.
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void updatePlayButtons(final boolean playing) {
		// The pause button shows only while playing this activity's playlist; in every other case
		// the play button shows.
		boolean isCurrentPlaylist = (playing && isPlayingPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility((isCurrentPlaylist ? View.GONE : View.VISIBLE));

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility((isCurrentPlaylist ? View.VISIBLE : View.GONE));
	}

	/*
		returns true if the new html is different than lastBadHtml
	 */
	private boolean differsFromLastBadHtml(final String newHtml) {
		// A null uri returns false, which makes a stream without an address skip the statistics
		// fetch.
		return (newHtml != null && !newHtml.equals(lastBadHtml));
	}




	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Recorded in onCreate from the default display; -1 means no rotation was read.
	 */
	private int lastRotation = -1;

	/*
		Applies the accent color to the play controls; -1 takes it from the toolbar theme
	 */
	private void applyThemeColor(int color) {
		// -1 means "take the primary color of the toolbar theme"; if that theme is missing, the
		// previous accentColor stays.
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				accentColor = color;
			}
		}
		else
			accentColor = color;

		// secondaryColor starts as the accent and is refined from the toolbar theme when one
		// exists; only accentColor is applied to the views below.
		secondaryColor = accentColor;

		// SRC_IN below keeps each icon's shape from its alpha and replaces its color with the
		// accent color.
		int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resourceId), accentColor);
		}


		//	Set the play button's color
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		//	Set the pause button's color
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		//	Set the track title color
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(accentColor);

		//	Set the current time color
		title = (TextView) findViewById(R.id.time_current);
		if (title != null)
			title.setTextColor(accentColor);

		//	Set the stop button's color
		image = (ImageView) findViewById(R.id.stop);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
		// -1 means no toolbar color was found, so the controls keep their background; the accent
		// value still goes through, with -1 there meaning the theme fallback.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColor(accentColor);
	}

	/**
	 * Checks are made in order: storage mounted, playlist present, valid index, not a live stream,
	 * and phone support for ringtones; only after all of them is the item sent to
	 * SetRingtoneService, whose replies reach SetRingtoneReceiver.
	 */
	private void setItemAsSound(final int itemId, final int type) {
		//	Is the external storage mounted?
		if (!isExternalStorageMounted()) {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, msg,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;

			// An index outside the playlist leaves item null, which leads to the "could not get
			// selected item" toast.
			if (playlist.isValidIndex(itemId)) {
				item = playlist.getItem(itemId);
			}

			if (item != null) {
				// A live stream has no file to copy, so it cannot become a sound.
				if (item.type.isLiveStream()) {
					String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					return;
				}

				// Only ringtones need telephony; notification and alarm sounds are allowed on
				// devices with no phone.
				if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				//	Use the service to save the item as a sound
				Intent intent = new Intent(this, SetRingtoneService.class);
				// The item, its playlist folder and the RingtoneManager type are the whole
				// request; the service does the copying.
				intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);

				startService(intent);
			}
			else {
				//	For some reason, the item could not be found
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// Show a title above the play controls
	private void setTrackTitle(final String trackTitle) {
		// statusText is updated even when the title view is missing, so onSaveInstanceState can
		// restore the text later.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) Radio123602.this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Makes position the playlist's current index, then asks the service to play it by index; with
	 * no service only the index changes.
	 */
	private void playTrack(final int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		//	Ask the adapter for the item at that position
		PlaylistAdapter adapter = (PlaylistAdapter) Radio123602.this.recyclerView.getAdapter();
		AudioItem clickedItem = null;
		if (adapter != null)
			clickedItem = (AudioItem) adapter.getItem(position);
		// The adapter, not the playlist, supplies the item, so a position the adapter does not
		// know leaves playback unchanged.
		if (clickedItem != null) {

			// Set the service's playlist and start playback
			if (audioService != null) {
				// The service is given this playlist before the play intent, so the index in the
				// intent refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached title view makes updateNowPlaying look it up again and write
				// the new now-playing text.
				trackTitleView = null;

				//	If the service is not yet bound, make a connection and it will
				//	run the update
				if (!serviceBound) {
					// Binding with the same play intent lets onServiceConnected run the update
					// once the connection exists.
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					//	The activity is already bound to the service, go ahead and get updates
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Returns the localized name for a RingtoneManager type; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		int actionResId;
		//	Create text to describe the action
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				actionResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				actionResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				actionResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(actionResId);
	}

	private static String getEventName() {
		// Gives "radio_event", the lower-cased category followed by "_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * True when the resource arrays need the manager to expand them; it controls saving in onStop
	 * and reloading in onRestart and is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from the notification; onServiceConnected or
	 * refreshPlaylistView uses it once to play the first track.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Builds an empty playlist holding only name, source, modes and owner, places it in the
	 * manager's static slot, and sends the ids of the resource arrays so the service fills it; the
	 * answer is PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		//	Use the service to expand the playlist
		Intent intent = new Intent(
				"com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio123602_PlaylistManager.class);

		// The shuffle mode is carried over from the current playlist or service, while repeat
		// always starts OFF.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.name = "Radio123602/" + "radio_playlist_13";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();

		// Set the playlist here also
		Radio123602_PlaylistManager.setCurrentPlaylist(playlist);

		// The four arrays are read by index together, so they are expected to list the tracks in
		// the same order.
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio123602_track_files);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio123602_track_titles);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio123602_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio123602_track_types);

		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123602_playlist.json");

		// Asks the manager to save once expansion finishes, which is why the PLAYLIST_EXPANDED
		// branch does not save again.
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, so existing row views are
	 * reused.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		// The adapter receives this activity as click listener and as context-menu listener,
		// together with the radio row layout.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio123602));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// The scroll position must be restored after loading a list.
		restoreScrollPosition();

		// Pending autoplay needs both a playlist and a service; until the service connects,
		// onServiceConnected handles it instead.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else {
				// With neither a track index nor the pending flag there is nothing to play and the
				// method ends.
				if (!autoPlayPending)
					return;
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A private preferences file shared by the repeat and shuffle settings.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Takes the mode from the activity playlist first, then the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}





	/**
	 * Restore the scroll position
	 */
	private void restoreScrollPosition() {
		// Reads the index saved by saveScrollPosition from this activity's private preferences;
		// with no saved value it scrolls to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}


	/**
	 * Save the current list index, which determines the scroll position
	 */
	private void saveScrollPosition() {
		// Saves nothing until the layout manager exists, which onCreate creates.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is completely visible, for example on an empty list, index 0 is saved.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// The playback state name and current index are saved alongside the scroll
					// index when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// continues pausing.
					editor.commit();
				}
			}
		}
	}


	/**
	 * Created in onCreate and used for scroll save and restore.
	 */
	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * The currently displayed playlist.
	 */
	private Playlist playlist;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means
	 * none, and it is reset after one use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Menu items
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when the refresh animation should start once the menu item is available
	 */
	private boolean refreshAnimating;

	/**
	 * True when the <code>Refresh</code> menu item is being shown
	 */
	private boolean needRefresh;

	/*
		Context menu groups
	 */
	private static final int MENU_RINGTONE = 1;
	/**
	 * Context items use the group id to name the action and the item id to carry the playlist
	 * position; onContextItemSelected reads them back the same way.
	 */
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_VIEW_INFO = 6;
	private static final int MENU_FORCE_DOWNLOAD = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_ALTERNATE = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_CLEAR_QUEUE = 18;
	private static final int MENU_DELETE_FROM_CACHE = 19;

	/*
		Callback methods for the PlaylistAdapter listeners
	 */
	@Override
	public void onItemClick(final int id) {
		// Negative ids are ignored before playing.
		if (id < 0)
			return;

		playTrack(id);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio123602");
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int id) {
		// An invalid position builds no menu entries at all; a null item at a valid position still
		// gets a default header and the sound and share entries.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_VIEW_INFO, id, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			/*
				Show the menu item for setting a ringtone if the option is enabled
				and if the phone is available
			 */
			if (ringtoneAllowed && isPhoneAvailable())
				menu.add(MENU_RINGTONE, id, Menu.NONE, R.string.audio_context_menu_ringtone);

			//	Show the menu item for setting a notification if the option is enabled
			if (notificationAllowed)
				menu.add(MENU_NOTIFICATION_SOUND, id, Menu.NONE, R.string.audio_context_menu_notification_sound);

			//	Show the menu item for setting an alarm sound if the option is enabled
			if (alarmAllowed)
				menu.add(MENU_ALARM_SOUND, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			//	Show the menu item for sharing
			if (shareAllowed)
				menu.add(MENU_SHARE, id, Menu.NONE, R.string.audio_context_menu_share);

			//	Show the offline cache's menu items for a file that can be downloaded
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// A cached file offers deletion from the cache; an uncached one offers download.
				if (audioCacheService != null && audioCacheService.isCached(item.uri))
					menu.add(MENU_DELETE_FROM_CACHE, id, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
				else
					menu.add(MENU_DOWNLOAD, id, Menu.NONE, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Applies the mode to the service and the activity playlist, stores it under REPEAT_MODE, and
	 * shows a toast only for a non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		//	Save the repeat mode
		SharedPreferences prefs = getAudioPreferences();
		// commit writes synchronously; a missing preferences object or editor just skips saving.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

    /**
     *  True if the audio service is playing this activity's playlist
     */
    private boolean isPlayingPlaylist() {
        // True only when both exist and the service holds the same playlist as this activity, as
        // decided by Playlist.isSameAs.
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

	/*
		Flag that determines whether to enable the 'set as ringtone' option
	 */
	private boolean ringtoneAllowed = false;

	/*
	    Request codes for the sound permission requests
	 */

	private final static int REQUEST_RINGTONE = 1;
	/**
	 * These codes go both to requestPermissions and to the write-settings round trip, so
	 * onRequestPermissionsResult can map each back to its sound type.
	 */
	private final static int REQUEST_NOTIFICATION = 2;
	private final static int REQUEST_ALARM_TONE = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * On Android 6.0 and newer the app must hold the separate write-settings grant; on older
	 * versions it is granted at install, so the method returns true.
	 */
	private boolean canWriteSettings() {
		/*
			On Android v. 6.0 and higher, specific permission must be granted
			to write sound items
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneAvailable() {
		boolean phoneAvailable = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the phone is treated as available; a phone type of NONE, as
		// on a device with no phone radio, makes it unavailable.
		if (telephony != null) {
			phoneAvailable = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return phoneAvailable;
	}

	/**
	 * Flag that determines whether to enable the 'set as notification' option
	 */
	private boolean notificationAllowed = false;

	/**
	 * Flag that determines whether to enable the 'set as alarm tone' option
	 */
    private boolean alarmAllowed = false;

    /**
     *  Flag that determines whether to enable the 'share' option
     */
    private boolean shareAllowed = true;

    /**
     * Only the fully mounted read-write state counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Comparing the constant to the state keeps a null state from throwing.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Flag that determines whether to show the 'share' menu item
     */
    private boolean shareMenuVisible = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio123602_activity_title);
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
        // The reachability check is delegated to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * If the menu item does not exist yet the flag stays true and onCreateOptionsMenu starts the
	 * animation when the menu is built.
	 */
	private void startRefreshAnimation() {
		refreshAnimating = true;

		//	Animate the menu item
		if (refreshMenuItem != null) {
			// The refresh item's icon is replaced by the animated view until stopRefreshAnimation
			// clears it.
			refreshMenuItem.setActionView(R.layout.refresh_action_view);
			//	The animation has started, so it must not be started again
			//	when the menu is created later
			refreshAnimating = false;
		}
	}

	/**
	 * Clears the flag as well, so a later menu rebuild does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		refreshAnimating = false;

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
	}

	@Override
	public void onClick(final View view) {
		// Handles the play, pause, stop, previous and next buttons and the shuffle and repeat
		// indicators; ids not listed fall through silently.
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play sends the playlist's current index, or 0 without a playlist, along with
				// player type 3.
				intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio123602");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev) {
			// When this playlist is playing, the service moves tracks; otherwise only the local
			// current index moves and the rows redraw.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			// Same split as previous: the service handles next while it plays this playlist,
			// otherwise the playlist advances manually.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// The button toggles between two modes; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each new mode.
			switch (mode) {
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
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Uses the item saved in pendingItemId; when the user dismisses the prompt the result
		// arrays are empty and nothing is set.
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				//	If a query is cancelled, both arrays will be empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					//	Applies the ringtone
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_NOTIFICATION: {
				//	If a query is cancelled, both arrays will be empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					//	Apply the notification sound
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM_TONE: {
				//	If a query is cancelled, both arrays will be empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					//	Apply the alarm sound
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				//	Other request codes
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared for every code, including those passed to the superclass, so
		// no request can run twice.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/*
	    The write settings screen returns here; finish the pending
	    operation if the permission was granted.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Returning from the write-settings screen resumes the request only if the grant was given
		// and a request is still waiting.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				// handleSoundRequest still checks storage permission next, so this can lead to a
				// second prompt before the sound is set.
				if (pendingRequestCode != -1 && pendingItemId != -1)
					handleSoundRequest(pendingRequestCode, pendingItemId);
			}
			else {
				//	Cancel the operation
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}



	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the request, explains why write access is needed, and on the positive button opens
	 * the system screen for this package.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		//	Explain to the user why the permission is needed
		showMessageDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								//	Cancel dialog
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							default:
								//	Cancel the operation
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								//	The dialog that will be launched is the Write Settings screen
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:com.mivorio.dev278432.app473381"));
								// The result comes back to onActivityResult with
								// WRITE_SETTINGS_REQUEST.
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);

								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				}
		);
	}

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the playlist position set in onCreateItemContextMenu, and the group
        // id names the action.
        final int pos = item.getItemId();
        // -1 means the item did not come from this list, so the superclass handles it.
        if (pos == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // pendingTrack must be set before showDialog, because onPrepareDialog starts the info
            // fetch from it.
            case MENU_VIEW_INFO: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }

            case MENU_RINGTONE: {

				if (ringtoneAllowed) {
					// Write-settings access is checked first; storage permission is checked
					// afterwards inside handleSoundRequest.
					if (canWriteSettings()) {
						//	Applies the ringtone
						handleSoundRequest(REQUEST_RINGTONE, pos);
					}
					else {
						//	Prompt for permission, then set the ringtone on callback
						requestWriteSettingsPermission(REQUEST_RINGTONE, pos);
					}
				}
                break;
            }

            case MENU_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        //	Apply the notification sound
                        handleSoundRequest(REQUEST_NOTIFICATION, pos);
                    }
                    else {
						//	Prompt for permission, then set the sound on callback
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, pos);
                    }
                }

                break;
            }

            case MENU_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        //	Apply the alarm sound
                        handleSoundRequest(REQUEST_ALARM_TONE, pos);
                    }
                    else {
						//	Prompt for permission, then set the sound on callback
						requestWriteSettingsPermission(REQUEST_ALARM_TONE, pos);
                    }
                }

                break;
            }

            case MENU_SHARE: {
                //	Share the item
                if (shareAllowed) {
                    // Share text comes from describeItem; an empty result falls back to the app
                    // name text.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String song = describeItem(audioItem);
                            // describeItem wraps its result in listening_to, so this fallback
                            // covers only an empty formatted string.
                            if (song.length() == 0) {
                                song = getString(R.string.listening_to, AppInfo.getAppName(Radio123602.this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, song);
                        } else {
                            //	The user interface should not allow this situation
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }

                    } else {
                        //	The user interface should not allow this situation
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

			// Downloads the item and plays it when the download finishes, by giving the cache
			// service a PendingIntent that starts the play action.
			case MENU_FORCE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Start download + play
						int cacheServiceRequestCode = RequestCodes.next();

						// The playlist reference is taken once so every extra below describes the
						// same playlist.
						Playlist localPlaylist = playlist;
						String itemTitle = audioItem.title;

						// Create the intent to play the track when the download is finished
						final Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, Radio123602.this, AudioService.class);
						// The play intent names the track by index, together with the playlist id,
						// the manager's preference prefix and an optional title.
						intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", pos);
						intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

						if (localPlaylist != null) {
							intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", localPlaylist.playlistId);
						}
						// The title extra is added only when the title is non-empty.
						intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio123602_PlaylistManager.getPrefsName());


						if (itemTitle != null && !itemTitle.isEmpty())
							intent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", itemTitle);

						// A second PendingIntent that reloads the saved playlist travels inside
						// the play intent.
						Intent loadPlaylistIntent = Radio123602_PlaylistManager.newLoadIntent(Radio123602.this, "Radio123602_playlist.json");
						int managerRequestCode = RequestCodes.next();
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so equal intents do not collapse into one PendingIntent.
						intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio123602.this, managerRequestCode, loadPlaylistIntent, 0));

						// After the track downloads, issue the intent to play it
						PendingIntent playTrackIntent = PendingIntent.getService(Radio123602.this, cacheServiceRequestCode, intent, 0);

						// A null PendingIntent means the service request could not be built, which
						// is reported with a toast.
						if (playTrackIntent != null) {

							// A bound cache service is called directly; otherwise the same request
							// is sent as an intent that starts the service.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playTrackIntent);
							} else {
								// The application context is used so the started service is not
								// tied to this activity.
								final Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playTrackIntent);

								startService(downloadIntent);
							}

							// Track the action
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio123602");
						} else {
							Toast.makeText(Radio123602.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			// A plain download without autoplay, sent directly to a bound cache service or as an
			// intent when it is not bound.
			case MENU_DOWNLOAD: {
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(pos);

					if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
						// Download applies only to items that can be downloaded and are not live
						// streams, matching the menu rule.
						if (audioCacheService == null) {
							final Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", clickedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(clickedItem.uri);
						}
					}
				}
				break;
			}

			// Cancel needs a bound cache service; otherwise nothing happens.
			case MENU_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem clickedItem = playlist.getItem(pos);
					if (clickedItem != null) {
						audioCacheService.cancelDownload(clickedItem.uri);
					}
				}
				break;
			}

			// Both play groups behave the same and log the same event.
			case MENU_PLAY:
			case MENU_PLAY_ALTERNATE: {
				playTrack(pos);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio123602");
				break;
			}

			// Deletion goes directly to a bound cache service, or as an intent that starts it.
			case MENU_DELETE_FROM_CACHE: {
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(pos);
					if (clickedItem != null) {
						if (audioCacheService == null) {
							final Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							//	The service performs the actual delete
							deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", clickedItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteFromCache(clickedItem.uri);
						}
					}
				}
				break;
			}

			case MENU_PAUSE: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					// Pause and stop act only on the item the service is currently playing from
					// this playlist; any other position is ignored.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case MENU_STOP: {
				//	Sends an intent to the audio service.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					// Autoplay is switched off before the stop intent so the service does not
					// advance to another track.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Clearing resets the item's saved cache progress to 0, and also stops playback first
			// when it is the track now playing.
			case MENU_CLEAR_QUEUE: {
                if (audioService != null && playlist != null) {
					boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// stopPlayback is called directly on the bound service rather than through
						// an intent.
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(pos), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						// For any other item only the saved progress is reset, and only when the
						// cache service is bound.
						audioCacheService.setItemProgress(playlist.getUri(pos), 0);
						changed = true;
                    }

                    // Rows are redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The order matters: the control layout is inflated into the stub before the buttons are
        // looked up, and the list is created before any playlist is drawn.
        super.onCreate(savedInstanceState);

		// All receivers in this activity use this local manager, so they receive only broadcasts
		// sent within the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio123602_activity_title);

		// The stub is replaced by radio_controls; setInflatedId(NO_ID) keeps the inflated layout's
		// own id.
		ViewStub stub = (ViewStub) Radio123602.this.findViewById(R.id.music_controls);
		if (stub != null) {
			//	Set the layout
			stub.setLayoutResource(R.layout.radio_controls);

			//	Do not restore the inflated layout's ID onto the ViewStub
			stub.setInflatedId(View.NO_ID);

			// If inflation returns nothing, the stub is hidden so the screen shows no empty
			// control area.
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				//	Couldn't create the real view, disable it
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons send their clicks to onClick; a layout without a button just leaves it
		// without a listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);


		//	Create the list of tracks
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null check, so the audio_main layout must contain the
		// recycler view.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; later shares reuse it.
		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		boolean showTrackInfo = false;

		// Restores the dialog, title and refresh state saved by onSaveInstanceState under the same
		// keys.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch that was running during recreation counts as a dialog to restore.
			if (pendingTrack != null)
				showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored text is applied right away, before any playback broadcast arrives.
			if (statusText != null)
				setTrackTitle(statusText);

			// Restore the 'refreshing' state of any refresh menu items
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Together with refreshAnimating, decides whether the refresh item appears and spins
			// once the menu is built.
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			// Overwritten below on the path where the manager is idle, and kept otherwise.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Launch extras select a track to play and tell whether the notification opened the
		// activity.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// A restored instance never reads the autoplay track again, so recreation does not
			// restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// No autoplay after a restore or when started from the notification
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// With the manager idle, the playlist is loaded or built now; while it is busy, its result
		// broadcast will deliver the playlist later.
		if (!Radio123602_PlaylistManager.isLoading(Radio123602.this)) {

			// Decides from the track type and file arrays whether the manager has to expand them.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio123602_track_types, R.array.Radio123602_track_files);

			if (playlistExpandable) {
				// An expandable list shows the refresh item so the user can expand it again.
				needRefresh = true;

				// A saved playlist up to one day old is used. When restoring the track-info dialog, 0 forces the
				// fresh path.
				loadPlaylist(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				//	Create the playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio123602.this);

				// A list that needs no expansion is built directly from the resource arrays and
				// drawn at once.
				builder.name = "Radio123602/" + "radio_playlist_13";
				builder = builder.fromResources(
						Radio123602.this,
						R.array.Radio123602_track_files,
						R.array.Radio123602_track_titles,
						R.array.Radio123602_track_descriptions,
						R.array.Radio123602_track_types
				);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();

				// The shuffle mode comes from getShuffleMode; with no playlist or service yet it
				// is SEQUENTIAL.
				playlist = builder.build();

				refreshPlaylistView();
			}

		} else {
			// On a fresh start while the manager is busy, the flags are worked out here, since no
			// saved state supplied them.
			if (savedInstanceState == null) {
				// The chained assignment gives both flags the same value.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio123602_track_types, R.array.Radio123602_track_files);
			}
			// An expansion already running shows the spinner until its broadcast stops it.
			if (Radio123602_PlaylistManager.isExpanding(Radio123602.this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad goes into the contentAdLayout container; onDelayedAdLoad loads it again later.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		//	Remember the current rotation
		WindowManager windowManager = (WindowManager) Radio123602.this.getSystemService(WINDOW_SERVICE);
		// The current rotation is stored in lastRotation.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Colors come from the theme at first; onToolbarSwatchReady may replace them later.
		applyThemeColor(-1);
	}

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs are built once per id and reused until removeDialog drops them;
        // onPrepareDialog fills them each time they are shown.
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Clearing the flag stops a later recreation from showing the dialog
                            // again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case DIALOG_GETTING_INFO: {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                result = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task with interruption and discards the
                // dialog, but only when a task exists.
                trackInfoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingTrack = null;

                                    removeDialog(DIALOG_GETTING_INFO);
                                }
                            }
                        }
                );
                break;
            }
        }


        // Ids not handled here fall back to the superclass.
        if (result == null)
            result = super.onCreateDialog(id);

        return result;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showDialog, including the automatic reshow after recreation, so it must
        // rebuild the content from the fields each time.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A stale view or a closed dialog is left as it is.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title is replaced by the track_has_no_title text.
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (heading, divider and text) is shown only when its value is
                    // non-empty and hidden completely otherwise; the album, year, statistics and
                    // description sections below follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    dividerLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    dividerLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					dividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					// Stream statistics exist only for live streams that were fetched
					// successfully; otherwise this section is hidden.
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (dividerLine != null)
							dividerLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (dividerLine != null)
							dividerLine.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}


                    heading = trackInfoView.findViewById(R.id.description_heading);
                    dividerLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description section also restores the saved scroll offset.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

							// If possible, scroll to the saved position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog's layout pass,
								// when the content has its height.
								scrollView.post(new Runnable() {
                                    @Override
									public void run()
                                {
									scrollView.scrollTo(0, trackInfoScrollY);
                                }});
							}

						}
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the fetch that matches the item type; each task's listener ends in
            // showTrackInfo, which closes this dialog and opens the info dialog.
            case DIALOG_GETTING_INFO: {
                // With no pending track, the branch at the end checks whether the dialog should
                // close.
                if (pendingTrack != null) {

					final AudioItem track = pendingTrack;

					// Live streams use StreamInfoTask on the uri, unless that uri equals
					// lastBadHtml, in which case the info dialog opens at once without statistics.
					if (track.type.isLiveStream()) {
						// Shoutcast stream
						if (differsFromLastBadHtml(track.uri)) {
							// pendingTrack and pendingTask stay set while the fetch runs, so
							// onSaveInstanceState can keep the request across recreation.
							pendingTrack = track;
							StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
								@Override
								public void onResult(final TrackInfo2 info) {
									showTrackInfo(track, info);
								}
							};
							StreamInfoTask task = new StreamInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{track.uri});
						}
						else {
							// TrackInfo2.empty() takes the no-statistics branch in showTrackInfo.
							showTrackInfo(track, TrackInfo2.empty());
						}
						// break leaves the switch case, so the file-based branches below never run
						// for a stream.
						break;
					}

					// The same listener serves both the asset task and the remote task.
					pendingTrack = track;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onResult(final TrackInfo2 info) {
							showTrackInfo(track, info);
						}
					};

					// Bundled assets are read through a file descriptor, and anything else is
					// fetched from its uri.
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String assetName = track.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes the asset name when set. Example:
							// folder "radio" and uri "a.mp3" give "radio/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder))
								assetName = audioFolder + "/" + assetName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						} catch (IOException ioe) {
							// A missing asset clears the request and closes the progress dialog,
							// so no info dialog follows.
							ioe.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Radio123602.this.removeDialog(DIALOG_GETTING_INFO);
									}
								});
							}
						}
					} else {
						// A remote track
						RemoteInfoTask task = new RemoteInfoTask(listener);
						// Remote tracks are fetched by uri in the background.
						pendingTask = task;
						task.execute(new String[]{track.uri});
					}
				}
				else {
					// The check is posted so that it runs after the dialog is shown; the dialog
					// closes when no track is pending or its task has already finished.
					if (handler != null) {
						handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Check that a task is pending; If not, close the dialog
								boolean taskOK = true;
								if (pendingTrack == null) {
									taskOK = false;
                                } else if (pendingTask == null || pendingTask.getStatus() == AsyncTask.Status.FINISHED) {
                                    taskOK = false;
                                }
                                if (!taskOK)
                                    Radio123602.this.removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
					}
				}
                break;
            }
		}
    }

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause, so a later restore returns to the last visible row.
		saveScrollPosition();

		// Set true again only if the next configuration change retains an instance.
		retainingConfig = false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Builds the options menu each time it is created; the refresh item exists only while
		// needRefresh is true.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When visible, the share item is pinned to the toolbar with its icon; otherwise it is
		// removed.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Keeping a reference lets startRefreshAnimation and stopRefreshAnimation change the item
		// later.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts an animation requested before the menu existed.
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			// A hidden refresh item leaves the reference null, so the animation calls only update
			// the flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload receives the inflater and the menu along with true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the content ad again into the same container.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Any info fetch is cancelled so its listener no longer reaches this activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		// The blink runnable is stopped before the activity goes away.
		blinkController.stop();
		// The service reference is dropped here; unbinding itself already happened in onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        // Items not handled here, and the shuffle items, whose handled flag stays false, also go
        // to the superclass.
        boolean handled = false;

		switch (item.getItemId()) {

			case R.id.repeat_mode_off:
			case R.id.repeat_mode_all:
			case R.id.repeat_mode_single: {
				// Repeat items apply only with a playlist and show no toast.
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

					switch (item.getItemId()) {
						case R.id.repeat_mode_off:
							mode = Playlist.RepeatMode.OFF;
							break;
						case R.id.repeat_mode_all:
							mode = Playlist.RepeatMode.ALL_TRACKS;
							break;
						case R.id.repeat_mode_single:
							mode = Playlist.RepeatMode.ONE_TRACK;
							break;
					}

					handled = true;
					setRepeatMode(mode, null);
				}
				break;
			}

			// Shuffle items apply even without a playlist, changing the service playlist if one
			// exists.
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

				switch (item.getItemId()) {
					case R.id.shuffle_mode_off:
						mode = Playlist.ShuffleMode.SEQUENTIAL;
						break;

					case R.id.shuffle_mode_on:
						mode = Playlist.ShuffleMode.SHUFFLE;
						break;
				}
				setPlaylistMode(mode, null);
				break;
			}

			// Stop is handled even without a bound service, in which case nothing is sent.
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			case R.id.refresh: {
				// Saving the scroll position before expanding lets refreshPlaylistView return to
				// the same row after the rebuilt list arrives.
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio123602");

				handled = true;
				break;
			}

			// This screen does not jump to the current track; the item only shows a toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

			// The share text is built from the service's current track first, then from the
			// playlist's current item, and falls back to the app name.
			case R.id.share: {
				String instructions = "";

				// The now-playing text is used unless it is empty or the no_track message.
				if (audioService != null && audioService.hasTrack()) {
					//	Get the title of the current track
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0) {
						if (!trackName.equals(getString(R.string.no_track))) {
							instructions = getString(R.string.listening_to, trackName);
						}
					}

					//	Append the address of the current item if it should be shown
					AudioItem currentItem = audioService.getCurrentItem();
					// Remote items add their address after a space, or alone when there is no
					// text.
					if (currentItem != null && currentItem.isRemote()) {
						if (instructions.length() > 0)
							instructions += " ";
						instructions += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// describeItem already wraps the text in listening_to.
					instructions = describeItem(playlist.getCurrentItem());
				}
				// With nothing to describe, the text names the app instead.
				if (instructions.length() == 0) {
					instructions = getString(R.string.listening_to, AppInfo.getAppName(Radio123602.this, appNameId));
				}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, instructions);
				startActivity(share);

				handled = true;
				break;
			}
		}

        // The superclass runs only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		// When the activity comes back from stopped, an expandable list follows the manager's last
		// status: expanded lists are expanded again and saved ones are reloaded with a one-day age
		// limit.
		super.onRestart();

		// Lists that need no expansion are already in memory and need no reload.
		if (playlistExpandable) {
			AdManager.reset();

			// Any status other than EXPANDED or SAVED leaves the playlist as it is.
			PlaylistStatus status = Radio123602_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change before the superclass returns its retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(final Bundle out) {
		// Every key written here is read back in onCreate, so the names on both sides must stay
		// equal.
		super.onSaveInstanceState(out);

		// If track info is pending, store enough info to restart it
		if (pendingTrack != null) {
			// The pending track is saved only while a fetch runs; onCreate then reopens the
			// progress dialog path.
			out.putParcelable("GettingTrackInfo", pendingTrack);
		}


		// Saved on every call, so it is restored in onCreate with the other dialog state.
		out.putString("LastBad7Html", lastBadHtml);

		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is open.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					out.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// The dialog texts are saved even when the dialog is closed.
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);

		// Remember if the refresh animation is running
		out.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		// Both refresh flags are restored in onCreate and used when the menu is built.
		out.putBoolean("NeedRefreshAction", needRefresh);

		// Restored in onCreate; the manager-busy path there keeps it.
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Restored and shown again by setTrackTitle in onCreate.
		out.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binding and receiver registration happen here and are undone in onStop, so each started
		// period has exactly one connection and one set of receivers.
		super.onStart();

		// always get the most current player type, in case it changed via the preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// A bind already in flight is not repeated; bindPending is cleared in onStop.
		if (!serviceBound && !bindPending) {
			bindPending = true;

			// The first bind carries the START action with player type 3 in the intent.
			Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this,
				AudioService.class);
			//	Must include the player type in the initial intent
			intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service binds under its own START action; its connection switches the cache
		// file.
		if (!cacheBound)
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null, and onStop nulls them after
		// unregistering, which keeps registrations one to one.
		if (audioReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			// The default category is added to match the category filter of the local broadcasts.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		// Receives the result of set-as-sound requests from SetRingtoneService.
		if (ringtoneReceiver == null) {

            /*
                Intent filter for receiving messages from the ringtone service
             */
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		// Receives every result of the playlist manager's load, expand and save requests.
		if (playlistReceiver == null) {

            /*
                Intent filter for receiving messages from the playlist manager
             */
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Has an effect only when the service is already bound; otherwise onServiceConnected makes
		// the same call.
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		// Saves the list, cancels background work, unbinds both services, unregisters all
		// receivers, and clears cached views, mirroring onStart.
		super.onStop();

		// Only expandable lists are saved here, and not while the manager is already saving.
		if (playlistExpandable) {
			//	Only save the playlist if the manager isn't busy
			if (!Radio123602_PlaylistManager.isSaving(Radio123602.this)) {
				//	Use a service to save the playlist
				savePlaylist();
			}
		}

		// Cancel any pending cacheTask
		if (cacheTask != null) {
			// The sync task is cancelled with interruption and the reference dropped.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindPending is cleared with serviceBound so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		// Unbinding the cache service leaves its onServiceDisconnected callback uncalled, so the
		// flag is cleared here.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Receivers are unregistered and their fields nulled, allowing onStart to register fresh
		// ones.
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
		// The progress loop is removed from both views it may be posted on, so it cannot run while
		// stopped.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		// Dropping the cached views forces a new lookup on restart, which also lets
		// updateNowPlaying write the title again.
		trackTitleView = null;
		seekBar = null;

		// The refresh animation stops and its flag clears.
		stopRefreshAnimation();
	}

	@Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		// This activity uses the audio_main layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets the shuffle mode on the activity playlist and on the service's playlist, which may be a
	 * different object, stores it under PLAYLIST_MODE, and toasts a non-empty message.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		// The service playlist is updated separately so playback follows the new mode even when
		// the two playlists are not the same instance.
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		//	Save the shuffle mode
		SharedPreferences prefs = getAudioPreferences();
		// commit writes synchronously; a missing preferences object or editor just skips saving.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu-driven changes pass null and show no toast.
		if (message != null && message.length() > 0)
			showToast(message);
	}



}
