/*
 * An activity that shows a radio playlist in a RecyclerView and drives a bound AudioService for
 * play, pause, stop, previous and next, while a bound AudioCacheService tracks downloaded copies.
 * On create it either builds the playlist directly from string-array resources or asks the
 * Radio214464_PlaylistManager service to load or expand it; PlaylistManagerReceiver then adopts
 * the result and merges the service's current track into it. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so broadcast-driven UI updates arrive only between those two calls. Context
 * and options menus lead to track info dialogs, sharing, repeat and shuffle settings, cache
 * actions and, behind permission checks, setting a track as a system sound.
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
import android.text.format.DateUtils;

/**
 * The activity is its own click listener for the control buttons and for both PlaylistAdapter
 * callbacks, which is why updateList passes this activity three times when it constructs the
 * adapter.
 */
public class Radio214464 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
	private static boolean debugEnabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Dialog ids for the managed showDialog/removeDialog calls: the fetch id is the indeterminate
	 * progress dialog shown while track info loads, and the info id is the result dialog that
	 * onPrepareDialog fills from the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_FETCH_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Sound types passed to SetRingtoneService and getSoundTypeName. They differ from the tone
	 * codes 1, 2 and 3 used as permission request codes: checkStoragePermissionAndSet and
	 * onRequestPermissionsResult map code 3 to SOUND_TYPE_ALARM, which is 4, so a raw tone code
	 * must not be passed where a sound type is expected.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested covers the gap between
	 * bindService and that callback, so onStart does not bind twice; onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;

	private ServiceConnection audioServiceConnection;
	private AudioService audioService;

	private ServiceConnection cacheServiceConnection;
	private AudioCacheService audioCacheService;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True only on a fresh launch not opened from a notification; cleared by whichever of
	 * onServiceConnected or updateList first finds both the service and the playlist present.
	 */
	private boolean autoPlayPending;
	/**
	 * These three flags are written to the saved-instance bundle and read back in onCreate, so the
	 * refresh action and its spinner survive recreation.
	 */
	private boolean playlistExpandable;
	private boolean progressWhenReady;
	private boolean needRefresh;
	/**
	 * Mirrors the last text given to setTrackTitle, even when the title view is missing, so it can
	 * be saved and compared against the no_track string by the Stopped and now-playing handlers.
	 */
	private String statusText;

	private Playlist playlist;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start; -1 means
	 * none. When set it takes precedence over autoPlayPending, which would start track 0.
	 */
	private int autoPlayTrack;
	private boolean cacheBound;

	/**
	 * cacheHelper is cleared when the cache service disconnects, and cacheSyncTask is cancelled
	 * and dropped in onStop.
	 */
	private TrackInfoLoader cacheHelper;
	private Radio214464.CacheSyncTask cacheSyncTask;

	/**
	 * Stays -1 until onCreate resolves it through AppInfo; the share fallbacks use it to look up
	 * the app name.
	 */
	int appNameId;

	/**
	 * These fields hold what the info dialog shows; onSaveInstanceState stores each of them and
	 * onCreate restores them, so onPrepareDialog can refill a dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Non-null while a track info fetch is requested or running. It is saved as a parcelable, and
	 * a restored non-null value makes onCreate treat track info as active.
	 */
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose info fetch returned null, or whose asset could not be opened. A
	 * later request for the same stream skips the fetch and shows empty info instead.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;

	/**
	 * With the three sound flags false, onCreateItemContextMenu adds no ringtone, notification or
	 * alarm entries, and onContextItemSelected also checks each flag before acting.
	 */
	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;

	private SeekBar progressBar;
	private TextView currentTimeView;

	/**
	 * Flipped on every blink tick so the elapsed-time label alternates between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();

	private LocalBroadcastManager broadcastManager;

	private int displayRotation = -1;
	private int toolbarColor;
	/**
	 * Both tints are replaced by applyToolbarColor, which onCreate calls with -1 to take them from
	 * the toolbar theme.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int secondaryTintColor = 0xDFFFFFFF;
	/**
	 * A tone code and track index kept across the permission dialog or settings screen round trip;
	 * -1 means nothing is pending, and every exit path resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	private SetRingtoneReceiver setRingtoneReceiver;
	private MenuItem refreshMenuItem;

	/**
	 * One toast is created lazily and reused, so a new message replaces the text of a showing
	 * toast instead of queueing another.
	 */
	private Toast toast = null;

	private BlinkController blinkTimer;
	private Runnable progressUpdater;

	/**
	 * Context menu group ids. Each entry carries the action in its group id and the track index in
	 * its item id; the cache entries use the plain numbers 11 to 19, which do not overlap these
	 * constants.
	 */
	private static final int MENUITEM_RINGTONE = 1;
	private static final int MENUITEM_NOTIFICATION_SOUND = 2;
	private static final int MENUITEM_ALARM_SOUND = 3;
	private static final int MENUITEM_SHARE = 4;
	private static final int MENUITEM_TRACK_INFO = 6;

	/**
	 * The listeners and runnables are created here, before onStart, so bindService and the
	 * receivers always have a connection object to use.
	 */
	public Radio214464() {
		appNameId = -1;

		trackInfoScrollY = 0;

		showingTrackInfo = false;
		lastBadHtml = null;
		pendingTrackInfoItem = null;
		trackInfoTask = null;

		autoPlayTrack = -1;

		audioServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The service is taken from the binder's serviceRef, so audioService can be null
				// here; every later step checks it.
				audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
				serviceBound = true;
				// Refreshes the title, time and buttons, but only if the service is already
				// playing this activity's playlist.
				updatePlaybackState();

				// A paused service should show a steady time label, so the blink that state
				// broadcasts may have started is stopped.
				if (audioService != null && isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.stop();
					}
				}

				// Sync the service's playlist with ours.
				if (playlist != null && audioService != null) {
					// If the service holds a non-empty list equal to ours, the activity adopts the
					// service's own instance so both share one current index and state. If the
					// service has no list or an empty one, ours is handed over. A different
					// non-empty list is left playing and sameList stays false.
					boolean sameList = false;

					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && serviceList.size() != 0) {
						sameList = playlist.isSameAs(serviceList);
						if (sameList) {
							playlist = serviceList;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(serviceList);
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}

					// Auto-play starts only when the service is stopped, or paused on some other
					// list; a track paused from this same list is not restarted. For example,
					// autoPlayTrack 2 with the service paused on this list plays nothing, but the
					// request is still cleared.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() || (audioService.isPaused() && !sameList))
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						if (audioService.isStopped() || (audioService.isPaused() && !sameList))
							playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};

		cacheServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) { 
				audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
				cacheBound = true;

				// The service first switches to the shared audio_cache.dat file, then is asked to
				// load and delete this activity's own Radio214464_cache.dat file.
				String cacheKey = "audio_cache.dat";
				audioCacheService.switchToFile(cacheKey);

				cacheKey = "Radio214464_cache.dat";
				audioCacheService.requestLoadAndDelete(cacheKey);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// Anything built on the lost service is dropped with it.
				cacheHelper = null;
			}
		};

		broadcastManager = null;

		// The blink runnable toggles the time label's visibility on each tick of the controller;
		// start and stop come from the state handlers and the pause checks.
		blinkTimer = new BlinkController(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (timeBlinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);

					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});

		// Reads the service position, shows it in the seek bar and time label, and reposts itself
		// every 1000 ms only while the service is playing, so the loop ends on its own after a
		// pause or stop. A position of -1 shows as 0:00.
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (progressBar != null) {
						int position = audioService.getPosition();
						if (position != -1) {
							progressBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						}
						else {
							progressBar.setProgress(position);
							setCurrentTime("0:00");
						}

						if (audioService.isPlaying()) {
							// Only queue another update if still playing.
							progressBar.postDelayed(progressUpdater, 1000);
						}
					}
					else {
						// Without a seek bar the loop is posted on the time label instead;
						// updatePlaybackState and onStop use the same view to schedule and cancel
						// it.
						int position = audioService.getPosition();
						if (position != -1)
							setCurrentTime(TimeFormatter.format(position));
						else
							setCurrentTime("0:00");

						if (audioService.isPlaying()) {
							// Only queue another update if still playing.
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the "listening to" text for an item.
	 * @param item AudioItem to build the text for.
	 * @return Listening-to text.
	 */
	private String buildListeningText(AudioItem item) {
		// Starts empty: a null item, or one with no title and no URI, is formatted into
		// listening_to with an empty string.
		String text = "";

		if (item != null) {
			String itemTitle = item.title;
			// With no title the URI becomes the whole text, and the remote URI suffix below is not
			// appended a second time.
			if (itemTitle == null || itemTitle.length() <= 0) {
				String itemUrl = item.uri;
				if (itemUrl != null && itemUrl.length() > 0)
					text = item.uri;
			}
			else {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				// Present parts go in parentheses, comma-separated and in the order artist, album,
				// year, with missing parts skipped. For example, title "Jazz", no artist, album
				// "Live" and year "1999" give "Jazz (Live, 1999)", and a title alone gives just
				// "Jazz".
				if (hasArtist || hasAlbum || hasYear)
					text = itemTitle + " (";
				else
					text = itemTitle;

				if (hasArtist) {
					text += trackArtist;
					if (hasAlbum) {
						text += ", ";
						text += trackAlbum;
					}
					if (hasYear) {
						text += ", ";
						text += trackYear;
					}
					text += ")";
				}
				else if (hasAlbum) {
					text += trackAlbum;
					if (hasYear) {
						text += ", ";
						text += trackYear;
					}
					text += ")";
				}
				else if (hasYear) {
					text += trackYear;
					text += ")";
				}

				// Remote items get their URI appended after a space, so a shared message also
				// carries the stream address.
				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request before anything else, because the rationale dialog, the permission
	 * result and onActivityResult all finish the job from these fields.
	 */
	private void checkStoragePermissionAndSet(int toneType, int index) {
		pendingPermissionType = toneType;
		pendingPermissionItem = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// If a rationale is due, the request is sent only after the user confirms; a negative
			// button or cancel clears the pending pair. Otherwise the system prompt is requested
			// directly. In both cases the tone code is the request code that
			// onRequestPermissionsResult switches on.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio214464.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						clickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						toneType);
			}
		}
		else {
			// With permission held, the tone code is mapped straight to a sound type: 1 to
			// ringtone, 2 to notification, 3 to alarm; any other code does nothing. The pending
			// pair is cleared either way.
			switch(toneType) {
				case 1:
					setItemAsSound(index, SOUND_TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(index, SOUND_TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(index, SOUND_TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * maxAge is in milliseconds, normally one day, and 0 is passed when track info was open so
	 * the saved list is not treated as stale by age.
	 */
	private void loadPlaylist(long maxAge) {
		// The result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast, which
		// PlaylistManagerReceiver handles; NOT_LOADED leads on to expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.action.LOAD", null, this, Radio214464_PlaylistManager.class);
		String filename = "Radio214464_playlist.json";
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Clears the task and pending item at once, then does all dialog work in a runnable posted to
	 * the handler, so callers can invoke it from a task callback.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_FETCH_TRACK_INFO);

					String shoutcast;
					// A null result, or the exact instance TrackInfo2.empty() returns (compared by
					// reference), leaves only the item title and description; album, artist and
					// year are blanked in every case.
					if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					else {
						// Song title and listener statistics are joined with the platform line
						// separator; the song title follows the item title after a blank line, and
						// a nonzero status reads as online.
						String crlf = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle += crlf + crlf + trackInfo.getSongTitle();
						}

						CharSequence statusText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = statusText + crlf;
						shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf;
						shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crlf;
						shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crlf;
						shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}

					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoDescription = item.description;
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle is applied to both this activity's list and the service's list, then the mode name
	 * is stored under PLAYLIST_MODE in the audio preferences; a null or empty message shows no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service receives repeat mode through its setter while our list's field is set directly;
	 * the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Show a confirmation dialog.
	 * @param message	Message to display in the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener that tells them apart by which, and a back press
		// or outside tap goes only to the cancel listener, so callers must reset their state in
		// both places.
		android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener)
				.create();

		alertDialog.show();
	}

	/**
	 * The pause button shows only while playing and only when the service's list is ours; in every
	 * other case the play button shows, so at most one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it checks
	 * the service's path for the file on disk.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null URI counts as not different, so it never starts a stream fetch.
	 */
	private boolean isDifferentFromLastBad(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Requires a bound service, a playlist of our own, and isSameAs between the two lists; most UI
	 * updates and broadcasts are gated on this.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Confirming opens the system screen that grants this package write-settings access;
	 * onActivityResult then retries the stored tone code and index through
	 * checkStoragePermissionAndSet.
	 */
	private void requestWriteSettingsPermission(int toneType, int index) {
		pendingPermissionType = toneType;
		pendingPermissionItem = index;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	// Keeps the service's current track and state when a reloaded playlist replaces the old one.
	private void mergePlaylistState(Playlist newPlaylist) {
		// Playlist.prepare() runs before the comparisons. When the service's list matches our old
		// one, index recovery is skipped and only the playback state is copied.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// The service is playing some list that is neither our old one nor the new
					// one, so the service is left untouched.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// The service's own index is kept only if its item equals the service's
					// current item; otherwise the current item is searched in the new list, first
					// by item and then by URI. An index that is not valid in the new list, such as
					// -1, leaves the new list's own current index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached also when the service had no list at all, in which case the new list is
			// handed over without any state merge.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int trackColor) {
		// -1 means take the primary color of the toolbar theme; if that theme cannot be resolved,
		// the previous tint is kept.
		if (trackColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context toolbarTheme = ThemeUtils.getThemedContext(this, resId);
				trackColor = ThemeUtils.getPrimaryColor(toolbarTheme);
				tintColor = trackColor;
			}
		}
		else
			tintColor = trackColor;

		// The secondary tint starts as a copy of the main tint and is replaced when the toolbar
		// theme derives one; the trackColor parameter is reused as a scratch value here.
		secondaryTintColor = tintColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context themeToolbar = ThemeUtils.getThemedContext(this, resId);
			trackColor = ThemeUtils.getSecondaryColor(themeToolbar, tintColor);
			secondaryTintColor = trackColor;
		}

		// Icons are tinted with SRC_IN, so only their shape keeps the tint color; the title and
		// time text get the same color.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(tintColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(tintColor);

		image = (ImageView)findViewById(R.id.stop);
		if (image != null)
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int actionBarColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarColor(actionBarColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and telephony when a ringtone is wanted. Each failure shows a long toast and stops. Type
	 * must be one of the SOUND_TYPE values, since getSoundTypeName throws for anything else.
	 */
	private void setItemAsSound(int position, int type) {
		if (isExternalStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == SOUND_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item, the playlist's folder and the type go to SetRingtoneService, whose
					// outcome returns as broadcasts to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the label up lazily and does nothing if the layout has no such view.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Sets our current index first, then takes the item from the adapter; nothing is sent unless
	 * both that item and the service exist.
	 */
	private void playTrack(int position) {
		Playlist playlist = this.playlist;
		if (playlist != null)
			playlist.setCurrentIndex(position);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter)adapter : null;
		AudioItem item = null;
		if (playlistAdapter != null)
			item = (AudioItem)playlistAdapter.getItem(position);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes updatePlaybackState look it up again and set
			// the now-playing text, since it writes the title only when this field is null.
			trackTitleView = null;
			if (serviceBound)
				updatePlaybackState();
			else {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// Stored before the view lookup so the text can be saved and restored even if the view is
		// absent.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio214464_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private String getSoundTypeName(int soundType) {
		// Only the three SOUND_TYPE values are accepted; a tone code of 3 passed here would throw
		// IllegalArgumentException, because the alarm type is 4.
		int resourceId = 0;
		switch (soundType) {
			case SOUND_TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case SOUND_TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case SOUND_TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}

		return getString(resourceId);
	}

	private static String getAnalyticsEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being kept across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * If the refresh menu item does not exist yet, the request is remembered in progressWhenReady
	 * and onCreateOptionsMenu replays it once the item is found.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_action_view);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	/**
	 * Clears any deferred request too, so a later menu creation does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressWhenReady = false;
	}

	/**
	 * Does nothing unless the service is playing our list. With no track loaded it shows only 0:00
	 * before the buttons are updated.
	 */
	private void updatePlaybackState() {
		if (audioService != null && isPlayingPlaylist()) {
			boolean hasTrack = audioService.hasTrack();
			if (hasTrack) {
				// The now-playing text is set only when the title view is not cached yet; after
				// that, title changes come through the broadcast handlers.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				}
				else
					setCurrentTime("0:00");
				if (audioService.isPlaying()) {
					// Removing the pending runnable first keeps repeated calls from running two
					// progress loops at once; the label is set by setCurrentTime just above, so it
					// is non-null whenever the layout has it.
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
				setCurrentTime("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist travels through the manager's static setter rather than the intent, which
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.action.SAVE", null, this, Radio214464_PlaylistManager.class);
		String filename = "Radio214464_playlist.json";
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);

		Radio214464_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio214464_activity_title);

		// The controls stub is inflated with the radio layout; NO_ID keeps the inflated root's own
		// id, which is the id the toolbar color code looks up later.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		boolean trackInfoActive;
		// Track info counts as active if its dialog was showing or a fetch was pending at save
		// time; that choice decides the load age below.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				trackInfoActive = true;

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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoActive = false;

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The auto-play extra is honored only on a fresh start, never on recreation, and a
			// launch from a notification does not auto-play track 0.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;

		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable list is loaded from its saved file; otherwise
		// the list is built at once from the four resource arrays and shown.
		if (!Radio214464_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio214464_track_types, R.array.Radio214464_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A fresh launch passes a one-day max age; a recreation with the track info dialog
				// open or fetching passes 0, which loadPlaylist's own comment describes.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio214464/radio_playlist_33";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio214464_track_files,
						R.array.Radio214464_track_titles, R.array.Radio214464_track_descriptions,
						R.array.Radio214464_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateList();
			}
		}
		else {
			// The manager is busy, so on a fresh start only the flags are computed, and the
			// spinner starts if it is expanding. The loaded or expanded result arrives later
			// through PlaylistManagerReceiver.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio214464_track_types, R.array.Radio214464_track_files);

			if (Radio214464_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is read once at creation; a rotation change recreates the activity and
		// reads it again.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		ProgressDialog progressDialog;

		switch (id) {
			case DIALOG_FETCH_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the running task and forgets the
						// pending item, so a later result finds nothing waiting.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;
							removeDialog(DIALOG_FETCH_TRACK_INFO);
						}
					}
				});
				result = progressDialog;
				break;
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Both the OK button and a cancel clear showingTrackInfo, so the
								// dialog is not reopened after a later recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				result = builder.create();
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time showDialog is called, including after recreation. The info branch refills
		// every section, and the fetch branch starts the lookup, so a fetch restored from saved
		// state starts again.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					String titleTextString;
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title falls back to the track_has_no_title string.
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
							titleTextString = getString(R.string.track_has_no_title);
						else
							titleTextString = trackInfoTitle;

						titleText.setText(titleTextString);
					}

					View header = trackInfoView.findViewById(R.id.artist_heading);
					View separator = trackInfoView.findViewById(R.id.artist_line);
					TextView bodyText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					// Each of the five sections has a heading, a separator and a body, all shown
					// together only when its text is non-empty and hidden with GONE otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (bodyText != null) {
							bodyText.setText(trackInfoArtist);
							bodyText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null)
							header.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (bodyText != null)
							bodyText.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					separator = trackInfoView.findViewById(R.id.album_line);
					bodyText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (bodyText != null) {
							bodyText.setText(trackInfoAlbum);
							bodyText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null)
							header.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (bodyText != null)
							bodyText.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					separator = trackInfoView.findViewById(R.id.year_line);
					bodyText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (bodyText != null) {
							bodyText.setText(trackInfoYear);
							bodyText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null)
							header.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (bodyText != null)
							bodyText.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					bodyText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (bodyText != null) {
							bodyText.setText(trackInfoShoutcast);
							bodyText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null)
							header.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (bodyText != null)
							bodyText.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					separator = trackInfoView.findViewById(R.id.description_line);
					bodyText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (bodyText != null) {
							bodyText.setText(trackInfoDescription);
							bodyText.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after layout; the saved scroll
							// position is applied only when a description is present.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
						if (header != null)
							header.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (bodyText != null)
							bodyText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_FETCH_TRACK_INFO) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// For a stream whose URI matches lastBadHtml, the network fetch is skipped and
				// empty info is shown at once.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						pendingTrackInfoItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onResult(final TrackInfo2 trackInfo) {
								// A null result marks the stream as bad before the dialog is
								// shown, so the next request for it skips the fetch.
								if (trackInfo == null) {
									lastBadHtml = item.uri;
								}

								showTrackInfo(item, trackInfo);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onResult(final TrackInfo2 trackInfo) {
							showTrackInfo(item, trackInfo);
						}
					};

					// Asset items are opened from the APK assets under the playlist folder; for
					// example, folder "radio" and URI "a.mp3" give "radio/a.mp3", while an empty
					// folder leaves the URI unchanged.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String trackUrl = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								trackUrl = folder + "/" + trackUrl;

							AssetFileDescriptor fileDescriptor = getAssets().openFd(trackUrl);
							task.execute(new AssetFileDescriptor[]{fileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_FETCH_TRACK_INFO);
										lastBadHtml = item.uri;
									}
								});
							}
						}
					}
					else {
						// Any other item is fetched remotely by URI.
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With nothing pending, such as after a cancel before recreation, the posted
				// removal makes the progress dialog disappear.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_FETCH_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved on every pause, and updateList restores it when it fills the
		// list.
		saveListPosition();

		retainingInstance = false;
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file, separate from this activity's getPreferences file, that holds
		// the repeat and shuffle settings.
		return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top of the list when nothing has been saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// When no row is fully visible the position is NO_POSITION, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// The playlist's playback state name and current index are stored next to
						// the list position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Below Android M no runtime check exists, so the result stays true.
		if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean hasTelephony() {
		boolean result = true;
		// Devices whose phone type is NONE cannot take a ringtone; a missing TelephonyManager is
		// treated as having telephony.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}

		return result;
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private void expandPlaylist() {
		// The intent is built on the application context. The expander here gets no resource
		// arrays; it only sets name, source, modes and owner for the list published through
		// setLoadedPlaylist, while the resource ids, file name and save flag travel as extras.
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio214464_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio214464/radio_playlist_33";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Playlist newPlaylist = expander.build();
		Radio214464_PlaylistManager.setLoadedPlaylist(newPlaylist);

		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio214464_track_files);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio214464_track_titles);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio214464_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio214464_track_types);

		String filename = "Radio214464_playlist.json";
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);

		boolean savePlaylist = true;
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", savePlaylist);

		// The outcome arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both
		// stop the spinner started here.
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands our list to the service and plays its current index, or index 0 when
				// there is no playlist; it does nothing when the service is not bound.
				if (audioService  != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio214464");

				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go to the service only when it is playing our list; otherwise
				// only our own index moves and the rows are redrawn, with nothing played.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// the current mode is read as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
				switch (repeatMode) {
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
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio214464_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * The adapter is created on first use and only given the new list afterwards; the saved scroll
	 * position is then restored.
	 */
	private void updateList() {
		if (recyclerView == null)
			return;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio214464));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// The same auto-play rule as onServiceConnected, so whichever of the service connection
		// and the playlist arrives last starts playback, and only once, since both paths clear the
		// request.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Prefers our playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
	 * Returns OFF in every case, so the loaded and expanded handlers give each reloaded list
	 * repeat OFF.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions; both branches have
	 * empty bodies, so neither result changes the UI.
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing our list, so another list's
			// state never reaches these controls.
			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws
				// IllegalArgumentException for an unknown name and NullPointerException for a
				// missing one.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing already shows the pause button and blinks the time label from 0:00
					// while the stream buffers.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// The seek bar is looked up here on demand, reset to zero with the time
						// label, and the title is blanked unless it already shows no_track.
						if (progressBar == null)
							progressBar = (SeekBar)findViewById(R.id.seekbar);

						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing: {
						updatePlaybackState();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Pausing stops the blink, leaving the label in whatever visibility it had at
					// that moment.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.stop();
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so per-track indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position defaults to 0 when the extra is missing.
				if (progressBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					progressBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, any other text is replaced by a blank
				// unless the title already reads no_track; for example, a stopped service sending
				// a station name over a title of "Song A" leaves the title blank.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}

				setTrackTitle(text);

			}
			else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				// Error messages replace the track title; a missing message leaves the title as it
				// is.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it tests the old list: true
				// when the service holds no list or plays our previous one.
				boolean newListIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio214464_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list takes repeat OFF and our current shuffle mode, absorbs the
					// service's index and state, is shown, and is saved back to its file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistState(playlist);
					updateList();
					savePlaylist();
					// A service that was playing our previous list is moved onto the new instance.
					if (newListIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackState();

					// A paused service should show a steady time label, so blinking is stopped
					// here as in onServiceConnected.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.stop();
						}
					}
				}
			}
			else if ("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except no save is started here because expandPlaylist
				// already asked the manager to save after expanding; the spinner stops even when
				// no list is available.
				boolean newListIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio214464_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistState(playlist);
					updateList();
					if (newListIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus; only ERROR_EXPANDING has an effect,
				// which is to stop the spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
		}
	}

	/**
	 * Runs on a background thread and reads the activity's fields directly, so its activity field
	 * must be set before execution. It returns a Boolean telling whether any cache entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio214464 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Downloads are started only when the network is online.
				boolean isDownloadOk = NetworkState.isOnline();

				if (activity.audioService != null) {
					boolean isPlayingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays some other list, AudioItem.empty() is used as the
					// current item, and the status updates below are skipped because
					// isPlayingThisList is false.
					AudioItem currentItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						// Cancellation is checked before each item, so onStop's cancel ends the
						// loop early.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							boolean isThisTrackPlaying = item.isSameAs(currentItem);

							if (activity.audioCacheService.isDownloaded(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								// A flagged entry is unflagged when its file is gone; an unflagged
								// DOWNLOADED entry becomes flagged if its file exists, or is reset
								// to NONE.
								if (cacheItem.cached) {
									boolean isValid = activity.isCachedFileOnDisk(cacheItem.fileName);

									if (!isValid) {
										activity.audioCacheService.setItemFlag(itemUrl, false);
										cacheChanged = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isValid = activity.isCachedFileOnDisk(cacheItem.fileName);

										if (isValid)
											activity.audioCacheService.setItemFlag(itemUrl, true);
										else
											activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);

										cacheChanged = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when the item is downloadable
								// and not a live stream.
								if (isDownloadOk && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisList || !isThisTrackPlaying) {
										activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}

							// This runs for the current track whether or not it is in the cache,
							// recording STREAMING or PLAYING while it plays and PAUSED while
							// paused.
							if (isPlayingThisList) {
								if (isThisTrackPlaying) {
									if (activity.audioService.isPlaying()) {
										boolean streaming = activity.audioService.isStreaming();
										if (streaming)
											activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
										else
											activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a service only the flag-versus-file check runs; no download starts
					// and no status is changed.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;

							if (activity.audioCacheService.isDownloaded(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								if (cacheItem.cached) {
									boolean isValid = activity.isCachedFileOnDisk(cacheItem.fileName);

									if (!isValid) {
										activity.audioCacheService.setItemFlag(itemUrl, false);
										cacheChanged = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isValid = activity.isCachedFileOnDisk(cacheItem.fileName);

										if (isValid)
											activity.audioCacheService.setItemFlag(itemUrl, true);
										else
											activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);

										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return cacheChanged;
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean cacheChanged = (Boolean)result;
			// Rows are redrawn only for a completed task that changed something.
			if (!isCancelled() && cacheChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		String eventName = getAnalyticsEventName();
		String screenName = getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio214464");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Invalid indexes get no menu at all. Each entry carries the track index as its item id
		// and its action as the group id, the contract onContextItemSelected relies on.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENUITEM_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneMenu && hasTelephony())
				menu.add(MENUITEM_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (showNotificationMenu)
				menu.add(MENUITEM_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (showAlarmMenu)
				menu.add(MENUITEM_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (showShareMenu)
				menu.add(MENUITEM_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
			// The offline cache's items for a file that can be downloaded
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				if (audioCacheService != null && audioCacheService.isCached(item.uri))
					menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
				else
					menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case MENUITEM_RINGTONE:
				if (showRingtoneMenu) {
					// When write-settings access is granted, the storage permission is checked
					// next; otherwise the settings screen is requested first, keeping the same
					// tone code and index.
					if (canWriteSettings())
						checkStoragePermissionAndSet(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;
			case MENUITEM_NOTIFICATION_SOUND:
				if (showNotificationMenu) {
					if (canWriteSettings())
						checkStoragePermissionAndSet(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;
			case MENUITEM_ALARM_SOUND:
				if (showAlarmMenu) {
					if (canWriteSettings())
						checkStoragePermissionAndSet(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;
			case MENUITEM_SHARE:
				Intent sendIntent = null;
				if (showShareMenu) {
					int toastResId = 0;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String listeningText = buildListeningText(audioItem);

							// An empty listening text falls back to one naming the app.
							if (listeningText.length() == 0) {
								String appName = AppInfo.getAppName(this, appNameId);
								listeningText = getString(R.string.listening_to, appName);
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else
							toastResId = R.string.error_could_not_get_selected_item;
					}
					else
						toastResId = R.string.error_no_playlist;

					if (sendIntent != null)
						startActivity(sendIntent);
					else if (toastResId != 0)
						Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
				}
				break;
			case MENUITEM_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The item is stored before showDialog so onPrepareDialog finds it and
						// starts the fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_FETCH_TRACK_INFO);
					}
				}
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			handled = true;
			switch(item.getGroupId()) {
				case 14:
				case 15: {
					// Play track
					playTrack(position);

					String eventName = getAnalyticsEventName();
					String screenName = getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio214464");
					break;
				}

				case 16: {
					// Pause track
					if (audioService != null && playlist != null) {
						// Pause and stop act only on the row that is the service's current track
						// of our list; other rows do nothing.
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 17: {
					// Stop track
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 18: {
					// Reset playback position
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean doRefresh = false;

						// The current track is stopped and its saved progress reset to 0. Other
						// rows only have their cached progress reset, which needs the cache
						// service bound.
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(position), 0);

							doRefresh = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
								doRefresh = true;
							}
						}

						if (doRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 12: {
					// Download track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// When the cache service is unbound, the download is sent as a
							// DOWNLOAD intent to start it, with auto-play off.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri);
							else {
								Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 11: {
					// Download and play track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							boolean useService = true;

							// Two separate RequestCodes.next values keep the play and load
							// PendingIntents from matching each other. The play intent carries the
							// index, player type, playlist id, manager prefix and title, plus a
							// load intent for the playlist file.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
							intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
								intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);

							intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio214464_PlaylistManager.getPrefix());

							if (title != null && !title.isEmpty())
								intent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);

							Intent loadIntent = Radio214464_PlaylistManager.createLoadIntent(this, "Radio214464_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(),
									loadIntent, 0);

							intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								// The PendingIntent is given to the cache service for playing this
								// track once the download completes; when unbound, the same goes
								// in a DOWNLOAD intent with auto-play on.
								if (audioCacheService != null)
									audioCacheService.startDownload(audioItem.uri, false, useService, pendingIntent);
								else {
									Intent downloadService = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadService.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
									downloadService.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
									downloadService.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadService);
								}

								String eventName = getAnalyticsEventName();
								String screenName = getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio214464");
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case 19: {
					// Delete from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null)
								audioCacheService.deleteFromCache(audioItem.uri);
							else {
								Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				}
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}

		return handled;
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// With sharing on, the share item is always shown as an icon in the bar.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; a spinner request made before the
		// menu existed is replayed now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				// Repeat choices need a playlist; without one they are left unhandled so the
				// superclass gets them.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else
					handled = false;
				break;
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				// handled stays false after a shuffle choice, so the superclass also receives it.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.goto_current_track:
				String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// The list position is saved before expansion replaces the list, so updateList can
				// restore it.
				saveListPosition();
				expandPlaylist();

				String eventName = getAnalyticsEventName();
				String screenName = getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio214464");
				break;
			case R.id.share:
				String listeningText = "";
				// Sharing prefers the service's now-playing text, adding the URI for remote items;
				// otherwise it uses our current item, and an empty result falls back to a message
				// naming the app.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						listeningText = getString(R.string.listening_to, trackTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (listeningText.length() > 0)
							listeningText += " ";
						listeningText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					listeningText = buildListeningText(audioItem);
				}

				if (listeningText.length() == 0) {
					String appName = AppInfo.getAppName(this, appNameId);
					listeningText = getString(R.string.listening_to, appName);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(sendIntent);
				break;
			default:
				handled = false;
				break;
		}

		// The superclass is consulted only for items not handled above.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// On return from the settings screen the stored request is retried through the
				// storage check when access was granted; otherwise it is dropped.
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionItem != -1)
						checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionItem);
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;
			default:

				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// The request code is the tone code stored by checkStoragePermissionAndSet; a grant
			// sets the pending item as the matching sound type.
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionItem, SOUND_TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionItem, SOUND_TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionItem, SOUND_TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending pair is cleared after every result, granted or not.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		// Binding uses a START intent with the player type; the cache service is bound separately
		// whenever it is not already bound.
		if (!(serviceBound || bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, Radio214464.this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Receivers go through LocalBroadcastManager, so only broadcasts from this process reach
		// them; each is created only if onStop has cleared it, which prevents double registration.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.Radio214464.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Does nothing until the service connects and is playing our list; onServiceConnected
		// repeats the call.
		updatePlaybackState();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable) {
			if (!Radio214464_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both bind flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views may hold a scheduled progress update, so the callback is removed from each.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if (progressBar != null)
			progressBar.removeCallbacks(progressUpdater);

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running fetch is cancelled and blinking stopped before the service reference is
		// dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (blinkTimer != null)
			blinkTimer.stop();

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The keys written here are the ones onCreate reads back, where a saved pending item
		// reopens the fetch path.
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the info dialog is showing; otherwise the
		// earlier value is saved as it stands.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Restoration is done in onCreate, so this only calls the superclass.
		super.onRestoreInstanceState(state);
	}

}
