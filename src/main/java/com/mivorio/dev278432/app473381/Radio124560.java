/*
 * Shows a radio playlist, plays it through a bound AudioService and tracks offline copies through
 * a bound AudioCacheService. onCreate builds the playlist from resource arrays, or asks
 * Radio124560_PlaylistManager to load or expand it; the manager answers through local broadcasts
 * that replace the shared playlist field. onStart binds both services and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Buttons, the options
 * menu and the per-row context menu mostly turn user actions into intents for the audio, cache,
 * ringtone or playlist services. A track-info dialog is filled in by background tasks whose
 * results come back through the handler.
 */
package com.mivorio.dev278432.app473381;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-click and context-menu listener, since refreshPlaylistView passes this for all three
 * adapter roles.
 */
public class Radio124560 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean initialized = true;
    /**
     * One checker is held statically and shared by all instances; isParentReachable asks it about
     * the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio124560_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Builds share text from an item's tags. Artist, album and year go in parentheses after the
	 * title, in that order, skipping empty ones. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)". A remote item also gets its URI appended after a space. With
	 * no title, only the URI is used, and a null item leaves the text empty.
	 */
	private String getListeningText(AudioItem ai) {
		String text = "";
		if( ai != null ) {
			String title = ai.title;
			String artist = ai.artist;
			String album = ai.album;
			String year = ai.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if( title != null && title.length() > 0 ) {
				text = title;
				// Parentheses are added only when at least one of artist, album or year is
				// present, so a bare title stays bare.
				if( hasArtist || hasAlbum || hasYear ) {
					text += " (";
					if( hasArtist ) {
						text += artist;
						if( hasAlbum ) {
							text += ", " + album;
						}
						if( hasYear ) {
							text += ", " + year;
						}
					}
					else {
						if( hasAlbum ) {
							text += album;
							if( hasYear ) {
								text += ", " + year;
							}
						}
						else if( hasYear ) {
							text += year;
						}
					}
					text += ")";
				}
				if( ai.isRemote() ) {
					if( text.length() > 0 ) {
						text += " ";
					}
					text += ai.uri;
				}
			}
			else {
				String url = ai.uri;
				if( url != null && url.length() > 0 ) {
					text = ai.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The sound request held across permission prompts. The type (1 ringtone, 2 notification, 3
	 * alarm) is also used as the permission request code, so onRequestPermissionsResult can tell
	 * which sound to set. -1 in either field means nothing is pending.
	 */
	private int pendingSoundType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Stores the request as pending, then checks storage write permission. Without it, it either
	 * shows a rationale dialog or asks the system directly. In both cases the answer arrives in
	 * onRequestPermissionsResult with the type as request code. With permission, it sets the sound
	 * at once and clears the pending request.
	 */
	@TargetApi(23)
	private void setAsSoundWithPermission(final int type, final int index) {
		pendingSoundType = type;
		pendingItemIndex = index;
		boolean hasPermission = (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio124560.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSoundType);
										break;
									// Declining clears the pending request so a later permission
									// result cannot act on a stale row index.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSoundType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingSoundType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// 1 = ringtone, 2 = notification sound, 3 = alarm sound
			switch(type) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingSoundType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting it only if
	 * newer than maxAgeMillisecs. The result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver. The latter starts an expansion from resources.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.action.LOAD", null,
				this, Radio124560_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124560_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Resolved once in onCreate and used for the app-name fallback in share text.
	 */
	int appNameResId = -1;
	/**
	 * Item whose info is being fetched. Non-null means a fetch is pending: it is saved with the
	 * instance state, and onCreate then loads the playlist with a zero max age.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	TrackInfoTask infoTask;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Result path for live streams and failed lookups. Clearing infoTask and trackInfoItem first
	 * means saved state no longer records a pending fetch. The dialog work is posted to the
	 * handler, so it runs on the thread that created the handler rather than the caller's thread.
	 */
	private void showTrackInfo(final AudioItem ai, final TrackInfo2 ti) {
		infoTask = null;
		trackInfoItem = null;
		if( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String shoutcast = "";
					// Null or empty info gives a title-only dialog with no listener statistics.
					if( ti == null || ti == TrackInfo2.empty() ) {
						trackInfoTitle = ai.title;
					}
					else {
						String lineSeparator = System.getProperty("line.separator");
						// Example: station title "Radio X" with song "Tune" gives "Radio X", a
						// blank line, then "Tune". An empty song title leaves just the station
						// title.
						trackInfoTitle = ti.getSongTitle().length() > 0? ai.title + lineSeparator + lineSeparator + ti.getSongTitle() : ai.title;
						// A non-zero status reads as online. The four statistic lines below are
						// each ended by the platform line separator, except the last.
						shoutcast = getString(ti.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineSeparator;
						shoutcast += getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_peak_listeners, ti.peakListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_max_listeners, ti.maxListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_bitrate, ti.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// Stream info carries no artist, album or year. Clearing them makes
					// onPrepareDialog hide those sections instead of showing values left from a
					// previous track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = ai.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(ai.uri);
				}
			});
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. The cancel
	 * listener covers back-press and outside taps, which fire neither button.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.
				Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dlg = builder.create();
		dlg.show();
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * Dispatches on view id. Play hands this playlist to the service and starts at the playlist's
     * current index, or 0 without a playlist. Prev and next go to the service only while it plays
     * this playlist. Otherwise they just move the local current index and repaint the list.
     */
    @Override
    public void onClick(View view) {
		if( view != null ) {
			int id = view.getId();
			if( id == R.id.play ) {
				if( audioService != null ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// The action and target class come from the bound service instance, so the
					// intent reaches whichever service class is bound.
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
							playlist != null? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio124560");
				}
			}
			else if( id == R.id.pause ) {
				if( audioService != null ) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if( id == R.id.stop ) {
				if( audioService != null ) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// isPlayingPlaylist returns true only with a non-null audioService, which makes
				// the dereference below valid.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between two modes. Any mode other than SEQUENTIAL turns shuffle
				// off.
				Playlist.ShuffleMode mode = getShuffleMode();
				if( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
				// counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	private AudioHolder pendingLoader;

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * On connect it takes the service from the binder's reference, switches it to the shared
	 * "audio_cache.dat" file, then asks it to load and delete this activity's own cache file. On
	 * disconnect only the bound flag and pendingLoader are reset; cacheService keeps its last
	 * value.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestLoadAndDelete("Radio124560_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise it checks
	 * for the file at the path the service reports.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				(new File(cacheService.getFilePath(fileName))).exists();
	}

	/**
	 * Background pass that reconciles each playlist row with its cache record. It returns true
	 * when any record was rewritten, and onPostExecute then repaints the list. The radio field
	 * must be set before execute, since doInBackground dereferences it. Cancellation is checked at
	 * every row.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio124560 radio;

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean queueAllowed;
			boolean changed = false;
			if (radio.playlist != null && radio.cacheService != null) {
				queueAllowed = NetworkState.isOnline();
				// With the audio service bound, the pass also mirrors playback state into the
				// cache records. Without it, only the cached flag is checked against the files on
				// disk.
				if( radio.audioService != null ) {
					boolean playingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem playing = playingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					for (int ix = 0; ix < count && !isCancelled(); ++ix) {
						AudioItem ai = radio.playlist.getItem(ix);
						if( ai == null ) {
							continue;
						}
						String url = ai.uri;
						boolean isPlaying = ai.isSameAs(playing);
						// Only rows that already have a cache record are reconciled; other rows
						// are left alone here.
						if( radio.cacheService.isDownloaded(url) ) {
							CacheItem item = radio.cacheService.getCacheItem(url);
							if (item.cached) {
								// A record marked cached whose file is gone is downgraded.
								boolean exists = radio.cachedFileExists(item.fileName);
								if (!exists) {
									radio.cacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if ((item.state == CacheItem.CacheState.DOWNLOADED)) {
								boolean exists = radio.cachedFileExists(item.fileName);
								if (!exists) {
									radio.cacheService.setItemStatus(url,
											CacheItem.CacheState.NONE);
								} else {
									radio.cacheService.setItemFlag(url, true);
								}
								changed = true;
							}
							CacheItem.CacheState cs = item.state;
							// Queued downloads are restarted only when the device is online and
							// the item is a downloadable, non-live track.
							if (queueAllowed && (cs == CacheItem.CacheState.QUEUED)) {
								if( ai.isDownloadable() && !ai.type.isLiveStream() ) {
									radio.cacheService.download(ai.uri);
								}
							} else if (((cs == CacheItem.CacheState.PLAYING) ||
									(cs == CacheItem.CacheState.STREAMING)) && (!playingPlaylist || !isPlaying)) {
								radio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The row the service is playing gets STREAMING or PLAYING to match the
						// service, or PAUSED when paused. A stopped service writes nothing here.
						if( playingPlaylist && isPlaying ) {
							if( radio.audioService.isPlaying() ) {
								if( radio.audioService.isStreaming() ) {
									radio.cacheService.setItemStatus(url,
											CacheItem.CacheState.STREAMING);
								}
								else {
									radio.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if( radio.audioService.isPaused() ) {
								radio.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					int count = radio.playlist.size();
					for (int ix = 0; ix < count && !isCancelled(); ++ix) {
						AudioItem ai = radio.playlist.getItem(ix);
						if( ai == null ) {
							continue;
						}
						String url = ai.uri;
						if( radio.cacheService.isDownloaded(url) ) {
							CacheItem item = radio.cacheService.getCacheItem(url);
							boolean exists = radio.cachedFileExists(item.fileName);
							// Here changed is set only after a write. Example: a cached record
							// whose file exists hits continue and leaves changed as it was. A
							// cached record whose file is missing loses its flag and sets changed.
							if (item.cached) {
								if (exists) {
									continue;
								}
								radio.cacheService.setItemFlag(url, false);
							} else {
								if (item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (exists) {
									radio.cacheService.setItemFlag(url, true);
								} else {
									radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else {
				if( radio.playlist != null ) {
					AudioCacheService cacheService = radio.cacheService;
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * The list is repainted only for a completed pass that changed something and while the
		 * list view exists.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if( isCancelled() || !changed || radio.recyclerView == null ) {
				return;
			}
			RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private CacheSyncTask syncTask;

	private boolean cacheBound;
	private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Refreshes the controls only while the bound service plays this playlist. The title is read
	 * from the service only when trackTitleView is null, which happens after playTrack or onStop.
	 * A position of -1 shows "0:00". While playing, it schedules progressUpdater one second later.
	 */
	private void updateNowPlaying() {
		if( audioService != null ) {
			if( isPlayingPlaylist() ) {
				if (audioService.hasTrack()) {
					// set track title
					if (trackTitleView == null) {
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}
					int length = audioService.getPosition();
					if (length != -1) {
						setCurrentTimeText(TimeFormatter.format(length));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying() && timeCurrentView != null) {
						// Removing any queued updater first keeps at most one pending, so repeated
						// calls do not speed up the ticks.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setCurrentTimeText("0:00");
				}
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * Pause shows only when the service is playing and the playlist is this one; in every other
	 * case Play shows. Example: the service plays a different playlist, so playing is true but
	 * playPlaylist is false, and Play stays visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if( playButton != null ) {
			if (playPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
			if( playPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set while a bindService call is in flight so onStart does not bind twice; onStop clears it.
	 */
	private boolean bindPending = false;
	/**
	 * On connect the activity refreshes its controls and starts the blink if this playlist is
	 * paused. It then shares its playlist with the service. If the service has none, it gets ours.
	 * If the service's matches ours, ours is swapped for the service's instance so both edit one
	 * object. Finally any requested auto-play runs once.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if( state == AudioService.PlaybackState.Paused ) {
					if( blinkTask != null ) {
						blinkTask.start();
					}
				}
			}
			if( playlist != null && audioService != null ) {
				Playlist playerList = audioService.getPlaylist();
				if (playerList == null || playerList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(playerList)) {
					playlist = playerList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if( playlistAdapter != null ) {
						playlistAdapter.setPlaylist(playerList);
					}
				}
				// Auto-play may not interrupt the user. Example: the service is paused on this
				// playlist, so mayAutoPlay is false and the paused track is kept. Paused on
				// another playlist, or stopped, it may start.
				boolean mayAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingPlaylist());
				// A specific track from the launch intent wins over playing the first track. Both
				// requests are cleared even when playback was not started.
				if(autoPlayTrack >= 0) {
					if( mayAutoPlay ) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst) {
					if( mayAutoPlay ) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

	/**
	 * Makes index current, then plays it only if the adapter has an item there and the service is
	 * known. trackTitleView is cleared so the next updateNowPlaying reads the new title from the
	 * service. If the connection is down, it binds with the same intent; the connection callback
	 * then refreshes the controls.
	 */
	private void playTrack(int index) {
		if( playlist != null ) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if( playlistAdapter != null ) {
			item = (AudioItem) playlistAdapter.getItem(index);
		}
		if (item != null) {
			if( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				if( !serviceBound ) {
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * These flags gate both the context-menu entries and their handlers. With ringtone,
	 * notification and alarm false, only share, info and cache entries appear.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Last title shown. It is saved across recreation and compared with the no_track text to
	 * decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * statusText is updated even when the view is not found, so the text survives until the view
	 * exists and the state is saved.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if( trackTitleView != null ) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Created when the activity is constructed, so runnables posted to it run on the activity's
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * LOADED and EXPANDED both adopt the manager's shared playlist, force repeat OFF, keep the
	 * current shuffle mode and resync the service. LOADED also saves it back to file. NOT_LOADED
	 * starts building the playlist from resources. ERROR stops the refresh spinner only for an
	 * expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( "com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed before playlist is replaced, so the test compares the service's list
				// with the old playlist. The service is updated only if it had none or was playing
				// this one.
				boolean syncItem = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				// Read before the swap, so the old playlist's shuffle mode carries over to the new
				// one.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist playerList = Radio124560_PlaylistManager.getSharedPlaylist();
				if (playerList != null) {
					playlist = playerList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylists(playlist);
					refreshPlaylistView();
					savePlaylistFile();
					if( syncItem ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
				}
			}
			else if ( "com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				startPlaylistExpansion();
			}
			else if( "com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean syncItem = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist playerList = Radio124560_PlaylistManager.getSharedPlaylist();
				if (playerList != null) {
					playlist = playerList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylists(playlist);
					refreshPlaylistView();
					if( syncItem ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if( "com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			}
			else if ("com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum valueOf throws IllegalArgumentException for a name that matches no
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	/**
	 * Maps one RingtoneManager type to its label. TYPE_ALL and any other value throw, so callers
	 * must pass exactly one of alarm, notification or ringtone.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch(type) {
			case RingtoneManager.TYPE_ALL:
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
		}

		return getString(resId);
	}

	/**
	 * Only a reported PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as
	 * a phone being present.
	 */
	private boolean hasPhoneHardware() {
		// Check for phone hardware
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid row, a non-live item and phone
	 * hardware for ringtones. Each failure shows a toast. The work is then handed to
	 * SetRingtoneService with the item, the playlist folder and the type. adapterIndex is used
	 * directly as a playlist index.
	 */
	private void setAsSound(int adapterIndex, int type) {
		if( isExternalStorageMounted() ) {
			Playlist playerList = playlist;
			if( playerList != null ) {
				AudioItem ai = null;
				if( playerList.isValidIndex(adapterIndex) ) {
					ai = playerList.getItem(adapterIndex);
				}
				if( ai == null ) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else {
					if ( ai.type.isLiveStream() ) {
						String errorText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", ai);
					intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playerList.folder);
					intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String errorText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only MEDIA_MOUNTED passes; a read-only mount reports a different state and fails.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Near-opaque white ARGB defaults, replaced by applyToolbarColor once a theme or palette color
	 * is known.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 means no muted color was found, so the controls background is left unchanged. The text
	 * color is still applied, and -1 there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int textColor) {
		if( mutedColor != -1 ) {
			toolbarColor = mutedColor;
			LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
			if (llayout != null) {
				llayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}
	
	/**
	 * Resolves the foreground color, taken from the toolbar theme when textColor is -1. It then
	 * derives the secondary color from the theme and that primary color. The primary color is used
	 * to tint the play, pause and stop icons and to color the title and time text.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			// no color given: take the text color of the toolbar theme
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = textColor;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView stv = (TextView) findViewById(R.id.track_title);
		if (stv != null) {
			stv.setTextColor(primaryColor);
		}
		TextView ctv = (TextView) findViewById(R.id.time_current);
		if (ctv != null) {
			ctv.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private Toast toast = null;

	/**
	 * One Toast is reused, so quick repeated mode changes replace the shown text instead of
	 * queuing toasts. Null or empty feedback shows nothing.
	 */
	@SuppressLint("ShowToast")
	private void showToast(String feedback) {
		if( feedback != null && feedback.length() > 0 ) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(feedback);
				toast.show();
			}
		}
	}

	/**
	 * The intent carries only the file name. The manager takes the list from the shared slot, so
	 * it must be published before the service starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.action.SAVE", null,
				this, Radio124560_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124560_playlist.json");
		Radio124560_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The activity's working playlist. It is replaced by loaded or expanded lists, and may be
	 * swapped for the service's instance when both hold the same list.
	 */
	private Playlist playlist;

	@Override
	public final void onItemClick(int index) {
		if ( index < 0 ) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio124560");
	}

	/**
	 * The group id encodes the action and the item id encodes the row, which onContextItemSelected
	 * decodes. Used groups are 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 12 download
	 * and 19 delete from cache. Track info needs a non-null item; download and delete need a
	 * downloadable, non-live one.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if( playlist != null && playlist.isValidIndex(index) ) {
			AudioItem ai = playlist.getItem(index);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneHardware()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
			// The offline cache's items for a file that can be downloaded
			if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
				if (cacheService != null && cacheService.isCached(ai.uri)) {
					menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

	/**
	 * Below API 23 writing system settings needs no grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)? (Settings.System.canWrite(this)) : true;
	}

	/**
	 * Stores the request, then explains why the settings permission is needed. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * from there. Any other outcome clears the pending request.
	 */
	@TargetApi(23)
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingSoundType = type;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.mivorio.dev278432.app473381"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * After the settings screen, a granted permission re-enters setAsSoundWithPermission with the
	 * stored request, which may still prompt for storage. Denial clears it. super runs for every
	 * request code.
	 */
	@TargetApi(23)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingItemIndex != -1) {
						setAsSoundWithPermission(pendingSoundType, pendingItemIndex);
					}
				} else {
					pendingSoundType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Request codes 1 to 3 are the sound types set in setAsSoundWithPermission, and the row comes
	 * from pendingItemIndex. An empty or denied result does nothing. The pending request is
	 * cleared after every code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * The item id carries the row index and the group id the action; -1 or an unknown group goes
	 * to super. Sound actions ask for the settings grant first on API 23 and above, then for
	 * storage. Known groups return true even when their flag or guards stop them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if( index != -1 ) {
			switch (item.getGroupId()) {
				case 1: // ringtone
					if (ringtoneAllowed) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
							requestWriteSettingsPermission(1, index);
						} else {
							setAsSoundWithPermission(1, index);
						}
					}
					break;
				case 2: // notification sound
					if (notificationAllowed) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
							requestWriteSettingsPermission(2, index);
						} else {
							setAsSoundWithPermission(2, index);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmAllowed) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
							requestWriteSettingsPermission(3, index);
						} else {
							setAsSoundWithPermission(3, index);
						}
					}
					break;
				case 4: // share
					if (shareAllowed) {
						Intent intent = null;
						if ( playlist != null ) {
							AudioItem ai = playlist.getItem(index);
							if ( ai != null ) {
								String listeningText = getListeningText(ai);
								// An empty text falls back to "listening to" plus the app name.
								if (listeningText.length() == 0) {
									listeningText = getString(
											R.string.listening_to,
											AppInfo.getAppName(this,
													appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if( intent != null ) {
							startActivity(intent);
						}
					}
					break;
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual lookup.
				case 6: // track info
					if( playlist != null ) {
						AudioItem ai = playlist.getItem(index);
						if( ai != null ) {
							trackInfoItem = ai;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;
				case 12: // download
					if( playlist != null ) {
						AudioItem ai = playlist.getItem(index);
						if( ai != null && ai.isDownloadable() && !ai.type.isLiveStream() ) {
							// Without a bound cache service the download is requested by intent.
							// With auto-play off, it only fetches the file.
							if( cacheService == null ) {
								Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", ai.uri);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
								startService(intent);
							}
							else {
								cacheService.download(ai.uri);
							}
						}
					}
					break;
				case 14:
				case 15: // play
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio124560");
					break;
				// Builds a PLAY intent for this row, including the playlist id, manager prefix,
				// title and a pending reload of the playlist file. It wraps the intent in a
				// PendingIntent that the cache service fires once the download finishes.
				case 11: // download, then play
					if( playlist != null ) {
						AudioItem ai = playlist.getItem(index);
						if( ai != null && ai.isDownloadable() && !ai.type.isLiveStream() ) {
							// Separate request codes from RequestCodes.next keep the two
							// PendingIntents distinct, since the system reuses a PendingIntent
							// whose request code and intent match an existing one.
							int downloadRequest = RequestCodes.next();
							Playlist plist = playlist;
							String title = ai.title;
							Intent playItem = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY",
									null, this, AudioService.class);
							playItem.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
							playItem.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
							if (plist != null) {
								playItem.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", plist.id);
							}
							playItem.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
									Radio124560_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playItem.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
							}
							Intent plIntent = Radio124560_PlaylistManager.createLoadIntent(this,
									"Radio124560_playlist.json");
							PendingIntent piLoadPl = PendingIntent.getService(this,
									RequestCodes.next(),
									plIntent, 0);
							playItem.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", piLoadPl);
							PendingIntent piStartPlayer = PendingIntent.getService(this,
									downloadRequest, playItem, 0
							);
							if (piStartPlayer != null) {
								if (cacheService != null) {
									cacheService.startDownload(ai.uri, false, true, piStartPlayer);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", ai.uri);
									downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", piStartPlayer);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio124560");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 16: // pause
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if( audioService != null && playlist != null ) {
						boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if( playingPlaylist && playlist.isCurrentIndex(index) ) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // stop
					if( audioService != null && playlist != null ) {
						boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if( playingPlaylist && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// On the playing row, playback stops and the stored progress is set to 0. On any
				// other row, only the cache progress is reset. The list repaints when either
				// happened.
				case 18: // reset playback position
					boolean repaint = false;
					if( audioService != null && playlist != null ) {
						boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if( playingPlaylist && playlist.isCurrentIndex(index) ) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if( cacheService != null ) {
								cacheService.setItemProgress(playlist.getUri(index), 0);
							}
							repaint = true;
						}
						else if( cacheService != null ) {
							// clear progress in cache info
								cacheService.setItemProgress(playlist.getUri(index), 0);
								repaint = true;
						}
						if (repaint) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // delete cached file
					if( playlist != null ) {
						AudioItem ai = playlist.getItem(index);
						if( ai != null ) {
							if (cacheService != null) {
								cacheService.deleteFromCache(ai.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", ai.uri);
								startService(intent);
							}
						}
					}
					break;
				case 13: // cancel download
					if( playlist != null && cacheService != null ) {
						AudioItem ai = playlist.getItem(index);
						if( ai != null ) {
							cacheService.cancelDownload(ai.uri);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Compared against by isNewBadHtml and carried through the saved instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True for any non-null URL different from lastBadHtml. A null lastBadHtml makes every
	 * non-null URL new.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Precedence is the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffle = audioService.getShuffleMode();
				} else {
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffle;
	}

	/**
	 * Shared store for REPEAT_MODE and PLAYLIST_MODE. It is separate from the activity-private
	 * preferences that hold the list position.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app473381.AudioActivity";

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Auto-play requests from launch. autoPlayTrack is the intent's track or -1. autoPlayFirst is
	 * true on a fresh, non-notification start. Each is consumed once, by whichever of
	 * refreshPlaylistView or onServiceConnected first has both a playlist and a service.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	/**
	 * The first call creates the adapter with this as its click, track and context-menu listener.
	 * Later calls only swap the playlist in. It then restores the scroll and runs any pending
	 * auto-play under the same stopped-or-paused-elsewhere rule as onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if( recyclerView == null ) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(
					this, this, this,
					playlist,
					R.layout.audio_list_row_radio124560);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if(playlist != null && audioService != null ) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingPlaylist = playlist.isSameAs(servicePlaylist);
				if( audioService.isStopped() || (audioService.isPaused() && !playingPlaylist) ) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst) {
				Playlist player = audioService.getPlaylist();
				boolean playingPlaylist = playlist.isSameAs(player);
				if( audioService.isStopped() || (audioService.isPaused() && !playingPlaylist) ) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if( prefs != null ) {
			int index = prefs.getInt("listIndex", 0);
			if( layoutManager != null ) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * playback state and current index. commit writes synchronously, so the values are stored
	 * before the call returns.
	 */
	private void saveListPosition() {
		if( layoutManager != null ) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( index == RecyclerView.NO_POSITION ) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null ) {
					editor.putInt("listIndex", index);
					if ( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean refreshNeeded;
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressWhenReady;
	boolean showingTrackInfo;
	private boolean retainedForConfig;

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainedForConfig = false;
	}

	/**
	 * True only when the service is known and its playlist is the same list as this one. Most
	 * playback UI and broadcast handling depend on this test.
	 */
	private boolean isPlayingPlaylist() {
		boolean playing = false;
		if ( audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist() ) ) {
			playing = true;
		}
		return playing;
	}

	/**
	 * Without a menu item yet, it only sets the flag, and onCreateOptionsMenu starts the spinner
	 * later.
	 */
	private void startRefreshAnimation() {
		if( refreshItem != null ) {
			refreshItem.setActionView(R.layout.refresh_action_view);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if( refreshItem != null ) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Publishes an empty playlist shell with this activity's name, modes and owner as the
	 * manager's shared playlist. It then asks the manager to expand it from the four resource
	 * arrays and save the result. The reply comes as PLAYLIST_EXPANDED or ERROR, both of which
	 * stop the spinner started here.
	 */
	private void startPlaylistExpansion() {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio124560_PlaylistManager.class);
		Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
		pb.name = "Radio124560/radio_playlist_25";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.ownerClassName = getClass().getName();
		Radio124560_PlaylistManager.setSharedPlaylist(pb.build());
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio124560_track_files);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio124560_track_titles);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio124560_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio124560_track_types);

		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124560_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this playlist. After a state change the
	 * list repaints so each row can show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( ! isPlayingPlaylist() ) {
				return;
			}
			if ( "com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action) ) {
				String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show Pause and stop the blink. Paused shows Play and
                // blinks the time. Stopped resets seek and time, stops the blink and blanks the
                // title unless it already reads no_track.
                switch( AudioService.PlaybackState.valueOf(stateName) ) {
                    case Preparing:
						if( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}
                        updatePlayPauseButtons(true);
                        if( blinkTask != null ) {
                            if( timeCurrentView != null ) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if( blinkTask != null ) {
							if( timeCurrentView != null ) {
								blinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if( blinkTask != null ) {
                            blinkTask.start();
                        }
                        break;
                    case Stopped:
                        if( seekBar == null ) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
						if( blinkTask != null ) {
                            if( timeCurrentView != null ) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}
                        break;
                    default:
                        break;
                }
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
            }
			else if ( "com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action) ) {
				// The seek position defaults to 0 when the extra is missing. The time text updates
				// even without a seek bar.
				if( seekBar != null ) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
            }
            else if ( "com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While stopped, a real title is blanked instead of
				// being replaced.
				if( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
					if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
            }
			else if ( "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action) ) {
                String infoText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if( infoText != null ) {
					setTrackTitle(infoText);
                }
            }
		}
    }
    
    private TextView trackTitleView;

    private SeekBar seekBar;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible, so it blinks while playback is
     * paused. Every stop path makes the view visible again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if( timeCurrentView != null ) {
                int visibility = blinkVisible?  View.VISIBLE: View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView timeCurrentView;

    private int displayRotation = -1;

	/**
	 * Reads the service position once a second and reposts itself on the seek bar, or on the time
	 * view when there is no seek bar, while the service plays. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if( audioService != null ) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the list
     * is set up before any playlist is shown. Saved state is restored before choosing how to load,
     * because a pending track-info fetch changes the max age. The playlist then comes from the
     * manager if busy, a saved file if expandable, or the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio124560_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps the id from its own root instead of taking a
			// new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		if( stopButton == null ) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if( stopButton != null ) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if( appNameResId == -1 ) {
			appNameResId = AppInfo.getAppNameId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if( trackInfoItem != null ) {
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
			if( statusText != null ) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		boolean isNotification = false;
		if (intent != null) {
			// Auto-play from the intent applies only to a fresh start, so recreating after
			// rotation does not restart a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			isNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = savedInstanceState == null && !isNotification;
		// While the manager is busy, the activity waits for its broadcast instead of starting
		// another load. The spinner runs only for an expansion.
		if (Radio124560_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio124560_track_types, R.array.Radio124560_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio124560_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio124560_track_types,
					R.array.Radio124560_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// one day, or no age limit while track info is being shown
				long maxAgeMilliSecs = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMilliSecs);
			} else {
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.name = "Radio124560/radio_playlist_25";
				playlistBuilder = playlistBuilder.
						fromResources(
								this,
								R.array.Radio124560_track_files,
								R.array.Radio124560_track_titles,
								R.array.Radio124560_track_descriptions,
								R.array.Radio124560_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if( display != null ) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the text color from the toolbar theme until a palette
		// color arrives.
		applyToolbarColor(-1);
    }

	/**
	 * Gives newPlaylist to the service while keeping the service's position. If the service's list
	 * differs from both the current and the new one, it returns without changes. The index is kept
	 * when it still points at the service's current item. Otherwise the item is looked up in
	 * newPlaylist, first by item and then by URI. Example: the service plays X, which its index
	 * does not point to, and X sits at row 4 of the new list, so row 4 becomes current.
	 */
	private void syncPlaylists(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
							current.getItem(index), audioService.getCurrentItem() )) {
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null) {
							index = newPlaylist.indexOf(ai);
							if (index == -1) {
								index = newPlaylist.indexOfUri(ai.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever it had a playlist, including
				// when the current-index step was skipped.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

    /**
     * Reads the player type preference, then binds the audio service with a START intent unless
     * bound or already binding, and binds the cache service. It registers the three receivers with
     * the local broadcast manager. The null checks keep repeated onStart calls from registering
     * twice; onStop clears them again.
     */
    @Override
    public void onStart() {
        super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if( !serviceBound && !bindPending ) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if( !cacheBound ) {
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if( audioServiceReceiver == null ) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		if( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null ) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Does nothing until the audio connection arrives, since updateNowPlaying needs
		// audioService.
		updateNowPlaying();
    }

	@Override
    public void onResume() {
		super.onResume();
    }

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Applies the mode to the service and the playlist, stores it under REPEAT_MODE and shows
	 * feedback. The options menu passes null feedback, so it shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
		if( audioService != null ) {
			audioService.setRepeatMode(mode);
		}
		if( playlist != null ) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null ) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * Sets the mode on both this playlist and the service's, which may be the same object, then
	 * stores it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
		if( playlist != null ) {
			playlist.shuffleMode = mode;
		}
		Playlist playerList = audioService != null ? audioService.getPlaylist() : null;
		if( playerList != null ) {
			playerList.shuffleMode = mode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null ) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ( feedback != null && feedback.length() > 0 ) {
			showToast(feedback);
		}
	}

	/**
	 * Every key written here is read back in onCreate, so the key strings must match in both
	 * places. The dialog scroll is captured only while the dialog and its view exist.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if( trackInfoItem != null ) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if( showingTrackInfo && trackInfoView != null ) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if( sv != null ) {
				trackInfoScrollY = sv.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle items leave handled false, so super also sees them. Share prefers the service's
	 * now-playing text plus a remote URI. Without a service track, it uses the playlist's current
	 * item, then the app name. Refresh saves the list position before re-expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch( item.getItemId() ) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String listeningText = "";
				if( audioService != null && audioService.hasTrack() ) {
					String status = audioService.getNowPlayingText();
					if( status != null && status.length() > 0 &&
							!status.equals(getString(R.string.no_track)) ) {
						listeningText = getString(R.string.listening_to, status);
					}
					AudioItem ai = audioService.getCurrentItem();
					if( ai != null && ai.isRemote() ) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += ai.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = getListeningText(playlist.getCurrentItem());
				}
				if (listeningText.length() == 0) {
					listeningText = getString(
							R.string.listening_to,
							AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if( audioService != null ) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				startPlaylistExpansion();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio124560");
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Share is forced into the toolbar when enabled and removed otherwise. The refresh item exists
	 * only when the playlist can be refreshed. It is kept so the spinner can be attached, and a
	 * spinner requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Releases what onStart acquired: it cancels the sync pass, unbinds both services and
	 * unregisters the three receivers. It also removes queued progress updates and drops cached
	 * views so they are looked up again on return. bindPending is reset together with serviceBound
	 * so the next onStart can bind.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Not saved while the manager is busy, so a running save or expansion is not overwritten.
		if (playlistExpandable && !Radio124560_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylistFile();
		}
		if( syncTask != null ) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if( serviceBound ) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if( cacheBound ) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if( timeCurrentView != null ) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if( seekBar != null ) {
			seekBar.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running info lookup so its callback finds no pending item, stops the blink and
	 * drops the service reference before super.
	 */
	@Override
	public void onDestroy() {
		if( infoTask != null ) {
			infoTask.cancel(true);
			infoTask = null;
		}
        trackInfoItem = null;
		blinkTask.stop();
		audioService = null;
		super.onDestroy();

	}

    /**
     * Resyncs an expandable playlist after returning: an EXPANDED status is expanded again, and a
     * SAVED one is reloaded with a one-day max age. Other statuses leave the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
		if(playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio124560_PlaylistManager.readStatus(this);
			if( status == PlaylistStatus.EXPANDED ) {
				startPlaylistExpansion();
			}
			else if( status == PlaylistStatus.SAVED ) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
    }

	/**
	 * TRACK_INFO fills the view made in onCreateDialog. Each section shows its heading, divider
	 * and text only when the text is non-empty. GETTING_TRACK_INFO starts the lookup for
	 * trackInfoItem: stream info for live streams, asset tags for bundled files and remote tags
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch( id ) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo) {
					if( trackInfoView != null ) {
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									trackInfoTitle : getString(R.string.track_has_no_title));
						}
						View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
						View artistDivider = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeader != null) {
								artistHeader.setVisibility(View.VISIBLE);
							}
							if (artistDivider != null) {
								artistDivider.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeader != null) {
								artistHeader.setVisibility(View.GONE);
							}
							if (artistDivider != null) {
								artistDivider.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}
						View albumHeader = trackInfoView.findViewById(R.id.album_heading);
						View albumDivider = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeader != null) {
								albumHeader.setVisibility(View.VISIBLE);
							}
							if (albumDivider != null) {
								albumDivider.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeader != null) {
								albumHeader.setVisibility(View.GONE);
							}
							if (albumDivider != null) {
								albumDivider.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}
						View yearHeader = trackInfoView.findViewById(R.id.year_heading);
						View yearDivider = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeader != null) {
								yearHeader.setVisibility(View.VISIBLE);
							}
							if (yearDivider != null) {
								yearDivider.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeader != null) {
								yearHeader.setVisibility(View.GONE);
							}
							if (yearDivider != null) {
								yearDivider.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
						View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeader != null) {
								shoutcastHeader.setVisibility(View.VISIBLE);
							}
							if (shoutcastDivider != null) {
								shoutcastDivider.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeader != null) {
								shoutcastHeader.setVisibility(View.GONE);
							}
							if (shoutcastDivider != null) {
								shoutcastDivider.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}
						View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
						View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeader != null) {
								descriptionHeader.setVisibility(View.VISIBLE);
							}
							if (descriptionDivider != null) {
								descriptionDivider.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll runs after the description text has
									// been laid out; scrolling right away could be clamped to the
									// old content height.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeader != null) {
								descriptionHeader.setVisibility(View.GONE);
							}
							if (descriptionDivider != null) {
								descriptionDivider.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case GETTING_TRACK_INFO_DIALOG:
				if( trackInfoItem != null ) {
					final AudioItem ai = trackInfoItem;
					if (ai.type.isLiveStream()) {
						// A stream is queried only when its URL is new; otherwise the dialog opens
						// at once with empty info.
						if (isNewBadHtml(ai.uri)) {
							trackInfoItem = ai;
							StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
								@Override
								public void onResult(TrackInfo2 trackInfo) {
									showTrackInfo(ai, trackInfo);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							infoTask = streamTask;
							streamTask.execute(new String[]{ai.uri});
						} else {
							showTrackInfo(ai, TrackInfo2.empty());
						}
					} else {
						trackInfoItem = ai;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onResult(final TrackInfo2 trackInfo) {
								// A non-null result is applied through the handler: it closes the
								// progress dialog, copies the tags and opens the info dialog.
								if( trackInfo != null ) {
									if( handler != null ) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(GETTING_TRACK_INFO_DIALOG);

												trackInfoItem = null;
												trackInfoTitle = trackInfo.title;
												trackInfoArtist = trackInfo.artist;
												trackInfoAlbum = trackInfo.album;
												trackInfoYear = trackInfo.year;
												trackInfoDescription = ai.description;
												trackInfoShoutcast = "";
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(TRACK_INFO_DIALOG);
											}
										});
									}
								}
							}
						};
						if (ai.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;
							try {
								String fileName = ai.uri;
								String prefix = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder prefixes the asset path. Example:
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								if (prefix != null && !"".equals(prefix)) {
									fileName = prefix + "/" + fileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(ai, TrackInfo2.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask urlTask = new RemoteInfoTask(callback);
							infoTask = urlTask;
							urlTask.execute(new String[]{ai.uri});
						}
					}
				}
				else {
					// Nothing to fetch, for example when the dialog is prepared again after
					// recreation, so the progress dialog is removed.
					if ( handler != null ) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder;
		switch( id ) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.
						Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and clears the pending
				// item, so a late result is not restored after recreation.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if( infoTask != null ) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Receives the two SetRingtoneService broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if( "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(intentAction) ) {

			}
			else if( "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(intentAction) ) {

			}
		}
	}
}
