/*
 * Runs a radio playlist screen: it shows the playlist's tracks in a RecyclerView, sends playback
 * commands to a bound AudioService, and manages downloads through a bound AudioCacheService. The
 * playlist comes either straight from resource arrays or from the Radio123609_PlaylistManager
 * service, which answers LOAD, EXPAND and SAVE requests with local broadcasts handled by
 * PlaylistManagerReceiver. The activity's own `playlist` and the service's playlist are compared
 * with isSameAs, so controls, broadcasts and buttons react only when the service is playing this
 * list. onCreate builds or requests the list, onStart binds both services and registers the
 * receivers, and onStop saves the list, unbinds and unregisters. Track-info dialogs and ringtone
 * setting with a two-step permission flow are driven from the row context menu.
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

public class Radio123609 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Codes 1 to 3 serve two purposes: they are sent as runtime permission request codes, and they
     * are kept in pendingRequestCode so that applyRingtoneAfterPermission and
     * onRequestPermissionsResult know which sound type to set.
     */
    private static final int REQUEST_PERMISSION_WRITE_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_WRITE_ALARM = 3;
    /**
     * Result code for the system write-settings screen; onActivityResult resumes a pending
     * ringtone request only for this code.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * Key in the activity-private preferences (getPreferences) that holds the first fully visible
     * row; it is written by saveListPosition and read by restoreListPosition.
     */
    private static final String PREF_LIST_POSITION = "listIndex";
    /**
     * File the manager service saves to and expands into; loadPlaylistIfStale passes the same name
     * as a literal, so the two must stay equal.
     */
    private static final String PREF_PLAYLIST_FILENAME = "Radio123609_playlist.json";
    /**
     * Handed to the cache service's requestLoadAndDelete as soon as the cache connection comes up.
     */
    private static final String PREF_CACHE_FILENAME = "Radio123609_cache.dat";

    private static boolean                firstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable consults it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once, and
     * the share actions use it as the fallback text.
     */
    int appNameId = -1;

    /**
     * Registered with LocalBroadcastManager in onStart for the RINGTONE_SET and ERROR actions of
     * SetRingtoneService, and unregistered in onStop.
     */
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
     * The {@link android.content.BroadcastReceiver} for the SetRingtoneReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * These two fields carry a ringtone request across the permission dialogs, the system settings
     * screen and the permission callback; -1 in either means nothing is pending. Every cancel,
     * denial and completion path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * The {@link android.content.BroadcastReceiver} for the PlaylistManagerReceiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The {@link android.content.BroadcastReceiver} for the AudioServiceReceiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Used for every receiver registration in onStart and unregistration in onStop, so the
     * receivers only see broadcasts sent inside this process.
     */
    private LocalBroadcastManager         broadcastManager;
    /**
     * The activity's list. Once the service is connected it can become the same object as the
     * service's playlist, so the current index and modes are then shared with playback.
     */
    private Playlist                      playlist;
    private AudioService                  audioService;
    private AudioCacheService             audioCacheService;
    protected RecyclerView                recyclerView;
    protected LinearLayoutManager         layoutManager;
    private Toast                         toast = null;
    private int                           primaryColor = 0xDFFFFFFF;
    private int                           secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is set when the connection reports in. bindPending stops onStart from binding a
     * second time while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    private boolean configChanging;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. Only share starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share menu item is forced onto the toolbar with its own icon; when false it
     * is removed from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Runs when the playback service binds. It records the service, refreshes the controls,
     * reconciles the two playlists and then performs at most one pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceRef; later steps check audioService
            // for null rather than assume the lookup succeeded.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Blink the elapsed time while this playlist is paused in the service.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service is given this list with auto-play off, so nothing starts yet.
                // If the service already holds an equivalent list, its instance is adopted and
                // pushed into the adapter, so the rows show the service's current index and state.
                // A service busy with a different list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Playback may start only when the service is stopped, or when it is paused on
                // some other list. For example, if it is paused on this list, canAutoPlay is false
                // and the user's pause is kept.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingPlaylist());

                // An explicit track from the launching intent wins over autoPlayOnStart. Both
                // flags are cleared after one attempt, so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private TrackInfoLoader               playbackSession;
    /**
     * Once bound, the cache service is switched to its data file and asked to load this screen's
     * cache file. A disconnect clears the bound flag and playbackSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete(PREF_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackSession = null;
        }
    };

    private PlayerType                    playerType = PlayerType.STREAM;
    private ImageButton                   playButton;
    private ImageButton                   pauseButton;
    private ImageButton                   stopButton;
    private CacheSyncTask                 cacheSyncTask;

    private SeekBar                       seekBar;
    private TextView                      currentTimeView;
    private boolean timeVisible = false;
    private TextView                      trackTitleView;
    private String                        statusText;

    /**
     * Each tick flips the time label: timeVisible holds the state to apply next, so successive
     * calls alternate between VISIBLE and INVISIBLE. startTimeBlink and stopTimeBlink drive it.
     */
    private BlinkController               blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can keep the
     * title. The view is looked up lazily because onStop and playTrack set trackTitleView to null.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looks the view up lazily, so the call can come before the controls are found or after they
     * are inflated; with no such view it does nothing.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private MenuItem                      refreshMenuItem;
    /**
     * refreshSpinnerPending keeps a spinner request made before the options menu exists;
     * onCreateOptionsMenu applies it. needRefreshAction decides whether the refresh item stays in
     * the menu.
     */
    private boolean                       refreshSpinnerPending;
    private boolean                       needRefreshAction;

    private int                           displayRotation = -1;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;

    /**
     * Track index from the launching intent, consumed by the first successful auto-play check; -1
     * means none requested.
     */
    private int                           autoPlayTrack = -1;

    /**
     * Asks the manager service to expand the playlist from the four parallel resource arrays and
     * to save the result under PREF_PLAYLIST_FILENAME. The list's settings travel through the
     * manager's static setCachedPlaylist, while the intent carries only the resource ids and
     * filename. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio123609_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio123609/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Carries the current shuffle order into the expanded list, while repeat always starts
        // OFF.
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist builtPlaylist = expander.build();
        Radio123609_PlaylistManager.setCachedPlaylist(builtPlaylist);

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio123609_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio123609_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio123609_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio123609_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", Radio123609.PREF_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The order of this list, else of the service's list, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    private final Handler                 handler = new Handler();
    /**
     * Refreshes the elapsed time once per second while the service plays. It reposts itself on the
     * seek bar when there is one, otherwise on the time label. It stops rescheduling as soon as
     * isPlaying is false, and onStop removes it from both views. A position of -1 is shown as
     * 0:00.
     */
    private Runnable                      progressRunnable = new Runnable() {
                                                @Override
                                                public final void run() {
                                                    if (audioService != null) {
                                                        if (seekBar != null) {
                                                            int newPos = audioService.getPosition();

                                                            if (newPos != -1) {
                                                                seekBar.setProgress(newPos);
                                                                setCurrentTimeText(TimeFormatter.format(newPos));
                                                            } else {
                                                                seekBar.setProgress(newPos);
                                                                setCurrentTimeText("0:00");
                                                            }

                                                            if (audioService.isPlaying()) {
                                                                seekBar.postDelayed(this, 1000L);
                                                            }
                                                        } else {
                                                            int newPos = audioService.getPosition();

                                                            if (newPos != -1) {
                                                                setCurrentTimeText(TimeFormatter.format(newPos));
                                                            } else {
                                                                setCurrentTimeText("0:00");
                                                            }

                                                            if (audioService.isPlaying()) {
                                                                currentTimeView.postDelayed(this, 1000L);
                                                            }
                                                        }
                                                    }
                                                }
                                            };

    /**
     * pendingTrack is the item whose info lookup is running. It is saved as a parcelable, so after
     * recreation onCreate knows a lookup was in progress. pendingTask is that lookup, which can be
     * cancelled from the progress dialog or in onDestroy.
     */
    AudioItem                             pendingTrack;
    TrackInfoTask                         pendingTask;
    /**
     * These strings fill the sections of dialog 2 in onPrepareDialog and survive recreation
     * through the instance state; an empty or null value hides its section.
     */
    String                                trackInfoTitle;
    String                                trackInfoArtist;
    String                                trackInfoAlbum;
    String                                trackInfoYear;
    String                                trackInfoShoutcast;
    String                                trackInfoDescription;
    /**
     * True while dialog 2 is open. The dialog's OK and cancel handlers clear it, and it decides
     * whether the scroll offset is saved.
     */
    boolean                               showingTrackInfo;
    private View                          trackInfoView;
    int                                   trackInfoScrollY;
    /**
     * Compared by isNewBadHtml and saved and restored under the key "LastBad7Html".
     */
    volatile String                       lastBadHtml;

    /**
     * True only when the service and this list both exist and the service's list isSameAs this
     * one. The receiver, the buttons and prev/next use this test to ignore playback of other
     * lists.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }

        return playing;
    }

    /**
     * Brings the controls in line with the service, but only while it plays this list. The
     * now-playing text is re-read only when trackTitleView was cleared (after onStop or
     * playTrack), so a title already set by a broadcast is not overwritten. Progress ticking is
     * restarted after removing any queued tick, so at most one chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();

                if (currentTime != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Ticking is restarted only on the time label; progressRunnable then keeps
                // rescheduling itself while the service reports playing.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stopping also forces the label visible, so the time never stays hidden if the blink stopped
     * on an off phase.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again because onStop nulls it; the time label is reset even when
     * there is no seek bar.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Dispatches the control buttons. Play hands this list to the service and starts it at the
     * list's current index (0 with no list), with player type 3.
     */
    @Override
    public void onClick (View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio123609");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next move the service only when it plays this list. Otherwise only the
                // local current index moves and the rows are redrawn, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle){
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the order
                // getPlaylistOrder reports, and shows a toast saying which is now on.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat){
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no list the mode is read
                // as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks the manager service to write the current list to PREF_PLAYLIST_FILENAME. The list
     * itself goes through setCachedPlaylist; the intent carries only the filename.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.action.SAVE", null, this, Radio123609_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PREF_PLAYLIST_FILENAME);
        Radio123609_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Below API 23 (M) there is no runtime check for writing system settings, so the result is
     * true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * First step of the ringtone permission flow. It remembers the request, then offers the system
     * write-settings screen for this package. OK launches that screen with
     * REQUEST_SYSTEM_SETTINGS, and onActivityResult continues from there. Cancel, back or any
     * other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument.
     * Dismissing with back goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback,
        DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * Reuses one Toast, so rapid messages replace each other's text instead of queueing. Null or
     * empty messages are ignored.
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
     * Writes the order into both this list and the service's list, since they may be separate
     * objects. The enum name is committed synchronously under PLAYLIST_MODE. Menu callers pass a
     * null message, so that path is silent.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences sp = getAppPreferences();

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter and the local list through its field. The
     * enum name is committed under REPEAT_MODE in the same preferences file as the shuffle order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sp = getAppPreferences();

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returning from the system settings screen, the grant is re-checked with canWriteSettings
     * instead of from resultCode. If allowed and a request is still pending, the flow moves on to
     * the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    applyRingtoneAfterPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative positions, such as a row whose adapter position is no longer known, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio123609");
    }

    /**
     * Builds the per-row menu. The group id encodes the action and the item id encodes the row
     * position; onContextItemSelected decodes both. Group 6 is track info, 1 ringtone (only on
     * devices with a phone radio), 2 notification, 3 alarm and 4 share. Downloadable non-stream
     * items get 19 (delete from cache) when already cached, otherwise 12 (download).
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service the item cannot be confirmed as cached, so the
                // download entry is offered.
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Sets the list's index before handing the list to the service, so the list the service
     * receives already points at the chosen track. Nothing happens if the adapter has no item at
     * that position or the service has never connected. trackTitleView is cleared so that
     * updatePlaybackUi re-reads the now-playing text. When the connection is down, it binds again
     * with the play intent and onServiceConnected refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);

                startService(playIntent);
                trackTitleView = null;

                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A named preferences file for the audio screens, separate from the activity-private
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row; NO_POSITION (for example an empty list) becomes 0. When a
     * list exists, its playback state name and current index are stored under playerState and
     * currentTrack. It runs in onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_POSITION, index);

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
     * With nothing saved, the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

        if (sp != null) {
            int index = sp.getInt(PREF_LIST_POSITION, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, so the
     * RecyclerView keeps its adapter. The saved scroll position is restored, then auto-play is
     * attempted under the same idle-or-paused-elsewhere rule used in onServiceConnected.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio123609));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a connected service nothing is attempted here, and the pending auto-play waits
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play pending it returns early. Otherwise autoPlayOnStart is cleared
                // after either branch, whether or not playback started.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * The playing flag is honoured only while the service plays this list. Play and pause are
     * shown one at a time: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Assumes a phone radio when no TelephonyManager is returned. It reports false only for
     * PHONE_TYPE_NONE, for example on a Wi-Fi-only tablet.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException. The names are used in the error toasts of setRingtone.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid item, not a live stream,
     * and a phone radio when setting the ringtone type. The first failure shows its own toast and
     * stops. If all pass, SetRingtoneService receives the item, the list's folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            } else {
                item = null;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                setIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setIntent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finishes a live-stream lookup. The pending fields are cleared first, so the next info
     * request starts a new lookup. The work is posted to the handler created with the activity, so
     * dialog changes run on the UI thread.
     */
    private void showTrackInfo(final AudioItem currentItem, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrack = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // A result equal to TrackInfo2.empty() is treated like null: only the item
                    // title is shown and the stream section stays empty and hidden.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String title;
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title, the dialog title is the item title, a blank line,
                        // then the song title; without one it is the item title alone.
                        if (trackInfo.getSongTitle().length() > 0) {
                            title = currentItem.title + lineSeparator + lineSeparator +
                                    trackInfo.getSongTitle();
                        } else {
                            title = currentItem.title;
                        }

                        trackInfoTitle = title;

                        // The stream section has five lines joined by the platform line separator:
                        // online/offline (online when status is non-zero), current and unique
                        // listeners, peak, max and bitrate.
                        String shoutcast = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        String title = currentItem.title;
                        trackInfoTitle = title;
                        String shoutcast = "";
                        trackInfoShoutcast = shoutcast;
                    }

                    // Streams carry no tags, so artist, album and year are blanked and their
                    // sections hidden. The scroll offset is reset so the new dialog opens at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    String description = currentItem.description;
                    trackInfoDescription = description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(currentItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; onPrepareDialog starts a
     * stream lookup only when this is true.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name; the name is resolved to a path by the
     * cache service and checked on disk.
     */
    private boolean isCachedFilePresent(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
            && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Hands a newly loaded or expanded list to the service without losing the service's position.
     * Callers have already assigned it to `playlist`, so the matches test compares the service's
     * list with the new one. If the service holds a list that is not the same as the new one, it
     * returns early and the service keeps that list. Otherwise the service's state is copied into
     * the new list before handing it over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The stored index is trusted only when the item at that index in the new list
                    // equals the service's current item. Otherwise the current item is looked up
                    // by identity first and then by uri, because reloading can create new item
                    // objects for the same tracks. For example, a track still present at position
                    // 4 after a reload is found at 4 even if the old index pointed elsewhere.
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // An index that could not be recovered (-1) is ignored, leaving the new list's
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied from the service, so the rows show the right state
                // right after the swap.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Forwards a live-stream lookup result to showTrackInfo for the item the lookup was started
     * for.
     */
    private class StreamInfoTaskCallback implements TrackInfoTask.Listener {

        private AudioItem currentItem;

        StreamInfoTaskCallback(final AudioItem currentItem) {
            this.currentItem = currentItem;
        }

        @Override
        public void onResult(TrackInfo2 result) {
            showTrackInfo(currentItem, result);
        }
    }

    /**
     * Hands a tag lookup result to _showTrackInfo for the track it was started for. Completion,
     * like cancelling the progress dialog, clears pendingTask and pendingTrack, so a later request
     * for dialog 3 starts a fresh lookup instead of reusing a finished one.
     */
    private class TrackInfoTaskCallback implements TrackInfoTask.Listener {
        private AudioItem currentItem;

        TrackInfoTaskCallback (AudioItem currentItem) {
            this.currentItem = currentItem;
        }

        @Override
            public void onResult(final TrackInfo2 tags) {
                pendingTask = null;
                pendingTrack = null;

                if(handler != null) {
                    final AudioItem item = currentItem;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            TrackInfo trackInfo = tags;

                            // A null tag result still opens the info dialog, using
                            // TrackInfo.empty(), so the user sees at least the item's title and
                            // description.
                            if(trackInfo != null) {
                                _showTrackInfo(item, trackInfo);
                            } else {
                                _showTrackInfo(item, TrackInfo.empty());
                            }
                        }
                    });
                }
            }
    }

    /**
     * Fills the dialog fields for a file track. The title is the item title plus, after a blank
     * line, the tag title when there is one. Null artist, album or year become "" so their
     * sections are hidden, and the stream section is always blank. The caller has already removed
     * the progress dialog.
     */
    private void _showTrackInfo(AudioItem currentItem, TrackInfo trackInfo) {
        String title;
        String lineSeparator = System.getProperty("line.separator");

        if (trackInfo.title.length() > 0) {
            title = currentItem.title + lineSeparator + lineSeparator + trackInfo.title;
        } else {
            title = currentItem.title;
        }

        trackInfoTitle = title;
        trackInfoArtist = trackInfo.artist != null ? trackInfo.artist : "";
        trackInfoAlbum = trackInfo.album != null ? trackInfo.album : "";
        trackInfoYear = trackInfo.year != null ? trackInfo.year : "";
        trackInfoShoutcast = "";

        String description = currentItem.description;
        trackInfoDescription = description;

        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Setup order matters: the controls must be inflated before the buttons are looked up, and the
     * instance state must be read before the playlist source is chosen, because a showing or
     * pending info dialog changes the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio123609_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);

            // If inflation yields no view, the stub is hidden so it takes no space.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoRequested;

        // A saved pendingTrack means a lookup was running. trackInfoRequested then counts as true
        // even when the dialog flag was false, so the playlist load below does not use the one-day
        // age limit.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                trackInfoRequested = true;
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

            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            // The requested track is taken only on a fresh start, so recreation after rotation
            // does not replay it. A missing extra gives -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play from track 0 applies only on a fresh launch that did not come from a
        // notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is idle: an expandable list is loaded from file when stale, with a
        // refresh action offered. The age limit is one day (86,400,000 ms), or 0 while a
        // track-info dialog is shown or pending. A non-expandable list is built straight from the
        // four resource arrays, and the rows are filled at once.
        if (!Radio123609_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio123609_track_types,
                R.array.Radio123609_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio123609/radio_playlist_14";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Radio123609_track_files,
                    R.array.Radio123609_track_titles,
                    R.array.Radio123609_track_descriptions,
                    R.array.Radio123609_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Both flags get the same result on a fresh start. After recreation their saved
                // values are kept, and the list itself arrives later through the manager's
                // broadcast.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio123609_track_types, R.array.Radio123609_track_files);
            }

            if (Radio123609_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the primary colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its own icon; when sharing as an action
        // is off, the item is removed.
        if (shareAsAction) {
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

        // The refresh item is kept only for expandable lists. Its reference lets a spinner
        // requested before the menu existed start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinnerPending) {
                startRefreshSpinner();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The share text prefers the service's now-playing text unless it is the no_track
            // string, and appends the stream or file uri for downloadable items. Without an active
            // track it uses the list's current item through buildTrackLabel. The last fallback is
            // "listening to" with the app name.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isDownloadable()) {
                            if (shareText.length() > 0) {
                                // A space separates the parts, for example the listening_to text
                                // for "Song" followed by " " and the item's uri.
                                shareText = shareText + " ";
                            }

                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The scroll position is saved first, so the refreshed list can restore it when the
            // expansion result arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio123609");
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Decodes the context menu: the item id is the row position set in onCreateItemContextMenu,
     * and the group id chooses the action. An id of -1 goes to the superclass. Every known group
     * returns true, even when a null check skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(id);

                if (item != null) {
                    pendingTrack = item;
                    showDialog(3);
                }
            }
        } else if (groupId == 1) {
            // Setting a sound needs two grants in sequence: first the system write-settings
            // permission, which may require the settings screen, then storage permission, handled
            // in applyRingtoneAfterPermission.
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    applyRingtoneAfterPermission(REQUEST_PERMISSION_WRITE_RINGTONE, id);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_RINGTONE, id);
                }
            }
        } else if (groupId == 2) {
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    applyRingtoneAfterPermission(REQUEST_PERMISSION_WRITE_NOTIFICATION, id);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_NOTIFICATION, id);
                }
            }
        } else if (groupId == 3) {
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    applyRingtoneAfterPermission(REQUEST_PERMISSION_WRITE_ALARM, id);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_ALARM, id);
                }
            }
        } else if (groupId == 4) {
            if (shareMenuEnabled) {
                String shareText = "";
                int message = 0;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null) {
                        shareText = buildTrackLabel(item);

                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                AppInfo.getAppName(this, appNameId));
                        }

                        Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        startActivity(i);
                    } else {
                        message = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    message = R.string.error_no_playlist;
                }

                if (message != 0) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (groupId == 11) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(id);

                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                    }

                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio123609_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio123609_PlaylistManager.createLoadIntent(this,
                        PREF_PLAYLIST_FILENAME);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (autoPlayIntent != null) {
                        // With the cache service bound the download is started directly; otherwise
                        // the same request goes through a DOWNLOAD intent that starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio123609");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (groupId == 12) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(id);

                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Plain download without auto-play; it goes through an intent when the cache
                    // service is not bound.
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.download(item.uri);
                    }
                }
            }
        } else if (groupId == 13) {
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(id);

                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
        } else if (groupId == 14 || groupId == 15) {
            playTrack(id);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio123609");
        } else if (groupId == 16) {
            // Pause (group 16) and stop (group 17) act only when the chosen row is the current
            // track of the list the service is playing.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent =
                    new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (groupId == 17) {
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent =
                    new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (groupId == 18) {
            // Resets the stored listening progress of the row to 0. If the row is the service's
            // current track it stops playback first. The rows are redrawn only when something
            // changed.
            if (audioService != null && playlist != null) {
                boolean changed = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                    }

                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(id), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (groupId == 19) {
            // Removes the item from the cache, directly or through a DELETE intent when the cache
            // service is not bound.
            if (playlist != null) {
                AudioItem item = playlist.getItem(id);

                if (item != null) {
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteFromCache(item.uri);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * -1 means derive the primary colour from the toolbar theme (left unchanged if the theme has
     * no such attribute); any other value is used as given. The secondary colour starts equal to
     * the primary and is replaced by the theme's derivation from it. Play, pause and stop are
     * tinted with SRC_IN, which keeps each icon's shape and alpha but replaces its colour.
     */
    private void applyToolbarColors(int statusColor) {
        if (statusColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (id != 0) {
                int paletteColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
                primaryColor = paletteColor;
            }
        } else {
            primaryColor = statusColor;
        }

        secondaryColor = primaryColor;

        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (id != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTitle = (TextView)findViewById(R.id.track_title);

        if (currentTitle != null) {
            currentTitle.setTextColor(primaryColor);
        }

        currentTitle = (TextView)findViewById(R.id.time_current);

        if (currentTitle != null) {
            currentTitle.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Updates the cache state of the playlist's tracks in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose list, services and RecyclerView are read; it must be set before
         * execute.
         */
        Radio123609                           activity;

        /**
         * Walks the list and brings the cache records in line with the files on disk and with live
         * playback, checking isCancelled each step so cancel(true) in onStop ends the loop early.
         * Without a connected playback service only the pin and file reconciliation runs. The
         * result says whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean online = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());
                    // When the service plays another list, every item is compared against the
                    // empty item, and the current-track updates below are skipped because
                    // playingPlaying is false.
                    AudioItem audioItem = playingPlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(audioItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Pinned items stay pinned only while the cached file is on
                                // disk; otherwise the pin is cleared. Unpinned items
                                // marked DOWNLOADED are pinned under the same condition, or reset
                                // to NONE when not.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }

                                    needUpdate = true;
                                }

                                // Queued items are restarted only while online and only if
                                // downloadable and not a live stream. PLAYING or STREAMING records
                                // of anything but the live current track fall back to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                        if (!playingPlaylist || !isCurrentTrack) {
                                            activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                            needUpdate = true;
                                        }
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Each of these writes counts as a
                            // change.
                            if (playingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                    }

                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }

                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return needUpdate;
        }

        @Override
        protected final void onPostExecute(Object params) {
            // The background result is a boxed Boolean, and the rows are redrawn only when
            // something changed and the task was not cancelled.
            Boolean needUpdate = (Boolean)params;

            if (!isCancelled()) {
                if (needUpdate && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the name from fixed parts: "Radio" lower-cased, "_", then "event", giving
     * "radio_event".
     */
    private static String getAnalyticsEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_" + "event";
    }

    /**
     * Builds share text. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)"; a downloadable item then gets " " and its uri. With no title the uri alone
     * is used, or "" when that is empty too. The result is always wrapped in the listening_to
     * string, including for a null item.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";

                    if (haveArtist) {
                        title = title + artist;

                        if (haveAlbum) {
                            title = title + ", " + album;
                        }

                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;

                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.isDownloadable()) {
                    label = title;

                    if (label.length() > 0) {
                        label += " ";
                    }

                    label += item.uri;
                } else {
                    label = title;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        label = getString(R.string.listening_to, label);
        return label;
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
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /*
     * MivorioActivity overrides:
     */

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio123609_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause sets the flag back to
        // false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback service, with player type 3, unless it is already bound or a bind is in
     * flight, and binds the cache service when not bound. The three receivers are registered only
     * when their field is null, and onStop sets them back to null, so repeated starts never
     * register twice. The final refresh covers a service that is still bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio123609.PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart: an expandable list is saved unless the manager is already saving, the sync
     * task is cancelled, both services are unbound, the receivers are removed and progress ticking
     * stops. The cached views are dropped so they are looked up again after a restart, and the
     * spinner is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio123609_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it is there even if the activity is never
        // stopped.
        saveListPosition();
        configChanging = false;
    }

    /**
     * On coming back from stopped, an expandable list is refreshed from the manager's recorded
     * status: EXPANDED triggers a new expansion, SAVED reloads the file if it is older than a day.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio123609_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no sample colour, so the controls background is left alone; the title sample goes
     * to applyToolbarColors, which also treats -1 as use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int sample, int titleTextSample) {
        if (sample != -1) {
            toolbarColor = sample;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextSample);
    }

    /**
     * Runs each time a managed dialog is shown. Dialog 2 is filled from the trackInfo fields. Each
     * section's heading, divider and text are made visible only when its value is non-empty;
     * otherwise all three are set GONE.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = null;

                titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                String text = null;

                if (titleView != null) {
                    text =
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleView.setText(text);
                }

                View v = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                titleView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (titleView != null) {
                        text = trackInfoArtist;
                        titleView.setText(text);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                titleView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (titleView != null) {
                        text = trackInfoAlbum;
                        titleView.setText(text);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                titleView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (titleView != null) {
                        text = trackInfoYear;
                        titleView.setText(text);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                titleView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (titleView != null) {
                        text = trackInfoShoutcast;
                        titleView.setText(text);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                titleView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (titleView != null) {
                        text = trackInfoDescription;
                        titleView.setText(text);
                        titleView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null) {
                            // The saved offset is applied in a posted runnable, so it runs after
                            // the text has been laid out; it is restored only when a description
                            // is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Showing the progress dialog starts the lookup. Live streams use StreamInfoTask only
            // when isNewBadHtml allows it; otherwise the info dialog opens at once with empty
            // stream data. Bundled assets are read through an asset file descriptor, and other
            // items through RemoteInfoTask with their uri.
            final AudioItem item = pendingTrack;

            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(isNewBadHtml(item.uri)) {
                        pendingTrack = item;
                        TrackInfoTask.Listener callback = new StreamInfoTaskCallback(item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = item;
                    final TrackInfoTask.Listener callback = new TrackInfoTaskCallback(item);
                    boolean isLocalFile = item.isAsset();

                    if(isLocalFile) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the list's folder and the item uri, for example
                            // folder "radio" and uri "a.mp3" give "radio/a.mp3"; with a null or
                            // empty folder the uri is used alone.
                            String path = folder != null && !"".equals(folder) ?
                                folder + "/" + filename :
                                filename;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        _showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoTask mmdTask = new RemoteInfoTask(callback);
                        pendingTask = mmdTask;
                        mmdTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed at once.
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


    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog. The info view is kept
     * in trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its fields and scroll
     * view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            // An indeterminate progress dialog for the lookup. Cancelling it cancels the task and
            // clears the pending state, and removeDialog forces a fresh dialog, which starts a
            // fresh lookup next time.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu, so an early request is kept in
     * refreshSpinnerPending and applied when the menu is built.
     */
    private void startRefreshSpinner() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        refreshSpinnerPending = false;
    }

    /**
     * Cancels any running lookup so it cannot post results to this activity. The blink controller
     * is stopped so it stops toggling the label.
     */
    @Override
    public void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }


    /**
     * Handles the service's local broadcasts, but ignores them all unless the service is playing
     * this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of an AudioService.PlaybackState
                // constant; valueOf throws for any other value. After the switch the rows are
                // redrawn so each row's state indicator follows playback.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    // On stop the title is cleared, unless it already shows the no_track text,
                    // which is kept.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0, which shows 0:00.
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    int time = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");

                // A null or empty now-playing text is replaced by the no_track string.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Clear the title once playback has stopped.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the manager's answers. A loaded or expanded list replaces `playlist`, repeat is
     * reset to OFF and the previous shuffle order is carried over. The list is then synced with
     * the service and shown. Load failure falls back to expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced: true when the service has no list or is
                // using the list being replaced, which then decides whether the new list is pushed
                // to the service.
                boolean playing = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)) {
                        playing = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistOrder still reads the old list here, so the user's shuffle choice
                // survives the reload.
                Playlist.ShuffleMode mode = getPlaylistOrder();
                Playlist loadedPlaylist = Radio123609_PlaylistManager.getCachedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);
                    updateTrackList();
                    // A freshly loaded list is saved again at once, so the file gets a new save
                    // through the manager.
                    savePlaylistFile();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Blink the elapsed time while this playlist is paused in the service.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt by expansion, which is saved once
                // expanded.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)) {
                        playing = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistOrder();
                Playlist expandedPlaylist = Radio123609_PlaylistManager.getCachedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);
                    updateTrackList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // for any other value; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Second step of the ringtone flow; it needs storage permission. If not yet granted, it asks,
     * with a rationale dialog when the platform advises one. The request code equals the pending
     * code, so onRequestPermissionsResult maps the answer back to a sound type. With permission
     * already held, it sets the sound at once and clears the pending request.
     */
    private void applyRingtoneAfterPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio123609.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_PERMISSION_WRITE_RINGTONE: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_PERMISSION_WRITE_NOTIFICATION: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_PERMISSION_WRITE_ALARM: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Only one permission is requested, so only the first grant result is checked. The pending
     * request is cleared afterwards in every case, including denial and codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode,  String[] permissions,  int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSION_WRITE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_WRITE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the manager service to load the saved list unless it is older than the given age; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Radio123609.PlaylistManager.action.LOAD", null, this,
                Radio123609_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123609_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }
}
