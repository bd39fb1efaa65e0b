/*
 * Runs a radio-style playlist screen: it builds or loads a track list, shows it in a RecyclerView,
 * and drives AudioService through start intents while bound to it for state queries. Playlist data
 * comes from resource arrays or a saved JSON file through Radio240454_PlaylistManager, arrives by
 * local broadcast in PlaylistManagerReceiver, and is reconciled with the service's own playlist
 * before the list is redrawn. Playback state comes back through AudioServiceReceiver broadcasts
 * and the service connection, which update the controls, title, elapsed time and a blinking time
 * display. Context-menu entries put an action in the group id and the track position in the item
 * id, and lead to ringtone setting through a two-step permission flow, sharing, offline caching
 * through AudioCacheService, and a track-info dialog filled by background tasks. Services and
 * receivers are bound and registered in onStart and released in onStop.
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
import android.support.v7.app.AlertDialog;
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
import android.media.RingtoneManager;
import android.content.pm.PackageManager;

public class Radio240454 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    private static boolean sFirstLaunch = true;
    private static ParentChecker parentHelper = new ParentChecker();

    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Managed-dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog: 2
     * is the filled-in info dialog, and 3 is the progress dialog shown while the info is being
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Refresh item from the options menu. It is null until onCreateOptionsMenu runs, and also when
     * needRefreshAction is false, which is why showRefreshProgress may have to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable, startProgressWhenReady and needRefreshAction are saved in
     * onSaveInstanceState and restored in onCreate, so a rotation keeps the refresh item and any
     * running spinner.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private int toolbarColor;
    /**
     * Resource id of the app name, looked up once in onCreate; a share with nothing else to say
     * uses the app name as its fallback text.
     */
    int appNameId = -1;
    /**
     * Inflated content of the info dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields carry the dialog text from showTrackInfo, which fills them, to
     * onPrepareDialog, which draws them, and survive rotation through the saved-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel. It gates
     * onPrepareDialog's drawing, and when restored as true it makes onCreate load the playlist
     * with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is non-null only between the context-menu choice and
     * showTrackInfo. It is saved as a Parcelable so that the fetch can run again after a rotation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch task, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream is not queried when its address equals this value (see isNewBadHtml). The
     * field is volatile, so a write from any thread is seen by the main thread's reads.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, kept for saved state and compared with the no_track
     * string when playback stops.
     */
    private String statusText;
    /**
     * Values 1 to 4 serve three purposes: context-menu group ids, the action codes parked in
     * pendingPermissionRequest, and the request codes of runtime permission requests, which lets
     * onRequestPermissionsResult tell the ringtone types apart.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    private static final int REQUEST_PERMISSION_SHARE = 4;
    /**
     * A ringtone action and the track it targets, parked while the user passes through permission
     * dialogs or the system settings screen; -1 means nothing is parked. Each end of the flow
     * resets both fields.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Request code for the write-settings screen opened with startActivityForResult, kept apart
     * from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Each receiver is created and registered in onStart and set back to null in onStop, so a null
     * field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The activity's own playlist. After onServiceConnected it may be the same instance the
     * service holds, so changes made to it can reach playback directly.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected leaves it set, and it is
     * cleared only in onDestroy.
     */
    private AudioService audioService;
    private Toast toast = null;
    /**
     * Starting colours, in effect until applyThemeColor assigns new ones; when color is -1 and the
     * toolbar theme does not resolve, themeColor keeps this value.
     */
    private int themeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * bindPending is set when bindService is called and serviceBound when the connection arrives.
     * onStart checks both so that a second bind is not made while the first is in flight, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioHolder serviceConnectionState;
    /**
     * Bound cache service, or null before its connection arrives; when it is null, the
     * context-menu actions fall back to start intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background cache sync, cancelled and cleared in onStop.
     */
    private Radio240454.CacheSyncTask cacheSyncTask;
    /**
     * These flags decide which context-menu entries appear and which choices onContextItemSelected
     * acts on. Ringtone, notification and alarm start disabled; share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is pinned to the toolbar; otherwise it is removed from the menu.
     */
    private boolean showShareInMenu = true;
    /**
     * On a fresh launch, track 0 should play once both the playlist and the service are present.
     * Whichever of refreshPlaylistView and onServiceConnected sees both first consumes the
     * request.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Looked up lazily. The seek bar is only found in the Stopped branch of AudioServiceReceiver,
     * and onStop clears it along with trackTitleView.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Current phase of the blink: each tick gives the time view this phase and then flips it.
     */
    private boolean timeBlinkState = false;
    /**
     * Created while the activity is constructed, so its posts run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Makes the elapsed time blink while playback is paused: each run shows or hides the time view
     * and flips timeBlinkState. AudioServiceReceiver starts it on Paused and stops it on Playing,
     * Stopped and Preparing, forcing the view visible each time.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        public final void run() {
            if(Radio240454.this.timeCurrentView != null) {
                Radio240454.this.timeCurrentView.setVisibility(Radio240454.this.timeBlinkState?android.view.View.VISIBLE:android.view.View.INVISIBLE);
                Radio240454.this.timeBlinkState = !Radio240454.this.timeBlinkState;
            }
        }
    });
    /**
     * Updates the elapsed time once a second while the service plays. Each run reads the position,
     * shows it ("0:00" when the service reports -1), and posts itself again 1000 ms later only if
     * playback continues, so the chain ends by itself on pause or stop. It posts on the seek bar
     * when one is known and on the time view otherwise; onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if(Radio240454.this.audioService != null) {
                int position;
                if(Radio240454.this.seekBar != null) {
                    position = Radio240454.this.audioService.getPosition();
                    if(position != -1) {
                        Radio240454.this.seekBar.setProgress(position);
                        Radio240454.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio240454.this.seekBar.setProgress(position);
                        Radio240454.this.setCurrentTimeText("0:00");
                    }

                    if(Radio240454.this.audioService.isPlaying()) {
                        Radio240454.this.seekBar.postDelayed(Radio240454.this.progressRunnable, 1000L);
                    }
                } else {
                    position = Radio240454.this.audioService.getPosition();
                    if(position != -1) {
                        Radio240454.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio240454.this.setCurrentTimeText("0:00");
                    }

                    if(Radio240454.this.audioService.isPlaying()) {
                        Radio240454.this.timeCurrentView.postDelayed(Radio240454.this.progressRunnable, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Screen rotation read from the default display in onCreate; it is -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index to play once, taken from the AutoPlayTrack extra on a fresh launch; -1 means
     * none. It is checked before autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share and status text for an item and wraps it in the listening_to format string.
     * A titled item gets any album, artist and year in brackets, and a remote item also gets its
     * address appended; an untitled item uses its address alone. Example: title "Song", album "A",
     * year "1999", no artist, remote address u gives "Song (A, 1999) u". A null item gives the
     * format applied to an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingTitle = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String fname = item.uri;
                if (fname != null && fname.length() > 0) {
                    nowPlayingTitle = item.uri;
                }
            } else {
                String shoutcastTitle = item.album;
                String shoutcastArtist = item.artist;
                String shoutcastYear = item.year;
                boolean hasAlbum = shoutcastTitle != null && shoutcastTitle.length() > 0;
                boolean hasArtist = shoutcastArtist != null && shoutcastArtist.length() > 0;
                boolean hasYear = shoutcastYear != null && shoutcastYear.length() > 0;

                String albumArtist;
                // With none of the three extras, the bare title is used, so an empty "()" never
                // appears.
                if (!hasAlbum && !hasArtist && !hasYear) {
                    albumArtist = title;
                } else {
                    // Track title plus album/artist/year info
                    albumArtist = title + " (";
                    // The first field present is written without a leading comma and each later
                    // one adds ", ". Example: artist "B" alone gives "Song (B)".
                    if (hasAlbum) {
                        albumArtist = albumArtist + shoutcastTitle;
                        if (hasArtist) albumArtist = albumArtist + ", " + shoutcastArtist;
                        if (hasYear) albumArtist = albumArtist + ", " + shoutcastYear;
                    } else if (hasArtist) {
                        albumArtist = albumArtist + shoutcastArtist;
                        if (hasYear) albumArtist = albumArtist + ", " + shoutcastYear;
                    } else if (hasYear) {
                        albumArtist = albumArtist + shoutcastYear;
                    }
                    albumArtist = albumArtist + ")";
                }

                nowPlayingTitle = albumArtist;
                // Only titled items get the address appended; an untitled item already shows its
                // address in place of the title.
                if (item.isRemote()){
                    // Append the item's address
                    if (nowPlayingTitle.length() > 0) {
                        nowPlayingTitle = nowPlayingTitle + " ";
                    }
                    nowPlayingTitle = nowPlayingTitle + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingTitle);
    }

    /**
     * Second stage of the ringtone flow, reached once writing system settings is allowed. It parks
     * the action and track, then either runs the storage permission request or, when that
     * permission is already granted, sets the sound at once. When a rationale is due, a confirm
     * dialog comes first and its OK button starts the request. The system's answer arrives in
     * onRequestPermissionsResult with the action as request code.
     */
    private void requestRingtonePermission(int action, int indexInPlaylist) {
        pendingPermissionRequest = action;
        pendingTrackIndex = indexInPlaylist;

        int writePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Any result other than PERMISSION_GRANTED sends the user through the request flow first
        // and returns without setting anything.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // Permission not yet granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The confirm dialog uses one click listener for both OK and Cancel, so the switch
                // tells them apart by the button constant.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any outcome other than the positive button drops the parked request,
                            // so a later result cannot act on a stale index.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio240454.this.pendingPermissionRequest = -1;
                                Radio240454.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked action is the request code, so
                                // onRequestPermissionsResult can pick the matching ringtone type.
                                ActivityCompat.requestPermissions(Radio240454.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, Radio240454.this.pendingPermissionRequest);
                                return;
                            default:
                                Radio240454.this.pendingPermissionRequest = -1;
                                Radio240454.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    // Dismissal by back press or an outside touch clears the parked request just
                    // as Cancel does.
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio240454.this.pendingPermissionRequest = -1;
                        Radio240454.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the request goes out directly; the parked action and
                // index stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, action);
            }
            return;
        }
        // The permission is already granted, so the action is mapped to its RingtoneManager type.
        // Action 4 (share) and unknown actions set nothing, but the parked state is still cleared
        // below.
        switch (action) {
            case REQUEST_PERMISSION_RINGTONE:
                setRingtone(indexInPlaylist, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                setRingtone(indexInPlaylist, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_ALARM:
                setRingtone(indexInPlaylist, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request is finished here, so the parked state is cleared to keep a later callback
        // from replaying it.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis travels as
     * an extra; onCreate passes 0 or one day, and onRestart passes one day. The outcome comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio240454.PlaylistManager.action.LOAD", null, this, Radio240454_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio240454_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Final step of the info fetch: it clears the task and the pending item, then, on the main
     * handler, replaces the progress dialog with the info dialog. With real info, the title gains
     * the song title after a blank line, and a status block lists online state, listeners, peak,
     * maximum and bitrate. With null or the empty sentinel, only the item's title and description
     * are shown.
     */
    private void showTrackInfo(AudioItem item, final TrackInfo2 info) {
        final AudioItem finalItem = item;

        // Cleared at once on the calling thread, so saved state taken after this point no longer
        // carries the item.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    // The empty sentinel is compared by reference, so only the instance returned
                    // by TrackInfo2.empty() counts as no info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        // Example: a non-zero status with 12 current and 9 unique listeners gives
                        // the online line, then the current-listeners line formatted with 12 and
                        // 9, each on its own line.
                        shoutcastInfo =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                        nl + getString(R.string.metadata_current_listeners, new Object[] {
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                                }) + nl + getString(R.string.metadata_peak_listeners, new Object[] {
                                        Integer.valueOf(info.peakListeners)
                                }) + nl + getString(R.string.metadata_max_listeners, new Object[] {
                                        Integer.valueOf(info.maxListeners)
                                }) + nl + getString(R.string.metadata_bitrate, new Object[] {
                                        Integer.valueOf(info.bitrate)
                                });
                    } else {
                        trackInfoTitle = finalItem.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every fetched result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    // A new result starts at the top of the dialog; only a rotation carries a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(finalItem.uri);
                }
            });
        }
    }


    /**
     * Shows an OK/Cancel alert. The same listener receives both buttons, so callers switch on
     * BUTTON_POSITIVE and BUTTON_NEGATIVE; the cancel listener covers dismissal by back press or
     * an outside touch.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener okListener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Swaps the play and pause buttons. Pause is shown and play hidden only when playing is true
     * and the service holds this activity's playlist; in every other case play is shown. Buttons
     * are looked up lazily, and a missing button is skipped.
     */
    private void updateControls(boolean playing) {
        boolean showPlay = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Returns true when uri is non-null and differs from lastBadHtml; a null uri, or one equal to
     * lastBadHtml, gives false. The progress dialog uses this to decide whether a live stream is
     * queried at all.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }


    /**
     * First stage of the ringtone flow on devices where writing system settings is not yet
     * allowed. It parks the action and track, asks for confirmation, and on OK opens the
     * write-settings screen. onActivityResult with REQUEST_WRITE_SETTINGS then either resumes with
     * requestRingtonePermission or drops the parked request.
     */
    private void requestWriteSettingsPermission(int action, int indexInPlaylist) {
        pendingPermissionRequest = action;
        pendingTrackIndex = indexInPlaylist;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio240454.this.pendingPermissionRequest = -1;
                        Radio240454.this.pendingTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI points the settings screen at this application's own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        Radio240454.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;

                    default:
                        Radio240454.this.pendingPermissionRequest = -1;
                        Radio240454.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialogInterface) {
                Radio240454.this.pendingPermissionRequest = -1;
                Radio240454.this.pendingTrackIndex = -1;
            }
        });
    }


    /**
     * Hands a newly loaded playlist to the service while keeping the playback position. If the
     * service holds a playlist that neither matches the activity's playlist nor is the same as the
     * new one, the method returns and the service keeps its own. Otherwise the service's current
     * index is carried over; when that index is -1 or no longer points at the service's current
     * item, the item is searched for in the new list, first with indexOf and then by URI. The
     * service's playback state is copied before the hand-over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = playingPlaylist.getCurrentIndex();
                    // Example: the service is on index 4, but its current item sits at index 2 in
                    // the new list. The check at index 4 fails, indexOf finds 2, and the new
                    // list's current index becomes 2.
                    if (trackIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is still -1 after the search is not valid, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // This line is also reached when the service has no playlist at all; the new list is
            // then handed over without any index or state copying.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Reuses one Toast, so quick messages replace each other instead of queuing; a null or empty
     * message is ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Looks up the elapsed-time view on first use and caches it; does nothing if the layout has no
     * such view.
     */
    private void setCurrentTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (android.widget.TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }


    /**
     * A colour of -1 means "derive from the toolbar theme". If that theme attribute is unresolved,
     * the previous themeColor is kept. The text colour is then chosen to contrast with it.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            themeColor = color;
        }

        // The text colour starts equal to themeColor and is replaced by the theme's secondary
        // colour when the toolbar theme resolves.
        toolbarTextColor = themeColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's alpha shape and replaces its colour with themeColor.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (android.widget.TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(themeColor);
        }
        TextView timeView = (android.widget.TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Final step of the ringtone flow. It checks, in this order, that external storage is mounted,
     * a playlist exists, the index is valid, the item is not a live stream and, for the ringtone
     * type, that the device has telephony. Each failed check shows a long toast and stops.
     * Otherwise SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    getRingtoneTypeName(type)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            // An invalid index leaves item null, which leads to the could-not-get-item toast.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(type)
                    }), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Records the text in statusText even when the title view is missing, so saved state and the
     * Stopped check still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (android.widget.TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Starts a track through the service: it moves the playlist cursor, hands the playlist to the
     * service with auto-play off, and sends the play action with the index as TRACK_INDEX. Nothing
     * is sent unless the adapter has an item at that position and the service is known.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter trackListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = trackListAdapter != null ? (AudioItem) trackListAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackState fetch the new now-playing
            // text instead of keeping the old one.
            trackTitleView = null;
            // When not bound, binding again lets onServiceConnected refresh the screen; when
            // bound, the screen is refreshed at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }


    /**
     * Maps a RingtoneManager type to its display string, used in the storage and live-stream error
     * toasts. TYPE_ALARM keeps the default alarm_sound id, and any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = R.string.alarm_sound;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }


    /**
     * Gives "radio_event": the literal is lower-cased and "_event" is appended.
     */
    private static String getEventName() {
        return (("Radio").toLowerCase()) + "_event";
    }


    /**
     * Rebuilds the playlist from the four resource arrays through the playlist manager service and
     * saves it afterwards. The shell built here, with the current shuffle mode and repeat OFF, is
     * registered as the manager's current playlist before the intent goes out. The result comes
     * back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio240454.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio240454_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio240454/radio_playlist_102";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, the same id onCreate gives a fixed playlist.
        builder.id = getClass().getName();
        Radio240454_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio240454_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio240454_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240454_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio240454_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio240454_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }


    /**
     * Attaches the playlist to the list: the adapter is created on the first call and pointed at
     * the new playlist afterwards, then the saved scroll position is restored. If the service is
     * already known, a pending auto-play is consumed, first autoPlayTrack and otherwise track 0
     * when autoPlayPending is set. Playback starts only when the service is stopped, or paused on
     * another playlist. Example: a fresh launch with AutoPlayTrack 2 and a stopped service plays
     * track 2; with the service paused on this playlist, the request is dropped.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio240454);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No auto-play request is pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }


    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio240454_activity_title);
    }


    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Preferences file under the audio-activity name, holding PLAYLIST_MODE and REPEAT_MODE; it is
     * separate from the getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Returns the shuffle mode from the activity's playlist, otherwise from the service, otherwise
     * SEQUENTIAL. PlaylistManagerReceiver calls it before replacing the playlist, which carries
     * the old mode over.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Sets the mode on both the activity's playlist and the service's playlist, since they may be
     * different instances, stores it as PLAYLIST_MODE and shows the message as a toast if it is
     * non-empty. commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist's
     * field is set directly, and the mode is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Scrolls to the index saved by saveListPosition in the activity's own preferences, or to the
     * top (0) when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItem);
            }
        }
    }


    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible. Position 0
     * is saved instead, so restoreListPosition always scrolls to a valid index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int itemPositionToRestore = 0;
            if (firstCompletelyVisibleItemPosition != RecyclerView.NO_POSITION) {
                itemPositionToRestore = firstCompletelyVisibleItemPosition;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", itemPositionToRestore);
                    // When a playlist exists, its playback state name and current index are
                    // written alongside the scroll position.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }


    /**
     * True only when the service is known, a playlist exists, and the service's playlist isSameAs
     * this one; this check gates updatePlaybackState, updateControls and every broadcast in
     * AudioServiceReceiver.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }


    /**
     * Compares with the literal "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }


    /**
     * Always true below API 23 (M); from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }


    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type except
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (android.telephony.TelephonyManager) getSystemService("phone");
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Shows the spinner in the refresh item's place. Before the menu exists, it only records
     * startProgressWhenReady, and onCreateOptionsMenu calls back here once the item is found.
     */
    private void showRefreshProgress() {
        boolean sync = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            sync = false;
        } else {
            sync = true;
        }
        startProgressWhenReady = sync;
    }


    /**
     * Restores the plain refresh icon and cancels any deferred spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }


    /**
     * Refreshes the title, elapsed time and play/pause state from the service, but only while the
     * service plays this activity's playlist. The title is fetched only when the cached title view
     * is null, which playTrack and onStop arrange. It runs from onStart, the connection callback,
     * playTrack and broadcasts, so it must cope with an unbound service.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int ms = audioService.getPosition();
                String position = ms != -1 ? TimeFormatter.format(ms) : "0:00";
                setCurrentTimeText(position);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The old callback is removed before posting, so repeated calls keep a single
                    // once-a-second chain.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }


    /**
     * Registers the current playlist with the manager and asks it to write the JSON file;
     * completion comes back as PLAYLIST_SAVED, which needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio240454.PlaylistManager.action.SAVE", null, this, Radio240454_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio240454_playlist.json");
        Radio240454_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Builds the screen and starts the playlist flow. Saved state restores the info-dialog text,
     * status text and refresh flags. On a fresh launch, the intent can ask for a track
     * (AutoPlayTrack), or for a default play of track 0 unless the launch came from the
     * notification. If the manager is idle, an expandable playlist is loaded asynchronously and a
     * fixed one is built here; if it is busy, the activity waits for its broadcast. Auto-play
     * waits until both the playlist and the service are present.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio240454_activity_title);

        // Load the floating playback controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id that the inflated controls carry in their own layout rather than
            // replacing it.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        // A fixed size lets RecyclerView skip measuring itself again when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showingTrackInfoWhenCreated = false;
        String statusTextWhenRotated;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was showing; this flag makes the load
            // below use a maximum age of 0.
            if (gettingTrackInfoItem != null) {
                showingTrackInfoWhenCreated = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusTextWhenRotated = savedInstanceState.getString("StatusText");
            if (statusTextWhenRotated != null) {
                setTrackTitle(statusTextWhenRotated);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is used only on a fresh launch; a recreated activity ignores it, so a
            // rotation does not play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the notification (fromNotification true) gives
        // autoPlayPending false, so there is no default play; a plain fresh launch gives true.
        autoPlayPending = savedInstanceState == null && !autoPlay;

        if (!Radio240454_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio240454_track_types, R.array.Radio240454_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the menu for an expandable list.
                needRefreshAction = true;
                // Refresh the playlist if not showing track info/dialogs
                long maxAgeMillis = (showingTrackInfo==true || showingTrackInfoWhenCreated==true) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // The playlist is fixed, so build it here
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio240454/radio_playlist_102";
                // fromResources reads the four parallel arrays, and the other fields match those
                // in expandPlaylist, so both paths give the same id and modes.
                builder = builder.fromResources(this, R.array.Radio240454_track_files, R.array.Radio240454_track_titles, R.array.Radio240454_track_descriptions, R.array.Radio240454_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy. The expandable flag is recomputed only on a fresh launch,
            // because a recreated activity has already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio240454_track_types, R.array.Radio240454_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress gets the refresh spinner, deferred if the menu is not built
            // yet.
            if (Radio240454_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady may apply colours
        // again later.
        applyThemeColor(-1);
    }


    /**
     * Creates the two managed dialogs; the platform keeps each one until removeDialog. Id 2
     * becomes the info alert around a newly inflated view, id 3 breaks out of the switch into the
     * indeterminate progress dialog below, and any other id goes to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            default:
                return super.onCreateDialog(id);

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both end the showing state, so onSaveInstanceState
                                // stops saving it as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO:
                break;
        }
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // the next request builds a new one; with no task running, nothing happens.
            public final void onCancel(DialogInterface dialog) {
                if(trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    gettingTrackInfoItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        });
        return progress;
    }


    protected boolean isToolbarEnabled() {
        return true;
    }


    protected boolean isDetailActivity() {
        return false;
    }


    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }


    /**
     * Receives the swatch and text colours. A swatch of -1 means none and leaves the control bar's
     * background as it is. The text colour goes to applyThemeColor, where -1 again means take it
     * from the theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }


    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Inflates the list menu, then pins or removes the share item and keeps or removes the refresh
     * item. Keeping the refresh item is also the point at which a deferred spinner is started.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareInMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed, or carried over a rotation, is shown
            // now that the item is known.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles toolbar actions. Refresh saves the scroll position and expands the playlist again.
     * Share builds its text from the service's now-playing text, otherwise from the playlist's
     * current item, otherwise from the app name. Stop sends the service's stop action. Repeat
     * items count as handled only when a playlist exists; shuffle items take effect and are then
     * passed to the superclass as well.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving the scroll position first lets refreshPlaylistView restore it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio240454");

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleStatus = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (titleStatus != null && titleStatus.length() > 0 && !titleStatus.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[] {
                                titleStatus
                        });
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: now-playing text "Song" on a remote item with address u gives the
                    // listening_to text for "Song", then a space and u.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[] {
                            AppInfo.getAppName(this, appNameId)
                    });
                }

                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(share);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Builds a row's context menu. Each entry's group id names the action, and its item id holds
     * the row position that onContextItemSelected reads back. Entries appear only for a valid
     * index: track info needs an item, the ringtone entry needs telephony, and each sound or share
     * entry needs its flag. A downloadable, non-live item gets delete-from-cache (19) when the
     * cache service reports it cached, and download (12) otherwise, including while the cache
     * service is unbound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(REQUEST_PERMISSION_RINGTONE, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(REQUEST_PERMISSION_NOTIFICATION, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(REQUEST_PERMISSION_ALARM, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(REQUEST_PERMISSION_SHARE, pos, Menu.NONE, R.string.audio_context_menu_share);
                }
                // The offline cache's items for a file that can be downloaded
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, pos, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                    } else {
                        menu.add(12, pos, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }


    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handles the control-bar and indicator buttons. Play, pause and stop go to the service as
     * start intents. Previous and next go to the service only when it plays this playlist;
     * otherwise they move the local cursor and redraw the list. The shuffle indicator toggles, and
     * the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
     * time.
     */
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play resumes from the playlist's current index, or 0 without a playlist; the
                // playlist is handed over first, so the index refers to it.
                int trackIndex = 0;
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio240454");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist counts as OFF, so the first press selects ONE_TRACK. Example:
            // from ONE_TRACK, a press gives ALL_TRACKS and the repeating_all_songs toast.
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


    /**
     * Return from the write-settings screen. If writing is now allowed and a request is parked,
     * the flow moves on to the storage permission step; otherwise the parked request is dropped.
     * Whether writing is allowed is read from canWriteSettings, not from resultCode.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Answer to a runtime permission request; the request code is the parked action (1, 2 or 3). A
     * grant sets the matching sound for the parked track, while a denial or an empty result sets
     * nothing, and other codes go to the superclass. In every case, the parked request is cleared
     * at the end.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Decodes a context-menu choice: the item id is the track index and the group id is the
     * action. Groups 1 to 3 start the ringtone flow, with the settings screen first when needed; 4
     * shares; 11 and 12 download (11 also plays afterwards); 13 cancels a download; 14 and 15
     * play; 16 pauses; 17 stops; 18 resets stored progress; 19 deletes from the cache; 6 opens
     * track info. Handled groups return true, while unknown groups and id -1 go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case REQUEST_PERMISSION_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access picks the path: with access, the flow goes
                        // straight to the storage permission step; without it, the settings screen
                        // comes first.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_PERMISSION_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case REQUEST_PERMISSION_NOTIFICATION:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_PERMISSION_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                // The alarm group is passed on as its action. requestRingtonePermission maps it to
                // RingtoneManager.TYPE_ALARM.
                case REQUEST_PERMISSION_ALARM:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_PERMISSION_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, trackIndex);
                        }
                    }
                    break;

                case REQUEST_PERMISSION_SHARE:
                    if (shareEnabled) {
                        int messageId = 0;
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, new Object[] {
                                            AppInfo.getAppName(this, appNameId)
                                    });
                                }
                                share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                // Download followed by auto-play. It builds a play PendingIntent for this track
                // and playlist, carrying a second PendingIntent that reloads the playlist file,
                // and hands it to the cache service, directly when bound and by start intent
                // otherwise. Only downloadable, non-live items qualify.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent takes a request code from RequestCodes.next();
                            // the platform treats PendingIntents with equal intents and the same
                            // request code as one.
                            int requestCode = RequestCodes.next();
                            // A local copy of the field; the playlist id is added only when it is
                            // non-null.
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent autoplayIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                            autoplayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                autoplayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoplayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio240454_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio240454_PlaylistManager.createLoadIntent(this, "Radio240454_playlist.json");
                            autoplayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayPI = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                            if (autoplayPI != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayPI);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoplayPI);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio240454");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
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

                case 13:
                    // Cancelling needs the bound cache service; while it is unbound, the choice
                    // does nothing but is still reported as handled.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio240454");
                    break;

                // Pause and stop act only when the row is the service's current track in this same
                // playlist; otherwise the choice is consumed without effect.
                case 16:
                    boolean isCurrent = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            isCurrent = true;
                        }
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        isCurrent = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            isCurrent = true;
                        }
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets stored progress to 0. For the service's current track, playback is
                // stopped first; for any other track, the reset needs the bound cache service. The
                // list is redrawn only when one of these two branches ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        isCurrent = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            isCurrent = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            isCurrent = true;
                        }
                        if (isCurrent) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion uses a DELETE start intent while the cache service is unbound, and a
                // direct call while it is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Storing the item before showDialog(DIALOG_GETTING_TRACK_INFO) is required, because
                            // onPrepareDialog reads gettingTrackInfoItem to start the fetch.
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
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
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio240454");
    }


    /**
     * Cancels an unfinished info fetch and stops the blink; dropping the service reference means
     * late callbacks find null.
     */
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        blinkRunner.stop();
        super.onDestroy();
    }


    /**
     * Returning from the stopped state, an expandable list is refreshed according to the manager's
     * stored status: EXPANDED expands it again from resources, SAVED reloads the file with a
     * one-day age limit, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio240454_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    public void onResume() {
        super.onResume();
    }


    /**
     * Saves the scroll position each time the screen loses focus, so restoreListPosition finds it
     * on return.
     */
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }


    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Saves the state that onCreate reads back; the keys must match exactly, including
     * "LastBad7Html". The dialog's scroll offset is read only while the info dialog is showing;
     * otherwise the offset is not written.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            android.view.View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putString("StatusText", statusText);
    }


    protected void onUserLeaveHint() {
    }


    /**
     * Runs each time a managed dialog is shown. For the info dialog, it fills in the title, or
     * track_has_no_title, and shows each of the artist, album, year, status and description
     * sections only when that text is non-empty, toggling heading, divider and text together. For
     * the progress dialog, it starts the fetch that suits the pending item, or removes the dialog
     * when no item is pending.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            default:
                return;

            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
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
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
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
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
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
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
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
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the new text is laid
                                // out; scrolling before layout has no content height to move
                                // through.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Choosing the fetch: a live stream queries its address, unless isNewBadHtml
                // rejects it, in which case empty info is shown at once; an asset is read through
                // an AssetFileDescriptor; anything else is fetched by address. Every path ends in
                // showTrackInfo.
                final AudioItem infoItem = gettingTrackInfoItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        if (isNewBadHtml(infoItem.uri)) {
                            gettingTrackInfoItem = infoItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                                public final void onResult(TrackInfo2 info) {
                                    showTrackInfo(infoItem, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {
                                    infoItem.uri
                            });
                        } else {
                            showTrackInfo(infoItem, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfoItem = infoItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                            public final void onResult(TrackInfo2 info) {
                                showTrackInfo(infoItem, info);
                            }
                        };
                        if (infoItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = infoItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[] {
                                        getAssets().openFd(filename)
                                });
                            } catch (IOException ex) {
                                // A missing asset still closes the flow: the state is cleared and
                                // empty info is shown, posted so that it runs after this prepare
                                // call returns.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            showTrackInfo(infoItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {
                                    infoItem.uri
                            });
                        }
                    }
                } else if (handler != null) {
                    // No item is pending, so the progress dialog is removed on a later turn of the
                    // main loop rather than inside its own prepare call.
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }


    /**
     * Connects to everything the screen listens to. It binds the player service unless it is bound
     * or a bind is pending, binds the cache service, and registers the three local receivers, each
     * only if not already registered. onStop undoes each step, so the two methods must stay
     * matched. The final updatePlaybackState does nothing until the service is connected.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            Intent startIntent = new android.content.Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 3 is the same value this activity writes to audioService.playerType
            // everywhere.
            startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio240454.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio240454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio240454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio240454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio240454.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackState();
    }


    /**
     * Releases what onStart acquired. An expandable playlist is saved unless a save is already
     * running, the cache sync task is cancelled, both services are unbound, the receivers are
     * unregistered, and the once-a-second tick is removed from both views it may be posted on.
     * Cached view references are cleared so that the next start looks them up again.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio240454_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }


    /**
     * Loads the content ad again into the same layout that onCreate used.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }


    /**
     * Player-service connection. On connect, it takes the service from the binder, refreshes the
     * screen, restarts the blink if the service is paused on this playlist, and reconciles
     * playlists. An empty service list receives the activity's playlist, while a service list that
     * isSameAs the activity's replaces the activity's own, so both share one instance and the
     * adapter is pointed at it. On disconnect, only serviceBound is cleared.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackState();
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null)
                blinkRunner.start();
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else
                if(playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A pending auto-play is consumed here once the service exists. Clearing the flags
                // stops refreshPlaylistView from starting a second play for the same request. As
                // there, it plays only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if(autoPlayPending) {
                    if(canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }

    };


    /**
     * Cache-service connection. On connect, it switches the service to "audio_cache.dat" and
     * passes "Radio240454_cache.dat" to requestLoadAndDelete; on disconnect, it clears cacheBound
     * and serviceConnectionState but keeps audioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio240454_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            serviceConnectionState = null;
        }

    };


    /**
     * Copies the service's broadcasts to the screen, ignoring all of them unless the service plays
     * this activity's playlist. STATE_CHANGED sets the controls, blink, time and title for the new
     * state, then redraws the list. POSITION_CHANGED moves the seek bar and the time,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     * TRACK_CHANGED passes the filter but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist())
                return;
            if("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must send the
                // name of a PlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch(playbackState) {
                    default:
                        break;

                    case Playing:
                        updatePlaybackState();
                        updateControls(true);
                        if(blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updateControls(false);
                        if(blinkRunner != null)
                            blinkRunner.start();
                        break;

                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if(blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop, the title is blanked unless it already shows the no_track
                        // text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Preparing shows pause straight away and resets the time and seek bar to zero
                    // for the new track.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        if(blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }
                // The list is redrawn on every state change, so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent, which shows "0:00".
                int ms;
                if(seekBar != null) {
                    ms = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(ms);
                    setCurrentTimeText(TimeFormatter.format(ms));
                } else {
                    ms = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(ms));
                }
            } else
            if("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while stopped is
                // blanked unless the title already reads no_track, in line with the Stopped branch
                // above.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else
            if(!"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }

    }


    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService;
     * onReceive reads the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
            }
        }

    }


    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist
     * with repeat OFF and the previous shuffle mode, hand it to the service and redraw the list;
     * LOADED also saves it back and refreshes the playback state. NOT_LOADED falls back to
     * expanding from resources. EXPANDED, and an ERROR with ERROR_EXPANDING status, hide the
     * spinner, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev278432.app473381.Radio240454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed against the old playlist, before it is replaced. It is true
                // when the service has no playlist or is on the old one, so the new list may take
                // its place.
                boolean sameList = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    sameList = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the old playlist's shuffle mode carries over.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio240454_PlaylistManager.getCurrentPlaylist();
                if(pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // audioService is non-null here, because sameList is set only when it is.
                    if(sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null)
                        blinkRunner.start();
                }
            } else
            if("com.mivorio.dev278432.app473381.Radio240454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else
            if("com.mivorio.dev278432.app473381.Radio240454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    sameList = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio240454_PlaylistManager.getCurrentPlaylist();
                if(pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if(sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else
            if(!"com.mivorio.dev278432.app473381.Radio240454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.mivorio.dev278432.app473381.Radio240454.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = null;
                    status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                    if(status != null) {
                        // valueOf throws for an unknown status name.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch(playlistStatus) {
                            default:
                                break;

                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                        }
                    }
                }
            }
        }

    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }

    }


    /**
     * Background pass that brings cache records in line with the files on disk and with playback,
     * then redraws the list if anything changed. The activity field must be set before execute,
     * since doInBackground reads through it from its first line. For each item the cache reports
     * as downloaded, a cached flag without a file is cleared, and a DOWNLOADED record is flagged
     * or reset to NONE depending on whether its file exists. With the service known, queued items
     * start downloading when online, stale playing marks become STOPPED, and the current item is
     * marked PLAYING, STREAMING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio240454 activity;

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if(playlist != null && activity.audioCacheService != null) {
                // Downloads of QUEUED items start only when NetworkState reports a connection.
                boolean isPlayingOrDownloadingEnabled = NetworkState.isConnected();
                if(activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    // When another playlist is playing, AudioItem.empty() is the item each row is
                    // compared with.
                    if(isPlayingCurrentPlaylist)
                        currentAudioItem = activity.audioService.getCurrentItem();
                    else
                        currentAudioItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; i++) {
                        if(isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null)
                            continue;
                        String fileUri = audioItem.uri;
                        boolean isPlayingOrDownloadingCurrentItem = audioItem.isSameAs(currentAudioItem);
                        if(activity.audioCacheService.isDownloaded(fileUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
                            if(cacheItem.cached) {
                                boolean isCached = false;
                                // A file counts as present only when fileName is non-empty and the
                                // path from getFilePath exists.
                                if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    isCached = true;
                                if(!isCached) {
                                    activity.audioCacheService.setItemFlag(fileUri, false);
                                    changed = true;
                                }
                            } else
                            if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = false;
                                if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    isCached = true;
                                if(isCached) {
                                    activity.audioCacheService.setItemFlag(fileUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if(isPlayingOrDownloadingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.download(audioItem.uri);
                            } else
                            if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !isPlayingOrDownloadingCurrentItem)) {
                                activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item is marked even when it is not downloaded. While
                        // playing, it becomes STREAMING or PLAYING according to the service and
                        // the loop moves on; while paused, it becomes PAUSED.
                        if(isPlayingCurrentPlaylist && isPlayingOrDownloadingCurrentItem)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                CacheItem.CacheState playingState;
                                if(activity.audioService.isStreaming()) {
                                    playingState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playingState = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCacheService.setItemStatus(fileUri, playingState);
                                changed = true;
                                continue;
                            }
                            if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service, only the on-disk check runs; a cached file that exists,
                    // or a record in any other state, is left alone.
                    int count = activity.playlist.size();
                    for(int j = 0; j < count; j++) {
                        if(isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if(audioItem == null)
                            continue;
                        String fileUri = audioItem.uri;
                        if(activity.audioCacheService.isDownloaded(fileUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
                            if(cacheItem.cached) {
                                boolean isCached = false;
                                if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    isCached = true;
                                if(isCached)
                                    continue;
                                activity.audioCacheService.setItemFlag(fileUri, false);
                            } else
                            if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = false;
                                if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    isCached = true;
                                if(isCached) {
                                    activity.audioCacheService.setItemFlag(fileUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                            } else
                            {
                                continue;
                            }
                            changed = true;
                        }
                    }

                }
            } else
            if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task, or one with no changes, leaves the list
         * untouched.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }


        CacheSyncTask() {
            super();
        }
    }

}
