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

public class Radio157783 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
    /**
     * The text last passed to setTrackTitle. It is kept even when the title view is missing, saved
     * as "StatusText" in the instance state, and compared with the no_track string to decide
     * whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * The playlist shown in the list. PlaylistManagerReceiver replaces it on every load or expand
     * result, and onServiceConnected swaps in the service's own instance when both describe the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * Filled in by onServiceConnected and cleared in onDestroy. Binding is asynchronous, so nearly
     * every playback path checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled in when the cache service connects; the context menu and cache sync fall back to
     * plain service intents, or skip their work, while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from cache service connection until onStop unbinds or the service disconnects; onStart
     * binds again only while it is false.
     */
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so no background pass outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistAdapter playlistAdapter;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides whether
     * onCreate loads the playlist through the manager, whether onStop saves it and whether
     * onRestart reloads it; it is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes that entry when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is asked for before the options menu exists;
     * onCreateOptionsMenu starts the animation once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * True on a fresh start not opened from the notification; cleared once refreshPlaylistAdapter
     * or onServiceConnected has dealt with it.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index taken from the "AutoPlayTrack" launch extra on a fresh start; -1 means no track
     * was requested.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Ringtone group (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer; -1
     * means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist position that goes with pendingType; -1 means nothing is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * One Toast reused by showToast, so each new message overwrites the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Set in onServiceConnected and cleared in onStop or on disconnect; playTrack binds again only
     * while it is false.
     */
    private boolean audioServiceBound = false;
    /**
     * Marks a bind call already in flight, so onStart does not issue a second bindService before
     * the first connection arrives.
     */
    private boolean audioServiceBinding = false;
    /**
     * These flags decide both which context menu entries are added and whether a selected entry is
     * acted on; the ringtone, notification and alarm entries start out off and sharing starts out
     * on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with a share icon; when false it is
     * removed from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * The visibility the blink runnable applies on its next run.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on its thread, so runnables posted here run on that thread; dialog
     * changes from background tasks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the elapsed-time view between visible and invisible and then inverts blinkOn,
     * so BlinkController's repeated calls make the time blink. Starting with blinkOn false, the
     * first run hides the text and the second shows it again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Looks the time view up lazily and caches it; when the current layout has no such view the
     * call does nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Reads the service position, shows it on the seek bar if one is cached and as text, and
     * reposts itself one second later while the service is still playing. Once playback stops or
     * pauses the chain ends on its own; updatePlaybackUi starts it again. A position of -1 is
     * shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Rescheduling only while playing keeps at most one update a second and lets
                    // the chain die out when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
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
     * The text is stored before the view lookup so it still reaches the instance state when the
     * title view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Makes the index current in the local playlist, then requires both an adapter item at that
     * index and a bound service before doing anything else. The service is given this playlist and
     * a play intent carrying the index; if it is not bound the same intent is used to bind, and
     * the UI refresh happens in onServiceConnected instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The service must hold this playlist before the play intent arrives, because the intent
        // only carries an index into it.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
        startService(intent);

        // updatePlaybackUi writes the title only while trackTitleView is null, so dropping the
        // cached view makes the next refresh show the new track's now-playing text.
        trackTitleView = null;

        // When audioServiceBound is false here the service object is still known from an earlier
        // binding, so the intent is reused to bind again.
        if (audioServiceBound == false) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Background colour taken from the toolbar swatch and painted onto the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Opaque white with alpha 0xdf (223 of 255, about 87%); used until applyThemeColor finds a
     * theme or swatch colour.
     */
    private int toolbarPrimaryColor = 0xdfffffff;
    private int toolbarSecondaryColor = 0xdfffffff;

    /**
     * Exactly one of play and pause is shown. Play is hidden only when the service is playing and
     * it is playing this screen's playlist; if another playlist is playing, isPlaying is true but
     * the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hidePlayButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlayButton == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlayButton == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // -1 means: take the color from the toolbar theme.
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            // When the toolbar theme attribute is missing (0), toolbarPrimaryColor keeps whatever
            // value it already had, starting with the translucent white default.
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context themeStyle = ThemeUtils.getThemedContext(this, themeAttr);
                primaryColor = ThemeUtils.getPrimaryColor(themeStyle);
                toolbarPrimaryColor = primaryColor;
            }
        } else {
            toolbarPrimaryColor = primaryColor;
        }

        // The secondary colour falls back to the primary one and is replaced only when a toolbar
        // theme is found.
        toolbarSecondaryColor = toolbarPrimaryColor;

        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            Context themeStyle = ThemeUtils.getThemedContext(this, themeAttr);
            toolbarSecondaryColor = ThemeUtils.getSecondaryColor(themeStyle, toolbarPrimaryColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the primary colour, so play,
        // pause and stop all take the toolbar colour.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarPrimaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarPrimaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Prefers the screen's playlist, then the service's shuffle mode, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode currentMode = null;
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    currentMode = audioService.getShuffleMode();
                } else {
                    currentMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return currentMode;
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, since they can be
     * separate objects, then stores the enum name under "PLAYLIST_MODE" with a synchronous commit.
     * A null or empty message shows no toast; the options menu passes null, the shuffle indicator
     * passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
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
     * Sends the mode to the service and the local playlist, then stores its enum name under
     * "REPEAT_MODE" with a synchronous commit; a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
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
     * Null or empty messages are ignored; otherwise the single shared toast is created on first
     * use and then has its text replaced and is shown again.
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
     * The current playlist is handed to the manager through updateCurrentPlaylist before the SAVE
     * request starts, and the request names the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.action.SAVE", null, this, Radio157783_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio157783_playlist.json");
        Radio157783_PlaylistManager.updateCurrentPlaylist(playlist);
        startService(expandIntent);
    }

    /**
     * False whenever the service is not bound or there is no playlist; otherwise true only when
     * the service's playlist is the same as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException, so callers must map menu groups before calling.
     */
    private String getTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Runs its checks in order: storage mounted, playlist present, valid index, not a live stream,
     * and phone support for the ringtone type. Each failure shows a long toast naming the reason;
     * passing all of them starts SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void startSetRingtoneService(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs phone support. For example, a notification
                        // sound on a device whose phone type is NONE still passes because type !=
                        // TYPE_RINGTONE is true.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    // type is the context menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the request code.
    private void setAudioFileWithPermission(int type, int itemIndex) {
        // Stored before any prompt because the permission result and the dialog callbacks arrive
        // later and read these fields instead of the arguments.
        pendingType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog comes first; OK
            // requests the permission and cancel, back or dismiss clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType doubles as the request code, so
                                // onRequestPermissionsResult can map codes 1 to 3 back to the
                                // ringtone types.
                                ActivityCompat.requestPermissions(Radio157783.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: groups 1, 2 and 3 map to the ringtone, notification and
            // alarm types; other values do nothing, and the pending fields are cleared either way.
            switch (type) {
                case 1:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores the request and asks the user to open the system page for modifying settings;
     * onActivityResult resumes the request with the stored values if the permission was granted.
     */
    private void requestWriteSettingsThenSet(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent setSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings page open directly at this app's own
                        // toggle.
                        setSettingsIntent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(setSettingsIntent, REQUEST_SYSTEM_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so only M and
     * later need the runtime check.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the button constant
     * passed as which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the string "radio_event" by lower-casing "Radio" and appending "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty named playlist with the current shuffle mode and repeat OFF, publishes it to
     * the manager, and asks the manager to fill it from the four resource arrays and save the
     * result to the JSON file. The refresh animation runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio157783_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio157783/radio_playlist_97";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The new playlist goes to the manager only; this screen's playlist field changes when
        // PlaylistManagerReceiver handles the expanded broadcast.
        Playlist builtPlaylist = expander.build();
        Radio157783_PlaylistManager.updateCurrentPlaylist(builtPlaylist);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio157783_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio157783_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio157783_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio157783_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio157783_playlist.json");
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * False without a cache service or with a null or empty file name; otherwise checks the path
     * the cache service gives for that name on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the playlist in line with the one the audio service is playing and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and a new playlist exist; when the service has no
        // playlist the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service is on a different playlist that is also not the same as the new
                // one, the method returns without giving the service anything, leaving the other
                // playback alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only when it points at the item the
                    // service is actually playing; otherwise the current item is looked up in the
                    // new playlist, first as an item and then by URI. For example, if the service
                    // plays an item now at position 4 of the reloaded list, index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list shows the right playing or
                // paused marker for the current row.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and with the
     * service's playback, in the background, and returns whether any entry changed. The activity
     * field must be set before execute, because both doInBackground and onPostExecute use it
     * without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio157783 activity;

        @Override
        protected void onPostExecute(Object result) {
            // The result is the boolean returned by doInBackground; a cancelled task or an
            // unchanged cache leaves the list as it is.
            boolean updated = (boolean) result;

            if (!this.isCancelled()) {
                if (updated == true) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued downloads are started only while the device is on Wi-Fi.
                boolean unmetered = NetworkState.isWifi();

                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, nowPlayingItem is
                    // AudioItem.empty(), and matches is false, so no row is marked as playing.
                    AudioItem nowPlayingItem = (matches == true) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled() == true) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matchesNowPlaying = item.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // When the file is gone from disk, the pinned flag is cleared;
                                // once it was cleared, the next pass treats the entry as
                                // unpinned.
                                if (cacheItem.cached == true) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is reset to NONE when the file
                                    // is missing, and pinned otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        }
                                        updated = true;
                                    }
                                }

                                // Queued items start downloading on Wi-Fi if they can be
                                // downloaded and are not live streams; entries still marked
                                // playing or streaming fall back to STOPPED unless they are the
                                // item the service is playing from this playlist.
                                CacheItem.CacheState state = cacheItem.state;
                                if (unmetered == true && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    if (matches == false || matchesNowPlaying == false) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The row the service is playing gets STREAMING, PLAYING or PAUSED
                            // from the live service state; when the service is neither playing nor
                            // paused the row is skipped unchanged.
                            if (matches == true && matchesNowPlaying == true) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = (activity.audioService.isStreaming() == true) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the disk checks run; entries that need no
                    // change hit continue, so updated is set only after a real change.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled() == true) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached == true) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return updated;
        }

    }

    /**
     * Creates the adapter with the radio row layout on first use and otherwise swaps in the
     * current playlist, then restores the saved scroll position. With a playlist and a bound
     * service it also handles pending auto-play: a requested track plays when the service is
     * stopped, or paused on another playlist. For example, with autoPlayTrack 2 and a stopped
     * service, playTrack(2) runs and autoPlayTrack returns to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio157783));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs before any auto-play so the list opens at the row the user last saw.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean playlistsMatch = true;
            if (autoPlayTrack >= 0) {
                playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (playlistsMatch == false))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Reached only when no specific track was requested; without autoPlayOnStart there
                // is nothing to do.
                if (autoPlayOnStart == false) {
                    return;
                }
                playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (playlistsMatch == false))) {
                    playTrack(0);
                }
            }
            // Cleared only here, once a playlist and service were both available; if the service
            // is not bound yet, onServiceConnected does the auto-play instead.
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the screen's
     * own getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Falls back to row 0 when no position was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int first = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when RecyclerView reports NO_POSITION, along with
     * the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (first == RecyclerView.NO_POSITION) {
            first = 0;
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("listIndex", first);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }

    }

    /**
     * When the options menu has not been created yet, the request is remembered and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Clearing the flag keeps a later menu rebuild from restarting an animation that has already
     * ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Does nothing unless the service is playing this screen's playlist. An active service gets
     * its position shown and, while playing, a fresh progress chain; an inactive one shows "0:00";
     * the play/pause buttons are updated in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Removing the callback first keeps a single pending update, so repeated calls do
                // not start several once-a-second chains at once.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts: loaded and expanded results replace the playlist,
     * a missing saved playlist triggers an expand, and errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistsMatch = true;
                // Checked before the playlist is replaced, so it compares the service with the old
                // playlist. By Java precedence this reads a || (b && c): no service means no
                // match, while a service with no playlist counts as a match, so audioService is
                // never null when playlistsMatch is true.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistsMatch = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still set, so the new playlist keeps the shuffle
                // mode the user already had; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio157783_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded playlist is saved straight back to the JSON file after the
                    // adapter is refreshed.
                    savePlaylist();
                    if (playlistsMatch == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused player stops the blinker so the time no longer blinks after the
                    // reload.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the extra save because the expand request already
                // asked the manager to save afterwards; the animation stops even when no playlist
                // came back.
                boolean playlistsMatch = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistsMatch = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio157783_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playlistsMatch == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // IllegalArgumentException for any other string; only ERROR_EXPANDING changes
                    // the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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
     * Receives the audio service's state, position, now-playing text and error broadcasts, and
     * updates the player controls from them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistAdapter adapter;

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another playlist's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // string and for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button, starts the blinker, resets progress to
                    // zero and takes the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Playing runs the full UI refresh, which also restarts the once-a-second
                    // progress chain.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;


                    // Paused shows the play button and stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    // Stopped resets progress to zero, blinks the time and blanks the title unless
                    // it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so the playing marker follows the service.
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0 and shown as "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty or null text becomes the no-track string. A non-empty text while the
                // service is stopped is blanked, unless the title already shows no-track; for
                // example a stopped player with title "Song A" receiving "Song B" shows an empty
                // title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast with no message leaves the
                // title alone.
                String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only for MEDIA_MOUNTED; storage mounted read-only reports a different state and counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager is treated as having phone support; otherwise only
     * PHONE_TYPE_NONE means there is none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        int phoneType = tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Connection for the audio service: on connect it refreshes the UI, agrees on a playlist with
     * the service and runs any pending auto-play; on disconnect it only clears the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            updatePlaybackUi();

            // A paused service on this playlist stops the blinker so the time shows steadily.
            if ((audioService != null && isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // Playlist reconciliation needs both objects; without a playlist the pending auto-play
            // also waits for refreshPlaylistAdapter.
            if (playlist == null || audioService == null) {
                return;
            }

            // A service with no playlist, or an empty one, is given this screen's playlist. When
            // both are the same playlist the screen adopts the service's instance, and the adapter
            // shows it, so list and service share one object and its current index.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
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

            // Any auto-play still pending is done now that the service exists; both flags are
            // cleared so it runs only once. As in the list refresh, it plays only while the service
            // is stopped, or paused on some other playlist.
            boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && (isPlayingCurrentPlaylist() == false));
            if (autoPlayTrack >= 0) {
                if (mayPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                if (mayPlay) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; the last service reference stays in audioService until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection for the cache service: on connect it keeps the service, switches it to the
     * "audio_cache.dat" file and then passes this screen's own cache file name to
     * requestLoadAndDelete, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio157783_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The adapter field is dropped along with the cache service.
            playlistAdapter = null;
        }
    };

    /**
     * Request code for the system write-settings page, matched in onActivityResult.
     */
    private static final int REQUEST_SYSTEM_SETTINGS_PERMISSION = 50;

    private static boolean firstRunFlag = true;
    /**
     * The string resource id of the app's name; -1 means not read yet, and onCreate fills it in.
     */
    int appNameId = -1;
    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Rotation of the default display when the screen was created; -1 until onCreate reads it.
     */
    private int displayRotation = -1;

    /**
     * Inflated once in onCreateDialog and filled each time onPrepareDialog runs for the track info
     * dialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and re-applied when a
     * description is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the text shown in the info dialog and are saved in the instance state, so
     * the dialog can be rebuilt after recreation; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it is saved as a parcelable so a recreated screen can
     * restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running details fetch; it is cancelled from the progress dialog and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Volatile, so a value written on one thread is seen by reads on another.
     */
    volatile String lastBadUrl;
    /**
     * True while the info dialog is open; its OK button and cancel handler set it back to false.
     */
    boolean showingTrackInfo;

    /**
     * False for a null URL or one equal to lastBadUrl; a URL differing from it, or any URL while
     * lastBadUrl is null, gives true.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * Called with a fetch result. The stored task and item are cleared, then the dialog work is
     * posted to the handler so it runs on the handler's thread: the progress dialog is removed,
     * the info strings are built and the info dialog is shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                String lineSeparator = System.getProperty("line.separator");
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Compared by identity with the object TrackInfo2.empty() returns; an empty or
                // null result leaves only the item title and no summary.
                if (info != null && info != TrackInfo2.empty()) {
                    // With a song title the dialog title is the item title, a blank line and the
                    // song; for example "Morning Mix" and "Song A" give "Morning Mix", two line
                    // separators, then "Song A".
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A non-zero status reads as online; the summary then adds current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    trackInfoShoutcast = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                    trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                    trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                    trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always blank here, so onPrepareDialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new result always opens at the top of the dialog.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isDifferentFromLastBad(item.uri);
            }
        });
    }

    /**
     * For the info dialog, fills the title and shows or hides each section by whether its text is
     * empty. For the progress dialog, starts the right fetch task for the pending item: stream,
     * asset or remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled while the view has not been inflated or the dialog is no
                // longer marked as showing.
                if (showingTrackInfo && trackInfoView != null) {
                    final ScrollView scrollView;
                    View label;
                    View line;
                    TextView textView;
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    label = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Same rule as the other sections with the test inverted: a non-empty summary
                    // shows heading, divider and text.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved offset is applied only when a description is shown; post
                            // defers the scroll until after this preparation has finished.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted runnable instead of inside its own prepare call.
                final AudioItem item = pendingTrackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                // Live streams use StreamInfoTask unless the URL equals lastBadUrl, in which case
                // an empty result is shown at once without any network work.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfoDialog(item, info);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 info) {
                            showTrackInfoDialog(item, info);
                        }
                    };
                    // Packaged assets are read through an AssetFileDescriptor; the playlist folder
                    // is prefixed when it is set and not empty, so folder "radio" and uri "a.mp3"
                    // open "radio/a.mp3".
                    if (item.isAsset() == true) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (folder.equals("") == false)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(assetPath)
                            });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog removed, so the user is not left waiting.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is fetched from its URI by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{
                                item.uri
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the two dialogs this screen manages by id: the info dialog keeps its inflated view in
     * trackInfoView, and the progress dialog cancels the running fetch when dismissed with back;
     * other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater factory;

        switch (id) {
            case DIALOG_TRACK_INFO:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from reopening the
                                // dialog after recreation.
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog prog;
                prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The progress dialog is removed here only when a fetch was running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio157783_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the controls and list, restores saved state, then gets a playlist either through the
     * playlist manager or straight from resources, and finally applies the theme colour.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio157783_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps the id already set on the root of radio_controls instead of giving it
            // the stub's id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        // The layout must contain R.id.recycler, since the list is used without a null check here
        // and in the playback paths.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showingInfo = false;
        // showingInfo becomes true when the info dialog was open or a details fetch was pending at
        // save time; it decides the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A requested track is honoured only on a fresh start, so rotating the screen does not
            // start it again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playing automatically only on a fresh start that did not come from the notification.
        autoPlayOnStart = (savedInstanceState == null && fromNotification == false);


        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. On a fresh start the expandable flag is computed here,
        // otherwise it came from the saved state.
        if (Radio157783_PlaylistManager.isLoadingOrExpanding(this) == true) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio157783_track_types, R.array.Radio157783_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio157783_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }

        } else {
            // An expandable playlist is loaded from the JSON file with a max age of one day, or 0
            // while the info dialog is open or a fetch is pending.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio157783_track_types, R.array.Radio157783_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                long maxAge = 0;
                if (!showingTrackInfo && !showingInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expanding is built directly from the four resource
                // arrays and shown at once, without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio157783/radio_playlist_97";
                expander = expander.fromResources(this, R.array.Radio157783_track_files, R.array.Radio157783_track_titles, R.array.Radio157783_track_descriptions, R.array.Radio157783_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's colour until onToolbarSwatchReady supplies a swatch
        // colour.
        applyThemeColor(-1);
    }

    /**
     * Asks the manager to load the JSON playlist with the given max age; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.action.LOAD", null, this, Radio157783_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio157783_playlist.json");
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(expandIntent);
    }

    /**
     * Each key written here must match the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service with player type 3 unless it is bound or a bind is in flight, binds
     * the cache service if needed, and registers the receivers with the local broadcast manager.
     * Each receiver is created only while its field is null, so a second onStart without onStop
     * does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        int audioServiceType = 3;
        if (audioServiceBound == false && audioServiceBinding == false) {
            audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", audioServiceType);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes with the service object kept from an earlier binding, if any; a new binding
        // refreshes again in onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, stops
     * the progress chain and the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (Radio157783_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound == true) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheBound == true) {
            unbindService(cacheServiceConnection);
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

        // The progress chain can be posted on either view, so callbacks are removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropping cached views makes the next lookup fetch them again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; other taps play the
     * row and log a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        eventName = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio157783");
    }

    /**
     * The menu group id names the action and the item id carries the playlist position;
     * onContextItemSelected switches on the group. Track info (group 6) needs a valid item, the
     * ringtone entries need their flags, and downloadable non-live items get download (12) or,
     * once cached, delete (19).
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            int groupId = 6;
            menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs phone support, matching the check in
        // startSetRingtoneService.
        if (ringtoneMenuEnabled == true && hasPhoneService()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled == true) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled == true) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled == true) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        // The offline cache's items for a file that can be downloaded
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Joins title, album, artist and year into one line inside the listening_to string. For
     * example title "Song", album "A" and year "1999" give "Song (A, 1999)"; artist "B" alone
     * gives "Song (B)". Remote items get a space and their URI appended, and an item with no title
     * uses its URI alone.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum == true) {
                        title += album;
                        if (hasArtist == true) {
                            title += ", " + artist;
                        }
                        if (hasYear == true) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist == true) {
                            title += artist;
                            if (hasYear == true) {
                                title += ", " + year;
                            }
                        } else if (hasYear == true) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches on the group id set by onCreateItemContextMenu; item id -1 and unknown groups go
     * to the base class, every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int groupId = menuItem.getGroupId();
        int itemId = menuItem.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem item;
        Intent intent;

        switch (groupId) {
            // The ringtone, notification and alarm groups first need write-settings permission;
            // without it the request waits on the system settings page, otherwise it continues to
            // the storage permission step.
            case 1:
                if (ringtoneMenuEnabled == true) {
                    if (canWriteSettings()) {
                        setAudioFileWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled == true) {
                    if (canWriteSettings()) {
                        setAudioFileWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled == true) {
                    if (canWriteSettings()) {
                        setAudioFileWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;

            // Shares the item's listening text as plain text; a missing playlist or item shows an
            // error toast instead.
            case 4:
                if (shareMenuEnabled == true) {
                    intent = null;
                    int titleId = 0;
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = buildListeningText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            titleId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, titleId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        titleId = R.string.error_no_playlist;
                        Toast.makeText(this, titleId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // The item is stored before showDialog, because onPrepareDialog reads
            // pendingTrackInfoItem to start the fetch.
            case 6: // track info
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Builds a PLAY PendingIntent for the audio service carrying the track index, player
            // type, playlist id, manager prefs name, title and a pending LOAD intent for the JSON
            // playlist, and hands it to the cache download. Each PendingIntent gets its own
            // RequestCodes.next() value, so the two are not merged into one by the system.
            case 11: // download, then play in the background
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist srcPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (srcPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", srcPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio157783_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio157783_PlaylistManager.createLoadIntent(this, "Radio157783_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service with the same autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio157783");
                        } else {
                            Toast.makeText(Radio157783.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloadable non-live items only; a DOWNLOAD intent with autoplay false is used
            // while the cache service is not bound.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Works only while the cache service is bound; otherwise nothing happens.
            case 13: // cancel download
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14: // play
            case 15: // replay
                playTrack(itemId);
                String eventName = getEventName();
                eventName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio157783");
                break;

            // Pause and stop apply only when the service is on this playlist and the chosen row is
            // its current track.
            case 16: // pause
                if (audioService != null) {
                    if (playlist != null) {
                        boolean matches = playlist.isSameAs(audioService.getPlaylist());
                        boolean available = matches && playlist.isCurrentIndex(itemId);
                        if ((matches == true) && (available == true)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 17: // stop
                if (audioService != null) {
                    if (playlist != null) {
                        boolean matches = playlist.isSameAs(audioService.getPlaylist());
                        boolean available = matches && playlist.isCurrentIndex(itemId);
                        if ((matches == true) && (available == true)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;


            // Stops playback when the row is the current track of this playlist in the service,
            // and resets its saved progress to 0 in the cache; other rows only get the progress
            // reset. The list redraws when either happened.
            case 18: // reset
                if (audioService != null) {
                    if (playlist != null) {
                        boolean refresh = false;
                        boolean matches = playlist.isSameAs(audioService.getPlaylist());
                        boolean available = matches && playlist.isCurrentIndex(itemId);
                        if ((matches == true) && (available == true)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            refresh = true;
                        }
                        if (refresh == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;


            // Removes the cached copy directly, or through a DELETE intent while the cache service
            // is not bound.
            case 19: // delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(selectedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is passed as the checker's second argument.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Pins the share item with its icon, or removes it, and keeps the refresh item only when the
     * playlist can be refreshed; a refresh animation requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (shareAsAction == true) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu; unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        String message;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String text = "";
                // An active service supplies the now-playing text, dropped when it is the no-track
                // string, plus the URI of a remote current item; otherwise the playlist's current
                // item is used, and if both give nothing the app name fills the listening text.
                if (audioService != null && audioService.isActive()) {
                    text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, text);
                    } else {
                        text = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat entries act only when a playlist exists.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The position is saved before expanding so the rebuilt list reopens at the same
                // row.
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                eventName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio157783");
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * A vibrant colour of -1 means none was found and the controls keep their background; the
     * swatch colour is applied either way, and -1 there falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int swatchColor) {
        if (vibrantColor != -1) {
            LinearLayout layout;
            toolbarSwatchColor = vibrantColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(swatchColor);
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null)
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and plays its current index, or 0
                    // when there is no playlist.
                    if (audioService != null) {
                        Intent playIntent;
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        String eventName = getEventName();
                        eventName = getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio157783");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // When the service is on this playlist, previous and next go to the service;
                    // otherwise only the local current track moves and the list redraws.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Tapping toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                    // to OFF, falling back to OFF when no playlist exists.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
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
                    break;

                default:
                    break;
            }
    }

    /**
     * For an expandable playlist, the manager's last status decides the refresh on return:
     * EXPANDED expands again and SAVED reloads the file with a one-day max age; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio157783_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so the scroll position survives even when the screen does not stop.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the base class builds the retained object during a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout onCreate used.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any details fetch, stops the blinker and drops the service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 are the ringtone groups passed as codes; a grant starts the service
     * with the stored position. The pending request is cleared afterwards in every case, including
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Back from the system settings page: with the permission now held, a stored request goes on
     * to the storage permission step; without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SYSTEM_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingItemIndex != -1) {
                        setAudioFileWithPermission(pendingType, pendingItemIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
