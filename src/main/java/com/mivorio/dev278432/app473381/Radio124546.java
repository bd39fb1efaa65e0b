/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService and
 * offline downloads through a bound AudioCacheService. It also offers a track info dialog,
 * sharing, and setting a track as ringtone, notification or alarm sound. onCreate either builds
 * the playlist directly from resource arrays or asks the Radio124546_PlaylistManager service to
 * load or expand it; the result comes back as a local broadcast to PlaylistManagerReceiver, which
 * copies it into the service and the adapter. onStart binds both services and registers three
 * local receivers, and onStop undoes each of them and saves the playlist. Playback commands go out
 * as startService intents built from the service's action strings, and state comes back as
 * broadcasts that AudioServiceReceiver applies only while the service is playing this activity's
 * playlist.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio124546 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    private static boolean initialized = true;

    protected RecyclerView recyclerView;
    /**
     * Set up once in onCreate; saveScrollPosition and restoreScrollPosition read and set the first
     * visible row through this manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list the adapter shows. When the bound service already holds an equivalent list,
     * onServiceConnected swaps in the service's instance, so from then on changes such as
     * shuffleMode land on the very object the service plays from.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Null also acts as a "title needs refreshing" marker: updatePlaybackUi only writes the
     * now-playing text while this is null, and playTrack and onStop reset it to null to force the
     * next refresh.
     */
    private TextView trackTitleView = null;

    /**
     * Null until playerConnection receives the binder. It is cleared only in onDestroy, so after
     * onStop unbinds it can still point at the last service instance.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioHolder infoLoader;

    /**
     * Set true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is raised before each
     * bindService call so onStart does not issue a second bind while one is outstanding; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Cancelled and dropped in onStop so a running cache sync does not outlive the visible
     * activity.
     */
    private Radio124546.CacheSyncTask syncTask;

    // Dialog support
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides the row for any field that
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up, and the task
     * doing the fetch. The item is saved as "GettingTrackInfo", so a recreated activity shows the
     * progress dialog again and onPrepareDialog restarts the fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    /**
     * Read by isNewHtml. A live-stream uri equal to this value skips the StreamInfoTask and goes
     * straight to an empty info dialog. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * -1 means the app name resource id has not been looked up yet; onCreate resolves it once
     * through AppInfo.getAppNameId, and the share code uses it as a fallback message.
     */
    int appNameId = -1;

    /**
     * Shared by all instances and created in the static block; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper;
    /**
     * A ringtone request waiting for permission. The type is the context menu group (1 ringtone, 2
     * notification, 3 alarm) and the item is the playlist index. Both stay -1 when nothing is
     * pending and survive the round trip through the system write-settings screen or the runtime
     * permission dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog, and by onSaveInstanceState
     * to read the dialog's scroll offset.
     */
    private View trackInfoView;

    static {
        initialized = true;
        navigationHelper = new MivorioActivity.ParentChecker();
    }

    private int toolbarColor;
    /**
     * Replaced from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private boolean cacheBound;
    /**
     * True when the track resources need expanding through the playlist manager rather than being
     * read directly; it decides whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that did not come from a notification; the first of onServiceConnected
     * or refreshList to find both service and playlist ready plays track 0 and clears it.
     */
    private boolean autoPlayPending = false;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh action stays in the options menu; refreshMenuItem is non-null
     * only when it does and the menu has been created.
     */
    private boolean needRefreshAction;
    /**
     * One Toast reused by showToast so quick repeated toggles replace the text shown instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * applyThemeColor overwrites these when a text color is passed or the toolbar theme attribute
     * resolves; otherwise the starting value stays.
     */
    private int accentColor = -536870913;
    private int accentColorDark = -536870913;
    boolean showingTrackInfo;
    /**
     * Set when a refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can show it later; saved as "StartProgressWhenActionReady".
     */
    private boolean progressRunning;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean labelVisible = false;
    /**
     * Created with the activity on the main thread. Work is posted here from the info-fetch paths
     * so that dialog calls happen on that thread, after the current callback has returned.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * A track index asked for through the "AutoPlayTrack" intent extra on a fresh start; -1 means
     * none. It takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * True only when the service is bound and its playlist is the same list as ours by isSameAs.
     * Most playback UI updates and all AudioServiceReceiver handling are gated on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Writes the mode to the activity's list and to the service's list (which may be the same
     * object), then persists it as "PLAYLIST_MODE" in the shared file from getPrefs. commit writes
     * synchronously, so the value is stored before the toast appears. A null or empty message
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage)
    {
        Playlist pl = playlist;
        if (pl != null) {
            pl.shuffleMode = value;
        }

        pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = value;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", value.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through its own setter, the activity's list by its field, and the
     * value is persisted as "REPEAT_MODE" in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }

        if (playlist != null) {
            playlist.repeatMode = value;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", value.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Connection for AudioService. Its callbacks run on the main thread, so they may touch views
     * and the fields shared with the click handlers directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder holds the service through a reference that get() resolves, which is why
            // audioService is null-checked again below.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Blink the time while playback is paused
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service on this list should show a blinking time as soon as the screen
                // connects, not only after the next Paused broadcast.
                startBlinking();
            }

            // Adopt the service's copy of the same playlist, or hand ours to the service
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // The service has nothing to play, so it takes our list as it is and auto-play in
                // the service is switched off.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // An equivalent list is already playing: the activity adopts the service's
                    // instance so its current index and state show in the adapter. If the lists
                    // differ, neither side changes and the service keeps playing the other list.
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Reset the adapter to use the new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }

                // If we already want to play a specific track, do that.
                // Otherwise play the first track in the playlist, if we
                // just loaded the activity.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist();
                // An explicit track from the intent wins over the plain auto-play. Both flags are
                // cleared even when the service was busy, so refreshList cannot fire them later.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // Once bound, the service is switched to "audio_cache.dat" and asked to load and
            // delete "Radio124546_cache.dat"; cachedFileExists and the context menu rely on this
            // service being set.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio124546_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Dropped together with the bound flag when the cache service goes away.
            infoLoader = null;
        }
    };

    // Toggles the time text on and off
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        // Each run shows the label when labelVisible is set and hides it otherwise, then flips the
        // flag, so consecutive runs alternate VISIBLE and INVISIBLE.
        public final void run()
        {
            if (currentTimeView != null) {
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    private void startBlinking()
    {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Besides stopping the task it forces the label visible, so a stop that lands in an INVISIBLE
     * phase does not leave the time hidden. With no time view yet, it does nothing at all.
     */
    private void stopBlinking()
    {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. The result code is ignored and the permission is checked again directly. When it is
     * now granted and a request is pending, the flow continues into the storage permission step;
     * otherwise the pending request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * -1 in either argument means no swatch color. The background color goes to the music controls
     * bar, and the text color is passed on, where -1 makes applyThemeColor fall back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(com.mivorio.dev278432.app473381.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * With -1 the accent comes from the primary color of a context themed with toolbar_theme. With
     * a real color it is used as given. accentColorDark starts as the accent and is replaced by
     * the theme's secondary color when the theme resolves, with the accent passed in as the
     * fallback value.
     */
    private void applyThemeColor(int textColor)
    {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, com.mivorio.dev278432.app473381.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = textColor;
            }
        }
        else {
            accentColor = textColor;
        }
        accentColorDark = accentColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, com.mivorio.dev278432.app473381.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imgPlay = (ImageView)findViewById(com.mivorio.dev278432.app473381.R.id.play);
        if (imgPlay != null) {
            // SRC_IN keeps the icon's shape from its alpha and replaces all of its colors with the
            // accent, so the play, pause and stop icons are tinted uniformly.
            imgPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgPause = (ImageView)findViewById(com.mivorio.dev278432.app473381.R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtTrackTitle = (TextView)findViewById(com.mivorio.dev278432.app473381.R.id.track_title);
        if (txtTrackTitle != null) {
            txtTrackTitle.setTextColor(accentColor);
        }

        TextView txtCurrentTime = (TextView)findViewById(com.mivorio.dev278432.app473381.R.id.time_current);
        if (txtCurrentTime != null) {
            txtCurrentTime.setTextColor(accentColor);
        }

        ImageView imgStop = (ImageView)findViewById(com.mivorio.dev278432.app473381.R.id.stop);
        if (imgStop != null) {
            imgStop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * After the base class handles the delayed load, the content ad is loaded again into the same
     * container onCreate used.
     */
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.mivorio.dev278432.app473381.R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled with interruption and both pending references are dropped, so a
     * finished fetch has no item to report. Unbinding is left to onStop; here the service
     * reference is only cleared.
     */
    public void onDestroy()
    {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Managed dialogs: id 2 shows track info and id 3 is an indeterminate progress dialog while
     * the info is fetched. Both ways of closing dialog 2 clear showingTrackInfo so a later
     * recreation does not reopen it.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id) {
            case 2:
                // Inflated without a parent because the AlertDialog supplies the container; the
                // view is kept in trackInfoView for later filling.
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev278432.app473381.R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                    .setTitle(com.mivorio.dev278432.app473381.R.string.track_info_dialog_title)

                    .setView(trackInfoView)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })

                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })

                    .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(com.mivorio.dev278432.app473381.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removeDialog(3)
                        // discards the managed dialog, so it is not shown again when the activity
                        // is recreated. Nothing happens when no task is pending.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Runs on each showDialog. For dialog 2 it fills the views from the trackInfo fields; for
     * dialog 3 it starts fetching the info for pendingTrackItem.
     */
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:
            {
                // Only filled when showTrackInfo or the restored state asked for the dialog. The
                // title falls back to track_has_no_title, and for artist, album, year, shoutcast
                // and description the heading, divider line and text are all shown when the value
                // is non-empty and all set to GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView txtTitle = (TextView)trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.title_text);
                    if (txtTitle != null) {
                        txtTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? (CharSequence)trackInfoTitle
                            : (CharSequence)getString(com.mivorio.dev278432.app473381.R.string.track_has_no_title));
                    }

                    View heading_artist = trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.artist_heading);
                    View line_artist = trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.artist_line);
                    TextView txtArtist = (TextView)trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading_artist != null) {
                            heading_artist.setVisibility(View.VISIBLE);
                        }
                        if (line_artist != null) {
                            line_artist.setVisibility(View.VISIBLE);
                        }
                        if (txtArtist != null) {
                            txtArtist.setText(trackInfoArtist);
                            txtArtist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading_artist != null) {
                            heading_artist.setVisibility(View.GONE);
                        }
                        if (line_artist != null) {
                            line_artist.setVisibility(View.GONE);
                        }
                        if (txtArtist != null) {
                            txtArtist.setVisibility(View.GONE);
                        }
                    }

                    View heading_album = trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.album_heading);
                    View line_album = trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.album_line);
                    TextView txtAlbum = (TextView)trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading_album != null) {
                            heading_album.setVisibility(View.VISIBLE);
                        }
                        if (line_album != null) {
                            line_album.setVisibility(View.VISIBLE);
                        }
                        if (txtAlbum != null) {
                            txtAlbum.setText(trackInfoAlbum);
                            txtAlbum.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading_album != null) {
                            heading_album.setVisibility(View.GONE);
                        }
                        if (line_album != null) {
                            line_album.setVisibility(View.GONE);
                        }
                        if (txtAlbum != null) {
                            txtAlbum.setVisibility(View.GONE);
                        }
                    }

                    View heading_year = trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.year_heading);
                    View line_year = trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.year_line);
                    TextView txtYear = (TextView)trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading_year != null) {
                            heading_year.setVisibility(View.VISIBLE);
                        }
                        if (line_year != null) {
                            line_year.setVisibility(View.VISIBLE);
                        }
                        if (txtYear != null) {
                            txtYear.setText(trackInfoYear);
                            txtYear.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading_year != null) {
                            heading_year.setVisibility(View.GONE);
                        }
                        if (line_year != null) {
                            line_year.setVisibility(View.GONE);
                        }
                        if (txtYear != null) {
                            txtYear.setVisibility(View.GONE);
                        }
                    }

                    View heading_shoutcast = trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.shoutcast_heading);
                    View line_shoutcast = trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.shoutcast_line);
                    TextView txtShoutcast = (TextView)trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading_shoutcast != null) {
                            heading_shoutcast.setVisibility(View.VISIBLE);
                        }
                        if (line_shoutcast != null) {
                            line_shoutcast.setVisibility(View.VISIBLE);
                        }
                        if (txtShoutcast != null) {
                            txtShoutcast.setText(trackInfoShoutcast);
                            txtShoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading_shoutcast != null) {
                            heading_shoutcast.setVisibility(View.GONE);
                        }
                        if (line_shoutcast != null) {
                            line_shoutcast.setVisibility(View.GONE);
                        }
                        if (txtShoutcast != null) {
                            txtShoutcast.setVisibility(View.GONE);
                        }
                    }

                    View heading_description = trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.description_heading);
                    View line_description = trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.description_line);
                    TextView txtDescription = (TextView)trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading_description != null) {
                            heading_description.setVisibility(View.VISIBLE);
                        }
                        if (line_description != null) {
                            line_description.setVisibility(View.VISIBLE);
                        }
                        if (txtDescription != null) {
                            txtDescription.setText(trackInfoDescription);
                            txtDescription.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the text is laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev278432.app473381.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading_description != null) {
                            heading_description.setVisibility(View.GONE);
                        }
                        if (line_description != null) {
                            line_description.setVisibility(View.GONE);
                        }
                        if (txtDescription != null) {
                            txtDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3:
            {
                // The fetch restarts on every prepare, which is what lets a recreated activity
                // resume a fetch saved under "GettingTrackInfo".
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams whose uri differs from lastBadHtml go to a StreamInfoTask.
                        // A null uri, or one equal to lastBadHtml, skips the network and shows the
                        // dialog with the shared empty info.
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamLoadListener listener = new StreamLoadListener(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTrackTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener(this, audioItem);
                        // Bundled tracks are read from an asset descriptor; a non-empty playlist
                        // folder is prefixed, so folder "music" and uri "a.mp3" open
                        // "music/a.mp3", while an empty folder opens "a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTrackTask = task;
                            try {
                                String assetFileName = audioItem.uri;
                                String prefixPath = playlist != null ? playlist.folder : null;
                                if (prefixPath == null || "".equals(prefixPath)) {
                                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                                }
                                else {
                                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(prefixPath + "/" + assetFileName)});
                                }
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            // Any other track is fetched from its uri by a RemoteInfoTask, with
                            // the same listener type as assets.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTrackTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // No item to describe, for example after the pending item was cleared: the
                    // error runnable is posted to run after prepare returns.
                    if (handler != null) {
                        handler.post(new InfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The share action is pinned to the action bar with its own icon when showShareAction is set
     * and removed otherwise. The refresh item is kept and remembered only when needRefreshAction
     * is set; a spinner requested before the menu existed is applied now.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev278432.app473381.R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev278432.app473381.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev278432.app473381.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.mivorio.dev278432.app473381.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev278432.app473381.R.id.refresh);
            if (progressRunning) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev278432.app473381.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat items need a playlist and report handled. The shuffle items run without one and
     * do not set handled, so they still reach the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case com.mivorio.dev278432.app473381.R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case com.mivorio.dev278432.app473381.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case com.mivorio.dev278432.app473381.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case com.mivorio.dev278432.app473381.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case com.mivorio.dev278432.app473381.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case com.mivorio.dev278432.app473381.R.id.refresh:
            {
                // Refresh keeps the list position, starts a full expansion with the spinner shown,
                // and logs a Radio Refresh event.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio124546");

                handled = true;
                break;
            }

            case com.mivorio.dev278432.app473381.R.id.share:
            {
                // With a track in the service, the text is listening_to around the now-playing
                // text, unless that text is empty or equals no_track, and a remote item's uri is
                // appended after a space. Without one, the playlist's current item is described
                // instead. An empty result falls back to listening_to with the app name.
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.mivorio.dev278432.app473381.R.string.no_track))) {
                        msg = getString(com.mivorio.dev278432.app473381.R.string.listening_to, nowPlaying);
                    }
                    AudioItem shoutcast = audioService.getCurrentItem();
                    if (shoutcast != null && shoutcast.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += shoutcast.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem current = playlist.getCurrentItem();
                            msg = describeTrack(current);
                        }
                    }
                }

                if (msg.length() == 0) {
                    String nameOrTitle = AppInfo.getAppName(this, appNameId);
                    msg = getString(com.mivorio.dev278432.app473381.R.string.listening_to, nameOrTitle);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

                startActivity(intent);

                handled = true;
                break;
            }

            case com.mivorio.dev278432.app473381.R.id.goto_current_track:
            {
                // This item always reports that there is no current track; it never scrolls the
                // list.
                Toast.makeText(this, com.mivorio.dev278432.app473381.R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                handled = true;
                break;
            }

            case com.mivorio.dev278432.app473381.R.id.stop:
            {
                // Stop goes through the service's own stop action as a started-service intent
                // instead of a direct call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)", leaving out missing parts and commas. For example,
     * title "Blue" with no album, artist "Ann" and year "1999" gives "Blue (Ann, 1999)", and with
     * no album, artist or year it is just "Blue". Remote items get their uri appended after a
     * space. Without a title the uri alone is used, and a null item passes "" into the
     * listening_to format.
     */
    private String describeTrack(AudioItem item)
    {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += (", " + artist);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += (", " + year);
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                msg = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        return getString(com.mivorio.dev278432.app473381.R.string.listening_to, msg);
    }

    /**
     * Reached directly for a live stream with a known bad uri, and with the result of a fetch. The
     * pending fields are cleared first so a recreation does not refetch. The dialog work is posted
     * to the handler so showDialog and removeDialog run on the main thread.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 result)
    {
        pendingTrackTask = null;
        pendingTrackItem = null;

        final AudioItem finalItem = item;
        final TrackInfo2 info = result;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    // Compared by identity: only the shared TrackInfo2.empty() instance, or null,
                    // means there is no stream metadata. Otherwise the song title goes below the
                    // item title after a blank line, and the stream status (online when status is
                    // non-zero), listeners, peak, maximum and bitrate each take a line of their
                    // own.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + lineSeparator
                                + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = finalItem.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0
                                ? com.mivorio.dev278432.app473381.R.string.metadata_status_online
                                : com.mivorio.dev278432.app473381.R.string.metadata_status_offline) + lineSeparator
                                + getString(com.mivorio.dev278432.app473381.R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(com.mivorio.dev278432.app473381.R.string.metadata_peak_listeners,
                                    info.peakListeners) + lineSeparator
                                + getString(com.mivorio.dev278432.app473381.R.string.metadata_max_listeners,
                                    info.maxListeners) + lineSeparator
                                + getString(com.mivorio.dev278432.app473381.R.string.metadata_bitrate,
                                    info.bitrate);
                    }
                    else {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, the description comes from
                    // the item, and the scroll resets to the top before dialog 2 is shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * False for a null url, so a live stream without a uri gets the empty-info dialog instead of a
     * fetch.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Produces "radio_event" from the lower-cased type name.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Every list that arrives through PlaylistManagerReceiver gets this repeat mode, replacing
     * whatever mode the loaded list carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The file name is resolved to a path by the cache service. False when that service is not
     * bound or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that is no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124546");
    }

    /**
     * The group id encodes the action and the item id carries the playlist position, which
     * onContextItemSelected reads back. Group 6 is track info (only for a non-null item), 1
     * ringtone (only on a phone with a cellular radio), 2 notification, 3 alarm, 4 share, and for
     * downloadable non-live items 19 delete from cache or 12 download.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, com.mivorio.dev278432.app473381.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.mivorio.dev278432.app473381.R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, Menu.NONE, com.mivorio.dev278432.app473381.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, com.mivorio.dev278432.app473381.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, com.mivorio.dev278432.app473381.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, com.mivorio.dev278432.app473381.R.string.audio_context_menu_share);
            }

            // The offline cache's items for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, Menu.NONE, com.mivorio.dev278432.app473381.R.string.audio_context_menu_delete_from_cache);
                }
                else {
                    menu.add(12, position, Menu.NONE, com.mivorio.dev278432.app473381.R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * An item id of -1 carries no position and goes to the base class. Every group handled here
     * returns true, even when its preconditions failed and nothing was done; unknown groups also
     * go to the base class.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                {
                    if (ringtoneEnabled) {
                        // Changing the system sound needs the write-settings permission first;
                        // without it the user is sent to the settings screen and onActivityResult
                        // resumes the request.
                        if (canWriteSettings()) {
                            // The menu group numbers 1 to 3 are reused as permission request
                            // codes, which onRequestPermissionsResult maps back to RingtoneManager
                            // types.
                            setRingtoneWithPermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4:
                {
                    if (shareEnabled) {
                        // The item is looked up again by index, since the list may have changed
                        // since the menu was opened. A missing item or a missing playlist produces
                        // an error toast and no share intent.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String msg = describeTrack(audioItem);
                                if (msg.length() == 0) {
                                    String nameOrTitle = AppInfo.getAppName(this, appNameId);
                                    msg = getString(com.mivorio.dev278432.app473381.R.string.listening_to, nameOrTitle);
                                }

                                intent = new Intent((android.content.Intent.ACTION_SEND));
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this, com.mivorio.dev278432.app473381.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, com.mivorio.dev278432.app473381.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Dialog 3 reads pendingTrackItem in onPrepareDialog, so it must be
                            // set before showDialog.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Downloads the track and plays it once the download finishes. Each
                            // PendingIntent gets its own request code from RequestCodes.next():
                            // with flags 0 an existing matching PendingIntent would be returned
                            // with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist pl = playlist;

                            String title = audioItem.title;

                            // Create play track intent
                            Intent playTrackIntent = new Intent(
                                "com.mivorio.dev278432.app473381.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                            // The play intent carries what the service needs to find the track
                            // again even if this activity is gone: the index, the player type, the
                            // playlist id, the manager's action prefix and, when present, the
                            // title.
                            playTrackIntent.putExtra(
                                "com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
                                index);

                            playTrackIntent.putExtra(
                                "com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
                                3);

                            if (pl != null) {
                                playTrackIntent.putExtra(
                                    "com.mivorio.dev278432.app473381.extra.PLAYLIST_ID",
                                    pl.id);
                            }

                            playTrackIntent.putExtra(
                                "com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio124546_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playTrackIntent.putExtra(
                                    "com.mivorio.dev278432.app473381.extra.TITLE",
                                    title);
                            }

                            // Create playlist load intent
                            Intent playlistLoadIntent = Radio124546_PlaylistManager.
                                createLoadIntent(this, "Radio124546_playlist.json");

                            // Pass playlist load intent to play track intent
                            PendingIntent pendingLoadIntent = PendingIntent.
                                getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                            // The service also receives a way to reload
                            // "Radio124546_playlist.json" through the manager, wrapped as a
                            // PendingIntent, before it plays from that list.
                            playTrackIntent.putExtra(
                                "com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);

                            // Create play track pending intent
                            PendingIntent pendingIntent = PendingIntent.
                                getService(this, requestCode, playTrackIntent, 0);

                            // With the cache service bound, the download starts directly with the
                            // play intent attached. Otherwise a DOWNLOAD intent with the autoplay
                            // flag and play intent starts the cache service, which can then run
                            // without a binding.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    // Create download intent
                                    Intent downloadIntent = new Intent(
                                        "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                    // Pass info to download and play track
                                    downloadIntent.putExtra(
                                        "com.mivorio.dev278432.app473381.extra.FROM_URI",
                                        audioItem.uri);

                                    downloadIntent.putExtra(
                                        "com.mivorio.dev278432.app473381.extra.AUTOPLAY",
                                        true);

                                    downloadIntent.putExtra(
                                        "com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio124546");
                            }
                            else {
                                Toast.makeText(this,
                                    com.mivorio.dev278432.app473381.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A plain download without autoplay, through the bound service or,
                            // when unbound, a DOWNLOAD intent to the cache service.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                    "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);

                                intent.putExtra(
                                    "com.mivorio.dev278432.app473381.extra.FROM_URI",
                                    audioItem.uri);

                                intent.putExtra(
                                    "com.mivorio.dev278432.app473381.extra.AUTOPLAY",
                                    false);

                                startService(intent);
                            }
                            else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio124546");
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop only act when the chosen row is the current track of the
                        // list the service is playing; for any other row they do nothing.
                        boolean success = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (success) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean success = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (success) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean success = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (success) {
                            // For the playing track, playback stops and its saved progress is
                            // reset to 0. For any other row only the progress is reset, and only
                            // when the cache service is bound. The list is redrawn in either case.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                    playlist.getUri(index), 0);
                            }
                            success = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                playlist.getUri(index), 0);
                            success = true;
                        }

                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting works through the bound service or, when unbound, a DELETE
                            // intent carrying the item's uri.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(("com.mivorio.dev278432.app473381.AudioCache.action.DELETE"),
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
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

    public void onPause()
    {
        super.onPause();

        // The list position, the playback state and the current track are written on each pause so
        // they survive the process being killed in the background.
        saveScrollPosition();
        retainingInstance = false;
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, saved state
     * is read before the playlist decision (which depends on showingTrackInfo), and theming runs
     * last, once the views exist.
     */
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev278432.app473381.R.string.Radio124546_activity_title);

        ViewStub stub = (ViewStub)findViewById(com.mivorio.dev278432.app473381.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev278432.app473381.R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking over
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once and this activity handles their clicks in onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev278432.app473381.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev278432.app473381.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(com.mivorio.dev278432.app473381.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(com.mivorio.dev278432.app473381.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showingTrackInfoOnStart = false;
        // A fetch that was running when the activity was destroyed counts as showing track info,
        // so the playlist is reloaded without an age limit.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoOnStart = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfoOnStart = true;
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

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start reads the requested track; a recreation never replays it. Starts
            // from a notification also skip the auto-play of the first track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is requested from it and arrives later
        // through PlaylistManagerReceiver, while a fixed one is built synchronously from the four
        // resource arrays and shown at once.
        if (!Radio124546_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                com.mivorio.dev278432.app473381.R.array.Radio124546_track_types,
                com.mivorio.dev278432.app473381.R.array.Radio124546_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload right away while track info is shown,
                // otherwise only if the saved playlist is older than a day.
                long timeFilter = 0L;
                if (!showingTrackInfo && !showingTrackInfoOnStart) {
                    timeFilter = DateUtils.DAY_IN_MILLIS;
                }

                startPlaylistLoad(timeFilter);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio124546/radio_playlist_38";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                    this,
                    com.mivorio.dev278432.app473381.R.array.Radio124546_track_files,
                    com.mivorio.dev278432.app473381.R.array.Radio124546_track_titles,
                    com.mivorio.dev278432.app473381.R.array.Radio124546_track_descriptions,
                    com.mivorio.dev278432.app473381.R.array.Radio124546_track_types
                );
                // Resource-built lists start with the current shuffle mode, repeat OFF, and this
                // class's name as owner.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        }
        else {
            // The manager is already busy, so only the flags are recomputed (and only on a fresh
            // start, since restored state already holds them). A running expansion gets the
            // spinner; the list itself arrives through the receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        com.mivorio.dev278432.app473381.R.array.Radio124546_track_types,
                        com.mivorio.dev278432.app473381.R.array.Radio124546_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio124546_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(com.mivorio.dev278432.app473381.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll row. If the service is already bound, the auto-play rules of onServiceConnected
     * are applied here too, since the list may arrive after the connection.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                com.mivorio.dev278432.app473381.R.layout.audio_list_row_radio124546));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no auto-play pending, return before clearing anything; the flag stays
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared by all audio screens through one file name. Shuffle and repeat modes live here, while
     * the scroll row uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The activity's list wins, then the service's setting, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver fall back to a full expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.action.LOAD",
            null, this, Radio124546_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124546_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager is seeded with a list built from a fresh expander that carries the name, source,
     * modes and owner, then receives the four resource array ids and the file name.
     * SAVE_AFTER_EXPANDING makes it store the result, which is why the EXPANDED handler does not
     * save again. The spinner stays until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
            "com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio124546_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio124546/radio_playlist_38";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio124546_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra(
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
            com.mivorio.dev278432.app473381.R.array.Radio124546_track_files
        );

        expandIntent.putExtra(
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
            com.mivorio.dev278432.app473381.R.array.Radio124546_track_titles
        );

        expandIntent.putExtra(
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.mivorio.dev278432.app473381.R.array.Radio124546_track_descriptions
        );

        expandIntent.putExtra(
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.mivorio.dev278432.app473381.R.array.Radio124546_track_types
        );

        expandIntent.putExtra(
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
            "Radio124546_playlist.json"
        );

        expandIntent.putExtra(
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );

        startService(expandIntent);

        showRefreshSpinner();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.action.SAVE",
            null,
            this,
            Radio124546_PlaylistManager.class
        );

        intent.putExtra(
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
            "Radio124546_playlist.json"
        );

        // The list is handed over through the manager's static holder before the SAVE intent is
        // sent, so it is in place when that intent is handled.
        Radio124546_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the current track position
    private void syncServicePlaylist(Playlist newList)
    {
        // Without a list in the service, the new list is simply installed. If the service list
        // matches the activity's list, the index is left as it is. If it matches neither the
        // activity's list nor the new one, the method returns and the service keeps its other
        // list.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }

                    // The old index is kept while it still points at the item the service is
                    // playing. Otherwise the item is searched in the new list by item and then by
                    // uri. For example, if old index 4 no longer holds the playing item but that
                    // item sits at 6 in the new list, the new list's current index becomes 6.
                    int playbackIndex = oldList.getCurrentIndex();
                    if (playbackIndex == -1
                        || !AudioItem.areSame(oldList.getItem(playbackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem playbackItem = audioService.getCurrentItem();
                        if (playbackItem != null) {
                            // Look for the new index of the track being played
                            playbackIndex = newList.indexOf(playbackItem);
                            if (playbackIndex == -1) {
                                playbackIndex = newList.indexOfUri(playbackItem.uri);
                            }
                        }
                        else {
                            playbackIndex = -1;
                        }
                    }

                    if (newList.isValidIndex(playbackIndex)) {
                        newList.setCurrentIndex(playbackIndex);
                    }
                }

                // The new list takes over the service's playback state before it replaces the old
                // list in the service.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Before Android 6.0 the permission is granted at install, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as having no radio; a missing TelephonyManager is
     * treated as having one.
     */
    private boolean hasCellularRadio()
    {
        boolean outcome = true;
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                outcome = false;
            }
        }
        return outcome;
    }

    /**
     * Records the pending request and then checks the storage permission. If it is missing, a
     * rationale dialog or the system prompt asks for it, with the group number as the request code
     * that onRequestPermissionsResult maps back. If it is already granted, groups 1, 2 and 3 map
     * to the ringtone, notification and alarm types and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {
        pendingPermissionType = requestCode;
        pendingPermissionItem = index;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                    getString(com.mivorio.dev278432.app473381.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // get permission thru system dialog
                                    String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                                    // pendingPermissionType is read when the button is tapped.
                                    // This is the same value as the request code stored above.
                                    ActivityCompat.requestPermissions(Radio124546.this,
                                        permissions, pendingPermissionType);
                                    break;

                                default:
                                    // Cancel (the negative button shares this listener) and
                                    // dismissing the dialog both drop the pending request.
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            }
            else {
                // get permission thru system dialog
                String[] permissions = {permission};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * After confirmation, opens the system write-settings screen for this package with request
     * code 50. The pending request stays set so onActivityResult can continue it; cancelling the
     * dialog clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingPermissionType = requestCode;
        pendingPermissionItem = index;

        showConfirmDialog(
            getString(com.mivorio.dev278432.app473381.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                            final int PERMISSION_WRITE_SETTINGS = 50;
                            startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * An empty grantResults array, as when the request is interrupted, counts as a denial. The
     * pending request is cleared for every code, including those handed to the base class.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    private static boolean isExternalStorageMounted()
    {
        boolean isMounted = false;
        String mountStatus = Environment.getExternalStorageState();
        // Only the fully mounted state counts; read-only and other states make ringtone setting
        // fail with a toast.
        if (Environment.MEDIA_MOUNTED.equals(mountStatus)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and,
     * for ringtones only, a cellular radio. Each failure shows its own toast. The actual work
     * happens in SetRingtoneService, which receives the item, the playlist folder and the ringtone
     * type.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                boolean within = playlist.isValidIndex(index);
                if (within) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(com.mivorio.dev278432.app473381.R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            com.mivorio.dev278432.app473381.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent srvIntent = new Intent(this, SetRingtoneService.class);
                    srvIntent.putExtra(
                        "com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM",
                        audioItem
                    );

                    srvIntent.putExtra(
                        "com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder
                    );

                    srvIntent.putExtra(
                        "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType
                    );

                    startService(srvIntent);
                }
                else {
                    Toast.makeText(this,
                        com.mivorio.dev278432.app473381.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.mivorio.dev278432.app473381.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(
                    com.mivorio.dev278432.app473381.R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)
                ),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneTypeId)
    {
        int id = 0;
        switch (ringtoneTypeId) {
            case RingtoneManager.TYPE_RINGTONE:
                id = com.mivorio.dev278432.app473381.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = com.mivorio.dev278432.app473381.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = com.mivorio.dev278432.app473381.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneTypeId);
        }

        return getString(id);
    }

    /**
     * The current index changes even when no service is bound; the track is then not started. The
     * item is taken from the adapter, and the service receives this list before the PLAY intent
     * with the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the view marks the title as stale so updatePlaybackUi writes the new
                // now-playing text.
                trackTitleView = null;

                // When not yet bound, the same intent is used to bind, and onServiceConnected
                // refreshes the UI once the binder arrives.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Acts only for this activity's list. A position of -1 means unknown and shows "0:00". While
     * playing, the ticker is removed before it is posted again one second later, so only one
     * update loop runs at a time.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int msecPos = audioService.getPosition();
                String timeText;
                if (msecPos != -1) {
                    timeText = TimeFormatter.format(msecPos);
                }
                else {
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressTicker);
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so it is still saved with the
     * instance state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.mivorio.dev278432.app473381.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.mivorio.dev278432.app473381.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The seek bar is looked up lazily because onStop drops the reference.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(com.mivorio.dev278432.app473381.R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The pause button shows only while the service is playing this list; otherwise the play
     * button shows. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean activeTrack = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev278432.app473381.R.id.play);
        }
        if (playButton != null) {
            if (activeTrack) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev278432.app473381.R.id.pause);
        }
        if (pauseButton != null) {
            if (activeTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    protected void onRestart()
    {
        super.onRestart();

        // Coming back to an expandable list: an expanded list is expanded again, and a saved one
        // is reloaded if it is older than a day.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio124546_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the playlist if it is older than a day
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match what onCreate reads. The scroll offset is taken from the live ScrollView only
     * while the dialog is showing; otherwise it is not written and onCreate's default of 0
     * applies.
     */
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save new scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                com.mivorio.dev278432.app473381.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info dialog contents
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding sends the START action with the player type; the result arrives in
        // playerConnection. The null checks register each receiver only once, and onStop
        // unregisters and nulls each one so the next onStart registers it again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            android.content.IntentFilter audioFilter
                = new android.content.IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            android.content.IntentFilter ringtoneFilter
                = new android.content.IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            android.content.IntentFilter playlistFilter
                = new android.content.IntentFilter("com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Does nothing until the service is bound; the connection callback refreshes the UI again
        // once it is.
        updatePlaybackUi();
    }

    public void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio124546_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both services are unbound and all three receivers unregistered here, the counterpart of
        // onStart. The ticker is removed from both views it may have been posted on, and the
        // cached views are dropped so they are found again after a restart.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Stores "listIndex", and, when a playlist exists, "playerState" and "currentTrack" in this
     * activity's private preferences. For example, if row 12 is the first fully visible row, 12 is
     * stored and restoreScrollPosition later scrolls back to row 12.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            // NO_POSITION means no fully visible row, so position 0 is stored instead.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Without a menu item yet, progressRunning records the request so onCreateOptionsMenu shows
     * the spinner once the item exists.
     */
    private void showRefreshSpinner()
    {
        boolean successful = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(com.mivorio.dev278432.app473381.R.layout.refresh_action_view);
            successful = true;
        }
        progressRunning = !successful;
    }

    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressRunning = false;
    }

    /**
     * Reposts itself every 1000 ms only while the service reports playing, using the seek bar as
     * host when it exists and the time view otherwise. A -1 position shows "0:00", and the seek
     * bar, which clamps its progress to its range, shows 0.
     */
    private Runnable progressTicker = new Runnable() {
        public void run() {
            if (audioService != null) {
                int msecPos;
                if (seekBar != null) {
                    msecPos = audioService.getPosition();
                    if (msecPos != -1) {
                        seekBar.setProgress(msecPos);
                        setCurrentTimeText(TimeFormatter.format(msecPos));
                    }
                    else {
                        seekBar.setProgress(msecPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
                else {
                    msecPos = audioService.getPosition();
                    if (msecPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(msecPos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The screen title doubles as the label for analytics.
     */
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.mivorio.dev278432.app473381.R.string.Radio124546_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() { return false; }
    protected void setContentView() { setContentView(com.mivorio.dev278432.app473381.R.layout.audio_main); }

    protected boolean isToolbarEnabled() { return true; }
    protected boolean isDetailActivity() { return false; }

    protected void onUserLeaveHint() { }

    /**
     * The parent check always uses the "material" key; the candidate parent classes come from the
     * activity_000_classes array.
     */
    protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }
    public String[] getParentClassNamesArray() { return getResources().getStringArray(com.mivorio.dev278432.app473381.R.array.activity_000_classes); }

    /**
     * Play sends the playlist's current index, or 0 without a playlist, together with the player
     * type, after handing the list to the service.
     */
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == com.mivorio.dev278432.app473381.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

                int currentIndex = 0;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124546");
            }
        }
        else if (id == com.mivorio.dev278432.app473381.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.mivorio.dev278432.app473381.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.mivorio.dev278432.app473381.R.id.prev) {
            // Previous and next go to the service when it is playing this list; otherwise only the
            // local selection moves and the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.mivorio.dev278432.app473381.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.mivorio.dev278432.app473381.R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.mivorio.dev278432.app473381.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.mivorio.dev278432.app473381.R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode's
            // answer, and toasts the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String toastMessage = getString(com.mivorio.dev278432.app473381.R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, toastMessage);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastMessage = getString(com.mivorio.dev278432.app473381.R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, toastMessage);
            }
        }
        else if (id == com.mivorio.dev278432.app473381.R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist it
            // starts from OFF, so the first tap always selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                   setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev278432.app473381.R.string.repeating_current_song));
                   break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev278432.app473381.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev278432.app473381.R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Brings the cache service's records in line with the files on disk and with playback, working
     * in the background directly on the owner activity's fields. doInBackground returns a Boolean
     * saying whether anything changed, and onPostExecute redraws the list only then and only when
     * not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio124546 owner;

        protected final Object doInBackground(Object[] params)
        {
            Playlist pl = owner.playlist;
            boolean updateUi = false;
            if (pl != null && owner.audioCacheService != null) {
                boolean playbackEnabled = NetworkState.isOnline();
                if (owner.audioService != null) {
                    boolean isPlaying = false;
                    // When the service is on another list, current is the empty item, so no row
                    // counts as active.
                    isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem current = null;
                    if (isPlaying) {
                        current = owner.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }

                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean active = item.isSameAs(current);
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A cached flag whose file is missing is cleared.
                                if (cacheItem.cached) {
                                    boolean exists = owner.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        updateUi = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = owner.cachedFileExists(cacheItem.fileName);

                                    if (exists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateUi = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while the device is online. A row
                                // still marked PLAYING or STREAMING that is no longer the active
                                // track becomes STOPPED.
                                if (playbackEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !active))
                                {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }

                            // The active row is marked STREAMING or PLAYING according to how the
                            // service plays it, or PAUSED.
                            if (isPlaying && active) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateUi = true;
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateUi = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service, only the file checks run; playback states are
                    // left untouched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = owner.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        updateUi = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = owner.cachedFileExists(cacheItem.fileName);

                                    if (exists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            }

            return updateUi;
        }

        protected final void onCancelled()
        {
        }

        protected final void onPostExecute(Object result)
        {
            Boolean updateUi = (Boolean) result;
            if (!isCancelled() && updateUi) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service is playing this activity's list, so a
            // different screen's playback cannot change these controls.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Only react to broadcasts for this activity's playlist
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold one of the PlaybackState names, since valueOf accepts
                // nothing else. The player type extra is read and discarded.
                String stateValue = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Playing:
                        // Update controls
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // On stop the progress is zeroed and the title cleared, unless it already
                    // shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev278432.app473381.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the title shows the now-playing text, the pause button
                    // appears, and progress is zeroed ahead of the first position update.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows so the playing indicator follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playerData = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A text arriving after playback stopped is blanked
                // unless the title already shows no_track, so the title stays empty after a stop.
                if (playerData == null || playerData.length() == 0) {
                    playerData = getString(com.mivorio.dev278432.app473381.R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState audioState = audioService.getState();
                    if (audioState == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(com.mivorio.dev278432.app473381.R.string.no_track))) {
                        playerData = "";
                    }
                }
                setTrackTitle(playerData);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message leaves the title as
                // it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service may take the new list is decided before playlist is
                // replaced, so isSameAs compares against the old list. getShuffleMode below also
                // still reads the old list, which carries the user's shuffle choice over.
                boolean playAfterRefresh = false;
                if (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist)))
                {
                    // Don't replace service playlist unless
                    // it is empty or is the same list.
                    playAfterRefresh = true;
                }

                Playlist.RepeatMode repeat = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist listing = Radio124546_PlaylistManager.getLoadedPlaylist();
                if (listing != null) {
                    playlist = listing;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Syncs the service index first, then shows and saves the list. The service
                    // only receives the list when it had none or was on the same list. A paused
                    // service on this list starts the blinking time.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (playAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built from the resources by a full
                // expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playAfterRefresh = false;
                if (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist)))
                {
                    // Don't replace service playlist unless
                    // it is empty or is the same list.
                    playAfterRefresh = true;
                }

                Playlist.RepeatMode repeat = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist listing = Radio124546_PlaylistManager.getLoadedPlaylist();
                // Same steps as a load, but without a separate save, since the expansion saves its
                // own result, and the spinner is hidden even when no list arrived.
                if (listing != null) {
                    playlist = listing;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (playAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is mapped to PlaylistStatus; only a failed expansion changes
                // the UI, by hiding the spinner.
                String statusCode = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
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
}
