/*
 * Shows a list of audio tracks and drives playback of that list through a bound AudioService, with
 * per-track actions for track info, sharing, download to an offline cache and setting a ringtone,
 * notification or alarm sound. The playlist is either built at once from four parallel resource
 * arrays or, when expandable, requested from Radio157781_PlaylistManager, which loads, expands and
 * saves a JSON file and answers through local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds AudioService and AudioCacheService and registers three receivers; onStop saves the
 * playlist, unbinds both services and unregisters the receivers. The playlist field is shared by
 * the adapter, the service and the receivers, and most control paths do nothing until
 * playerConnection has filled audioService. Commands reach the services as intents passed to
 * startService, and state comes back as STATE_CHANGED, POSITION_CHANGED and similar broadcasts
 * that update the controls, time text and status line.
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
 * Listens for its own play, pause and stop buttons, and is passed to PlaylistAdapter as both the
 * track-click and the context-menu listener. Row taps therefore arrive in onItemClick and long
 * presses in onCreateItemContextMenu.
 */
public class Radio157781 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached, passing the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Starts at -1 and is resolved once in onCreate. The share actions pass it to
     * AppInfo.getAppName for the fallback text when no track text can be built.
     */
    int appIdentifier = -1;

    private LocalBroadcastManager localBroadcastManager;
    private String statusText;
    /**
     * Together with pendingPosition, remembers which sound type (one of the GROUP_ ids) and which
     * track row a ringtone, notification or alarm request is for while the write-settings screen
     * or the storage permission prompt is open. -1 in either means nothing is pending, and every
     * result path resets both to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private int displayRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioHolder audioHolder;
    private AudioService audioService;  // The (podcast) audio service
    /**
     * serviceBound turns true only in onServiceConnected. bindPending is set just before
     * bindService so that onStart does not bind a second time while the connection is still on its
     * way, and onStop clears both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * One file name serves every playlist manager request here: load, save, expand and the reload
     * intent attached to a download. All of them therefore read and write the same JSON file.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Radio157781_playlist.json";

    /**
     * These three build the playlist name used in both onCreate and expandPlaylist.
     * SP_PLAYLIST_ROW_ID + '/' + SP_PLAYLIST_NAME + '_' + SP_PLAYLIST_NUMBER gives
     * "Radio157781/radio_playlist_99". Changing any of them changes the key under which playlist
     * data is archived and restored.
     */
    private static final String SP_PLAYLIST_ROW_ID = "Radio157781";
    private static final String SP_PLAYLIST_NAME = "radio_playlist";
    private static final int SP_PLAYLIST_NUMBER = 99;

    /**
     * Builds the screen in this order: inflate the player controls, wire the buttons, set up the
     * list, restore saved state, decide on auto-play, then obtain a playlist. The playlist step
     * depends on whether the manager service is already busy and whether the resource arrays
     * describe an expandable playlist. Only the non-expandable branch has a playlist before
     * onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio157781_activity_title);

        final ViewStub playerPlaceholder = (ViewStub) findViewById(R.id.music_controls);
        if (playerPlaceholder != null) {
            playerPlaceholder.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated radio_controls root keeps the id its own layout gives it
            // instead of taking the stub's id.
            playerPlaceholder.setInflatedId(View.NO_ID);
            if (playerPlaceholder.inflate() == null) {
                playerPlaceholder.setVisibility(View.GONE);
            }
        }
        // The button fields are looked up only while still null. Each gets this activity as its
        // click listener, so all three taps end in onClick.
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

        // recyclerView is used without a null check, so the layout chosen in setContentView must
        // contain R.id.recycler. setHasFixedSize(true) tells RecyclerView that adapter changes do
        // not alter its own size, which lets it skip some layout passes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIdentifier == -1) {
            appIdentifier = AppInfo.getAppNameId(this);
        }

        // showingInfo becomes true if the track info dialog was open, or a lookup was still
        // running, when the state was saved. It is used only to pick a zero maximum age for the
        // playlist file further down.
        boolean showingInfo = false;  // Was the track info dialog showing
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // See whether we need to restart a getInfo task
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pendingItem means a track info lookup had not finished. Restoring it gives
            // the DIALOG_PROGRESS branch of onPrepareDialog the item to look up again.
            if (pendingItem != null) {
                showingInfo = true;
            }
            // See if we were showing track info dialog
            trackInfoTitle = savedInstanceState.getString(KEY_TI_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TI_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TI_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TI_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TI_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TI_DESCRIPTION);
            // scrollY is saved only while the dialog is showing and has a scroll view. The default
            // 0 covers every other case, and the dialog then opens at the top.
            scrollY = savedInstanceState.getInt(KEY_TI_SCROLLY, 0);

            // Restore text in status bar
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // setStatusText also writes statusText back, so the field ends with the same value
            // whether or not the title view exists yet.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Refresh menu restore
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track index is read from the launching intent only on first creation.
            // After a configuration change the same intent is still attached, and -1 keeps it from
            // starting that track a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives autoPlay true, and track 0 starts once
        // the service connects. A rotation, or a launch whose intent has fromNotification set to
        // true, gives autoPlay false, so current playback is left alone.
        if (savedInstanceState != null || fromNotification) {
            autoPlay = false;  // Suppress autoplay after config change or click from noti.
        } else {
            autoPlay = true;  // Auto-play only when first created
        }

        // While the manager is already loading or expanding, no new request is sent. On first
        // creation, expandability and the refresh flag are computed here because there is no saved
        // state to restore them from. If an expansion is running, the refresh spinner is started,
        // or deferred until the menu exists.
        if (Radio157781_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio157781_track_types, R.array.Radio157781_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio157781_PlaylistManager.isExpanding(this)){
                startRefresh();
            }
        } else {
            // See if there is an expandable playlist being used
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio157781_track_types, R.array.Radio157781_track_files);
            // In the expandable branch the playlist is fetched through the manager. playlist stays
            // null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast installs it, and
            // needRefresh keeps the refresh item in the options menu meanwhile.
            if (playlistExpandable) {
                needRefresh = true;
                // See if the activity is being re-created after rotating the device
                final boolean isConfigChange = showingTrackInfo || showingInfo;
                // Load playlist and expand only if it is being re-created after too long
                final long maxAge = isConfigChange ? 0 : SP_MAX_AGE_MILLISECS;  // Day = 24h x 60m x 60s x 1000
                // The manager receives the limit as MAX_AGE_MILLISECS: 0 when a track info dialog
                // was showing or pending, SP_MAX_AGE_MILLISECS otherwise. A PLAYLIST_NOT_LOADED
                // reply makes the receiver call expandPlaylist.
                loadPlaylistFile(maxAge);
            } else {
                // The non-expandable branch builds the playlist synchronously from the four
                // parallel resource arrays. Here playlist and audioService are both still null, so
                // getShuffleMode yields SEQUENTIAL. The id is the class's full name, the same id
                // expandPlaylist gives its playlist.
                final Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                // Use a consistent key for archiving and restoring playlist data
                builder.name = SP_PLAYLIST_ROW_ID + '/' + SP_PLAYLIST_NAME + '_' + SP_PLAYLIST_NUMBER;
                final Playlist.PlaylistExpander expanded = builder.fromResources(this,
                        R.array.Radio157781_track_files,
                        R.array.Radio157781_track_titles,
                        R.array.Radio157781_track_descriptions,
                        R.array.Radio157781_track_types);
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                // Always use sequential play mode when created from bundled assets
                expanded.repeatMode = Playlist.RepeatMode.OFF;
                expanded.id = getClass().getName();
                playlist = expanded.build();
                // refreshList installs the adapter now. Because audioService is still null, its
                // auto-play step returns early, and auto-play waits for playerConnection.
                refreshList();
            }
        }

        // While this activity is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize the orientation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // onToolbarSwatchReady replaces these provisional tints when it passes a swatch's
        // foreground color.
        applyToolbarColor(-1);  // -1 takes the color from the toolbar theme
    }

    /**
     * The refresh item is kept only while needRefresh is set. Its MenuItem is stored so
     * startRefresh and stopRefresh can swap the progress action view in and out. A spinner
     * requested before the menu existed (startProgressWhenReady) is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Use an action bar action for sharing now playing info
        if (shareAsAction) {
            // shareAsAction is true as declared and is not reassigned in this class, so the share
            // item is pinned to the toolbar with its own icon.
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // Start refresh menu item if we are waiting for playlist expansion
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finish menu setup
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the same keys onCreate reads back: the pending lookup item, the last stream that gave
     * no info, the track info dialog texts and scroll offset, the refresh flags, expandability and
     * the status line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Track info dialog
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // Remember scroll position in track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog view at save time, so a rotation
                // returns the dialog to where the user had scrolled.
                scrollY = scrollView.getScrollY();
                outState.putInt(KEY_TI_SCROLLY, scrollY);
            }
        }
        outState.putString(KEY_TI_TITLE, trackInfoTitle);
        outState.putString(KEY_TI_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TI_ARTIST, trackInfoArtist);
        outState.putString(KEY_TI_YEAR, trackInfoYear);
        outState.putString(KEY_TI_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TI_DESCRIPTION, trackInfoDescription);

        // Refresh menu restore
        outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);

        // Playlist restore
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        // Status bar text restore
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that we are changing configuration
        retainedForConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the track index as the item id and the action as the group id,
        // as added in onCreateItemContextMenu. An id of -1 carries no track and goes to the superclass.
        final int track = item.getItemId();
        if (track != -1) {
            final int group = item.getGroupId();
            switch (group) {
                // GROUP_RINGTONE, GROUP_NOTIFICATION and GROUP_ALARM also serve later as permission
                // request codes.
                case GROUP_RINGTONE:
                    // The three sound actions share one pattern. If the app may write system
                    // settings, the request goes on to requestSetSound, which also checks storage
                    // permission. Otherwise requestWriteSettings stores the type and row and sends
                    // the user to the system screen, and onActivityResult resumes from there.
                    if (ringtoneEnabled) {
                        final boolean canSet = canWriteSettings();
                        if (canSet) {
                            requestSetSound(GROUP_RINGTONE, track);
                        } else {
                            requestWriteSettings(GROUP_RINGTONE, track);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        final boolean canSet = canWriteSettings();
                        if (canSet) {
                            requestSetSound(GROUP_NOTIFICATION, track);
                        } else {
                            requestWriteSettings(GROUP_NOTIFICATION, track);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        final boolean canSet = canWriteSettings();
                        if (canSet) {
                            requestSetSound(GROUP_ALARM, track);
                        } else {
                            requestWriteSettings(GROUP_ALARM, track);
                        }
                    }
                    break;
                case 4:
                    // Share builds a text/plain ACTION_SEND intent from buildNowPlaying for the
                    // long-pressed row, falling back to the app name. If the playlist or the item
                    // is missing, a toast is shown and no intent is started.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                String text = buildNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appIdentifier));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            // showDialog creates the progress dialog on first use and calls
                            // onPrepareDialog on each show. onPrepareDialog is what reads
                            // pendingItem and starts the lookup task.
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case 11:
                    // Download the item and play it afterwards
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        // Live streams and items that cannot be downloaded are skipped. These are
                        // the same checks onCreateItemContextMenu makes before offering the
                        // download item.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Every PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntent matching ignores extras, so
                            // reusing a code with an otherwise equal intent would hand back an
                            // earlier PendingIntent carrying another track's extras.
                            final int dlRequestCode = RequestCodes.next();
                            final Playlist thisPlaylist = playlist;
                            final String trackTitle = audioItem.title;

                            // Create a pending intent for the download result
                            final Intent downloadResultIntent =
                                    new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this,
                                            AudioService.class);
                            // When the download finishes, this PLAY intent goes to AudioService.
                            // It carries the row index, player type 3, the playlist id, the
                            // manager's action prefix, the title when not empty, and a nested
                            // PendingIntent that reloads DEFAULT_PLAYLIST_FILENAME through the
                            // manager.
                            downloadResultIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", track);
                            downloadResultIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if (thisPlaylist != null) {
                                downloadResultIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID",
                                        thisPlaylist.id);
                            }
                            downloadResultIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio157781_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                downloadResultIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackTitle);
                            }
                            // Add an intent to reload the playlist file
                            final Intent reloadIntent =
                                    Radio157781_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);
                            downloadResultIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));

                            final PendingIntent dlResultPIntent = PendingIntent.getService(this, dlRequestCode,
                                    downloadResultIntent, 0);
                            if (dlResultPIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                                // PendingIntent as AUTOPLAY_INTENT, so both routes carry the
                                // play-after-download instruction.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, dlResultPIntent);
                                } else {
                                    // Create a download intent
                                    final Intent downloadIntent = new Intent(
                                            "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
                                            dlResultPIntent);
                                    startService(downloadIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio157781");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the item only
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Download-only takes the same two routes as the download-and-play
                            // case. On the intent route AUTOPLAY is false and no result intent is
                            // passed.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                // Create a download intent
                                final Intent downloadIntent =
                                        new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling has no intent route. With the cache service unbound, this case does
                // nothing and still returns true.
                case 13:
                    // Cancel download of item
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play the item
                    playTrack(track);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio157781");
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(track)) {
                        // Reached only when the long-pressed row is the current track of the
                        // playlist the service is playing. The player type and auto-play flag are
                        // set on the service before the pause intent goes out.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Reset progress
                    if (audioService != null && playlist != null) {
                        // setResetMode records whether any progress was actually reset. For the
                        // service's current track, playback is stopped before its saved progress
                        // is set to 0. For any other row only the cache service can reset it, so
                        // with the cache unbound nothing changes and the list is not redrawn.
                        boolean setResetMode = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(track)) {
                            // Reset to track - also resets the progress
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(track), 0);
                            }
                            setResetMode = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(track), 0);
                            setResetMode = true;
                        }
                        if (setResetMode) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            // Deletion, like download, goes straight to a bound cache service, or
                            // else as a DELETE intent carrying the item's URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            } else {
                                // Create a delete intent
                                final Intent deleteIntent =
                                        new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups fall through to the superclass, whose result is returned as
                    // is; every handled group returns true below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * handled stays false for unknown ids, and the superclass then decides. The repeat items count
     * as handled only when a playlist exists, and refresh, share, stop and go-to-current are
     * always handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // This activity keeps no current track to jump to, so the go-to item answers with
                // a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.refresh:
                handled = true;
                // The list position and current track are saved before expansion, so refreshList
                // can scroll back to the saved row once the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio157781");
                break;
            case R.id.share:
                handled = true;
                // Text comes from the first source that gives one. First, an active service's
                // now-playing text (unless it equals no_track), plus the current item's URI when
                // remote. Next, this playlist's current item through buildNowPlaying. Last, the
                // app name. Example: now-playing "Song A" on a remote item gives the listening_to
                // text for "Song A", a space and the URI.
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    // Add track info if possible
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appIdentifier));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                break;
        }

        // Either handle it or call the super class method
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reads the player type, binds both services, registers the three local receivers and
     * refreshes the controls. Each receiver field is null exactly when it is not registered, and
     * onStop unregisters and clears it, so registrations stay paired across start and stop cycles.
     * After a restart, audioService still holds the reference from before onStop, so
     * updatePlaybackUi can draw the old state before the new connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read the streaming preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the service so we can bind to it
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // bindService hands this START intent with player type 3 to the service's onBind.
            // BIND_AUTO_CREATE creates the service if it is not already running.
            final Intent bindIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receive state change messages from the service
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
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

        // Receive messages from Set Ringtone Service
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receive messages from the playlist manager
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the first fully visible row, the playback state and the current index each time the
     * activity pauses, including before a configuration change. restoreListPosition reads the row
     * back when the list is refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the list position and track number
        saveListState();

        retainedForConfig = false;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's stored status. EXPANDED expands again from the resources, SAVED reloads the file
     * with the one-day limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Expand the playlist if appropriate
        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Radio157781_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(SP_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Teardown mirrors onStart. The playlist is saved unless the manager is already saving or
     * expanding, the cache sync task is cancelled, both services are unbound and the receivers
     * unregistered. progressUpdater is removed from both views because it reposts itself each
     * second while playing. trackTitleView and seekBar are cleared so they are looked up again
     * after a restart, and the refresh spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist to a file
        if (playlistExpandable && !Radio157781_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * audioService is cleared only here, not in onStop. The blink timer is stopped so its runnable
     * no longer toggles timeCurrentView.
     */
    @Override
    public void onDestroy() {
        // Stop the track info task so it won't prevent GC
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Handles the return from the system write-settings screen opened by requestWriteSettings. If
     * permission is now granted and a type and row are pending, the request continues to
     * requestSetSound, which still checks storage permission. Otherwise the pending pair is
     * dropped. Every request code also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSetSound(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes here are the GROUP_ ids, because requestSetSound passes the sound type as
     * the code. A grant applies the sound to pendingPosition; a denial does nothing. Both pending
     * fields are reset after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 means no swatch color; any other value paints the controls bar. The
     * foreground color is passed on in every case, and -1 there again means the toolbar theme
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //
    //  OnClickListener
    //
    @Override
    public void onClick(final View view) {
        // Play gives the service this playlist and a PLAY intent for its current index, or 0 when
        // there is no playlist; pause and stop send the matching actions. Previous and next go to
        // the service only when it is playing this playlist; otherwise they move this playlist's
        // current index and redraw the rows. The shuffle indicator toggles its mode and the repeat
        // indicator cycles its modes, each with a toast.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Send play intent to service
                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    final int index = playlist != null? playlist.getCurrentIndex(): 0;
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio157781");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Send pause intent to service
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop and reset to the beginning
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrent()) {
                    final Intent prevIntent =
                            new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Move the current track back one
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    final Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Move the current track forward one
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the mode counts as OFF, so the first tap asks for ONE_TRACK.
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
     * One Toast is reused with its text replaced, so quick repeated taps show the newest message
     * instead of queueing one toast per tap. Null or empty messages are ignored.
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
     * The mode is written to three places: this playlist, the service's playlist (which may be the
     * same object), and the player preferences under PREF_PLAYLIST_MODE as the enum name. commit
     * writes synchronously on the calling thread.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Set mode of the live playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // Set mode of service's playlist
        final Playlist serviceList = audioService != null ? audioService.getPlaylist(): null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        // Set mode in preferences
        final SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service is told through setRepeatMode
     * instead of having its playlist's field changed, and the preference key is PREF_REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Set mode in audio service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Set mode of live playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Set mode in preferences
        final SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it to
     * DEFAULT_PLAYLIST_FILENAME. The builder here carries only name, source, modes and id. It is
     * handed over through the static setCurrentPlaylist rather than the intent, and that call
     * comes before startService. The spinner runs until the PLAYLIST_EXPANDED handler or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        // Load playlist from assets and write it to file
        final Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio157781_PlaylistManager.class);
        final Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        // Use a consistent key for archiving and restoring playlist data
        builder.name = SP_PLAYLIST_ROW_ID + '/' + SP_PLAYLIST_NAME + '_' + SP_PLAYLIST_NUMBER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // Always use sequential play mode when created from bundled assets
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio157781_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio157781_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio157781_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio157781_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio157781_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefresh();
    }

    /**
     * Requests a load of the playlist file. This activity reacts to PLAYLIST_LOADED by installing
     * the playlist and to PLAYLIST_NOT_LOADED by expanding from the resources instead.
     */
    private void loadPlaylistFile(final long maxAgeMillisecs) {
        // Load playlist file and expand it
        final Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.action.LOAD",
                null, this, Radio157781_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * As in expandPlaylist, the playlist goes through the manager's static setCurrentPlaylist, and
     * only the file name goes in the intent.
     */
    private void savePlaylistFile() {
        // Save the playlist to a file
        final Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.action.SAVE",
                null, this, Radio157781_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        Radio157781_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Playback modes live in this named preferences file. List position and current track go to
     * getPreferences, the activity's own file, so the two are separate stores.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from this playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists, as at first creation.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored even when the title view cannot be found, so onSaveInstanceState keeps
     * the latest text for restoration.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        // Restore the list position
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully
            // visible, e.g. on an empty list. It is stored as 0.
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstIndex);
                    if (playlist != null) {
                        // The playback state is stored by enum name and the current index as is;
                        // the index can be -1 when the playlist has no current track.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Draws the controls only while the service is playing this activity's playlist. The status
     * line is set only when trackTitleView is null, that is, after onStop or playTrack cleared it,
     * and position -1 shows "0:00". While playing, progressUpdater is removed and reposted one
     * second later, so only one update chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrent()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ?
                        TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, appends the URI for remote
     * items, and wraps the result in the listening_to string. Examples: title "Night", artist "A"
     * and year "1999" give "Night (A, 1999)". Title "Night" with only album "B" gives "Night (B)".
     * No title gives the URI alone. A null item or empty URI gives an empty track text.
     */
    private String buildNowPlaying(AudioItem item) {
        String track = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String label = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }

                if (item.isRemote()) {
                    // Include the URI
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
                track = label;
            } else {
                // Just use the URL
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    track = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Completes a lookup. It clears the task and pending item, then posts to uiHandler, created on
     * the thread that constructed the activity, to close the progress dialog, fill the dialog
     * fields and show the track info dialog scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, trackInfo);

                    // Display information from the top
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * A real result is detected by reference against TrackInfo2.empty(), so only that exact object
     * counts as no data. With data, the title gets the stream's song title after two line
     * separators. The stream text then lists online or offline status (a status other than 0 means
     * online), listeners, peak, maximum and bitrate, one per line. Artist, album and year are set
     * to "", so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String lineSep = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSep + lineSep + trackInfo.getSongTitle()
                    : item.title;
            shoutcast = getString(trackInfo.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSep
                    + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
        } else {
            // Use the track title as is
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio157781_activity_title);
    }

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_TRACK_INFO and DIALOG_PROGRESS are the managed dialog ids handled in onCreateDialog
     * and onPrepareDialog; any other id goes to the superclass.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Request code for the write settings screen
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Dialog keys
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Instance-state keys for the track info dialog fields. onSaveInstanceState writes each one
     * and onCreate reads it back, so renaming only one side loses that field on rotation.
     */
    private static final String KEY_TI_TITLE = "TrackInfoTitle";
    private static final String KEY_TI_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TI_ARTIST = "TrackInfoArtist";
    private static final String KEY_TI_YEAR = "TrackInfoYear";
    private static final String KEY_TI_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TI_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TI_SCROLLY = "TrackInfoScrollY";

    // Status text
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Other instance state keys
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    // Preferences file name
    private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app473381.AudioActivity";
    // Preference keys
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * PREF_LIST_INDEX, PREF_PLAYER_STATE and PREF_CURRENT_TRACK go to the activity's
     * getPreferences file; PREF_PLAYLIST_MODE and PREF_REPEAT_MODE go to PREFERENCES_NAME.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Typical maximum age of a playlist file
    private static final long SP_MAX_AGE_MILLISECS = 86400000L;  // 24h x 60m x 60s x 1000

    // Intent keys
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";

    // Ringtone group IDs
    private static final int GROUP_RINGTONE = 1;
    /**
     * These ids serve three roles: context menu group, pendingType value and permission request
     * code. WRITE_SETTINGS_REQUEST is 50, distinct from all three, so onActivityResult can tell it
     * apart.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;

    /**
     * -1 means no track was requested. A non-negative index from the launching intent is consumed
     * once, by whichever of the service connection and refreshList first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    private final Handler uiHandler = new Handler();

    // TrackInfo task and data
    // Data
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Vertical offset of the track info scroll view. It is set to 0 when new info is shown and
     * restored by a posted scrollTo in onPrepareDialog.
     */
    int scrollY;

    // Task stuff
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose lookup returned TrackInfo2.empty(), or null after a good
     * result. differsFromLastHtml uses it to skip repeating a lookup that just gave nothing for
     * the same stream.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    // Dialog to show track info
    private View trackInfoView;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private AudioCacheService audioCacheService;  // The audio cache
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private int swatchColor;

    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefresh;  // May be shown but not yet enabled
    private boolean playlistExpandable;
    private boolean autoPlay;
    private boolean retainedForConfig;

    /**
     * Replaced from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;

    /**
     * Fixed as declared in this class: the three sound actions are off and sharing is on. These
     * flags decide which context menu items appear and which cases of onContextItemSelected act.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    private TextView timeCurrentView;
    private boolean blinkOn = false;

    /**
     * Defaults that hold until applyToolbarColor sets the accent from the theme or the swatch;
     * secondaryColor is derived from the accent there.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * -1 asks for the toolbar theme's primary color; if no toolbar theme is found, accentColor
     * keeps its previous value. The accent then tints the play, pause and stop icons with SRC_IN,
     * replacing their own colors, and colors the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        final TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by whichButton. The cancel listener
     * covers dismissal by cancelling, such as the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request as pending before anything asynchronous, because the rationale dialog and
     * the permission callback come back later and read pendingType and pendingPosition. Without
     * storage permission the system prompt is shown, preceded by a rationale dialog when Android
     * suggests one, and the request code is the sound type. With permission the sound is applied
     * at once and the pending pair cleared. Note the argument order: this method takes type then
     * track, applySound takes track then type.
     */
    private void requestSetSound(int type, int track) {
        pendingType = type;
        pendingPosition = track;
        if (ContextCompat.checkSelfPermission(Radio157781.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio157781.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio157781.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio157781.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case GROUP_RINGTONE:
                    applySound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    applySound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    applySound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that, this returns true.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(Radio157781.this);
        }
        return canSet;
    }

    /**
     * Opens the system screen where the user grants this app write access to settings, targeted at
     * the app by the package: URI. The answer returns to onActivityResult under
     * WRITE_SETTINGS_REQUEST. Declining or cancelling the explanation dialog drops the pending
     * pair.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingType = type;
        pendingPosition = track;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Checks in this order and stops at the first failure with a toast: external storage mounted,
     * playlist present, valid row, not a live stream, and not a ringtone on a device without a
     * phone. The work itself goes to SetRingtoneService with the item, the playlist's folder and
     * the RingtoneManager type.
     */
    private void applySound(final int track, final int type) {
        if (!isStorageMounted()) {
            Toast.makeText(Radio157781.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getSoundName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // set as ringtone/notification in background
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. Every caller in this class passes one of the three.
     */
    private String getSoundName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or absent storage counts as not mounted.
     */
    private static boolean isStorageMounted() {
        boolean mounted = false;
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, a device without a
     * telephony radio, makes this false.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Player connection management
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The service comes out of the binder's serviceRef. After drawing the current state, this
        // reconciles playlists. If the service holds a non-empty playlist that isSameAs this one,
        // the activity adopts the service's object, so both share one current index and state. If
        // the service holds none or an empty one, it gets this playlist. A different non-empty
        // playlist is left alone. Auto-play runs last, at most once.
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            final ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            // Update the UI based on the service state
            updatePlaybackUi();

            // Start the blinking label if service is paused
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // See if we have a new, unloaded playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;  // pull in new playlist object
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // See if we should auto play: as in refreshAdapter, only when stopped, or paused
                // on a different playlist
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent();
                // canAutoPlay is true when the service is stopped, or when it is paused on some
                // other playlist, because && binds tighter than ||. Example: paused on this same
                // playlist gives false, so the user's paused track is not replaced.
                if (autoPlayTrack >= 0) {
                    // Called from notification or widget
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // The requested track is consumed whether or not it could play, and the return
                    // skips the plain autoPlay step below.
                    autoPlayTrack = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);  // Start playing first track if not yet playing
                    }
                    autoPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Cache service connection management
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // switchToFile runs before requestLoadAndDelete, so the per-activity cache file is
        // requested only after the service has moved to the shared audio_cache.dat.
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            final ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            // Switch to the main audio cache
            audioCacheService.switchToFile("audio_cache.dat");

            // Load and then delete the activity's own cache file
            audioCacheService.requestLoadAndDelete("Radio157781_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioHolder = null;
        }
    };

    /**
     * Each tick of the BlinkController flips the time text between visible and invisible; the tick
     * rate is set inside BlinkController. A paused state starts it, and stopBlinking ends it with
     * the text left visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Does nothing when timeCurrentView is not found, so the timer keeps running in that case.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * seekBar is looked up here if null, and both the bar and the time text go back to zero.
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
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
     * bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio157781");
    }

    /**
     * Makes the row current in this playlist, then plays it through the service if the adapter has
     * an item at that row and the service is known. trackTitleView is cleared so the next
     * updatePlaybackUi writes the new now-playing text. If the service is not bound yet, the same
     * PLAY intent is used to bind it, and the connection then draws the state.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Tell audio service to start playing this track
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Offers track info only for a real item, and ringtone only on phone devices. For
     * downloadable, non-live items it offers delete-from-cache when the URI is already cached and
     * download otherwise; with the cache service unbound, the download item is offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group ids 6, 1, 2, 3, 4, 12 and 19 are the cases handled in
                // onContextItemSelected. The item id is the row position.
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(GROUP_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
            // The offline cache's items, for a file that can be downloaded
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Managed dialogs are created once per id and reused by later showDialog calls until
     * removeDialog. The track info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children. Closing the info dialog with OK or cancel clears
     * showingTrackInfo. Cancelling the progress dialog cancels a running lookup and removes the
     * dialog, so the next show creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Radio157781.this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Radio157781.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(Radio157781.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog, each section (title, artist, album, year,
     * stream statistics, description) is shown with its heading and divider only when its text is
     * non-empty, and a missing title shows track_has_no_title. For the progress dialog, it starts
     * the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View view;
        TextView textView;

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                // Artist
                view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // For live streams, the network lookup is skipped when this URI gave no info last
                // time, and the dialog shows TrackInfo2.empty() at once.
                if (item.type.isLiveStream()) {
                    // Streaming audio - skip the lookup if this stream gave no track info last time
                    if (differsFromLastHtml(item.uri)) {
                        // Invoke the background process to access metadata
                        pendingItem = item;
                        // A non-null result records whether this URI gave data (lastBadHtml null)
                        // or none (lastBadHtml set to the URI), and clears the task and pending
                        // item. A null result leaves all three as they were. showTrackInfo runs in
                        // both cases.
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                // Save status in case we get bad data matching
                                if (trackInfo != null) {
                                    lastBadHtml = TrackInfo2.empty() != trackInfo
                                            ? null : item.uri;  // null means good
                                    pendingItem = null;
                                    trackInfoTask = null;
                                }

                                // Show the dialog even if the request failed
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        final StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Local audio track
                    pendingItem = item;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 trackInfo) {
                            // Save status in case we get bad data matching
                            if (trackInfo != null) {
                                lastBadHtml = TrackInfo2.empty() != trackInfo
                                        ? null : item.uri;  // null means good
                                pendingItem = null;
                                trackInfoTask = null;
                            }

                            // Show the dialog even if the request failed
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    // Assets are opened as file descriptors, under the playlist's folder when one
                    // is set: uri "a.mp3" with folder "radio" opens "radio/a.mp3". If openFd
                    // fails, the progress dialog is removed and no info dialog appears.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + '/' + uri;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are looked up by URI with
                        // RemoteInfoTask.
                        final RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // No track selected
                if (uiHandler != null) {
                    // With no pending item the progress dialog just closes. Posting defers
                    // removeDialog until the current showDialog call has returned.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * True when the URI is non-null and is not the last stream that returned no info; with
     * lastBadHtml null, every non-null URI differs.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty value, which getFilePath turns into a path that
     * is then checked on disk; CacheSyncTask passes cache item file names here.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Copies the current track and state of the service's playlist into the new playlist,
    // then hands the new playlist to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist matches this activity's playlist field, only the playback
        // state is copied before the handover. Otherwise the new list must be the same list as the
        // service's, or nothing changes. The service's current index is kept while its item is
        // still the service's current item; if not, the current item is searched in the new list
        // by item, then by URI. Example: service index 5 with the current item now at 2 gives 2;
        // not found gives -1, which is not applied.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service keeps its own playlist untouched when the new list is a
                        // different list.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * saved row. Auto-play follows the same rule as playerConnection: a requested track, or track
     * 0, starts when the service is stopped or paused on a different playlist, and the request is
     * consumed either way. Without a playlist or service, the request is kept for later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio157781));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // See if should restore list position
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }
        // See if we can play the selected track
        if (autoPlayTrack >= 0) {
            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlay = false;
        } else if (autoPlay) {
            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                playTrack(0);  // Start playing first track if not yet playing
            }
            autoPlay = false;
        }
    }

    /**
     * Play and pause show one at a time: pause only while playing this playlist, play otherwise.
     * Example: a service playing another activity's list gives playingCurrent false, so play is
     * shown.
     */
    private void updateControls(boolean playing) {
        boolean playingCurrent = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates progress once and, while the service is playing, reposts itself one second later on
     * the same view. The loop ends when playback stops or onStop removes it. The seek bar is used
     * when found, otherwise only the time text, and position -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True when the service is known and its playlist isSameAs this one; most UI updates and all
     * AudioServiceReceiver handling are gated on it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Cached view lookups. onStop clears them, and setStatusText and resetProgress find them
     * again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;

    // Receives the results of setting a ringtone/notification; nothing is done with them
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts and ignores every one of them while the
     * service is playing a different playlist. STATE_CHANGED must carry a valid PlaybackState
     * name, since valueOf throws on a null or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // Update view as appropriate
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause control at once and resets the bar and time before
                    // any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // Stopped clears the status line unless it already shows no_track.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        // Make time text visible in case blinker is just turning off
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        // Start the time text blinking
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, whatever the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes no_track. Non-empty text arriving while the
                // service is stopped clears the line instead, unless it already shows no_track.
                // Example: stopped, with status "Song A" and new text "Song B", gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                    // Clear the title bar text when stopped
                    text = "";
                }
                setStatusText(text);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                final String message =
                        intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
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
     * Installs playlists produced by Radio157781_PlaylistManager and reacts to its status
     * broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Update list view adapter with loaded playlist
                boolean updateService = true;
                // updateService is decided before this.playlist is replaced. It is true only when
                // the service is known and either has no playlist or has one that isSameAs the old
                // playlist, so a service busy with another list keeps its own.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The installed playlist gets repeat OFF and the shuffle mode read, before the
                // swap, from the previous playlist or the service.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist result =
                        Radio157781_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving right after a load writes the installed playlist, with its new modes,
                    // back to the same file.
                    savePlaylistFile();

                    // Replace the audio service's playlist copy with the new one
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist restarts the blinking time text, as after
                    // a fresh connection.
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Notify list view adapter of new playlist
                boolean updateService = true;
                // Same installation as PLAYLIST_LOADED, without saving or redrawing the playback
                // state. The spinner stops even when the manager offers no playlist.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist result =
                        Radio157781_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Replace the audio service's playlist copy with the new one
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefresh();
            } else if ("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // No action needed
            } else if ("com.mivorio.dev278432.app473381.Radio157781.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr =
                        intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");

                // Only ERROR_EXPANDING stops the spinner; other statuses are ignored. A status
                // string that is not a PlaylistStatus name makes valueOf throw.
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void startRefresh() {
        // Starts the refresh animation, or defers it until the menu item exists
        startProgressWhenReady = refreshMenuItem == null;
        // When deferred, onCreateOptionsMenu starts the spinner once the refresh item exists, and
        // the flag survives rotation through the saved state.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
        }
    }

    /**
     * Also clears the deferred flag, so a later menu creation does not restart the spinner.
     */
    private void stopRefresh() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        Radio157781 activity;

        /**
         * Returns whether any cache entry was changed, which onPostExecute turns into a list
         * redraw. With the player known, the loop also settles queued downloads and play states;
         * without it, only the flag-versus-file checks run. isCancelled is checked before each
         * item, so cancelling in onStop ends the walk early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // current only matters together with sameList, since the play-state update
                    // further down requires both.
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry flagged as cached whose file is gone is unflagged. A
                                // DOWNLOADED entry not yet flagged is flagged when its file
                                // exists, or reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    // An entry marked downloaded whose file is gone is reset to
                                    // not downloaded.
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
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading only while online, and only if
                                // downloadable and not live. Entries still marked PLAYING or
                                // STREAMING become STOPPED unless they are the current track of
                                // the service's playlist.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the service's playlist takes STREAMING or
                            // PLAYING while playing, and PAUSED while paused. In any other state,
                            // continue leaves it and changed untouched.
                            if (sameList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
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
            // The boolean is boxed into the Object result, which onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
