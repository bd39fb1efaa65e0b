/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService for offline copies. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it, so the service fields
 * and receivers are only live between those two calls. The playlist comes from one of two places.
 * It is built directly from resource arrays, or it is loaded or expanded by the
 * Radio124090_PlaylistManager service, whose broadcasts replace the playlist field and hand it to
 * the player when the player holds no list or the same one. Row taps and context menu choices lead
 * to playback, sharing, caching, track info dialogs filled by background tasks, and ringtone
 * setting through a chain of permission prompts. Those prompts keep their state in
 * pendingPermissionRequest and pendingTrackIndex, and the dialog text survives recreation through
 * the saved instance state.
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
import android.support.v4.view.MenuItemCompat;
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
import java.lang.ref.WeakReference;
import android.text.format.DateUtils;

public class Radio124090 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    private static boolean firstLaunch = true;
    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not looked up yet. It
     * feeds the fallback share text "listening to <app name>".
     */
    int appNameId = -1;
    /**
     * Hands the base activity the class names stored in the string-array resource
     * activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}

    /**
     * Delegates to the static ParentChecker shared by every instance, passing the fixed key
     * "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }
    /**
     * Static, so one checker instance serves every Radio124090 activity.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Title and type strings the base class reports for analytics; this class logs with its own
     * ANALYTICS_TYPE and STATION_NAME constants.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio124090_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    /**
     * Request code (1, 2 or 3) of a sound change that is waiting on a permission prompt or the
     * system settings screen; -1 means none. The dialog handlers and result callbacks read this
     * field rather than their own arguments, so it must be set before any prompt is shown.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that goes with pendingPermissionRequest. Both are reset to -1 together on
     * cancel, refusal and completion.
     */
    private int pendingTrackIndex = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Reassigned from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Created on the thread that builds the activity, so posted runnables run there. Task
     * callbacks use it to get their UI work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * One Toast is kept and reused, so a quick series of showToast calls replaces the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyToolbarColor, which onCreate calls at its end.
     */
    private int primaryColor = -536870913;
    private int textColor = -536870913;
    /**
     * True when the station's resource arrays describe a playlist that the manager service must
     * expand. It decides whether onStop saves the playlist and whether onRestart reloads it, and
     * it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    private int swatchColor;
    /**
     * The track info dialog text. showTrackInfo fills these fields, onPrepareDialog copies them
     * into the views, and onSaveInstanceState keeps them so a recreated activity can redraw the
     * same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open. The OK button and cancel clear it, and
     * onPrepareDialog does not refill the views while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched. It is saved as a parcelable, and onCreate treats a
     * restored value as a fetch in progress.
     */
    AudioItem pendingItem;
    int trackInfoScrollY;
    /**
     * Background fetch for pendingItem. Cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    private View trackInfoView;
    /**
     * Compared with an item's uri by isNewHtml; a live stream is queried only when its uri differs
     * from this value. It is volatile and kept in the instance state.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    /**
     * Takes the AudioCacheService out of the binder's serviceRef, with the cast assuming the
     * binder is a ServiceBinder. It then marks the cache as bound and points the service at its
     * data file before asking it to load and delete the per-station file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio124090_cache.dat");
        }

        // Only the bound flag and audioHolder are cleared; the cacheService field keeps its last
        // value.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioHolder = null;
        }
    };
    private boolean cacheBound;
    private AudioHolder audioHolder;

    /**
     * Builds the text for sharing one track, wrapped in the listening_to string. For example,
     * title "Song" with empty album, artist "Band" and year "1999" gives "Song (Band, 1999)". A
     * remote track also gets its uri after a space, and a track without a title falls back to its
     * uri alone. A null track still returns the formatted string, with an empty argument.
     */
    private String getNowPlayingText(AudioItem track)
    {
        String nowPlaying = "";
        if (track != null)
        {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, so a bare title stays unchanged.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String albumInfo = trackTitle + " (";
                    // Fields appear in the fixed order album, artist, year, separated by ", ", and
                    // empty ones are skipped. Album "A" with year "2001" gives "Song (A, 2001)".
                    if (hasAlbum)
                    {
                        albumInfo += album;
                        if (hasArtist)
                            albumInfo += ", " + artist;
                        if (hasYear)
                            albumInfo += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        albumInfo += artist;
                        if (hasYear)
                            albumInfo += ", " + year;
                    }
                    else if (hasYear)
                    {
                        albumInfo += year;
                    }
                    albumInfo += ")";

                    trackTitle = albumInfo;
                }

                nowPlaying = trackTitle;
                // Remote tracks carry their address in the shared text, after a space when the
                // title part is non-empty.
                if (track.isRemote())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += track.uri;
                }
            }
            else
            {
                // With no title the uri alone is used; when the uri is also empty the argument
                // stays "".
                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }
    /**
     * Stores the request first, because the rationale dialog and onRequestPermissionsResult read
     * the pending fields. When WRITE_EXTERNAL_STORAGE is already granted it maps type 1, 2 or 3 to
     * the matching RingtoneManager constant and calls setAsSound at once. Otherwise it asks for
     * the permission, with the type doubling as the request code.
     */
    private void requestSetRingtone(int type, int item)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = item;

        int storagePermission = ContextCompat.checkSelfPermission(Radio124090.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED)
        {
            // The framework asks for an explanation first, so the request is made only after the
            // user presses OK in the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio124090.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is the request code, so
                                        // onRequestPermissionsResult can tell which sound was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Radio124090.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    // Cancel and any other button drop the pending request, so a
                                    // later result cannot apply a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed: the system prompt opens directly, with the type (1, 2 or
                // 3) as the request code.
                ActivityCompat.requestPermissions(Radio124090.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // An unknown type matches no case but still clears the pending fields below.
            switch (type)
            {
                case REQUEST_SET_RINGTONE:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to LOAD the station's JSON file, passing maxAge as
     * MAX_AGE_MILLISECS. The outcome comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast to PlaylistManagerReceiver, not as a return value.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.action.LOAD", null, this, Radio124090_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124090_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Result listener for live stream queries. It holds the activity weakly, so a query that
     * outlives the activity does not keep it in memory, and a collected activity makes the result
     * a no-op. showTrackInfo clears the pending fields itself.
     */
    private static class TrackLoadListener implements TrackInfoTask.Listener
    {
        private WeakReference<Radio124090> activityRef;
        private AudioItem item;

        public TrackLoadListener(Radio124090 activity, AudioItem item)
        {
            this.activityRef = new WeakReference<Radio124090>(activity);
            this.item = item;
        }
        @Override
        public void onResult(TrackInfo2 trackInfo)
        {
            Radio124090 activity = activityRef != null ? activityRef.get() : null;
            if (activity != null)
                activity.showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Result listener for asset and remote queries. It clears pendingTask and pendingItem on the
     * activity before showing the result, again through a weak reference.
     */
    private static class TrackInfoSetter implements TrackInfoTask.Listener
    {
        private WeakReference<Radio124090> activityRef;
        private AudioItem item;

        public TrackInfoSetter(Radio124090 activity, AudioItem item)
        {
            this.activityRef = new WeakReference<>(activity);
            this.item = item;
        }
        @Override
        public void onResult(TrackInfo2 info)
        {
            Radio124090 activity = activityRef != null ? activityRef.get() : null;
            if (activity != null)
            {
                activity.pendingTask = null;
                activity.pendingItem = null;
                activity.showTrackInfo(item, info);
            }
        }
    }

    /**
     * Removes the "getting info" progress dialog. onPrepareDialog posts it when that dialog is
     * shown with no item to fetch.
     */
    private static class TrackInfoErrorTask implements Runnable
    {
        private WeakReference<Radio124090> activityRef;

        public TrackInfoErrorTask(Radio124090 activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run()
        {
            Radio124090 activity = activityRef.get();
            if (activity != null)
            {
                activity.removeDialog(Radio124090.GETTING_INFO_DIALOG);
            }
        }
    }

    /**
     * Shows the track info dialog with no stream details. It is posted after an asset file fails
     * to open, so the user still sees the title and description. Both the activity and the item
     * are held weakly, and nothing happens if either has been collected.
     */
    private static class TrackInfoResetTask implements Runnable
    {
        private WeakReference<Radio124090> activityRef;
        private WeakReference<AudioItem> itemRef;

        public TrackInfoResetTask(Radio124090 activity, AudioItem item)
        {
            this.activityRef = new WeakReference<>(activity);
            this.itemRef = new WeakReference<>(item);
        }

        @Override
        public void run()
        {
            Radio124090 activity = activityRef.get();
            AudioItem item = itemRef.get();
            if (activity != null && item != null)
            {
                activity.showTrackInfo(item, null);
            }
        }
    }

    /**
     * Clears the pending fetch state right away on the calling thread, then posts the UI work to
     * the handler. That work removes the progress dialog, fills the dialog fields and shows
     * TRACK_INFO_DIALOG. Artist, album and year are always blanked here, so onPrepareDialog hides
     * those sections for every item shown through this path.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_INFO_DIALOG);

                    String infoText;
                    // The empty marker is detected by identity against TrackInfo2.empty(). An info
                    // object that has no data but is a different instance still produces the
                    // stream statistics lines.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        // When the stream reports a song, the title becomes the item title, a
                        // blank line, and then the song title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                        // Any non-zero status is reported as online and zero as offline. The four
                        // listener and bitrate lines follow, one per line.
                        infoText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        infoText += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        infoText += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        infoText += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        infoText += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        infoText = "";
                    }

                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A newly filled dialog starts scrolled to the top; only a restored dialog
                    // uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Lower-cases ANALYTICS_TYPE and appends "_event", so "Radio" gives "radio_event".
     */
    private static String getEventName()
    {
        return ANALYTICS_TYPE.toLowerCase() + "_event";
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, force repeat OFF, carry the shuffle mode over, sync it with the player and redraw
     * the list. LOADED also saves it again and updates the playback controls, and EXPANDED clears
     * the refresh spinner. NOT_LOADED starts an expansion, which later answers with EXPANDED or
     * ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist field is replaced, so it compares the player's
                // list with the old instance. The new list is pushed to the player only when the
                // player had no list or was already on this station's list.
                boolean isPlaylistSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the shuffle mode comes from the previous
                // playlist, or from the service when there was none.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio124090_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaylistSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A player that is paused on this list makes the elapsed time blink, just as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaylistSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio124090_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    if (isPlaylistSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is cleared even when the manager returned no playlist.
                hideRefreshIcon();
            }
            else if ("com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The STATUS extra must be a PlaylistStatus constant name, because valueOf
                    // throws IllegalArgumentException on anything else.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status)
                    {
                        // Only an expansion error matters here: it ends the refresh spinner
                        // started by expandPlaylist.
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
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
     * Mirrors player broadcasts in the controls. Every broadcast is ignored while the player is on
     * another playlist or unbound, so another station's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                // anything else.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing: shows the incoming title, switches to the pause button, stops
                    // blinking and zeroes the progress display.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped: the title is blanked unless it already shows the no_track text, so
                    // that placeholder stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing: updatePlaybackUi refreshes the time and restarts the
                    // once-per-second progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Paused: the play button returns and the elapsed time starts blinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so per-row playing indicators follow the
                // player. recyclerView is taken from the layout in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing position extra counts as 0 and shows as the start of the track.
                int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                if (seekBar != null)
                    seekBar.setProgress(position);
                setTimeText(TimeFormatter.format(position));
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. A real text is
                // suppressed while the player is stopped and a title other than no_track is
                // already shown, matching the blanking done on Stopped.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action))
            {
                // Player errors replace the title line; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is set only when the connection completes. serviceBinding stops onStart from
     * issuing a second bindService while one is pending, and only onStop resets both.
     */
    private boolean serviceBound;
    private AudioService audioService;
    private boolean serviceBinding;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * When the player connects, the controls are refreshed first, then the playlists are
     * reconciled. An empty player receives this list. A player already on the same list makes this
     * activity adopt the player's instance, so both share one current index and state. Any pending
     * auto-play is handled last.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // Without a playlist yet, the auto-play flags stay set, and refreshList acts on them
            // once the playlist arrives.
            if (playlist == null || audioService == null)
                return;

            Playlist playerList = audioService.getPlaylist();
            if (playerList == null || playerList.size() == 0)
            {
                // the player has no playlist yet, so give it ours
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(playerList))
            {
                // Adopting the player's object keeps its current index and playback state, and the
                // adapter is pointed at it so rows reflect them.
                playlist = playerList;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playerList);
            }

            // A track index passed in the launch intent wins over the default auto-play of track
            // 0. Both flags are cleared so a later rebind does not start playback again.
            // A paused player on the same playlist is not restarted, as in refreshList.
            boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !isPlayingThisPlaylist());
            if (autoPlayTrack >= 0)
            {
                if (canAutoPlay)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }
            if (autoPlayPending)
            {
                if (canAutoPlay)
                    playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Set in onCreate only for a fresh launch that did not come from the notification, and cleared
     * once refreshList or the service connection has dealt with it.
     */
    private boolean autoPlayPending;
    /**
     * The options menu refresh item, whose action view is swapped for a spinner during expansion.
     * It is null before the menu exists and when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * A spinner was requested before the menu existed; onCreateOptionsMenu shows it once
     * refreshItem is known. Kept across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu. It is true when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    private int lastRotation = -1;
    /**
     * Last text passed to setTrackTitle. It is saved and restored, and the receivers compare it
     * with the no_track string.
     */
    private String statusText;

    /**
     * Each tick flips the time view between visible and invisible, which makes the paused time
     * blink. Ticks before the view is found do nothing.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {

            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility applied on the next tick. It starts false, so the first tick hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * Shows the player's position on the seek bar and the time text. While the player is playing
     * it re-posts itself one second later: on the seek bar when one is known, otherwise on the
     * time view. A position of -1 shows "0:00". onStop removes it from both views, which ends the
     * chain.
     */
    private Runnable progressUpdater  = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar != null)
            {
                int progress = audioService.getPosition();
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(progress);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Repeat every second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                int progress = audioService.getPosition();
                if (progress != -1)
                {
                    setTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Repeat every second
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Records the pending sound change and explains why system settings access is needed. OK opens
     * the system screen for this package, and the answer comes back through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS. Cancel, back or an outside touch clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int item)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = item;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * When returning from the settings screen the grant is checked again, because the screen
     * returns no usable result code for it. If granted, requestSetRingtone resumes with the stored
     * values and still asks for storage permission if needed. The base class always sees the
     * result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                        requestSetRingtone(pendingPermissionRequest, pendingTrackIndex);
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener serves both buttons, so it tells them apart by the which argument.
     * The cancel listener covers back and outside touches, which press neither button.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(title).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so the check always passes
     * there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * Each of the three request codes maps to one RingtoneManager type, and the change goes ahead
     * only when the first result is a grant. The pending fields are cleared for every request
     * code, including those passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Null or empty messages are ignored. The shared Toast is created on first use with empty
     * text, and its text is swapped before each show.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means none was found, and the controls keep their background. The primary
     * color always goes to applyToolbarColor, which treats -1 as "take it from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.swatchColor);
        }
        applyToolbarColor(primaryColor);
    }

    /**
     * Values 1 to 3 serve both as the type argument of requestSetRingtone and as the runtime
     * permission request codes; 50 identifies the return from the system settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are a separate number
     * space from the request codes above, so sharing the value 2 does not clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;
    private static final String STATION_NAME = "Radio124090";

    /**
     * Context menu group ids. The group picks the action in onContextItemSelected, and the item id
     * carries the track position. onCreateItemContextMenu adds ringtone, notification, alarm,
     * share, details, download and delete; the selection handler also handles the other groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DETAILS = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Feature switches for the context menu and action bar. Ringtone, notification and alarm
     * entries are off, and share is on and pinned to the action bar.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean shareInActionBar = true;

    /**
     * True only when the player is bound, this activity has a playlist, and the player's list is
     * the same playlist by isSameAs.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Marks the track as current in the local playlist, then starts it only when the adapter has
     * an item at that index and the player is bound. The playlist is handed to the player first,
     * so TRACK_INDEX refers to this list, and the player is bound if it is not bound yet.
     */
    private void playTrack(int trackNumber)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackNumber);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackNumber);
            startService(playIntent);

            // With the cached title view cleared, the next updatePlaybackUi rewrites the title
            // from the player.
            titleView = null;

            // A still-unbound player is bound with the same intent; otherwise the controls are
            // refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks in this order: external storage mounted, playlist present, index valid, item not a
     * live stream, and telephony present when a ringtone is wanted. Each failure shows its own
     * long toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and reports back by broadcast.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(serviceIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Track index requested by the launch intent's "AutoPlayTrack" extra; -1 means none. It is
     * read only on first creation and reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Sets up views first, then restores saved state, reads the launch intent, and then chooses
     * where the playlist comes from. Services are bound later in onStart, so playback actions that
     * need the player wait for onServiceConnected or refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio124090_activity_title);
        // The controls placeholder is replaced with the radio_controls layout. Passing NO_ID keeps
        // the inflated layout's own root id, and the placeholder is hidden if inflation yields
        // nothing.
        ViewStub musicContainer = (ViewStub) findViewById(R.id.music_controls);
        if (musicContainer != null)
        {
            musicContainer.setLayoutResource(R.layout.radio_controls);
            musicContainer.setInflatedId(View.NO_ID);
            View controls = musicContainer.inflate();
            if (controls == null)
                musicContainer.setVisibility(View.GONE);
        }
        // Each button is looked up only if not already known, and the activity is the click
        // listener for all three.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, because the next line dereferences it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean gettingInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys. A restored pendingItem
        // means a details fetch was under way, which later forces a playlist reload with max age
        // 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                gettingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown straight away, before any player broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The auto-play index is taken only on first creation, so a rotation does not start
            // the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A normal first launch gives true. A launch from the notification, or any recreation,
        // gives false, so playback already running is not restarted.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the resource arrays decide the source. An
        // expandable list is loaded by the service and arrives by broadcast. A fixed list is built
        // here from the files, titles, descriptions and types arrays and shown at once.
        if (!Radio124090_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124090_track_types, R.array.Radio124090_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 0 while track info is shown or being fetched; otherwise DateUtils.DAY_IN_MILLIS,
                // that is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = showingTrackInfo || gettingInfo ? 0L : DateUtils.DAY_IN_MILLIS; // one day
                loadPlaylist(maxAge);
            }
            else
            {
                // The directly built playlist is not given to the player here; onServiceConnected
                // or playTrack does that.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio124090/radio_playlist_49";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio124090_track_files, R.array.Radio124090_track_titles, R.array.Radio124090_track_descriptions, R.array.Radio124090_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // The manager is already working for this station. A fresh launch only records whether
            // the list is expandable, and the result arrives once onStart registers the receiver.
            if (savedInstanceState == null)
            {
                this.refreshNeeded = Playlist.isExpandable(this, R.array.Radio124090_track_types, R.array.Radio124090_track_files);
                this.playlistExpandable = refreshNeeded;
            }
            // An expansion already running shows the spinner, which may be deferred until the menu
            // exists.
            if (Radio124090_PlaylistManager.isExpanding(this))
                showRefreshIcon();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Resolves the toolbar color and tints the controls with it. -1 means read the primary color
     * from the toolbar_theme attribute; when that attribute gives no style, primaryColor keeps its
     * previous value. The play, pause and stop icons are tinted with SRC_IN, so the icon shape
     * keeps its alpha and takes the color. The title and time text use the same color.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        textColor = primaryColor;

        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0)
            textColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(primaryColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds the two dialogs on first showDialog. GETTING_INFO_DIALOG is an indeterminate progress
     * dialog whose cancel stops the fetch. TRACK_INFO_DIALOG inflates the info layout into
     * trackInfoView, which onPrepareDialog fills before each show. Its OK button and its cancel
     * both clear showingTrackInfo. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case GETTING_INFO_DIALOG:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // request builds a new one. Without a task, cancelling just dismisses it.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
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
     * Runs before every show of a managed dialog, including the re-show after recreation.
     * TRACK_INFO_DIALOG copies the saved fields into the views. GETTING_INFO_DIALOG starts the
     * background fetch for pendingItem, so the fetch begins at each show of that dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Skipped when no info is being shown, which leaves the views as they were.
                if (!showingTrackInfo) break;
                if (trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title is replaced by the track_has_no_title string.
                    if (titleView != null) titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream info and description follow one pattern: the
                    // heading, the divider line and the text are shown together when the text is
                    // non-empty and hidden together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View icecastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View icecastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView icecastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (icecastHeading != null) icecastHeading.setVisibility(View.VISIBLE);
                        if (icecastLine != null) icecastLine.setVisibility(View.VISIBLE);
                        if (icecastView != null)
                        {
                            icecastView.setText(trackInfoShoutcast);
                            icecastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (icecastHeading != null) icecastHeading.setVisibility(View.GONE);
                        if (icecastLine != null) icecastLine.setVisibility(View.GONE);
                        if (icecastView != null) icecastView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out.
                            // Scrolling at once would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case GETTING_INFO_DIALOG:
            {
                // Without a pending item the progress dialog is removed through a posted task,
                // which runs only after this call returns.
                if (pendingItem != null)
                {
                    AudioItem item = pendingItem;
                    // Live streams are queried with StreamInfoTask only when their uri differs
                    // from lastBadHtml. Otherwise the dialog is shown at once with the empty info,
                    // which leaves out stream details.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            TrackInfoTask.Listener callback = new Radio124090.TrackLoadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.pendingTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    TrackInfoTask.Listener loadCallback = new Radio124090.TrackInfoSetter(this, item);

                    // Bundled assets are opened from the app's assets. A non-empty playlist folder
                    // is prefixed, so folder "f" and uri "a.mp3" open "f/a.mp3". The descriptor
                    // goes to AssetInfoTask.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(loadCallback);
                        this.pendingTask = task;
                        try
                        {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;

                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] { descriptor });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Radio124090.TrackInfoResetTask(this, item));
                        }

                    }
                    else
                    {
                        // Any other item is queried by its uri through RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(loadCallback);
                        this.pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
                else
                {
                    if (handler != null)
                        handler.post(new Radio124090.TrackInfoErrorTask(this));
                }
                break;
            }
            default:
            {
                break;
            }
        }

    }

    /**
     * Background pass that reconciles the cache service's entries with the files on disk and with
     * the player. It reads the activity's fields from the worker thread, so its activity field
     * must be set before execute. It returns whether anything was changed, and onPostExecute then
     * redraws the list. Each loop checks isCancelled, so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio124090 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changes = false;
            if (playlist != null && activity.cacheService != null)
            {
                // Only while online are queued items started: downloadable, non-live items in the
                // QUEUED state begin downloading.
                boolean downloading = NetworkState.isOnline();

                if (activity.audioService != null)
                {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player is on another list, an empty item stands in for its current
                    // item, for comparison only.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry marked available stays available only while its file
                                // exists. Otherwise the flag is cleared.
                                if (cacheItem.cached)
                                {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changes = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changes = true;
                                }
                                // The state comes from the cacheItem read before the setter calls
                                // above in this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloading && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!currentPlaylist || !isCurrentItem))
                                {
                                    // marked as playing, but it is not the item the player is on
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // For the track the player is on, the cache status mirrors the player:
                            // STREAMING or PLAYING while it plays and PAUSED while it is paused. A
                            // player that is neither leaves the entry unchanged and counts no
                            // change.
                            if (currentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changes = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the cached flags are checked against the files;
                    // playback states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changes = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return changes;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changes) {
            // The list is redrawn only for a run that finished uncancelled and reported changes.
            if (!isCancelled() && (Boolean) changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path, resolved by the
     * service, exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, then
     * restores the saved scroll position. With both a playlist and a player it settles any pending
     * auto-play. The example case: autoPlayTrack 3 with an idle player plays track 3. A player
     * already playing another list plays nothing, but the flags are still cleared.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            // The activity serves as context, as the track click listener and as the context menu
            // listener, and each row uses the station's own layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio124090));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        if (this.playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither an explicit track nor a pending auto-play there is nothing to
                // start, and autoPlayPending stays as it is.
                if (!autoPlayPending)
                    return;
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Handles the control bar. Play hands this playlist to the player and starts its current
     * index, or 0 without a playlist. Prev and next go through the player when it is on this list;
     * otherwise they only move the local index and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackNumber);
                    // PLAYER_TYPE 3 matches the value assigned to playerType throughout this
                    // class.
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    String label = getEventName();
                    String category = getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_TYPE, "Play", STATION_NAME);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Prev and next act on the player only while it plays this list, so they never
                // move another station's track.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
     * Player settings live in a private preferences file with a fixed name. setRepeatMode writes
     * REPEAT_MODE and setPlaylistMode writes PLAYLIST_MODE into it.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return this.getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The scroll position and current track are saved on every pause, so restoreScrollPosition has
     * a value even if the process is killed afterwards.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player and the cache service, and registers the player, ringtone and playlist
     * manager receivers with the LocalBroadcastManager, which delivers only broadcasts sent within
     * this process. The null checks pair with onStop, which unregisters the receivers and nulls
     * the fields. The final updatePlaybackUi does nothing until the player has connected.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // Binds with the START action and player type 3. serviceBinding is set first, so a
            // second onStart before the connection completes does not bind again.
            Intent audioIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null)
        {
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, playerFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter listFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listFilter.addAction("com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listFilter.addAction("com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listFilter.addAction("com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listFilter.addAction("com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.broadcast.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, listFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist, cancels the cache pass, unbinds both
     * services, unregisters the receivers and stops the progress updates. The cached title view
     * and seek bar are dropped so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is still saving or expanding.
        if (playlistExpandable && !Radio124090_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // The audioService field survives the unbind; only onDestroy clears it.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        this.titleView = null;
        this.seekBar = null;
        hideRefreshIcon();
    }

    /**
     * Hands a freshly loaded playlist to the player, keeping the player's position. A player list
     * that matches the current one, or that has none, receives the new list directly. A player on
     * another playlist keeps its own list. For the same playlist, the player's current track is
     * located in the new instance and selected there, and the player's playback state is copied
     * over. Callers pass the playlist field itself.
     */
    private void syncPlaylist(Playlist playlist)
    {
        if (audioService == null || playlist == null)
            return;

        Playlist playerPlaylist = audioService.getPlaylist();
        if (playerPlaylist != null)
        {
            Playlist.prepare();
            if (!playerPlaylist.matches(this.playlist))
            {
                if (!playerPlaylist.isSameAs(playlist))
                    return;

                // keep the player's current track selected in the new instance
                int trackPosition = playerPlaylist.getCurrentIndex();
                // The player's index is trusted only if the item at that index is still the
                // player's current item. Otherwise the current item is searched in the new list,
                // first as an item and then by uri. Only a valid index is applied. For example,
                // index 4 holding a different item with a match at 6 selects 6.
                if (trackPosition == -1 || !AudioItem.areSame(playerPlaylist.getItem(trackPosition), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        trackPosition = playlist.indexOf(currentItem);
                        if (trackPosition == -1)
                            trackPosition = playlist.indexOfUri(currentItem.uri);
                    }
                    else
                    {
                        trackPosition = -1;
                    }
                }
                if (playlist.isValidIndex(trackPosition))
                    playlist.setCurrentIndex(trackPosition);
            }
            playlist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    private static final String ANALYTICS_TYPE = "Radio";

    /**
     * Negative positions are ignored; any other row tap plays that track and logs a Play event.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        String eventName = getEventName();
        String category = getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_TYPE, "Play", STATION_NAME);
    }

    /**
     * Builds the long-press menu for one row, using the row position as every entry's item id. The
     * details entry needs a real item, and the ringtone entry also needs telephony. Downloadable,
     * non-live items get either a delete entry when already cached or a download entry when not.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_DETAILS, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (allowRingtone && hasTelephony())
            menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (allowNotification)
            menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (allowAlarm)
            menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (allowShare)
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        // The offline cache for a file that can be downloaded
        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
        {
            if (cacheService != null && cacheService.isCached(item.uri))
                menu.add(MENU_GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            else
                menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();
        // Item id -1 means no track position, so the base class handles it. Otherwise the item id
        // is the track index set in onCreateItemContextMenu.
        switch (item.getItemId())
        {
            case -1:
                return super.onContextItemSelected(item);

            default:
                switch (item.getGroupId())
                {
                    // Ringtone, notification and alarm entries first make sure system settings can
                    // be written. requestSetRingtone then handles the storage permission, so the
                    // user may see two prompts in a row.
                    case MENU_GROUP_RINGTONE:
                    {
                        if (allowRingtone)
                        {
                            if (canWriteSettings())
                                requestSetRingtone(REQUEST_SET_RINGTONE, track);
                            else
                                requestWriteSettingsPermission(REQUEST_SET_RINGTONE, track);
                        }
                        break;
                    }

                    case MENU_GROUP_NOTIFICATION:
                    {
                        if (allowNotification)
                        {
                            if (canWriteSettings())
                                requestSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, track);
                            else
                                requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, track);
                        }
                        break;
                    }

                    case MENU_GROUP_ALARM_SOUND:
                    {
                        if (allowAlarm)
                        {
                            if (canWriteSettings())
                                requestSetRingtone(REQUEST_SET_ALARM_SOUND, track);
                            else
                                requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, track);
                        }
                        break;
                    }

                    // Shares the row's track as plain text through ACTION_SEND. A missing playlist
                    // or item shows an error toast instead.
                    case MENU_GROUP_SHARE:
                    {
                        if (allowShare)
                        {
                            Intent sendIntent = null;
                            String error = null;
                            if (this.playlist != null)
                            {
                                AudioItem selectedItem = this.playlist.getItem(track);
                                if (selectedItem != null)
                                {
                                    String nowPlaying = getNowPlayingText(selectedItem);
                                    if (nowPlaying.length() == 0)
                                        nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                                    sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                }
                                else
                                {
                                    error = getString(R.string.error_could_not_get_selected_item);
                                }
                            }
                            else
                            {
                                error = getString(R.string.error_no_playlist);
                            }
                            if (error != null)
                            {
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                            else if (sendIntent != null)
                            {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    }

                    // Only stores the item and shows the progress dialog; onPrepareDialog starts
                    // the fetch when the dialog appears.
                    case MENU_GROUP_DETAILS:
                    {
                        if (this.playlist != null)
                        {
                            AudioItem selectedItem = this.playlist.getItem(track);
                            if (selectedItem != null)
                            {
                                this.pendingItem = selectedItem;
                                showDialog(GETTING_INFO_DIALOG);
                            }
                        }
                        break;
                    }

                    // Deletes through the bound cache service, or sends the service a DELETE
                    // intent with the uri when it is not bound.
                    case MENU_GROUP_DELETE:
                    {
                        if (this.playlist != null)
                        {
                            AudioItem selectedItem = this.playlist.getItem(track);
                            if (selectedItem != null)
                            {
                                if (cacheService == null)
                                {
                                    Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
                                    startService(intent);
                                }
                                else
                                {
                                    cacheService.deleteFromCache(selectedItem.uri);
                                }
                            }
                        }
                        break;
                    }

                    // Downloads through the bound cache service, or starts it with a DOWNLOAD
                    // intent with AUTOPLAY false. Live streams and items that cannot be downloaded
                    // are skipped.
                    case MENU_GROUP_DOWNLOAD:
                    {
                        if (this.playlist != null)
                        {
                            AudioItem selectedItem = this.playlist.getItem(track);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                            {
                                if (cacheService == null)
                                {
                                    Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else
                                {
                                    cacheService.download(selectedItem.uri);
                                }
                            }
                        }
                        break;
                    }

                    case MENU_GROUP_CANCEL:
                    {
                        if (this.playlist != null && cacheService != null)
                        {
                            AudioItem selectedItem = this.playlist.getItem(track);
                            if (selectedItem != null)
                            {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    }

                    // Downloads the track and plays it afterwards. A PLAY intent for the player
                    // carries the track index, player type, playlist id, manager prefix and title,
                    // plus a pending intent that reloads the station's playlist file. That intent
                    // is wrapped in a second pending intent, which the cache service fires once
                    // the download is done. Each pending intent gets its own request code from
                    // RequestCodes.next.
                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    {
                        if (this.playlist != null)
                        {
                            AudioItem selectedItem = this.playlist.getItem(track);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                            {
                                int requestCode = RequestCodes.next();

                                Playlist testPlaylist = this.playlist;
                                String title = selectedItem.title;
                                Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null,
                                        this, AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", track);
                                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                                if (testPlaylist != null) serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", testPlaylist.id);
                                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio124090_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);

                                Intent loadIntent = Radio124090_PlaylistManager.createLoadIntent(this, "Radio124090_playlist.json");
                                PendingIntent loadServicePendingForPlayCommand = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadServicePendingForPlayCommand);

                                PendingIntent playCommandPendingIntent = PendingIntent.getService(this, requestCode,
                                        serviceIntent, 0);

                                if (playCommandPendingIntent != null)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.startDownload(selectedItem.uri, false, true, playCommandPendingIntent);
                                    }
                                    else
                                    {
                                        String path = selectedItem.uri;
                                        Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", path);
                                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playCommandPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    String eventName = getEventName();
                                    String category = getActivityTitleForAnalytics();
                                    Analytics.logEvent(ANALYTICS_TYPE, "Play", STATION_NAME);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Both play entries start the track through playTrack and log a Play event.
                    case MENU_GROUP_PLAY:
                    case MENU_GROUP_PLAY_NOW:
                    {
                        playTrack(track);
                        String eventName = getEventName();
                        String category = getActivityTitleForAnalytics();
                        Analytics.logEvent(ANALYTICS_TYPE, "Play", STATION_NAME);
                        break;
                    }
                    // Pause and stop act only when the player is on this playlist and the chosen
                    // row is its current track.
                    case MENU_GROUP_PAUSE:
                    {
                        if (audioService != null && this.playlist != null)
                        {
                            if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(track))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    }
                    case MENU_GROUP_STOP:
                    {
                        if (audioService != null && this.playlist != null)
                        {
                            if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(track))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    }

                    // Zeroes the saved progress of the chosen track. If the player is on that
                    // track, playback is stopped first. The list is redrawn only when something
                    // changed.
                    case MENU_GROUP_RESET:
                    {
                        if (audioService != null && this.playlist != null)
                        {
                            boolean refreshAdapter = false;
                            if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(track))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (cacheService != null)
                                    cacheService.setItemProgress(this.playlist.getUri(track), 0);
                                refreshAdapter = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setItemProgress(this.playlist.getUri(track), 0);
                                refreshAdapter = true;
                            }
                            if (refreshAdapter)
                            {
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
        }
        // Every group handled above counts as consumed; unknown groups returned through the base
        // class earlier.
        return true;
    }

    /**
     * Cancels a running info fetch and stops the blinker before the base teardown, then drops the
     * player reference.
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
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Pins share to the action bar with its icon, or removes it when shareInActionBar is false.
     * The refresh item is kept only when the playlist can be refreshed, and a spinner requested
     * before the menu existed is shown now. The base overload receives the inflater and true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (shareInActionBar)
        {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshIcon();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the audio_main layout to the base activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the content ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * When coming back to an expandable playlist, the manager's stored status decides what
     * happens. EXPANDED triggers a new expansion, SAVED reloads with a one-day max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio124090_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * only while track info is shown; otherwise the offset is not saved and restore falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Seeds the manager with an empty playlist under the station's name, with the current shuffle
     * mode and repeat OFF. It then asks the manager to EXPAND from the four resource arrays and
     * save to the station's file. The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
     * and the spinner shows until then.
     */
    private void expandPlaylist()
    {
        Intent refreshIntent = new Intent("com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio124090_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio124090/radio_playlist_49";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio124090_PlaylistManager.setCurrentPlaylist(builder.build());

        refreshIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124090_track_files);
        refreshIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124090_track_titles);
        refreshIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124090_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124090_track_types);
        refreshIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124090_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        showRefreshIcon();
    }

    /**
     * The manager saves whatever is in its static current-playlist slot, so the slot is filled
     * before the service starts.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.Radio124090.PlaylistManager.action.SAVE", null, this, Radio124090_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124090_playlist.json");
        Radio124090_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Scrolls to the row index stored under "listIndex" in the activity's own preferences, or to
     * row 0 when none was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, and with a playlist also its playback state name and
     * current index. commit writes synchronously, so the values are on disk before the activity
     * goes further into the background.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION means no row is fully visible; 0 is stored in that case so restore scrolls
            // to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Finds the seek bar if needed, then resets it and the time text to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void startBlink()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Acts only when the time view is known; it is then forced visible, so stopping during the
     * hidden phase does not leave the time blank.
     */
    private void stopBlink()
    {
        if (blinker != null && timeView != null)
        {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
     * false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int mediaType)
    {
        switch (mediaType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
    }

    /**
     * Shows the spinner now if the menu item exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshIcon()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.refresh_action_view);
            progressPending = false;
        }
        else
        {
            // shown once the menu item exists
            progressPending = true;
        }
    }

    /**
     * Removes the spinner and drops any deferred request, so a later menu build does not show it.
     */
    private void hideRefreshIcon()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Refreshes the controls from the player, and does so only while the player is on this
     * playlist. The title is rewritten only when the cached title view was cleared, as playTrack
     * and onStop do. While playing, the progress updates restart one second later, with earlier
     * posts on the time view removed so no second chain starts there.
     */
    private void updatePlaybackUi()
    {
        if (audioService == null)
            return;

        if (isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                    setTrackTitle(audioService.getTrackTitle());
                int position = audioService.getPosition();
                if (position != -1)
                {
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Repeat every second
                    if (timeView != null)
                    {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when the player is playing this playlist; otherwise play shows.
     * A player that is playing another station therefore still shows play here.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean nowPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setVisibility(nowPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setVisibility(nowPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles the options menu. Items set handled when consumed, and anything left unhandled goes
     * to the base class, including the two shuffle items, which change the mode and still reach
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_TYPE, "Refresh", STATION_NAME);
                handled = true;
                break;
            }
            // Prefers the player's current title, left out when it is the no_track text, plus the
            // uri of a remote item. Without a player track it uses the local current item, and
            // with nothing at all it falls back to the app name.
            case R.id.share:
            {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);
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
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Shuffle mode in order of precedence: the local playlist, then the player, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Applies the repeat mode to the player and the local playlist, stores its name under
     * REPEAT_MODE, and shows the message only when one is given. The menu items pass null, so they
     * change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences playerPrefs = this.getPlayerPrefs();
        if (playerPrefs != null)
        {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    /**
     * Sets the mode on both the local playlist and the player's, which may be one object, stores
     * it under PLAYLIST_MODE, and shows the message only when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null) playlist.shuffleMode = shuffleMode;

        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null)
        {
            playerPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences playerPrefs = this.getPlayerPrefs();
        if (playerPrefs != null)
        {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Null gives false. Any other uri gives true unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * statusText is stored even when no title view exists yet, so the text survives into the saved
     * state.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (this.titleView == null)
            this.titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Finds the time view the first time it is needed; the text is dropped if the layout has none.
     */
    private void setTimeText(String time)
    {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (this.timeView != null)
            timeView.setText(time);
    }

}
