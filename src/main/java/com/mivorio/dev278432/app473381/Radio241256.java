/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * AudioCacheService and sending them intents. The playlist is either built straight from resource
 * arrays or loaded, expanded and saved through Radio241256_PlaylistManager. The manager's results
 * arrive as local broadcasts that replace the playlist field and hand it to the service. Service
 * state, position and now-playing text come back through AudioServiceReceiver and a one-second
 * polling runnable, which update the seek bar, time label and play/pause buttons. Context-menu
 * groups lead to sharing, ringtone setting behind two permission steps, cache downloads and a
 * two-dialog track-info lookup run by background tasks.
 */
package com.mivorio.dev278432.app473381;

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
 * Lifecycle order matters. onCreate sets up the views and the playlist, onStart binds both
 * services and registers three local receivers, and onStop saves the playlist and undoes those
 * binds and registrations. The activity is its own click, track-click and item-context listener
 * for the PlaylistAdapter that refreshAdapter creates.
 */
public class Radio241256 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Set true when a non-configuration instance is retained and reset to false in each onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private MenuItem refreshItem;
    /**
     * Records that showRefreshProgress ran before the refresh menu item existed.
     * onCreateOptionsMenu then shows the spinner. The flag also survives recreation through the
     * saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded, which keeps the refresh item in the options menu;
     * when false, onCreateOptionsMenu removes that item and forgets refreshItem.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. It is saved and restored so that onPrepareDialog
     * can refill the recreated dialog, and it is cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is captured in onSaveInstanceState,
     * reapplied after layout in onPrepareDialog and reset to 0 whenever a new lookup fills the
     * dialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track-info dialog. In onPrepareDialog a null or empty value
     * hides that section's heading, rule line and text together.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched. It is non-null while the progress dialog should run a
     * lookup and is parcelled into the saved state, so a recreated activity restarts the lookup.
     * Result and failure paths clear it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI for which isNewBadHtml returns false; onPrepareDialog shows empty info for that
     * URI instead of starting a StreamInfoTask. It is carried across recreation in the saved
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Playlist the activity shows. It is replaced by loaded or expanded playlists and by the
     * service's own copy when isSameAs matches, and it is shared with the adapter and, through
     * setPlaylist, with the service.
     */
    private Playlist playlist;
    /**
     * Whether the resource arrays describe a playlist that the manager expands. In onCreate it
     * chooses between asking the manager and building the playlist directly.
     */
    private boolean playlistExpandable;
    private AudioHolder cacheHelper;
    private boolean cacheServiceBound;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType displayMode = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title is blanked when playback stops.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * This start value is kept only if applyThemeColors finds no toolbar theme attribute;
     * otherwise the theme or swatch color replaces it.
     */
    private int primaryColor = ~0x20000000;
    private int swatchColor;
    private int secondaryColor = ~0x20000000;
    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo, and it names the app in the
     * share fallback text.
     */
    int appNameId = -1;
    /**
     * serviceBound is set by the connection callback. bindPending marks a bind request in flight,
     * so onStart does not issue a second bindService before the connection arrives. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate the ringtone, notification, alarm and share menu entries and their
     * handlers; only share starts enabled.
     */
    private boolean ringtoneEnabled=false;
    private boolean notificationEnabled=false;
    private boolean alarmEnabled=false;
    private boolean shareEnabled=true;
    /**
     * True only on a fresh creation that was not opened from a notification. Whichever of
     * onServiceConnected or refreshAdapter first sees both the playlist and the service starts
     * track 0 and then clears the flag.
     */
    private boolean autoPlay;
    /**
     * Track index from the AutoPlayTrack extra on a fresh creation, or -1 for none. It takes
     * precedence over autoPlay and is consumed in the same two places.
     */
    private int autoPlayTrack = -1;
    /**
     * Ringtone request remembered across the permission round trips. The code is 1, 2 or 3 for
     * ringtone, notification or alarm, matching the context-menu groups, and the position is the
     * chosen track. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    private boolean showShareAction = true;

    /**
     * Connection to AudioService, bound in onStart and, if the bound flag is false, by playTrack.
     * On connect it either supplies the playlist or adopts the service's copy, then performs any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service. If it yields null, audioService stays
            // null and the checks below skip the playlist hand-over and auto-play.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null) {
                // Matches the Paused case in AudioServiceReceiver: the blinker is stopped when the
                // service is already paused on this playlist.
                if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkRunner != null)
                        blinkRunner.stop();
                }
            }

            // Check if we have a new playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If service doesn't have playlist, give it ours
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // An empty or missing service playlist is replaced with this one. Player type
                    // 3 is the value this activity assigns each time it hands the service a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Switch to the service's copy of this playlist.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null){
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Check for auto play. As in refreshAdapter, playback starts only if the service is
                // idle, or is paused on a different playlist.
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                // Auto-play fires at most once per creation, because both requests are cleared
                // whether or not canAutoPlay allowed the start. Example: service paused on another
                // playlist and autoPlayTrack 2 → track 2 plays; service playing anything → nothing
                // starts, and the request is still dropped.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onStart whenever the cache-bound flag is false and
     * unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.switchToFile("audio_cache.dat");

            cacheService.requestLoadAndDelete("Radio241256_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Toggles the time label between visible and invisible on each tick driven by BlinkController.
     * It is started on Stopped, Playing and Preparing broadcasts and stopped on Paused, on
     * connecting while paused, and in onDestroy.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Visibility to apply on the blinker's next tick; it is flipped after each tick so the label
     * alternates.
     */
    private boolean blinkOn = false;
    /**
     * Main-thread handler used to defer dialog removal and display until after onPrepareDialog or
     * the caller returns.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while the service reports playing, and stops
     * rescheduling itself once it does not. It posts to the seek bar when one is cached, and to
     * the time label otherwise. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Display rotation captured in onCreate, or -1 when no default display was available.
     */
    private int displayRotation = -1;

    /**
     * Row tap from PlaylistAdapter. Negative positions such as RecyclerView.NO_POSITION are
     * ignored; any other position is played and a Radio/Play analytics event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio241256");
    }

    /**
     * Builds the long-press menu. The group id encodes the action and the item id carries the
     * track position, which onContextItemSelected reads back. The groups added here are 6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share, and either 12 download or 19 delete from
     * cache. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony. hasPhoneService returns false only when the
            // phone type is PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);

            // The offline cache's entries, for a file that can be downloaded
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // A cached track offers deletion. Any other downloadable, non-live file offers a
                // download, including while the cache service is still unbound.
                if (cacheService != null && cacheService.isCached(audioItem.uri))
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                else
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    private static boolean initialized = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override protected void onUserLeaveHint() { }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override protected String getActivityTitleForAnalytics()  {
        return getString(R.string.Radio241256_activity_title);
    }
    @Override protected String getActivityTypeForAnalytics()  { return "Radio"; }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * write access is now granted, the remembered ringtone request continues into the
     * storage-permission step; if not, it is dropped. Every result, 50 included, is then passed to
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed(){ super.onBackPressed(); }

    /**
     * Handles the control buttons. Play hands the service this playlist and starts it at the
     * playlist's current index, or at 0 without a playlist. Prev and next go through the service
     * only when it is on this playlist. Otherwise they move the local selection and redraw the
     * list without starting playback.
     */
    @Override public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio241256");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the mode is
                // treated as OFF, so a tap selects ONE_TRACK, which is still stored in the service
                // and in preferences.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the track
     * position. An item id of -1 or an unknown group goes to super. Every handled group returns
     * true, even when its own checks skip the action.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                // Write-settings access is checked first, and storage permission later inside
                // setRingtoneWithPermission, so one request can pass through two permission
                // screens. Groups 2 and 3 follow the same path with their own codes.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                // Shares describeItem's text for the chosen row as plain text. If that text comes
                // back empty, a listening_to message naming the app is shared instead.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Only stores the item and opens the progress dialog. onPrepareDialog starts the
            // actual lookup when that dialog is prepared.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads the item and plays it when the download is done. The play intent and a
            // playlist-load intent are wrapped in PendingIntents. These go to the bound cache
            // service, or are sent in a DOWNLOAD intent when it is not bound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    boolean canStartDownload = audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream();

                    if (canStartDownload) {
                        // Each PendingIntent gets a fresh request code. PendingIntents with the
                        // same code and equal intents, where extras are not compared, would
                        // otherwise resolve to an earlier one carrying an older track index.
                        int requestCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String streamTitle = audioItem.title;

                        // Alongside the track index and player type, the play intent carries the
                        // playlist id, the manager's action prefix, the title when present and a
                        // pending load intent for Radio241256_playlist.json.
                        Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio241256_PlaylistManager.getActionPrefix());
                        if (streamTitle != null && !streamTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", streamTitle);
                        }
                        Intent loadPlaylistIntent = Radio241256_PlaylistManager.createLoadIntent(this, "Radio241256_playlist.json");

                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio241256");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without auto-play, through the bound cache service or a DOWNLOAD
            // intent carrying AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    boolean canStartDownload = audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream();

                    if (canStartDownload) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this group does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Both groups play the chosen track and log the same event as a row tap.
            case 14:
            case 15:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio241256");
                break;
            // Pause acts only when the row is the current track of the playlist the service is on;
            // group 17 does the same for stop.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stops playback when the row is the current track of this playlist, and resets the
            // item's stored progress to 0 in the cache in either case. The list is redrawn only
            // when something changed. Without a bound cache service, a row that is not current
            // changes nothing.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean doNotify = false;
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        doNotify = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            doNotify = true;
                        }
                    }
                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the item's cached file, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, the
     * recycler view and layout manager exist before any playlist code can call refreshAdapter, and
     * saved flags are restored before the playlist setup reads showingTrackInfo and pendingItem.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        //
        // Set title
        //
        setToolbarTitle(R.string.Radio241256_activity_title);

        //
        // Setup controls
        //
        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            // With NO_ID the inflated root keeps the id from radio_controls instead of taking one
            // from the stub.
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View stubView = controlStub.inflate();
            if (stubView == null) {
                controlStub.setVisibility(View.GONE);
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

        //
        // Setup recycler view
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not
        // change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //
        // Check built-in theme
        //
        if (appNameId == -1) {
            // Looked up once; a value set earlier in the same instance is kept.
            appNameId = AppInfo.getAppNameId(this);
        }

        //
        // Restore instance state
        //
        boolean checkingTrackInfo = false;
        // Restores dialog, title and refresh-spinner state. A saved pendingItem counts as checking
        // track info, which later forces a playlist max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            checkingTrackInfo = showingTrackInfo;

            // The key is spelled LastBad7Html here and in onSaveInstanceState, and the two must
            // stay identical.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                checkingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Setting the title here also caches trackTitleView. updateNowPlaying therefore leaves
            // the title alone until that reference is cleared.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //
        // Read intent extras
        //
        boolean openedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh creation, so recreation does not restart a
            // track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            openedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        //
        // Get playlist
        //
        autoPlay = (savedInstanceState == null) && (!openedFromNotification);

        //
        // Setup playlist
        //
        if (!Radio241256_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable playlist is requested from it, and any other
            // playlist is built at once from four resource arrays and shown. Example: a fresh
            // start with nothing pending → loadPlaylist(DAY_IN_MILLIS); a recreation while the
            // track-info dialog was open → loadPlaylist(0).
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio241256_track_types, R.array.Radio241256_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist up to a day old is reused unless track info is being shown.
                long maxAgeMillisecs = 0;
                if (!showingTrackInfo && !checkingTrackInfo) {
                    // With a max age of 0, no saved
                    // copy counts as fresh. This is the case while track info is being restored.
                    maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio241256/radio_playlist_53";
                expander = expander.fromResources(this, R.array.Radio241256_track_files, R.array.Radio241256_track_titles, R.array.Radio241256_track_descriptions, R.array.Radio241256_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
            // supplies the playlist later. For now, the spinner is requested only when it is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio241256_track_types, R.array.Radio241256_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio241256_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        //
        // Setup volume controls
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Content ad
        //
        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyThemeColors read the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed-dialog ids for showDialog and removeDialog. Preparing the progress dialog starts the
     * lookup, and preparing the info dialog refills it from the track fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Back on the progress dialog cancels the lookup task, discards the pending item
                // and removes the dialog. With no task running, cancelling leaves this state
                // untouched.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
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

        // refreshItem is kept only while the refresh action is wanted. A spinner requested earlier
        // and recorded in startProgressWhenReady is applied now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    /**
     * Cancels any lookup and drops the service reference and blinker before the activity goes
     * away.
     */
    @Override public void onDestroy(){
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkRunner.stop();

        super.onDestroy();
    }

    /**
     * The repeat entries count as handled only when a playlist exists. Shuffle entries change the
     * mode but leave handled false, so super also receives them.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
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
            // Saves the list position first, then re-expands the playlist from resources;
            // PlaylistManagerReceiver handles the result.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio241256");
                handled = true;
                break;
            // Prefers the service's now-playing text, skipping empty text and the no_track
            // placeholder, and appends the URI for remote items. Otherwise it describes the
            // playlist's selected item. Example: now playing Foo on a remote item with URI u →
            // listening_to(Foo), a space, then u.
            case R.id.share: {
                Intent intent = null;
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeItem(audioItem);
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;
            }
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
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playback state each time the activity leaves the foreground.
     */
    @Override public void onPause() {
        super.onPause();

        saveListState();

        retainedInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when the framework re-shows it after
     * recreation, so both branches work only from fields restored in onCreate.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);

        // Regenerate info message if we were re-created
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section follows the same rule: non-empty text shows its heading, rule line
                // and value, and null or empty text hides all three. The title alone falls back to
                // the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackTitle == null || trackTitle.length() == 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistHeadingLine != null)
                            artistHeadingLine.setVisibility(View.VISIBLE);

                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistHeadingLine != null)
                            artistHeadingLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumHeadingLine != null)
                            albumHeadingLine.setVisibility(View.VISIBLE);

                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumHeadingLine != null)
                            albumHeadingLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearHeadingLine != null)
                            yearHeadingLine.setVisibility(View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearHeadingLine != null)
                            yearHeadingLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastHeadingLine != null)
                            shoutcastHeadingLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastHeadingLine != null)
                            shoutcastHeadingLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionHeadingLine != null)
                            descriptionHeadingLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the description has
                                // been laid out; an earlier scroll could be clamped against an
                                // unmeasured view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionHeadingLine != null)
                            descriptionHeadingLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the lookup for pendingItem. Live streams use StreamInfoTask unless the
                // URI equals lastBadHtml, assets use AssetInfoTask on an opened file descriptor,
                // and other items use RemoteInfoTask on their URI. With no pending item, the stale
                // progress dialog is removed.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingItem.uri)) {
                            final AudioItem audioItem = pendingItem;
                            TrackInfoTask.Listener updateListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(final TrackInfo2 trackInfo2) {
                                    showTrackInfo(audioItem, trackInfo2);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(updateListener);
                            pendingItem = audioItem;
                            infoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            // This is a bad one.  Create our 'empty' track info
                            final AudioItem audioItem = pendingItem;
                            TrackInfo2 trackInfo2 = TrackInfo2.empty();
                            showTrackInfo(audioItem, trackInfo2);
                        }
                    } else {
                        // Read the metadata from the asset or from the file's URL
                        final AudioItem audioItem = pendingItem;
                        TrackInfoTask.Listener updateListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(final TrackInfo2 info) {
                                // Each tag falls back to the playlist item's own field when it is
                                // missing or empty. Example: tags give title "" and artist "A",
                                // and the item's title is "T" → the dialog shows T by A, with the
                                // item's description and no stream section.
                                String artist = info != null ? info.artist : "", album = info != null ? info.album : "", title = info != null ? info.title : "", year = info != null ? info.year : "";
                                if (artist == null || artist.length() == 0)
                                    artist = audioItem.artist;
                                if (album == null || album.length() == 0)
                                    album = audioItem.album;
                                if (year == null || year.length() == 0)
                                    year = audioItem.year;
                                if (title == null || title.length() == 0)
                                    title = audioItem.title;

                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                trackTitle = title;
                                trackArtist = artist;
                                trackAlbum = album;
                                trackYear = year;
                                trackShoutcast = "";
                                trackDescription = audioItem.description;

                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);

                                // Clearing pendingItem and infoTask lets a new lookup start; the
                                // second removeDialog runs only when a task was still recorded.
                                pendingItem = null;
                                if (infoTask != null) {
                                    infoTask = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(updateListener);
                            pendingItem = audioItem;
                            infoTask = task;

                            try {
                                String uri = audioItem.uri;
                                // Asset paths are relative to the playlist folder when it has one.
                                // Example: folder radio and uri a.mp3 → opens radio/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                final AudioItem audioItemCopy = audioItem;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackTitle = audioItemCopy.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = "";

                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(updateListener);
                            pendingItem = audioItem;
                            infoTask = task;

                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Posted so that the dialog is not removed while it is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run () {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Results for storage permission requests. Request codes 1, 2 and 3 match the context groups
     * and map to RingtoneManager types. pendingTrackPosition holds the track position chosen in
     * the menu.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty result array such as an interrupted request gives, does nothing.
        // In every case the pending request is cleared afterwards.
        switch (requestCode) {
            case 1:
               if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
               }
               break;
            case 2:
               if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
            case 3:
               if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
               }
               break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's last
     * status. EXPANDED re-expands, SAVED reloads a copy up to a day old, and any other status
     * keeps the current playlist.
     */
    @Override protected void onRestart(){
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Radio241256_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle state){
        super.onRestoreInstanceState(state);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys. The dialog's scroll offset is read now,
     * while its view still exists.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Each registration is guarded by a null check, so repeated starts do not register twice, and
     * onStop nulls the receivers again. The updateNowPlaying call at the end refreshes the
     * controls when a service reference is already held.
     */
    @Override public void onStart() {
        super.onStart();

        displayMode = PodcastPreferences.getPlayerType(this);

        // The START intent used for binding carries player type 3, and BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updateNowPlaying();
    }

    /**
     * Tears down what onStart set up. The playlist is saved only when it is expandable and the
     * manager is not already saving or expanding.
     */
    @Override public void onStop() {
        super.onStop();

        // Don't save the playlist while the manager is saving or expanding it.
        if (playlistExpandable && !Radio241256_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null){
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null){
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null){
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // progressRunnable is removed from both possible hosts, since it may have been posted on
        // either.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);

        // Cached views are dropped so that the next lookups find fresh ones; setTrackTitle and the
        // Stopped handler look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch of -1 means none, so the controls background is left unchanged and only the theme
     * colors are reapplied.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Applies service broadcasts to the controls. Everything is ignored unless the service's
     * playlist is this activity's playlist, so playback from another playlist leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState constant name; valueOf throws for any
                // other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Stopped resets the seek bar and time, shows play, keeps the time label
                    // blinking, and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        // Start blinker if not running
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing refreshes title, time and polling through updateNowPlaying, shows
                    // pause and keeps the blinker going.
                    case Playing:
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        // Start blinker if not running
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Stop blinker
                        if (blinkRunner != null) {
                            blinkRunner.stop();
                        }
                        break;
                    // Preparing shows the service's upcoming text, shows pause and zeroes the
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Start blinker if not running
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so that rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the seek bar and time directly, between polls.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, any other text is
                // blanked unless the title currently reads no_track, matching the Stopped case
                // above.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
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
     * Cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Reconciles the cache service's per-item records with files on storage and with the player's
     * state, off the main thread, and redraws the list if anything changed. activity must be set
     * before execute, since doInBackground reads its fields.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Radio241256 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean doNotify = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // means no redraw.
            if (activity.playlist == null || activity.cacheService == null)
                return false;

            boolean storageMounted = isExternalStorageMounted();
            boolean isOnline = NetworkState.isOnline();

            if (activity.audioService != null) {
                final boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service is on another playlist, AudioItem.empty() is compared instead,
                // so playingThisUri is false for rows that do not match it.
                final AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        final String uri = audioItem.uri;
                        final boolean playingThisUri = audioItem.isSameAs(currentItem);

                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // A pinned item stays pinned only while storage is mounted and
                                // its cached file exists. Otherwise the pin is cleared.
                                boolean keepExisting = storageMounted && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));

                                if (!keepExisting) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    doNotify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepExisting = storageMounted && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));

                                // Change the state to NONE instead of deleting the file.
                                if (keepExisting) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                doNotify = true;
                            }

                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // Queued items are restarted only while online and only if
                            // downloadable and not live. Playing or streaming records are set to
                            // STOPPED unless the row is the service's current item on this
                            // playlist.
                            if (isOnline && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                boolean stopAudioItem =  !playingThisPlaylist || !playingThisUri;
                                if (stopAudioItem) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                    doNotify = true;
                                }
                            }
                        }

                        // Re-sync the item's cache state with the player state.
                        if (playingThisPlaylist && playingThisUri) {
                            CacheItem.CacheState nextState;
                            // Example: the current row while the service streams → STREAMING;
                            // paused → PAUSED; stopped → left unchanged through continue.
                            if (activity.audioService.isPlaying()) {
                                nextState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                nextState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.cacheService.setItemStatus(uri, nextState);

                            doNotify = true;
                        }
                    }
                }
            } else {
                // Without the player, only the cached flags and DOWNLOADED states are reconciled;
                // queued and playing records are left as they are.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        final String uri = audioItem.uri;

                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean keepExisting = storageMounted && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));

                                if (!keepExisting) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    doNotify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepExisting = storageMounted && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));

                                // Change the state to NONE instead of deleting the file.
                                if (keepExisting) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                doNotify = true;
                            }
                        }
                    }
                }
            }

            return doNotify;
        }

        @Override
        protected void onPostExecute(Boolean doNotify) {
            // Skipped after cancellation or when nothing changed.
            if (!isCancelled() && doNotify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * -1 asks for the toolbar theme's primary color; any other value is used as given. The
     * secondary color defaults to the primary and is replaced by the theme's when a toolbar theme
     * is set. The primary color tints play, pause, stop and both text labels.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                Context themed = ThemeUtils.getThemedContext(this, attrId);
                this.primaryColor = ThemeUtils.getPrimaryColor(themed);
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;

        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            Context themed = ThemeUtils.getThemedContext(this, attrId);
            secondaryColor = ThemeUtils.getSecondaryColor(themed, this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turns a stream lookup result into the info dialog. With no result, or the empty() value,
     * only the item title is shown. Otherwise the song title is appended and a status block lists
     * online state, current and unique listeners, peak, max and bitrate. The dialog work is posted
     * through handler.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        // Allow another update after the dialog is opened
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        String title = audioItem.title;
                        String streamTitle = trackInfo2.getSongTitle();
                        if (streamTitle.length() > 0) {
                            // Example: item title Radio X and song title Song → Radio X, two line
                            // separators, then Song.
                            title = title + eol + eol + streamTitle;
                        }
                        trackTitle = title;

                        String shoutcast = "";

                        shoutcast += getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + eol;
                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + eol;
                        shoutcast += getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                        trackShoutcast = shoutcast;
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml; a null URI counts as already bad.
     */
    private boolean isNewBadHtml(String uri) { return uri != null && !uri.equals(lastBadHtml); }

    /**
     * Second permission step for ringtone requests, after write settings. It stores the request,
     * then asks for external-storage write access, showing a rationale dialog first when the
     * platform suggests one. When access is already granted, it calls setAsRingtone at once with
     * the type for code 1, 2 or 3 and clears the stored request.
     */
    private void setRingtoneWithPermission(final int requestCode, final int pendingTrackPosition) {
        pendingRequestCode = requestCode;
        this.pendingTrackPosition = pendingTrackPosition;

        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio241256.this, new String[]{permission}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        Radio241256.this.pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                Radio241256.this.pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio241256.this, new String[]{permission}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            this.pendingTrackPosition = -1;
        }
    }

    /**
     * First permission step. After confirmation, the system write-settings screen for this package
     * opens with request code 50, and onActivityResult picks up the stored request. Cancelling or
     * dismissing clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int pendingTrackPosition) {
        pendingRequestCode = requestCode;
        this.pendingTrackPosition = pendingTrackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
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
                                pendingRequestCode = -1;
                                Radio241256.this.pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        Radio241256.this.pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the current one; null or empty
     * messages show nothing.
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

    /**
     * Write-settings access is a runtime grant only from Android 6.0 (M); earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE in the audio preferences with a synchronous commit, and shows the message when
     * one is given. Menu callers pass null, so they show no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shuffle is written onto the service's playlist object as well as the local one, then stored
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * A missing TelephonyManager also counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and every other state return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows a spinner in the refresh item. When the menu is not created yet, it sets
     * startProgressWhenReady instead so that onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress () {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Preferences shared under the AudioActivity name, holding REPEAT_MODE and PLAYLIST_MODE. They
     * are separate from this activity's own preferences, which hold the list position.
     */
    private SharedPreferences getAudioPreferences() { return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE); }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillisecs; 0 makes no
     * saved copy count as fresh. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
     * broadcasts that report the outcome.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.action.LOAD", null, this, Radio241256_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio241256_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, which must be set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.action.SAVE", null, this, Radio241256_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio241256_playlist.json");
        Radio241256_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * row, then performs any pending auto-play. This mirrors onServiceConnected: whichever runs
     * with both playlist and service available starts the track, and without the service the
     * requests wait.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio241256));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null){
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Start the requested track if nothing is playing, or if the service is paused on another playlist.
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 4 with the service stopped → track 4 plays; with the service
            // paused on this same playlist → nothing starts, and the request is dropped.
            if (autoPlayTrack >= 0) {
                final boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlay) {
                final boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    playTrack(0);
            } else {
                return;
            }

            // Reached only when a request was handled, so autoPlay is consumed even when the
            // service was busy.
            autoPlay = false;
        }
    }

    /**
     * Precedence is the local playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode newPlaylistMode = null;
        if (newPlaylistMode == null) {
            if (playlist != null) {
                newPlaylistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                newPlaylistMode = audioService.getShuffleMode();
            } else {
                newPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return newPlaylistMode;
    }

    // Hands the new playlist to the service, keeping the track it is currently on selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist neither matches the activity's nor isSameAs newPlaylist, the
        // hand-over is skipped. Otherwise the service's current index is reused when it still
        // points at the service's current item, or that item is looked up in newPlaylist by item,
        // then by URI. Example: service item B at index 3 and B at 5 in newPlaylist → index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int i = servicePlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            i = newPlaylist.indexOf(audioItem);
                            if (i == -1) i = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            i = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }

                // The service's playback state is copied onto the new playlist before it is handed
                // over.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the activity's playlist
     * with the manager's current one, keep the shuffle mode, reset repeat to OFF, re-select the
     * service's track and refresh the list. LOADED also saves the playlist back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
                // Computed before playlist is replaced, so it reflects whether the service was on
                // the old playlist or had none; getPlaylistMode below likewise reads the old
                // playlist's shuffle mode.
                boolean playingThisPlaylist = audioService != null && (servicePlaylist == null || servicePlaylist.isSameAs(playlist));

                Playlist.RepeatMode newPlaylistRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newPlaylistMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio241256_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Update playlist from service
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newPlaylistRepeat;
                    playlist.shuffleMode = newPlaylistMode;

                    // Check for a new selected track.
                    syncServicePlaylist(playlist);

                    // Fix playlist on adapter
                    refreshAdapter();

                    // Save the newly downloaded version
                    savePlaylist();

                    // The new object goes to the service only if the service was on the old
                    // playlist or had none.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkRunner != null)
                                blinkRunner.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so a fresh playlist is expanded from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
                boolean playingThisPlaylist = audioService != null && (servicePlaylist == null || servicePlaylist.isSameAs(playlist));

                Playlist.RepeatMode newPlaylistRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newPlaylistMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio241256_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Update playlist from service
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newPlaylistRepeat;
                    playlist.shuffleMode = newPlaylistMode;

                    // Check for a new selected track.
                    syncServicePlaylist(playlist);

                    // Fix playlist on adapter
                    refreshAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshProgress();
            } else if ("com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes
                    // the UI, by hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds share text: the title, then the non-empty artist, album and year in brackets joined
     * by commas, then the URI for remote items; without a title, the URI alone. Example: title T,
     * artist A and year 1999 → listening_to("T (A, 1999)"); no title and URI u →
     * listening_to("u").
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                text = audioItem.title;

                final String artist = audioItem.artist;
                boolean hasArtist = artist != null && artist.length() > 0;

                final String album = audioItem.album;
                boolean hasAlbum = album != null && album.length() > 0;

                final String year = audioItem.year;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear)
                                text += ", " + year;
                        } else {
                            if (hasYear)
                                text += year;
                        }
                    }

                    text += ")";
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Builds a playlist from the expander without resource arrays and places it in the manager. It
     * then sends the four array ids so that the manager fills the playlist and saves it. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio241256_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio241256/radio_playlist_53";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist newPlaylist = expander.build();
        Radio241256_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio241256_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio241256_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio241256_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio241256_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio241256_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback-state name and current index.
     */
    private void saveListState(){
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * False while either the service or the playlist is missing; otherwise whatever isSameAs
     * reports for the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * Refreshes title, time and buttons only when the service is on this playlist. The title is
     * set only while trackTitleView is not cached, which playTrack and onStop arrange by clearing
     * it. Any earlier progressRunnable is removed before reposting, so only one polling chain
     * runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    // Start position updates
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is active and the
     * service is on this playlist. Example: the service playing another playlist → play stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing){
        boolean canPlay = !playing || !isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (canPlay)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        //
        // Update pause button
        //
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (canPlay)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the label up once and caches it for later updates.
     */
    private void setCurrentTime(String currentTime){
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Selects the index, then starts it through the service only if the adapter has an item there
     * and the service reference is held. If the bound flag is false, the PLAY intent is reused for
     * bindService; otherwise the controls refresh at once. Clearing trackTitleView lets
     * updateNowPlaying write the new title.
     */
    private void playTrack(int trackIndex) {
        // Save current track
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                // Bind to the service if we are not bound yet
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Throws for types other than the three handled here; the calls shown pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks in order: mounted storage, a valid index, not a live stream, and telephony for the
     * ringtone type; each failure shows its own toast. On success, SetRingtoneService receives the
     * item, the playlist folder and the type, and SetRingtoneReceiver is registered for its
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtone(int trackId, int type) {
        if (!isExternalStorageMounted()) {
            String operation = getRingtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, operation), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(trackId) ? playlist.getItem(trackId) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String operation = getRingtoneTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, operation), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }
}
