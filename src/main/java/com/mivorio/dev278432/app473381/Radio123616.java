/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService bound alongside for offline copies. Play, pause and stop buttons, a time
 * label and a track title mirror the service's state. Service broadcasts reach
 * AudioServiceReceiver, and playlist results reach PlaylistManagerReceiver. The playlist is built
 * from resource arrays at once, or is loaded or expanded by Radio123616_PlaylistManager, which
 * answers by broadcast. onStart binds both services and registers the receivers, and onStop undoes
 * all of that. audioService stays null until the first connection, so nearly every method checks
 * it before use.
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
import android.text.format.DateUtils;

public class Radio123616
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once and onPrepareDialog fills
     * it on every show. DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts
     * the metadata fetch, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared preference name for the playlist and repeat modes
     */
    private static final String MUSIC_PREFS = "com.mivorio.dev278432.app473381.AudioActivity";
    /**
     * LIST_INDEX_KEY, CURRENT_TRACK_KEY and PLAYER_STATE_KEY go to the per-activity preferences
     * from getPreferences. The shuffle and repeat keys below go to the shared MUSIC_PREFS file
     * through getPrefs, so each group must be read from the same store it was written to.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Keys of the instance-state bundle. onSaveInstanceState and saveState write them and onCreate
     * reads them back, so a key renamed on one side must be renamed on the other.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String REFRESH_NEEDED = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Launch-intent extras, read only in onCreate. They are honoured only on a fresh launch that
     * did not come from the notification.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static boolean showControls = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set when playerConnection connects and cleared only in onDestroy. An unbind in onStop leaves
     * the reference in place while playerBound turns false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop. The task reads this activity's fields from its background
     * thread through its radio field.
     */
    private Radio123616.PlaylistCacheSyncTask cacheSyncTask;
    private View infoView;
    /**
     * infoScrollY and the track* strings hold the text of the track info dialog. applyTrackInfo
     * fills them, onSaveInstanceState saves them, onCreate restores them and onPrepareDialog shows
     * them.
     */
    int infoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is set by the context menu's info action, saved as a
     * parcelable on rotation, and cleared by showTrackInfoDialog, by a cancel and by onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfoDialog drops it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream's uri in differsFromLastBadHtml. When they are equal, the network
     * fetch for that stream is skipped. It is saved and restored with the instance state, and
     * volatile makes any write visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through Radio123616_PlaylistManager rather than straight from
     * resources. It picks the load path in onCreate and onRestart and decides whether onStop saves
     * the playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. The first
     * refreshTrackList or service connection that can act on it clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * refreshNeeded records a spinner request made before the refresh menu item existed.
     * refreshPending decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean refreshNeeded;
    private boolean refreshPending;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioHolder cacheHelper;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the name resource has not been looked up yet. onCreate fills it, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int appNameId = -1;
    /**
     * Remembers a sound request (1 ringtone, 2 notification, 3 alarm) and its row while a
     * permission dialog or the system settings screen is open. -1 in either field means nothing is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean playerBound = false;
    private boolean bindPending = false;
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to play once both the playlist and the service are ready, or -1 for none. Both
     * refreshTrackList and playerConnection check it and reset it to -1 after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when AudioService binds. It stores the service, redraws the now-playing state,
     * reconciles the activity's playlist with the service's, and then carries out any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;
            showsTime();

            // updateNowPlaying does nothing unless the service is on this activity's playlist, so
            // a service busy with another list leaves the title and time untouched.
            updateNowPlaying();

            if((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startTimeBlink();
            }

            // Only three cases are handled. If the service holds a non-empty playlist that
            // isSameAs ours, the activity adopts the service's instance. If it holds none or an
            // empty one, ours is pushed. If it holds a different non-empty list, neither side is
            // changed.
            if((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's instance makes the activity and the service share
                        // one object, so current index, shuffle and repeat changes made on either
                        // side are seen by both.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had no usable playlist, so it gets ours. The auto-play below can
                    // then start a track from it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(usesAudioCache());
                }
                usesAudioCache();

                // An explicit track index from the launch intent takes precedence over the plain
                // auto-play of track 0. The early return keeps both from firing. As in
                // refreshList, a paused session on this same playlist is not restarted.
                boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !isPlayingThisPlaylist());
                // Worked cases: an idle service gives true. A service paused on another list gives
                // true. A service paused on this list gives false. A service that is active but
                // not paused gives false.
                if(autoPlayTrack >= 0)
                {
                    if(canAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    // Cleared whether or not playback started, so a later PLAYLIST_LOADED
                    // broadcast running refreshTrackList cannot start the same track again.
                    autoPlayTrack = -1;
                    resetAutoPlayPending();
                    return;
                }

                if(autoPlayPending)
                {
                    if(canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    resetAutoPlayPending();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last value, so later checks against
            // null still pass.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Once connected, the cache service is pointed at audio_cache.dat before being asked
            // to load and delete this activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio123616_cache.dat");
            usesAudioCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBound lets the next onStart bind again. audioCacheService keeps its
            // last reference.
            cacheBound = false;
            cacheHelper = null;
            usesAudioCache();
        }
    };

    /**
     * Each tick shows or hides timeView according to blinkVisible and then flips the flag, so
     * successive ticks alternate between visible and invisible. startTimeBlink and stopTimeBlink
     * drive it for the paused state.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the time label from the service and posts itself again after 1000 ms only while the
     * service reports playing. A pause or stop therefore ends the chain on the next tick, and
     * callers remove pending copies before posting so that only one chain runs.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();

                    // getPosition returns -1 when there is no position, and the label then shows
                    // 0:00 instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // With no seek bar the chain runs on timeView. The setTimeText call just below
                    // looks timeView up if it is not yet cached.
                    showsTime();
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Fixed feature switches of this activity type
    private static boolean showsSeekBar()
    {
        return(false);
    }

    private static boolean showsTime()
    {
        return(true);
    }

    private static boolean showsNowPlayingText()
    {
        return(true);
    }

    private static boolean usesAudioCache()
    {
        return(false);
    }

    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return(Playlist.RepeatMode.OFF);
    }

    private static String formatTime(int position)
    {
        return(TimeFormatter.format(position));
    }

    /**
     * A null url gives false, as does the url last stored in lastBadHtml. In onPrepareDialog a
     * false result skips the stream fetch and shows the dialog with empty stream info.
     */
    private boolean differsFromLastBadHtml(String url)
    {
        return((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * that the file exists at the path the cache service gives for that name.
     */
    private boolean isFileAvailable(String fileName)
    {
        return((audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists());
    }

    /**
     * Examples: title Song, artist A, year 1999 gives Song (A, 1999). Title Song with only album B
     * gives Song (B). With no title the uri is used. A remote item with a title gets its uri
     * appended after a space. The text is always wrapped by the listening_to string resource, even
     * when it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String trackName = "";

        if(audioItem != null)
        {
            if((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                trackName = String.format("%s", audioItem.title);

                if(hasArtist || hasAlbum || hasYear)
                {
                    trackName += " (";

                    if(hasArtist)
                    {
                        trackName += artist;

                        if(hasAlbum)
                        {
                            trackName += String.format(", %s", album);
                        }

                        if(hasYear)
                        {
                            trackName += String.format(", %s", year);
                        }
                    }
                    else if(hasAlbum)
                    {
                        trackName += album;

                        if(hasYear)
                        {
                            trackName += String.format(", %s", year);
                        }
                    }
                    else if(hasYear)
                    {
                        trackName += year;
                    }

                    trackName += ")";
                }

                // Only titled items get the uri appended here. Untitled items already show the uri
                // from the else branch.
                if(audioItem.isRemote())
                {
                    if(trackName.length() > 0)
                    {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
            }
            else
            {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
                {
                    trackName = audioItem.uri;
                }
            }
        }

        return(getString(R.string.listening_to, trackName));
    }

    /**
     * Acts only when the service is on this playlist. The title is fetched only when titleView is
     * null, and playTrackAt and onStop null it for that reason. The time comes from the current
     * position, and the progress chain is restarted only while playing.
     */
    private void updateNowPlaying()
    {
        if(audioService != null)
        {
            if(isPlayingThisPlaylist())
            {
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack)
                {
                    if (titleView == null)
                    {
                        String trackTitle = audioService.getTrackTitle();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                    if (audioService.isPlaying())
                    {
                        if (timeView != null)
                        {
                            // The pending callback is removed before the new post, so repeated
                            // calls do not start parallel tick chains that would update the label
                            // several times a second.
                            timeView.removeCallbacks(progressRunnable);
                            timeView.postDelayed(progressRunnable, 1000);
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
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when nothing
     * was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if(sharedPrefs != null)
        {
            int listIndex = sharedPrefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * An argument of -1 means the toolbar theme's primary colour is used. If the theme attribute
     * is missing, primaryColor keeps its earlier value. secondaryColor is derived from
     * primaryColor when the theme exists, and only primaryColor tints the buttons, title and time
     * views here.
     */
    private void applyToolbarColor(int result)
    {
        if(result == -1)
        {
            int defaultColorRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(defaultColorRes != 0)
            {
                result = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, defaultColorRes));
                primaryColor = result;
            }
        }
        else
        {
            primaryColor = result;
        }
        secondaryColor = primaryColor;

        int defaultColorRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(defaultColorRes != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, defaultColorRes), primaryColor);
        }

        // These locals shadow the fields of the same name, so each view is looked up afresh and
        // the cached fields are left alone.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if(timeView != null)
        {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if(stopButton != null)
        {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gives the user-facing name for an alarm, ringtone or notification type, for use in error
     * toasts. Any other RingtoneManager type throws IllegalArgumentException. The three callers of
     * setAsSound only pass these three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int sourceRes;

        if(ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch(ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    sourceRes = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    sourceRes = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        else
        {
            sourceRes = R.string.alarm_sound;
        }

        return getString(sourceRes);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and a ringtone target has phone service. Each failing check shows its own
     * toast. When all pass, the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if(isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if(!item.type.isLiveStream())
                    {
                        // hasPhoneService also returns true when no TelephonyManager is available,
                        // so this refusal applies only to devices that report a phone type of
                        // NONE.
                        if(!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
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
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the options menu has not been built yet, the request is kept in refreshNeeded, and
     * onCreateOptionsMenu calls this again once refreshItem exists.
     */
    private void showRefreshAction()
    {
        if(refreshItem != null)
        {
            refreshItem.setActionView(R.layout.refresh_action_view);
            refreshNeeded = false;
        }
        else
        {
            // Start the progress once the refresh action exists
            refreshNeeded = true;
        }
    }

    /**
     * refreshNeeded is cleared on both paths, so a deferred spinner request is also dropped when
     * the menu does not exist yet.
     */
    private void hideRefreshAction()
    {
        if(refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        refreshNeeded = false;
    }

    /**
     * Builds an empty playlist description with the expander, stores it through
     * Radio123616_PlaylistManager.setCurrentPlaylist, and then asks the manager service to expand
     * it from the resource arrays. The manager answers with a PLAYLIST_EXPANDED or ERROR
     * broadcast, and both hide the spinner started here.
     */
    private void loadDefaultPlaylist()
    {
        Intent intent;

        intent = new Intent("com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio123616_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio123616/radio_playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The expander's result is stored before the EXPAND intent is sent, so it is in place when
        // the service starts.
        Radio123616_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio123616_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio123616_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio123616_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio123616_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123616_playlist.json");
        // Asks the manager to write the expanded list to Radio123616_playlist.json, the same file
        // that startPlaylistLoad and savePlaylistState use.
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the
     * RecyclerView keeps its adapter. After restoring the scroll position it tries any pending
     * auto-play, which needs both a playlist and a bound service.
     */
    private void refreshTrackList()
    {
        if(recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio123616));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolling runs after the adapter has its data, so the saved index is applied to the new
        // rows.
        restoreListPosition();

        if((playlist != null) && (audioService != null))
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only if the service is idle, or if it is paused on a
                // different playlist. A paused session on this same playlist is not restarted.
                if(!audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no track requested and nothing pending there is nothing to play, and the
                // method returns before touching autoPlayPending.
                if(!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(!audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            resetAutoPlayPending();
        }
    }

    /**
     * Moves the playlist's current index, pushes the playlist to the service and sends the play
     * action with TRACK_INDEX. Nothing is sent when the adapter has no item at that index or no
     * service is known, although the index has already moved.
     */
    private void playTrackAt(int trackIndex)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the cached title view makes updateNowPlaying fetch the new track's title
            // from the service.
            titleView = null;

            // When unbound, the same play intent is used to bind again. onServiceConnected then
            // refreshes the display instead of the call below.
            if (!playerBound)
            {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * Looks the seek bar up if needed and zeroes it and the time label. It is used when the
     * service reports Stopped.
     */
    private void resetSeekAndTime()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * True only when the service's playlist is the same playlist as this activity's, as decided by
     * isSameAs.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be
     * separate objects. It stores the mode name in MUSIC_PREFS and shows the toast only when a
     * message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a known service and do
     * nothing otherwise.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            if (view.getId() == R.id.play)
            {
                if (audioService != null)
                {
                    // The activity's playlist is pushed before the play intent, so playback
                    // resumes at this list's current index. With no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio123616");
                }
            } else if (view.getId() == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.prev)
            {
                // When the service is on this playlist, it moves to the previous track itself.
                // Otherwise only the local selection moves and the rows are redrawn, without
                // playing anything.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(view.getId() == R.id.indicator_shuffle)
            {
                // The current mode is read through getDefaultShuffleMode, so with a playlist
                // present the button flips that playlist's mode between SHUFFLE and SEQUENTIAL.
                if(getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(view.getId() == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // cycle starts from OFF, so a tap sets ONE_TRACK on the service and in the
                // preferences.
                Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(currentMode)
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
            }
        }
    }

    /**
     * Pause is shown only when the service is playing this activity's playlist, and play is shown
     * in every other case, so exactly one of the two buttons is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if(playButton == null)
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

        if(pauseButton == null)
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
     * The service is told through setRepeatMode rather than a field write, and the activity's
     * playlist and MUSIC_PREFS are updated after it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick successive messages replace each other
     * instead of queueing up.
     */
    private void showToast(String message)
    {
        if((message != null) && (message.length() > 0))
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        return(getSharedPreferences(MUSIC_PREFS, Context.MODE_PRIVATE));
    }

    /**
     * Precedence is the activity's playlist, then the service, then SEQUENTIAL. The value stored
     * under PLAYLIST_MODE_KEY is not read here.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        Playlist.ShuffleMode defaultMode = null;
        if(defaultMode == null)
        {
            if(playlist != null)
            {
                defaultMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                defaultMode = audioService.getShuffleMode();
            }
            else
            {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return(defaultMode);
    }

    /**
     * Saves the first fully visible row. RecyclerView.NO_POSITION, as with an empty list, is saved
     * as 0. When a playlist exists, its playback state name and current index go into the same
     * commit.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex != RecyclerView.NO_POSITION) ? listIndex : 0;

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Visibility is forced back on, so a stop during the hidden phase of the blink does not leave
     * the time label invisible.
     */
    private void stopTimeBlink()
    {
        if((blinkTimer != null) && (timeView != null))
        {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when no TelephonyManager is available or the phone type is not PHONE_TYPE_NONE, so only
     * devices reporting no phone radio get false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startTimeBlink()
    {
        if(blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Inflates the radio menu. It keeps share as an always-shown action or removes it, and keeps
     * the refresh item only while refreshPending is set. A spinner requested before the menu
     * existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(refreshPending)
        {
            // refreshItem is cached so showRefreshAction and hideRefreshAction can change its
            // action view later.
            refreshItem = menu.findItem(R.id.refresh);

            if(refreshNeeded)
            {
                showRefreshAction();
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into contentAdLayout, after the superclass's own delayed-load work.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist when allowed, cancels the cache sync, unbinds both services, unregisters
     * the three receivers, stops the tick chain on both views and drops cached views, so that
     * onStart can rebuild all of it.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is still saving or expanding, so this save does not
        // overlap a job already running on the same file.
        if(playlistExpandable && !Radio123616_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistState();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(playerBound)
        {
            unbindService(playerConnection);
            playerBound = false;
            // bindPending is cleared with playerBound, so onStart binds again instead of waiting
            // for a bind that will never complete.
            bindPending = false;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if(timeView != null)
        {
            timeView.removeCallbacks(progressRunnable);
        }

        if(seekBar != null)
        {
            seekBar.removeCallbacks(progressRunnable);
        }

        // With titleView null, the next updateNowPlaying fetches the track title from the service
        // again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Radio123616_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return("Radio");
    }

    /**
     * Lowercases the constant and appends a suffix: Radio gives radio_event.
     */
    private static String buildEventName()
    {
        return("Radio".toLowerCase() + "_event");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return(false);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the material key.
        return(parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. If the
     * permission is now granted and a request is remembered, it goes on to the storage-permission
     * step. Otherwise the pending request is cleared. Every result is also passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
                if(canWriteSettings())
                {
                    if((pendingRequestType != -1) && (pendingTrackIndex != -1))
                    {
                        requestStorageForSound(pendingRequestType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A background of -1 leaves the controls bar colour unchanged. The foreground goes to
     * applyToolbarColor, where -1 means the theme's primary colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(foregroundColor);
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

    /**
     * Looks the time label up on first use and caches it. If the layout has no such view, the text
     * is silently dropped.
     */
    private void setTimeText(String timeText)
    {
        if(timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if(timeView != null)
        {
            timeView.setText(timeText);
        }
    }

    /**
     * statusText is stored even when no title view exists. It is saved under STATUS_TEXT and
     * compared with the no_track text when playback stops.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * The menu item id is the row position, as set in onCreateItemContextMenu, and the group id
     * picks the action. This class's own menu adds groups 6, 1 to 4, 12 and 19. Handled groups
     * return true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        // An item id of -1 carries no row and goes straight to the superclass.
        if (itemId != -1)
        {
            int groupId = item.getGroupId();

            if(groupId == 6)
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null)
                    {
                        // Setting pendingItem before showDialog matters, because onPrepareDialog
                        // reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return(true);
            }

            Intent intent;

            switch (groupId)
            {
                case 1:
                    // Each sound option checks its show flag again. It then asks for the
                    // write-settings permission first when missing, and otherwise moves to the
                    // storage-permission step with type 1, 2 or 3.
                    if(showRingtoneOption)
                    {
                        if(canWriteSettings())
                        {
                            requestStorageForSound(1, itemId);
                        }
                        else
                        {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if(showNotificationOption)
                    {
                        if(canWriteSettings())
                        {
                            requestStorageForSound(2, itemId);
                        }
                        else
                        {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if(showAlarmOption)
                    {
                        if(canWriteSettings())
                        {
                            requestStorageForSound(3, itemId);
                        }
                        else
                        {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if(showShareOption)
                    {
                        intent = null;
                        AudioItem selectedItem = null;
                        if (playlist != null)
                        {
                            selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null)
                            {
                                // The share text is the row's now-playing text. The app name is
                                // used when that text is empty.
                                String trackName = buildNowPlayingText(selectedItem);
                                if (trackName.length() == 0)
                                {
                                    trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download-then-play: builds a play intent for this row carrying the player type,
                // playlist id, manager action prefix, title and a PendingIntent that reloads the
                // playlist file. This is wrapped in a PendingIntent that the cache service fires
                // after the download. A bound cache service gets it directly, and otherwise a
                // DOWNLOAD intent carries it.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream())
                        {
                            // PendingIntent.getService with flags 0 returns an existing
                            // PendingIntent whose request code matches and whose intent compares
                            // equal apart from extras. A fresh code from RequestCodes.next() keeps
                            // each row's extras from being replaced by an earlier one's.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String subject = audioItem.title;

                            PendingIntent autoStartIntent;
                            Intent playServiceIntent =
                                    new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY",
                                            null, this, AudioService.class);
                            playServiceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
                            playServiceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playServiceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }
                            playServiceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio123616_PlaylistManager.getActionPrefix());
                            if ((subject != null) && !subject.isEmpty())
                            {
                                playServiceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", subject);
                            }
                            Intent loadIntent = Radio123616_PlaylistManager.createLoadIntent(this, "Radio123616_playlist.json");
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0);
                            playServiceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            autoStartIntent =
                                    PendingIntent.getService(this,
                                            requestCode,
                                            playServiceIntent,
                                            0);
                            // A null PendingIntent means nothing can be scheduled, so the user
                            // gets the unable-to-start toast instead of a download.
                            if (autoStartIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoStartIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoStartIntent);
                                    startService(intent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio123616");
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download without auto-play. It goes through the bound cache service, or
                // through a DOWNLOAD intent with AUTOPLAY false when unbound.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream())
                        {
                            if(audioCacheService == null)
                            {
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service, and nothing happens while it is
                    // unbound.
                    if((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups behave like tapping the row: play it and log the play event.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio123616");
                    break;

                case 16:
                    // Pause and stop act only when the service is on this playlist and this row is
                    // its current track, so another list's playback is left alone.
                    if((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets the row's saved progress to 0. If the row is the service's current track,
                // playback is stopped first. The rows are redrawn only when something changed.
                case 18:
                    boolean needUpdate = false;
                    if((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            needUpdate = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            needUpdate = true;
                        }

                        if(needUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the row's cached file through the bound service, or through a DELETE
                // intent when unbound.
                case 19:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            if(audioCacheService == null)
                            {
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return(super.onContextItemSelected(item));
            }

            return(true);
        }

        return(super.onContextItemSelected(item));
    }

    /**
     * Stores the activity's playlist with setCurrentPlaylist before sending SAVE, so the manager
     * writes that object to Radio123616_playlist.json. PlaylistManagerReceiver takes no action on
     * the PLAYLIST_SAVED reply.
     */
    private void savePlaylistState()
    {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.action.SAVE",
                null,
                this,
                Radio123616_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
                "Radio123616_playlist.json");
        Radio123616_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setAutoPlayTrack(int trackIndex)
    {
        // Only onCreate sets this, and only from the launch intent. -1 means no track was
        // requested.
        autoPlayTrack = trackIndex;
    }

    private void resetAutoPlayPending()
    {
        autoPlayPending = false;
    }

    /**
     * Below API 23 (Build.VERSION_CODES.M) this is true. From 23 on it asks
     * Settings.System.canWrite, which is needed before a ringtone can be set.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return(canWrite);
    }

    /**
     * Builds a row's menu with the row position as every item's id. An invalid position gives an
     * empty menu. Track info needs a non-null item, and ringtone also needs phone service. A
     * downloadable non-stream item gets delete-from-cache when the bound service has it cached,
     * and download otherwise.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            int trackInfoMenuId = 6;
            int ringtoneMenuId = 1;
            int notificationSoundMenuId = 2;
            int alarmSoundMenuId = 3;
            int shareMenuId = 4;

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(trackInfoMenuId, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneService())
            {
                menu.add(ringtoneMenuId, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption)
            {
                menu.add(notificationSoundMenuId, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption)
            {
                menu.add(alarmSoundMenuId, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption)
            {
                menu.add(shareMenuId, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache for a file that can be downloaded (groups 19 and 12)
            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
            {
                if ((audioCacheService != null) && audioCacheService.isCached(item.uri))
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

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0)
        {
            return;
        }

        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio123616");
    }

    /**
     * Handled ids return true. The shuffle entries leave handled false, so the superclass also
     * sees them, as it does every unknown id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is expanded again, so
                // refreshTrackList can restore it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                loadDefaultPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio123616");
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The share text prefers the service's now-playing title, skipping the no_track text,
            // plus the uri for a remote item. Without a service track it uses the playlist's
            // current item. If still empty, it falls back to the app name.
            case R.id.share:
                String trackName = "";
                if((audioService != null) && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getTrackTitle();
                    if((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if((audioItem != null) && audioItem.isRemote())
                    {
                        if(trackName.length() > 0)
                        {
                            trackName += " ";
                        }
                        trackName += audioItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    trackName = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (trackName.length() == 0)
                {
                    trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);

                handled = true;
                break;
        }

        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return(handled);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The position is saved on every pause, so it survives even if the process ends before
        // onStop.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the refresh flags, the expandable flag and the status text. onCreate restores them
     * from the bundle.
     */
    private void saveState(Bundle state)
    {
        state.putBoolean(REFRESH_NEEDED, refreshNeeded);
        state.putBoolean(NEED_REFRESH_ACTION, refreshPending);
        state.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    /**
     * Runs only for manager-backed playlists. EXPANDED means the playlist is expanded again from
     * resources. SAVED means the saved file is loaded if it is at most one day old (86,400,000
     * ms). Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio123616_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                loadDefaultPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                // One day
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved so that a fetch in progress restarts after recreation. The scroll
     * offset is read from the live dialog only while it is showing. Otherwise the last infoScrollY
     * stays in the field and is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && (infoView != null))
        {
            View scroll = infoView.findViewById(R.id.scrollview);
            if(scroll != null)
            {
                infoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        saveState(outState);
    }

    /**
     * Reads the player type preference, binds AudioService with the START action unless bound or a
     * bind is pending, binds the cache service, registers the receivers and redraws the
     * now-playing state from any service reference kept from before.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind when playTrackAt has already started one that has not
        // connected yet.
        if(!playerBound && !bindPending)
        {
            bindPending = true;
            Intent bindIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        prepareAudioServiceReceiver();

        prepareSetRingtoneReceiver();

        preparePlaylistManagerReceiver();

        updateNowPlaying();
    }

    /**
     * Registers only when the field is null, so a repeat call does not register twice. onStop
     * unregisters the receiver and sets the field back to null.
     */
    private void prepareSetRingtoneReceiver()
    {
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
    }

    /**
     * Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts for this
     * activity's playlist prefix.
     */
    private void preparePlaylistManagerReceiver()
    {
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Listens for the service's state, now-playing, position, track and error broadcasts. The
     * receiver itself drops any of them when the service is not on this playlist.
     */
    private void prepareAudioServiceReceiver()
    {
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
    }

    /**
     * Codes 1 to 3 are the request types used by requestStorageForSound. A grant sets the
     * remembered row as ringtone, notification or alarm sound. The pending request is cleared
     * after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    // The request type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code
    private void requestStorageForSound(int requestType, final int position)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog comes first when the system asks for one. Its OK button
            // requests the permission with the stored type as the request code, and cancel or back
            // clears the request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio123616.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }

        switch(requestType)
        {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Keeps the request while the system write-settings screen is open. OK launches that screen
     * for this package with request code 50, and onActivityResult continues the flow from there.
     */
    private void requestWriteSettings(int type, int position)
    {
        pendingRequestType = type;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                Radio123616.this.startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and outside taps, which reach neither button.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Hands newPlaylist to the service while keeping its position. If the service holds a
     * different list, it returns without changing anything. If the list is the same but not
     * matching, the current track is carried over. The service's playback state is copied, and
     * newPlaylist then replaces the service's list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist audioPlaylist = audioService.getPlaylist();

            if(audioPlaylist != null)
            {
                Playlist.prepare();
                if(!audioPlaylist.matches(playlist))
                {
                    if (!audioPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Example: the service list's index 3 holds item X but the service is playing
                    // Y. Y is then looked up in newPlaylist, first by equality and then by uri. If
                    // found at 5, index 5 becomes current. If not found, -1 is invalid and the
                    // index is left as it was.
                    int newTrackIndex = audioPlaylist.getCurrentIndex();
                    if((newTrackIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            newTrackIndex = newPlaylist.indexOf(currentItem);
                            if (newTrackIndex == -1)
                            {
                                newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            newTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * With stream info, the title gets two line separators and the stream's song title appended.
     * trackShoutcast becomes five lines: status, current and unique listeners, peak, maximum and
     * bitrate. Any non-zero status counts as online. Without info, only the item title and an
     * empty stream text are used.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackInfo2 streamInfo)
    {
        String trackShoutcast;

        // TrackInfo2.empty() is compared by reference, so only that exact object counts as no
        // information.
        if((streamInfo != null) && (streamInfo != TrackInfo2.empty()))
        {
            String LS = System.getProperty("line.separator");

            if(streamInfo.getSongTitle().length() > 0)
            {
                this.trackTitle = audioItem.title + LS + LS + streamInfo.getSongTitle();
            }
            else
            {
                this.trackTitle = audioItem.title;
            }

            trackShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LS +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + LS +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + LS +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + LS +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            this.trackTitle = audioItem.title;
            trackShoutcast = "";
        }

        // Stream metadata only supplies the title, so the other fields stay empty
        this.trackShoutcast = trackShoutcast;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = audioItem.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog switch to handler. The
     * handler was created with the activity, so the switch runs on the activity's thread even when
     * a background task's listener calls this.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 streamInfo)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, streamInfo);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Every broadcast is ignored while the service is not on this playlist. A STATE_CHANGED
     * broadcast must carry an AudioService.PlaybackState constant name, because Enum.valueOf
     * throws for null or unknown names.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // time, before any position broadcast arrives.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekAndTime();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Clears the title unless it already shows the no_track text.
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        showsSeekBar();
                        showsTime();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused player makes the time label blink, and Preparing or Playing
                        // stops it again.
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so that each row's playback indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing, so the label reads as
                    // the start of a track.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setTimeText(formatTime(seekPosition));
                }
                else
                {
                    showsTime();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            }
            else if("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track text. A real text arriving while the
                // service is Stopped is blanked, unless the title already shows no_track.
                if((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if(!"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the activity's, with
     * repeat OFF and the current shuffle mode, and is synced to the service and shown. NOT_LOADED
     * falls back to expanding from resources. Errors only hide the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Measured against the old playlist before it is replaced. A service with no
                // playlist counts as playing this one, so it receives the new list below.
                boolean isPlayingThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Read before playlist is replaced, so the new list inherits the old list's
                // shuffle mode. Repeat is reset to OFF rather than read from the preferences.
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist loadedPlaylist = Radio123616_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // The loaded list is written back at once, so later loads find the copy with
                    // the repeat and shuffle modes just applied.
                    savePlaylistState();

                    if(isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    showsSeekBar();
                    showsTime();
                    updateNowPlaying();

                    if((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startTimeBlink();
                    }
                    usesAudioCache();
                }
            }
            else if("com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be used, so the list is expanded from resources. That reply
                // then arrives as PLAYLIST_EXPANDED.
                loadDefaultPlaylist();
            }
            else if("com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist loadedPlaylist = Radio123616_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if(!"com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if(statusValue != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // needs handling, because only an expansion shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            usesAudioCache();
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback, and returns
     * whether rows need redrawing. radio must be set before execute, since every step reads
     * through it.
     */
    final class PlaylistCacheSyncTask
            extends AsyncTask
    {
        Radio123616 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = radio.playlist;
            boolean reloadVisibleItems = false;

            if((currentPlaylist != null) && (radio.audioCacheService != null))
            {
                // The network state is read once per run, so every queued item in this pass sees
                // the same value.
                boolean isOnline = NetworkState.isOnline();
                if(radio.audioService != null)
                {
                    boolean isPlayingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service is on another list, currentItem is AudioItem.empty(), and
                    // isCurrentTrack is then only used together with isPlayingThisPlaylist.
                    AudioItem currentItem = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = radio.playlist.size();
                    for(int index = 0; (index < size) && !isCancelled(); index++)
                    {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if(audioItem != null)
                        {
                            String key = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                            if(radio.audioCacheService.isDownloaded(key))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);

                                // A flagged download stays flagged only while its file still
                                // exists on disk.
                                if (cacheItem.cached)
                                {
                                    boolean keepDownload = radio.isFileAvailable(cacheItem.fileName);
                                    if (!keepDownload)
                                    {
                                        radio.audioCacheService.setItemFlag(key, false);
                                        reloadVisibleItems = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unflagged finished download becomes flagged when its file
                                    // is present. Otherwise it is reset to NONE.
                                    boolean keepDownload = radio.isFileAvailable(cacheItem.fileName);
                                    if (keepDownload)
                                    {
                                        radio.audioCacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    reloadVisibleItems = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while online and only for
                                // downloadable items that are not live streams.
                                if (isOnline && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        radio.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) && (!isPlayingThisPlaylist || !isCurrentTrack))
                                {
                                    radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    reloadVisibleItems = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state. A stopped service leaves its status
                            // untouched.
                            if(isPlayingThisPlaylist && isCurrentTrack)
                            {
                                if(radio.audioService.isPlaying())
                                {
                                    if(radio.audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    reloadVisibleItems = true;
                                }
                                else if(radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    reloadVisibleItems = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = radio.playlist.size();
                    for(int index = 0; (index < size) && !isCancelled(); index++)
                    {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if(audioItem != null)
                        {
                            String key = audioItem.uri;

                            if(radio.audioCacheService.isDownloaded(key))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);

                                if (cacheItem.cached)
                                {
                                    boolean keepDownload = radio.isFileAvailable(cacheItem.fileName);
                                    if (!keepDownload)
                                    {
                                        radio.audioCacheService.setItemFlag(key, false);
                                        reloadVisibleItems = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean keepDownload = radio.isFileAvailable(cacheItem.fileName);
                                    if (keepDownload)
                                    {
                                        radio.audioCacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    reloadVisibleItems = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }

            return(reloadVisibleItems);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean reloadUi = (Boolean) result;
            // The rows are redrawn only when the run changed something, was not cancelled and the
            // activity still has its list.
            if(!isCancelled() && reloadUi && (radio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Inflates the control stub, wires the buttons and sets up the list, restores saved state and
     * reads the launch extras. It then picks a playlist path: wait for a manager job already
     * running, start a manager load, or build from resources and show at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio123616_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if(controls != null)
        {
            controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking one from the
            // stub.
            controls.setInflatedId(View.NO_ID);
            View contentView = controls.inflate();
            if(contentView == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showingOrGettingInfo = false;
        if(savedInstanceState != null)
        {
            // showingOrGettingInfo is true if the info dialog was open or a fetch was pending when
            // state was saved. It forces a fresh playlist load below.
            showingOrGettingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingOrGettingInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if(pendingItem != null)
            {
                showingOrGettingInfo = true;
            }

            // Restore the loaded track info so a rotation does not reload it
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
            refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent launchIntent = getIntent();
        boolean fromNotification = false;
        if(launchIntent != null)
        {
            fromNotification = launchIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
            // Auto-play extras are read only on a fresh launch not started from the notification,
            // so rotation or a return from the notification does not restart playback.
            if((savedInstanceState == null) && !fromNotification)
            {
                setAutoPlayTrack(launchIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1));
            }
        }
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is loading or expanding, no second job is started, and that job's
        // broadcast delivers the playlist. On recreation the expandable flag comes from the
        // bundle, and it is recomputed only for a fresh launch.
        if(!Radio123616_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio123616_track_types, R.array.Radio123616_track_files);
            if(playlistExpandable)
            {
                refreshPending = true;
                // Reload at once while track info is shown, otherwise accept a day-old playlist
                startPlaylistLoad(!showingTrackInfo && !showingOrGettingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio123616/radio_playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander
                        .fromResources(this,
                                R.array.Radio123616_track_files,
                                R.array.Radio123616_track_titles,
                                R.array.Radio123616_track_descriptions,
                                R.array.Radio123616_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getDefaultShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // The resource playlist is built at once, so the list appears without waiting for
                // a broadcast. Auto-play waits for the service connection.
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio123616_track_types, R.array.Radio123616_track_files);
                refreshPending = playlistExpandable;
            }

            if(Radio123616_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            // Rotation is recorded once here.
            displayRotation = display.getRotation();
        }

        // -1 means the toolbar theme's primary colour tints the controls until
        // onToolbarSwatchReady supplies a colour.
        applyToolbarColor(-1);
    }

    /**
     * Asks the manager to load Radio123616_playlist.json, subject to the given maximum age. The
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expansion
     * from resources.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.action.LOAD",
                null,
                this,
                Radio123616_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123616_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The info dialog keeps its inflated view in infoView for onPrepareDialog and
     * onSaveInstanceState, and its OK and cancel both clear showingTrackInfo. The progress
     * dialog's cancel stops the task and removes the dialog, so the next showDialog builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog createdDialog = null;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                infoView = factory.inflate(R.layout.audio_track_info, null);

                createdDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                createdDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled. With no task, the cancel just closes
                        // the dialog and pendingItem stays set.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                createdDialog = super.onCreateDialog(id);
                break;
        }
        return(createdDialog);
    }

    /**
     * Cancels any fetch, drops the pending item and the service reference, and stops the blink
     * before the superclass tears the activity down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section and hides its heading,
     * divider and text when the field is empty. For the progress dialog it starts the right
     * metadata task, and each task's result reaches showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (infoView != null))
            {
                TextView view = (TextView) infoView.findViewById(R.id.title_text);
                if (view != null)
                {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    String text = ((trackTitle != null) && (trackTitle.length() > 0)) ?
                            trackTitle : getString(R.string.track_has_no_title);
                    view.setText(text);
                }
                View heading = infoView.findViewById(R.id.artist_heading);
                View separator = infoView.findViewById(R.id.artist_line);
                view = (TextView) infoView.findViewById(R.id.artist_text);
                if((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                separator = infoView.findViewById(R.id.album_line);
                view = (TextView) infoView.findViewById(R.id.album_text);
                if((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                separator = infoView.findViewById(R.id.year_line);
                view = (TextView) infoView.findViewById(R.id.year_text);
                if((trackYear != null) && (trackYear.length() > 0))
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                separator = infoView.findViewById(R.id.shoutcast_line);
                view = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                separator = infoView.findViewById(R.id.description_line);
                view = (TextView) infoView.findViewById(R.id.description_text);
                if((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after layout has sized the
                        // description, otherwise scrollTo would be clamped to the old height. Only
                        // the description branch restores infoScrollY.
                        final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if(scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // A null uri, or the uri stored in lastBadHtml, skips the network fetch and
                    // shows the dialog with empty stream info.
                    if(differsFromLastBadHtml(item.uri))
                    {
                        pendingItem = item;

                        TrackInfoTask.Listener streamInfoListener =
                                new TrackInfoTask.Listener()
                                {
                                    @Override
                                    public void onResult(TrackInfo2 streamInfo)
                                    {
                                        showTrackInfoDialog(item, streamInfo);
                                    }
                                };
                        StreamInfoTask streamTask = new StreamInfoTask(streamInfoListener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }

                    showTrackInfoDialog(item, TrackInfo2.empty());
                    return;
                }

                pendingItem = item;

                TrackInfoTask.Listener remoteInfoListener =
                        new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onResult(TrackInfo2 trackInfo)
                            {
                                showTrackInfoDialog(item, trackInfo);
                            }
                        };
                if(item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(remoteInfoListener);
                    infoTask = assetTask;
                    try
                    {
                        String path = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder radio with uri a.mp3 opens radio/a.mp3.
                        if((assetFolder != null) && !"".equals(assetFolder))
                        {
                            path = assetFolder + "/" + path;
                        }
                        // openFd throws IOException for a missing asset and for one stored
                        // compressed, and the catch below handles both.
                        AssetFileDescriptor trackAsset = getAssets().openFd(path);
                        assetTask.execute(trackAsset);
                        return;
                    } catch (IOException e)
                    {
                        // On failure the task and pending item are dropped, and the info dialog
                        // opens with the track fields it already held.
                        e.printStackTrace();

                        infoTask = null;

                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(remoteInfoListener);
                infoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }

            // Reached when pendingItem is null, for example after the fetch was cancelled. The
            // progress dialog is replaced by the info dialog with the stored fields.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Radio123616.this.showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }
}
