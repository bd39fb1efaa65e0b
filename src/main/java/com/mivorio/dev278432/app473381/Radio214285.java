/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a second bound AudioCacheService for offline copies. onStart binds both services and
 * registers local broadcast receivers; onStop saves state, unbinds and unregisters them, so the
 * service references and receivers are live only between those calls. Playlists come from a
 * Radio214285_PlaylistManager service: the activity starts LOAD, EXPAND or SAVE requests, and the
 * resulting playlist comes back through the manager's shared playlist slot when a PLAYLIST_LOADED
 * or PLAYLIST_EXPANDED broadcast arrives. Most playback actions first check that the service's
 * playlist is the same as the activity's, so controls and broadcasts from another screen's
 * playback leave this screen alone. Context menu actions set ringtones behind write-settings and
 * storage permission prompts, share track text, manage cached downloads and fetch track info
 * through async tasks shown in managed dialogs.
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
import android.text.format.DateUtils;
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

public class Radio214285 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Application-name resource id used for the fallback share text; -1 marks it unset, and
     * onCreate replaces only that value with AppInfo.getAppNameId.
     */
    int appNameId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarSwatchColor;
    /**
     * Sound request that is waiting on a permission answer: the event code (1 ringtone, 2
     * notification, 3 alarm, matching the context menu group ids) and the playlist index it
     * applies to. Both are -1 when nothing is pending and are reset after every grant, denial,
     * cancel or completed request.
     */
    private int pendingPermissionCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * The activity's own playlist. It can be swapped for the service's equal copy in
	 * onServiceConnected or for the manager's shared playlist when a load or expand broadcast
	 * arrives, so code must not keep an old reference to it.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcast;
	private AudioHolder cacheHelper;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Cache reconciliation task; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state, and broadcasts compare
	 * it with the no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
	/**
	 * One Toast reused by showToast: it is created lazily with empty text and then given each new
	 * message with setText.
	 */
	private Toast toast = null;

    private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Text blocks shown by the track info dialog. showTrackInfo fills them, onPrepareDialog copies
	 * them into the dialog view, and they survive recreation through the instance state keys
	 * below.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress. It is saved as a
	 * parcelable under GETTING_TRACK_INFO, and onCreate treats its presence as a fetch that was
	 * running before recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task; cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by differsFromLastHtml to choose between fetching stream info and showing empty
	 * info. Declared volatile so a write on one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;

    /**
     * Colors used to tint the playback controls; applyThemeColor overwrites them from the toolbar
     * theme or the swatch fallback.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
	/**
	 * serviceBound becomes true when the connection reports the service. serviceBinding is set
	 * before bindService so onStart does not issue a second bind while one is still pending.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read when the context menu is built and again when an item is chosen. With
     * ringtone, notification and alarm false, those three sound entries are not added to the menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
    private boolean shareInMenu = true;

	/**
	 * True when the track resources need expanding through the playlist manager. It is saved in
	 * the instance state and controls saving in onStop, reloading in onRestart and whether
	 * onCreate loads or builds the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification. It asks for track 0 to start
	 * once both the playlist and the service exist, and is cleared after that single attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the instance is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Phase of the blink: each tick shows the time when this is true, hides it when false, then
	 * flips it.
	 */
	private boolean titleBlinkVisible = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is the refresh action, null until the options menu exists or when refresh is not
	 * offered. startProgressWhenReady records a spinner request made before the menu existed.
	 * needRefreshAction decides whether the refresh item stays in the menu. All three are saved
	 * across recreation.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Static, so one parent-reachability checker is shared by every instance of this activity.
	 */
	private static boolean firstRun = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * A no-argument Handler is tied to the looper of the thread that creates the activity, so
	 * runnables posted from showTrackInfo and onPrepareDialog run there and may touch views.
	 */
	private final Handler handler = new Handler();

    /**
     * While paused, the elapsed-time label flashes: each tick toggles it between visible and
     * invisible. Starting from titleBlinkVisible false, the first tick hides it. Playback states
     * other than Paused stop the blinker and force the label back to VISIBLE.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

	/**
	 * Track index from the "AutoPlayTrack" launch extra, read only on first creation; -1 means
	 * none. It takes priority over autoPlayPending and is cleared after one attempt, whether or
	 * not playback started.
	 */
	private int autoPlayTrack = -1;
    /**
     * When the audio service connects, the activity refreshes the controls, resumes the blink if
     * our playlist is paused, aligns the two playlists, and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // serviceRef.get() may return null, so everything that follows checks audioService
            // before using it.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
			updatePlaybackDisplay();

            // Restarts the pause blink after rebinding, because the Paused broadcast may have been
            // sent while no receiver was registered.
            if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// Keep the activity and the audio service on the same playlist
			if (playlist != null && audioService != null) {
				Playlist otherPlaylist = audioService.getPlaylist();
				if (otherPlaylist != null && otherPlaylist.size() != 0) {
						if (playlist.isSameAs(otherPlaylist))
						{
							// The service already holds an equal playlist; use its copy
							playlist = otherPlaylist;

							// Each time the service is given a playlist here, the activity sets
							// the same player type and turns off the service's own auto-play.
							// Starting playback stays with playTrack below.
							audioService.playerType = 3;
                            audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(otherPlaylist);
							}
						}
				} else {
					// The service has no playlist yet; give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
                    audioService.setAutoPlay(false);
				}

				// Auto-play must not interrupt existing playback. Stopped service: play. Paused on
				// another playlist: play. Playing anything, or paused on this playlist: leave it
				// alone. For example, a relaunch while our playlist is paused keeps the paused
				// track instead of restarting at track 0.
				boolean shouldPlay = audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingCurrentPlaylist());
				// The explicit track index wins over the generic pending flag. Both flags are
				// cleared even when shouldPlay is false, so auto-play is tried at most once per
				// launch.
				if (autoPlayTrack >= 0) {
					if (shouldPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (shouldPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private AudioService audioService;

    /**
     * When the cache service connects, it is pointed at the shared cache file first and then asked
     * to load and delete this activity's own cache file, CACHE_FILE.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and cacheHelper. audioCacheService keeps its last reference.
            cacheBound = false;
			cacheHelper = null;
        }
    };

	//region Restore/save status strings
    // Restore/save status strings
    private static final String STATUS_TEXT_STATE = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    //endregion

    //region Receivers
    // Receives playback broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or is not a constant name, so
				// the service must send one of the PlaybackState names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is loading: show its now-playing text and the pause button, stop
                    // any blink, and reset seek bar and time to the start.
                    case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
                        break;

                    case Stopped:
						// onStop sets seekBar to null, so the first stop after a restart looks the
						// view up again here.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Blanks the title after a stop unless it currently shows the no_track
						// text. If statusText is "no track" it stays; if it is a song name it
						// becomes empty. A null statusText is also left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
                        break;

                    case Playing:
						updatePlaybackDisplay();

						updatePlayPauseButtons(true);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
                        break;

                    // The paused state is shown by blinking the time label instead of changing the
                    // title.
                    case Paused:
						updatePlayPauseButtons(false);

						if (titleBlinker != null) {
							titleBlinker.start();
						}
                        break;
                }

				// Every state change redraws all rows so the adapter can show the new state on the
				// current item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates the seek bar when it exists. Once onStop has set it to null, only the
				// time text changes until a Stopped broadcast looks it up again.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. Non-empty text is blanked
				// when the service is stopped and the title does not already say no_track. For
				// example, a late "Song A" arriving after a stop shows nothing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title unchanged.
				String errorString = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (errorString != null) {
					setTrackTitle(errorString);
				}
            }
        }
    }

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
     * Results of manager requests arrive here. The playlist itself is not in the intent; it is
     * read from the manager's static shared slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if ("com.mivorio.dev278432.app473381.Radio214285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must be computed before playlist is replaced: it asks whether the service has no
				// playlist or holds one the same as the old activity playlist, and only then is
				// the service moved to the new one.
				boolean updateAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
				// The shuffle mode comes from the current playlist, or else the service, or else
				// SEQUENTIAL (see getPlaylistOrder), and is copied onto the incoming playlist.
				Playlist.ShuffleMode oldShuffle = getPlaylistOrder();

				Playlist newPlaylist = Radio214285_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					// Keep the current repeat and shuffle settings on the newly loaded playlist
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					// Runs before the view refresh so the new playlist already carries the
					// service's current index and playback state when its rows are drawn.
					syncPlaylistWithService(playlist);

					refreshPlaylistView();
					// Only a loaded playlist is saved here. An expanded one is saved by the
					// manager, because expandPlaylist sends SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (updateAudioServicePlaylist) {
						audioService.setPlaylist(newPlaylist);
						audioService.playerType = 3;
					}

					updatePlaybackDisplay();

					// Same pause-blink restart as on connection, now that the displayed playlist
					// has changed.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev278432.app473381.Radio214285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no saved playlist yet, so build one
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app473381.Radio214285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same ordering rule as for PLAYLIST_LOADED: decide about the service before the
				// playlist field changes.
				boolean updateAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffle = getPlaylistOrder();

				Playlist newPlaylist = Radio214285_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					// Keep the current repeat and shuffle settings on the newly expanded playlist
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();
					if (updateAudioServicePlaylist) {
						audioService.setPlaylist(newPlaylist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no playlist came back, so the refresh spinner always stops after
				// an expand result.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev278432.app473381.Radio214285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.Radio214285.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// PlaylistStatus.valueOf throws for an unknown name. Only ERROR_EXPANDING has
					// an effect, stopping the spinner started by expandPlaylist; other error
					// statuses are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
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

    // Carries the service's current track and playback state over to a newly loaded playlist
    // and hands that playlist to the service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. If the service has no
        // playlist, it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist does not match the old activity playlist, it must be
                // the same as the new one, or the method returns and the service keeps its
                // unrelated playlist. If it does match, the index is not remapped, but the state
                // is still copied and the playlist handed over.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item. Otherwise the current item is searched in the new playlist, by item
                    // and then by uri. For example, a current track at service index 4 that sits
                    // at index 2 in the new list gives 2.
                    int audioServiceItemIndex = audioServicePlaylist.getCurrentIndex();
                    if (audioServiceItemIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(audioServiceItemIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            audioServiceItemIndex = newPlaylist.indexOf(serviceCurrentItem);
                            if (audioServiceItemIndex == -1) {
                                audioServiceItemIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            audioServiceItemIndex = -1;
                        }
                    }

                    // -1 (item not found) or an out-of-range index leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(audioServiceItemIndex)) {
                        newPlaylist.setCurrentIndex(audioServiceItemIndex);
                    }
                }
                // The playlist's copy of the playback state lets rows and later saves show what
                // the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    //endregion

    //region OnItemClick
    // Called when track title is clicked. Start playing that item in the audio service.
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

		// Analytics
		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio214285");
    }
    //endregion

    //region AudioItem context menu

    @Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id encodes the action and its item id the playlist position;
		// onContextItemSelected reads both back. An invalid position adds no entries at all.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
		    menu.add(TRACK_INFO_MENU_ITEM, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

        // Setting a ringtone also needs a phone radio, so devices without one do not get that
        // entry.
        if (ringtoneEnabled && hasCellularRadio()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
        if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
        if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
        if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
		// The offline cache's items for a file that can be downloaded
		if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
			if (audioCacheService != null && audioCacheService.isCached(track.uri)) {
				menu.add(AUDIO_CONTEXT_MENU_REMOVE_DOWNLOADED, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
			} else {
				menu.add(AUDIO_CONTEXT_MENU_STREAM, position, Menu.NONE, R.string.audio_context_menu_download);
			}
		}

    }
    //endregion

    //region AudioItem and ringtone functions
    private String buildNowPlayingText(AudioItem audioItem) {
        // With a title, metadata is appended in parentheses: title "Song", album "Best", artist
        // "Band", no year gives "Song (Best, Band)". A remote item then adds a space and its uri.
        // Without a title the uri alone is used. The result is always passed through the
        // listening_to format string, even when it is empty.
        String result = "";
        if (audioItem != null) {
			if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
                result = audioItem.title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
							result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
						if (hasYear) {
							result += ", " + year;
						}
                    } else if (hasYear) {
						result += year;
                    }
                    result += ")";
                }
                if (audioItem.isRemote())
                {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else {
				if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        result = getString(R.string.listening_to, result);
        return result;
    }

    private void setSoundWithPermission(int eventCode, int itemIndex) {
        // The pending code and index are stored first because the dialog callbacks and
        // onRequestPermissionsResult read them later, after this method has returned.
        pendingPermissionCode = eventCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, a confirmation explains the request first. Otherwise
            // the system prompt is shown directly, using the event code as the request code so
            // onRequestPermissionsResult can pick the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener yesNoListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field at click time, so it uses the code
                                        // stored by this method unless another request has
                                        // replaced it.
                                        ActivityCompat.requestPermissions(Radio214285.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
										pendingItemIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
								pendingItemIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), yesNoListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, eventCode);
            }
        } else {
            // Permission already granted: act at once. Codes other than 1, 2 and 3 do nothing, and
            // the pending state is cleared in every case.
            switch (eventCode) {
                case 1:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
			pendingItemIndex = -1;
        }
    }

    private void loadPlaylist(long expirationInterval) {
		// Asks the manager to read the saved playlist file, passing the maximum age in
		// milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast, and the second one triggers expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214285.PlaylistManager.action.LOAD", null, this, Radio214285_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInterval);
        startService(intent);
    }

	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// The task and pending item are cleared at once, so a later save or cancel no longer sees
		// a fetch in progress. The dialog work is posted to the handler's thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_AUDIO_TRACK_INFO_DIALOG);

					String shoutcastInfo = "";
					// A null result or the shared TrackInfo2.empty() instance gives just the item
					// title and no statistics. Otherwise the stream's song title follows the item
					// title after a blank line, and the listener and bitrate figures fill the
					// stats block, one per line.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcastInfo =
								getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
										getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
										getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
										getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
										getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Album, artist and year are blanked so onPrepareDialog hides those sections;
					// only title, stats and description can appear.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new info dialog starts scrolled to the top; only a recreated dialog
					// restores a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

    private void showConfirmDialog(String messageText,
								   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        // The same listener serves both buttons and tells them apart by the `which` argument.
        // Dismissing by back or outside touch goes to the cancel listener instead, so callers
        // reset their pending state in both places.
        alertBuilder.setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows the play button while the service plays another screen's playlist, so this screen
        // never offers to pause playback it does not own. When both views exist, exactly one of
        // them is visible.
        playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    private boolean differsFromLastHtml(String html) {
        // False for a null uri. Otherwise true unless the uri equals lastBadHtml. onPrepareDialog
        // uses it to skip a stream fetch for that one uri.
        return html != null && !html.equals(lastBadHtml);
    }

    // True when the cache service has the named file on storage
    private boolean cachedFileExists(String fileName) {
        // An empty or null name, or an unbound cache service, counts as not on storage.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void requestWriteSettingsPermission(int eventCode, int itemIndex) {
        // Used when the app may not modify system settings. Confirming opens the system screen for
        // this package with request code 50, and onActivityResult resumes the stored request from
        // there. Declining or cancelling drops it.
        pendingPermissionCode = eventCode;
		pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener yesNoListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
								pendingItemIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
						pendingItemIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request), yesNoListener, cancelListener);
    }

    private void setPlaylistOrder(Playlist.ShuffleMode mode, String message) {
        // The activity's and the service's playlists may be different objects, so both get the
        // mode. The mode name is stored under PLAYLIST_MODE with a synchronous commit. Menu
        // callers pass a null message and get no toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, repeat goes through the service's setRepeatMode, while the activity
        // playlist gets the field directly. The mode name is kept under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing. Each call replaces the text of the single reused
        // toast.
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
    //endregion

    //region applyThemeColor
    // Tints the playback controls to match the toolbar theme
    private void applyThemeColor(int color) {
		// -1 means no color was given: use the primary color of the toolbar theme. If the theme
		// attribute does not resolve, toolbarColor keeps its previous value.
		if (color == -1) {
			int toolbarStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyleResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleResId));
				toolbarColor = color;
			}
		} else {
			toolbarColor = color;
		}

		// The text color starts equal to toolbarColor and becomes the theme's secondary color for
		// that background when the toolbar theme resolves.
		toolbarTextColor = toolbarColor;
		int toolbarStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyleResId != 0) {
			toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleResId), toolbarColor);
		}

		// Local views shadow the fields with the same names and are looked up fresh, so tinting
		// still works before the fields are filled.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
    }
    //endregion

    //region SetRingtone
    // Asks SetRingtoneService to use the selected item as a ringtone, notification or alarm sound
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for ringtones only. The first failure shows a long toast and
        // stops. Success sends the item, its folder and the type to SetRingtoneService.
        if (isExternalStorageMounted() != true) {
            // getRingtoneTypeName throws for anything but the three RingtoneManager types, so
            // callers must pass one of those.
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}
            if (item != null) {
                if (item.type.isLiveStream())
                {
                    Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

				if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					toast.show();
					return;
				}

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }
    //endregion

    //region setCurrentTimeText
	private void setCurrentTimeText(String text)
	{
		// The view is looked up lazily; if the layout has no time label, the call does nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
	}
    //endregion

    //region playTrack
    // Starts the audio service and plays the selected track index from the playlist
    private void playTrack(int position) {
		if (playlist != null) {
			// The cursor moves even when no service is bound, so a later play button press starts
			// from this index.
			playlist.setCurrentIndex(position);
		}
        // The item is taken from the adapter at the same position. Without an adapter, an item or
        // a bound service nothing is started. The playlist is handed to the service before the
        // start intent so the index refers to our list.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
            audioService.setAutoPlay(false);

			Intent serviceStartIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceStartIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            startService(serviceStartIntent);
            // Setting the cached view to null makes the next updatePlaybackDisplay fetch the
            // service's now-playing text, because that method only sets the title while this field
            // is null.
            trackTitleView = null;

            // If the service is not yet bound, binding with the same intent lets
            // onServiceConnected refresh the display later; otherwise the display is refreshed
            // now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackDisplay();
            }
        }
    }
    //endregion

    //region setTrackTitle
    private void setTrackTitle(String titleText)
	{
		// The text is kept even when the view cannot be found, so it is still saved and restored
		// with the instance state.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
	}
    //endregion

    //region getRingtoneTypeName
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        // Maps the three RingtoneManager types to the words used in toast messages; any other
        // value throws IllegalArgumentException.
        switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

			case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

			case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }
    //endregion

    //region getEventPrefix
    // Returns a prefix used to log analytics events for this activity
	private static String getEventPrefix() {
        // Lower-casing "Radio" gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    //endregion

    //region expandPlaylist
	private void expandPlaylist() {
		// Uses the application context so the request is not tied to this activity instance. An
		// empty playlist with this screen's name, owner class and shuffle mode goes into the
		// shared slot before the EXPAND request starts. The track resources are passed by array
		// id.
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214285.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio214285_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio214285/radio_playlist_55";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistOrder();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio214285_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio214285_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio214285_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio214285_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio214285_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }
    //endregion

    //region refreshPlaylistView
	private void refreshPlaylistView() {
		// The first call creates the adapter with this activity as all three listeners; later
		// calls only swap the playlist, which keeps the adapter's scroll and view state.
		if (recyclerView == null) {
			return;
		}
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio214285));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

		restoreScrollPosition();

		// Returning here keeps both auto-play flags set, so onServiceConnected can still start
		// playback once the service appears.
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			// Start the requested track unless the service is already busy with this playlist
			boolean shouldPlay = false;
			boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
			// Same rule as in onServiceConnected: start only when the service is stopped, or
			// paused on a playlist that is not the same as ours.
			if (audioService.isStopped()) {
				shouldPlay = true;
			} else {
				if (audioService.isPaused() && !playlistsMatch) {
					shouldPlay = true;
				}
			}

			if (shouldPlay) {
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
				} else {
					playTrack(0);
				}
			}

			// The requested index is used up even when playback was skipped, so a later refresh
			// cannot restart it.
			autoPlayTrack = -1;
		} else {
			if (!autoPlayPending) {
				return;
			}

			boolean shouldPlay = false;
			boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()) {
				shouldPlay = true;
			} else {
				if (audioService.isPaused() && !playlistsMatch) {
					shouldPlay = true;
				}
			}

			if (shouldPlay) {
				playTrack(0);
			}
		}

        // Reached from both auto-play paths once service and playlist exist, so the generic
        // request is also tried only once.
        autoPlayPending = false;
    }
    //endregion

    //region getAudioPrefs, getPlaylistOrder, restoreScrollPosition, saveScrollPosition, isPlayingCurrentPlaylist,
	private SharedPreferences getAudioPrefs() {
		// A package-wide file: for this package the name is
		// "com.mivorio.dev278432.app473381.AudioActivity", so the shuffle and repeat modes are
		// shared by every activity in the package that uses the same name.
		return getSharedPreferences(this.getClass().getPackage().getName() + ".AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			// Priority: the activity playlist's mode, then the service's, then SEQUENTIAL when
			// neither exists.
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreScrollPosition() {
		// getPreferences is private to this activity class. A missing "listIndex" scrolls to row
		// 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}

		// If no row is completely visible, NO_POSITION is replaced by 0. The player state and
		// current track are stored next to the scroll index.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}

		editor.putInt("listIndex", listIndex);

		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		editor.commit();
	}

	private boolean isPlayingCurrentPlaylist() {
		// The central ownership test: true only with a bound service whose playlist is the same as
		// ours. The receiver, buttons and display updates all depend on it.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
			// Before Android 6.0 the write-settings permission is granted at install, so the check
			// passes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)	// Marshmallow
			{
                return Settings.System.canWrite(this);
			}
			else
			{
				return true;
			}
	}

	private boolean hasCellularRadio() {
        TelephonyManager telMon = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as having a radio; otherwise any phone
        // type but PHONE_TYPE_NONE counts.
        boolean result = true;
        if (telMon != null) {
            result = telMon.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    //endregion

    //region startRefreshAnimation, stopRefreshAnimation, updatePlaybackDisplay, savePlaylist
	private void startRefreshAnimation() {
		// Before the options menu exists, refreshItem is null, so the request is only remembered
		// and onCreateOptionsMenu starts the spinner later.
		boolean startWhenReady = true;
		if (refreshItem != null) {
			startWhenReady = false;
			refreshItem.setActionView(R.layout.refresh_action_view);
		}
		startProgressWhenReady = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackDisplay() {
		// Does nothing unless the service plays our playlist, so another screen's track never
		// shows here.
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position of -1 displays "0:00".
				setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps one pending updater, however often this method
					// runs. The first tick comes one second later.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214285.PlaylistManager.action.SAVE", null, this, Radio214285_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist goes into the shared slot before the SAVE request is started; completion is
		// reported as PLAYLIST_SAVED, which this activity ignores.
		Radio214285_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
    //endregion

    //region MivorioActivity implementation
    @Override
    public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
	protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
		// A swatch of -1 leaves the controls' background unchanged. The fallback color always goes
		// to applyThemeColor, where -1 again means derive from the theme.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColor(fallbackColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio214285_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
    //endregion

    //region onActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
				// Request code 50 comes from requestWriteSettingsPermission. If the permission is
				// now granted and a request is still pending, it resumes through
				// setSoundWithPermission, which may still ask for storage access. Otherwise the
				// pending request is dropped.
				if (canWriteSettings()) {
					if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
						setSoundWithPermission(pendingPermissionCode, pendingItemIndex);
					}
				} else {
					pendingPermissionCode = -1;
					pendingItemIndex = -1;
				}
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
    //endregion

    //region onBackPressed
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    //endregion

    //region onClick
	@Override
	public void onClick(View view) {

        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The play button hands our playlist to the service before starting it, so it
                    // also takes playback over from another screen. The track index is the
                    // playlist's cursor, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
					Intent serviceStartIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceStartIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
					serviceStartIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(serviceStartIntent);
					// Analytics
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio214285");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent serviceStartIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceStartIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceStartIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceStartIntent);
                }
                break;

            case R.id.prev:
                // While the service plays our playlist it moves the track. Otherwise only the
                // local cursor moves and rows are redrawn, so the next play starts at the new
                // position.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceStartIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceStartIntent);
                } else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceStartIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceStartIntent);
                } else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
                break;

            case R.id.indicator_shuffle:
				// Toggles between the two modes and confirms with a short toast.
				if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
					setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the current mode
                // counts as OFF, so the first press selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;

				case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;

				case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;
                }
                break;
			}
        }
    }
    //endregion
    
    //region onContextItemSelected
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// The item id is the playlist position set in onCreateItemContextMenu; -1 means the entry
		// is not one of ours.
		if (itemId == -1) {
			return super.onContextItemSelected(menuitem);
		}

		// Cases either call the bound cache service directly, or, when it is not bound, build an
		// intent and set done so the service is started after the switch. played triggers the
		// analytics event.
		Intent intent = null;
		boolean done = false;
		boolean played = false;

		switch (menuitem.getGroupId()) {
			// Only records the item and opens the progress dialog; onPrepareDialog for that dialog
			// starts the fetch.
			case TRACK_INFO_MENU_ITEM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(GETTING_AUDIO_TRACK_INFO_DIALOG);
					}
				}
				break;

			case 1:
				if (ringtoneEnabled) {
					// Write-settings access comes first. Without it the user goes through the
					// system settings screen, and onActivityResult continues with the storage
					// check.
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							// Falls back to "listening to" plus the app name when the built text
							// is empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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

			case AUDIO_CONTEXT_MENU_REMOVE_DOWNLOADED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Without a bound cache service, a DELETE intent starts the service with
						// the uri instead.
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
							done = true;
						} else {
							audioCacheService.deleteFromCache(audioItem.uri);
						}
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_STREAM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// The same downloadable, non-live test as when the menu was built, repeated in
					// case the item changed.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
							done = true;
						}
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The play and load PendingIntents get separate RequestCodes.next()
						// values, so Android does not treat them as the same PendingIntent. The
						// play intent carries the track index, player type, playlist id, manager
						// prefix, optional title and the load intent, and is handed to the
						// download.
						int requestId = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent internalPlayIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
						internalPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
						internalPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							internalPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						internalPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio214285_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							internalPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackTitle);
						}

						Intent loadPlaylistIntent = Radio214285_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
						internalPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, internalPlayIntent, 0);
						// played is set whether the download went through the bound service or a
						// started intent; a null PendingIntent shows an error instead.
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							} else {
								intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);
								done = true;
							}
							played = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_WHOLE_TRACK:
			case AUDIO_CONTEXT_MENU_STREAM_AND_PLAY:
				// Both groups start the track directly through playTrack.
				playTrack(itemId);
				played = true;
				break;

			case AUDIO_CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					// Stop and pause act only when the chosen row is the current item of our
					// playlist inside the service; other rows are ignored.
					boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
					boolean processStopping = playlistsMatch && playlist.isCurrentIndex(itemId);
					if (processStopping) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						done = true;
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null) {
					boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
					boolean processControl = playlistsMatch && playlist.isCurrentIndex(itemId);
					if (processControl) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						done = true;
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_PLAY:
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					// On the current item, playback is stopped before the saved progress is reset
					// to 0. On another item only the progress is reset, and only with a bound
					// cache service. Rows are redrawn after any reset.
					boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
					boolean processPlaying = playlistsMatch && playlist.isCurrentIndex(itemId);
					if (processPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuitem);
		}

		if (done) {
			if (intent != null) {
				startService(intent);
			}
		}

		if (played) {
			// Analytics
			getEventPrefix();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio214285");
		}

		return true;
	}
    //endregion
	
	//region onCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls come from a ViewStub; when it inflates, its inflated view keeps the
		// layout's own ids, so the play, pause and stop lookups below find the inflated buttons.
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio214285_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
			int layoutResource = R.layout.radio_controls;
			controlsStub.setLayoutResource(layoutResource);
            controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler; this line uses the view without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId keeps any value already set. Only the -1 default is replaced by the app name id.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showingTrackInfoLocal = false;
        boolean gettingTrackInfo = false;
        // Restores the track info dialog fields, title text and menu flags. A non-null pending
        // item means an info fetch was running.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfoLocal = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			gettingTrackInfo = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

		Intent intent = getIntent();
        boolean fromNotification = false;
		if (intent != null) {
			// Read only on first creation, so a rotation does not replay the requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play applies only to a fresh launch that did not come from a notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is idle, an expandable playlist is requested asynchronously (see
        // loadPlaylist), and a fixed one is built here from the four resource arrays and shown at
        // once.
        if (!Radio214285_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio214285_track_types, R.array.Radio214285_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is PLAYLIST_EXPIRATION_INTERVAL (86,400,000 ms) normally, and 0
                // when the track info dialog was showing or being fetched before recreation.
                loadPlaylist(!showingTrackInfoLocal && !gettingTrackInfo ? PLAYLIST_EXPIRATION_INTERVAL : 0);
            } else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio214285/radio_playlist_55";
                playlistExpander = playlistExpander.fromResources(this, R.array.Radio214285_track_files, R.array.Radio214285_track_titles, R.array.Radio214285_track_descriptions, R.array.Radio214285_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistOrder();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load or expand is already running, so don't start another one
            if (savedInstanceState == null) {
                boolean hasTypes = Playlist.isExpandable(this, R.array.Radio214285_track_types, R.array.Radio214285_track_files);
                playlistExpandable = hasTypes;
                needRefreshAction = playlistExpandable;
            }
			if (Radio214285_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
			// Stores the rotation in the field declared at the end of the class.
			displayRotation = rotation;
        }

		// -1 makes applyThemeColor read the colors from the toolbar theme.
		applyThemeColor(-1);
	}
    //endregion

    //region onCreateDialog
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position. OK and cancel both clear
				// showingTrackInfo so it is not restored.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				alertBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
				alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				});
				alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio214285.this.showingTrackInfo = false;
					}
				});
				android.support.v7.app.AlertDialog alertDialog = alertBuilder.create();
				dialog = alertDialog;
				break;

			case GETTING_AUDIO_TRACK_INFO_DIALOG:
				final ProgressDialog gettingInfoDialog = new ProgressDialog(this);
				gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running task and removes the
						// dialog, so the next request builds and prepares a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_AUDIO_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = gettingInfoDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
    //endregion

    //region onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean handled = false;

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as an action icon when shareInMenu is set and removed otherwise.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only for expandable playlists. Once refreshItem exists, a spinner
        // requested before the menu was built starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
		} else {
			refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true) || handled;
    }
    //endregion

    //region onDelayedAdLoad
    @Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
    //endregion

    //region onDestroy
    @Override
	public void onDestroy() {
		// The task is cancelled and the service reference cleared before super.onDestroy; stopping
		// the blinker keeps its runnable from touching the time label later.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		titleBlinker.stop();

        super.onDestroy();
	}
    //endregion

    //region onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
		case R.id.refresh:
            // The scroll position is saved before expanding, so refreshPlaylistView can return the
            // list to the same row.
            saveScrollPosition();
            expandPlaylist();
			// Analytics
			getEventPrefix();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio214285");
            handled = true;
            break;

		case R.id.share:
			String shareText = "";
			// Prefers the service's now-playing text, unless it is the no_track string, adding a
			// remote item's uri. Without a track it falls back to the playlist's current item, and
			// when the text is still empty to the app name.
			if (audioService != null && audioService.hasTrack())
			{
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0)
				{
					if (!nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				String appTitle = AppInfo.getAppName(this, appNameId);
				shareText = getString(R.string.listening_to, appTitle);
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.goto_current_track:
			// Only a toast is shown; the list is not scrolled.
			Toast noTrackToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			if (noTrackToast != null) {
				noTrackToast.show();
			}
			handled = true;
			break;

		case R.id.shuffle_mode_off:
            // The shuffle cases leave handled false, so the base class also receives them.
            setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
            setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists.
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
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceStartIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceStartIntent);
			}
			handled = true;
			break;
		}

        return handled || super.onOptionsItemSelected(item);
    }
    //endregion

    //region onPause
    @Override
    public void onPause() {
		super.onPause();

		// The scroll position and playlist state are saved on each pause, so they survive the
		// process being killed while in the background.
		saveScrollPosition();

		retainingConfig = false;
	}
    //endregion

    //region onPrepareDialog
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		// The managed dialog API calls this before each showDialog, so both dialogs are refilled
		// every time they appear.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		    case TRACK_INFO_DIALOG:
		    	if (showingTrackInfo) {
				    if (trackInfoView != null) {
				    	TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				    	if (titleTextView != null) {
				    		// An empty or null title shows track_has_no_title.
				    		titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				    	}
				    	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				    	View artistLine = trackInfoView.findViewById(R.id.artist_line);
				    	TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				    	// Each section (heading, line and text) is shown only when its text is
				    	// non-empty and hidden with GONE otherwise, so an empty section leaves no
				    	// gap.
				    	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				    		if (artistHeading != null) {
				    			artistHeading.setVisibility(View.VISIBLE);
				    		}
				    		if (artistLine != null) {
				    			artistLine.setVisibility(View.VISIBLE);
				    		}
				    		if (artistTextView != null) {
				    			artistTextView.setText(trackInfoArtist);
				    			artistTextView.setVisibility(View.VISIBLE);
				    		}
				    	} else {
				    		if (artistHeading != null) {
				    			artistHeading.setVisibility(View.GONE);
				    		}
				    		if (artistLine != null) {
				    			artistLine.setVisibility(View.GONE);
				    		}
				    		if (artistTextView != null) {
				    			artistTextView.setVisibility(View.GONE);
				    		}
				    	}
				    	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				    	View albumLine = trackInfoView.findViewById(R.id.album_line);
				    	TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				    		if (albumHeading != null) {
				    			albumHeading.setVisibility(View.VISIBLE);
				    		}
				    		if (albumLine != null) {
				    			albumLine.setVisibility(View.VISIBLE);
				    		}
				    		if (albumTextView != null) {
				    			albumTextView.setText(trackInfoAlbum);
				    			albumTextView.setVisibility(View.VISIBLE);
				    		}
				    	} else {
				    		if (albumHeading != null) {
				    			albumHeading.setVisibility(View.GONE);
				    		}
				    		if (albumLine != null) {
				    			albumLine.setVisibility(View.GONE);
				    		}
				    		if (albumTextView != null) {
				    			albumTextView.setVisibility(View.GONE);
				    		}
				    	}
				    	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				    	View yearLine = trackInfoView.findViewById(R.id.year_line);
				    	TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				    	if (trackInfoYear != null && trackInfoYear.length() > 0) {
				    		if (yearHeading != null) {
				    			yearHeading.setVisibility(View.VISIBLE);
				    		}
				    		if (yearLine != null) {
				    			yearLine.setVisibility(View.VISIBLE);
				    		}
				    		if (yearTextView != null) {
				    			yearTextView.setText(trackInfoYear);
				    			yearTextView.setVisibility(View.VISIBLE);
				    		}
				    	} else {
				    		if (yearHeading != null) {
				    			yearHeading.setVisibility(View.GONE);
				    		}
				    		if (yearLine != null) {
				    			yearLine.setVisibility(View.GONE);
				    		}
				    		if (yearTextView != null) {
				    			yearTextView.setVisibility(View.GONE);
				    		}
				    	}
				    	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				    	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				    	TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				    		if (shoutcastHeading != null) {
				    			shoutcastHeading.setVisibility(View.VISIBLE);
				    		}
				    		if (shoutcastLine != null) {
				    			shoutcastLine.setVisibility(View.VISIBLE);
				    		}
				    		if (shoutcastTextView != null) {
				    			shoutcastTextView.setText(trackInfoShoutcast);
				    			shoutcastTextView.setVisibility(View.VISIBLE);
				    		}
				    	} else {
				    		if (shoutcastHeading != null) {
				    			shoutcastHeading.setVisibility(View.GONE);
				    		}
				    		if (shoutcastLine != null) {
				    			shoutcastLine.setVisibility(View.GONE);
				    		}
				    		if (shoutcastTextView != null) {
				    			shoutcastTextView.setVisibility(View.GONE);
				    		}
				    	}
				    	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				    	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				    	TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				    	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				    		if (descriptionHeading != null) {
				    			descriptionHeading.setVisibility(View.VISIBLE);
				    		}
				    		if (descriptionLine != null) {
				    			descriptionLine.setVisibility(View.VISIBLE);
				    		}
				    		if (descriptionTextView != null) {
				    			descriptionTextView.setText(trackInfoDescription);
				    			descriptionTextView.setVisibility(View.VISIBLE);
				    			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				    			if (scrollView != null) {
									// Posting delays the scroll until the new description has been
									// laid out; scrolling right away would use the old content
									// height.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
							            	scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
				    		}
				    	} else {
				    		if (descriptionHeading != null) {
				    			descriptionHeading.setVisibility(View.GONE);
				    		}
				    		if (descriptionLine != null) {
				    			descriptionLine.setVisibility(View.GONE);
				    		}
				    		if (descriptionTextView != null) {
				    			descriptionTextView.setVisibility(View.GONE);
				    		}
				    	}
				    }
		    	}
			    break;

		    case GETTING_AUDIO_TRACK_INFO_DIALOG:
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// Live streams fetch stream info unless the uri equals lastBadHtml, which
					// shows the empty info at once. Assets are read through an asset file
					// descriptor; other items through RemoteInfoTask. Each callback ends in
					// showTrackInfo.
					if (trackItem.type.isLiveStream()) {
						if (differsFromLastHtml(trackItem.uri)) {
							pendingTrackItem = trackItem;
							StreamInfoCallback streamCallback = new StreamInfoCallback(this, trackItem);
							StreamInfoTask task = new StreamInfoTask(streamCallback);
							trackInfoTask = task;
							task.execute(new String[] { trackItem.uri });
						} else {
							showTrackInfo(trackItem, TrackInfo2.empty());
						}
					} else {
						pendingTrackItem = trackItem;
						InfoTaskCallback taskCallback = new InfoTaskCallback(this, trackItem);
						if (trackItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(taskCallback);
							trackInfoTask = task;
							try {
								String trackFilename = trackItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A folder "radio" with uri "a.mp3" opens "radio/a.mp3"; a null or
								// empty folder opens the uri as it is.
								if (folder != null && !"".equals(folder)) {
									trackFilename = folder + "/" + trackFilename;
								}

								task.execute(new AssetFileDescriptor[] { getAssets().openFd(trackFilename) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, trackItem));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(taskCallback);
							trackInfoTask = task;
							task.execute(new String[] { trackItem.uri });
						}
					}
				} else {
					// With no pending item, a runnable posted to the handler reports that track
					// info cannot be obtained.
					if (handler != null) {
						handler.post(new UnableToGetTrackInfoRunnable(this));
					}
				}
		    	break;
		}
	}
    //endregion

    //region onPrepareOptionsMenu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
    //endregion

    //region onRequestPermissionsResult
    @Override
    public void onRequestPermissionsResult(int eventCode, String permissions[], int[] grantResults) {
        // The request code is the event code from setSoundWithPermission, and it picks the sound
        // type. A denial does nothing, and the pending state is cleared after every result,
        // including codes passed to the base class.
        switch (eventCode) {
            case 1:
                // pendingItemIndex is the item index saved when permission was requested. The
                // event code chooses the sound type.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(eventCode, permissions, grantResults);
        }

        pendingPermissionCode = -1;
		pendingItemIndex = -1;
	}
    //endregion

	//region onRestoreInstanceState
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }
	//endregion
	
	//region onResume
	@Override
    public void onResume() {
		super.onResume();
    }
	//endregion

    //region onRetainCustomNonConfigurationInstance
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being retained across a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	//endregion

    //region onRestart
    @Override
    protected void onRestart() {
        super.onRestart();

		// On return to the activity, an expandable playlist is refreshed according to the
		// manager's last recorded status: EXPANDED expands again, SAVED reloads with a one-day
		// limit, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();

			switch (Radio214285_PlaylistManager.readStatus(this)) {
				case EXPANDED:
					expandPlaylist();
					break;

				case SAVED:
					loadPlaylist(PLAYLIST_EXPIRATION_INTERVAL);
					break;
			}
		}
    }
    //endregion

	//region progressUpdater Runnable
	private Runnable progressUpdater = new Runnable() {
		// Polls the position every second and keeps reposting itself only while the service is
		// playing. It posts on the seek bar when present, otherwise on the time label. onStop
		// removes it from both views.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int trackTime = audioService.getPosition();
					if (trackTime != -1) {
						seekBar.setProgress(trackTime);
						setCurrentTimeText(TimeFormatter.format(trackTime));
                    } else {
						seekBar.setProgress(trackTime);
						setCurrentTimeText("0:00");
                    }
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int trackTime = audioService.getPosition();
					if (trackTime != -1) {
						setCurrentTimeText(TimeFormatter.format(trackTime));
                    } else {
						setCurrentTimeText("0:00");
                    }
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	//endregion

	//region onSaveInstanceState
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);

		// Written only when a fetch is pending, so onCreate can tell from the missing key that
		// none was running.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}

		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset key is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewView != null) {
				ScrollView scrollView = (ScrollView) scrollViewView;
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(TRACKINFO_SCROLL_Y, trackInfoScrollY);
				}
			}
    	}
		savedInstanceState.putString(TRACKINFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACKINFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACKINFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACKINFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACKINFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT_STATE, statusText);
	}
	//endregion

    //region onStart
	@Override
    public void onStart() {
		// The service bind and receiver registration here are undone in onStop, so they are live
		// only while the activity is started.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

            // serviceBinding prevents a second bind while the first is pending. The start intent
            // tells the service which player type to use.
            if (!serviceBound && !serviceBinding) {
                serviceBinding = true;
                Intent startIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            if (!cacheBound) {
                bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }

        // Each receiver is created and registered only if its field is null, and onStop
        // unregisters it and sets the field to null, so a start/stop pair registers it exactly
        // once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio214285.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio214285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio214285.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio214285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio214285.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

        // Brings the controls up to date in case the service changed state while no receiver was
        // registered.
        updatePlaybackDisplay();
    }
    //endregion
    
    //region onStop
	@Override
    public void onStop() {

		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Radio214285_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// The service connections are released first, then the receivers, so no broadcast reaches
		// views that are about to be cleared.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Setting these views to null forces fresh lookups: the Stopped broadcast finds the seek
		// bar again, and updatePlaybackDisplay refetches the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
    //endregion

    //region onUserLeaveHint
	@Override
	protected void onUserLeaveHint() {
    }
    //endregion

    //region setContentView()
	@Override
    protected void setContentView() {
		// The layout must contain the recycler, music_controls stub and time and title views that
		// onCreate and the display methods look up.
		setContentView(R.layout.audio_main);
	}
    //endregion

    //region CacheSyncTask
    // Brings the cache states of the playlist's items in line with the files on storage and
    // with what the audio service is playing
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; doInBackground reads the playlist and both services
         * through it.
         */
        Radio214285 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Runs only with a playlist and a bound cache service. With the audio service bound it
            // also updates the playing item's status; without it only downloaded flags are
            // reconciled.
            if (playlist != null && activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared with an empty item
                    // instead of the service's current one.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A "downloaded" flag whose file is missing is cleared. A
                                // DOWNLOADED status without the flag is confirmed or reset to NONE,
                                // depending on whether the file exists.
                                if (cacheItem.cached) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start once the network is available, still
                                // limited to downloadable, non-live items.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged and skips to the next item.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed here and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a completed task that changed at least one item.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion
    
    //region Constants
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_AUDIO_TRACK_INFO_DIALOG = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, so each must differ
     * from the others and from groups 1 to 4 used for the sound and share entries.
     */
    private static final int TRACK_INFO_MENU_ITEM = 6;

    private static final int AUDIO_CONTEXT_MENU_WHOLE_TRACK = 14;
    private static final int AUDIO_CONTEXT_MENU_STREAM = 12;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_CONTEXT_MENU_STREAM_AND_PLAY = 15;
    private static final int AUDIO_CONTEXT_MENU_CANCEL = 13;
    private static final int AUDIO_CONTEXT_MENU_REMOVE_DOWNLOADED = 19;
    private static final int AUDIO_CONTEXT_MENU_PLAY = 18;
    private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = 17;

	/**
	 * CACHE_FILE is loaded and deleted by the cache service when it connects. PLAYLIST_FILENAME is
	 * shared by the load, expand and save requests.
	 */
	private static final String CACHE_FILE = "Radio214285_cache.dat";
	private static final String PLAYLIST_FILENAME = "Radio214285_playlist.json";
	/**
	 * One day is 86,400,000 ms, the maximum age for a loaded playlist in onCreate and onRestart.
	 */
	private static final long PLAYLIST_EXPIRATION_INTERVAL = DateUtils.DAY_IN_MILLIS;	// 24hrs
    //endregion

	//region Member variables

    private int displayRotation = -1;
    //endregion
}
