/*
 * Runs a radio-style playlist screen: it builds or loads a list of tracks, shows it in a
 * RecyclerView, and hands it to a bound AudioService that plays it through start-service intents
 * carrying a track index. A second bound service, AudioCacheService, keeps records of downloaded
 * copies, and a PlaylistManager service loads, expands and saves the playlist as a JSON file,
 * reporting back by local broadcasts that PlaylistManagerReceiver turns into playlist swaps.
 * AudioServiceReceiver copies playback state, position and now-playing text into the controls, but
 * only while the service is playing this screen's playlist. Context-menu actions route per-track
 * work such as track info dialogs, ringtone setting behind permission prompts, sharing and cache
 * downloads, and the pending fields carry the chosen item across those asynchronous steps.
 * Bindings and receivers are made in onStart and released in onStop, so code that needs a service
 * has to cope with audioService or cacheService being null.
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
 * Serves as click listener for the play, pause and stop buttons and as track-click and
 * item-context listener for PlaylistAdapter, which is why the adapter constructor in
 * refreshPlaylistAdapter receives this activity three times.
 */
public class Radio124099 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ItemContextListener
{

    // Android components
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so one start/stop cycle holds at most one registration of
     * each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop when set, so a pass over the cache records does not outlive
     * the visible screen.
     */
    private CacheStateTask cacheStateTask;

    // Saved list state
    protected RecyclerView recyclerView;
    /**
     * Shared by saveListState and restoreListPosition, which store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    private static boolean isFirstLaunch = true;

    // Common
    private ImageButton playButton;
    /**
     * Looked up once in onCreate and again lazily in updatePlayPauseButtons, which re-resolves
     * these buttons if the fields are still null.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Replaced by applyThemeColors with the color from the toolbar theme or with an accent color;
     * the starting value only remains when no toolbar theme resource is found.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * These three flags decide both which sound entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on a chosen entry; all start false here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Row index requested by the launching intent's AutoPlayTrack extra, or -1 for none; it is
     * consumed once, by refreshPlaylistAdapter or onServiceConnected, whichever first runs with
     * both a playlist and a service present.
     */
    private int autoPlayTrack = -1;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * refreshMenuItem is non-null only while the refresh item exists in the inflated menu;
     * refreshNeeded decides whether that item survives menu creation, and progressWanted remembers
     * a spinner request made before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWanted;
    private boolean refreshNeeded;
    /**
     * One Toast is reused by showToast so that quick repeated messages replace its text rather
     * than queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Last text written to the track title view; saved in the instance state and written back by
     * onCreate after recreation.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private int displayRotation = -1;
    private boolean wasPaused;
    /**
     * -1 means not yet resolved; onCreate looks the id up once and the share fallbacks use it for
     * the app name.
     */
    int appNameId = -1;

    // Track info
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog (dialog 2), filled by fillTrackInfo, written into the view
     * by onPrepareDialog and kept across recreation through onSaveInstanceState; trackInfoScrollY
     * is the dialog's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the background task
     * fetching it; both are null when no fetch runs, and a non-null pendingItem is what lets
     * onPrepareDialog start a fetch for dialog 3.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared against by isNewHtml; volatile so a value written on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be on screen; cleared by either way of dismissing it
     * and saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    // Ringtone permission
    private int pendingPermissionType = -1;
    /**
     * Ringtone type code (1 ringtone, 2 notification sound, 3 alarm sound) and row index held
     * while the write-settings and storage permission prompts are answered; -1 in either means
     * nothing is pending, and the prompts reset both when they end.
     */
    private int pendingPermissionTrack = -1;
    /**
     * The per-app permission to change system settings exists only from API 23 (M); on older
     * versions this reports true so the ringtone path goes straight to the storage check.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }
    /**
     * Stores the pending type and row, then asks the user to open the system screen that grants
     * this package write-settings access; the return comes to onActivityResult under request code
     * 50, which continues the ringtone request only if the grant was given.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // showConfirmDialog gives this one listener to both OK and Cancel, so which
                    // tells them apart; any button other than positive drops the pending request.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default:
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }
    /**
     * Request code 50 marks the return from the write-settings screen opened by
     * requestWriteSettings; the grant is re-checked with canWriteSettings instead of reading
     * resultCode, and other codes only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (!canWriteSettings())
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
            else
            {
                // Both pending fields must still be set; requestRingtoneSet then moves on to the
                // storage permission step, reusing the same type and row.
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
                    requestRingtoneSet(pendingPermissionType, pendingPermissionTrack);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Request codes 1, 2 and 3 are the ringtone type codes that requestRingtoneSet passes to
     * requestPermissions, so the code itself says which sound to set; for example code 2 with a
     * grant sets the pending row as the notification sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // An empty grantResults array is treated like a denial, leaving the sound
                // unchanged.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every outcome, including request codes handed to the superclass, so a
        // stale row can never be applied by a later result.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    // Playlist
    private Playlist playlist;
    /**
     * The playlist shown in the list; it is replaced as a whole when PlaylistManager reports a
     * load or expansion and when the bound service already holds an equivalent playlist.
     * playlistExpandable marks a playlist that PlaylistManager must expand; it decides loading
     * versus building from resources in onCreate and whether onStop saves and onRestart refreshes.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not started from a notification, so that row 0 is played once playlist
     * and service are both ready, unless the service is already playing or is paused on this same
     * playlist.
     */
    private boolean autoPlayPending;
    /**
     * Asks the PlaylistManager service to read the saved JSON playlist, passing the oldest
     * acceptable age in milliseconds; the answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one makes PlaylistManagerReceiver fall back to
     * requestPlaylistExpand.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124099.PlaylistManager.action.LOAD", null, this,
                Radio124099_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124099_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    /**
     * Builds a named playlist object, publishes it through PlaylistManager's static setter, and
     * then asks the service to expand it from four parallel resource arrays (files, titles,
     * descriptions, types) and save it; the answer arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner is shown until then.
     */
    private void requestPlaylistExpand()
    {
        // Set up the playlist expander object
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124099.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio124099_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Radio124099/radio_playlist_20";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;

        // Store the created playlist in the static cache
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = this.getClass().getName();
        Radio124099_PlaylistManager.setCurrentPlaylist(pe.build());

        // Call PlaylistManager service to expand the playlist
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio124099_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio124099_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio124099_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio124099_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124099_playlist.json");
        // Asks the manager to write the expanded result to the same JSON file that loadPlaylist
        // later reads.
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; since binding completes
     * asynchronously, callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. Once both playlist and service exist it consumes pending autoplay: an
     * explicit autoPlayTrack wins over autoPlayPending, and both are cleared after one attempt
     * even when no track was started.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio124099));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist == null)
            return;
        if (audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            // autoplay here means the service already holds this playlist; a stopped service is
            // always started, a service paused on another playlist is taken over, but one paused
            // on this playlist is left paused.
            boolean autoplay = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !autoplay))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
            boolean autoplay = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !autoplay))
                playTrack(0);
            autoPlayPending = false;
        }
    }
    /**
     * Moves the playlist's current index, fetches the row's item through the adapter, gives the
     * whole playlist to the service and sends a play intent with the index. It returns early when
     * the adapter has no item at that index or the service is unbound, but the playlist index has
     * already moved by then.
     */
    private void playTrack(int newTrack)
    {
        if (playlist != null)
            playlist.setCurrentIndex(newTrack);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(newTrack) : null;
        if (track == null)
            return;

        if (audioService == null)
            return;

        // Initialize the playlist
        audioService.setPlaylist(playlist);
        // 3 is the player type value this screen uses in every assignment and PLAYER_TYPE extra it
        // sends to the service.
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Create intent and start playback
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", newTrack);
        startService(intent);

        // Cleared so that updateNowPlayingUi looks the title view up again and writes the new
        // now-playing text, since it only writes the title while this field is null.
        trackTitleView = null;
        // Binding here covers a play request made before onStart's bind went through; once
        // connected, onServiceConnected refreshes the UI, otherwise the UI is refreshed right
        // away.
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else
            updateNowPlayingUi();
    }
    /**
     * Publishes the current playlist through PlaylistManager's static setter and asks the service
     * to write it to the JSON file, so the next loadPlaylist finds the current order and state.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124099.PlaylistManager.action.SAVE", null, this,
            Radio124099_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124099_playlist.json");
        Radio124099_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Prefers this screen's playlist, then the service's shuffle mode, and falls back to
     * SEQUENTIAL when neither exists; for example before the first load with no bound service the
     * answer is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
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
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * very same object after onServiceConnected adopted it, stores the enum name under
     * PLAYLIST_MODE in the shared audio preferences, and toasts the message if it is non-empty.
     * The mode must not be null because mode.name() is called.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }
    /**
     * Same pattern as setShuffleMode for repeat: the service, this playlist and the REPEAT_MODE
     * preference all receive the new mode, and the mode must be non-null for mode.name().
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }
    /**
     * A named preferences file, so any activity opening the same name shares these shuffle and
     * repeat settings, unlike getPreferences used for the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Scrolls to the row saved by saveListState in this activity's own preferences, defaulting to
     * row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }
    /**
     * Stores the first fully visible row plus the playlist's playback state name and current
     * index; when no row is fully visible the layout manager returns NO_POSITION (-1) and 0 is
     * stored instead. Runs on pause and before a manual refresh.
     */
    private void saveListState()
    {
        if (layoutManager == null)
            return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    /**
     * Gives a newly loaded or expanded playlist to the service while keeping playback continuous.
     * If the service's playlist no longer matches this screen's but is the same as newPlaylist,
     * the playing track's index is carried over; if it is unrelated to newPlaylist the method
     * returns and the service keeps what it has. The service's playback state is copied onto
     * newPlaylist before it is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist current = audioService.getPlaylist();
        if (current != null)
        {
            Playlist.prepare();
            if (!current.matches(playlist))
            {
                if (!current.isSameAs(newPlaylist))
                    return;

                // Carry the currently playing track over to the new playlist
                int index = current.getCurrentIndex();
                // The old index is kept only if its item is still the service's current item;
                // otherwise the current item is searched in newPlaylist with indexOf and then by
                // URI, and -1 results when it is absent or there is no current item.
                if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        index = newPlaylist.indexOf(item);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(item.uri);
                    }
                    else
                        index = -1;
                }
                // An index of -1 or out of range leaves newPlaylist's own current index as it was.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    /**
     * Storage step of the ringtone flow: without WRITE_EXTERNAL_STORAGE it either explains first
     * (when the system asks for a rationale) or requests at once, using the type (1, 2 or 3) as
     * request code so onRequestPermissionsResult knows which sound to set. With the permission
     * held, it maps the type to the RingtoneManager constant, calls setRingtoneFromItem right away
     * and clears the pending fields.
     */
    private void requestRingtoneSet(int type, final int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog delays the system request until the user presses OK; its
            // listener reads pendingPermissionType, which was set to this same type at the top of
            // the method.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio124099.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // A type outside 1 to 3 matches no case, so nothing is set, but the pending request is
            // still cleared below.
            switch (type)
            {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }
    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and a phone is present when the type is a ringtone, showing the
     * matching toast and stopping at the first failure. Otherwise it starts SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(final int trackIndex, int type)
    {
        // Ensure a SD card is present
        if (!isExternalStorageMounted())
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(Radio124099.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Ensure a playlist exists
        if (playlist == null)
        {
            Toast.makeText(Radio124099.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Ensure the playlist item exists
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(Radio124099.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Ensure this is not a streamed track
        if (item.type.isLiveStream())
        {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(Radio124099.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // If attempting to set a ringtone and phone support is unavailable, inform user of same
        if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(Radio124099.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Launch ringtone service
        Intent intent = new Intent(Radio124099.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
    /**
     * Turns a RingtoneManager type into its display name for the error toasts; any other value
     * throws IllegalArgumentException, so callers must pass one of the three TYPE_ constants.
     */
    private String getRingtoneTypeName(int type)
    {
        int nameRes;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * A missing TelephonyManager counts as a phone being present; only an explicit PHONE_TYPE_NONE
     * reports none, which also hides the ringtone context entry.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * True only when the bound service holds a playlist that isSameAs this screen's; the
     * receivers, the next and previous buttons and updateNowPlayingUi use it to ignore a service
     * that is busy with another playlist.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Turns the cache record's file name into a path through the cache service and checks that
     * file on disk; false when the cache service is unbound or the name is null or empty.
     */
    private boolean isCachedFileExists(String path)
    {
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
            new File(cacheService.getFilePath(path)).exists();
    }
    /**
     * False for null and for a value equal to lastBadHtml; onPrepareDialog uses it so a stream URI
     * equal to that value gets the empty info dialog instead of a new metadata fetch.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }
    /**
     * Null or empty messages are ignored, so callers may pass null to change a mode silently, as
     * the options menu does.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(Radio124099.this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Both buttons report to the same click listener, which must check which; cancelling the
     * dialog goes to cancelListener instead, and all callers use both to clear their pending
     * state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Builds "title (artist, album, year)" from the non-empty parts only, adds the URI for remote
     * items, and wraps the result in the listening_to string. For title "Song", no artist, album
     * "LP" and year "1999" it gives "Song (LP, 1999)"; with only a year "Song (1999)"; with none
     * of the three just "Song". An empty title falls back to the URI alone.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // For a remote item the URI follows after one space, so "Song (Artist)" becomes
                // "Song (Artist) " plus the URI; a local item keeps the bare title.
                text = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Menus
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Shows share as an always-visible action with its own icon when showShareAction is set
        // and removes it otherwise; the refresh item is kept only when refreshNeeded, and a
        // spinner asked for before the menu existed is applied now through showRefreshAction.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshMenuItem is set only when the item is kept, so showRefreshAction and
        // hideRefreshAction touch the menu only while the item exists.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Handles stop, refresh, shuffle, repeat, jump to current track and share. Anything that
     * leaves handled false, including both shuffle choices and the repeat choices when no playlist
     * exists, is also passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent newIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(newIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before refreshing so restoreListPosition can return
                // to it when the expanded playlist arrives through refreshPlaylistAdapter.
                saveListState();
                requestPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio124099");
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat choices need a playlist; without one they fall through to the superclass
                // and nothing changes.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // This screen answers the jump request with a "no current track" toast in every case.
            case R.id.goto_current_track:
            {
                Toast.makeText(Radio124099.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // While the service is active, the text comes from its now-playing text, skipped when
            // it is the no_track placeholder, followed by the URI of a remote current item;
            // otherwise it is built from the playlist's current item; if still empty, a "listening
            // to" line with the app name is shared.
            case R.id.share:
            {
                String nowPlaying = "";
                if ((audioService != null) && (audioService.isActive()))
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackName);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }
    private void showRefreshAction()
    {
        // Show the progress now if the refresh action exists, otherwise once the menu is created
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            // Clearing the flag stops the next onCreateOptionsMenu from applying the spinner a
            // second time.
            progressWanted = false;
        }
        else
            progressWanted = true;
    }
    /**
     * Removes the spinner and drops any deferred request, so a menu created later comes up without
     * it; called when expansion ends or fails and in onStop.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressWanted = false;
    }

    // Services
    private boolean serviceBound = false;
    /**
     * serviceBindRequested keeps onStart and playTrack from issuing a second bind while the first
     * is still pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * cacheService is the bound cache service or null; cacheServiceBound guards the bind in
     * onStart and the unbind in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioHolder cacheObserver;
    /**
     * On connect it takes the service from the binder's reference, refreshes the now-playing
     * controls and reconciles playlists: an equivalent non-empty service playlist replaces this
     * screen's object, a missing or empty one is replaced by this screen's playlist, and an
     * unrelated non-empty one is left playing. Pending autoplay then runs once, with the same
     * rules as refreshPlaylistAdapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A service paused on this playlist makes the time text blink, the same cue the Paused
            // broadcast gives.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlinking();

            if ((playlist == null) || (audioService == null))
                return;

            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
            {
                // Adopt the service's playlist if it is the same one
                if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopting the service's object means later mode changes and index moves act
                    // on the very playlist being played.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
            }
            else
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }

            // An explicit row consumes both autoplay requests and returns, so playTrack(0) cannot
            // run after it.
            if (autoPlayTrack >= 0)
            {
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist()))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }
            if (autoPlayPending)
            {
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist()))
                    playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * On connect it switches the cache service to the shared audio_cache.dat store and passes this
     * screen's own cache file name to requestLoadAndDelete; a disconnect also drops cacheObserver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio124099_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Actions
    @Override
    public void onClick(View view)
    {
        // A null view is ignored; otherwise the view id selects the control that was tapped.
        if (view == null)
            return;

        // Next and previous go through the service only while it plays this playlist; otherwise
        // they only move the playlist's current index and redraw the list, without starting
        // playback.
        switch (view.getId())
        {
            case R.id.next:
            {
                if (isPlayingPlaylist())
                {
                    Intent newIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(newIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Radio124099.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.play:
            {
                // When bound, play hands this screen's playlist to the service, even if it was
                // busy with another one, and starts at the playlist's current index, or 0 when
                // there is no playlist.
                if (audioService != null)
                {
                    // Hand the playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Start playback at the current track
                    Intent newIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    newIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    newIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(newIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio124099");
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent newIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(newIntent);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent newIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(newIntent);
                }
                break;
            }
            case R.id.prev:
            {
                if (isPlayingPlaylist())
                {
                    Intent newIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(newIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Radio124099.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode, so with no
            // playlist the service's mode decides which way the toggle goes.
            case R.id.indicator_shuffle:
            {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when no
            // playlist exists; a playlist on ONE_TRACK moves to ALL_TRACKS and shows the
            // "repeating all songs" toast.
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode rm = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rm)
                {
                    case OFF:
                    {
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }
    /**
     * Row taps from PlaylistAdapter; negative indexes are ignored, any other index starts playback
     * at that row and logs a play event.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124099");
    }

    // Activity lifetime
    @Override
    protected void setContentView()
    {
        // Show the main player
        setContentView(R.layout.audio_main);
    }
    /**
     * Builds the UI and decides where the playlist comes from. Saved state restores the track-info
     * and refresh flags; a fresh launch reads AutoPlayTrack and sets autoPlayPending unless it
     * came from a notification. With PlaylistManager idle, an expandable playlist is loaded from
     * its saved file and a static one is built from the four resource arrays right away; with it
     * busy, the result arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up toolbar
        setToolbarTitle(R.string.Radio124099_activity_title);

        // Inflate stub to show the streaming player UI
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout before the button lookups below; if
        // inflation yields nothing the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id that the inflated layout's root already has instead of giving it
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Prepare playback buttons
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

        // Prepare playlist recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // Process any previous state
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, odd spelling included, or
            // the value is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a track-info fetch was running before recreation; onCreate
            // then asks for the playlist with an age limit of 0.
            restoredTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine autoplay status
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is read only on a fresh start, so rotating the screen does not replay
            // the requested row.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation and notification launches never autoplay; only a plain fresh launch arms
        // autoPlayPending.
        if ((savedInstanceState != null) || fromNotification)
            autoPlayPending = false;
        else
            autoPlayPending = true;

        if (!Radio124099_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124099_track_types,
                R.array.Radio124099_track_files);
            if (playlistExpandable)
            {
                // The playlist is dynamic, load the cached playlist
                refreshNeeded = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms is the oldest saved playlist accepted; 0 is
                // passed instead when a track-info dialog was open or being fetched.
                long maxAge = 1000L * 60L * 60L * 24L; // 1 Day
                if (showingTrackInfo || restoredTrackInfo)
                    maxAge = 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // The playlist is static
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio124099/radio_playlist_20";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio124099_track_files,
                    R.array.Radio124099_track_titles, R.array.Radio124099_track_descriptions,
                    R.array.Radio124099_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                // A static playlist is ready at once, so the adapter is filled here without
                // waiting for any broadcast.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The playlist is currently being fetched on another thread
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio124099_track_types,
                    R.array.Radio124099_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already in progress shows the spinner at once, deferred through
            // progressWanted if the menu is not built yet.
            if (Radio124099_PlaylistManager.isExpanding(this))
                showRefreshAction();

        }

        // Use media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Prepare for rotations
        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }
    /**
     * Binds both services and registers the three local receivers, each at most once per
     * start/stop cycle, then refreshes the now-playing controls, which does nothing while
     * audioService is null.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Get the preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Hook to the service, starting it if necessary
        if ((!serviceBound) && (!serviceBindRequested))
        {
            // The flag is set before binding so a playTrack call during the pending bind does not
            // bind a second time.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Hook broadcast receivers
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev278432.app473381.Radio124099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124099.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateNowPlayingUi();
    }
    /**
     * Undoes onStart: saves an expandable playlist unless PlaylistManager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers, stops
     * the progress ticks and forgets the view references so they are looked up afresh next time.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist, if applicable
        if (playlistExpandable && !Radio124099_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        // Cancel the cache state task
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Release broadcast receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // progressRunnable may be queued on either view, depending on whether a seek bar was known
        // when it last ran, so it is removed from both.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);

        // Reset UI
        trackTitleView = null;
        seekBar = null;
        // Any spinner is dropped; onCreate or a later expansion shows it again when needed.
        hideRefreshAction();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // The visible row and playback state are stored on every pause, not only when the activity
        // stops.
        saveListState();
        wasPaused = false;
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    /**
     * Coming back to the foreground, an expandable playlist is refreshed by PlaylistManager's last
     * status: after an expansion it is expanded again, after a save it is reloaded with the
     * 24-hour limit, and other statuses leave it as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Refresh playlist, if needed
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio124099_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                requestPlaylistExpand();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000L * 60L * 60L * 24L);
        }
    }
    /**
     * Cancels a running track-info fetch and clears its item, drops the service reference and
     * stops the blink timer before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    /**
     * Writes everything onCreate reads back, under the same keys. The scroll offset is read from
     * the dialog's scroll view only while the info dialog is showing; otherwise the key is left
     * out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View infoView = trackInfoView.findViewById(R.id.scrollview);
            if (infoView != null)
            {
                trackInfoScrollY = infoView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        wasPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * A delayed ad load reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Context Menus
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        // Each entry's group id names the action and its item id carries the row index, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share, 12 download, 19 delete from cache. An invalid row or missing
        // playlist adds nothing.
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(
                6,
                index,
                Menu.NONE,
                R.string.audio_context_menu_track_info);
        }
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs telephony, matching the check setRingtoneFromItem makes
        // later.
        if (ringtoneAllowed && isPhoneAvailable())
        {
            contextMenu.add(
                1,
                index,
                Menu.NONE,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            contextMenu.add(
                2,
                index,
                Menu.NONE,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            contextMenu.add(
                3,
                index,
                Menu.NONE,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            contextMenu.add(
                4,
                index,
                Menu.NONE,
                R.string.audio_context_menu_share);
        }
        // Download or delete is offered only for downloadable items that are not live streams,
        // chosen by whether the cache service reports the URI as cached; with no cache service
        // bound, download is offered.
        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
        {
            if ((cacheService != null) && cacheService.isCached(item.uri))
                contextMenu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            else
                contextMenu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
        }

    }
    /**
     * Dispatches on the group id set by onCreateItemContextMenu, with the item id as the row
     * index. Branches either act directly or leave serviceIntent to be started after the switch;
     * each handled group returns true, while unknown groups and an item id of -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // If an invalid identifier is specified, pass it along to the parent
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            Intent serviceIntent = null;
            boolean logPlay = false;
            switch (item.getGroupId())
            {
                // Stores the item and opens progress dialog 3; its onPrepareDialog starts the
                // fetch that pendingItem describes.
                case 6:
                {
                    if (playlist != null)
                    {
                        // Get the item from the playlist
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Write-settings access is checked first; without it the user is sent to the
                // settings screen and the request resumes in onActivityResult.
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestRingtoneSet(1, trackIndex);
                        else
                            requestWriteSettings(1, trackIndex);
                    }
                    break;
                }
                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestRingtoneSet(2, trackIndex);
                        else
                            requestWriteSettings(2, trackIndex);
                    }
                    break;
                }
                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestRingtoneSet(3, trackIndex);
                        else
                            requestWriteSettings(3, trackIndex);
                    }
                    break;
                }
                case 4:
                {
                    if (shareAllowed)
                    {
                        Intent sendIntent = null;
                        if (playlist == null)
                            Toast.makeText(Radio124099.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        else
                        {
                            AudioItem itemShare = playlist.getItem(trackIndex);
                            if (itemShare == null)
                                Toast.makeText(Radio124099.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            else
                            {
                                String nowPlaying = buildNowPlayingText(itemShare);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                }
                // Builds a PendingIntent that will start AudioService playing this row, carrying
                // the playlist id, the manager's action prefix, the title and a second
                // PendingIntent that reloads the playlist file, then passes it to the cache
                // service's download so playback can start once the file is cached. With the cache
                // service unbound the same request goes out as a DOWNLOAD intent.
                case 11:
                {
                    // Download the track and play it once it is cached
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
                        {
                            // Distinct request codes from RequestCodes.next keep PendingIntents
                            // built for the same component from replacing one another, since
                            // extras alone do not make two PendingIntents different.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null,
                                this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio124099_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                            Intent loadIntent = Radio124099_PlaylistManager.createLoadIntent(this,
                                "Radio124099_playlist.json");
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                if (cacheService != null)
                                    cacheService.startDownload(downloadItem.uri, false, true, autoplayIntent);
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                        "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI",
                                        downloadItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                    startService(downloadIntent);
                                }
                                logPlay = true;
                            }
                            else
                                Toast.makeText(Radio124099.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Downloads without autoplay, directly through the bound cache service or, when it
                // is unbound, through a DOWNLOAD intent started after the switch.
                case 12:
                {
                    // Download the track without playing it
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
                        {
                            if (cacheService == null)
                            {
                                serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI",
                                    downloadItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            }
                            else
                                cacheService.download(downloadItem.uri);
                        }
                    }
                    break;
                }
                case 13:
                {
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem cancelItem = playlist.getItem(trackIndex);
                        if (cancelItem != null)
                            cacheService.cancelDownload(cancelItem.uri);
                    }
                    break;
                }
                // Both groups simply play the chosen row and count as a play for the analytics
                // event.
                case 14:
                case 15:
                {
                    playTrack(trackIndex);
                    logPlay = true;
                    break;
                }
                // Pause and stop act only when the chosen row is the service's current track of
                // this same playlist; otherwise nothing is sent.
                case 16:
                {
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                    break;
                }
                case 17:
                {
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    break;
                }
                // Resets the row's saved playback progress to 0; when it is the service's current
                // track of this playlist, playback is stopped first. The list is redrawn only if
                // something changed, so without a cache service and with another row chosen
                // nothing happens.
                case 18:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly through the cache service or, when unbound,
                // through a DELETE intent started after the switch.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(trackIndex);
                        if (deleteItem != null)
                        {
                            if (cacheService == null)
                            {
                                serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI",
                                    deleteItem.uri);
                            }
                            else
                                cacheService.deleteFromCache(deleteItem.uri);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            // Intents chosen inside the switch are started here once, so branches only need to
            // build them.
            if (serviceIntent != null)
                startService(serviceIntent);
            if (logPlay)
            {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124099");
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Dialogs
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the track info layout inflated here and kept in trackInfoView for
        // onPrepareDialog and onSaveInstanceState; dialog 3 is an indeterminate progress dialog
        // whose cancel stops the fetch and removes the dialog so it is built afresh next time.
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Dismissing either way clears showingTrackInfo, so
                                // onPrepareDialog stops filling the view and the saved state no
                                // longer marks it as showing.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    /**
     * For dialog 2 it copies the trackInfo fields into the view, hiding the heading, rule and text
     * of each empty section. For dialog 3 it starts the fetch for pendingItem: stream metadata for
     * live streams, an asset file descriptor for bundled files, and a remote lookup otherwise;
     * each task reports through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // The view is filled only while the dialog is meant to show and after
                // onCreateDialog has inflated it.
                if (!showingTrackInfo)
                    break;
                if (trackInfoView == null)
                    break;

                // Title
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View hr = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (hr != null)
                            hr.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (hr != null)
                            hr.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Album
                {

                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View hr = trackInfoView.findViewById(R.id.album_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (hr != null)
                            hr.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (hr != null)
                            hr.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Year
                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View hr = trackInfoView.findViewById(R.id.year_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (hr != null)
                            hr.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (hr != null)
                            hr.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Shoutcast
                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View hr = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (hr != null)
                            hr.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (hr != null)
                            hr.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Description
                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View hr = trackInfoView.findViewById(R.id.description_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (hr != null)
                            hr.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (hr != null)
                            hr.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the new text has been laid out,
                            // restoring the offset saved across recreation; showTrackInfo sets it
                            // to 0 for a fresh fetch.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // With nothing to fetch, the progress dialog is removed on a later handler turn
                // rather than during its own preparation.
                if (pendingItem == null)
                {
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    break;
                }
                final AudioItem audioItem = pendingItem;

                // Live streams: read the stream's metadata
                if (audioItem.type.isLiveStream())
                {
                    // A URI equal to lastBadHtml skips the metadata fetch and opens the info
                    // dialog with empty metadata, so only the title and description show.
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onResult(final TrackInfo2 info)
                            {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamInfoListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    break;
                }

                // Get the appropriate file
                pendingItem = audioItem;
                TrackInfoTask.Listener loader = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onResult(final TrackInfo2 info)
                    {
                        showTrackInfo(audioItem, info);
                    }
                };
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(loader);
                    pendingTask = assetTask;
                    try
                    {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set; folder
                        // "radio" and uri "a.mp3" open "radio/a.mp3".
                        if ((folder != null) && (!"".equals(folder)))
                            fileName = folder + "/" + fileName;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                    }
                }
                else
                {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(loader);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                }
                break;
            }
        }
    }
    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler: the progress
     * dialog is removed, the fields are filled, the scroll offset is reset to 0 and the info
     * dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }
    /**
     * With real metadata, meaning any object other than TrackInfo2.empty(), the title gets the
     * stream's song title after a blank line and a status block lists online status, listener
     * counts and bitrate, one per line; otherwise only the item title is used. Artist, album and
     * year are always cleared, which hides those sections, and the description is taken from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcast;
        if ((info != null) && (info != TrackInfo2.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A status of 0 picks the offline text and any other value the online text.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + lineSeparator
                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + lineSeparator
                + getString(R.string.metadata_max_listeners, info.maxListeners)
                + lineSeparator
                + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Playback state and position
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause replaces play only when the service is playing this screen's playlist; in every
        // other case play is the visible button.
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view is missing, so the text still survives
        // recreation.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView == null)
            return;
        currentTimeView.setText(text);
    }
    /**
     * Puts the seek bar at 0 and the time at "0:00"; used when the service reports Stopped.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }
    /**
     * Ticks once a second while the service plays: it reads the position, shows it, with a
     * position of -1 shown as "0:00", and reposts itself on the seek bar or, when none is known,
     * on the time view. It stops by not reposting once playback ends, and onStop removes it from
     * both views.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int time = audioService.getPosition();
                if (time != -1)
                {
                    seekBar.setProgress(time);
                    setTimeText(TimeFormatter.format(time));
                }
                else
                {
                    seekBar.setProgress(time);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                int time = audioService.getPosition();
                if (time != -1)
                    setTimeText(TimeFormatter.format(time));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
    };
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity; posts from it run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the time text between visible and invisible, which gives the blinking shown
     * while paused; BlinkController sets the tick interval.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }
    /**
     * Leaves the time text visible so a blink stopped mid-cycle cannot leave it hidden; nothing
     * happens while the time view is still unresolved.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Refreshes title, time and buttons from the service, but only while it plays this screen's
     * playlist. The title is written only while trackTitleView is unresolved, which is why
     * playTrack and onStop clear that field; while playing, any queued progress tick is removed
     * before one is posted, so ticks never pile up.
     */
    private void updateNowPlayingUi()
    {
        if (audioService == null)
            return;
        if (!isPlayingPlaylist())
            return;

        boolean isActive = audioService.isActive();
        if (isActive)
        {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int seconds = audioService.getPosition();
            if (seconds != -1)
                setTimeText(TimeFormatter.format(seconds));
            else
                setTimeText("0:00");

            boolean isPlaying = audioService.isPlaying();
            if (isPlaying && (currentTimeView != null))
            {
                currentTimeView.removeCallbacks(progressRunnable);
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
        else
            setTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
    }

    // Colors
    private void applyThemeColors(int primary)
    {
        // -1 means take the primary color from the toolbar theme; any other value becomes the
        // primary color. The play, pause and stop icons and the title and time texts are tinted
        // with it.
        if (primary == -1)
        {
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0)
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
        }
        else
            primaryColor = primary;

        // secondaryColor starts as the primary and is recomputed from the toolbar theme when one
        // exists.
        secondaryColor = primaryColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryColor);

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected void onToolbarSwatchReady(int bgTheme, int accentTheme)
    {
        // -1 for the background means no color was found, so the controls keep their background;
        // the accent is passed on, where -1 again means the theme's own color.
        if (bgTheme != -1)
        {
            toolbarColor = bgTheme;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentTheme);
    }

    // Analytics
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio124099_activity_title);
    }
    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    // Navigation
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    /**
     * One static checker is shared by all instances of this screen.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    // Receivers
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Turns PlaylistManager broadcasts into playlist swaps. LOADED and EXPANDED take the
         * manager's current playlist, reset repeat to OFF, keep the shuffle mode, sync it into the
         * service and refresh the list; LOADED also saves it back and updates the now-playing
         * controls, while EXPANDED hides the spinner. NOT_LOADED falls back to expanding, and an
         * ERROR with status ERROR_EXPANDING hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio124099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service gets the new playlist only
                // if it is bound and holds either no playlist or one equivalent to the old screen
                // playlist, so a service playing another list keeps it.
                boolean updateService = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                    updateService = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read before the swap so the old playlist's mode carries into the new
                // one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio124099_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylistToFile();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // The paused blink is restarted because the swap may have happened while the
                    // service was paused on this playlist.
                    if ((audioService != null) && isPlayingPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio124099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                requestPlaylistExpand();
            }
            else if ("com.mivorio.dev278432.app473381.Radio124099.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                boolean updateService = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                    updateService = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio124099_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev278432.app473381.Radio124099.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for any name that is not a constant,
                    // so the STATUS extra must carry an exact PlaylistStatus name.
                    if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)
                        hideRefreshAction();
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Ignores every broadcast unless the service plays this screen's playlist. State changes
     * update title, buttons, blinking and progress per state and then redraw the list; position
     * changes move the seek bar and time; now-playing text changes update the title, falling back
     * to the no_track text when empty; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Playing:
                    {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // The whole list is redrawn after each state change so the rows can show the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action))
            {
                int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                if (seekBar != null)
                    seekBar.setProgress(position);
                setTimeText(TimeFormatter.format(position));
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0))
                {
                    // A non-empty text that arrives while the service is stopped becomes an empty
                    // title, unless the title currently shows no_track.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Cache state
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Background pass that reconciles the cache service's records with the files on disk and
         * with what the service is playing, returning whether anything changed so onPostExecute
         * redraws the list. It reaches the playlist and services through this activity field, and
         * each loop stops early once the task is cancelled.
         */
        Radio124099 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;
            if ((list != null) && (activity.cacheService != null))
            {
                // Storage and network state are read once per pass, not once per track.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isOnline();
                if (activity.audioService != null)
                {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as current
                    // and playingThis is false, so no row is treated as the playing one.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;
                        String uri = track.uri;
                        boolean isCurrent = track.isSameAs(current);
                        if (activity.cacheService.isDownloaded(uri))
                        {
                            CacheItem cached = activity.cacheService.getCacheItem(uri);
                            // A record flagged as cached whose file is gone, or whose storage is
                            // unmounted, loses the flag; a DOWNLOADED record without the flag
                            // gains it when the file exists and is reset to NONE when it does not.
                            if (cached.cached)
                            {
                                if (!(storageAvailable && activity.isCachedFileExists(cached.fileName)))
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cached.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageAvailable && activity.isCachedFileExists(cached.fileName))
                                    activity.cacheService.setItemFlag(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cached.state;
                            // Queued downloads start only while online; a PLAYING or STREAMING
                            // record that is not this playlist's current service track is set to
                            // STOPPED.
                            if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (track.isDownloadable() && !track.type.isLiveStream())
                                    activity.cacheService.download(track.uri);
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                (!playingThis || !isCurrent))
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused.
                        if (playingThis && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run; play-state records
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;
                        String uri = track.uri;
                        if (!activity.cacheService.isDownloaded(uri))
                            continue;
                        CacheItem cached = activity.cacheService.getCacheItem(uri);
                        if (cached.cached)
                        {
                            if (storageAvailable && activity.isCachedFileExists(cached.fileName))
                                continue;
                            activity.cacheService.setItemFlag(uri, false);
                        }
                        else
                        {
                            if (cached.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (storageAvailable && activity.isCachedFileExists(cached.fileName))
                                activity.cacheService.setItemFlag(uri, true);
                            else
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for an uncancelled pass that changed something and only
            // while the recycler view exists.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
