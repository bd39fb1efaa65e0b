/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and turns play, pause, stop, next and previous taps into intents for a bound
 * AudioService. State comes back as local broadcasts: AudioServiceReceiver updates the title, time
 * text, seek bar and play/pause buttons, and PlaylistManagerReceiver swaps in playlists that
 * Radio123605_PlaylistManager loaded or expanded in the background. Binding to AudioService and
 * AudioCacheService and registering the receivers happen in onStart and are undone in onStop, so
 * service references are null-checked before most uses. Track context-menu actions set sounds
 * through a write-settings and storage-permission chain, share text, show a fetched track-info
 * dialog, and queue, download or delete cached copies.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

public class Radio123605 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    private static boolean isFirstRun = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the parent named "material" can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Resource id of the app name. onCreate resolves it once through AppInfo, and the share
     * actions use it when they have no track text.
     */
    int appNameId = -1;
    /**
     * Sound being set while the permission flow runs: 1 ringtone, 2 notification, 3 alarm, -1 when
     * nothing is pending. It is also the request code given to requestPermissions, so
     * onRequestPermissionsResult can tell the sound type from the code alone.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting on the permission flow. Every exit path resets it to -1
     * together with permissionRequestCode, and onActivityResult continues only when both are set.
     */
    private int pendingTrackIndex = -1;
    /**
     * Tint for the control icons, title and time text. applyThemeColor overwrites it with the
     * toolbar theme color or the swatch text color; secondaryTint is derived from it.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * True from onServiceConnected until unbinding. bindRequested stops onStart from binding again
     * while a bind is still pending, and onStop resets both together.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set from the binder's serviceRef in onServiceConnected and nulled in onDestroy; it is null
     * before the first connection.
     */
    private AudioService audioService;
    /**
     * True while the track-info dialog (id 2) should be shown. It is saved across recreation, read
     * by onPrepareDialog, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioHolder pendingCacheInfo;
    /**
     * Uri compared by isNewHtml. A live stream whose uri equals it opens the info dialog with
     * empty info instead of starting a stream-info fetch. It is saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Gate the ringtone, notification, alarm and share entries of the track context menu, and
     * their handlers in onContextItemSelected. As initialized, only share is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share action to the toolbar, false removes it
     * from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Set when a refresh spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is found. It is saved with the instance state and cleared by
     * hideRefreshSpinner.
     */
    private boolean startProgressWhenReady;

    /**
     * Playlist shown by the adapter. When the service already holds the same playlist,
     * onServiceConnected and setCurrentPlaylistState make both sides work on one instance or copy
     * the current index across.
     */
    private Playlist playlist;

    /**
     * Item whose info the progress dialog (id 3) fetches. It is set before showDialog(3), read by
     * onPrepareDialog, and cleared when a result arrives or the fetch is cancelled. A non-null
     * value is saved so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task. It is cancelled by the progress dialog's cancel handler and in onDestroy.
     */
    TrackInfoTask pendingTask;

    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Each receiver is non-null only while registered with broadcastManager, from onStart to
     * onStop; the null checks in onStart keep it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the track resources are expanded by the playlist manager service rather than built
     * in place. It decides loading in onCreate, re-syncing in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. The first point where both a
     * playlist and a bound service exist may play track 0, and then the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause.
     */
    private boolean retainingInstance;
    /**
     * Keeps the refresh item in the options menu; it is set only when the playlist is expandable.
     */
    private boolean needRefreshAction;

    // Player UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up lazily by resetProgress and nulled in onStop. progressUpdater and the position
     * broadcast check it before each use.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText. It is the view that blinks while paused and one of the views
     * progressUpdater posts itself on.
     */
    private TextView timeText;
    /**
     * Inflated content of the track-info dialog. It is kept so that onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's ScrollView. It is saved on recreation, restored after
     * the description is set, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog, filled by showTrackInfo and saved with the instance state so the
     * dialog can be rebuilt after recreation. A null or empty value hides that section's heading,
     * line and text; a missing title shows a placeholder instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set lazily by setTitleText. onStop and playTrack null it so that updateNowPlayingUi reads
     * the title from the service again.
     */
    private TextView titleText;
    /**
     * One toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null before the menu is created or when the menu has no refresh
     * action, and the spinner methods check for that.
     */
    private MenuItem refreshItem;

    /**
     * Last primary color from the toolbar swatch, applied as the background of the controls bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTitleText. It is kept even when the view is missing, saved across
     * recreation, and compared with no_track when the service stops.
     */
    private String statusText;

    /**
     * Display rotation captured in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start. -1
     * means none, and it is cleared after the first attempt whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Blink phase: when true the next tick shows timeText, when false it hides it, and each tick
     * flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Built with the thread of the activity, so runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder)
        {
            // serviceRef.get() supplies the service instance. The code below still checks
            // audioService for null before using it.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // AudioServiceReceiver drops every broadcast while audioService is null, so the
            // controls catch up here with whatever the service is doing.
            updateNowPlayingUi();
            // A service paused on this playlist starts the blinking time text, as a Paused
            // broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Syncs the two playlists. If the service holds the same playlist, this screen adopts
            // the service's instance; if the service has none or an empty one, it is given this
            // playlist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Taking the service's instance means the adapter shows the service's
                        // current index and playback state directly.
                        playlist = servicePlaylist;

                        // Player type 3 is set at every point where this screen hands its playlist
                        // to the service or sends it a command.
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had no usable playlist, so this screen's playlist becomes the
                    // service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                }

                // An explicit "AutoPlayTrack" index from the launch intent wins over the generic
                // auto-play of track 0. The early return skips the autoPlayPending branch below,
                // so only one track is ever started per bind. As in refreshTrackList, a playing
                // service, or one paused on this same playlist, is not interrupted.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !isCurrentPlaylistPlaying();
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }

                    // Both flags are cleared even when the service was busy, so a later rebind or
                    // refreshTrackList does not try again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    // Cleared whether or not track 0 started, so the next bind after onStart does
                    // not restart playback.
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; audioService keeps its old reference until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    /** Defines callbacks for cache service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Names the cache file first, then asks the service to load and delete this screen's
            // own cache file. This runs on every bind, since onStop unbinds.
            cacheService.switchToFile("audio_cache.dat");

            cacheService.requestLoadAndDelete("Radio123605_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // pendingCacheInfo belongs to the lost connection, so it is dropped with it.
            pendingCacheInfo = null;
        }
    };

    // Toggles the time text on and off while blinking
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Before setTimeText has found the view, a tick does nothing and the phase is not
            // flipped; stopBlinking later forces the view visible.
            if (timeText != null)
            {
                if (titleBlinkOn)
                {
                    timeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeText.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The loop runs only while a service reference exists. It reposts itself only while
            // isPlaying is true, so a pause or stop ends it after one final update.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // getPosition returns -1 for no position. The bar still receives that value,
                    // while the text shows 0:00 instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Reposting on the seek bar puts the next tick on that view's queue.
                        // onStop removes the callback from both views because either may hold it.
                        seekBar.postDelayed(Radio123605.this.progressUpdater, 1000L);
                    }
                    // Returning here keeps the time-text-only path below from running for layouts
                    // that do have a seek bar.
                    return;
                }
                // No seek bar in the layout, so only the time text is updated and the loop reposts
                // on timeText.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeText.postDelayed(Radio123605.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then any non-empty artist, album and year in
     * parentheses, with the uri appended for remote items. An untitled item uses its uri alone.
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", and adding
     * album "B" gives "Song (A, B, 1999)". The text is always passed through the listening_to
     * format, including for a null item, which formats empty text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one detail exists; a title without
                // details is used as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        // No artist and no album: the year alone goes inside the parentheses,
                        // without a leading comma, as in "Song (1999)".
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        // No artist but an album: the album opens the list, as in "Song (B,
                        // 1999)".
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the uri follows after one space: title "Live" and uri u give
                // "Live u". Local items show the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // Untitled items fall back to the uri; if the uri is empty too, the text stays
                // empty.
                String location = item.uri;
                if (location != null && location.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, reached once system settings can be written. It records the
     * sound code (1, 2 or 3) and the track, then asks for storage write permission, after an
     * explanation dialog when Android suggests one. If permission is already granted, it sets the
     * sound at once. While a request is in flight the code and index stay stored for
     * onRequestPermissionsResult.
     */
    private void requestSoundPermissionAndSet(final int permissionRequestCode, final int index)
    {
        this.permissionRequestCode = permissionRequestCode;
        pendingTrackIndex = index;

        // A result other than PackageManager.PERMISSION_GRANTED means storage write permission is
        // still missing.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // In the explanation dialog, OK re-issues the request with the stored code.
                // Cancel, any other button, or dismissing the dialog abandons the flow.
                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Reset state and return
                                Radio123605.this.permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Retry the request
                                ActivityCompat.requestPermissions(Radio123605.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        Radio123605.this.permissionRequestCode);
                                return;
                            default:
                                // Reset state and return
                                Radio123605.this.permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Reset state and return
                        Radio123605.this.permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Returning leaves the code and index set; the dialog's OK path needs them for its
                // request.
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                    permissionRequestCode);
            // The code and index stay set until onRequestPermissionsResult uses and clears them.
            return;
        }

        // Already got permission to save, so set the sound
        switch (permissionRequestCode)
        {
            // The codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code sets
            // nothing, and the state is cleared anyway.
            case 1:
                requestSetRingtoneIntent(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                requestSetRingtoneIntent(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                requestSetRingtoneIntent(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Reset state and return
        this.permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back-press or
     * outside-touch cancellation goes to cancelListener instead, so callers must reset their state
     * in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                               DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may
     * be different objects. It then persists the mode under PLAYLIST_MODE in the shared
     * AudioActivity preferences. commit writes synchronously on the calling thread.
     */
    private void setShuffle(Playlist.ShuffleMode sm, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = sm;
        }
        Playlist currentPlaylist;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        else
        {
            currentPlaylist = null;
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = sm;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", sm.name());
                e.commit();
            }
        }

        // Menu selections pass null and stay silent; the shuffle indicator passes a message, which
        // is toasted.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }

    }

    /**
     * Same pattern as setShuffle, but the service is told through setRepeatMode and the mode is
     * stored under REPEAT_MODE.
     */
    private void setRepeat(Playlist.RepeatMode rm, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(rm);
        }
        if (playlist != null)
        {
            playlist.repeatMode = rm;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", rm.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }

    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist the mode reads as OFF, so the repeat indicator's first tap selects
        // ONE_TRACK.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Mirrors AudioService broadcasts into the player controls and the list rows. It is registered
     * for state, text, position, track and error actions from onStart to onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored while unbound or while the service holds a different
            // playlist, so this screen does not show playback of another playlist.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or names no PlaybackState, so the
                // service must always send a valid name.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the pause button and a zero position before any audio plays,
                    // and ends any blinking left from a pause.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, unless it already shows the no_track text,
                        // which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused keeps the last position on screen and blinks it; Playing and
                        // Preparing stop the blink.
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows, so that row views reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches show the same formatted time; only the seek bar update depends on
                // the layout having one.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped, unless the title currently reads no_track, in which case the new text
                // is shown.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTitleText(text);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's background results. A loaded or expanded playlist replaces
     * this screen's playlist, a failed load starts an expansion from the track resources, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist, before the swap: the service adopts the new
                // playlist only if it had none or was already on the same one.
                boolean autoPlay = audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSameAs(playlist));

                // Repeat and shuffle are read from the old playlist before it is replaced, so the
                // user's modes carry over to the loaded copy.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio123605.this.getPlayOrderMode();
                // The loaded playlist comes through the manager's static current playlist, not
                // through the broadcast intent.
                Playlist playlist = Radio123605_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio123605.this.playlist = playlist;
                    Radio123605.this.playlist.repeatMode = repeatMode;
                    Radio123605.this.playlist.shuffleMode = shuffleMode;

                    // Copies the service's current track and playback state into the new playlist
                    // when both refer to the same playlist.
                    setCurrentPlaylistState(Radio123605.this.playlist);

                    refreshTrackList(); //Need to do this even if not auto-playing

                    requestPlaylistSaveIntent();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(Radio123605.this.playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the controls after the swap, because isCurrentPlaylistPlaying now
                    // compares against the new playlist.
                    updateNowPlayingUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }

            }
            else if ("com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The load produced no playlist, so one is expanded from the track resources; its
                // result arrives as PLAYLIST_EXPANDED or ERROR.
                requestPlaylistExpand();

            }
            else if ("com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for a loaded playlist, without a separate save request, because the
                // expand request already asked the manager to save after expanding.
                boolean autoPlay = audioService != null &&
                                   (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio123605.this.getPlayOrderMode();
                Playlist playlist = Radio123605_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio123605.this.playlist = playlist;
                    Radio123605.this.playlist.repeatMode = repeatMode;
                    Radio123605.this.playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistState(Radio123605.this.playlist);

                    refreshTrackList(); //Need to do this even if not auto-playing

                    if (autoPlay)
                    {
                        audioService.setPlaylist(Radio123605.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                hideRefreshSpinner();

            }
            else if ("com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status stops the spinner; other statuses leave it
                // unchanged. valueOf throws on a status name that is not a PlaylistStatus.
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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
     * Checks each precondition before starting SetRingtoneService: external storage mounted, a
     * playlist present, a valid index with an item, the item not a live stream, and, for the
     * ringtone type only, a device with telephony. The first failed check shows a long toast
     * instead of starting the service.
     */
    private void requestSetRingtoneIntent(int trackIndex, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();

                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();

                    }
                    else
                    {
                        // The item, its playlist folder and the sound type travel as extras; the
                        // service does the actual assignment and reports back by broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();

                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();

            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Passes the playlist to the manager through its static current playlist, then asks it to
     * write Radio123605_playlist.json.
     */
    private void requestPlaylistSaveIntent()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.action.SAVE",
                null, this, Radio123605_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123605_playlist.json");

        // Must happen before startService, since the intent itself carries only the file name.
        Radio123605_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to read Radio123605_playlist.json, passing maxAgeMilliseconds as the age
     * limit. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.action.LOAD",
                null, this, Radio123605_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123605_playlist.json");

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from this screen's name, source, modes and id. It
     * then sends the four track resource arrays to be expanded into it, with a save afterwards,
     * and shows the spinner until PLAYLIST_EXPANDED or an expansion error comes back.
     */
    private void requestPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio123605_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio123605/radio_playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Carries the current shuffle mode into the seed playlist; repeat starts as OFF, and the
        // receiver later overwrites both from the old playlist.
        expander.shuffleMode = this.getPlayOrderMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, the same id used when onCreate builds the playlist
        // directly from resources.
        expander.id = this.getClass().getName();

        Radio123605_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio123605_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio123605_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio123605_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio123605_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123605_playlist.json");

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    // Keeps the playlist's current track and playback state in step with the one the service has
    private void setCurrentPlaylistState(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Runs when the service holds a playlist that does not match this one. If it is
                // not the same playlist, nothing is touched. If it is, the service's current item
                // is located in this playlist, by item and then by uri, so the highlighted row
                // follows what the service plays.
                if (!servicePlaylist.matches(this.playlist))
                {
                    if (!servicePlaylist.isSameAs(playlist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index is the
                    // item the service reports as current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = playlist.indexOf(item);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves this playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including when
                // the playlists already matched.
                playlist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or the same one, so the service then holds
            // this instance.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Preferences file under the AudioActivity name; setShuffle and setRepeat store
        // PLAYLIST_MODE and REPEAT_MODE here.
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);

    }

    private void setTitleText(String text)
    {
        // The text is recorded even when no title view exists yet, so onSaveInstanceState and the
        // Stopped handling still see it.
        statusText = text;

        if (titleText == null)
        {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null)
        {
            titleText.setText(text);
        }
    }

    private void setTimeText(String text)
    {
        if (timeText == null)
        {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null)
        {
            timeText.setText(text);
        }
    }

    private void stopBlinking()
    {
        // After stopping, timeText is forced visible, because the blink may have ended in its
        // hidden phase.
        if (blinker != null && timeText != null)
        {
            blinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void resetProgress()
    {
        // Resets both the bar and the text to zero; the bar is skipped when the layout has none.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean cacheFileExists(String fileName)
    {
        // False without a bound cache service or without a file name. Otherwise it checks whether
        // the path the service resolves for the name exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio123605_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service's playlist is the same playlist as this one, whatever its
        // playback state; false while unbound or before a playlist exists.
        return (audioService != null && (playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio123605_activity_title);

        // The controls stub is filled with radio_controls. If inflating returns nothing, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the ids from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub inflates, since their ids live in the inflated
        // layout.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler must exist in audio_main: it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;
        // Restores the dialog, track-info and refresh state. A saved pending item alone means the
        // progress dialog was up, so it also counts as track info pending.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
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
            // A restored title is pushed to the view at once, before any service broadcast
            // arrives.
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // The intent's auto-play index is honoured only on a fresh start, so recreation does
            // not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // After recreation, or when launched from a notification, the default auto-play of track 0
        // is skipped.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is idle, this screen starts loading or builds the playlist now. Otherwise
        // it waits for the manager's broadcast and only shows the spinner.
        if (!Radio123605_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio123605_track_types,
                    R.array.Radio123605_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The playlist cache may be up to 24 hours old. When a track-info
                // dialog was open or pending before recreation, age 0 is passed instead, so any
                // cached copy is treated as stale.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once. audioService is still null here, so any auto-play waits for
                // onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio123605/radio_playlist_1";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Radio123605_track_files,
                        R.array.Radio123605_track_titles, R.array.Radio123605_track_descriptions,
                        R.array.Radio123605_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlayOrderMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();

                refreshTrackList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // After recreation the restored flags are kept; on a fresh start while the manager
                // is busy they are computed again.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio123605_track_types,
                        R.array.Radio123605_track_files);
            }
            if (Radio123605_PlaylistManager.isLoadingOrExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation; -1 stays when no display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the tint from the toolbar theme until a swatch color
        // arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * onStart is the point where the activity becomes visible to the user.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Refreshes playerType on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // If the service is not already started, binding will do it
        Intent intent;
        // bindRequested keeps a second bind from being issued while the first is pending;
        // playTrack also sets it when it binds.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected; its connection callback then
        // selects the cache file.
        if (!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through the local broadcast manager, so only broadcasts sent within this
        // app's process arrive.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Catches up when the service is already bound; while it is not, onServiceConnected does
        // this work.
        updateNowPlayingUi();
    }

    /**
     * onRestart is called only when the activity has been stopped and
     * is restarting again.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An expandable playlist is re-synced after the screen was stopped, depending on the
        // manager's last recorded status.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Radio123605_PlaylistManager.readStatus(this);
            // An EXPANDED status triggers a fresh expansion; a SAVED status reloads the file,
            // accepting a copy up to a day old. Any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark afterwards.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position and playback snapshot are written on every pause, not only when
        // leaving the screen.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * onStop is called when the activity is no longer visible to the user.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saves an expandable playlist on stop, unless the manager is already saving or expanding
        // one.
        if (playlistExpandable && !Radio123605_PlaylistManager.isSavingOrExpanding(this))
        {
            requestPlaylistSaveIntent();

        }

        if (cacheSyncTask != null)
        {
            // Interrupts the cache pass, which checks isCancelled between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset with serviceBound so that the next onStart binds again.
        if (serviceBound)
        {
            // Unbind from the service
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The updater is removed from both views, since progressUpdater posts on whichever one the
        // layout has.
        if (timeText != null)
        {
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The title and seek-bar references are dropped so they are looked up again after a
        // restart.
        titleText = null;
        seekBar = null;

        // Clears the spinner and any deferred start, since the manager's broadcasts will not reach
        // the unregistered receiver.
        hideRefreshSpinner();

    }

    @Override
    public void onDestroy()
    {
        // The info task is cancelled and the fetch state and service reference are dropped before
        // the superclass runs its own teardown.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Removes the spinner view from the refresh item, if it exists, and cancels any spinner
     * deferred until the menu is ready.
     */
    private void hideRefreshSpinner()
    {

        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Puts the progress action view on the refresh item. If the menu is not built yet, it sets
     * startProgressWhenReady so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshSpinner()
    {
        boolean actionReadyHandled = true;

        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.refresh_action_view);

        }
        else
        {
            actionReadyHandled = false;
        }

        startProgressWhenReady = !actionReadyHandled;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * own preferences. With a playlist, it also stores its playback state name and current index.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            // getPreferences is private to this activity, unlike the shared file returned by
            // getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }

        }

    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while that info
     * is fetched. onPrepareDialog fills both each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialogResult;
        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState both
                // reach into it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialogResult = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            /** Called when the dialog is cancelled. */
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialogResult = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch. removeDialog discards the
                // managed dialog, so the next showDialog(3) creates and prepares a fresh one.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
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
            default:
                dialogResult = super.onCreateDialog(id);
                break;
        }
        return dialogResult;
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields, hiding the heading, line and
     * text of any empty section. For dialog 3 it starts the background fetch for pendingItem:
     * stream info for live streams, asset info for bundled assets, remote info for everything
     * else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Nothing is filled unless showingTrackInfo is set, so callers must set it before
            // showDialog(2).
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title;
                    // A missing title shows the track_has_no_title placeholder instead of hiding
                    // the section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        title = trackInfoTitle;
                    }
                    else
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year and the stats section follow the same rule: visible with
                // text when non-empty, otherwise all three views are set to GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }

                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }

                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }

                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }

                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when a description exists. It
                        // is posted so it runs after layout has measured the new text.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }

                }

            }

        }
        else if (id == 3)
        {
            // Preparation runs each time dialog 3 is shown, so each showing starts a new fetch for
            // the current pendingItem.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose uri equals lastBadHtml skips the fetch and opens the
                    // info dialog with TrackInfo2.empty().
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onResult(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(item, trackInfo);

                            }
                        };

                        // The stream uri is the task's only input; its result comes back through
                        // the listener to showTrackInfo.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });

                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());

                    }

                }
                else
                {
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onResult(TrackInfo2 trackInfo)
                        {
                            showTrackInfo(item, trackInfo);

                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try
                        {
                            String location = item.uri;
                            String path;
                            // The asset path is the playlist folder plus the uri, or the uri alone
                            // when there is no folder: folder radio and uri a.mp3 give
                            // radio/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder == null || "".equals(folder))
                            {
                                path = location;
                            }
                            else
                            {
                                path = folder + "/" + location;
                            }
                            // openFd throws IOException when no asset exists at that path.
                            AssetFileDescriptor fd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[] { fd });

                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // On failure the fetch state is cleared. On the next turn of the UI
                            // thread the progress dialog is removed and the item's uri is toasted.
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        showToast(item.uri);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });

                    }
                }

            }
            else
            {
                // There is no item to fetch, so the progress dialog is closed and an error toast
                // is shown, both posted to the UI thread.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Radio123605.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();

                        }
                    });
                }
            }

        }

    }

    private boolean isNewHtml(String url)
    {
        // True for any non-null uri other than lastBadHtml; null is never treated as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Result handler for all three info tasks. The fetch fields are cleared immediately, while the
     * dialog work is posted to the handler so it runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // The shared empty instance means no data: the title is the item title alone
                    // and the stats section is empty, so it gets hidden.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            // A song title from the info is appended after a blank line, using the
                            // platform line separator.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // The stats lines are online or offline by status, current and unique
                        // listeners, peak, maximum, and bitrate, one per line.
                        sb.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                                        trackInfo.currentListeners,
                                                        trackInfo.uniqueListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Only the title, stats and description sections can show here; artist, album
                    // and year are emptied and therefore hidden.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the view only when it is set.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);

                }
            });

        }

    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(
                        Radio123605.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Pins or removes the share action. Refresh stays only when needRefreshAction is set, and
        // a spinner deferred by showRefreshSpinner is started now that refreshItem exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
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
        {
            menu.removeItem(R.id.share);

        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshSpinner();
            }

        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list;
                // refreshTrackList restores it afterwards.
                saveListState();

                requestPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio123605");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat choices need a playlist; without one they are not handled and go to
                // the superclass.
                if (playlist != null)
                {
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeat(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // Build the content string to be shared and invoke the 'share' intent.
                String shareText = "";
                // Share text prefers the service's now-playing text, then the playlist's current
                // item, then the app name. With now-playing text "Song" and a remote current item
                // with uri u, it is listening_to applied to "Song", a space, then u.
                if (audioService != null && audioService.hasTrack())
                {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
            }
            break;

            // The shuffle choices are not marked handled, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is always reported as handled, even when no service is bound.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /** Creates the context menu items */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Group ids encode the action and item ids the row position, which onContextItemSelected
        // reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 12 download, 19 delete
        // from cache.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device that reports a phone type.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // A downloadable item that is not a live stream gets delete when the cache already
            // holds it, otherwise download. With no cache service bound, download is offered.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
                if (cacheService != null && cacheService.isCached(item.uri))
                {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                }
                else
                {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }

        }

    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no
        // phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu, and the group id chooses
        // the action.
        final int index = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        boolean logPlay = false;
        switch (item.getGroupId())
        {
            // Each sound type goes through the write-settings step first when it is still needed,
            // then the storage permission step, and only then SetRingtoneService.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermissionAndSet(1, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(1, index);

                    }
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermissionAndSet(2, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(2, index);

                    }
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermissionAndSet(3, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(3, index);

                    }
                }
                break;
            case 4:
                if (shareAllowed)
                {
                    intent = null;
                    if (playlist != null)
                    {

                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Row sharing uses the same format as the share menu action, with the
                            // app name as fallback when the text is empty.
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }

                }
                break;

            case 6:
                // pendingItem must be set before showDialog(3), because onPrepareDialog reads it
                // to start the fetch.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download and play when done
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Separate codes from RequestCodes.next() are used for the play
                        // PendingIntent and for the nested load PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio123605_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }
                        // A load intent for the saved playlist file travels inside the play intent
                        // as a PendingIntent extra, with the manager's action prefix beside it.
                        Intent loadIntent = Radio123605_PlaylistManager.createLoadIntent(this, "Radio123605_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                                // play PendingIntent.
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(intent);
                            }
                            logPlay = true;
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                    }

                }
                break;

            case 12:
                // Queue (for offline playback)
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            // Queues the item without auto-play, directly or through a DOWNLOAD
                            // intent with AUTOPLAY false.
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);

                            startService(intent);
                        }

                    }

                }
                break;

            case 13:
                // Cancel Download
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                logPlay = true;
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                break;

            case 18:
                // Reset
                if (audioService != null && playlist != null)
                {
                    boolean refreshUi = false;

                    // For the playing row, playback is stopped and its stored cache progress is
                    // set to 0. For any other row only the cache progress is reset, which needs a
                    // bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        audioService.stopPlayback(); //Track position is reset here
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }

                        refreshUi = true;

                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(index), 0);

                        refreshUi = true;

                    }

                    if (refreshUi)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFromCache(audioItem.uri);

                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                    }

                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only the download-and-play and play groups log the Play event; every handled group
        // returns true.
        if (logPlay)
        {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio123605");
        }

        return true;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 no runtime grant is needed to write system settings.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;

    }

    /**
     * First step of setting a sound when system settings are not writable. It asks the user to
     * open the system write-settings screen for this package; the answer returns to
     * onActivityResult under request code 50, which continues with requestSoundPermissionAndSet.
     * Declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsAndSet(final int permissionRequestCode, final int index)
    {
        this.permissionRequestCode = permissionRequestCode;
        pendingTrackIndex = index;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Reset state and return
                        Radio123605.this.permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the write-settings page for this app's package.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));

                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        // Reset state and return
                        Radio123605.this.permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }

            }
        }, new DialogInterface.OnCancelListener()
        {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // Reset state and return
                Radio123605.this.permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not consulted; canWriteSettings is checked directly after the
        // settings screen returns.
        if (requestCode == 50)
        {
            // Check to see if we got permission to write settings
            if (canWriteSettings())
            {
                // Continues only when the flow's code and index are still stored.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestSoundPermissionAndSet(permissionRequestCode, pendingTrackIndex);
                }

            }
            else
            {
                // Reset state and return
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types chosen in requestSoundPermissionAndSet; a
        // denial only clears the pending state.
        switch (requestCode)
        {
            case 1:
                // An empty result array means the request was interrupted and counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    requestSetRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    requestSetRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    requestSetRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared for every request code, including codes passed to the
        // superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private static String getEventName()
    {
        // Returns radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getPlayOrderMode()
    {
        // The mode comes from this playlist, else from the service, else SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition()
    {
        // Scrolls to the row saved by saveListState, or to the top when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Attaches or updates the adapter and restores the scroll position. Once both a playlist and a
     * bound service exist, it carries out a pending auto-play at most once.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio123605));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // Same rule as in onServiceConnected: the requested track, or track 0, starts only if
            // the service is stopped, or paused on a different playlist.
            if (autoPlayTrack >= 0)
            {
                boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play nothing more happens, and the flag stays false.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }

    }

    /**
     * Moves the local current index, then asks the service to play that position with this
     * playlist. No request is sent when the adapter yields no item or no service reference exists.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            // The position goes as the track index extra; the service already holds this playlist
            // from the line above.
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);

            startService(intent);

            // Clear so the title gets set again from the service
            titleText = null;

            // Bind to the service if necessary
            if (!serviceBound)
            {
                bindRequested = true;
                // Binds with the play intent; the controls update in onServiceConnected once the
                // binding completes.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();

        }

    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio123605");

    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // -1 means no swatch color: the controls keep their background, and applyThemeColor
        // derives the tint from the theme.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);

            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Picks the primary tint from the given text color or, for -1, from the toolbar theme. It
     * derives the secondary tint from it and tints the play, pause and stop icons and the title
     * and time text.
     */
    private void applyThemeColor(int textColor)
    {
        if (textColor == -1)
        {
            // Use a color that contrasts with the theme's toolbar color
            int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // Without a toolbar theme, primaryTint keeps its previous value.
            if (style != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, style));
                primaryTint = textColor;

            }

        }
        else
        {
            primaryTint = textColor;

        }
        // The secondary tint defaults to the primary tint and is replaced only when a toolbar
        // theme exists.
        secondaryTint = primaryTint;
        int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (style != 0)
        {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, style), primaryTint);

        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(primaryTint);

        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(primaryTint);

        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

    }

    /** Handles the player control buttons */
    @Override
    public void onClick(View v)
    {
        Intent intent;
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;

                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Without a playlist, index 0 is sent.
                        int position = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio123605");

                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // Previous and next go to the service only when it holds this playlist;
                    // otherwise they move the local current index and redraw the list.
                    if (isCurrentPlaylistPlaying())
                    {
                        intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying())
                    {
                        intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                    if (getPlayOrderMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                    // mode.
                    switch (getRepeatMode())
                    {
                        case OFF:
                            setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);

    }

    private void updateNowPlayingUi()
    {
        // Does nothing unless the service is bound and holds this playlist.
        if (audioService != null && isCurrentPlaylistPlaying())
        {
            // The service is playing this playlist, so the player UI can be updated
            if (audioService.hasTrack())
            {
                // The title is read from the service only while the view reference is unset, as it
                // is at first and after onStop or playTrack clear it.
                if (titleText == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeText != null)
                {
                    // Removing before posting keeps a single update loop running.
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000L);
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
     * Pause shows only when playing and the service holds this playlist; otherwise play shows.
     * Views are looked up lazily.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause = false;
        if (playing && isCurrentPlaylistPlaying())
        {
            showPause = true;

        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Saves what onCreate reads back: the info dialog texts and flags, the pending fetch item, the
     * status text and the refresh flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's view only while the dialog is showing.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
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

    /**
     * Background pass that reconciles cache records with files and with the service. Offline flags
     * are dropped for missing files, finished downloads gain or lose the flag, queued items
     * download while online, and play states follow the service's current item. A true result
     * makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio123605 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            Playlist playlist = activity.playlist;
            boolean refreshUi = false;

            if (playlist != null && activity.cacheService != null)
            {
                // The connectionAllowed flag is true only when external storage is mounted;
                // offline files are checked only then.
                boolean connectionAllowed = isStorageMounted();
                boolean downloadEnabled = NetworkState.isOnline();

                if (activity.audioService != null)
                {
                    boolean isSameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used so that
                    // no row counts as current.
                    AudioItem currentItem = isSameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled between items, so onStop can cut the pass short.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String location = audioItem.uri;

                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.isCached(location))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(location);

                                // Items kept offline lose that flag when storage is not mounted
                                // or their file is gone.
                                if (cacheItem.cached)
                                {
                                    if (!(connectionAllowed && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(location, false);
                                        refreshUi = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is flagged offline when its file exists,
                                    // otherwise it is reset to NONE; the list is redrawn either
                                    // way.
                                    if (connectionAllowed && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(location, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    refreshUi = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items are downloaded only while online, and only if still
                                // downloadable and not live.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSameAsService || !isCurrentItem))
                                {
                                    // Rows left in PLAYING or STREAMING that the service is not
                                    // currently on are set to STOPPED.
                                    activity.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                    refreshUi = true;
                                }

                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service changes nothing.
                            if (isSameAsService && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshUi = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);

                                    refreshUi = true;
                                }
                            }

                        }

                    }
                }
                else
                {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String path = audioItem.uri;

                            if (activity.cacheService.isCached(path))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                                if (cacheItem.cached)
                                {
                                    if (!(connectionAllowed && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(path, false);

                                        refreshUi = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (connectionAllowed && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(path, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    refreshUi = true;
                                }
                            }
                        }

                    }

                }
            }

            return refreshUi;

        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Redraws only when the pass changed something and was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled()
        {
        }

    }

    private static boolean isStorageMounted()
    {
        // True only for MEDIA_MOUNTED; a read-only mount reports a different state and counts as
        // not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
