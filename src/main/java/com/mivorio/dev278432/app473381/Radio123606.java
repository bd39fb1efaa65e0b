/*
 * Runs a screen that lists audio tracks, mostly live streams, in a RecyclerView and drives
 * playback through a bound AudioService, with a second bound AudioCacheService for downloads. The
 * playlist is either built at once from resource arrays or loaded or expanded in the background by
 * Radio123606_PlaylistManager; that service answers with local broadcasts, and
 * PlaylistManagerReceiver installs the result in the playlist field, syncs it into the player and
 * redraws the list. Player broadcasts reach AudioServiceReceiver, which updates the title, time
 * text, play and pause buttons and the paused-time blink, but only while the player holds this
 * screen's playlist. Services are bound and receivers registered in onStart and released in
 * onStop, so every callback depends on that window. Per-track context menu entries lead to
 * sharing, a track info dialog, downloads, and ringtone, notification or alarm setup behind
 * permission prompts whose request is parked in pendingSoundType and pendingPosition.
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

/**
 * Acts as the click listener for the play, pause and stop buttons and receives the adapter's row
 * tap and row context-menu callbacks, so row taps end in playTrack and menu choices end in
 * onContextItemSelected.
 */
public class Radio123606 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    private static boolean firstRun = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it about the key "material"
     * each time the base class checks whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    /**
     * Created in onCreate from the R.id.recycler view; refreshList installs or updates its
     * PlaylistAdapter, and several handlers call notifyDataSetChanged on that adapter after
     * playback or cache state changes.
     */
    protected RecyclerView recycler;
    /**
     * Vertical manager for the list, also used by saveListState and restoreListPosition to read
     * and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Background colour from the toolbar swatch, applied to the music controls only when
     * onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Starting tint for the control icons and texts; applyToolbarColor keeps it when it gets -1
     * and the theme has no toolbar theme, and replaces it otherwise.
     */
    private int textColor = -536870913;
    /**
     * Starts equal to textColor's starting value; applyToolbarColor resets it to textColor and
     * then takes the theme's secondary colour when a toolbar theme exists.
     */
    private int secondaryColor = -536870913;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it from AppInfo,
     * and the share paths use it to fall back to a message naming the app.
     */
    int appNameResId = -1;

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a reconciliation pass never outlives the bound cache
     * service it reads from.
     */
    private CacheSyncTask cacheTask;

    /**
     * True only for a fresh launch that did not come from a notification; refreshList or
     * onServiceConnected, whichever finds both the playlist and the player present, consumes it
     * once and may then play track 0.
     */
    private boolean autoStart;
    /**
     * Whether the track resources need the playlist manager to expand them; gates the save in
     * onStop and the reload in onRestart, and is kept across restarts.
     */
    private boolean playlistExpandable;
    /**
     * Set when the base class is asked for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh action item, kept only while needRefresh is true so the progress spinner can be
     * attached to it; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while no menu item existed; onCreateOptionsMenu replays it,
     * and startRefreshSpinner clears it once the spinner is actually shown.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps a refresh action; true whenever the playlist is expandable,
     * and saved in instance state.
     */
    private boolean needRefresh;

    /**
     * The playlist shown in the list; it is replaced by the manager's loaded or expanded playlist,
     * or by the player's own instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Cleared whenever the cache service disconnects.
     */
    private AudioHolder pendingLoader;

    /**
     * Holds a pending sound request across the rationale dialog, the system permission prompt and
     * the write-settings screen; 1 is ringtone, 2 notification, 3 alarm, and -1 means nothing is
     * pending.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist index of the track for the pending sound request, or -1; it is reset together with
     * pendingSoundType on every refusal, cancel and completed request.
     */
    private int pendingPosition = -1;
    /**
     * One Toast reused by showToast so repeated mode changes update a single message.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set once the player connection reports in; with bindPending it keeps onStart from binding
     * twice, and onStop resets both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is requested until onStop unbinds, covering the gap before
     * onServiceConnected runs.
     */
    private boolean bindPending = false;
    /**
     * The player instance read from the binder; it stays set after an unexpected disconnect and is
     * only dropped in onDestroy, so most code still null-checks it.
     */
    private AudioService audioService;

    private AudioCacheService audioCacheService;
    /**
     * Tracks whether the cache connection is live; onStart binds only when false and onStop
     * unbinds only when true.
     */
    private boolean audioCacheBound;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views below are looked up lazily on first use and cached; onStop drops titleText and seekBar
     * so they are looked up again after the screen returns.
     */
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeText;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * With these three false, the ringtone, notification and alarm entries are neither added to
     * the context menu nor acted on if selected; sharing is on by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses whether the share item shows as an always-visible toolbar icon or is removed from
     * the options menu.
     */
    private boolean shareOnBar = true;

    /**
     * Alternates on each blinker tick; when true the next tick shows the time text, when false it
     * hides it.
     */
    private boolean blinkPhase = false;
    /**
     * Created with the activity on the main thread, so work posted from track info callbacks runs
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * The last title text shown, kept even when the title view is missing so onSaveInstanceState
     * can store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * Display rotation read in onCreate, or -1 when no default display is available.
     */
    private int rotation = -1;
    /**
     * Track index to play from the launching intent's "AutoPlayTrack" extra on a fresh start, or
     * -1; it takes precedence over autoStart and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds share text from the track's title with artist, album and year in parentheses,
     * followed by the URI for a remote item, and falls back to the URI alone when there is no
     * title; for example title "Song", empty artist, album "A" and year "1999" gives "Song (A,
     * 1999)". The name is always wrapped in the listening_to string, even when the item is null
     * and the name stays empty.
     */
    private String describeTrack(AudioItem item)
    {
        String name = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                name = item.title;
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    name += " (";

                    // Parts keep the order artist, album, year with ", " between present ones;
                    // with only artist and year the result is "(artist, year)".
                    if (hasArtist)
                    {
                        name += artist;
                        if (hasAlbum)
                        {
                            name += ", ";
                            name += album;
                        }
                        if (hasYear)
                        {
                            name += ", ";
                            name += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        name += album;
                        if (hasYear)
                        {
                            name += ", ";
                            name += year;
                        }
                    }
                    else if (hasYear)
                    {
                        name += year;
                    }

                    name += ")";
                }

                // Remote items get their URI appended after a space so the shared text carries the
                // stream address.
                if (item.isRemote())
                {
                    if (name.length() > 0)
                        name += " ";

                    name += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                name = item.uri;
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Entry point for setting a track as a ringtone, notification or alarm sound once
     * write-settings access is known to be granted. The request is stored first so that the
     * permission callbacks can finish it later; soundType also serves as the permission request
     * code, which onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void requestSetSound(final int soundType, final int pos)
    {
        pendingSoundType = soundType;
        pendingPosition = pos;

        // Ask for storage permission if it has not been granted yet
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the user sees the explanation
            // first and only the positive button triggers the real permission prompt; any other
            // button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String promptText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // The pending sound type is reused as the request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio123606.this, permissions, pendingSoundType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingSoundType = -1;
                                pendingPosition = -1;
                                break;
                            }

                            default:
                            {
                                pendingSoundType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the rationale with back or an outside tap also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(promptText, listener, cancelListener);
            }
            else
            {
                // Without a rationale the system prompt is shown directly, again with the sound
                // type as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        }
        else
        {
            // Permission is already held, so the local codes are mapped straight to
            // RingtoneManager types: 1 to ringtone, 2 to notification, 3 to alarm; any other code
            // does nothing.
            switch (soundType)
            {
                case 1:
                {
                    setSoundForItem(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                    setSoundForItem(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundForItem(pos, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request is complete here, so the pending values are cleared to keep
            // onActivityResult from repeating it.
            pendingSoundType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the user to grant system-settings write access, which setting a default sound needs.
     * The positive button opens the system screen for this package with request code 50;
     * onActivityResult then checks access again and, if granted, resumes the stored request
     * through requestSetSound, which still handles the storage permission.
     */
    private void requestWriteSettings(final int soundType, final int pos)
    {
        pendingSoundType = soundType;
        pendingPosition = pos;

        String promptText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingSoundType = -1;
                        pendingPosition = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        pendingSoundType = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingSoundType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(promptText, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, while the
     * cancel listener covers back presses and outside taps that press no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Lower-cases the screen type and appends a suffix, giving "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio123606_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker, so all instances of this screen answer the same way
     * for the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    /**
     * The base class receives the candidate parent screen class names from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only request code 50, the write-settings screen, is handled here. If access was granted and
     * both pending values are still set, the sound request is retried from the start; otherwise it
     * is discarded. Every result still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingSoundType != -1 && pendingPosition != -1)
                    requestSetSound(pendingSoundType, pendingPosition);
            }
            else
            {
                pendingSoundType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing how old a saved
     * copy may be. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager.action.LOAD", null, this, Radio123606_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123606_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Track whose info is being fetched; stored under "GettingTrackInfo" so a restart during the
     * fetch can reopen the progress dialog, and cleared once a result or cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * Scroll offset of the track info dialog, captured on save and reapplied after the dialog is
     * laid out.
     */
    int trackInfoScrollY;
    /**
     * Background fetch in progress; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Marked volatile because it is read from fetch callbacks; restored from and saved to instance
     * state under "LastBad7Html" and compared by hasChanged.
     */
    volatile String lastBadHtml;

    /**
     * Fills the track info fields for a live stream and opens the info dialog. The pending task
     * and item are cleared at once, so a late cancel of the progress dialog finds nothing to
     * cancel; the dialog work is posted to the handler so it runs on the main thread whatever
     * thread delivered the result.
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
                public void run()
                {
                    removeDialog(dialogGetTrackInfo);
                    String shoutcast = "";
                    // TrackInfo2.empty() is compared by reference, so only that exact instance, or
                    // null, counts as no stream data and leaves just the item title.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String lf = System.getProperty("line.separator");
                        // A song title is placed two line breaks below the station title; for item
                        // title "Station" and song "Tune" the heading becomes "Station", a blank
                        // line, then "Tune".
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lf + lf + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        int statusResId;
                        // A nonzero status selects the online text and zero the offline one; the
                        // listener counts, peak, maximum and bitrate then follow on separate
                        // lines.
                        if (trackInfo.status != 0)
                            statusResId = R.string.metadata_status_online;
                        else
                            statusResId = R.string.metadata_status_offline;
                        shoutcast = getString(statusResId) + lf;
                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lf;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lf;
                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lf;
                        shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Live streams have no artist, album or year, so those sections are emptied
                    // and the dialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Radio123606.this.showDialog(dialogShowTrackInfo);
                    hasChanged(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Connects to the offline audio cache. On connect it takes the service instance from the
     * binder, marks the connection live, switches the service to "audio_cache.dat" and asks it to
     * load and delete "Radio123606_cache.dat". On an unexpected disconnect only the flag and
     * pendingLoader are cleared, while audioCacheService keeps its old reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the cache service instance from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio123606_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * True for any non-null URL that differs from lastBadHtml; with lastBadHtml null every
     * non-null URL counts as changed, and a null URL never does.
     */
    private boolean hasChanged(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Inflates the options menu and adjusts it to this screen's flags. The share item becomes an
     * always-visible icon or is removed, and the refresh item is kept only when needRefresh is
     * set. Keeping a reference to the refresh item lets startRefreshSpinner attach the spinner
     * later, and a spinner requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOnBar)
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

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument variant with the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the toolbar items. Refresh saves the list position and re-expands the playlist from
     * resources, share builds a plain-text send intent, stop sends the player's stop action, and
     * the repeat items change the mode only when a playlist exists. The shuffle items leave
     * handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio123606");
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // Always answers with the no_current_track message; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
            {
                // Share text is picked in order: the player's now-playing text plus the stream URI
                // when the player is active, otherwise the playlist's current track, otherwise the
                // app name. A now-playing text equal to the no_track string is left out, so an
                // idle player shares only the URI of a remote item.
                String text = "";
                if (audioService != null && audioService.isActive())
                {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, statusText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;

                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the first visible row, playback state and current track in the activity
     * preferences for restoreListPosition.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Starts an expansion of the track resources by the playlist manager. A fresh playlist named
     * "Radio123606/radio_playlist_11", with the current shuffle mode and repeat off, is handed to
     * the manager through its static setter before the service starts, because the intent carries
     * only the resource array ids and file name. The manager is asked to save after expanding, and
     * the spinner runs until the PLAYLIST_EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio123606_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio123606/radio_playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio123606_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio123606_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio123606_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio123606_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio123606_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123606_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist and, on the first call with both playlist and player ready,
     * starts an auto-play. The adapter is created once and afterwards only given the new playlist,
     * then the saved scroll position is restored.
     */
    private void refreshList()
    {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this, Radio123606.this, Radio123606.this, playlist, R.layout.audio_list_row_radio123606));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // An explicit auto-play index wins over autoStart. A track is played only when the player
        // is stopped, or paused on a different playlist; a paused or playing session of this same
        // playlist is left alone. The index is cleared whether or not it played.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist service = audioService.getPlaylist();
                boolean isPlayingQueue = playlist.isSameAs(service);

                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused() && !isPlayingQueue)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!autoStart)
            {
                return;
            }
            else
            {

                Playlist service = audioService.getPlaylist();
                boolean isPlayingQueue = playlist.isSameAs(service);

                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !isPlayingQueue)
                {
                    playTrack(0);
                }
            }

            autoStart = false;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the one cached Toast gets the new text and is
     * shown again.
     */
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

    /**
     * Shared preferences file under the AudioActivity key, holding REPEAT_MODE and PLAYLIST_MODE;
     * it is separate from the activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the player and to the local playlist, stores its enum name under
     * REPEAT_MODE, and shows the toast text if one is given. Updating both matters because the
     * player may hold a different playlist instance.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Update the queue in the service so it will pick up the change
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Returns the local playlist's shuffle mode, else the player's, else SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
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
     * Scrolls to the row stored under "listIndex", defaulting to the top when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;

        int listIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null)
        {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first completely visible row under "listIndex", plus the playback state name and
     * current index when a playlist exists. When no row is completely visible, for example a row
     * taller than the list, NO_POSITION is stored as 0 instead.
     */
    private void saveListState()
    {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putInt("listIndex", listIndex);

        if (playlist != null)
        {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * Dispatches the control buttons by view id. Play hands the local playlist to the player and
     * starts its play action at the current index, or 0 without a playlist; pause and stop send
     * the player's actions.
     */
    @Override
    public void onClick(View v)
    {
        Intent intent;
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio123606");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the player only while it holds this playlist; otherwise only
            // the local selection moves and the rows are redrawn, so nothing starts playing.
            if (isPlayingQueue())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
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
            if (isPlayingQueue())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
            // current mode counts as OFF, so the first tap selects ONE_TRACK.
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
            }
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the player's playlist, which may be a
     * different object, and stores the enum name under PLAYLIST_MODE before any toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Update the queue in the service so it will pick up the change
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        if (audioService != null)
        {
            Playlist service = audioService.getPlaylist();
            if (service != null)
                service.shuffleMode = shuffleMode;
        }

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Shows pause and hides play only when the player reports playing and holds this playlist; in
     * every other case play is shown and pause hidden, so exactly one of the two is visible when
     * both exist.
     */
    private void updateControls(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingQueue();

        // Hide the play button and show the pause button if the audio interface is playing, otherwise show play and hide pause
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the screen: it inflates the control bar, wires the buttons, sets up the list,
     * restores saved dialog and title state, and then either starts an asynchronous playlist load
     * or builds the playlist at once from resources. Auto-play flags are decided here, but the
     * actual playback waits for the player connection or refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio123606_activity_title);

        // Try to inflate the radio controls, but if we can't, just hide them
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout's own id in place instead of replacing it with the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up once and given this activity as click listener; a layout without a
        // button simply skips it.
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


        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameId(this);
        }

        // The restored flag is also set when an info fetch was pending, so a restart in either
        // case forces a fresh playlist load below.
        boolean showedTrackInfo = false;
        if (savedInstanceState != null)
        {
            showedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showedTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showedTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTitleText also repopulates statusText for the next
            // save.
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The auto-play index is read only on a fresh start, so a rotation does not replay the
            // launch request.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoStart = false;
        if (savedInstanceState == null && !fromNotification)
            autoStart = true;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. On a fresh start the expandable and refresh flags are still
        // computed, and an ongoing expansion shows the spinner.
        if (Radio123606_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
                playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Radio123606_track_types, R.array.Radio123606_track_files);

            if (Radio123606_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio123606_track_types, R.array.Radio123606_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // A cached playlist older than a day is not reused. When
                // the track info dialog was showing before the restart, the age is 0, which forces
                // a fresh load.
                long maxPlaylistAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showedTrackInfo)
                    maxPlaylistAgeMillis = 0;
                loadPlaylist(maxPlaylistAgeMillis);
            }
            else
            {
                // Non-expandable resources are turned into a playlist at once, with the current
                // shuffle mode and repeat off, and shown without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio123606/radio_playlist_11";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio123606_track_files, R.array.Radio123606_track_titles, R.array.Radio123606_track_descriptions, R.array.Radio123606_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }

        // Let the user vary volume if necessary
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display, falling back to -1 when none is reported.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        int newRotation;
        Display display = wm.getDefaultDisplay();
        if (display != null)
            newRotation = display.getRotation();
        else
            newRotation = -1;
        rotation = newRotation;

        // -1 asks applyToolbarColor to derive the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Saves the track info state and UI flags read back in onCreate. The dialog's scroll offset is
     * stored only while the dialog is showing and its view exists; otherwise the key is absent and
     * the restore defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            View root = trackInfoView;
            if (root != null)
            {
                View scrollView = root.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return to a stopped screen with an expandable playlist, the ad state is reset and the
     * manager's stored status decides the refresh: EXPANDED triggers a new expansion, SAVED a load
     * of a copy up to one day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio123606_PlaylistManager.readStatus(this);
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
    protected void onUserLeaveHint()
    {
    }

    /**
     * Runs before each display of a managed dialog. For the progress dialog it starts the right
     * info fetch for pendingItem; for the info dialog it copies the stored fields into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case dialogGetTrackInfo:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams are queried only when their URI differs from lastBadHtml;
                    // otherwise the dialog opens at once with no stream data.
                    if (item.type.isLiveStream())
                    {
                        if (hasChanged(item.uri))
                        {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onResult(TrackInfo2 info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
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
                            public void onResult(final TrackInfo2 info)
                            {
                                // A null result leaves every field empty, and an empty title falls
                                // back to the item's own title when shown.
                                final String title = info != null ? info.title : "", artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(dialogGetTrackInfo);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(dialogShowTrackInfo);
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled asset tracks are read from the app's assets, under the playlist
                        // folder when one is set; folder "music" and URI "a.mp3" give
                        // "music/a.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try
                            {
                                String path;

                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder == null || "".equals(folder))
                                    path = filename;
                                else
                                    path = folder + "/" + filename;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the fetch is abandoned and the
                                // dialog shows just the item's title and description.
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(dialogGetTrackInfo);

                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(dialogShowTrackInfo);
                                            hasChanged(item.uri);
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        else
                        {
                            // Any other non-live item is fetched from its URI by RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // No item to fetch, for example after a restart, so the progress dialog is
                    // removed. Posting delays the removal until after this prepare call and the
                    // show that triggered it have finished.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(dialogGetTrackInfo);
                            }
                        });
                    }
                }
                break;
            }

            case dialogShowTrackInfo:
            {
                // Each section below, made of a heading, a separator line and a text, is shown
                // only when its field is non-empty and hidden otherwise, so one layout serves both
                // streams and files.
                if (showingTrackInfo)
                {
                    View root = trackInfoView;
                    if (root != null)
                    {
                        TextView textView = (TextView) root.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            String title = trackInfoTitle;
                            // An empty or missing title is replaced by the track_has_no_title
                            // string.
                            if (title == null || title.length() == 0)
                                title = getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }
                        View heading = root.findViewById(R.id.artist_heading);
                        View line = root.findViewById(R.id.artist_line);
                        textView = (TextView) root.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = root.findViewById(R.id.album_heading);
                        line = root.findViewById(R.id.album_line);
                        textView = (TextView) root.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = root.findViewById(R.id.year_heading);
                        line = root.findViewById(R.id.year_line);
                        textView = (TextView) root.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = root.findViewById(R.id.shoutcast_heading);
                        line = root.findViewById(R.id.shoutcast_line);
                        textView = (TextView) root.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = root.findViewById(R.id.description_heading);
                        line = root.findViewById(R.id.description_line);
                        textView = (TextView) root.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Scroll to the saved position once the view has been laid out
                                final ScrollView scrollView = (ScrollView) root.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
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
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState; it stays
     * null until the info dialog is first created.
     */
    private View trackInfoView;
    /**
     * Fields shown in the info dialog, written by the fetch callbacks and carried across restarts
     * through instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open; OK and cancel clear it, so a later save does not reopen
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Ids passed to showDialog and removeDialog for the two managed dialogs.
     */
    private static final int dialogShowTrackInfo = 2;
    private static final int dialogGetTrackInfo = 3;

    /**
     * Creates the managed dialogs: the info dialog with its inflated view, and an indeterminate
     * progress dialog for fetches. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case dialogShowTrackInfo: // show full track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                ).create();
                break;
            }

            case dialogGetTrackInfo:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String msg = getString(R.string.getting_track_info);
                progress.setMessage(msg);
                progress.setIndeterminate(true);

                // Canceling the progress dialog stops a running fetch and removes the dialog so
                // the next showDialog builds it fresh; with no fetch running it is only dismissed.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(dialogGetTrackInfo);
                        }
                    }
                };
                progress.setOnCancelListener(cancelListener);
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Connects everything the screen needs while visible. The player is bound with the START
     * action and player type 3, and the cache service only when not already bound. Each receiver
     * is registered once, since the null checks match the clearing in onStop. The final
     * updateNowPlaying does nothing until the player is connected; onServiceConnected calls it
     * again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound)
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateNowPlaying();
    }

    /**
     * Syncs the control bar with the player when it holds this playlist. The title is taken from
     * the player only while no title view is cached, and a position of -1 shows "0:00". While
     * playing, the 1-second progress tick is first removed and then rescheduled, so repeated calls
     * keep a single chain.
     */
    private void updateNowPlaying()
    {
        // Update the interface to reflect the current audio state of the service

        if (audioService != null && isPlayingQueue())
        {
            if (audioService.isActive())
            {
                if (titleText == null)
                    setTitleText(audioService.getNowPlayingText());

                int currentPos = audioService.getPosition();
                String time = currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00";
                setTimeText(time);

                if (audioService.isPlaying() && timeText != null)
                {
                    timeText.removeCallbacks(progressRunnable);
                    timeText.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Reloads the content ad into the same container as onCreate when the base class signals a
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch, stops the pause blink and drops the player reference; unbinding has
     * already happened in onStop.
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

    /**
     * Releases everything onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding. Both bind flags are reset after unbinding so the next onStart
     * binds again, receivers are unregistered and nulled, and progress ticks are removed from both
     * views that may hold them.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio123606_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioCacheBound)
        {
            unbindService(cacheConnection);
            audioCacheBound = false;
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

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeText != null)
            timeText.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);

        // Cached views are dropped so they are looked up again after the screen returns.
        titleText = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Records the text in statusText even when no title view exists, then shows it in the lazily
     * found track_title view.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleText == null)
        {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null)
            titleText.setText(text);
    }

    /**
     * Writes to the lazily found time_current view and ignores the text when that view is missing.
     */
    private void setTimeText(String text)
    {
        if (timeText == null)
        {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null)
            timeText.setText(text);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The screen always uses the audio_main layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so access counts as
     * granted; from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
                return false;
        }

        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports
     * none, which blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount is reported as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            mounted = true;
        }

        return mounted;
    }

    /**
     * True only when both the player and a local playlist exist and the player's playlist is the
     * same list.
     */
    private boolean isPlayingQueue()
    {
        boolean answer = false;
        if (audioService != null && playlist != null)
            answer = playlist.isSameAs(audioService.getPlaylist());
        return answer;
    }

    /**
     * Each context item carries the track position as its item id and the action as its group id.
     * Groups 1 to 3 set sounds, first sending the user to grant write-settings access when needed.
     * Handled groups return true; an unknown group or an id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestSetSound(1, index);
                        else
                            requestWriteSettings(1, index);
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestSetSound(2, index);
                        else
                            requestWriteSettings(2, index);
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestSetSound(3, index);
                        else
                            requestWriteSettings(3, index);
                    }
                    break;

                case 4:
                    if (shareAllowed)
                    {
                        int messageId = -1;
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            messageId = R.string.error_no_playlist;
                        }

                        if (messageId != -1)
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        else if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    AudioItem audioItem = null;
                    // Track info: the item is parked in pendingItem and the progress dialog is
                    // shown, and its onPrepareDialog starts the matching fetch.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(dialogGetTrackInfo);
                        }
                    }
                    break;

                case 11: // play now
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        // Play now: only downloadable, non-live tracks; the track is downloaded
                        // and the attached PendingIntent plays it from the player afterwards.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code because extras do not
                            // distinguish PendingIntents; reusing a code could match an earlier
                            // one.
                            int requestCode = RequestCodes.next();
                            Playlist queue = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if (queue != null)
                            {
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", queue.id);
                            }
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio123606_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);

                            // The load intent travels with the play intent so the player can have
                            // the saved playlist reloaded when it needs it.
                            Intent loadIntent = Radio123606_PlaylistManager.createLoadIntent(this, "Radio123606_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // The bound cache service is called directly; otherwise the
                                // download is requested by intent with autoplay on.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio123606");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        // Plain download, with autoplay off when the request goes by intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: // remove from download queue
                    // Removing from the download queue needs the bound cache service; without it
                    // nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:  //play selected track
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio123606");
                    break;

                case 16: // pause selected track
                    // Pause and stop apply only when the chosen row is the player's current track
                    // in this same playlist.
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17: // stop playing selected track
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // When the selected track is the one playing, the service first stops it, then its
                // saved position is reset. If the cache service is not bound, nothing is reset, but
                // the list is still refreshed.
                case 18: // reset the saved playback position
                    if (audioService != null && playlist != null)
                    {
                        boolean deleted = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            deleted = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            deleted = true;
                        }

                        if (deleted)
                        {
                            // Redraws the rows so the cleared progress shows.
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // delete download
                    // Deletes the cached file through the bound service, or by intent when it is
                    // not bound.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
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

    /**
     * Row taps play the tapped track and log a play event; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio123606");
    }

    /**
     * Builds the per-track context menu with the position as item id and the action in the group
     * id, matching onContextItemSelected. Track info is offered only when the item exists, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);

            // The offline cache's items, for a file that can be downloaded
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
                if (audioCacheService != null && audioCacheService.isCached(audioItem.uri))
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                else
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Selects a track and asks the player to play it. The local current index is set first, but
     * the item comes from the adapter, so a position the adapter cannot resolve plays nothing. The
     * player gets this playlist with autoplay off, and titleText is cleared so the next update
     * rereads the title.
     */
    private void playTrack(int position)
    {
        PlaylistAdapter adapter;
        AudioItem audioItem;

        if (playlist != null)
            playlist.setCurrentIndex(position);

        adapter = (PlaylistAdapter) recycler.getAdapter();
        audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                startService(intent);
                titleText = null;
                // If the player connection is gone, the play intent is reused to bind again, and
                // onServiceConnected refreshes the controls; otherwise they are updated at once.
                if (!serviceBound)
                {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Sends one track to SetRingtoneService as a RingtoneManager sound type. The checks run in
     * order: storage mounted, playlist present, valid index, not a live stream, and telephony for
     * the ringtone type. Each failure shows its own message and stops.
     */
    private void setSoundForItem(int pos, int soundType)
    {
        int messageId = -1;

        boolean mounted = isExternalStorageMounted();
        if (mounted)
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(pos))
                    audioItem = playlist.getItem(pos);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String typeName = getSoundTypeName(soundType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasTelephony = hasTelephony();
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type needs a phone.
                    if (hasTelephony || soundType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Set the ringtone to this track
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else
                {
                    messageId = R.string.error_could_not_get_selected_item;
                }
            }
            else
            {
                messageId = R.string.error_no_playlist;
            }
        }
        else
        {
            String typeName = getSoundTypeName(soundType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (messageId != -1)
        {
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value; both callers
     * pass only the three RingtoneManager constants.
     */
    private String getSoundTypeName(int soundType)
    {
        int typeId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeId);
    }

    /**
     * Request codes 1 to 3 come from requestSetSound's soundType. When granted, the parked
     * position gets the matching RingtoneManager type; a denial shows nothing. The pending values
     * are cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor)
    {
        // -1 means no swatch colour, so the controls keep their background and only the text
        // colour is applied.
        if (rgb != -1)
        {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(bodyTextColor);
    }

    /**
     * Chooses the text colour and tints the play, pause and stop icons and both texts with it.
     * With -1, the toolbar theme's primary colour is used when the theme exists, otherwise the
     * previous textColor stays. Each view is looked up here and skipped when absent.
     */
    private void applyToolbarColor(int bodyTextColor)
    {
        if (bodyTextColor == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                bodyTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                textColor = bodyTextColor;
            }
        }
        else
            textColor = bodyTextColor;

        secondaryColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Adopts the player once it is bound and reconciles playlists. An empty player receives this
     * playlist; if the player already holds the same list, this screen takes the player's instance
     * so the current index and state are shared. Pending auto-play then runs only when the player
     * is stopped, or paused on another list, and both requests are cleared either way.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // A session of this playlist that is already paused gets the blinking time at once,
            // without waiting for a state broadcast.
            if (audioService != null && isPlayingQueue())
            {
                AudioService.PlaybackState status = audioService.getState();
                if (status == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingQueue());
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStart = false;
                }
                else if (autoStart)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoStart = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    // Toggles the visibility of the time text while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeText != null)
            {
                if (blinkPhase)
                    timeText.setVisibility(View.VISIBLE);
                else
                    timeText.setVisibility(View.INVISIBLE);
                blinkPhase = !blinkPhase;
            }
        }
    });

    /**
     * Hands the current playlist to the manager through its static setter before starting SAVE,
     * because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager.action.SAVE", null, this, Radio123606_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123606_playlist.json");
        Radio123606_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes the position once and reschedules itself every 1000 ms while the player is
     * playing, so the chain ends by itself when playback stops. A position of -1 shows "0:00". The
     * chain runs on the seek bar when one is cached, otherwise on the time text, matching the two
     * views onStop clears.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            int position;

            if (audioService == null)
                return;

            if (seekBar != null)
            {
                position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                position = audioService.getPosition();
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
                    timeText.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Installs a new playlist in the player while keeping the track the player is on. When the
     * player's list differs from the local one but is the same list as the new one, the player's
     * index is kept if its item is still the current item; otherwise the current item is found by
     * equality, then by URI. For example, if index 4 now holds a different item and the current
     * item moved to 2, the new playlist gets index 2. The playback state is copied, and the player
     * always receives the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem selectedTrack = audioService.getCurrentItem();
                        trackIndex = selectedTrack != null ? newPlaylist.indexOf(selectedTrack) : -1;
                        if (trackIndex == -1 && selectedTrack != null)
                            trackIndex = newPlaylist.indexOfUri(selectedTrack.uri);
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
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

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED install the manager's playlist
     * with repeat off and the current shuffle mode, sync it into the player and redraw; only
     * LOADED saves it again, since the expansion request asked the manager to save. NOT_LOADED
     * falls back to expanding, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If there is a player, check for playing/replacing the playlist
                boolean replaceCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Apply the current shuffle/repeat mode to the loaded playlist
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still installed, so the user's shuffle choice
                // carries over to the loaded one.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist service = Radio123606_PlaylistManager.getCurrentPlaylist();
                if (service != null)
                {
                    playlist = service;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (replaceCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A session already paused on this playlist starts blinking right after the
                    // load.
                    if (audioService != null)
                    {
                        if (isPlayingQueue())
                        {
                            AudioService.PlaybackState status = audioService.getState();
                            if (status == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If there is a player, check for playing/replacing the playlist
                boolean replaceCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Apply the current shuffle/repeat mode to the expanded playlist
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist service = Radio123606_PlaylistManager.getCurrentPlaylist();
                if (service != null)
                {
                    playlist = service;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (replaceCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts onto the control bar and ignores all of them while the player
     * holds a different playlist. State changes reset or resume the time, controls and blink and
     * then redraw the rows; position broadcasts update the time; text broadcasts update the title;
     * errors replace the title with the message.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingQueue())
                return;

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button, steady time text at "0:00" and a zeroed
                    // seek bar.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        updateControls(true);
                        if (blinker != null)
                        {
                            if (timeText != null)
                            {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // updateNowPlaying also restarts the 1-second progress tick for the new
                        // playback.
                        updateNowPlaying();

                        updateControls(true);
                        if (blinker != null && timeText != null)
                        {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused:
                        updateControls(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Stopped:
                    {
                        // Stopped resets the seek bar, found lazily here, and the time, then
                        // blanks the title unless it is already null or the no_track text.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updateControls(false);
                        if (blinker != null)
                        {
                            if (timeText != null)
                            {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                        }
                        else
                        {
                            setTitleText("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after any state change so per-track play indicators follow the
                // player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when the extra is missing, which shows the start
                    // time.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the player is stopped, a real text is
                // blanked unless the title currently shows no_track or nothing, matching the
                // Stopped handling above.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                        }
                        else
                        {
                            text = "";
                        }
                    }
                }

                setTitleText(text);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title as it was.
                String errorMsg = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTitleText(errorMsg);
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the player on a background thread,
     * returning whether any record changed; onPostExecute redraws the rows only then and only if
     * not cancelled. The loops check isCancelled on every item, so onStop's cancel ends them
     * early.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Radio123606 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean downloadAllowed = NetworkState.isOnline();

                if (activity.audioService != null)
                {
                    boolean playingQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean playingItem = item.isSameAs(currentTrack);

                        // For each downloaded track: a record flagged cached whose file is gone
                        // loses the flag, and a DOWNLOADED record becomes cached when its file
                        // exists or returns to NONE when it does not.
                        if (activity.audioCacheService.isDownloaded(url))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(url);
                            if (ci.cached)
                            {
                                // Verify that the cached file still exists, and if not, update the cache item
                                boolean fileExists = false;
                                if (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0)
                                {
                                    File cachedFile = new File(activity.audioCacheService.getFilePath(ci.fileName));
                                    if (cachedFile.exists())
                                        fileExists = true;
                                }

                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Mark a downloaded item as cached if its file exists, otherwise reset it
                                boolean fileExists = false;
                                if (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0)
                                {
                                    File cachedFile = new File(activity.audioCacheService.getFilePath(ci.fileName));
                                    if (cachedFile.exists())
                                        fileExists = true;
                                }

                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }

                                changed = true;
                            }

                            // Start downloading queued items, and stop items marked as playing that are not the current track
                            CacheItem.CacheState state = ci.state;
                            // Queued tracks start downloading only while online and only if
                            // downloadable and not live; a PLAYING or STREAMING record for
                            // anything but the player's current track of this playlist is set to
                            // STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingQueue || !playingItem))
                            {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The player's current track of this playlist gets STREAMING or PLAYING
                        // while playing and PAUSED while paused; a stopped player leaves its
                        // record alone.
                        if (playingQueue && playingItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run, so no play states change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;

                        if (activity.audioCacheService.isDownloaded(url))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(url);
                            if (ci.cached)
                            {
                                // Verify that the cached file still exists, and if not, update the cache item
                                boolean fileExists = false;
                                if (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0)
                                {
                                    File cachedFile = new File(activity.audioCacheService.getFilePath(ci.fileName));
                                    if (cachedFile.exists())
                                        fileExists = true;
                                }

                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Mark a downloaded item as cached if its file exists, otherwise reset it
                                boolean fileExists = false;
                                if (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0)
                                {
                                    File cachedFile = new File(activity.audioCacheService.getFilePath(ci.fileName));
                                    if (cachedFile.exists())
                                        fileExists = true;
                                }

                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changedResult = (Boolean) result;
            if (!isCancelled() && changedResult)
            {
                if (activity.recycler != null)
                {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Shows the progress view on the refresh item when it exists and clears refreshSpinning; with
     * no item yet it sets refreshSpinning so onCreateOptionsMenu shows the spinner once the menu
     * is built.
     */
    private void startRefreshSpinner()
    {
        boolean start = true;
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            start = false;
        }

        refreshSpinning = start;
    }

    /**
     * Removes the progress view if the item exists and clears the pending flag, so a later menu
     * build does not show the spinner again.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);

        refreshSpinning = false;
    }
}
