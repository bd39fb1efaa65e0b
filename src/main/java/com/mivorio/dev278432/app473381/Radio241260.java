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

public class Radio241260 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last swatch colour from onToolbarSwatchReady, applied as the music controls' background.
     */
    private int swatchColor;
    /**
     * Text last given to setTrackTitle, kept even when the title view is missing so it survives
     * recreation under "StatusText". The Stopped and NOW_PLAYING_TEXT_CHANGED handlers treat any
     * value other than the no_track string as an error message on screen.
     */
    private String statusText;
    /**
     * Filled in by audioConnection.onServiceConnected and set to null in onDestroy; until then,
     * play, pause, stop and track selection do nothing.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager: created in onStart, unregistered
     * and cleared in onStop, so repeated onStart calls do not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop; onStart binds the
     * cache service only while this is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. When it is null, the download, delete and cancel actions fall back to
     * starting AudioCacheService with an intent, or skip the action.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers the three receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync cannot outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    // Track info display
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, saved across recreation and reset
     * to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings below are what dialog 2 shows; onPrepareDialog hides a row whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable
     * so the fetch can resume after recreation, and its presence makes onCreate reload the
     * playlist with a zero max age.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI compared by isNewBadPage; a live stream whose URI equals it skips the network
     * fetch. Restored from and saved under the key "LastBad7Html".
     */
    volatile String lastBadPage;

    /**
     * True when the resource arrays describe content that the playlist manager must expand;
     * enables saving in onStop, reloading in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; the first auto-play
     * attempt clears it.
     */
    private boolean startupAutoPlay;
    /**
     * Set true when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean instanceRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, or null when the menu has not been built yet or refresh
     * is not offered; the spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start the spinner once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved so a recreated
     * activity builds the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be visible; OK or cancel clears it, and when
     * restored it forces an immediate playlist reload in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Playlist this screen shows. onServiceConnected may replace it with the service's own
     * instance when both describe the same list, so mode changes reach the playing copy.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader loadTask;

    /**
     * Looked up lazily by the Stopped broadcast handler and set to null in onStop; while it is
     * null, progress ticks update only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Set to null deliberately in playTrack and onStop; updatePlaybackUi uses null as the signal
     * to fetch the title from the service again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the app-name string id has not been resolved yet; onCreate fills it once.
     */
    int appNameId = -1;
    /**
     * Menu code (1 ringtone, 2 notification, 3 alarm) waiting on a permission grant, or -1 when
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index paired with pendingPermissionType, -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive mode changes replace the visible message
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Evaluates to 0xDFFFFFFF (white with alpha 0xDF) until applyToolbarTheme replaces it with a
     * theme or swatch colour.
     */
    private int accentColor = 0xFFFFFFFF & 0xDFFFFFFF;
    private int toolbarColor = 0xFFFFFFFF & 0xDFFFFFFF;
    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to AudioService has been issued and not yet undone in onStop, so onStart
     * does not issue a second bind while the first is still pending.
     */
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility phase toggled by the blinker runnable on each tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread; used to defer dialog updates until after the
     * current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra on a fresh launch, -1 when none; consumed by
     * refreshPlaylistView or onServiceConnected, whichever can play first.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop go
     * to the service as intents, and do nothing until the service is bound; previous and next go
     * to the service only when it is playing this playlist, otherwise they just move the local
     * index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Hands this playlist to the service before the play intent arrives, so the
                    // service starts from this screen's list rather than one it held earlier.
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;
                    // The play intent carries the current index, or 0 when there is no playlist.
                    // Player type 3 matches the playerType set just above.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio241260");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service is not playing this playlist, only the local current index
                // moves, so the playing indicator changes without starting playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        // Update the playing indicator
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        // Update the playing indicator
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // A two-way toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL; setShuffleMode persists the choice and shows the toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Negative indexes, such as a row without a position, are ignored; otherwise the track starts
     * as if chosen from the context menu.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio241260");
    }

    /**
     * Builds the share text for an item. With title "Song", album "A", artist "B" and year "1999"
     * the middle is "Song (A, B, 1999)"; without an album it is "Song (B, 1999)"; with none of the
     * three it is just "Song". A remote item appends a space and its URI, and an item without a
     * title falls back to its URI alone. The result is wrapped in the listening_to string, so a
     * null item still yields that string around an empty middle.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                result = title;

                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * The group id of each entry encodes the action and the item id carries the track index;
     * onContextItemSelected switches on the group. Nothing is added for an invalid index, and the
     * track info entry needs a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone assignment is offered only on devices with a phone radio; setRingtone
            // checks this again.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache's items, for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the track
     * index; -1 means no track and goes straight to the base class. Each handled group returns
     * true even when its guards prevent any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;

            switch (item.getGroupId()) {
                case 1:
                    // Writing system settings is needed first; with it, the storage permission
                    // step follows, otherwise the system settings screen opens and
                    // onActivityResult resumes the request.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (this.shareMenuEnabled) {
                        // The share intent is built only when the item can be read; each failure
                        // shows its own toast and nothing is started.
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem =  this.playlist.getItem(index);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            // Stored before showDialog(3), because onPrepareDialog for the
                            // progress dialog reads trackInfoItem to start the fetch.
                            this.trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio241260");
                    break;

                case 16:
                    // Pause and stop (groups 16 and 17) act only on the track the service is
                    // currently playing from this same playlist, and turn off service auto-play
                    // first.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // Group 18 resets the cached playback progress to 0. For the track currently
                    // playing from this playlist, playback is stopped first; the list redraws only
                    // when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            // Update the indicator
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Live streams and non-downloadable items are skipped. A bound cache
                        // service downloads directly; otherwise a DOWNLOAD intent starts the
                        // service with auto-play off.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download-then-play: the play intent is wrapped in a PendingIntent
                            // under a fresh request code, so it does not overwrite an earlier
                            // pending intent with the same action and component, and the cache
                            // service can fire it once the file is stored.
                            int intentRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = audioItem.title;

                            // Playback intent to run once the item is cached
                            Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio241260_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackTitle);
                            }

                            // Playlist load intent passed along with the playback intent
                            Intent loadIntent = Radio241260_PlaylistManager.createLoadIntent(this,
                                    "Radio241260_playlist.json");
                            PendingIntent postPlaybackIntent = PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", postPlaybackIntent);

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // Bound to service, we can call the API directly
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    // Not bound to the service, send an intent to start it
                                    intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio241260");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound, otherwise through a direct call.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound service; with no binding the selection is
                    // ignored.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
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

    /**
     * Setup order matters: the controls stub is inflated before the buttons are looked up, saved
     * state is read before deciding how to load the playlist, and the playlist comes either from
     * the manager service or straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio241260_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id, so findViewById for the music
            // controls still finds it later.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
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

        // Set up the recycler view
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter updates skip a full relayout.
        this.recyclerView.setHasFixedSize(true);

        // Use the built-in linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once; a value set before onCreate is kept.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Set when a track info fetch was in progress at recreation time; it forces an immediate
        // playlist reload below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for intent extras
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Check for a specific track request
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Setup autoplay on first run
        this.startupAutoPlay = (savedInstanceState == null && !fromNotification);

        // The PlaylistManager service handles loading and/or expanding the content
        if (!Radio241260_PlaylistManager.isLoadingOrExpanding(this)) {

            // Set up the playlist
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio241260_track_types, R.array.Radio241260_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                long maxAge;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio241260/radio_playlist_105";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(Radio241260.this,
                        R.array.Radio241260_track_files,
                        R.array.Radio241260_track_titles,
                        R.array.Radio241260_track_descriptions,
                        R.array.Radio241260_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved values of playlistExpandable and needRefreshAction are
            // already in place, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                // Set up the refresh/save UI elements
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio241260_track_types, R.array.Radio241260_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio241260_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }


        // The hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to use the toolbar theme's own primary colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Does not call super, so nothing the base class might do on this callback runs here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The permission is checked again
     * on return; if granted, the pending request continues to the storage permission step,
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Now set the ringtone
                    if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                        setRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Selects and starts a track. The item is read through the adapter, and nothing happens unless
     * both the item and the bound service exist. The title view reference is cleared so the next
     * updatePlaybackUi, or the track change broadcast, refreshes the title from the service.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
            startService(intent);

            // Null the trackTitleView so it will get refreshed by the
            // track change broadcast
            this.trackTitleView = null;

            // Bind to the service if it isn't already
            if (!this.serviceBound) {
                bindRequested = true;
                // Binding with the play intent itself means onServiceConnected will run the usual
                // reconciliation once the connection is made.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True when the service's playlist is the same list as this screen's. Receivers and the button
     * handlers use it to decide whether service state belongs to this screen.
     */
    private boolean isPlaylistActive() {

        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Applies the mode to both the local playlist and the service's copy, which can be different
     * objects, and saves it under PLAYLIST_MODE; commit writes before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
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

    /**
     * Same pattern as setShuffleMode for repeat: service, local playlist, then REPEAT_MODE in the
     * shared preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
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

    /**
     * Null or empty messages are ignored, which lets the menu handlers pass null to change a mode
     * silently.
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
     * Records the text in statusText before touching the view, so the text is saved even when the
     * title view is not found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps the RingtoneManager ringtone, notification and alarm types to their display names for
     * the error toasts; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringResId);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and phone capability for ringtones (type 1 is TYPE_RINGTONE). Only then does
     * SetRingtoneService get the item, the playlist folder and the type; each failed check shows
     * its own toast and returns.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        // Show an error message if external storage isn't mounted
        if (!isExternalStorageMounted()) {
            String type = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type),
                        Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }
            if (audioItem != null) {

                // Don't allow live streams
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // If on a wifi-only device, don't allow the ringtone type
                if (!hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the menu code (1, 2 or 3), not a RingtoneManager type, and stores it with the index so
     * the permission callbacks can resume. The code doubles as the permission request code, which
     * onRequestPermissionsResult maps back; with storage permission already granted, code 3
     * becomes TYPE_ALARM here and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog sends the request only on OK; cancel or dismiss clears the
                // pending request so a later grant starts nothing.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio241260.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio241260.this.pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio241260.this.pendingPermissionType = -1;
                                        Radio241260.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio241260.this.pendingPermissionType = -1;
                                Radio241260.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // permission already granted
            switch (ringtoneType) {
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
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 are the menu codes sent by setRingtoneWithPermission and map to ringtone,
     * notification and alarm types. The pending values are cleared after any result, including
     * codes handled by the base class, so a stale index is not reused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Produces "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the JSON file afterwards. A base playlist with this screen's id and modes is handed over
     * through setCurrentPlaylist before the service starts; the spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.action.EXPAND",
                                    null, getApplicationContext(),
                                    Radio241260_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio241260/radio_playlist_105";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio241260_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio241260_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio241260_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio241260_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio241260_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio241260_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The manager loads the saved JSON file if it is younger than the given age; a 0 age is passed
     * when a track info dialog is in play. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long agesMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.action.LOAD",
                                    null, this,
                                    Radio241260_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio241260_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", agesMillis);
        startService(intent);
    }

    /**
     * False without a bound cache service or a non-empty path; otherwise the path is resolved by
     * the cache service and checked on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback state,
     * returning true when any record changed so the list can redraw. The radio field must be set
     * before execute, and doInBackground reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Radio241260 radio;

        /**
         * The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute()
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean modified = false;

            // Ensure the playlist and cache service aren't null
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Queued downloads start only when online; offline they stay queued.
                boolean online = NetworkState.isOnline();

                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, no item here is treated as current.
                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = radio.playlist.size();
                    // The loop checks isCancelled on each item, so cancelling in onStop stops the
                    // scan at the next item.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameItemAsCurrent = audioItem.isSameAs(currentItem);

                            // If the item is pinned or downloaded, check for any changes needed
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                boolean okToPlay;
                                // A pinned item stays flagged only while its cached file exists.
                                // Otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    okToPlay = radio.isCachedFileAvailable(cacheItem.fileName);
                                    if (!okToPlay) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    // A downloaded but unflagged item is flagged when it is
                                    // playable. If its file is missing, its state is reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        okToPlay = radio.isCachedFileAvailable(cacheItem.fileName);
                                        if (okToPlay) {
                                            radio.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }

                                // If the item is queued, download it
                                CacheItem.CacheState state = cacheItem.state;
                                // Download attempts and stale state cleanup are exclusive: an
                                // online queued item is downloaded, and only otherwise is a
                                // PLAYING or STREAMING record with no matching current track set
                                // to STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.download(audioItem.uri);
                                    }
                                } else {

                                    // Check if the item is no longer being played/streamed and should be stopped
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !sameItemAsCurrent) {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }
                            }

                            // Check if the item is the current one
                            if (samePlaylist && sameItemAsCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {

                                        // Ensure the streaming state is reflected in the item
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = radio.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // If the item is pinned or downloaded, check for any changes needed
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                boolean okToPlay;
                                if (cacheItem.cached) {
                                    okToPlay = radio.isCachedFileAvailable(cacheItem.fileName);
                                    if (!okToPlay) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        okToPlay = radio.isCachedFileAvailable(cacheItem.fileName);
                                        if (okToPlay) {
                                            radio.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         */
        @Override
        protected final void onPostExecute(Object param) {
            // A cancelled task leaves the list alone even if records changed.
            Boolean modified = (Boolean) param;
            if (!isCancelled()) {
                if (modified && radio.recyclerView != null) {
                    // Update the list
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and swaps the playlist afterwards, then restores the saved
     * scroll row. If the service is bound, a requested track takes priority over startup
     * auto-play, and either plays only when the service is stopped or paused on a different list.
     * When the service is not bound yet, both flags are kept for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, this.playlist,
                    R.layout.audio_list_row_radio241260));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore the scroll position
        restoreScrollPosition();

        if (this.playlist != null && audioService != null) {

            // Check for a specific track request
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not it played, so a later refresh will not
                // start it again.
                autoPlayTrack = -1;
            } else if (this.startupAutoPlay) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, and startupAutoPlay is already false.
                return;
            }
            this.startupAutoPlay = false;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button value; a
     * dismissal without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String itemText,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(itemText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True for a non-null URI that differs from lastBadPage; null gives false, so a null-URI
     * stream shows empty info without a fetch.
     */
    private boolean isNewBadPage(String html) {
        return html != null && !html.equals(lastBadPage);
    }

    /**
     * Dialog 2 shows fetched track info, and closing it by OK or cancel clears showingTrackInfo.
     * Dialog 3 is the indeterminate progress shown while fetching; cancelling it stops the running
     * task and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                Radio241260.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio241260.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio241260.this.infoTask != null) {
                            Radio241260.this.infoTask.cancel(true);
                            Radio241260.this.infoTask = null;
                            Radio241260.this.trackInfoItem = null;
                            removeDialog(3);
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
     * For dialog 2, each section's heading, divider and text are shown together when its string is
     * non-empty and hidden together otherwise. For dialog 3 this is where the info fetch starts,
     * using trackInfoItem stored by the context menu handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The rows are filled only while showingTrackInfo is set and the view exists; otherwise
        // the dialog keeps its earlier content.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // Set the title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = this.trackInfoTitle;
                    // An empty title still fills the row with the placeholder string instead of
                    // being hidden like the other sections.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                // Set the artist
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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

                // Set the album
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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

                // Set the year
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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

                // Set the shoutcast status
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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

                // Set the description
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its text;
                            // scrolling before layout would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio241260.this.trackInfoScrollY);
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
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams ask the stream status endpoint through StreamInfoTask, unless
                // isNewBadPage rejects the URI, in which case empty info is shown with no request.
                if (audioItem.type.isLiveStream()) {

                    if (isNewBadPage(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        // Start an async task to get the track info
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };

                        // Use Shoutcast status as the description for online streams
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = audioItem;

                    // Set up the listener
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 trackInfo) {
                            showTrackInfo(audioItem, trackInfo);
                        }
                    };

                    // Use the metadata retriever to pull out any info
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Unable to get file descriptor
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Something is wrong, dismiss the dialog
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            trackInfoItem = null;
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the task and pending item at once, so onSaveInstanceState stops saving the fetch,
     * then on the main thread swaps the progress dialog for dialog 2. With info, the title gains
     * the song after a blank line ("Station" and "X" give "Station", two line separators, "X") and
     * the status section gets online state, listeners, peak, maximum and bitrate on separate
     * lines. With null or the shared empty info, only the item title is shown; artist, album and
     * year are cleared so their rows hide.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Set the title to everything in the metadata description
                    String metadataTitle;
                    String metadataShoutcast = "";
                    // The comparison is by reference, so only the instance returned by
                    // TrackInfo2.empty() counts as empty.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        String description = trackInfo.getSongTitle();
                        if (description.length() > 0) {
                            metadataTitle = audioItem.title + lineBreak + lineBreak + description;
                        } else {
                            metadataTitle = audioItem.title;
                        }

                        metadataShoutcast = new StringBuilder()
                                .append(getString(trackInfo.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineBreak)
                                .append(getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners))
                                .append(lineBreak)
                                .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                                .append(lineBreak)
                                .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                                .append(lineBreak)
                                .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                                .toString();
                    } else {
                        metadataTitle = audioItem.title;
                    }
                    trackInfoTitle = metadataTitle;
                    trackInfoShoutcast = metadataShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Show the summary
                    trackInfoDescription = audioItem.description;
                    // New info starts at the top rather than at a scroll offset left from the
                    // previous track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadPage(audioItem.uri);
                }
            });
        }
    }

    /**
     * -1 means take the toolbar theme's primary colour; if no toolbar theme is set, the previous
     * accent is kept. The toolbar colour is then derived from the accent through the theme's
     * secondary colour, and the accent tints play, pause, stop, the track title and the time text.
     */
    private void applyToolbarTheme(int newAccentColor) {

        // Use the toolbar theme's color if no color was given
        if (newAccentColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                int themeToolbarColor =
                        ThemeUtils.getPrimaryColor(
                                ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.accentColor = themeToolbarColor;
                newAccentColor = themeToolbarColor;
            }
        } else {
            this.accentColor = newAccentColor;
        }

        // Derive the toolbar color from the accent color and the toolbar theme
        this.toolbarColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            this.toolbarColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }

        // Play and pause buttons
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The song label uses the accent color
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        // Time view
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        // Stop button
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch colour of -1 leaves the controls' background as it is; the accent is applied in
     * every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int newAccentColor) {
        // Set up the music controls
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(newAccentColor);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * On connection the UI is refreshed first, then the playlists are reconciled: an empty or
     * missing service playlist receives this one, and an equal one replaces the local instance so
     * both refer to the same object. Finally any pending track request or startup auto-play runs,
     * under the same stopped or paused-elsewhere rule as refreshPlaylistView.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; the result can be null, which the
            // checks below handle.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the controls
            updatePlaybackUi();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            // If the service has no playlist, give it this one. Otherwise, if the service
            // holds the same playlist, use the service's instance
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Update the list adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Check for a specific track request
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startupAutoPlay = false;
                } else if (startupAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startupAutoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared; the service reference stays in audioService.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * After binding, the cache switches to the shared "audio_cache.dat" file, then is asked to
     * load this screen's "Radio241260_cache.dat" and delete it; the order sets which file is
     * active when the old one is read.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");

            audioCacheService.requestLoadAndDelete("Radio241260_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            this.startProgressWhenReady = false;
        } else {

            // Postpone until the action is ready
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred request too, so a menu built later does not start a spinner that is no
     * longer wanted.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    /* Checks if external storage is available for read */
    private static boolean isExternalStorageMounted() {
        // A read-only mount reports a different state from MEDIA_MOUNTED, so it counts as
        // unmounted here.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Reports a phone radio from the phone type; when no TelephonyManager is available it returns
     * true, so ringtone assignment is not blocked.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }
    
    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Stores the pending request, then on OK opens the system screen for this package's
     * write-settings grant with request code 50, which onActivityResult handles; cancel or dismiss
     * clears the pending values.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio241260.this.pendingPermissionType = -1;
                                Radio241260.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio241260.this.pendingPermissionType = -1;
                        Radio241260.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Keeps the share item as an always-visible action when sharing is on. The refresh item is
     * kept only for expandable playlists; a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share button in the action bar
        if (this.showShareAction) {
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

        // Configure the progress spinner and refresh button
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Refresh saves the scroll position first, so refreshPlaylistView can restore it after the
     * expanded list arrives. Items not handled here, or left with processed false, go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {

            case R.id.refresh:
                // Save the position
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio241260");
                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.share:
                // Share text comes from the active service (its title, unless it is the no_track
                // placeholder, plus the URI for remote items), otherwise from the current local
                // track, and falls back to the app name.
                String text = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String track = this.audioService.getTrackTitle();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    text = getNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Precedence is the local playlist, then the service, then SEQUENTIAL, so the result is
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the first fully visible row saved by saveScrollPosition from this activity's own
     * preferences; with nothing saved it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * NO_POSITION (no row fully visible) is stored as 0. The playback state name and current index
     * are written alongside the scroll row in the same commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so the list position survives whether the activity comes back or is
        // recreated.
        saveScrollPosition();

        this.instanceRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {

        super.onRestoreInstanceState(icicle);
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live view
     * only while the info dialog is showing; otherwise the key is left out and onCreate's default
     * of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        if (this.trackInfoItem != null) {
            icicle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        icicle.putString("LastBad7Html", lastBadPage);
        icicle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // Get the current scroll view position
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        icicle.putString("TrackInfoTitle", this.trackInfoTitle);
        icicle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        icicle.putString("TrackInfoArtist", this.trackInfoArtist);
        icicle.putString("TrackInfoYear", this.trackInfoYear);
        icicle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", this.trackInfoDescription);
        icicle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        icicle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        icicle.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    //-------------------------------------------------------------------------------------------
    // Public interface for MivorioActivity handling
    //-------------------------------------------------------------------------------------------
    
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio241260_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Only expandable playlists are checked: an EXPANDED status from the manager triggers a new
     * expansion, and SAVED reloads the file if it is more than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.reset();

            // Check if the playlist manager has an updated playlist
            PlaylistStatus playlistStatus = Radio241260_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the audio service unless bound or already requested, using the START action with
     * player type 3, binds the cache service, registers the three receivers once each, then
     * refreshes the controls. updatePlaybackUi does nothing until a service reference exists.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register listeners
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Set up the set ringtone receiver
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        // Set up the playlist manager receiver
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Update the UI
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and stops the once-a-second
     * progress updates. The bind flags are reset so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist unless it's already being saved/expanded
        if (this.playlistExpandable &&
                !Radio241260_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Disconnect from the player
        if (this.serviceBound) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }

        // Deregister listeners
        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // progressUpdater may be posted on either the time view or the seek bar, so both queues
        // are cleared.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * The info task is cancelled before super so a late result does not arrive after the activity
     * is gone.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Playback mode preferences use a named file shared under the AudioActivity name, separate
     * from the activity-private preferences that hold the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist is passed through the manager's static current-playlist slot before the SAVE
     * intent is sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.action.SAVE",
                                    null, this,
                                    Radio241260_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio241260_playlist.json");
        Radio241260_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, carrying over the service's current track
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds an equivalent of the current local list, the new
                // list is handed over without moving its index. Otherwise it continues only if the
                // service's list is the same as the new one, and the new list's index is made to
                // follow the service's track.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Update the new playlist with the track index from the service
                    int currentItemIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but its item at 3 is not the track it is
                    // playing, so the new list is searched for that track by item and then by URI;
                    // an index of -1 or one outside the list leaves the new list's index
                    // unchanged.
                    if (currentItemIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentItemIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentItemIndex = newPlaylist.indexOf(audioItem);
                            if (currentItemIndex == -1) {

                                // Try matching by URI
                                currentItemIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentItemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentItemIndex)) {
                        newPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }
                // The new list takes the service's playback state so the row indicators match what
                // is playing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Acts only when the service is playing this playlist. An active service fills the title (when
     * the view reference was cleared) and the time, and starts the once-a-second updater if
     * playing; an inactive one shows "0:00". The play and pause buttons follow either way.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {

                // Set the track title
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                // Initialize the current time display
                int position = audioService.getPosition();
                String time = "0:00";
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                setCurrentTime(time);
                if (audioService.isPlaying() && this.currentTimeView != null) {
                    // The pending tick is removed first, so repeated calls do not start several
                    // update loops.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }

            // Update the play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean pausable) {
        boolean showPause = (pausable && isPlaylistActive());
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the pause icon
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Reads the position from the service, shows it, and reposts itself after 1000 ms while the
     * service plays; the loop ends on its own once playback stops. A position of -1 shows "0:00"
     * and is passed to the seek bar unchanged.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {

                // Update the seek position if the UI includes a seek bar
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Trigger again
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {

                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    // Trigger again
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Ignores every broadcast while the service is playing another playlist, so another screen's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name and is converted with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Refresh the track title as soon as possible
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Initialize the UI
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopping resets the seek bar and time, shows play, and clears the title when
                    // it holds anything other than the no_track text, which removes an error
                    // message left by the ERROR broadcast.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Update the track title if it was showing an error
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // The blinker stops, leaving the time view in whatever visibility its last
                    // tick set.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // Update the playing indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the seek bar if there is one
                if (seekBar != null) {
                    // A missing position extra reads as 0, which shows "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));

                } else {

                    // Update the time display only
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title falls back to the no_track text. While stopped with an error
                // showing, a new title is replaced by an empty one, so the error is cleared rather
                // than overwritten with a stale track name.
                String title = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {

                    // Set to the default
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {

                        // Clear the title because an error is showing
                        title = "";
                    }
                }
                setTrackTitle(title);

            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // The error text becomes the title, which makes statusText differ from no_track
                // until the next stop or title change.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's playlist with repeat OFF
     * and the current shuffle mode, pass it to the service and redraw; only LOADED saves it again
     * and refreshes the controls, and only EXPANDED hides the spinner. NOT_LOADED falls back to
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean changed = false;

                // The service keeps this activity's playlist only if it has none or the same one
                if (audioService != null) {
                    // Computed before the local playlist is replaced, so it compares the service's
                    // list with the old local one.
                    changed = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist controllerPlaylist = Radio241260_PlaylistManager.getCurrentPlaylist();
                if (controllerPlaylist != null) {

                    // Store the new playlist
                    playlist = controllerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Ensure the new playlist instance is passed along
                    applyPlaylistToService(playlist);

                    // Refresh the UI
                    refreshPlaylistView();

                    savePlaylist();

                    // Restore the local instance in the service if necessary
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Set the flag correctly if paused
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file was missing or too old, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changed = false;

                // The service keeps this activity's playlist only if it has none or the same one
                if (audioService != null) {
                    changed = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist controllerPlaylist = Radio241260_PlaylistManager.getCurrentPlaylist();
                if (controllerPlaylist != null) {

                    // Store the new playlist
                    playlist = controllerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Ensure the new playlist instance is passed along
                    applyPlaylistToService(playlist);

                    // Refresh the UI
                    refreshPlaylistView();

                    // Restore the local instance in the service if necessary
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the progress spinner
                hideRefreshSpinner();

            } else if ("com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING has handling, which stops the spinner; other statuses
                    // are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Drives the blinking time display; started in the Preparing, Stopped and Playing states and
     * stopped when paused and in onDestroy.
     */
    private BlinkController blinker;

    {
        // The instance initializer runs before the constructor body, so the blinker exists before
        // onCreate. Each tick flips the time view between visible and invisible and toggles
        // titleBlinkOn; ticks before the view has been found do nothing.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {

                // Ensure the view has been assigned
                if (currentTimeView != null) {

                    // Flip the visibility flag
                    if (titleBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
    }
}
