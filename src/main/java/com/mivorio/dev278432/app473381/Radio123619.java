/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with play, pause and stop buttons, a time display that blinks while paused, and a long-press
 * menu for each track. The playlist is either built at once from track resource arrays or
 * requested from Radio123619_PlaylistManager, whose answers arrive as local broadcasts that
 * install the list and pass it on to the audio service. Playback commands go out as startService
 * intents whose actions come from the bound service. State, position and now-playing text come
 * back through AudioServiceReceiver, which ignores them unless the service holds the shown
 * playlist. Service binding and receiver registration happen in onStart and are undone in onStop.
 * Setting a track as a ringtone, notification or alarm sound passes through the system settings
 * grant and then the storage permission, and pendingRequestCode and pendingTrackIndex carry the
 * request between those callbacks.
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
 * The activity is its own click listener for the control buttons and also both PlaylistAdapter
 * callbacks, which is why refreshPlaylistView passes this three times when it creates the adapter.
 * Row taps arrive in onItemClick and long presses in onCreateItemContextMenu, whose group ids
 * onContextItemSelected later dispatches.
 */
public class Radio123619 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ItemContextListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int swatchColor;
    private String statusText;
    /**
     * Obtained from the binder in audioConnection, so it stays null until the first connection
     * completes. onStop unbinds but leaves the reference in place, and only onDestroy clears it,
     * so most methods test it for null rather than relying on audioServiceBound.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection when the cache service binds. While it is null, the context menu
     * actions fall back to starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop; its doInBackground reads the playlist and service fields
     * through its activity reference.
     */
    private Radio123619.CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    private Toast toast = null;

    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistView and audioConnection first sees both a playlist and a service consumes
     * it. That method starts track 0 when the service is idle and clears the flag, so the other
     * one does not start playback a second time.
     */
    private boolean autoStartPending;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation request made before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found. It is saved across
     * recreation under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need the playlist
     * manager. It selects the load or expand path in onCreate and onRestart, and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Playlist playlist;
    /**
     * Both colours start as mostly opaque white in ARGB form until applyToolbarColor replaces them
     * with the theme or swatch colour.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private AudioHolder cacheSession;
    /**
     * audioServiceBound turns true in onServiceConnected. bindPending is raised before each
     * bindService call, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindPending = false;

    /**
     * These fields hold the content of the track info dialog (id 2). onSaveInstanceState writes
     * each under its own key and onCreate reads them back, so a rotation redisplays the same text;
     * trackInfoScrollY keeps the scroll offset of the description.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * isNewHtml compares an item address with this value. When they are equal, the live stream
     * branch of onPrepareDialog skips StreamInfoTask and shows empty stream info. It is kept
     * across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Non-null from the moment a track info fetch is requested until its result is posted.
     * onSaveInstanceState stores it as "GettingTrackInfo", and onCreate treats its presence as an
     * unfinished fetch, passing a zero age limit to loadPlaylist.
     */
    AudioItem contextItem;
    /**
     * The running info task; the cancel listener of the progress dialog and onDestroy both cancel
     * it with interruption allowed.
     */
    TrackInfoTask infoTask;
    /**
     * -1 means not looked up yet; onCreate fills it with AppInfo.getAppNameId, and both share
     * paths use it for their fallback text.
     */
    int appNameResId = -1;

    /**
     * With these initial values, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries, and the matching cases in onContextItemSelected check the same flags before acting.
     * shareOptionEnabled controls the share action in the toolbar; shareMenuEnabled controls the
     * share entry for each track.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    private BlinkController blinker;
    /**
     * Phase of the blink cycle, flipped on every tick of the blinker runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that constructed it; the info
     * task callbacks use it to touch dialogs and fields there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track position from the "AutoPlayTrack" launch extra. It is read only when there is no saved
     * state, so a rotation does not restart playback; -1 means none. It takes precedence over
     * autoStartPending and is cleared once consumed.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Carry a sound-assignment request across the write settings screen, the rationale dialog and
     * the permission callback. Codes 1, 2 and 3 mean ringtone, notification and alarm. Every path
     * that finishes or abandons the request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The blinker runnable hides and shows currentTimeView on alternate ticks; startBlinking runs
     * it while the service is paused, and stopBlinking leaves the view visible.
     */
    public Radio123619() {
        super();
        // Blinks the current time while playback is paused.
        blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // blinkVisible starts false, so the first tick hides the time, the second
                    // shows it, and so on; each full off-on cycle takes two ticks.
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Builds the share text for an item. The title is followed by whichever of artist, album and
     * year are non-empty, in brackets and separated by commas, and remote items get their address
     * appended after a space. For title "Song", artist "Ann", year "1999" and no album, the inner
     * text is "Song (Ann, 1999)". An item without a title falls back to its address, and a null
     * item yields the listening_to string formatted with an empty argument.
     */
    private String formatNowPlaying(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one detail exists, so a bare title stays
                // as it is, "Song" rather than "Song ()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // With neither artist nor album, the year stands alone, giving "Song
                        // (1999)". With an album but no artist, the following else branch puts the
                        // album first, giving "Song (Best Of, 2001)".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items append their address after a space, so a title "Song" becomes "Song
                // " followed by the address; local items keep the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String address = item.uri;
                if (address != null && address.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, because the rationale dialog, the system permission dialog and
     * onRequestPermissionsResult all run later and read pendingRequestCode and pendingTrackIndex
     * instead of the arguments. When WRITE_EXTERNAL_STORAGE is already granted, it applies the
     * sound at once and clears the pending pair; codes other than 1, 2 or 3 are ignored.
     */
    private void requestSoundPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that an explanation is due, the rationale dialog comes first.
            // OK launches the system request with the stored code; Cancel or dismissing the dialog
            // abandons the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio123619.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No rationale is needed, so the permission is requested directly. The answer arrives
            // in onRequestPermissionsResult, which uses pendingTrackIndex and then clears both
            // pending fields.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: // ringtone
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // notification
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // alarm
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Radio123619_PlaylistManager to read the playlist JSON file, passing the age limit as an
     * extra. onCreate passes 0 when a track info dialog or fetch is being restored and one day
     * otherwise; onRestart passes one day. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.action.LOAD", null,
                this, Radio123619_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123619_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the result of a live-stream info fetch. infoTask and contextItem are cleared first,
     * so a state save after this point no longer records a pending fetch. The dialog work is
     * posted to handler, so it runs on the handler's thread whatever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        contextItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 instead of dismissing it makes the next showDialog(3)
                    // build a new progress dialog and run onPrepareDialog again, which is what
                    // starts a fetch.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to three places: the shown playlist, the playlist held by the audio service,
     * and the PLAYLIST_MODE preference in the audio preferences file. A null or empty message
     * keeps it silent, which is how the options menu calls it; the shuffle indicator passes a
     * message and gets a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Pushes the repeat mode to the service through setRepeatMode, sets it on the shown playlist
     * and stores it under REPEAT_MODE. A playlist that later arrives through
     * PlaylistManagerReceiver has its repeat mode replaced by getRepeatMode, which returns OFF.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Fills the track info fields from an item and optional stream info. The info is compared by
     * reference with TrackInfo2.empty(), so only a real result produces the stream lines: status,
     * current and unique listeners, peak, maximum and bitrate, one per line. With item title
     * "Jazz" and song title "Blue", the title becomes "Jazz", two line separators, then "Blue".
     * Artist, album and year are cleared, so onPrepareDialog hides their rows.
     */
    private void setTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            final String newLine = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * The positive and negative buttons share one listener, which tells them apart through its
     * which argument; a cancel by back key or outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; in every
     * other case the play button is visible. Both buttons are looked up lazily and skipped if the
     * layout lacks them.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private static boolean hasVisualizer() {
        return false;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the path
     * comes from audioCacheService.getFilePath, and the file system decides.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null address counts as not new.
     */
    private boolean isNewHtml(final String address) {
        return address != null && !address.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then offers the system screen for modifying system settings for
     * this package. OK opens it with request code 50, and onActivityResult continues into
     * requestSoundPermission if the grant was given there; Cancel or dismissing abandons the
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service while keeping the service
     * on the track it is playing. The callers assign the playlist field before calling, so
     * playlist and newPlaylist are the same object here. If the service holds a different playlist
     * that is not the same as the new one, the method returns and the service keeps its own list.
     * With no service playlist, the new one is handed over directly.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if it points at the item the service
                    // reports as current; otherwise the item is searched for in the new list,
                    // first as an item and then by address. If the current station was at position
                    // 4 before and is at 6 after reloading, the search finds 6. When nothing
                    // matches, the index stays -1 and setCurrentIndex is skipped.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the playback state of the service, so rows can reflect
                // playing or paused without waiting for a broadcast.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is created on first use and reused; each later message replaces its text and
     * shows it again. Null or empty messages show nothing.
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

    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * Tints the play, pause and stop icons and colours the title and time text. A colour of -1
     * means no explicit colour: the primary colour is then read from the theme named by the
     * toolbar_theme attribute, and if that attribute is absent the previous primaryColor stays.
     * secondaryColor is derived from the primary colour with the same theme.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index points
     * at an item, the item is not a live stream, and, for ringtones only, that the device has
     * telephony; each failure shows a long toast and stops. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type, and its result comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(final int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is found on first use and cached; onStop does not clear this reference.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    /**
     * Starts playback of one row through the service. The adapter must have an item at the index
     * and a service reference must exist; otherwise nothing happens beyond setting the current
     * index. Auto-play is switched off first, and the play intent carries TRACK_INDEX.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi look it up again and reload
            // the title from the service, because it sets the title only when that reference is
            // null.
            trackTitleView = null;
            // When the binding has been lost, the same play intent is used to bind again;
            // updateNowPlayingUi then runs from onServiceConnected instead of here.
            if (!audioServiceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState and the Stopped
     * branch of AudioServiceReceiver still see the last text.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws; 5 gives "Invalid
     * type: 5". The callers here pass only the three constants.
     */
    private String getSoundTypeName(final int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist by Radio123619_PlaylistManager. A playlist carrying
     * only a name, source, modes and owner class becomes the manager's current playlist. The ids
     * of the four track resource arrays are sent with the EXPAND action, together with
     * SAVE_AFTER_EXPANDING, so the JSON file is rewritten. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio123619_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio123619/radio_playlist_28";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // getShuffleMode is read before the new playlist exists, so the mode carries over from the
        // current playlist or from the service.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio123619_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio123619_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio123619_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio123619_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio123619_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123619_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter with the radio row layout,
     * and later calls give the existing adapter the new list. The saved scroll position is then
     * restored. When both a playlist and a service reference exist, any deferred auto-play runs
     * here; otherwise the flags stay set so audioConnection can run them.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio123619));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit launch index wins over autoStartPending. Playback starts only when the
            // service is stopped, or paused on another playlist; && binds tighter than ||, so the
            // test reads stopped || (paused && not same). If the activity is launched with track 2
            // while the service is paused on this same list, nothing plays, and the index is still
            // cleared.
            if (autoPlayTrackIndex >= 0) {
                final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoStartPending) {
                    return;
                }
                final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            // Cleared on both paths so the connection callback does not start playback again.
            autoStartPending = false;
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
     * own preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The shown playlist's mode wins, then the service's, then SEQUENTIAL when neither exists.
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

    /**
     * Reads "listIndex" (0 when absent) from the activity's preferences and scrolls there;
     * saveListPosition writes that value.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, so a list showing
     * only one partly visible tall row restores to the top. When a playlist exists, its playback
     * state name and current index are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Leaves the time view visible, so stopping in the middle of a cycle never leaves it hidden.
     * Nothing happens until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is known, a playlist is loaded, and the shown playlist isSameAs
     * the service's; most playback UI updates and broadcasts depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no user grant for writing system settings, so the check
        // passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a reported PHONE_TYPE_NONE
     * blocks ringtone assignment and hides the ringtone menu entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Environment.MEDIA_MOUNTED is the string "mounted", so read-only or removed storage fails
        // this check.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh item exists, its progress layout replaces the icon. When it does not,
     * startProgressWhenReady remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Refreshes the now-playing area only when the service is playing this activity's playlist.
     * The title is reloaded only when trackTitleView is null, which is the case after onStop or
     * playTrack. A position of -1 shows "0:00". While playing, any pending progressRunnable is
     * removed from the time view before a new one is posted a second later, so repeated calls do
     * not stack updates there.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager as its static current playlist before the SAVE action
     * starts, so the manager writes this list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.action.SAVE", null,
                this, Radio123619_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123619_playlist.json");
        Radio123619_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio123619_activity_title);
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

    /**
     * Code 50 is the system write settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored; what matters is whether canWriteSettings now passes. If it does and
     * a request is pending, the flow continues with the storage permission step; otherwise the
     * pending pair is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: // write settings permission screen
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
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
     * Handles the control buttons. Play hands the shown playlist to the service and plays its
     * current index, or 0 without a playlist. Previous and next go through the service only when
     * it is playing this playlist. Otherwise they only move the playlist's current index and
     * redraw the rows, so a later Play starts from there.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio123619");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast; without a playlist the cycle starts from OFF.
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
                }
            }
        }
    }

    /**
     * The menu group id selects the action and the item id carries the row position, both set in
     * onCreateItemContextMenu. Every handled group returns true, even when its enabling flag is
     * off; an item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean changed = false;
        Intent intent = null;
        final int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm all need the system settings grant before the
                // storage permission, so the write settings screen comes first when
                // canWriteSettings fails.
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2: // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3: // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4: // share
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                // When the formatted text is empty, the app name is shared
                                // instead.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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

                // Only records the item and shows the progress dialog; onPrepareDialog for id 3
                // starts the matching info task.
                case 6: // track information
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            contextItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Queues a download that starts playback when it completes. A PendingIntent wraps
                // a PLAY intent for AudioService with the track position, player type 3, playlist
                // id, manager action prefix and title, plus a nested PendingIntent that reloads
                // the playlist JSON. Separate RequestCodes.next() values keep the two
                // PendingIntents from matching each other or older ones, because Android compares
                // request codes but not extras when matching PendingIntents.
                case 11: // download audio (and start playback when complete)
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            final Playlist playerPlaylist = playlist;
                            final String audioTitle = audioItem.title;
                            final Intent prepareIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                            prepareIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
                            prepareIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if (playerPlaylist != null) {
                                prepareIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playerPlaylist.id);
                            }
                            prepareIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio123619_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                prepareIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", audioTitle);
                            }
                            final Intent loadPlaylistIntent = Radio123619_PlaylistManager.createLoadIntent(this, "Radio123619_playlist.json");
                            final PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                            prepareIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, prepareIntent, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound, the download starts directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY set, which also starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    final Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio123619");
                            } else {
                                Toast.makeText(Radio123619.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Caching without playback: the fallback intent sets AUTOPLAY to false.
                case 12: // cache audio file
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                // Add to cache (in background using the AudioCacheService).
                                final Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13: // cancel caching
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // start playback
                case 15: // start playback, queue cache audio file
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio123619");
                    break;

                // Pause and stop act only on the row the service is currently on within this
                // playlist; other rows are ignored.
                case 16: // pause playback
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // stop playback
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // If the row is the one playing, playback stops first. In both branches the cached
                // progress is reset to 0 when the cache service is bound, and the rows are redrawn
                // only if something changed; with no bound cache service, a row that is not
                // current is left untouched.
                case 18: // stop playback, delete cached file
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete cached file
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            } else {
                                // Delete from cache (in background using the AudioCacheService).
                                final Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen and decides how the playlist is obtained. The controls are inflated from a
     * ViewStub, the list and its layout manager are set up, and saved dialog, status and menu
     * state is restored. Launch extras arm auto-play. The playlist is then built here or requested
     * from the manager, after which the content ad loads and the toolbar colours are applied.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Intent intent = null;
        boolean gettingTrackInfo = false;
        boolean fromNotification = false;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio123619_activity_title);

        final ViewStub mediaControls = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the root of the inflated layout declares, instead of giving
            // it a new id from the stub.
            mediaControls.setInflatedId(View.NO_ID);
            if (mediaControls.inflate() == null) {
                mediaControls.setVisibility(View.GONE);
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

        // The layout must contain this list; several later calls use recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
        }

        // Restores the dialog text, the pending fetch, the status text and the refresh menu flags
        // written by onSaveInstanceState. A restored status text is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            contextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = contextItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; on recreation the index is -1.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A first launch from the launcher sets autoStartPending; a launch with fromNotification
        // true, or any recreation, does not.
        autoStartPending = savedInstanceState == null && !fromNotification;

        // When the manager is not loading or expanding, an expandable list is loaded from its JSON
        // file. A fixed list is built at once from the resource arrays.
        if (!Radio123619_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio123619_track_types, R.array.Radio123619_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero age limit is passed when a track info dialog or fetch is being restored,
                // one day otherwise.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Create playlist from individual files in the assets folder.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio123619/radio_playlist_28";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio123619_track_files,
                        R.array.Radio123619_track_titles, R.array.Radio123619_track_descriptions, R.array.Radio123619_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding for an earlier instance, and its result
            // reaches PlaylistManagerReceiver once onStart registers it. The flags are recomputed
            // only on a fresh launch, because a recreation restored them; an expansion in progress
            // shows the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio123619_track_types, R.array.Radio123619_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio123619_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys in this activity adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad banner in main layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the theme's toolbar colour until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog for an info fetch; cancelling it while a task
     * runs cancels the task and removes the dialog, so it is rebuilt next time. Dialog 2 shows the
     * track info view, and OK or cancel clears showingTrackInfo so a later state save does not
     * reopen it. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            contextItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is always shown in the toolbar when shareOptionEnabled is set, and the
     * refresh item exists only when needRefreshAction is set. A refresh animation requested before
     * the menu existed starts here, now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionEnabled) {
            final MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Set up ad banner in main layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference, so later callbacks see no service.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        contextItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position first, so refreshPlaylistView can restore it after the
     * expanded list arrives. The shuffle items leave handled false, so the superclass also sees
     * them; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio123619");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text, ignoring the no_track
            // placeholder, and appends the address of a remote current item. Without a service
            // track, it formats the playlist's current item; if that is still empty, the app name
            // is shared. With the placeholder as title and a remote item, the text is just the
            // address.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause, so restoreListPosition finds it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Get and save the list scroll position.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track info fields each time it is shown: each section's heading,
     * separator line and text are visible only when its value is non-empty. Dialog 3 starts the
     * fetch for contextItem, choosing a stream, asset or remote task by the kind of item; with no
     * contextItem the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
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

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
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

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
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

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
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

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout; a scroll made before
                            // the text is measured could be clamped to the top.
                            if (scrollView != null) {
                                scrollView.post(
                                  new Runnable() {
                                      @Override
                                      public void run() {
                                          scrollView.scrollTo(0, trackInfoScrollY);
                                      }
                                  }
                                );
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
                break;
            case 3:
                final AudioItem audioItem = contextItem;
                if (audioItem != null) {
                    // Live streams use StreamInfoTask unless isNewHtml rejects the address; in
                    // that case the dialog opens at once with empty stream info. The break skips
                    // the file-based paths below.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            contextItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onResult(final TrackInfo2 info) {
                                    showTrackInfo(audioItem, info);
                                }
                            });
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                        break;
                    }
                    contextItem = audioItem;
                    // The shared callback for asset and remote fetches. Either outcome removes the
                    // progress dialog and opens dialog 2 on the handler's thread; a null result
                    // shows only the item's own title and description.
                    final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(final TrackInfo2 info) {
                            if (info == null) {
                                onTrackInfoNotSet();
                                return;
                            }
                            final String title = info.title != null ? info.title : "", resultString = null;
                            if (handler != null) {
                                handler.post(
                                  new Runnable() {
                                      @Override
                                      public void run() {
                                          infoTask = null;
                                          contextItem = null;
                                          removeDialog(3);
                                          final String newLine = System.getProperty("line.separator");
                                          // With item title "Tune" and info title "Live", the
                                          // title reads "Tune", two line separators, then "Live";
                                          // an empty info title leaves just "Tune".
                                          trackTitle = title.length() > 0 ? audioItem.title + newLine + newLine + title : audioItem.title;
                                          trackArtist = "";
                                          trackAlbum = "";
                                          trackYear = "";
                                          trackDescription = audioItem.description;
                                          trackShoutcast = resultString != null ? resultString : "";
                                          trackInfoScrollY = 0;
                                          showingTrackInfo = true;
                                          showDialog(2);
                                      }
                                  }
                                );
                            }
                        }

                        public void onTrackInfoNotSet() {
                            if (handler != null) {
                                handler.post(
                                  new Runnable() {
                                      @Override
                                      public void run() {
                                          infoTask = null;
                                          contextItem = null;
                                          removeDialog(3);
                                          trackTitle = audioItem.title;
                                          trackArtist = "";
                                          trackAlbum = "";
                                          trackYear = "";
                                          trackDescription = audioItem.description;
                                          trackShoutcast = "";
                                          trackInfoScrollY = 0;
                                          showingTrackInfo = true;
                                          showDialog(2);
                                      }
                                  }
                                );
                            }
                        }
                    };
                    // Asset items are opened from the app assets, prefixed with the playlist
                    // folder when one is set: folder "music" and address "a.mp3" give
                    // "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            final String playlistFolder = playlist != null ? playlist.folder : null;
                            String fullPath = playlistFolder != null && !"".equals(playlistFolder) ?
                                    playlistFolder + "/" + fileName :
                                    fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            contextItem = null;
                            if (handler != null) {
                                handler.post(
                                  new Runnable() {
                                      @Override
                                      public void run() {
                                          trackTitle = audioItem.title;
                                          trackArtist = "";
                                          trackAlbum = "";
                                          trackYear = "";
                                          trackDescription = audioItem.description;
                                          trackShoutcast = "";
                                          trackInfoScrollY = 0;
                                          showingTrackInfo = true;
                                          showDialog(2);
                                      }
                                  }
                                );
                            }
                        }
                    } else {
                        // Any other item is fetched by its address with RemoteInfoTask.
                        RemoteInfoTask urlInfoTask = new RemoteInfoTask(callback);
                        infoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{audioItem.uri});
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog is simply
                    // removed.
                    if (handler != null) {
                        handler.post(
                          new Runnable() {
                              @Override
                              public void run() {
                                  removeDialog(3);
                              }
                          }
                        );
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 apply the sound to pendingTrackIndex only when the first result is a grant.
     * An empty result array, which Android delivers when the request is interrupted, does nothing.
     * Both pending fields are cleared afterwards for every code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, coming back to this activity re-syncs with the manager: an EXPANDED
     * status expands again, a SAVED status reloads the file with a one-day age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus state = Radio123619_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the dialog only while it is showing; otherwise the key is
     * left out and onCreate falls back to 0. contextItem is saved only while a fetch is pending,
     * so its absence restores null.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (contextItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", contextItem);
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
     * Binds the audio service with a START intent and player type 3 unless a bind is already done
     * or pending, binds the cache service, and registers the three local receivers; onStop undoes
     * each step. The closing updateNowPlayingUi uses any service reference kept from before, and
     * onServiceConnected refreshes again once the binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, so a repeated onStart without
        // onStop does not register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds both services, unregisters the receivers and removes
     * progressRunnable from both views, because it may be posted on either. Clearing
     * trackTitleView and seekBar makes the next start look them up again and reload the title.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expanded list is written out on stop, unless the manager is already saving or
        // expanding, so the next load can reuse it.
        if (playlistExpandable && !Radio123619_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the expanded playlist.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;

        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means there is none, and the controls background stays unchanged; the colour
     * is applied in both cases, with -1 again meaning the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int color) {
        if (swatch != -1) {
            // Set background behind controls to the swatch color.
            swatchColor = swatch;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(color);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio123619");
    }

    /**
     * Builds the long-press menu for one row, using the row position as every item id and the
     * group id as the action code that onContextItemSelected reads. The ringtone entry also needs
     * telephony. Downloadable items that are not live streams get exactly one cache entry: delete
     * when the cache service reports the address as cached, download otherwise, including while
     * the cache service is unbound.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (!(playlist != null && playlist.isValidIndex(position))) {
            return;
        }

        final AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // The offline cache for a file that can be downloaded (groups 19 and 12)
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connection, the activity takes the service reference, refreshes the now-playing area and
     * starts blinking if this playlist is paused. If the service already holds the same playlist,
     * that copy replaces the local one and goes to the adapter. If the service holds no playlist
     * or an empty one, the local playlist is handed over.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            hasTimeDisplay();
            updateNowPlayingUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // The connection is the second point where a deferred auto-play can run, for when
                // the playlist was ready before the service. Both flags are cleared so
                // refreshPlaylistView does not play again. As there, playback starts only if the
                // service is stopped, or paused on a different playlist.
                final boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist();
                if (autoPlayTrackIndex >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                    return;
                }
                if (autoStartPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * After binding, the cache service is pointed at "audio_cache.dat" and given this activity's
     * own "Radio123619_cache.dat" through requestLoadAndDelete. Disconnection clears
     * cacheServiceBound and cacheSession but keeps audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio123619_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
            isCachingEnabled();
        }
    };

    /**
     * Updates the seek bar, when present, and the time text from the service's position, then
     * posts itself again a second later while the service is playing. It reschedules on seekBar
     * when that exists and on currentTimeView otherwise, which are the two views onStop removes it
     * from. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                hasTimeDisplay();
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Applies playback broadcasts from the audio service and drops any that arrive while this
     * activity's playlist is not the service's. The STATE extra must name a PlaybackState
     * constant, because valueOf throws for any other string.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // The broadcast is for a playlist that is not shown here.
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        hasVisualizer();
                        hasTimeDisplay();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so each one can show the new
                // playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    hasTimeDisplay();
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                // An empty text shows the no_track placeholder. While the service is stopped, a
                // non-empty text is blanked unless the current status is the placeholder: with
                // status "Song A" a new "Song B" shows as empty, while with the placeholder
                // showing "Song B" appears.
                String title = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitleText(title);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing.
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text; a missing message leaves the
                // title as it is.
                final String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing for now.
            } else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing for now.
            }
        }
    }

    /**
     * Installs playlists produced by Radio123619_PlaylistManager. For LOADED and EXPANDED, it
     * first notes whether the service holds no playlist or one that isSameAs the current field. It
     * then swaps in the manager's playlist with repeat mode from getRepeatMode and shuffle mode
     * from getShuffleMode, both read before the swap, so shuffle carries over. The list is synced
     * with the service, shown, and handed to the service when the earlier check held.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingCurrentPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingCurrentPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Radio123619_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written back at once.
                    savePlaylist();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasVisualizer();
                    hasTimeDisplay();
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Automatically expand items.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingCurrentPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Radio123619_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // The animation stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing for now.
            } else if ("com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.broadcast.ERROR".equals(action)) {
                // When present, the STATUS extra must name a PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect, and it stops the refresh animation.
                String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Reconciles the cache service's records with the files on disk and with the player, item by
     * item, off the main thread, reading everything through its activity field. It reports whether
     * any record changed so onPostExecute can redraw the rows. onStop cancels it, and the loops
     * check isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask<Playlist, Void, Boolean> {

        Radio123619 activity;

        @Override
        protected final Boolean doInBackground(final Playlist... params) {
            // Runs on a background thread; the result is passed to onPostExecute.
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean downloadAllowed = NetworkState.isOnline();
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem playerItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String address = audioItem.uri;
                            final boolean isPlayerItem = audioItem.isSameAs(playerItem);
                            // Only items the cache service reports as downloaded are examined
                            // here. A DOWNLOADED record counts as a change whether it gains the
                            // flag or falls back to NONE. A QUEUED downloadable item that is not a
                            // live stream gets a download request when the device is online, and a
                            // PLAYING or STREAMING record that is not the player's current item
                            // becomes STOPPED.
                            if (activity.audioCacheService.isDownloaded(address)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(address);
                                // A pinned item loses its flag when its file is missing.
                                if (cacheItem.cached) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(address, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check whether the cached file still exists.
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(address, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // downloadAllowed comes from NetworkState.isOnline and is read
                                // once before the loop.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayerItem)) {
                                    activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING while the
                            // service is playing and PAUSED while it is paused; in any other
                            // player state its record is left unchanged.
                            if (isCurrentPlaylist && isPlayerItem) {
                                // Mirror the player's state on the current track.
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(address, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run: no downloads start and no
                    // playing states change.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String address = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(address)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(address);
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(address, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(address, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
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

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled, something changed, and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
