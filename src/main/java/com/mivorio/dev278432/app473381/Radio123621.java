/*
 * Shows a radio playlist in a RecyclerView with a play/pause/stop control bar, and drives playback
 * by sending intents to a bound AudioService while an AudioCacheService tracks downloaded files.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio123621_PlaylistManager to load or expand it, and that answer arrives later as a local
 * broadcast handled by PlaylistManagerReceiver. onStart binds both services and registers the
 * local receivers, onStop saves, unbinds and unregisters them, and AudioServiceReceiver turns the
 * service's state broadcasts into button, title, time and blink changes. Long-pressing a row opens
 * a context menu whose group ids select track info, sharing, caching or ringtone actions, and
 * several of these pass through permission dialogs before acting. Most methods share
 * currentPlaylist and audioService, and they gate service updates on isPlayingCurrentPlaylist so
 * that a service busy with another playlist is left alone.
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

public class Radio123621 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean firstRun = true;
    /**
     * Created once in the static initializer and shared by every instance; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * Resource id of the app name, looked up in onCreate while still -1; both share actions use it
     * for their fallback text when no track text is available.
     */
    int appNameId = -1;
    /**
     * Ringtone request carried across the rationale dialog, the write-settings screen and the
     * permission callback. The values 1, 2 and 3 mean ringtone, notification sound and alarm
     * sound, as mapped in requestStoragePermission and onRequestPermissionsResult, and -1 means no
     * request. The paths that end a request reset both this field and pendingTrackIndex to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position of the row that the pending ringtone request applies to, or -1 when there
     * is none; onActivityResult and onRequestPermissionsResult read it back once the user has
     * answered.
     */
    private int pendingTrackIndex = -1;
    /**
     * True only for a fresh create that was not launched from a notification. Whichever of
     * onServiceConnected or refreshAdapter can act on it first starts track 0 if the service is
     * free, then clears the flag.
     */
    private boolean startupAutoPlay;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps the
     * last reference across onStop. Every use checks it for null because it stays null until the
     * first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Playlist shown by this screen. It is replaced when the playlist manager broadcasts a loaded
     * or expanded list, and it is swapped for the service's own instance when the two match on
     * connection.
     */
    private Playlist currentPlaylist;
    private Toast toast = null;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * it, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioHolder audioHolder;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start the spinner then; it is kept in the instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true when the playlist is one the
     * manager can expand.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager (load, expand and save) rather than being built
     * directly; onStop and onRestart only talk to the manager when this is set.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Last text written to the title view. It is saved as "StatusText" so it survives recreation,
     * and AudioServiceReceiver compares it with the no_track text before blanking the title.
     */
    private String currentTitle;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;

    private int textColor = -536870913;
    private int highlightColor = -536870913;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. Together with
     * bindRequested it keeps onStart and playTrack from calling bindService again while a bind is
     * already in progress.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Track to start on the first connection, read from the "AutoPlayTrack" intent extra only when
     * there is no saved state; -1 means none. onServiceConnected or refreshAdapter consumes it and
     * also clears startupAutoPlay, because an explicit track takes precedence over the startup
     * default.
     */
    private int autoPlayTrack = -1;
    /**
     * Flag indicating whether to show the ringtone context menu item
     */
    private boolean showRingtoneMenu = false;
    /**
     * Flag indicating whether to show the notification sound context menu item
     */
    private boolean showNotificationMenu = false;
    /**
     * Flag indicating whether to show the alarm sound context menu item
     */
    private boolean showAlarmMenu = false;
    /**
     * Flag indicating whether to show the share context menu item
     */
    private boolean showShareMenu = true;
    /**
     * Flag indicating whether to show the share action in the action bar
     */
    private boolean showShareAction = true;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog from the trackInfo fields below. Those fields and the scroll offset are
     * saved in the instance bundle so a recreated dialog shows the same text at the same place.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). It is saved under
     * "GettingTrackInfo" so a recreated activity restarts the fetch, and it is cleared when a
     * result arrives or the fetch is cancelled.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * URI of the last item whose lookup produced no info. For live streams onPrepareDialog
     * compares against it through isNewBadHtml, and when it matches the dialog opens without a new
     * fetch. volatile makes a write from any thread visible to readers on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel clear
     * it, and onSaveInstanceState checks it before reading the dialog's scroll position.
     */
    boolean showingTrackInfo;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the thread that constructed it; task callbacks use
     * it to show and remove the managed dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Each tick flips the current time view between visible and invisible, which makes the time
     * blink while playback is paused. Callers that stop it also force the view back to VISIBLE
     * because the last tick may have left it hidden.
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
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Updates the seek bar and the time text from the service's position, then schedules itself
     * again one second later for as long as the service reports playing, so the chain ends by
     * itself after a pause or stop. A position of -1 is shown as "0:00". onStop removes it from
     * both views, and refreshPlaybackUi removes any pending copy before posting so that only one
     * chain runs.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    static {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Builds the localized 'listening to' text for an item: the title, followed by album, artist and
     * year in parentheses when any of them is available, and the item's URI for streamable items.
     * Without a title, the URI alone is used.
     *
     * @return the localized 'listening to' text
     */
    private String formatNowPlaying(final AudioItem item) {
        // Starts empty, so an item with neither a title nor a URI yields the listening_to text
        // with an empty argument.
        String trackText = "";
        if (item != null) {
            boolean hasTitle = item.title != null && item.title.length() > 0;
            if (hasTitle) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The details in parentheses are joined with ", " in the order album, artist,
                // year, and missing ones are skipped. For example, title "Song" with no album,
                // artist "Band" and year "1999" gives "Song (Band, 1999)", and a title with only a
                // year gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    final String format = item.title + " (";
                    if (hasAlbum) {
                        String tempString = (format + album);
                        if (hasArtist) {
                            tempString += ", " + artist;
                        }
                        if (hasYear) {
                            tempString += (", " + year);
                        }
                        trackText = tempString;
                    } else {
                        String tempString = format;
                        if (hasArtist) {
                            tempString += artist;
                            if (hasYear) {
                                tempString += (", " + year);
                            }
                        } else if (hasYear) {
                            tempString += year;
                        }
                        trackText = tempString;
                    }
                    trackText += ")";
                } else {
                    trackText = item.title;
                }
                // Only titled items get the URI appended, after one space. An untitled item goes
                // to the else branch, which uses the URI alone whether or not the item is remote.
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Request the WRITE_EXTERNAL_STORAGE permission so we can create a local ringtone
     */
    @SuppressWarnings("SameParameterValue")
    private void requestStoragePermission(final int type, final int itemPosition) {
        // Stored before any dialog opens because the answer arrives later, either in the confirm
        // dialog's listener or in onRequestPermissionsResult, and both read these fields back.
        pendingRequestType = type;
        pendingTrackIndex = itemPosition;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // There are three outcomes: if permission is already granted the method acts at once; if
        // Android advises showing a rationale, a confirm dialog asks first; otherwise the system
        // request is made directly. In both request paths the request code is the type (1, 2 or
        // 3), which onRequestPermissionsResult maps back to a ringtone kind.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The negative case has no break and falls into default, so
                                    // cancel and any other button both clear the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK (Continue)
                                        ActivityCompat.requestPermissions(Radio123621.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so 1, 2 and 3 map to the RingtoneManager ringtone,
            // notification and alarm types. Any other type does nothing, and the pending fields
            // are cleared in every case.
            switch (type) {
                case 1:
                    startSetRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge through as
     * the MAX_AGE_MILLISECS extra. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver answers the first by adopting the
     * list and the second by expanding a new one.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.action.LOAD", null,
                this, Radio123621_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123621_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Receives the fetched info or TrackInfo2.empty(). It clears the running-task fields first,
     * then does all dialog work inside a handler post, so the progress dialog (id 3) is removed
     * and the info dialog (id 2) is shown from the handler's thread even when the caller is a task
     * callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //noinspection deprecation
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // info is compared by reference with TrackInfo2.empty(), so only that exact
                    // object counts as no info. With info, the song title is placed under the item
                    // title after two line separators, for example "Station", a blank line, then
                    // "Now Song". The listener lines follow, one per line, with online or offline
                    // chosen by a non-zero status.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String eol = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcastInfo += (getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + eol);
                        shoutcastInfo += (getString(R.string.metadata_peak_listeners, info.peakListeners) + eol);
                        shoutcastInfo += (getString(R.string.metadata_max_listeners, info.maxListeners) + eol);
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections. Only the title, the listener block and the item's description are
                    // shown, and the scroll position restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    //noinspection deprecation
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode into this screen's playlist and into the service's playlist, which may be
     * the same object. It then stores the mode's enum name under "PLAYLIST_MODE" in the
     * preferences shared by the audio screens. A toast appears only when text is non-empty, so the
     * menu callers pass null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String text) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Works like setShuffleMode, but it goes through audioService.setRepeatMode rather than
     * writing the service playlist's field, and it stores the mode under "REPEAT_MODE". onClick
     * cycles through the modes with a toast, while the options menu sets them silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument.
     * cancelListener covers dismissal by the back key or a touch outside, so callers must reset
     * their pending state in both listeners.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Show/hide the play and pause buttons based on playing state.
     * This method also assumes that if a track is playing in the audio service, it is
     * the current track in the adapter.
     *
     * @param playing flag indicating if the player is playing or paused
     */
    private void updatePlayButtons(final boolean playing) {
        // Pause is shown only when the service is playing and its playlist matches this one. For
        // example, while the service plays another screen's playlist, this screen shows play even
        // though audio is running. The buttons are looked up again if the earlier lookup found
        // nothing.
        boolean showBlinkingTime = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showBlinkingTime) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showBlinkingTime) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI gives false, which for a
     * live stream makes onPrepareDialog show empty info without fetching.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Request the permission needed to write system settings (i.e. system ringtone) so we can create a local ringtone
     * and set the system ringtone/notification/alarm sound.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        // Stored first because the answer arrives later in onActivityResult with request code 50.
        // That method continues with requestStoragePermission for the same type and row once
        // Settings.System.canWrite reports true.
        pendingRequestType = type;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The system screen is opened for this app's own package, so the
                                // user lands directly on the write-settings switch for it.
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Keeps one Toast and only changes its text, so later messages reuse the same instance; null
     * or empty messages are ignored.
     */
    private void showToast(final String message) {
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
     * A swatch of -1 means no colour was supplied, so the primary colour of the toolbar theme is
     * used; if that theme attribute resolves to 0, the previous textColor is kept. highlightColor
     * is derived from the theme's secondary colour against textColor. The control icons are then
     * tinted with SRC_IN, and the title and time texts are recoloured.
     */
    private void applyThemeColors(final int swatch) {
        if (swatch == -1) {
            // No color given, take the foreground color from the toolbar theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                textColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            textColor = swatch;
        }

        highlightColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            highlightColor = ThemeUtils.getSecondaryColor(themedContext, textColor);
        }

        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        final TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        final ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the audio file selected via the context menu as a ringtone/notification/alarm
     *
     * @param itemPosition the position of the item in the playlist adapter
     * @param ringtoneType the type of ringtone to set
     */
    private void startSetRingtone(final int itemPosition, final int ringtoneType) {
        // The checks run in order, and each failure shows a long toast and stops: external storage
        // must be mounted, a playlist must exist, the position must be valid and the item must not
        // be a live stream. Ringtones additionally need a device with telephony. On success the
        // item, its playlist folder and the type go to SetRingtoneService, whose outcome is
        // broadcast to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(itemPosition)) {
                    item = currentPlaylist.getItem(itemPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeString = getRingtoneName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // isPhoneCapable treats a missing TelephonyManager as capable, so only a
                    // device that reports PHONE_TYPE_NONE is refused here; notification and alarm
                    // sounds are allowed without telephony.
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getRingtoneName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Set the time text field in the music control bar
     *
     * @param time the time in formatted form
     */
    private void setTimeText(final String time) {
        // Looked up on first use and then cached; if the layout has no such view, the text is not
        // written.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Start playback on the track at itemIndex.
     *
     * @param itemIndex the index of the track to play in the PlaylistAdapter
     */
    private void playTrack(final int itemIndex) {
        // Moves the playlist cursor first, so the service, which receives the same playlist
        // object, starts from the chosen row. The item is fetched from the adapter only to confirm
        // the row exists; nothing is sent when the adapter has no item at that index or the
        // service is not connected yet.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The PLAY intent carries the index explicitly, and the service's autoplay is switched
            // off before the intent is started.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            // Reset views
            titleView = null;
            // The title view was just cleared, which makes refreshPlaybackUi look it up again and
            // rewrite the title from the service, since that method only sets the title while
            // titleView is null. When the service is not yet bound, the same play intent is used
            // to bind, and onServiceConnected then refreshes the UI; otherwise the UI is refreshed
            // here at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(final String title) {
        // Cached so it can be saved as "StatusText" and compared against the no_track text by
        // AudioServiceReceiver.
        currentTitle = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Get a localized string representing ringtone_name in the specified type
     *
     * @param ringtoneType the type of ringtone; either RingtoneManager.TYPE_RINGTONE,
     *                     RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM
     * @return the localized string version of ringtone_name in the specified type
     */
    private String getRingtoneName(final int ringtoneType) {
        // Only the three RingtoneManager types have names; anything else throws
        // IllegalArgumentException, so callers must pass one of them.
        int nameId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio123621_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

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
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Either way of closing clears the flag, so onSaveInstanceState
                                // stops reading the dialog's scroll offset and a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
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
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a fetch runs stops the task and forgets the pending
                        // item, so a recreated activity will not restart it. It also removes the
                        // dialog so that the next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            //noinspection deprecation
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // In the info dialog, each section (artist, album, year, listener block and description)
        // is shown with its heading and divider only when its text is non-empty, and hidden
        // otherwise. The title falls back to track_has_no_title when empty. The fields were filled
        // by showTrackInfo or restored from the bundle.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View sourceHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View sourceLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView sourceView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sourceHeading != null) {
                        sourceHeading.setVisibility(View.VISIBLE);
                    }
                    if (sourceLine != null) {
                        sourceLine.setVisibility(View.VISIBLE);
                    }
                    if (sourceView != null) {
                        sourceView.setText(trackInfoShoutcast);
                        sourceView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sourceHeading != null) {
                        sourceHeading.setVisibility(View.GONE);
                    }
                    if (sourceLine != null) {
                        sourceLine.setVisibility(View.GONE);
                    }
                    if (sourceView != null) {
                        sourceView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, so it runs after the
                        // current pass, once the description text has been set. It is restored
                        // only when a description exists, because that is the content that
                        // scrolls.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Opening the progress dialog starts the fetch for pendingInfoItem. A live stream is
            // fetched with StreamInfoTask only when its URI differs from lastBadHtml; otherwise
            // the info dialog opens straight away with empty info. Other items use AssetInfoTask
            // for packaged assets and RemoteInfoTask for everything else.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean isNew = isNewBadHtml(item.uri);
                    if (isNew) {
                        pendingInfoItem = item;
                        // A null result is treated as TrackInfo2.empty(). Real info opens the info
                        // dialog through showTrackInfo. Empty info records the URI in lastBadHtml
                        // and only removes the progress dialog, so no info dialog appears.
                        TrackInfoTask.Listener taskHandler = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 result) {
                                infoTask = null;
                                pendingInfoItem = null;
                                TrackInfo2 trackInfo = result != null ? result : TrackInfo2.empty();
                                if (trackInfo != TrackInfo2.empty()) {
                                    if (trackInfo != null) {
                                        showTrackInfo(item, trackInfo);
                                    }
                                } else {
                                    lastBadHtml = item.uri;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                //noinspection deprecation
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(taskHandler);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoTask.Listener taskHandler = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 result) {
                            infoTask = null;
                            pendingInfoItem = null;
                            TrackInfo2 trackInfo = result != null ? result : TrackInfo2.empty();
                            if (trackInfo != TrackInfo2.empty()) {
                                if (trackInfo != null) {
                                    showTrackInfo(item, trackInfo);
                                }
                            } else {
                                lastBadHtml = item.uri;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            //noinspection deprecation
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskHandler);
                        infoTask = assetTask;
                        try {
                            // An asset path is relative to the playlist folder when one is set:
                            // folder "radio" and URI "a.mp3" open "radio/a.mp3", while a null or
                            // empty folder leaves the URI unchanged.
                            String assetPath = item.uri;
                            if (currentPlaylist != null && currentPlaylist.folder != null && !"".equals(currentPlaylist.folder)) {
                                assetPath = currentPlaylist.folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(afd);
                        } catch (IOException ex) {
                            // The asset could not be opened, so the task is never started; the
                            // fetch state is cleared and the progress dialog is removed through
                            // the handler.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //noinspection deprecation
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask urlTask = new RemoteInfoTask(taskHandler);
                        infoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to wait for, for example after a restore
                // where no fetch was running, so the progress dialog is removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //noinspection deprecation
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /*
     * LifeCycle methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Creation runs in this order: inflate the control bar, wire the buttons, set up the list,
        // restore saved fields, read intent extras, obtain the playlist, load the ad and apply the
        // theme colours. The buttons are wired only after the stub is inflated because they belong
        // to the inflated layout.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio123621_activity_title);

        ViewStub musicBar = (ViewStub) findViewById(R.id.music_controls);
        if (musicBar != null) {
            // The control bar is a ViewStub replaced by radio_controls; NO_ID keeps the inflated
            // layout's own id instead of assigning it the stub's id.
            musicBar.setLayoutResource(R.layout.radio_controls);
            musicBar.setInflatedId(View.NO_ID);
            View barView = musicBar.inflate();
            if (barView == null) {
                musicBar.setVisibility(View.GONE);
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

        // showingInfo also becomes true when a fetch was in progress. Either flag makes the
        // playlist load below ask for a maximum age of 0.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Restored so that a live stream that already gave no info is not fetched again after
            // recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            // The auto-play track is honoured only on a fresh create, so a rotation does not
            // restart it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // We'll auto play unless we're being restored from a pause (from savedInstance being non-null) or
        // we're launching from a notification touch
        startupAutoPlay = savedInstanceState == null && !launchedFromNotification;
        // When the manager is idle, an expandable playlist is requested from it and arrives later
        // by broadcast. The age limit is 0 while track info is involved, and one day otherwise
        // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms). A playlist that cannot be expanded is built
        // here from the four resource arrays and shown at once. When the manager is busy, no new
        // request is sent: the flags are recomputed only on a fresh start, and the spinner starts
        // if the manager is expanding.
        if (!Radio123621_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio123621_track_types,
                    R.array.Radio123621_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum playlist age of one day, unless track info is being shown
                requestPlaylistLoad(showingTrackInfo || showingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The track files, titles, descriptions and types come from four parallel resource
                // arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio123621/radio_playlist_37";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio123621_track_files,
                        R.array.Radio123621_track_titles, R.array.Radio123621_track_descriptions,
                        R.array.Radio123621_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = currentShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                // currentPlaylist is still null at this point, so currentShuffleMode falls back to
                // the service's mode or SEQUENTIAL; repeat always starts OFF.
                currentPlaylist = withTracks.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio123621_track_types,
                        R.array.Radio123621_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio123621_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create and load banner ad
        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When showShareAction is set, the share item is pinned to the action bar with its own
        // icon; otherwise it is removed. The refresh item is kept only when the playlist can be
        // refreshed, and a spinner that was requested before the menu existed starts now that
        // refreshItem is known.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContentLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and stops the blink; unbinding and receiver removal already
        // happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Refresh stores the scroll position before asking the manager to expand the playlist
        // again. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        switch (item.getItemId()) {

            case R.id.refresh:
                saveState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio123621");
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // The share text prefers the service's now-playing text, wrapped in listening_to
                // unless it is empty or equals the no_track string, with the URI appended for
                // remote items. Without a service track it uses the playlist's current row through
                // formatNowPlaying, and with neither it falls back to the app name.
                String textToShare = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text;
                    text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    textToShare = formatNowPlaying(currentPlaylist.getCurrentItem());
                }
                String shareText;
                if (textToShare.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                } else {
                    shareText = textToShare;
                }
                Intent shareActivity = new Intent(Intent.ACTION_SEND);
                shareActivity.setType("text/plain");
                shareActivity.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareActivity);
                handled = true;
                break;

            // The repeat items count as handled only when a playlist exists; otherwise the menu
            // item goes to the superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playback state on every pause, so restoreScroll finds a
        // value after any return to the screen.
        saveState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // Only manager-backed playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, SAVED reloads with a one-day limit, and any other status leaves the playlist
        // as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio123621_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The keys written here must match the ones onCreate reads. The dialog's scroll offset is
        // read live and written only while the info dialog is showing.
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    @Override
    public void onStart() {
        // Binds the audio service with player type 3 once per start, binds the cache service, and
        // registers each receiver only while its field is null, so repeated starts do not register
        // twice. audioService keeps its reference from an earlier connection across onStop, so
        // refreshPlaybackUi can redraw before the new connection completes.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            // Registration and delivery both go through LocalBroadcastManager, so only intents
            // sent through it within this process reach these receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Teardown mirrors onStart. A manager-backed playlist is saved unless the manager is
        // already saving or expanding, the cache sync task is cancelled, both services are unbound
        // with their flags reset, and the receivers are unregistered. Ticker callbacks are removed
        // before the cached views are dropped, because removeCallbacks needs the view.
        super.onStop();

        if (playlistExpandable &&
                !Radio123621_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel CacheSyncTask (it may still be running)
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting bindRequested here lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and sends PLAY with the playlist's current index
        // (0 without a playlist) and player type 3; pause and stop send the service's own actions.
        // Previous and next go to the service only while it plays this playlist; otherwise they
        // just move this playlist's cursor and redraw the rows.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio123621");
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on currentShuffleMode, with
                // a toast naming the new state.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a
                // playlist at ONE_TRACK moves to ALL_TRACKS and shows repeating_all_songs. Without
                // a playlist the cycle starts from OFF.
                Playlist.RepeatMode mode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other tapped row starts playing.
        if (index >= 0) {
            playTrack(index);
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio123621");
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each menu item's id is the row index and its group id selects the action, so
        // onContextItemSelected reads both back. The groups added here are 6 for track info, 1 for
        // ringtone (only with its flag set and a telephony-capable device), 2 for notification
        // sound, 3 for alarm sound and 4 for share. Downloadable items that are not live streams
        // also get 19 to delete them from the cache when cached, or 12 to download them otherwise.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(itemIndex)) {
            final AudioItem item = currentPlaylist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, itemIndex,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isPhoneCapable()) {
                menu.add(1, itemIndex,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, itemIndex,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, itemIndex,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, itemIndex,
                        Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache for a file that can be downloaded (groups 19 and 12)
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (cacheService != null && cacheService.isCached(item.uri)) {
                    menu.add(19, itemIndex, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id set when the menu was built and uses the item id as the
        // playlist position; an id of -1 and unknown groups go to the superclass.
        int itemPosition = item.getItemId();
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 11:
                // Download and play
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download-then-play wraps the service's PLAY intent in a PendingIntent
                        // that is passed to the cache service's download request. Each
                        // PendingIntent gets a fresh request code from RequestCodes.next, because
                        // PendingIntents whose intents differ only in their extras would otherwise
                        // be matched to an existing one. The play intent also carries a
                        // PendingIntent that reloads this screen's playlist file.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = audioItem.title;
                        Intent resultIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null,
                                this, AudioService.class);
                        resultIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemPosition);
                        resultIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            resultIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        resultIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio123621_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            resultIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio123621_PlaylistManager.createLoadIntent(this,
                                "Radio123621_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        resultIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent resultPendingIntent = PendingIntent.getService(this,
                                requestCode, resultIntent, 0);
                        if (resultPendingIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with autoplay set and the
                            // play PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, resultPendingIntent);
                            } else {
                                Intent playIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                playIntent
                                        .putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                playIntent
                                        .putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                playIntent
                                        .putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
                                                resultPendingIntent);
                                startService(playIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio123621");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 19:
                // Delete from cache
                if (currentPlaylist != null) {
                    // Deleting from the cache works whether or not the cache service is bound: it
                    // is called directly when bound, and otherwise a DELETE intent carrying the
                    // URI is sent.
                    AudioItem audioItem = currentPlaylist.getItem(itemPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.mivorio.dev278432.app473381.extra.FROM_URI",
                                    audioItem.uri
                            );
                            startService(intent);
                        }
                    }
                }
                break;
            case 12:
                // Download without playing
                if (currentPlaylist != null) {
                    // A plain download; when it goes through an intent, autoplay is set to false.
                    AudioItem audioItem = currentPlaylist.getItem(itemPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (currentPlaylist != null && cacheService != null) {
                    // Cancelling a download needs the bound cache service; without it, nothing
                    // happens.
                    AudioItem audioItem = currentPlaylist.getItem(itemPosition);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play
                playTrack(itemPosition);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio123621");
                break;
            case 6:
                // Track info
                if (currentPlaylist != null) {
                    // Track info only stores the item and opens the progress dialog; the fetch
                    // itself starts in onPrepareDialog.
                    AudioItem audioItem = currentPlaylist.getItem(itemPosition);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        //noinspection deprecation
                        showDialog(3);
                    }
                }
                break;
            case 16:
                // Pause
                if (audioService != null && currentPlaylist != null) {
                    // Pause acts only when the service plays this playlist and the chosen row is
                    // its current row, so a menu opened on another row does not affect playback;
                    // stop below uses the same check.
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    boolean canModify = samePlaylist && currentPlaylist.isCurrentIndex(itemPosition);
                    if (samePlaylist && canModify) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && currentPlaylist != null) {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    boolean canModify = samePlaylist && currentPlaylist.isCurrentIndex(itemPosition);
                    if (samePlaylist && canModify) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Reset progress
                if (audioService != null && currentPlaylist != null) {
                    // On the playing row, reset progress stops the service first and then zeroes
                    // the stored progress. On any other row it only zeroes the stored progress,
                    // which needs the cache service. The list is redrawn whenever progress was
                    // reset.
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    boolean canModify = samePlaylist && currentPlaylist.isCurrentIndex(itemPosition);
                    boolean needUpdate = false;
                    if (samePlaylist && canModify) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            String uri = currentPlaylist.getUri(itemPosition);
                            cacheService.setItemProgress(uri, 0);
                        }
                        needUpdate = true;
                    } else if (cacheService != null) {
                        String uri = currentPlaylist.getUri(itemPosition);
                        cacheService.setItemProgress(uri, 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 1:
                // Set as ringtone
                if (showRingtoneMenu) {
                    // Ringtone-type actions first need permission to write system settings. With
                    // it they go on to the storage permission check; without it the settings
                    // screen is opened. The type number (1, 2 or 3) matches the group id.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemPosition);
                    } else {
                        requestWriteSettingsPermission(1, itemPosition);
                    }
                }
                break;
            case 2:
                // Set as notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemPosition);
                    } else {
                        requestWriteSettingsPermission(2, itemPosition);
                    }
                }
                break;
            case 3:
                // Set as alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemPosition);
                    } else {
                        requestWriteSettingsPermission(3, itemPosition);
                    }
                }
                break;
            case 4:
                // Share
                if (showShareMenu) {
                    // Sharing one row builds the same listening_to text as the share action, but
                    // from that row rather than from the current track.
                    Intent shareActivity = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemPosition);
                        if (audioItem != null) {
                            String textToShare = formatNowPlaying(audioItem);
                            String shareText;
                            if (textToShare.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            } else {
                                shareText = textToShare;
                            }
                            shareActivity = new Intent(Intent.ACTION_SEND);
                            shareActivity.setType("text/plain");
                            shareActivity.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareActivity != null) {
                        startActivity(shareActivity);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. If the permission is now granted, the
        // pending ringtone request continues to the storage check; otherwise it is dropped.
        switch (requestCode) {
            case 50:
                // Returned from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type passed to requestPermissions, so 1, 2 and 3 map to
        // ringtone, notification and alarm. A grant sets the sound for the stored row, and a
        // denial shows nothing. The pending fields are cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Binding callback for AudioService: it stores the service, redraws, starts the blink if this
     * playlist is paused, reconciles the two playlists and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get service
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Check whether we're playing the current playlist and add blinking if so
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Set playlist in service if not already set & compatible
            if (currentPlaylist != null && audioService != null) {
                // A service with an empty playlist takes this one. A matching service playlist
                // replaces ours and becomes the adapter's list, so the rows show the service's
                // current index and state. A non-matching playlist is left in the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Check if this playlist is play-compatible
                    boolean match = currentPlaylist.isSameAs(servicePlaylist);
                    if (match) {
                        currentPlaylist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update list adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play is allowed only when the service is stopped, or paused on another
                // playlist, so nothing starts while audio plays or while this playlist is paused.
                // An explicit autoPlayTrack wins over the startup default of track 0, and both
                // requests are cleared whether or not playback started.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !isPlayingCurrentPlaylist());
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

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Get service
            final ServiceBinder binder = (ServiceBinder) service;
            // Stores the cache service, then passes it the shared cache file name through
            // switchToFile and this screen's own cache file name through requestLoadAndDelete.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio123621_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioHolder = null;
        }
    };

    /**
     * The gate used across the activity: true only with a connected service whose playlist
     * isSameAs this screen's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Return the SharedPreferences instance shared by all AudioActivities
     *
     * @return the SharedPreferences instance
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the shuffle mode used for this activity's playlists.
     *
     * @return the shuffle mode
     */
    @SuppressWarnings({"UnnecessaryLocalVariable", "ConstantConditions"})
    private Playlist.ShuffleMode currentShuffleMode() {
        // Priority order: this screen's playlist first, then the service's shuffle mode, then
        // SEQUENTIAL when neither exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScroll() {
        // Reads the row index that saveState stores in this activity's private preferences,
        // defaulting to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private boolean canWriteSettings() {
        // The runtime write-settings permission exists from API 23 (M); below that, the method
        // reports true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) :
                true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void refreshAdapter() {
        // Creates the adapter on first use, with this activity as both the row-click and the
        // context-menu listener, and afterwards only swaps its playlist. It then restores the
        // scroll and, when the service is already connected, runs any pending auto-play under the
        // same rule as onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_radio123621));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreScroll();

        if (currentPlaylist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startupAutoPlay) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending it returns without touching startupAutoPlay. When the
                // service is not connected yet, both flags stay set for onServiceConnected.
                return;
            }
            startupAutoPlay = false;
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, including
        // read-only, counts as unavailable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        // If the refresh menu item exists, it shows the spinner layout at once; otherwise
        // startProgressWhenReady stays true so that onCreateOptionsMenu starts the spinner later.
        boolean start = true;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_action_view);
            start = false;
        }
        startProgressWhenReady = start;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws only while the service plays this playlist. The title is rewritten from the service
     * only when titleView is null, which is the case on first use and after playTrack or onStop
     * has cleared it. The ticker is removed before it is posted, so repeated calls keep a single
     * one-second chain.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String timeText = "0:00";
                    if (pos != -1) {
                        timeText = TimeFormatter.format(pos);
                    }
                    setTimeText(timeText);
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressTicker);
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                } else {
                    String timeText = "0:00";
                    setTimeText(timeText);
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * A playlist with name, modes and owner, built without the track resources that onCreate adds
     * through fromResources, is handed to the manager with setCurrentPlaylist. The EXPAND intent
     * names the four resource arrays that hold the tracks and the file to save to afterwards. The
     * outcome arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and both stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio123621_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio123621/radio_playlist_37";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio123621_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio123621_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio123621_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio123621_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio123621_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123621_playlist.json");
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Nothing is stored until the layout manager exists. Along with the list position, it stores
     * the playlist's playback state name and current index; commit writes them synchronously
     * before onPause returns.
     */
    private void saveState() {
        if (layoutManager != null) {
            // NO_POSITION when no row is fully visible, stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        prefsEditor.putString("playerState", currentPlaylist.playbackState.name());
                        prefsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist rather than through
     * the intent, so it must be set before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.action.SAVE", null,
                this, Radio123621_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123621_playlist.json");
        Radio123621_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Hand a freshly loaded playlist to the audio service, keeping the service's current track position
     * when the service plays a matching playlist.
     */
    private void syncServicePlaylist(final Playlist playlist) {
        // Example: the service plays list A at index 4, and the manager delivers list B that
        // isSameAs A. If A's row 4 still holds the service's current item, B's cursor moves to 4.
        // Otherwise the item is searched in B with indexOf and then indexOfUri, and the cursor
        // moves only to a valid index. B also takes the service's playback state. If the service
        // holds B itself, only the state is copied. A non-matching playlist makes the method
        // return without handing B over, and a service with no playlist receives B directly.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Try to find placement for the item the service is playing
                    int newPosition = servicePlaylist.getCurrentIndex();
                    if (newPosition == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(newPosition),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newPosition = playlist.indexOf(item);
                            if (newPosition == -1) {
                                newPosition = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    if (playlist.isValidIndex(newPosition)) {
                        playlist.setCurrentIndex(newPosition);
                    }
                }
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /*
     * Inner classes
     */

    /**
     * Class to manage cache state
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Radio123621 activity;

        /**
         * Checks every playlist row against the cache service and the files on disk in the
         * background, and returns whether any cache state changed so that onPostExecute can redraw
         * the list. All reads go through the activity field.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            /*
             * Bring the cache state of each playlist item in line with the files on disk
             * and with the state of the audio service.
             */

            boolean syncAdapter = false;

            if (activity.currentPlaylist != null && activity.cacheService != null) {

                boolean isOnline = NetworkState.isOnline();

                // With a service connected, each row is compared against the service's current
                // item when the service plays this playlist, and against AudioItem.empty()
                // otherwise.
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // Ask the service for the item that is currently playing
                    AudioItem serviceItem = null;
                    if (playingCurrentPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int size = activity.currentPlaylist.size();
                    boolean needsSave = false;
                    // The loop checks isCancelled again on each row, so the cancel in onStop ends
                    // it early.
                    for (int s = 0; s < size && !isCancelled(); s++) {
                        AudioItem item = activity.currentPlaylist.getItem(s);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        boolean isCurrentTrack = item.isSameAs(serviceItem);

                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A pinned entry whose file is gone loses its pin. An unpinned
                            // DOWNLOADED entry gains the pin when its file exists and drops to
                            // NONE when it does not, and either DOWNLOADED outcome counts as a
                            // change.
                            if (cacheItem.cached) {
                                // Remove the pinned flag if the file cannot be found.
                                boolean found = false;
                                if (activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    found = file.exists();
                                }
                                if (!found) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    needsSave = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = false;
                                if (activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    found = file.exists();
                                }
                                if (found) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    // File is not there. Change the state appropriately.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsSave = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Rows still QUEUED are handed to the download when the device is
                            // online. Rows marked PLAYING or STREAMING are set to STOPPED unless
                            // they are the service's current track on this playlist.
                            if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                // Start queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // Make sure the state of cached items is correct
                                if (!playingCurrentPlaylist || !isCurrentTrack) {
                                    // We have an item that should be stopped
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsSave = true;
                                }
                            }
                        }
                        // The service's current row then gets STREAMING or PLAYING while audio
                        // runs, and PAUSED when paused; a stopped service leaves it unchanged.
                        if (playingCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                needsSave = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                needsSave = true;
                            }
                        }
                    }
                    if (needsSave) {
                        syncAdapter = true;
                    }
                } else {
                    // Without a service only the file checks above run, and no playback states are
                    // touched.
                    int size = activity.currentPlaylist.size();
                    boolean needsSave = false;
                    for (int s = 0; s < size && !isCancelled(); s++) {
                        AudioItem item = activity.currentPlaylist.getItem(s);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // Remove the pinned flag if the file cannot be found.
                                boolean found = false;
                                if (activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    found = file.exists();
                                }
                                if (!found) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    needsSave = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = false;
                                if (activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    found = file.exists();
                                }
                                if (found) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    // File is not there. Change the state appropriately.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsSave = true;
                            }
                        }
                    }
                    if (needsSave) {
                        syncAdapter = true;
                    }
                }
            }
            return syncAdapter;
        }

        @Override
        protected void onPostExecute(Boolean needsReset) {
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && needsReset) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * This class is a receiver for state change broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored while the service plays a different playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we're not playing the current playlist, don't listen
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new state
                String newState = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum's name. valueOf throws IllegalArgumentException
                // for an unknown name and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                // Paused shows play and starts the time blink. Preparing writes the new title,
                // shows pause, stops the blink and resets the time to 0:00. Playing redraws and
                // restarts the ticker through refreshPlaybackUi. Stopped resets the seek bar and
                // time, shows play, and blanks the title unless it already shows no_track.
                switch (state) {
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Notify the adapter no matter what the state is so that it can handle the change the way it likes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // The position arrives in SEEK_POSITION, or 0 when the extra is missing. It
                    // goes to the seek bar when one exists, and is always shown as text.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the service is stopped and the
                // title shows something other than no_track, the title is blanked instead of
                // showing the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        currentTitle != null &&
                        !currentTitle.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    /**
     * This class is a receiver for local broadcasts from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded lists are adopted the same way. The service-match flag is taken
            // before the swap, repeat is reset to OFF, and the service is synced before the
            // adapter is refreshed. A loaded list is also saved back, and the UI and blink are
            // redrawn.
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A service without a playlist counts as matching here, so it receives the new
                // playlist below.
                boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));

                Playlist.RepeatMode copyRepeat = Playlist.RepeatMode.OFF;
                // Read before the swap, because afterwards currentShuffleMode would return the
                // mode of the manager's playlist; this way the old mode carries over.
                Playlist.ShuffleMode copyShuffle = currentShuffleMode();
                Playlist remotePlaylist = Radio123621_PlaylistManager.getCurrentPlaylist();
                if (remotePlaylist != null) {
                    currentPlaylist = remotePlaylist;
                    currentPlaylist.repeatMode = copyRepeat;
                    currentPlaylist.shuffleMode = copyShuffle;
                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();

                    savePlaylist();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Check whether we're playing the current playlist and add blinking if so
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist - expand it
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode copyRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode copyShuffle = currentShuffleMode();
                Playlist remotePlaylist = Radio123621_PlaylistManager.getCurrentPlaylist();
                if (remotePlaylist != null) {
                    currentPlaylist = remotePlaylist;
                    currentPlaylist.repeatMode = copyRepeat;
                    currentPlaylist.shuffleMode = copyShuffle;
                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner even when the manager delivered no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast names a PlaylistStatus; only ERROR_EXPANDING stops the
                // spinner, and other statuses are ignored.
                String errorStatus = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

}
