/*
 * Runs a radio playlist screen: it gets a playlist, shows it in a RecyclerView, and passes play,
 * pause, stop, previous and next to a bound AudioService as start-service intents that all carry
 * player type 3. Expandable playlists are loaded, expanded and saved by the
 * Radio124094_PlaylistManager service, and PlaylistManagerReceiver installs each result as the
 * current playlist and syncs it into the audio service. AudioServiceReceiver turns playback
 * broadcasts into title, time, seek bar and play/pause button changes. onStart binds the audio and
 * cache services and registers three local receivers; onStop undoes each of these and saves an
 * expandable playlist. Context menu actions set ringtones after a write-settings step and a
 * storage-permission step, share text, fetch track info through dialog 3 into dialog 2, and manage
 * the offline cache.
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

public class Radio124094 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Every playlist-manager request here names this one file: load, save, expand, and the load
     * intent built for cached playback. Load therefore reads back what save and expand wrote.
     */
    private static final String PLAYLIST_FILENAME = "Radio124094_playlist.json";
    /**
     * Holds the last text given to setTrackTitle. It survives recreation through the instance
     * state. The Stopped handling compares it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    /**
     * -1 means no colour has been resolved yet, and onCreate then fills it from
     * AppInfo.getAppNameId.
     */
    int appNameId = -1;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistView or the service connection first has both a playlist and a service plays
     * track 0 and clears it, so it fires at most once.
     */
    private boolean startPlaybackOnLoad;
    /**
     * When true, the playlist comes from the manager's saved file or from expansion rather than
     * being built inline. onStop then saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set to true when the activity hands over a non-configuration instance, and reset in onPause.
     */
    private boolean configChanging;
    /**
     * Holds the visibility the blinker applies on its next tick. It is flipped after each tick so
     * the elapsed time alternates between shown and hidden.
     */
    private boolean titleBlink = false;
    /**
     * Last swatch colour from onToolbarSwatchReady, applied as the music controls background; -1
     * swatches are ignored.
     */
    private int swatchColor;
    /**
     * Rotation of the default display, read once in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     * showTrackInfo and the asset-error path use it to do dialog work outside the current
     * callback.
     */
    private final Handler handler = new Handler();

    // Toggles the elapsed time text while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            int vis;
            // The time view is only looked up lazily by setTimeText. Until then each tick does
            // nothing and the flag stays as it is.
            if (timeCurrentView != null) {
                vis = (titleBlink ? View.VISIBLE : View.INVISIBLE);
                timeCurrentView.setVisibility(vis);
                titleBlink = !titleBlink;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself every 1000 ms while the service reports
     * playing. It is posted on the seek bar when one is held, otherwise on the time view.
     * updatePlaybackUi starts it and onStop removes it from both views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int pos;
            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    // A position of -1 means the service has no position, and the time then reads
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // Rescheduling only while playing ends the loop by itself on pause or stop.
                    // The next updatePlaybackUi restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    /**
     * Decides whether the options menu keeps the refresh item. It is set for expandable playlists
     * and kept in the instance state, because onCreateOptionsMenu may run before the playlist
     * state is known again.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh spinner was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu shows the spinner once the item is found, and showRefreshAction clears
     * this flag when it can act at once.
     */
    private boolean startProgressWhenReady;

    /**
     * Set when cacheConnection connects. Cleared on disconnect or unbind in onStop, so the next
     * onStart binds again.
     */
    private boolean cacheBound;
    /**
     * Set as soon as a bind to the audio service is issued, so onStart does not issue a second
     * bind before onServiceConnected sets serviceBound. onStop clears both.
     */
    private boolean bindingCompleted = false;
    /**
     * True between onServiceConnected and onStop or a disconnect. playTrack binds again when it is
     * false.
     */
    private boolean serviceBound = false;
    /**
     * The ringtone, notification and alarm flags gate both the context menu entries and their
     * handlers. With all three false, neither the menu nor onContextItemSelected offers these
     * actions.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the context-menu share entry; the toolbar share action is controlled separately by
     * showShareAction.
     */
    private boolean shareTrackEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true the item is pinned to the
     * toolbar with a share icon.
     */
    private boolean showShareAction = true;
    /**
     * True while the info dialog (id 2) should be visible. It is saved so a recreated activity
     * knows the dialog was up, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1 means
     * none. It takes priority over startPlaybackOnLoad and is reset after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Refresh item captured in onCreateOptionsMenu; null when the menu was removed or not yet
     * created, which makes showRefreshAction defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Root view of the info dialog layout. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved with the instance state and reapplied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the info dialog contents. showTrackInfo fills them, the instance state
     * keeps them, and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info dialog 3 is fetching. It is parcelled into the instance state so onCreate
     * can tell a fetch was in progress. showTrackInfo, a cancel, a failed asset open, and
     * onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; dialog 3's cancel listener and onDestroy cancel it with interruption
     * allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a live stream's uri with this value, and a stream fetch starts only
     * when they differ. It is saved and restored with the instance state under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Playlist shown in the list. Manager broadcasts replace it, and the service connection swaps
     * in the service's own instance when both describe the same list, so both sides share one
     * current index.
     */
    private Playlist playlist;
    /**
     * Taken from the binder on connect and set to null in onDestroy. Every use checks for null
     * first, because it is unset until binding completes.
     */
    private AudioService audioService;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Local broadcast manager used to register and unregister the three receivers; it is obtained
     * in onCreate, before onStart uses it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache service from cacheConnection. While it is null, cache actions fall back to
     * start-service intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cache reconcile task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioHolder playbackSession;

    /**
     * Static, so it is shared by every instance of this screen within the process.
     */
    private static boolean firstLaunch = true;
    /**
     * One resolver shared by every instance; isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * The pending ringtone type (1 ringtone, 2 notification, 3 alarm) and track index, kept
     * between a permission request and its answer. -1 in either field means nothing is pending;
     * results, cancels and negative buttons reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItemId = -1;

    /**
     * Row taps arrive here with the adapter position. Negative values such as
     * RecyclerView.NO_POSITION are dropped before playTrack would move the playlist index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124094");
    }

    /**
     * Builds the long-press menu so that the group id names the action and the item id carries the
     * track position, the pair onContextItemSelected reads back. For example, with sharing on, a
     * long press on row 4 adds group 4 with item id 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        String title;
        AudioItem item;

        // An invalid position leaves the menu empty, so nothing is shown.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                title = item.title;
                menu.setHeaderTitle(title);
                // The track-info entry, group 6, is offered only when the row has an item.
                menu.add(Menu.NONE + 6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; hasTelephony counts a missing
            // TelephonyManager as having it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Menu.NONE + 1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Menu.NONE + 2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.NONE + 3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(Menu.NONE + 4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
            // The offline cache for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // A file already cached offers delete (group 19), otherwise download (group 12).
                // Without a bound cache service nothing counts as cached, so download is offered.
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(Menu.NONE + 19, position, Menu.NONE,
                            R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(Menu.NONE + 12, position, Menu.NONE,
                            R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title comes from the same string resource as the toolbar title set in
        // onCreate.
        return getString(R.string.Radio124094_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // Delegates to the static resolver with the "material" key, so every instance gets the
        // same answer for the same context state.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. If writing is now allowed and a type and item are pending, the flow moves on to the
     * storage-permission step; otherwise the pending pair is dropped. Every code still reaches
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionItemId != -1)) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionItemId);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop act only with a bound service, while
     * previous and next can also move the local cursor without one.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this screen's playlist to the service first, so the service plays this list
        // even if it held another, then starts it at the current index (0 without a playlist).
        if ((id == R.id.play)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124094");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist it moves tracks itself. Otherwise only the
            // local cursor moves and the rows redraw, so no sound starts.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; setShuffleMode applies the mode to both
            // playlists and stores it.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the
            // current mode counts as OFF, so the first press chooses ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
            }
        }
    }

    /**
     * Reads the item id as the track index and the group id as the action chosen in
     * onCreateItemContextMenu. An id of -1 and unknown groups go to super; each handled group
     * returns true even if it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;
        boolean processCurrent = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 share a two-step flow carrying the type number 1, 2 or 3:
                // first the write-settings grant (only needed on API 23 and later), then the
                // storage permission in requestRingtonePermission.
                case Menu.NONE + 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case Menu.NONE + 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case Menu.NONE + 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Shares the row's now-playing text as plain text through ACTION_SEND. When the
                // text is empty it uses the listening_to string filled with the app name. A
                // missing item or playlist shows a toast and sends nothing.
                case Menu.NONE + 4:
                    if (shareTrackEnabled) {
                        String snippet = "";
                        String caption;
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                snippet = buildNowPlayingText(audioItem);
                                if (snippet.length() == 0) {
                                    caption = AppInfo.getAppName(this, appNameId);
                                    snippet = getString(R.string.listening_to, caption);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, snippet);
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
                // Stores the item and opens the progress dialog. onPrepareDialog for id 3 reads
                // pendingTrackItem and starts the matching fetch.
                case Menu.NONE + 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 to 19 are handled here; onCreateItemContextMenu adds 12 and 19.
                case Menu.NONE + 11:
                    // Downloads a file and then plays it. A fresh request code keeps each pending
                    // play intent distinct; analytics is logged only when the download request was
                    // handed off.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                            int requestCode = RequestCodes.next();
                            if (startPlaybackForCachedAudio(audioItem, trackIndex, requestCode)) {
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio124094");
                            }
                        }
                    }
                    break;
                case Menu.NONE + 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                            // Without a bound cache service, the DOWNLOAD intent starts the
                            // service itself, with autoplay off so the file is only stored.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case Menu.NONE + 13:
                    // Cancelling needs the bound service, so without one this does nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case Menu.NONE + 14: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio124094");
                    }
                    break;
                case Menu.NONE + 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio124094");
                    break;
                case Menu.NONE + 16:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; other rows are ignored. Autoplay is turned off
                    // before the action is sent.
                    if ((audioService != null) && (playlist != null)) {
                        processCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (processCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case Menu.NONE + 17:
                    if ((audioService != null) && (playlist != null)) {
                        processCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (processCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case Menu.NONE + 18:
                    // Resets the row's stored progress to 0. If the row is the one playing it also
                    // stops playback, and it then redraws the list. Without a cache service, only
                    // the current row is stopped and no progress is reset.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        processCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (processCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                String location = playlist.getUri(trackIndex);
                                audioCacheService.setItemProgress(location, 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            String location = playlist.getUri(trackIndex);
                            audioCacheService.setItemProgress(location, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case Menu.NONE + 19:
                    // Deletes the cached copy, by calling the bound cache service or by sending a
                    // DELETE intent that starts it.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFromCache(audioItem.uri);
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
        ViewStub musicControlStub;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio124094_activity_title);

        musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with radio_controls, and the control buttons below are found in that
        // inflated layout.
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            // Passing View.NO_ID keeps the inflated layout's own root id.
            musicControlStub.setInflatedId(View.NO_ID);
            View activatedView = musicControlStub.inflate();
            if (activatedView == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Each button lookup runs only when its field is still null, and listeners are attached
        // only to views that exist.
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

        // Resolved once per instance; later calls keep the first value.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackItem = false;

        // Restores the info-dialog fields and refresh flags. A non-null pendingTrackItem marks a
        // fetch that was in progress and affects the load age chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null title is written back to the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play index is read only on a fresh launch, so a recreated activity does not
            // start the same track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackOnLoad = ((savedInstanceState == null) && (!fromNotification));
        // True while the manager is loading or expanding. In that case this method builds nothing
        // and waits for the manager's broadcast.
        boolean haveLoadedPlaylist = Radio124094_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager is already loading or expanding, nothing is rebuilt here. The playlist
        // then arrives through the manager's broadcasts.
        if (!haveLoadedPlaylist) {
            // For expandable track arrays the saved playlist file is requested, and the refresh
            // action is kept in the menu.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124094_track_types,
                    R.array.Radio124094_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // A maximum age of 0 is passed when a track-info dialog is being restored.
                // Otherwise a saved playlist is accepted for up to one day.
                if (gettingTrackItem || showingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                // Otherwise the playlist is built inline from the four track arrays. On a fresh
                // instance neither a playlist nor a service exists yet, so getPlaylistMode returns
                // SEQUENTIAL here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio124094/radio_playlist_51";
                expander = expander.fromResources(this, R.array.Radio124094_track_files,
                        R.array.Radio124094_track_titles,
                        R.array.Radio124094_track_descriptions,
                        R.array.Radio124094_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the expandable flag keeps its saved value; it is recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio124094_track_types,
                        R.array.Radio124094_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner if the manager is expanding now; the EXPANDED or ERROR broadcast
            // hides it.
            if (Radio124094_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take its colour from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                View infoLayout = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = infoLayout;
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoLayout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both ways of closing the dialog clear the flag, so a later
                            // recreation does not show it again.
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
            case 3:
                ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
                dialog = trackInfoProgressDialog;
                trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next
                        // showDialog(3) builds a new dialog and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean show = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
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

        // When a spinner was asked for before the menu existed, it is shown now that the item is
        // available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, show);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles the toolbar actions. The shuffle entries do not mark the item handled, so super also
     * gets them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        boolean handled = false;
        String caption;
        switch (item.getItemId()) {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            // Saves the scroll position first, so the reloaded list can return to the same row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio124094");
                handled = true;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Builds share text. It prefers the service's now-playing text, except the no_track
            // placeholder, and appends the uri when the current item is remote. For example, a
            // caption "X" and uri "u" give listening_to(X) + " u". It then tries the local current
            // item, then the app name.
            case R.id.share:
                String snippet = "";
                String format;
                if ((audioService != null) && audioService.hasTrack()) {
                    caption = audioService.getNowPlayingText();
                    if ((caption != null) && (caption.length() > 0) && (!caption.equals(getString(R.string.no_track)))) {
                        snippet = getString(R.string.listening_to, caption);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        caption = snippet;
                        if (caption.length() > 0) {
                            caption = caption + " ";
                        }
                        format = audioItem.uri;
                        snippet = caption + format;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    snippet = buildNowPlayingText(audioItem);
                }
                if (snippet.length() == 0) {
                    caption = AppInfo.getAppName(this, appNameId);
                    snippet = getString(R.string.listening_to, caption);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, snippet);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Sends stop to the service and marks the item handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View trackInfoBlock;
        TextView textView;
        String text;
        ScrollView scrollView;
        if (id == 2) {
            if (showingTrackInfo) {
                View outerView = trackInfoView;
                if (outerView != null) {
                    textView = (TextView) outerView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the track_has_no_title string, and the title
                        // section is never hidden.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    trackInfoBlock = outerView.findViewById(R.id.artist_heading);
                    View trackInfoDivider = outerView.findViewById(R.id.artist_line);
                    textView = (TextView) outerView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (trackInfoBlock != null) {
                            trackInfoBlock.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDivider != null) {
                            trackInfoDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoBlock != null) {
                            trackInfoBlock.setVisibility(View.GONE);
                        }
                        if (trackInfoDivider != null) {
                            trackInfoDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoBlock = outerView.findViewById(R.id.album_heading);
                    trackInfoDivider = outerView.findViewById(R.id.album_line);
                    textView = (TextView) outerView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (trackInfoBlock != null) {
                            trackInfoBlock.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDivider != null) {
                            trackInfoDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoBlock != null) {
                            trackInfoBlock.setVisibility(View.GONE);
                        }
                        if (trackInfoDivider != null) {
                            trackInfoDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoBlock = outerView.findViewById(R.id.year_heading);
                    trackInfoDivider = outerView.findViewById(R.id.year_line);
                    textView = (TextView) outerView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (trackInfoBlock != null) {
                            trackInfoBlock.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDivider != null) {
                            trackInfoDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoBlock != null) {
                            trackInfoBlock.setVisibility(View.GONE);
                        }
                        if (trackInfoDivider != null) {
                            trackInfoDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoBlock = outerView.findViewById(R.id.shoutcast_heading);
                    trackInfoDivider = outerView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) outerView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (trackInfoBlock != null) {
                            trackInfoBlock.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDivider != null) {
                            trackInfoDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoBlock != null) {
                            trackInfoBlock.setVisibility(View.GONE);
                        }
                        if (trackInfoDivider != null) {
                            trackInfoDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoBlock = outerView.findViewById(R.id.description_heading);
                    trackInfoDivider = outerView.findViewById(R.id.description_line);
                    textView = (TextView) outerView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (trackInfoBlock != null) {
                            trackInfoBlock.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDivider != null) {
                            trackInfoDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            scrollView = (ScrollView) outerView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView trackInfoScrollView = scrollView;
                                // The saved scroll is applied in a posted runnable, so it runs
                                // after the description text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoBlock != null) {
                            trackInfoBlock.setVisibility(View.GONE);
                        }
                        if (trackInfoDivider != null) {
                            trackInfoDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Picks the fetch by kind of item: a live stream uses StreamInfoTask unless
            // isNewBadHtml rejects its uri, an asset reads a file descriptor, and anything else
            // uses RemoteInfoTask. Each path ends by calling showTrackInfo through the listener.
            final AudioItem trackItem = pendingTrackItem;
            StreamInfoListener streamInfoListener;
            StreamInfoTask newTrackInfoTask;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        streamInfoListener = new StreamInfoListener(this, trackItem);
                        newTrackInfoTask = new StreamInfoTask(streamInfoListener);
                        trackInfoTask = newTrackInfoTask;
                        newTrackInfoTask.execute(trackItem.uri);
                    } else {
                        TrackInfo2 trackInfo = TrackInfo2.empty();
                        showTrackInfo(trackItem, trackInfo);
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoCallbackAdapter trackInfoListener = new TrackInfoCallbackAdapter(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask newTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = newTask;
                        try {
                            String location = trackItem.uri;
                            String assetFolderPath = (playlist != null) ? playlist.folder : null;
                            // Assets are opened under the playlist folder when one is set. For
                            // example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            if ((assetFolderPath != null) && (!"".equals(assetFolderPath))) {
                                location = assetFolderPath + "/" + location;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(location);
                            newTask.execute(fd);
                            // Returns as soon as the task runs; the cleanup below runs only when
                            // opening the asset throws IOException.
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        // Clears the fetch state, then posts the asset error runnable.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            AssetErrorRunnable runnable = new AssetErrorRunnable(this, trackItem);
                            handler.post(runnable);
                        }
                    } else {
                        RemoteInfoTask newTask = new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = newTask;
                        newTask.execute(trackItem.uri);
                    }
                }
            } else if (handler != null) {
                ToastRunnable runnable = new ToastRunnable(this);
                handler.post(runnable);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;
        if (playlistExpandable) {
            AdManager.reset();
            status = Radio124094_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        Intent startIntent;
        if (!serviceBound) {
            if (!bindingCompleted) {
                bindingCompleted = true;
                startIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this,
                        AudioService.class);
                startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Updates the controls from the service, if it is already bound, after the receivers are
        // in place.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio124094_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingCompleted = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
          this.swatchColor = swatchColor;
          LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
          if (linearLayout != null) {
            linearLayout.setBackgroundColor(this.swatchColor);
          }
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both colours keep these values until applyThemeColors can resolve a colour from a given
     * value or from the toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * With -1 the primary colour comes from the toolbar theme attribute; if that theme is missing,
     * the earlier primary colour stays. The secondary colour is derived from the primary through
     * the same theme. Play, pause, stop, the title and the time are then tinted with the primary
     * colour.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        controlView = (ImageView) findViewById(R.id.stop);
        if (controlView != null) {
            controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, drops the brackets when
     * none exist, appends " uri" for remote items, and uses the uri alone when there is no title.
     * The result goes into listening_to. For example, title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String snippet = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    snippet = title + " (";
                    if (hasArtist) {
                        snippet += artist;
                        if (hasAlbum) {
                            snippet += ", " + album;
                        }
                        if  (hasYear) {
                            snippet += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            snippet += album;
                            if  (hasYear) {
                                snippet += ", " + year;
                            }
                        } else if (hasYear) {
                            snippet += year;
                        }
                    }
                    snippet += ")";
                } else {
                    snippet = title;
                }
                if (currentItem.isRemote()) {
                    if (snippet.length() > 0) {
                        snippet += " ";
                    }
                    snippet += currentItem.uri;
                }
            } else {
                String location = currentItem.uri;
                if ((location != null) && (location.length() > 0)) {
                    snippet = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, snippet);
    }

    /**
     * Stores the pending type and item, then acts at once if storage permission is already granted
     * and clears the pair; a type other than 1 to 3 does nothing there. Otherwise it shows the
     * rationale dialog or asks directly, with the type as request code, and
     * onRequestPermissionsResult finishes the action.
     */
    private void requestRingtonePermission(int ringtoneType, int itemId) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItemId = itemId;
        String permissionString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permissionString)
                == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItemId = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItemId = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                String[] permissions = {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                // The request code is read from pendingPermissionType when OK is
                                // pressed, so the type stored when the dialog opened is what
                                // reaches onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio124094.this,
                                        permissions,
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItemId = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItemId = -1;
                    }
                };
                showPermissionDialog(prompt, clickListener, cancelListener);
            } else {
                String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        }
    }

    /**
     * Asks the manager to load the saved file with a maximum age in milliseconds. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.action.LOAD", null, this,
                Radio124094_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and telephony exists when setting a ringtone. Each failed
     * check shows its own toast. On success SetRingtoneService gets the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        String replacementText;

        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        replacementText = getRingtoneTypeName(ringtoneType);
                        replacementText = getString(R.string.unable_to_set_live_stream,
                                replacementText);
                        Toast.makeText(this, replacementText, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if ((!hasTelephony) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Radio124094.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            replacementText = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName);
            Toast.makeText(this, replacementText, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * One toast reused by showToast, so quick repeated toggles replace its text instead of
     * queueing more toasts.
     */
    private Toast toast = null;

    /**
     * Reads the listIndex key from the activity's own preferences, defaulting to row 0, and
     * scrolls there without animation.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs;
        int listIndex;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. With a playlist it also
     * stores the playback state name and current index, and commit writes them before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * A named preferences file, separate from the activity's own preferences, holding the shuffle
     * and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Null or empty paths, or no cache service, count as not available; otherwise the mapped file
     * must exist on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * A missing TelephonyManager is treated as telephony being present; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shows the spinner in the refresh item, or remembers the request until onCreateOptionsMenu
     * finds the item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The playlist object is handed to the manager through its static slot before SAVE is sent, so
     * the service saves this instance under PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.action.SAVE", null, this,
                Radio124094_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio124094_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Removes the spinner view and any deferred request, so a later menu rebuild does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stops the blinker and forces the time visible, so stopping during the hidden half does not
     * leave the time hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Finds the seek bar if it is not held yet, then sets both it and the time to zero.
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
     * Places a playlist holding only its name, source, modes and owner into the manager's static
     * slot. The EXPAND intent then carries the four array ids and asks for a save after expanding.
     * The spinner stays until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio124094_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        {
            expander.name = "Radio124094/radio_playlist_51";
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = getClass().getName();
        }
        Radio124094_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124094_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124094_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124094_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124094_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches a new adapter or gives the playlist to the existing one, restores the scroll, then
     * tries auto-play. Play starts only if the service is stopped, or paused on a different list.
     * For example, autoPlayTrack 3 with a stopped service plays track 3 and clears both auto-play
     * flags.
     */
    private void refreshPlaylistView() {
        PlaylistAdapter adapter;
        boolean sameList;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio124094));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (!sameList))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (!sameList))) {
                        playTrack(0);
                    }
                    startPlaybackOnLoad = false;
                }
            }
        }
    }

    /**
     * Shuffle mode comes from the local playlist, then from the service, then defaults to
     * SEQUENTIAL.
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
     * Applies the mode to the local playlist and to the service's playlist, stores its name under
     * PLAYLIST_MODE, and shows a toast only for a non-empty caption, which the menu path leaves
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String caption) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((caption != null) && (caption.length() > 0)) {
            showToast(caption);
        }
    }

    /**
     * Applies repeat through the service's setter and on the local playlist, stores the name under
     * REPEAT_MODE, and shows a toast only for a non-empty caption.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String caption) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((caption != null) && (caption.length() > 0)) {
            showToast(caption);
        }
    }

    // Keeps the current track position when the service's playlist is replaced by a reloaded one.
    private void syncServicePlaylist(Playlist newList) {
        // When the service's list does not match the old local one but is the same as newList, the
        // current index moves over. The service's own index is used if it still points at the
        // playing item; otherwise newList is searched by item, then by uri. A list the service
        // does not share returns early and leaves the service alone.
        if ((audioService != null) && (newList != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    int realIndex = servicePlaylist.getCurrentIndex();
                    if ((realIndex == -1) || !AudioItem.areSame(
                            servicePlaylist.getItem(realIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            realIndex = newList.indexOf(currentItem);
                            if (realIndex == -1) {
                                realIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            realIndex = -1;
                        }
                    }
                    // An index of -1, from no current item or a failed search, leaves newList's
                    // own index unchanged.
                    if (newList.isValidIndex(realIndex)) {
                        newList.setCurrentIndex(realIndex);
                    }
                }
                // The service's playback state is copied onto newList, and newList then becomes
                // the service's playlist.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED install the manager's static playlist with repeat OFF and the
         * current shuffle mode, sync it into the service, and redraw. NOT_LOADED starts an
         * expansion. ERROR hides the spinner only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist newList;
            boolean restoreService = true;
            if ("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restoreService is decided against the old playlist before it is replaced: it is
                // false without a service, or when the service holds a different non-null list.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    restoreService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newList = Radio124094_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again right away; an expanded list is not, because
                    // the expand request already asked for a save.
                    savePlaylist();

                    if (restoreService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // The time blinks again if the service is paused on this playlist, since the
                    // list swap did not start the blinker.
                    if ((audioService != null) && (isPlaylistPlaying())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    restoreService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newList = Radio124094_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (restoreService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist was delivered.
                hideRefreshAction();
            } else if ("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must hold the name of a PlaylistStatus constant, because
                    // Enum.valueOf throws IllegalArgumentException for any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service currently holds this screen's playlist, so
         * another screen's playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean ourPlaylist = isPlaylistPlaying();
            if (!ourPlaylist) {
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; states not listed below
                // only redraw the rows.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops the
                    // blinker, and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play. A real title is blanked, while the
                    // no_track placeholder stays.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                // The broadcast position updates the seek bar when one is held; the time text
                // updates either way.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text is shown as
                // empty unless the current title is the no_track placeholder.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a null message changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles each cache record in the owner's playlist with the files on disk and with the
     * service's playback. doInBackground reports whether any record changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Radio124094 owner;
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            Playlist list = owner.playlist;
            if ((list != null) && (owner.audioCacheService != null)) {
                boolean online = NetworkState.isOnline();
                boolean isCached;
                // With a service the pass also starts queued downloads and writes play state.
                // Without one it only checks that cached files exist.
                if (owner.audioService != null) {
                    boolean ourPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() takes the place of
                    // the current item in the isCurrent comparisons.
                    AudioItem currentItem = ourPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = owner.playlist.size();
                    for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;

                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isDownloaded(location)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(location);
                                if (cacheItem.cached) {
                                    // A cached copy counts only if the file exists on disk.
                                    isCached = owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isCached) {
                                        owner.audioCacheService.setItemFlag(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isCached = owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isCached) {
                                        owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    } else {
                                        owner.audioCacheService.setItemFlag(location, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are started only while online.
                                if (online && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Only downloadable, non-live items are sent to download.
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // PLAYING or STREAMING records for items that are not the
                                    // service's current track on this list are reset to STOPPED.
                                    if ((!ourPlaylist) || (!isCurrent)) {
                                        owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record gets STREAMING, PLAYING or PAUSED from
                            // the service; in any other state the record is left as it is.
                            if (ourPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int numItems = owner.playlist.size();
                    for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (owner.audioCacheService.isDownloaded(location)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(location);
                                if (cacheItem.cached) {
                                    isCached = owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isCached) {
                                        owner.audioCacheService.setItemFlag(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isCached = owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isCached) {
                                        owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    } else {
                                        owner.audioCacheService.setItemFlag(location, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cache = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged result skips the redraw.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connect it takes the service from the binder, updates the controls, and resumes blinking
     * if the service is paused on this list. An empty service gets this playlist; a matching one
     * lends its own instance to this screen and adapter. Auto-play is tried last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if ((audioService != null) && (isPlaylistPlaying())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // This is checked after the service may have been given this playlist, so a
                    // paused service that now holds this list does not auto-play; only a stopped
                    // service does.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && (!isPlaylistPlaying()));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        startPlaybackOnLoad = false;
                    } else if (startPlaybackOnLoad) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        startPlaybackOnLoad = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Binding switches the cache service to the shared cache file, then loads and deletes
            // this screen's old cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file must be selected before the screen's old file is requested, so
            // the old entries are loaded into it before that file is deleted.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio124094_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A cache disconnect also drops the playback session reference.
            playbackSession = null;
        }
    };

    /**
     * Moves the local index, reads the item from the adapter at the same position, and sends PLAY
     * with that index only when both an item and a service exist. trackTitleView is cleared so
     * that updatePlaybackUi, which sets the title only when that view is null, fetches the new
     * title.
     */
    private void playTrack(int position) {
        PlaylistAdapter adapter;
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                startService(playIntent);
                trackTitleView = null;
                // If the service is not bound it binds again with the play intent; otherwise it
                // updates the controls right away.
                if (!serviceBound) {
                    bindingCompleted = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds the same playlist as this screen, whether it is playing,
        // paused or stopped.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // Records the text in statusText even when the view cannot be found, so it can still be
        // saved and compared.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        // Looks up the time view on first use; progressRunnable and the blinker depend on this
        // field once it is set.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void updateControls(boolean isPlaying) {
        // The pause button shows only when playing and the service is on this playlist; otherwise
        // play shows and pause hides.
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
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
     * Does nothing unless the service holds this playlist. It sets the title only when
     * trackTitleView is null, shows the time, and while playing restarts the progress loop after
     * removing any pending run, so only one loop runs.
     */
    void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int timeCurrent = audioService.getPosition();
                    String timeCurrentText;
                    if (timeCurrent != -1) {
                        timeCurrentText = TimeFormatter.format(timeCurrent);
                    } else {
                        timeCurrentText = "0:00";
                    }
                    setTimeText(timeCurrentText);
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressRunnable);
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Stores the pending type and item, then asks through a dialog. OK opens the system
     * write-settings screen with request code 50, which onActivityResult handles; cancel or
     * negative clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemId) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItemId = itemId;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionItemId = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri sends the settings screen straight to this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItemId = -1;
            }
        };
        showPermissionDialog(prompt, clickListener, cancelListener);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Builds a PLAY intent with the track index, player type 3, playlist id, the manager's action
     * prefix, the title, and a pending LOAD intent so the service can rebuild the playlist. It is
     * wrapped as a pending intent for the cache service to fire once the download finishes. It
     * returns false, with a toast, only when that pending intent is null.
     */
    private boolean startPlaybackForCachedAudio(AudioItem item, int position, int requestCode) {
        Playlist currentPlaylist = playlist;
        String title = item.title;
        Intent startIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, Radio124094.this,
                AudioService.class);
        startIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
        startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
        if (currentPlaylist != null) {
            startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                Radio124094_PlaylistManager.getActionPrefix());
        if ((title != null) && (!title.isEmpty())) {
            startIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
        }
        Intent loadIntent = Radio124094_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        // Separate request codes keep the load and play pending intents from matching each other
        // or earlier ones, because intents that differ only in extras count as equal.
        int loadRequestCode = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode,
                loadIntent, 0);
        startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        PendingIntent pendingResultIntent = PendingIntent.getService(this, requestCode,
                startIntent, 0);
        if (pendingResultIntent != null) {
            if (audioCacheService != null) {
                audioCacheService.startDownload(item.uri, false, true, pendingResultIntent);
            } else {
                Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingResultIntent);
                startService(intent);
            }
            return true;
        }
        Toast.makeText(Radio124094.this, R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Maps RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int captionId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                captionId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                captionId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                captionId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(captionId);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri never counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));

    }

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
     * dialog fields and shows dialog 2. Info compared by identity with TrackInfo2.empty() gives
     * only the item title and an empty stream section. Artist, album and year are always blank
     * here, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    String lineSeparator;
                    removeDialog(3);
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty song title goes below the item title after a blank line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator
                                    + lineSeparator + info.getSongTitle();
                        }
                        int statusResId;
                        // A non-zero status selects the online text; zero selects offline.
                        statusResId = (info.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        // The stream section is five lines: status, current and unique listeners,
                        // peak, maximum, and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = getString(statusResId) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empty or null captions are skipped; otherwise the shared toast is created once and reused
     * with the new text.
     */
    private void showToast(String caption) {
        if ((caption != null) && (caption.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(caption);
                toast.show();
            }
        }
    }
}
