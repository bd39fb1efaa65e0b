/*
 * Shows a radio playlist in a list and controls playback through a bound AudioService, with an
 * AudioCacheService bound alongside for downloads and cached-file state. The playlist is either
 * built at once from four resource arrays or, when the arrays are expandable, requested from
 * Radio214373_PlaylistManager, whose broadcasts (load, not loaded, expand, save, error) are
 * handled by PlaylistManagerReceiver and replace the playlist field. onStart binds both services
 * and registers three local receivers, and onStop unbinds and unregisters them; UI changes from
 * player broadcasts are applied only while the service is playing this activity's playlist.
 * Auto-play on launch is resolved by whichever of refreshPlaylistView and the player connection
 * first sees both a playlist and a service, and each clears the auto-play flags so the track
 * starts once. Context-menu group ids route to the ringtone permission chain, sharing, the two
 * track-info dialogs (ids 2 and 3) and the cache actions.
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

public class Radio214373 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    private static boolean firstLaunch = true;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is captured in
     * onSaveInstanceState while the dialog shows, restored in onCreate, reset to 0 whenever new
     * info is shown, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * -1 means the app name resource id has not been looked up yet; onCreate fills it once through
     * AppInfo, and both share paths use it to build the fallback share text.
     */
    int appNameId = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause, so it is
     * true only between a retain call and the next pause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper;
     * showTrackInfo posts through it so results from background info tasks touch dialogs and
     * fields on that thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found, and the flag is saved in and restored
     * from the instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track resource arrays need expansion by the playlist manager; it decides
     * whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;

    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream whose info should not be fetched again; differsFromLastBad compares against
     * it before the track-info dialog starts a stream task. It survives recreation through the
     * "LastBad7Html" bundle key.
     */
    volatile String lastBadHtml;

    /**
     * Decides whether the refresh menu item is kept in onCreateOptionsMenu; true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private int lastRotation = -1;

    /**
     * The list shown and handed to the player. It is replaced on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, and by the service's own object in onServiceConnected when both describe
     * the same list, so later index changes act on one shared object.
     */
    private Playlist playlist;

    /**
     * Pending ringtone request: type 1, 2 or 3 stands for ringtone, notification sound or alarm
     * sound, and the item id is the playlist position. Both are -1 when nothing is pending; they
     * are kept across the write-settings screen and the runtime permission dialog and reset on
     * every outcome.
     */
    private int permissionRequestType = -1;
    private int permissionItemId = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    private AudioHolder pendingPlaybackHelper;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected; bindRequested is set before bindService so
     * a second onStart or playTrack does not bind again while the connection callback is still
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * One toast is reused by showToast, so a new message replaces the text of the one already
     * showing instead of queuing another toast.
     */
    private Toast toast = null;

    private int toolbarSwatchColor;
    private int controlColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The three sound flags start false, so onCreateItemContextMenu adds no ringtone, notification
     * or alarm entries and onContextItemSelected ignores those groups; sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; when set,
     * track 0 is played once a playlist and a service are both available.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over autoPlayPending and is cleared after the first attempt.
     */
    private int autoPlayTrackIndex = -1;
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared against the no_track string to decide whether the title is blanked
     * on stop.
     */
    private String statusText;

    private boolean titleBlinkState = false;
    /**
     * Each run flips the current-time view between visible and hidden: titleBlinkState starts
     * false, so the first run hides the view and sets the state true, and the next run shows it
     * again. It is started when this playlist is paused and stopped, with the view forced visible,
     * on preparing, stopped or playing.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (titleBlinkState)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Polls the service position once a second and shows it as text (and on the seek bar when one
     * exists); a position of -1 shows "0:00". It reschedules itself only while the service reports
     * playing, so the loop ends by itself when playback stops, and onStop removes any pending run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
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
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    isTimeDisplayEnabled();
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
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Fixed player options of this activity
    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isAutoAdvanceEnabled()
    {
        return false;
    }

    /**
     * Every playlist taken from the playlist manager gets this repeat mode, so a loaded or
     * expanded list always starts with repeat off.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Checked by setRingtone before any other test; any state other than mounted refuses the
     * request with a storage message.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null telephony service counts as having a radio; otherwise only PHONE_TYPE_NONE returns
     * false. The result hides the ringtone menu entry and refuses the ringtone type in
     * setRingtone.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        // Assume it has the capability
        return true;
    }

    /**
     * Below API 23 writing system settings needs no special grant, so true is returned; from API
     * 23 the system's per-app permission decides.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the cache
     * service maps the cached file name to a path and the file's existence on disk decides.
     * CacheSyncTask calls it for every downloaded item.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The playlist definition is handed to the manager through its static setCurrentPlaylist
     * before startService, so the service finds it when the intent runs. The extras pass the ids
     * of the four track arrays and ask for a save after expansion; the manager answers with
     * PLAYLIST_EXPANDED or ERROR, and both handlers stop the spinner started here.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio214373_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio214373/radio_playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio214373_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio214373_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio214373_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio214373_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio214373_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio214373_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Uses the same static handoff as expansion: the current list is stored with the manager
     * first, then the save intent names the JSON file to write. The PLAYLIST_SAVED reply needs no
     * action.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.action.SAVE", null,
                this, Radio214373_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio214373_playlist.json");
        Radio214373_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager replies with PLAYLIST_LOADED, which replaces the playlist, or
     * PLAYLIST_NOT_LOADED, which starts an expansion instead.
     */
    private void loadPlaylist(long maxAgeMS)
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.action.LOAD", null,
                this, Radio214373_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio214373_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved row. With a playlist and a service present it resolves auto-play: an explicit
     * track index wins, otherwise autoPlayPending plays track 0, and either plays only when the
     * service is stopped or is paused on another list. For example, launching with AutoPlayTrack 4
     * while the service is stopped plays track 4 and clears both flags.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio214373));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                Playlist other = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(other);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;

                Playlist other = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(other);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The spinner is an action view on the refresh item. If the menu is not built yet the request
     * is only remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the pending flag, so a spinner asked for before the menu existed is not started
     * later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * A null value returns false, so a live stream with a null uri is treated like the remembered
     * uri and gets no stream fetch.
     */
    private boolean differsFromLastBad(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Precedence is the activity's playlist, then the service's shuffle mode, then SEQUENTIAL. The
     * local variable starts as null, so the inner branch always runs.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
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

    /**
     * Reads the row saved by saveScrollPosition from this activity's own preferences, with 0 when
     * nothing was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible
     * (RecyclerView.NO_POSITION, as with an empty list). The playlist's playback state name and
     * current index are stored alongside. commit writes synchronously, so the values are on disk
     * before onPause or the refresh action continues.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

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
     * The requested state is ANDed with isPlayingCurrentPlaylist, so when the service plays a
     * different list the play button shows even if that list is playing. Exactly one of play and
     * pause ends up visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean setPlay)
    {
        setPlay = setPlay && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (setPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (setPlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise the playlist's isSameAs
     * comparison with the service's list decides.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService != null && playlist != null)
        {
            Playlist other = audioService.getPlaylist();
            return playlist.isSameAs(other);
        }
        return false;
    }

    /**
     * The view is looked up lazily and cached; if the layout has no time view the text is dropped.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * The text is recorded before the view lookup, so statusText stays current for saving and
     * comparison even without a title view.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Acts only while the service plays this playlist. The title is set only when the cached title
     * view is null, as after clearPlayer, and removeCallbacks before postDelayed keeps a single
     * progress loop running instead of stacking a new one on each call.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getTrackTitle());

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
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the present parts, then appends the uri for
     * remote items; without a title the uri alone is used. For example title "News", no album,
     * artist "Crew" and year "2001" give "News (Crew, 2001)". The result is always wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String message = "";

        if (item != null)
        {
            String title = item.title, album = item.album, artist = item.artist, year = item.year;
            if (title == null || title.length() <= 0)
            {
                title = item.uri;
                if (title != null && title.length() > 0)
                    message = item.uri;
            }
            else
            {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";

                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasArtist)
                            title = title + ", " + artist;

                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title = title + artist;

                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }

                    title = title + ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                message = title;
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Both receivers assign the new list to the playlist field before calling this, so playlist
     * and newPlaylist are the same object there. When the service's list does not match it but
     * isSameAs the new one, the service's position is carried over: its stored index is kept if it
     * still points at the service's current item, otherwise that item is searched by identity and
     * then by uri. The service's playback state is copied, and the new list is installed in the
     * service even when the service had no list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                if (!current.matches(playlist))
                {
                    if (!current.isSameAs(newPlaylist))
                        return;

                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	/* service connection and receivers */

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only hands over a reference to the service; the null checks below cover a
            // reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            isTimeDisplayEnabled();
            updateNowPlaying();

            // A paused track of this same list restarts the time-view blinking so the UI shows the
            // paused state after rebinding.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist other = audioService.getPlaylist();
                // A non-empty service list that is the same playlist replaces the local object, so
                // both sides share one instance and the adapter is pointed at it. An empty or
                // missing service list gets this playlist pushed in instead; a non-empty different
                // list is left as it is.
                if (other != null && other.size() != 0)
                {
                    if (playlist.isSameAs(other))
                    {
                        playlist = other;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAutoAdvanceEnabled());
                        isAutoAdvanceEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(other);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoAdvanceEnabled());
                }

                isAutoAdvanceEnabled();

                // Same precedence and guard as in refreshPlaylistView: the explicit track index wins,
                // a paused track of this same playlist is not restarted, and both auto-play flags
                // are cleared so the track starts only once.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                if (autoPlayTrackIndex >= 0)
                {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference is kept, and onStart binds
            // again only after onStop has reset bindRequested.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // The cache service is switched to the shared cache file first, then asked to load and
            // delete this activity's own cache file, so entries from that file go into the shared
            // one.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio214373_cache.dat");
            isAutoAdvanceEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Any pending playback helper depended on the cache service, so it is dropped with the
            // connection.
            pendingPlaybackHelper = null;
            isAutoAdvanceEnabled();
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoAdvanceEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays another playlist, so another
            // screen's playback never changes this screen's controls.
            boolean samePlaylist = isPlayingCurrentPlaylist();
            if (!samePlaylist) // no need to change ui
                return;

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws on any other value, including null.
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState)
                {
                    // A new track is starting: the title is taken from the service, the pause
                    // button shows, blinking stops with the time visible, and position resets to
                    // 0.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null)
                        {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // The seek bar is looked up here if not yet cached. The title is blanked
                    // unless it already shows the no_track text, so a stopped player shows either
                    // no title or the no-track message.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && timeCurrentView != null)
                        {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(Radio214373.this.getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    // A full now-playing refresh also starts the progress loop when the service is
                    // playing.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeCurrentView != null)
                        {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0, shown as its formatted time.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track message. While the service is stopped, any
                // other text is replaced by "" unless the title already reads no_track; for
                // example status "Song A" with incoming "Song B" while stopped yields an empty
                // title.
                if (text == null || text.length() == 0)
                    text = Radio214373.this.getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(Radio214373.this.getString(R.string.no_track)))
                        text = "";
                }
                final String newTrackTitle = text;
                setTrackTitle(newTrackTitle);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action))
            {
                // Error messages from the player go to the title line rather than a toast; a
                // missing message leaves the title unchanged.
                String toastText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (toastText != null)
                    setTrackTitle(toastText);
            }
        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list; a service without a list counts as the same.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Also read before replacement, so the new list inherits the old list's shuffle
                // mode while its repeat mode is forced to the default.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist savedPlaylist = Radio214373_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync, then refresh (which may auto-play), then save back, then re-install in
                    // the service when it held this list; the save stores the merged state,
                    // including the index copied from the service.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlaying();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }

                    isAutoAdvanceEnabled();
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so the resource arrays are expanded instead.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, without the save step, since the expand request
                // itself asks the manager to save afterwards.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist savedPlaylist = Radio214373_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAutoAdvanceEnabled();
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorTextKey = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (errorTextKey != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the spinner, since other errors did not come from an expansion that
                    // started it.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorTextKey);
                    switch (status)
                    {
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

	/* activity members */

    private static String getEventPrefix()
    {
        // Lowercases the fixed prefix and appends "_event", giving "radio_event".
        String prefix = "Radio";
        return prefix.toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio214373_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when the system write-settings screen is opened in
        // requestWriteSettingsAndSet. If the grant is now present and a request is pending, the
        // chain continues to the storage permission step; otherwise the pending request is
        // dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestType != -1 && permissionItemId != -1)
                {
                    setRingtoneWithPermission(permissionRequestType, permissionItemId);
                }
            }
            else
            {
                permissionRequestType = -1;
                permissionItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    // The current playlist is installed in the service before the play intent, so
                    // the index sent in TRACK_INDEX refers to this list; with no playlist, index 0
                    // is sent.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio214373");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays this list, the service moves to the previous track;
                    // otherwise only the local current index moves and the list is redrawn, and
                    // nothing plays.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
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
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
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
                    break;

                // Toggles between the two modes by reading the effective mode, so the state held
                // by the service counts when there is no local playlist.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode sMode = getPlaybackMode();
                    if (sMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        String shuffleMessage = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleMessage);
                    }
                    else
                    {
                        String shuffleMessage = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleMessage);
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                    // cycle starts from OFF.
                    Playlist.RepeatMode rMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (rMode)
                    {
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

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The request code is the ringtone type 1, 2 or 3 passed by setRingtoneWithPermission,
        // mapped here to the RingtoneManager type. The pending request is cleared after any
        // result, granted or not, and also for codes handled by the superclass.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        permissionRequestType = -1;
        permissionItemId = -1;
    }

    /**
     * The mode is set on the local list and on the service's list (they can be one object) and
     * stored under PLAYLIST_MODE in the shared audio preferences. A null or empty message, as from
     * the options menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist other;
        if (audioService != null)
            other = audioService.getPlaylist();
        else
            other = null;
        if (other != null)
            other.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through its own setter rather than a field write; the value is
     * stored under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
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

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons report to the same click listener, which tells them apart by the which
        // argument; dismissing the dialog by back or outside touch calls the cancel listener
        // instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request is stored first so it survives the round trip to the system settings screen. OK
     * opens the write-settings screen for this package with request code 50, whose result arrives
     * in onActivityResult; any other button or a cancel drops the request.
     */
    private void requestWriteSettingsAndSet(final int type, int itemId)
    {
        permissionRequestType = type;
        permissionItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    default:
                        permissionRequestType = -1;
                        permissionItemId = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionItemId = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestType = -1;
                permissionItemId = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Second step of the chain: the storage permission. Without it, either a rationale dialog is
     * shown first or the system request is made at once, in both cases with the type as the
     * request code so onRequestPermissionsResult can map it back. With the permission already
     * granted the ringtone is set directly and the pending request cleared; a type outside 1 to 3
     * does nothing.
     */
    private void setRingtoneWithPermission(final int type, int itemId)
    {
        permissionRequestType = type;
        permissionItemId = itemId;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            default:
                                permissionRequestType = -1;
                                permissionItemId = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionItemId = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio214373.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionItemId = -1;
                    }
                };

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(message, clickListener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestType = -1;
            permissionItemId = -1;
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and for the
     * ringtone type a cellular radio; the first failed check shows its message and stops.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type; its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int itemId, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String noSetMessage = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, noSetMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularRadio() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String noSetMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, noSetMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used above have names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
        }

        return typeName;
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file shared by name, separate from the per-activity store used by
        // getPreferences for the scroll position.
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored, so no play intent is sent for them.
        if (position < 0)
            return;

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio214373");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The item id of each entry is the row position and the group id encodes the action, which
        // is how onContextItemSelected reads both back. The track-info entry is added only when
        // the row has an item.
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
            if (ringtoneAllowed && hasCellularRadio())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationSoundAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmSoundAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);

            // The offline cache's items for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
                if (audioCacheService != null && audioCacheService.isCached(item.uri))
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                else
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean didSelection = true;
        // The item id is the playlist position set in onCreateItemContextMenu; -1 means no row, so
        // the selection goes to the superclass.
        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1: // ringtone
                    // Settings write access is checked first; without it the system screen is
                    // requested, and the storage permission step follows in onActivityResult.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(1, position);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(2, position);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(3, position);
                        }
                    }
                    break;

                case 4: // share
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                String shareText = describeItem(selectedItem);
                                // describeItem always wraps its text in listening_to, so this
                                // fallback to the app name applies only if that string formats to
                                // nothing.
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // the progress dialog reads pendingTrackItem to choose and start the
                            // info task.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download and play
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // The play intent is wrapped in a PendingIntent and handed to the
                            // cache service, together with a second PendingIntent that reloads the
                            // playlist file, so playback can be started after the download. Each
                            // PendingIntent gets its own request code from RequestCodes.next.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String itemTitle = selectedItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio214373_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", itemTitle);
                            Intent loadIntent = Radio214373_PlaylistManager.createLoadIntent(this,
                                    "Radio214373_playlist.json");
                            PendingIntent loadPendIntent = PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadPendIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // With the cache service bound it is called directly; otherwise
                                // the same request is sent as a DOWNLOAD intent, which starts the
                                // service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio214373");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: // download without autoplay
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: // cancel download
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                case 14: // play
                {
                    playTrack(position);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio214373");
                    break;
                }

                case 15:
                {
                    playTrack(position);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio214373");
                    break;
                }

                case 16: // pause
                {
                    // Pause and stop apply only when the service plays this list and the row is
                    // its current track; auto-advance is turned off first so the next track does
                    // not start.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: // stop
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: // reset progress
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean needRefresh = false;
                        // For the current track of the playing list, playback is stopped before
                        // the stored progress is set to 0; for other rows only the progress is
                        // reset, and only when the cache service is bound. The list is redrawn
                        // only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            needRefresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            needRefresh = true;
                        }

                        if (needRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19: // delete
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFromCache(selectedItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    didSelection = false;
                    break;
            }
        }
        else
        {
            didSelection = false;
        }

        // Unhandled groups and rows without a position fall through to the superclass.
        if (!didSelection)
            didSelection = super.onContextItemSelected(item);

        return didSelection;
    }

    /**
     * The index is set on the playlist first, so the list handed to the service already points at
     * the chosen track. The item comes from the adapter, so without an adapter or a service
     * nothing plays. If the service is not yet bound, the play intent itself is used to bind;
     * otherwise the now-playing UI is refreshed at once.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            clearPlayer();
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Dropping the cached title view makes updateNowPlaying look it up again and rewrite the title
     * from the service.
     */
    private void clearPlayer()
    {
        trackTitleView = null;
    }

    /**
     * Posted when the progress dialog is prepared without a pending item, so the dialog is removed
     * instead of waiting for a result that will not come.
     */
    final class TrackInfoResetTask implements Runnable
    {
        private Radio214373 activity;

        TrackInfoResetTask(Radio214373 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
        }
    }

    /**
     * Called from task listeners, so the dialog and field updates are posted to the handler. A
     * null or empty result shows only the item title; otherwise the song title follows the item
     * title after two line separators, and five metadata lines are joined with the system line
     * separator. Artist, album and year are blanked, so onPrepareDialog hides those sections, and
     * the progress dialog (3) is replaced by the info dialog (2).
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    if (result == null || result == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String sep = System.getProperty("line.separator");
                        String resultDesc = result.getSongTitle();

                        trackInfoTitle = resultDesc.length() > 0 ? item.title + sep + sep + resultDesc : item.title;
                        // Icecast, Shoutcast info
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Runs after an asset file cannot be opened and shows the info dialog with the empty result,
     * so only the item title and description appear.
     */
    final class TrackInfoErrorTask implements Runnable
    {
        private Radio214373 activity;
        private AudioItem item;

        TrackInfoErrorTask(Radio214373 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        public void run()
        {
            activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Used for live-stream info tasks; it hands the result and the item to showTrackInfo.
     */
    final class TrackInfoListener implements TrackInfoTask.Listener
    {
        private Radio214373 activity;
        private AudioItem item;

        TrackInfoListener(Radio214373 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(TrackInfo2 result)
        {
            activity.showTrackInfo(item, result);
        }
    }

    /**
     * Used for asset and remote info tasks; it forwards the same way as TrackInfoListener.
     */
    final class TrackInfoReadyTask implements TrackInfoTask.Listener
    {
        private Radio214373 activity;
        private AudioItem item;

        TrackInfoReadyTask(Radio214373 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(TrackInfo2 result)
        {
            activity.showTrackInfo(item, result);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor)
    {
        // -1 means no light swatch, in which case the control bar keeps its background.
        if (lightColor != -1)
        {
            toolbarSwatchColor = lightColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarSwatchColor);
        }
        applyThemeColor(darkColor);
    }

    /**
     * -1 asks for the toolbar theme's primary color; if the theme attribute is missing,
     * controlColor keeps its previous value. The secondary color starts equal to the control color
     * and is derived from the theme when one exists. The color then tints the play, pause and stop
     * icons, the title and the time text.
     */
    private void applyThemeColor(int sourceColor)
    {
        if (sourceColor == -1)
        {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                sourceColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
                controlColor = sourceColor;
            }
        }
        else
        {
            controlColor = sourceColor;
        }

        secondaryColor = controlColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, themeAttr);
            secondaryColor = ThemeUtils.getSecondaryColor(themedContext, controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(controlColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(controlColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass is created first because the views looked up below come from the content
        // view it sets.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio214373_activity_title);

        // Merge stub layout with content view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        Intent intent;
        boolean trackInfoPending;
        // Recreated state restores the track-info texts and flags; trackInfoPending also becomes
        // true when a fetch was still running, which forces the playlist load below to ignore
        // saved files.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The explicit track index and the auto-play flag apply only to a fresh launch;
            // recreation never auto-plays, and a launch from a notification does not play track 0.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is started; only the
        // flags are set on a fresh launch and the spinner is resumed if an expansion is running,
        // and the pending broadcast will supply the playlist.
        if (!Radio214373_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio214373_track_types, R.array.Radio214373_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A maximum age of one day lets a recently saved playlist be
                // reused. When a track-info dialog is showing or about to be restored, the age is
                // 0, so the saved file is never considered fresh enough.
                long maxAge = !showingTrackInfo && !trackInfoPending ? Radio214373_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that needs no expansion is built directly from the four resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio214373/radio_playlist_9";
                expander = expander.fromResources(this,
                        R.array.Radio214373_track_files, R.array.Radio214373_track_titles,
                        R.array.Radio214373_track_descriptions, R.array.Radio214373_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this,
                                R.array.Radio214373_track_types, R.array.Radio214373_track_files);
            }

            if (Radio214373_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 selects the theme's primary color until onToolbarSwatchReady supplies a swatch.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is always shown as an action, and the refresh item stays only when the playlist
        // can be refreshed; a spinner asked for before this point starts now.
        if (shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView returns to the same
                // row after the expanded list arrives.
                saveScrollPosition();
                startPlaylistExpand();

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio214373");

                handled = true;
                break;

            // The shuffle choices leave handled false, so the superclass also receives these
            // items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                // Precedence: the service's track title (skipped when it reads no_track) plus the
                // uri of a remote current item; else the description of the local current item;
                // else the app name.
                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saved on every pause so refreshPlaylistView can restore the row after a reload or
        // recreation.
        saveScrollPosition();

        retaining = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After coming back, the manager's last recorded status decides: a list that was only
        // expanded is expanded again, and a saved list is reloaded with the default age limit.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Radio214373_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(Radio214373_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the stored value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
    public void onStart()
    {
        super.onStart();

        // Re-read on each start, so a change made elsewhere applies when the activity returns.
        streamingMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; bindRequested blocks a
        // second bind until onStop resets it.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The receivers are registered with the local broadcast manager and guarded by null
        // checks, so each is registered once per start and removed in onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter accessFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            accessFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            accessFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            accessFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            accessFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            accessFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, accessFilter);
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

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        // Brings the controls in line with the service right away when it is already bound.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // save latest playlist
        if (playlistExpandable && !Radio214373_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens here in onStop, matching the binds in onStart.
        if (serviceBound)
        {
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        clearPlayer();

        // Cancels any pending progress run on both views so the loop does not keep running while
        // stopped.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        seekBar = null;

        // Also clears the pending-spinner flag, so no spinner is replayed when the menu is
        // rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset; OK or cancel marks the dialog as no
            // longer showing.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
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

            // Cancelling the progress dialog cancels the running info task and forgets the pending
            // item; with no task running, the cancel does nothing here.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Track info
                // Each optional section (artist, album, year, stream metadata, description) shows
                // its heading, line and text only when its text is non-empty; an empty or null
                // title shows the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    View artistSeparator1 = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistSeparator1 != null)
                            artistSeparator1.setVisibility(View.VISIBLE);
                        if (artistSeparator2 != null)
                            artistSeparator2.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistSeparator1 != null)
                            artistSeparator1.setVisibility(View.GONE);
                        if (artistSeparator2 != null)
                            artistSeparator2.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumSeparator1 = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumSeparator1 != null)
                            albumSeparator1.setVisibility(View.VISIBLE);
                        if (albumSeparator2 != null)
                            albumSeparator2.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumSeparator1 != null)
                            albumSeparator1.setVisibility(View.GONE);
                        if (albumSeparator2 != null)
                            albumSeparator2.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearSeparator1 = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearSeparator1 != null)
                            yearSeparator1.setVisibility(View.VISIBLE);
                        if (yearSeparator2 != null)
                            yearSeparator2.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearSeparator1 != null)
                            yearSeparator1.setVisibility(View.GONE);
                        if (yearSeparator2 != null)
                            yearSeparator2.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View icecastSeparator1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View icecastSeparator2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (icecastSeparator1 != null)
                            icecastSeparator1.setVisibility(View.VISIBLE);
                        if (icecastSeparator2 != null)
                            icecastSeparator2.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (icecastSeparator1 != null)
                            icecastSeparator1.setVisibility(View.GONE);
                        if (icecastSeparator2 != null)
                            icecastSeparator2.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionSeparator1 = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionSeparator1 != null)
                            descriptionSeparator1.setVisibility(View.VISIBLE);
                        if (descriptionSeparator2 != null)
                            descriptionSeparator2.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would be limited by the not yet measured
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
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
                    }
                    else
                    {
                        if (descriptionSeparator1 != null)
                            descriptionSeparator1.setVisibility(View.GONE);
                        if (descriptionSeparator2 != null)
                            descriptionSeparator2.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Preparing the progress dialog starts the fetch. Live streams use StreamInfoTask
            // unless their uri equals the remembered one; assets are opened from the app's assets
            // with the playlist folder as prefix, e.g. folder "audio" and uri "a.mp3" give
            // "audio/a.mp3"; anything else uses RemoteInfoTask.
            case 3: // Get track info
                AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (differsFromLastBad(item.uri))
                        {
                            // Get info using AsyncTask
                            pendingTrackItem = item;

                            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoListener(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // Show without stream metadata
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;

                        TrackInfoReadyTask readyTask = new TrackInfoReadyTask(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(readyTask);
                            trackInfoTask = assetTask;
                            try
                            {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;

                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the task and item are dropped
                                // and an error task is posted, which shows the dialog with empty
                                // info.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                    handler.post(new TrackInfoErrorTask(this, item));
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(readyTask);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                        handler.post(new TrackInfoResetTask(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy()
    {
        // The running info task is cancelled so its listener does not post to a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        titleBlinker.stop();

        // The service reference is dropped before the superclass is destroyed.
        audioService = null;

        super.onDestroy();
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio214373 activity;

        /**
         * For each item the cache flag is reconciled with the disk: a flagged item whose file is
         * gone loses the flag, and an unflagged DOWNLOADED item gains the flag if the file exists
         * or returns to NONE. With the player bound, queued items are downloaded when online,
         * stale PLAYING or STREAMING states on non-current items become STOPPED, and the current
         * item gets STREAMING, PLAYING or PAUSED. The loop checks isCancelled on each item.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null)
            {
                boolean downloadAllowed = NetworkState.isOnline();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the current item is the empty item, so isCurrent is
                    // false for every row and no live state is written.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String url = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    // A download marked complete counts only if the cached file
                                    // exists. Otherwise the flag is cleared.
                                    if (!activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above, so changes made in this pass do not affect the checks
                                // below.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                        activity.audioCacheService.download(trackItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        playState = CacheItem.CacheState.STREAMING;
                                    else
                                        playState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // A current item that is neither playing nor paused keeps its
                                    // stored state and is not counted as a change.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only the cache flags are reconciled; playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String url = trackItem.uri;
                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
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
            // The Boolean returned by doInBackground; the list is redrawn only when something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
