/*
 * Shows a list of radio tracks from a playlist, plays them through a bound audio service and keeps
 * the transport controls, title and elapsed time in step with that service. The playlist is built
 * directly from resource arrays or, when those arrays need expanding, by a background playlist
 * manager that loads a saved JSON copy or expands the resources and answers with local broadcasts.
 * Services are bound and receivers registered in onStart and released in onStop. Playback commands
 * go out as started service intents, and state, position and title changes come back as broadcasts
 * to AudioServiceReceiver. A per-row context menu, keyed by group id, leads to track info,
 * ringtone setting, sharing and offline cache actions.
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

/**
 * The activity acts as its own listener: PlaylistAdapter reports row taps to onItemClick and row
 * long presses to onCreateItemContextMenu, and the play, pause and stop buttons send their clicks
 * to onClick.
 */
public class Radio124561 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog: 2 is the
     * finished track info dialog, 3 the progress dialog shown while the info is fetched.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_TRACKINFO_PROGRESS = 3;

    private static boolean firstRun = true;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the last swatch colour from onToolbarSwatchReady; it is only overwritten when a real
     * swatch (not -1) arrives.
     */
    private int toolbarSwatchColor;
    /**
     * True between onServiceConnected and onStop's unbind; playTrack uses it to decide between
     * refreshing the UI and binding again.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind request is sent and cleared in onStop, so onStart does not issue a second
     * bindService while the first is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in audioConnection and cleared in onDestroy; it can be null before the
     * first connection, so most methods test it before use.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while its receiver is registered: onStart creates and
     * registers it, onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Local broadcast manager, so the receivers below hear only broadcasts sent inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Tracks the cache service binding; onStart binds only when it is false and onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;
    /**
     * Cache service reference set on connection; code that finds it null falls back to sending
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created in onCreate; the adapter is attached later by refreshPlaylistView, so playTrack
     * finds no items until then.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs or when the
     * refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu applies it, and
     * it is saved across rotation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the resource playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    private boolean shareActionEnabled = true;
    /**
     * Whether the resource track list has to be expanded by the playlist manager; it controls the
     * refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Request to start the first track once both the playlist and the service are ready; set only
     * on a fresh start that did not come from a notification.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it takes
     * priority over autoPlayPending and is cleared once acted on.
     */
    private int autoPlayTrack = -1;

    private boolean retainingInstance; // True while the instance is retained across a configuration change

    /**
     * Cancelled and cleared in onStop so its background loop stops between items.
     */
    private CacheSyncTask metadataTask;
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is up; saved across rotation so onCreate can skip the
     * cached playlist and the dialog can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info the progress dialog is fetching; non-null means a fetch is pending, and it
     * is saved as a parcelable so the fetch restarts after rotation.
     */
    AudioItem gettingTrackItem;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader lastTask;

    /**
     * Feature switches for the row context menu; both onCreateItemContextMenu and
     * onContextItemSelected check them, so an entry stays inactive unless its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Remember the menu action (1 ringtone, 2 notification, 3 alarm) and the row across the
     * asynchronous permission and settings steps; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value only holds until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast;

    /**
     * Initial colour kept until applyToolbarColor finds a swatch or a themed primary colour to use
     * instead.
     */
    private int toolbarColor = -536870913;

    /**
     * Recomputed in applyToolbarColor from the toolbar theme; it starts as toolbarColor when no
     * theme is set.
     */
    private int toolbarSecondaryColor = -536870913;

    /**
     * This screen's queue; after onServiceConnected or syncQueue it may be the same instance the
     * audio service holds, so changes to its index or modes are seen by both.
     */
    private Playlist playlist;

    /**
     * Runs when the audio service binds: stores the service, refreshes the controls, then makes
     * sure the service and this screen share a queue before carrying out any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; any other binder type makes this cast
            // throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist exchange below, so it only changes the UI if the service
            // already holds this screen's queue.
            updatePlaybackUi();

            if (audioService != null) {
                // Returning to a paused track restarts the blinking elapsed time, matching what
                // the Paused broadcast does.
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }

            // Either the empty service receives this playlist, or, when the service already has
            // the same list, this screen switches to the service's instance; a different list in
            // the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) { // No current playlist in the audio service
                    audioService.setPlaylist(playlist); // Send the playlist to the audio service
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Note that if the playlist is empty, the station list Recycler view is empty.
                } else {
                    // Use the audio service's queue if it holds the same playlist.
                    boolean sameQueue = playlist.isSameAs(serviceList);
                    // Switching to the service's instance means both sides share one current index
                    // and playback state, and the adapter is pointed at it so the rows show the
                    // service's position.
                    if (sameQueue) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Autoplay starts only when it will not cut into the user's listening. Example:
                // service paused on another screen's queue gives true, paused on this queue gives
                // false, playing anything gives false.
                boolean serviceIdle = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying()); // Paused on a different queue
                // Both autoplay requests are cleared whether or not playback started, so a later
                // reconnect or refresh does not start a track the user did not ask for.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrack(0); // Play starting on first track
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection; its reference is used by the context menu actions and
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then this screen's own cache file is
            // requested for load and delete; both file names are fixed strings.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio124561_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping lastTask on disconnect keeps it from pointing at work tied to a lost
            // connection.
            lastTask = null;
        }
    };

    /**
     * Ticks the elapsed time once a second: it reads the service position, shows it on the seek
     * bar if there is one and on the time label, and reposts itself only while the service is
     * playing, so ticking stops on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the label then shows "0:00"
                    // instead of a formatted time.
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTime(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTime("0:00");
                    }
                    // Reposted on the seek bar or on the time label, whichever this branch uses;
                    // onStop removes pending callbacks from both views so neither keeps running
                    // after the screen stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setCurrentTime(TimeFormatter.format(ms));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Blinks the elapsed time while paused; the receivers start it on Paused and stop it on
     * Stopped, Preparing and Playing, forcing the label visible again.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the label. titleToggle starts false, so the first tick hides it,
                // the second shows it and so on.
                currentTimeView.setVisibility(titleToggle ? View.VISIBLE : View.INVISIBLE);
                titleToggle = !titleToggle;
            }
        }
    });

    private boolean titleToggle = false;

    /**
     * Created on the thread that builds the activity, so its posts run on that thread's looper;
     * showTrackInfo relies on this to reach the UI thread from task callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * URI compared by isNewHtml before a live stream's info is fetched; volatile because it is
     * read from more than one thread, and saved across rotation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet resolved; onCreate fetches it from AppInfo and the share actions pass it on
     * when building the app name.
     */
    int themeColor = -1;

    /**
     * Builds the share text for one item: the item's title leads, any of album, artist and year
     * follow in parentheses, a remote item adds its URI, and the result goes into the listening_to
     * format string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String title = "";
        if (item != null) {
            // item.title is the leading text here and item.artist is appended later as the second
            // bracket value; with no leading text the method falls back to the URI alone.
            String artist = item.title;
            if (artist != null && artist.length() > 0) {
                // Include some metadata
                String album = item.album;
                String song = item.artist;
                String year = item.year;

                boolean haveAlb = album != null && album.length() > 0;
                boolean haveTit = song != null && song.length() > 0;
                boolean haveYea = year != null && year.length() > 0;

                // Values are joined with ", " in the order album, artist, year, skipping empty
                // ones. Example: title "Morning Show", album "Live", artist empty, year "Y" gives
                // "Morning Show (Live, Y)"; only artist "Set 2" gives "Morning Show (Set 2)".
                if (haveAlb || haveTit || haveYea) {
                    title = artist + " (";
                    if (haveAlb) {
                        title += album;
                        if (haveTit) {
                            title += ", " + song;
                            if (haveYea) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYea) {
                                title += ", " + year;
                            }
                        }
                    } else {
                        if (haveTit) {
                            title += song;

                            if (haveYea) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYea) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                } else {
                    title = artist;
                }

                // Include station identification?
                if (item.isRemote()) {
                    String id = item.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title = title + id;
                }
            } else {
                String id = item.uri;
                if (id != null && id.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // A null item still yields the format string with an empty value, so callers test their
        // own fallback by length rather than by null.
        return getString(R.string.listening_to, title);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer releases
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Final step before setting a sound: records the request, then either asks for storage
     * permission or, if it is already granted, sets the sound at once and clears the pending
     * values.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // The request code 1, 2 or 3 (ringtone, notification, alarm) is also the permission one, and
        // onRequestPermissionsResult maps it back to a RingtoneManager type.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission the work continues in onRequestPermissionsResult, which reads
        // pendingTrackIndex; that is why the values are stored before any dialog is shown.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog routes OK and Cancel through one listener; only OK leads on
                // to the system permission prompt, anything else drops the pending request.
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Finally, request the permission.
                                        ActivityCompat.requestPermissions(Radio124561.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel, and any other button id, clear the pending request
                                    // so a later permission result cannot act on a stale row.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Finally, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the request code maps straight to the RingtoneManager type,
            // the same mapping onRequestPermissionsResult uses.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the app may not write system settings: explains why, then opens the system screen
     * for this package. The answer returns to onActivityResult with code 50, which restarts the
     * flow with the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen to allow modifying system settings
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // Names the package whose write-settings switch the system screen
                                // shows; it is a literal, so it has to stay equal to the app's
                                // package name.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                // Request code 50 is the one onActivityResult checks to resume the
                                // ringtone flow.
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, a non-live item and, for
     * ringtones only, a phone radio; each failure ends with a long toast. Success hands the item,
     * folder and type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // A live stream has no file to use, so it is refused with a message naming the
                    // sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony; notification and alarm sounds are still allowed on
                    // devices with no phone radio.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work runs in SetRingtoneService; its outcome is broadcast back with the
                    // RINGTONE_SET or ERROR actions that SetRingtoneReceiver listens for.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; callers in this class pass only the
     * ringtone, notification and alarm types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                // Any other type throws, for example type 7 gives the message "Invalid type: 7".
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Reports whether the device has a phone radio; when no TelephonyManager is available it
     * assumes one is present.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, makes the result false.
        if (tm != null) {

            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Is the external storage mounted?
     *
     * @return {@code true} if the volume is mounted
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets the flag first and clears it only when the menu item exists, so a request made before
     * the menu is built survives until onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        // Show the refresh progress on the menu item, or remember to do so when it is ready
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            progressWhenReady = false;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a spinner stopped early is not shown
     * later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * "Radio" lower-cased gives "radio", so this returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Applies audio service broadcasts to the controls. Every broadcast is ignored unless the
     * service's queue is this screen's playlist, so playback started elsewhere does not touch
     * these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlaylistPlaying compares queues only, so paused and stopped states on this queue
            // still get through.
            if (!isPlaylistPlaying()) { // Ignore if our playlist is not playing
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; an unknown name makes valueOf
                // throw IllegalArgumentException and a missing extra makes it throw
                // NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Stopped:
                        // The seek bar is looked up again here because onStop nulls the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            if (currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is cleared only when it currently shows something other than
                        // the no_track text; a null or no_track title is left as it is.
                        if (!(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            break;
                        }

                        setTrackTitle(""); // Clear title
                        break;
                    // On Preparing the title shows the service's now-playing text and the pause
                    // button appears before the track actually starts, with the time reset to
                    // "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null) {
                            if (currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // On Playing, updatePlaybackUi restarts the once-a-second progress ticks.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null) {
                            if (currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // On Paused the play button comes back and the elapsed time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                }
                // Ask the list to redraw so the button for the current track shows pause
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int ms = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(ms);
                    setCurrentTime(TimeFormatter.format(ms));
                } else {
                    int ms = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(ms));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text. When the service is stopped and the
                // title currently shows something else, the title is cleared instead of set.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, sync it with the service and redraw the list; NOT_LOADED falls back to expanding
     * from resources; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service has no queue or this screen's old queue is worked out before
                // the playlist field is replaced, since the comparison must be made against the
                // old list.
                boolean activeListUsed = false;

                // Does the audio service use no playlist or this playlist?
                if (audioService != null) {
                    Playlist audioList = audioService.getPlaylist(); // List current playlist

                    if (audioList == null || audioList.isSameAs(playlist)) {
                        activeListUsed = true;
                    }
                }

                // A newly loaded list always starts with repeat off; the shuffle mode is read from
                // the list still in place, so it carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; // Set repeat off
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Try loading the playlist.
                Playlist pl = Radio124561_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the old playlist in place and skips the sync, view refresh
                // and save.
                if (pl != null) { // Loaded!
                    playlist = pl; // Use this as the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the new playlist with the audio service playlist
                    syncQueue(playlist); // Transfers current track position and state

                    // Re-populate the list with the loaded playlist.
                    refreshPlaylistView();

                    // Save the current playlist so it loads next time.
                    savePlaylist();

                    // When the service held nothing or the old list, it now gets the new list;
                    // syncQueue above may already have done so, and this call repeats the
                    // hand-over.
                    if (activeListUsed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Set the UI to the service state
                    updatePlaybackUi();

                    // Set the blinking state according to service state
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkRunner != null) {
                                    blinkRunner.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Load from JSON resources
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED except that no save is started here, because the expand
                // request asks the manager to save after expanding.
                boolean activeListUsed = false;

                // Does the audio service use no playlist or this playlist?
                if (audioService != null) {
                    Playlist audioList = audioService.getPlaylist(); // List current playlist

                    if (audioList == null || audioList.isSameAs(playlist)) {
                        activeListUsed = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; // Set repeat off
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Try loading the playlist.
                Playlist pl = Radio124561_PlaylistManager.getCurrentPlaylist();

                // The spinner is stopped below even when no playlist came back, so a failed
                // expansion does not leave it running.
                if (pl != null) { // Loaded!
                    playlist = pl; // Use this as the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the new playlist with the audio service playlist
                    syncQueue(playlist); // Transfers current track position and state

                    // Re-populate the list with the loaded playlist.
                    refreshPlaylistView();

                    if (activeListUsed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Update the refresh button back to normal
                stopRefreshSpinner();
            } else if ("com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Check status
                String msg = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");

                if (msg != null) {
                    // The status string must name a PlaylistStatus constant; valueOf throws for
                    // any other value.
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);

                    // Only an expansion error needs handling, since that is the one path that
                    // started the spinner.
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Update the refresh button back to normal
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio124561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Possible parent activities come from a resource string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored so playTrack never sees
        // it.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Radio", "Play", "Radio124561");
    }

    /**
     * Builds the row menu. Each entry's group id names the action and its item id carries the row
     * index; onContextItemSelected reads both back, so the two methods have to keep the same
     * numbers.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item; the header falls
                // back to a generic title otherwise.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both its feature flag and telephony; notification, alarm and share
            // depend only on their own flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // A downloadable, non-live item offers delete-from-cache (19) when cached and
                // download (12) otherwise; without a bound cache service the item counts as not
                // cached.
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * One listener serves both buttons, telling them apart by the which argument; back or
     * outside-tap cancellation goes to the separate cancel listener.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker, using the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Return from the write-settings screen. Permission now granted resumes the stored
            // request, which may still ask for storage permission; otherwise the stored request is
            // dropped.
            case 50: // Response to the write settings request
                if (canWriteSettings()) {
                    // Settings may be written; proceed
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Both values must still be set; a cleared request (-1) is not resumed.
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Not allowed (cancelled)
                    pendingRequestCode = -1;
                    // Clearing here keeps a refused request from being resumed by a later result.
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The superclass is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents; previous and
     * next act on the service only when it holds this queue and otherwise just move this
     * playlist's current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, so the button also takes over
                    // a service that was playing another queue; the index sent is the current one,
                    // or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio124561");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without the service on this queue only the local current index moves, and
                    // the rows are redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Manual advance mode is passed so the playlist treats this as a user skip.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and announces the new mode in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the
                // cycle starts from OFF, so the first press sets ONE_TRACK on the service and in
                // preferences.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still keeps
     * the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Brings the controls in line with the service, but only when the service holds this queue:
     * sets time and title for a loaded track, restarts ticking while playing and chooses play or
     * pause.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                // Set the time and track title
                if (audioService.hasTrack()) { // Playing or paused
                    // The title is fetched only when the view reference is null, as it is after
                    // playTrack or onStop; otherwise the text set by broadcasts is left alone.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int ms = audioService.getPosition();

                    if (ms != -1) {
                        setCurrentTime(TimeFormatter.format(ms));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing any pending tick first keeps repeated calls from stacking
                            // several runnables on the label.
                            currentTimeView.removeCallbacks(progressRunnable);
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }

                } else {
                    setCurrentTime("0:00");
                }

                // Runs even without a loaded track, so the buttons match the service after a stop.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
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
     * Shows exactly one of play and pause. Pause appears only when the argument is true and the
     * service holds this queue; for example, another screen's playback leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaylistPlaying = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaylistPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaylistPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service's queue is the same playlist as this screen's, whatever the playback
     * state; a paused or stopped service on this queue still counts.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            result = playlist.isSameAs(audioServicePlaylist);
        }

        return result;
    }

    private void startPlaylistLoad(final long maxAgeMillis) {
        // Start a background service to load the playlist, then send a broadcast
        Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.action.LOAD", null,
                this, Radio124561_PlaylistManager.class);
        // The manager reads and writes this file name, the same one savePlaylist and the download
        // path use.
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
                "Radio124561_playlist.json");
        // Maximum age of a saved copy the manager may use; onCreate passes one day, or 0 when a
        // track info dialog is to be restored.
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the resource arrays.
     */
    private void loadPlaylistFromResources() {
        // Starts background expansion of the resource playlist and shows the spinner; the result
        // comes back as PLAYLIST_EXPANDED or an ERROR broadcast to PlaylistManagerReceiver.
        Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio124561_PlaylistManager.class);
        // This expander is built without the resource arrays, unlike the one in onCreate; the
        // arrays go to the manager as resource ids instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio124561/radio_playlist_77";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager's current playlist is set before the service is started, so it is in place
        // when the expand request is handled.
        Radio124561_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio124561_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio124561_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio124561_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio124561_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
                "Radio124561_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED branch of the
        // receiver starts no save of its own.
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stops when the receiver gets PLAYLIST_EXPANDED or an ERROR with status
        // ERROR_EXPANDING.
        startRefreshSpinner();
    }

    /**
     * Plays one row: moves this playlist's current index, then, if the adapter has an item there
     * and the service exists, gives the service this queue and sends a play intent for that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set even when nothing plays afterwards, so a tap without a service
            // still moves the current row.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so nothing plays before refreshPlaylistView has
        // attached one.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            // Run the audio service
            if (audioService != null) {
                audioService.setPlaylist(playlist); // Load this playlist into the audio service
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Start playing
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                startService(playIntent);

                trackTitleView = null; // Ensure we get a recent reference to the title view
                // With a live binding the UI updates now; otherwise the play intent is reused to
                // bind, and onServiceConnected refreshes the UI once the binding is made.
                if (serviceBound) {
                    updatePlaybackUi();
                } else {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Colours the controls. -1 asks for the toolbar theme's primary colour; any other value is
     * used as is. A secondary colour is then derived from the same theme.
     */
    private void applyToolbarColor(int swatchColor) {
        // With -1 and no toolbar theme, toolbarColor keeps its previous value.
        if (swatchColor == -1) {
            // Use a default color from the toolbar theme
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            toolbarColor = swatchColor;
        }

        // Starts equal to the primary so it has a value when no toolbar theme exists.
        toolbarSecondaryColor = toolbarColor;

        // Derive the secondary color from the toolbar theme
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId),
                    toolbarColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps their shape and
        // replaces their colour; the title and time take the same colour as text.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Loads the content ad into the same layout onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, prepares the list, restores
     * saved state, settles autoplay and then gets a playlist by loading, expanding or building it
     * from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio124561_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id from its own root view.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) { // If the layout could not be inflated
                stub.setVisibility(View.GONE);
            }
        }

        // Set play button listener
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set pause button listener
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

        // List of audio tracks
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not change with its content, which lets it skip
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the field keeps the value for later share texts.
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // Restore state if we rotated the device
        boolean showTrackInfo = false;
        // Restores the state saved by onSaveInstanceState; the keys here must match those written
        // there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved fetch item means the progress dialog was open, so the cached playlist is
            // bypassed below.
            if (gettingTrackItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText"); // Playing state track title

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) { // May be null on init
            // The requested track is honoured only on a fresh start, not after rotation, so a
            // rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Set autoplay pending except if we rotated the device or launched from a notification
        autoPlayPending = savedInstanceState == null && !launchedFromNotification;

        // If the playlist manager is not loading or expanding the playlist, load/expand the
        // playlist here and refresh the view.
        if (!Radio124561_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist in resources is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124561_track_types,
                            R.array.Radio124561_track_files);
            // An expandable list is loaded in the background and arrives through
            // PlaylistManagerReceiver; a plain list is built here at once.
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist older than one day is
                // reloaded.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // One day
                if (showingTrackInfo || showTrackInfo) {
                    maxAgeMillis = 0L; // Do not use the cached playlist - we will pop up a dialog
                }

                // Load the playlist in the background and broadcast the result
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Builds the playlist straight from the four resource arrays and shows it at once;
                // no service is needed, and autoplay waits for the connection if the service is
                // not bound yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio124561/radio_playlist_77";
                expander = expander.fromResources(this, R.array.Radio124561_track_files,
                        R.array.Radio124561_track_titles,
                        R.array.Radio124561_track_descriptions,
                        R.array.Radio124561_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy nothing new is started; its broadcast will deliver the
            // list. The expandable flag is recomputed only on a fresh start, since rotation
            // restored it from the bundle.
            if (savedInstanceState == null) {
                // Check if the playlist in resources is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio124561_track_types,
                        R.array.Radio124561_track_files);
                needRefreshAction = playlistExpandable; // Set the action if the list is expandable
            }
            // Keeps the spinner going when an expansion started earlier is still running.
            if (Radio124561_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner(); // Start the refresh animation
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read once here and kept in displayRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colour until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1); // Default
    }

    /**
     * Managed dialogs are created once per id and then reused until removeDialog drops them;
     * content is filled in onPrepareDialog each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing by OK or by cancel both clear the flag, so a rotation
                                // after closing does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_TRACKINFO_PROGRESS: {
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a new one and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_TRACKINFO_PROGRESS);
                        }
                    }
                });
                dialog = pdialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Builds the options menu: forces Share onto the action bar when enabled, and keeps the
     * refresh item only when the list is expandable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Should the Share button be shown on the ActionBar?
        if (shareActionEnabled) {
            // Share is forced onto the action bar with its own icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share); // Remove the Share option
        }

        // Refresh menu item
        if (needRefreshAction) {
            // Now that the refresh item exists, a spinner requested earlier is shown on it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any running info fetch, drops the service reference and stops the blink timer before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        // Stopping here keeps the blink timer from running after the activity is destroyed.
        blinkRunner.stop();
        super.onDestroy();
    }

    /**
     * Receives toolbar colours once they are known; the swatch tints the control bar and the
     * primary text colour is passed to applyToolbarColor, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
        // -1 means no swatch was found, so the control bar keeps its current background.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            // Set the toolbar controls background to the toolbar swatch color
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // The text colour, not the swatch, becomes the tint for the controls.
        applyToolbarColor(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each time the track info dialog is shown its fields are refilled from the trackInfo
        // strings; the progress dialog instead starts the fetch for gettingTrackItem.
        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the track title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                // Set the optional Artist title and line
                View mainLine;
                TextView mainText;

                View subTitle = trackInfoView.findViewById(R.id.artist_heading);
                mainLine = trackInfoView.findViewById(R.id.artist_line);
                mainText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, shoutcast and description follow one pattern: the heading,
                // divider line and text show only when the string is non-empty. showTrackInfo sets
                // artist, album and year to "", so they stay hidden for dialogs it opens.
                boolean show = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (show) {
                    if (subTitle != null) {
                        subTitle.setVisibility(View.VISIBLE);
                    }
                    if (mainLine != null) {
                        mainLine.setVisibility(View.VISIBLE);
                    }
                    if (mainText != null) {
                        if (show) {
                            mainText.setText(trackInfoArtist);
                            mainText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (subTitle != null) {
                        subTitle.setVisibility(View.GONE);
                    }
                    if (mainLine != null) {
                        mainLine.setVisibility(View.GONE);
                    }
                    if (mainText != null) {
                        mainText.setVisibility(View.GONE);
                    }
                }

                // Set the optional Album title and line
                subTitle = trackInfoView.findViewById(R.id.album_heading);
                mainLine = trackInfoView.findViewById(R.id.album_line);
                mainText = (TextView) trackInfoView.findViewById(R.id.album_text);

                show = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (show) {
                    if (subTitle != null) {
                        subTitle.setVisibility(View.VISIBLE);
                    }
                    if (mainLine != null) {
                        mainLine.setVisibility(View.VISIBLE);
                    }

                    if (mainText != null) {
                        if (show) {
                            mainText.setText(trackInfoAlbum);
                            mainText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (subTitle != null) {
                        subTitle.setVisibility(View.GONE);
                    }
                    if (mainLine != null) {
                        mainLine.setVisibility(View.GONE);
                    }
                    if (mainText != null) {
                        mainText.setVisibility(View.GONE);
                    }
                }

                // Set the optional Year title and line
                subTitle = trackInfoView.findViewById(R.id.year_heading);
                mainLine = trackInfoView.findViewById(R.id.year_line);
                mainText = (TextView) trackInfoView.findViewById(R.id.year_text);

                show = (trackInfoYear != null && trackInfoYear.length() > 0);

                if (show) {
                    if (subTitle != null) {
                        subTitle.setVisibility(View.VISIBLE);
                    }
                    if (mainLine != null) {
                        mainLine.setVisibility(View.VISIBLE);
                    }

                    if (mainText != null) {
                        if (show) {
                            mainText.setText(trackInfoYear);
                            mainText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (subTitle != null) {
                        subTitle.setVisibility(View.GONE);
                    }
                    if (mainLine != null) {
                        mainLine.setVisibility(View.GONE);
                    }
                    if (mainText != null) {
                        mainText.setVisibility(View.GONE);
                    }
                }

                // Set the optional Shoutcast title and line
                subTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                mainLine = trackInfoView.findViewById(R.id.shoutcast_line);
                mainText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                show = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);

                if (show) {
                    if (subTitle != null) {
                        subTitle.setVisibility(View.VISIBLE);
                    }
                    if (mainLine != null) {
                        mainLine.setVisibility(View.VISIBLE);
                    }

                    if (mainText != null) {
                        if (show) {
                            mainText.setText(trackInfoShoutcast);
                            mainText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (subTitle != null) {
                        subTitle.setVisibility(View.GONE);
                    }

                    if (mainLine != null) {
                        mainLine.setVisibility(View.GONE);
                    }

                    if (mainText != null) {
                        mainText.setVisibility(View.GONE);
                    }
                }

                // Set the optional Description title and line
                subTitle = trackInfoView.findViewById(R.id.description_heading);
                mainLine = trackInfoView.findViewById(R.id.description_line);
                mainText = (TextView) trackInfoView.findViewById(R.id.description_text);

                show = (trackInfoDescription != null && trackInfoDescription.length() > 0);

                if (show) {
                    if (subTitle != null) {
                        subTitle.setVisibility(View.VISIBLE);
                    }
                    if (mainLine != null) {
                        mainLine.setVisibility(View.VISIBLE);
                    }

                    if (mainText != null) {
                        if (show) {
                            mainText.setText(trackInfoDescription);
                            mainText.setVisibility(View.VISIBLE);

                            // Position at saved position
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                // Posted so the scroll happens after the dialog has laid out its
                                // text; scrolling straight away would have no height to scroll
                                // within.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This is called after all of the other GUI work is done
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    if (subTitle != null) {
                        subTitle.setVisibility(View.GONE);
                    }
                    if (mainLine != null) {
                        mainLine.setVisibility(View.GONE);
                    }

                    if (mainText != null) {
                        mainText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACKINFO_PROGRESS) {
            // Picks a fetch task by item kind: live stream, packaged asset or remote file. Each
            // task reports through a listener that calls showTrackInfo, which closes this dialog.
            if (gettingTrackItem != null) {
                final AudioItem itemToGet = gettingTrackItem;
                // A live stream is fetched only when its URI differs from lastBadHtml; an equal
                // URI shows the dialog at once with empty info.
                if (itemToGet.type.isLiveStream()) {
                    // Is this the item displayed last time we requested track info?
                    if (isNewHtml(itemToGet.uri)) {
                        // No - request the data.
                        gettingTrackItem = itemToGet;
                        TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(itemToGet, info);
                            }
                        };

                        // Kept in trackInfoTask so cancelling the progress dialog or onDestroy can
                        // stop it.
                        StreamInfoTask task = new StreamInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(itemToGet.uri);
                    } else {
                        // Same page as last time - don't request it again, show the dialog
                        showTrackInfo(itemToGet, TrackInfo2.empty());
                    }
                } else if (itemToGet.isAsset()) {
                    gettingTrackItem = itemToGet;
                    TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 info) {
                            showTrackInfo(itemToGet, info);
                        }
                    };

                    // Asset info is read from a file descriptor opened from the app's assets.
                    AssetInfoTask task = new AssetInfoTask(cb);
                    trackInfoTask = task;

                    try {
                        String url = itemToGet.uri;
                        // If not empty, assets are in a subfolder of the items.
                        final String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the asset name. Example:
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }

                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor, for example when it is stored compressed.
                        task.execute(getAssets().openFd(url));
                    } catch (IOException e) {
                        // On failure the fetch state is cleared and, once onPrepareDialog has
                        // returned, the progress dialog is replaced by an info dialog with empty
                        // info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACKINFO_PROGRESS);
                                    showTrackInfo(itemToGet, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                } else {
                    gettingTrackItem = itemToGet;
                    TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 info) {
                            showTrackInfo(itemToGet, info);
                        }
                    };

                    RemoteInfoTask task = new RemoteInfoTask(cb);
                    trackInfoTask = task;
                    task.execute(itemToGet.uri);
                }
            } else {
                // Nothing to get. In this case, just get rid of the progress dialog.
                if (uiHandler != null) {
                    // Nothing to fetch, as after a rotation that cleared the item; the progress
                    // dialog is removed in a posted step that runs after this method returns.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACKINFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items; anything left unprocessed is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean processed = false;

        // Actions
        switch (item.getItemId()) {
            // processed stays false for both shuffle items, so the superclass also handles them
            // after the mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null); // Don't show toast
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null); // Don't show toast
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null); // Don't show toast
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // Don't show toast
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // Don't show toast
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            // Stop is counted as handled even without a service, so the superclass never sees it.
            case R.id.stop:
                if (audioService != null) {
                    // Stop playing
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            case R.id.refresh:
                // The list position is saved before re-expanding, so refreshPlaylistView can
                // scroll back to it when the new list arrives.
                saveListState();

                loadPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Radio", "Refresh", "Radio124561");

                processed = true;
                break;
            case R.id.goto_current_track:
                // This item only shows a no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // Share text comes from the service when it has a track, else from this playlist's
            // current item, else falls back to the app name.
            case R.id.share: {
                String nowPlayingText = ""; // Assume not playing

                // The no_track text is not shared; the station URI may still be added for a remote
                // item.
                if (audioService != null && audioService.hasTrack()) { // Playing or paused
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0) {
                        if (!text.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, text);
                        }
                    }

                    // Include station identification?
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        // A remote current item adds its URI after a space, just as
                        // buildNowPlayingText does.
                        if (currentItem.isRemote()) {
                            text = currentItem.uri;
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += text;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but this playlist has a current row.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing else to say, the share text names the app.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                processed = true;
                break;
            }
            default:
                break;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Set the player repeat mode and save it.
     * @param mode The repeat mode
     * @param msg  The user message, or null for none
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The mode goes to the service and to this playlist, then is stored in preferences under
        // "REPEAT_MODE" as the enum name.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // These preferences are written here but not read back in this class.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread and returns a success flag,
                // which is not checked here.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Set the player shuffle mode and save it.
     * @param mode The shuffle mode
     * @param msg  The user message, or null for none
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // Shuffle is set on this playlist and on the service's playlist object, which may be the
        // same instance; then it is stored as "PLAYLIST_MODE".
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist asPlaylist = audioService.getPlaylist();

            // The service's playlist is changed even when it belongs to another screen's queue.
            if (asPlaylist != null) {
                asPlaylist.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Get audio player shuffle mode.
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Order of precedence: this playlist, then the service, then SEQUENTIAL; the stored
        // preference is not consulted.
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
     * A fixed file name, separate from this activity's own getPreferences file, so repeat and
     * shuffle keys are kept apart from the list position.
     */
    private SharedPreferences getAudioPreferences() {
        String name = "com.mivorio.dev278432.app473381.AudioActivity";
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves scroll position and playlist state on every pause, so they survive the process being
     * killed while in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the list position and player state
        saveListState();

        // Cleared on pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change retains the instance.
        retainingInstance = false;
    }

    /**
     * Scrolls to the first row saved by saveListState, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0); // First item
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Refresh the list with the current playlist.
     */
    private void refreshPlaylistView() {

        // Shows this playlist: creates the adapter the first time and swaps the playlist on later
        // calls, restores the scroll position, then runs any pending autoplay if the service is
        // already bound.
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            // The activity is passed three times as the adapter's context and listeners; the row
            // layout is specific to this screen.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio124561));
        } else {
            PlaylistAdapter adapterArray = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapterArray != null) {
                adapterArray.setPlaylist(playlist);
            }
        }

        // Restore the list to its position before the current refresh.
        restoreScrollPosition();

        // Autoplay here covers the case where the service connected before the playlist arrived;
        // onServiceConnected covers the opposite order.
        if (playlist != null && audioService != null) {
            // Same rule as serviceIdle in onServiceConnected: play only when stopped or paused on
            // another queue.
            if (autoPlayTrack >= 0) { // A track was requested to play
                boolean serviceUsesThisQueue = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                    (audioService.isPaused() && !serviceUsesThisQueue)) { // Paused on a different queue
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean serviceUsesThisQueue = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !serviceUsesThisQueue)) { // Paused on a different queue
                    playTrack(0);
                }
            }
            // autoPlayPending is cleared only when both playlist and service exist; otherwise it
            // waits for the other path.
            autoPlayPending = false;
        }
    }

    /**
     * Save the scroll position within the item list and the list's player state.
     */
    private void saveListState() {
        // Writes into the activity's own preferences, which restoreScrollPosition reads.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index); // Save position of first visible item

                    if (playlist != null) {
                        // Playback state is stored by enum name and the current index may be -1.
                        editor.putString("playerState", playlist.playbackState.name()); // Save player state
                        editor.putInt("currentTrack", playlist.getCurrentIndex()); // Save current track
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A null URI counts as already seen and returns false, so no stream fetch starts for it.
     */
    private boolean isNewHtml(String html) {
        // Is this HTML not the one we used to get track info?
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Set in onCreate from the default display and not read elsewhere in this class.
     */
    private int displayRotation = -1; // Display rotation at creation

    /**
     * Called only when the activity is recreated for a configuration change; the flag records
     * that.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true; // Retaining instance due to a configuration change
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves dialog, fetch and menu state under the keys onCreate reads back; the keys, including
     * "LastBad7Html", must stay the same on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the current state before rotation or unmounting the activity
        super.onSaveInstanceState(outState);

        // A non-null item means a fetch was running; onCreate restores it and onPrepareDialog
        // starts the fetch again.
        if (gettingTrackItem != null) {
            // This may be a song or station.
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is saved only while the dialog is showing; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Result of the storage permission prompt. Codes 1, 2 and 3 set a ringtone, notification or
     * alarm sound for the stored row when granted; a refusal does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code goes to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, whether granted, refused or
        // unrelated.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After coming back from the background an expandable list is refreshed: an expanded state
     * re-expands from resources and a saved state reloads the file, accepting a copy up to a day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio124561_PlaylistManager.getStatus(this);

            // Any other manager status leaves the current list alone.
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Connects the screen: reads the player type, binds the audio and cache services, registers
     * the three receivers and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Overwrites playerType on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind that is still pending is not requested again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Bind to the service. bindService will start it.
            Intent audioIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null,
                    this, AudioService.class);
            // The same player type extra, 3, is sent with play intents from this screen.
            audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registration is skipped when a receiver already exists, so repeated starts do not
        // register twice.
        if (audioServiceReceiver == null) {
            IntentFilter svcIntentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            svcIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            svcIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            svcIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            svcIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            // The category is added to the filter so broadcasts carrying CATEGORY_DEFAULT still
            // match.
            svcIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, svcIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringIntentFilter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            ringIntentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            ringIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringIntentFilter);
            }
        }

        // If we have not already created a Playlist Manager Receiver, register one here.
        if (playlistManagerReceiver == null) {
            IntentFilter loadFilter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadFilter.addAction(
                    "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loadFilter.addAction(
                    "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            loadFilter.addAction(
                    "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loadFilter.addAction("com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, loadFilter);
            }
        }

        // Update ui to match playback state
        updatePlaybackUi();
    }

   /**
    * Synchronize the audio service with the given playlist.
    */
    private void syncQueue(Playlist newPlaylist) {
        // Does nothing without a service or a new list. An empty service simply receives the new
        // list; otherwise the current track and playback state are moved over before the
        // hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist asPlaylist = audioService.getPlaylist();

            if (asPlaylist != null) {
                Playlist.prepare();
                // Playlist.prepare() must run before the matches() and isSamePlaylist()
                // comparisons below. If the service queue is a different playlist altogether, the
                // method returns here without handing newPlaylist to the service.
                if (!asPlaylist.matches(playlist)) {
                    if (!asPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Transfer the track index from the audio service playlist to the new playlist.
                    int asTrack = asPlaylist.getCurrentIndex(); // Track in audio service

                    // Is the audio service track the same as its current playlist track?
                    if (asTrack == -1 || !AudioItem.areSame(asPlaylist.getItem(asTrack), audioService.getCurrentItem())) {
                        // The service's current item is looked up in the new list, first as an
                        // item and then by URI. Example: service playing track 4 of an old copy,
                        // same URI at row 2 of the new list, so row 2 becomes current.
                        AudioItem trackInfo = audioService.getCurrentItem();
                        if (trackInfo != null) {
                            // Get the playlist track index for the audio service track
                            asTrack = newPlaylist.indexOf(trackInfo);
                            if (asTrack == -1) {
                                // Try to find the track by its URI.
                                asTrack = newPlaylist.indexOfUri(trackInfo.uri);
                            }
                        } else {
                            asTrack = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(asTrack)) {
                        newPlaylist.setCurrentIndex(asTrack);
                    }
                }
                // The playback state is copied even when the service list matched this screen's
                // list and no index was moved.
                newPlaylist.playbackState = audioService.getState(); // Get state from the audio service
            }
            // Reached whenever the early return above is not taken, so the service then uses the
            // new list.
            audioService.setPlaylist(newPlaylist); // Send the playlist to the audio service
            audioService.playerType = 3;
        }
    }

    /**
     * Releases what onStart acquired: saves the expandable list if the manager is idle, cancels
     * the cache sync, unbinds both services, unregisters the receivers and stops the progress
     * ticks.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes to the same file are not
        // started.
        if (playlistExpandable) {
            // Save the playlist to JSON so it will load if the device is offline or this app is reloaded.
            if (!Radio124561_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Both flags are reset so the next onStart binds again.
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

        // Pending progress ticks are removed from both views, since progressRunnable may be posted
        // on either.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // The view references are cleared so the next lookups fetch fresh views.
        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped in onStop, even while an expansion is still running.
        stopRefreshSpinner();
    }

    /**
     * Save the current playlist using the playlist manager.
     */
    private void savePlaylist() {
        // Start a background service to save the playlist to a JSON file.
        Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.action.SAVE", null,
                Radio124561.this, Radio124561_PlaylistManager.class);
        // Saves to the same file name the load and expand requests use.
        saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
                "Radio124561_playlist.json");
        // The manager reads the playlist from this static slot, so it is set before the save
        // service starts.
        Radio124561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Player status text, e.g. current track title or buffering status
    private String statusText;
    /**
     * Track info text filled by showTrackInfo, read by onPrepareDialog and saved across rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Context menu item clicked
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu, and -1 means no row.
        int index = item.getItemId();

        // Ringtone, notification, and alarm sound settings
        if (index != -1) {
            Intent settingsIntent;
            // The group id selects the action; a handled action returns true and unknown groups go
            // to the superclass.
            switch (item.getGroupId()) {
                // Shares one row's text built by buildNowPlayingText, falling back to the app
                // name; a missing item or playlist gives an error toast instead.
                case 4: // Share
                    if (shareEnabled) {
                        settingsIntent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null) {
                                String nowPlayingText = buildNowPlayingText(ai);
                                if (nowPlayingText.length() == 0) {
                                    // Use the main app title - could be a long string
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }

                                settingsIntent = new Intent(Intent.ACTION_SEND);
                                settingsIntent.setType("text/plain");
                                settingsIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (settingsIntent != null) {
                            startActivity(settingsIntent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        // Get new item data
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Setting the item before showDialog is required: onPrepareDialog for
                            // the progress dialog reads it to start the fetch.
                            gettingTrackItem = audioItem;

                            showDialog(DIALOG_TRACKINFO_PROGRESS);
                        }
                    }
                    break;
                case 1: // Set as ringtone menu item clicked
                    if (ringtoneEnabled) {
                        // If system settings cannot be written, that permission is requested
                        // first; after it is granted, onActivityResult resumes with the storage
                        // permission step.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // Set as notification sound menu item clicked
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // Set as alarm sound menu item clicked
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 11: // Download and Play menu item clicked
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            // Download the item and start playing it.
                            if (ai.isDownloadable() && !ai.type.isLiveStream()) { // Only downloadable items that are not streams
                                // The play intent's PendingIntent gets its own request code,
                                // separate from the playlist load PendingIntent, so the two do not
                                // replace each other.
                                int pendingIntentId = RequestCodes.next();

                                // Parameters for playing the downloaded item, if it was downloaded
                                String playlistPrefix = Radio124561_PlaylistManager.getKeyPrefix();
                                String title = ai.title;

                                // Create the PendingIntent to be sent when the audio item is downloaded
                                Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                        playlistPrefix);
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                                }

                                // Lets the service reload this screen's saved playlist when the
                                // download finishes and the play intent runs.
                                Intent playlistLoadIntent = Radio124561_PlaylistManager.createLoadIntent(Radio124561.this,
                                        "Radio124561_playlist.json");
                                PendingIntent playlistLoadPendingIntent = PendingIntent.getService(Radio124561.this,
                                        RequestCodes.next(),
                                        playlistLoadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                        playlistLoadPendingIntent);
                                // The play intent carries the track index, player type, playlist
                                // id, manager prefix and, if present, the title.
                                PendingIntent autoPlayIntent = PendingIntent.getService(Radio124561.this,
                                        pendingIntentId, playIntent, 0);

                                if (autoPlayIntent != null) {
                                    // With a bound cache service the download starts directly;
                                    // otherwise the same request is sent as an intent to
                                    // AudioCacheService.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(ai.uri, false, true,
                                                autoPlayIntent);
                                    } else {
                                        Intent dlIntent = new Intent(
                                                "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        dlIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", ai.uri);
                                        dlIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                        dlIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(dlIntent);
                                    }

                                    // The play event is logged when the download is requested,
                                    // before any playback starts.
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio124561");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Both groups play the row in the same way.
                case 14: // Play menu item clicked. Index is the position in the adapter.
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio124561");
                    break;
                case 12: // Download menu item clicked
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            // Download the item without playing it.
                            if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                Intent dlIntent = null;
                                // Without a bound cache service the download request goes as an
                                // intent with autoplay off.
                                if (audioCacheService == null) {
                                    dlIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", ai.uri);
                                    dlIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                    startService(dlIntent);
                                } else {
                                    audioCacheService.download(ai.uri);
                                }
                            }
                        }
                    }
                    break;
                // Playback is stopped only when this row is the current track of the service's
                // queue; in both cases the row's progress is reset to 0 and the list redrawn.
                case 18: // Stop and Delete menu item clicked
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        // Stop playing if we are currently playing this track.
                        boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (playingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback(); // Stop playback

                            // If we stopped playing this track, delete it.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            // Just delete the track.
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the row's file from the cache, by direct call or by intent depending on
                // whether the cache service is bound.
                case 19: // Delete menu item clicked
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            if (audioCacheService == null) {
                                Intent dlIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", ai.uri);
                                startService(dlIntent);
                            } else {
                                audioCacheService.deleteFromCache(ai.uri);
                            }
                        }
                    }
                    break;
                // Cancels the row's download; nothing happens without a bound cache service.
                case 13: // Stop menu item clicked
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                // Pause and stop act only on the service's current track in this screen's queue;
                // other rows are ignored.
                case 16: // Pause menu item clicked
                    if (audioService != null && playlist != null) {
                        // Only if the service plays this playlist and this is the current track
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            settingsIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(settingsIntent);
                        }
                    }
                    break;
                case 17: // Stop playback menu item clicked
                    if (audioService != null && playlist != null) {
                        // Only if the service plays this playlist and this is the current track
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            settingsIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(settingsIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Any handled group returns true, including actions that were skipped because a flag
            // or service was missing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Background check of this playlist against the cache service. It clears entries whose files
     * are gone, marks files that are present, starts queued downloads and sets play states, then
     * redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio124561 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Check all items in the current playlist against the cache and
            // return whether any cache item was changed. Runs in a background thread.
            boolean result = false;
            // Without a playlist or a cache service the task changes nothing and returns false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // A cache item may say it is downloaded while its file is missing.
                // In that case, mark the cache item as not cached.
                boolean netAllowed = isExternalStorageMounted();
                // Both flags are read once per run: netAllowed comes from the external storage
                // check and gates the file checks, cacheAllowed comes from NetworkState.isOnline
                // and gates queued downloads.
                boolean cacheAllowed = NetworkState.isOnline();

                // With a service the loop also updates play states; without one only the file
                // checks below are made.
                if (owner.audioService != null) {
                    boolean serviceUsesThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // Get the item the audio service is currently playing.
                    AudioItem audioItem = serviceUsesThisPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    int n = owner.playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Checked once per item, so cancel(true) from onStop stops the loop
                        // between items.
                        if (isCancelled()) {
                            break; // Cancelled
                        }
                        AudioItem ai = owner.playlist.getItem(i);
                        if (ai != null) {
                            String trackUri = ai.uri;
                            // Compared against AudioItem.empty() when the service plays another
                            // queue, so no row counts as playing then.
                            boolean audioServicePlaying = ai.isSameAs(audioItem);
                            if (owner.audioCacheService.isDownloaded(trackUri)) {
                                CacheItem ci = owner.audioCacheService.getCacheItem(trackUri);
                                // A file is reported as present only when storage is mounted and a
                                // file name exists. Otherwise the entry is marked uncached.
                                if (ci.cached) {
                                    // When netAllowed is false no file is checked and
                                    // downloadFileExists stays false. Example: a cached entry
                                    // whose file is missing gets its cached flag cleared and the
                                    // result becomes true.
                                    boolean downloadFileExists = false;
                                    if (netAllowed && owner.audioCacheService != null) {
                                        if (ci.fileName != null && ci.fileName.length() > 0) {
                                            String audioServiceSdBase = owner.audioCacheService.getFilePath(ci.fileName);
                                            File fileToCheck = new File(audioServiceSdBase);
                                            downloadFileExists = fileToCheck.exists();
                                        }
                                    }
                                    // Cached is set as true. Is the downloaded file there?
                                    if (!downloadFileExists) {
                                        // Cache item says it's cached but it is not. Uncache it.
                                        owner.audioCacheService.setItemFlag(trackUri, false);
                                        result = true;
                                    }
                                } else {
                                    // An entry in DOWNLOADED state that is not flagged cached is
                                    // flagged when its file exists, or reset to NONE when it does
                                    // not.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadFileExists = false;
                                        if (netAllowed && owner.audioCacheService != null) {
                                            if (ci.fileName != null && ci.fileName.length() > 0) {
                                                String audioServiceSdBase = owner.audioCacheService.getFilePath(ci.fileName);
                                                File fileToCheck = new File(audioServiceSdBase);
                                                downloadFileExists = fileToCheck.exists();
                                            }
                                        }
                                        // State downloaded is set as true. Is the downloaded file there?
                                        if (downloadFileExists) {
                                            owner.audioCacheService.setItemFlag(trackUri, true);
                                        } else {
                                            // Cache item says it's downloaded but it is not - no longer cached.
                                            owner.audioCacheService.setItemStatus(trackUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cis = ci.state;
                                // Queued items start downloading only when online, and only if
                                // downloadable and not live.
                                if (cacheAllowed && cis == CacheItem.CacheState.QUEUED) {
                                    // If allowed and queued, start a download.
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) { // Not a streamed item
                                        owner.audioCacheService.download(ai.uri);
                                    }
                                } else if (cis == CacheItem.CacheState.PLAYING ||
                                        cis == CacheItem.CacheState.STREAMING) {
                                    // These statuses are stale if the service is not playing this item
                                    if ((!serviceUsesThisPlaylist) ||
                                            (
                                                    serviceUsesThisPlaylist &&
                                                            !audioServicePlaying
                                            )
                                    ) {
                                        // PLAYING or STREAMING on a row the service is not playing
                                        // is reset to STOPPED.
                                        owner.audioCacheService.setItemStatus(trackUri,
                                                CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (serviceUsesThisPlaylist && audioServicePlaying) {
                                AudioService audioService = owner.audioService;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(trackUri,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        owner.audioCacheService.setItemStatus(trackUri,
                                                CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(trackUri,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = owner.playlist.size();
                    boolean anyChanged = false;
                    // The label lets a cached entry whose file exists skip straight to the next
                    // item.
                    FOR:
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break; // Cancelled
                        }
                        AudioItem ai = owner.playlist.getItem(i);
                        if (ai != null) {
                            String trackUri = ai.uri;
                            if (owner.audioCacheService.isDownloaded(trackUri)) {
                                CacheItem ci = owner.audioCacheService.getCacheItem(trackUri);
                                if (ci.cached) {
                                    boolean downloadFileExists = false;
                                    if (netAllowed && owner.audioCacheService != null) {
                                        if (ci.fileName != null && ci.fileName.length() > 0) {
                                            String audioServiceSdBase = owner.audioCacheService.getFilePath(ci.fileName);
                                            File fileToCheck = new File(audioServiceSdBase);
                                            downloadFileExists = fileToCheck.exists();
                                        }
                                    }
                                    // Cached is set as true. Is the downloaded file there?
                                    if (downloadFileExists) {
                                        continue FOR;
                                    } else {
                                        owner.audioCacheService.setItemFlag(trackUri, false);
                                        anyChanged = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadFileExists = false;
                                        if (netAllowed && owner.audioCacheService != null) {
                                            if (ci.fileName != null && ci.fileName.length() > 0) {
                                                String audioServiceSdBase = owner.audioCacheService.getFilePath(ci.fileName);
                                                File fileToCheck = new File(audioServiceSdBase);
                                                downloadFileExists = fileToCheck.exists();
                                            }
                                        }
                                        // State downloaded is set as true. Is the downloaded file there?
                                        if (downloadFileExists) {
                                            owner.audioCacheService.setItemFlag(trackUri, true);
                                        } else {
                                            // Item is no longer cached
                                            owner.audioCacheService.setItemStatus(trackUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        anyChanged = true;
                                    }
                                }
                            }
                        }
                    }
                    // Only file changes count here, since there is no service to take play states
                    // from.
                    result = anyChanged;
                }
            } else if (owner.playlist != null) {
                // owner.audioCacheService == null
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object resultObj) {
            // Runs on the UI thread after the background work completes.
            Boolean result = (Boolean) resultObj;
            // doInBackground returns a boxed boolean; a cancelled task leaves the list as it is.
            if (!isCancelled()) {
                if (result) {
                    // Tell the list adapter to update all visible items in the list view.
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text); // Show the text
                toast.show(); // If the toast is visible (or is pending), show it right away
            }
        }
    }

    /**
     * Ends a fetch: clears the task state at once, then on the UI thread closes the progress
     * dialog, fills the trackInfo fields and opens the info dialog. It may be called from a task's
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        // This may run on a background thread - show the dialog on the UI thread.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Get rid of the progress dialog
                    removeDialog(DIALOG_TRACKINFO_PROGRESS);

                    String infoTitle; // Main text
                    String shoutcast = ""; // Shoutcast data
                    // Null info, or the TrackInfo2.empty() value compared with ==, shows just the
                    // item title with no shoutcast block.
                    if (info == null || info == TrackInfo2.empty()) {
                        // error
                        infoTitle = item.title;
                    } else {
                        // Set the title to the item's title and if provided,
                        // the stream's current title.
                        String newLine = System.getProperty("line.separator");
                        infoTitle = item.title;
                        // A non-empty song title follows the item title after a blank line.
                        if (info.getSongTitle().length() > 0) {
                            infoTitle += newLine + newLine + info.getSongTitle();
                        }

                        // The block lists the online or offline status (any non-zero status counts
                        // as online), then listeners, peak, maximum and bitrate, one per line.
                        String sc = info.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        sc += newLine + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        sc += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        sc += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
                        sc += newLine + getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcast = sc;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the item and scrolling starts at the top.
                    trackInfoTitle = infoTitle;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; // Scroll to first line

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    // The return value of this call is not used.
                    isNewHtml(item.uri);
                }
            });
        }
    }
}
