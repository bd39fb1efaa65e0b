/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and lets the user
 * play, share, download or set tracks as ringtones. Playback is delegated to AudioService and
 * downloads to AudioCacheService. Both are bound in onStart and released in onStop, and their
 * state comes back through local broadcasts handled by the receiver inner classes. The playlist is
 * built directly from resource arrays when it is static. When it is expandable,
 * Radio188215_PlaylistManager loads, expands and saves it, and the result arrives as
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. The playlist field, audioService and the
 * auto-play flags are shared by all these paths, and playerConnection and updateList decide
 * whether a requested auto-play actually starts.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the control buttons, and as PlaylistAdapter's row-click and
 * context-menu listener. The adapter therefore calls back into onItemClick and
 * onCreateItemContextMenu with row positions that index the same playlist field used everywhere
 * else.
 */
public class Radio188215 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
  /**
   * Bundle key for pendingItem. Finding it on restore means a track info fetch was under way,
   * which onCreate treats like a showing dialog when it picks the playlist max age.
   */
  static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  /**
   * The trackInfo* strings are what the track info dialog displays. showTrackInfo fills them and
   * onPrepareDialog copies them into views. They round-trip through the saved bundle so a
   * recreated dialog can be refilled without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState only
   * while the dialog is showing, reset to 0 by showTrackInfo, and reapplied in onPrepareDialog
   * with a posted scrollTo.
   */
  int trackInfoScrollY;
  /**
   * Item whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG) because
   * onPrepareDialog reads it to choose and start a fetch. It is cleared by showTrackInfo, by
   * cancelling the progress dialog, and in onDestroy.
   */
  AudioItem pendingItem;
  /**
   * Running info fetch, kept so it can be cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * Compared with a live stream's URI in isNewBadHtml. A match makes onPrepareDialog skip
   * StreamInfoTask and show empty stream info at once. The value is carried across recreation in
   * the bundle.
   */
  volatile String lastBadHtml;
  private static final String LAST_BAD_7_HTML = "LastBad7Html";
  static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  /**
   * True from the moment showTrackInfo opens the dialog until OK or cancel. onPrepareDialog fills
   * the dialog views only while it is set, and onCreate uses it to force a fresh playlist load
   * with max age 0.
   */
  boolean trackInfoShowing;
  static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  static final String TRACK_INFO_YEAR = "TrackInfoYear";
  static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String STATUS_TEXT = "StatusText";
  /**
   * These three values serve as the context-menu group ids 1 to 3, the pendingType values and the
   * permission request codes. onRequestPermissionsResult can therefore map a request code straight
   * back to a RingtoneManager type.
   */
  private static final int ALARM_SOUND = 3;
  private static final int NOTIFICATION_SOUND = 2;
  private static final int RINGTONE = 1;
  /**
   * Keys in the activity's own getPreferences file, written by saveListPosition. Only
   * LIST_POSITION_KEY is read back, by restoreListPosition.
   */
  private static final String CURRENT_TRACK_KEY = "currentTrack";
  private static final String PLAYER_STATE_KEY = "playerState";

  private static final String LIST_POSITION_KEY = "listIndex";
  /**
   * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int PROGRESS_DIALOG = 3;
  /**
   * Request code for the system write-settings screen. onActivityResult uses it to retry the
   * parked ringtone request.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is recreated
   * for a configuration change, and cleared at the next onPause.
   */
  private boolean configChanging;
  /**
   * Shared preferences file opened by getPrefs. It holds the PLAYLIST_MODE and REPEAT_MODE enum
   * names written by setPlaylistMode and setRepeatMode.
   */
  private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.AudioActivity";
  /**
   * True when the resource arrays mark the playlist as expandable. Such a list goes through
   * Radio188215_PlaylistManager for load, expand and save, while a static list is built in
   * onCreate from the same arrays.
   */
  private boolean playlistExpandable;
  /**
   * Last text given to setTitleText. It is saved across recreation, and the Stopped and
   * NOW_PLAYING_TEXT_CHANGED handlers compare it with R.string.no_track to decide whether to blank
   * the title.
   */
  private String statusText;
  private View trackInfoView;
  private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Radio";
  private AudioService audioService;
  public static final String EVENT_NAME = "_event";
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Stays null until onCreateOptionsMenu runs with refreshNeeded set. showRefreshAction and
   * hideRefreshAction only touch the action view when it exists.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner was requested before the menu existed, so onCreateOptionsMenu
   * can show it once refreshMenuItem is found. It is also saved across recreation.
   */
  private boolean progressPending;
  /**
   * Decides whether the Refresh menu item is kept. It is set for expandable playlists and removed
   * from the menu otherwise.
   */
  private boolean refreshNeeded;
  private LocalBroadcastManager broadcastManager;
  /**
   * The list this screen shows. It can be replaced by the service's own copy in
   * onServiceConnected, or by the manager's loaded copy in PlaylistManagerReceiver, so other code
   * must not hold an old reference to it.
   */
  private Playlist playlist;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private TrackInfoLoader pendingCacheInfo;
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private CacheSyncTask cacheTask;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;

  /**
   * Reused by showToast, so successive messages update one Toast instead of creating a new one
   * each time.
   */
  private Toast toast = null;

  /**
   * Tint color for most UI elements.
   */
  private int toolbarColor = -536870913;

  /**
   * Accent color used for accent elements on controls area.
   */
  private int accentColor = -536870913;

  /**
   * True when playback Service is bound to the Activity.
   */
  private boolean serviceBound = false;
  /**
   * True when we're waiting for playback Service to bind.
   */
  private boolean serviceBinding = false;
  /**
   * -1 until onCreate resolves it through AppInfo. It is used for the fallback share text built
   * from the app name.
   */
  int appNameId = -1;

  private int swatchColor;

  /**
   * Gate the ringtone, notification, alarm and share entries in the item context menu, and are
   * checked again in onContextItemSelected before acting.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * Ringtone request parked while waiting for a permission dialog or the write-settings screen,
   * with -1 meaning none. Every outcome path resets both to -1.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  /**
   * Visibility the next blink tick applies to the time view. It flips on each tick, so the view
   * alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted from fetch callbacks run on
   * the UI thread where dialogs can be removed and shown.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" extra on a fresh start, or -1. It is consumed once by
   * updateList or onServiceConnected, whichever runs with both a playlist and a bound service.
   */
  private int autoPlayIndex = -1;
  /**
   * Requests playing track 0 when no explicit index was given. It is true only for a fresh start
   * that did not come from a notification.
   */
  private boolean autoPlayPending;
  private static boolean initialized = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Local broadcasts from the services are registered and unregistered on this manager in
    // onStart and onStop.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio188215_activity_title);

    // The radio_controls layout is inflated into the music_controls stub. The play, pause and stop
    // buttons looked up below live in that inflated layout, so this must come first.
    final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated root keeps the id declared in radio_controls instead of taking one
      // from the stub.
      stub.setInflatedId(View.NO_ID);

      View stubView = stub.inflate();
      if (stubView == null)
        stub.setVisibility(View.GONE);
    }

    // Each button is looked up only if not already cached. updateControls relies on the same lazy
    // lookup.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    if (stopButton == null)
      stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    // The recycler is required by later calls, such as recyclerView.getAdapter() in onClick and
    // the receivers, which do not null-check it.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1)
      appNameId = AppInfo.getAppNameId(this);

    // True when the restored state shows the info dialog was open or a fetch was pending. Its only
    // use is to pick maxAge 0 for the playlist load below.
    boolean gettingTrackInfo;

    if (savedInstanceState != null)
    {
      // Restore other status
      gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      // The restored flag tells onPrepareDialog that the dialog views may be filled.
      trackInfoShowing = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

      // A pending item alone also counts as fetching, so gettingTrackInfo becomes true even if the
      // dialog itself was not showing.
      pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (pendingItem != null)
        gettingTrackInfo = true;

      // Restore dynamic info
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

      // Restoring the title text also restores statusText through setTitleText.
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null)
        setTitleText(statusText);

      // Progress and refresh flags are restored before onCreateOptionsMenu runs, so the menu is
      // rebuilt with the same Refresh item and spinner as before recreation.
      progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    else
      gettingTrackInfo = false;

    Intent callingIntent = getIntent();

    boolean isNotification = false;
    if (callingIntent != null)
    {
      // The extra is honoured only on a fresh create. After recreation the index is -1, so a
      // rotation does not restart playback.
      autoPlayIndex = savedInstanceState == null ? callingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      isNotification = callingIntent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play unless started from a notification or restored from a saved state
    autoPlayPending = savedInstanceState == null && !isNotification;

    // Need to initialize playlist?
    if (!Radio188215_PlaylistManager.isLoadingOrExpanding(this))
    {
      // This branch runs only when the manager is neither loading nor expanding. Expandable lists
      // are then requested from the manager, and static lists are built right here.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio188215_track_types, R.array.Radio188215_track_files);
      if (playlistExpandable)
      {
        // Keeps the Refresh item in the menu for expandable lists.
        refreshNeeded = true;

        // A max age of 0 forces a reload instead of accepting a cached copy. That is used while
        // the track info dialog is showing or being fetched; otherwise a saved playlist up to
        // one day old is accepted.
        long maxAge = 0;
        if (!trackInfoShowing &&
                !gettingTrackInfo)
          maxAge = DateUtils.DAY_IN_MILLIS;
        // Example: opening the screen normally accepts a saved list up to DateUtils.DAY_IN_MILLIS
        // (86,400,000 ms) old, while rotating with the info dialog open reloads with 0. The result
        // arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        loadPlaylist(maxAge);
      }
      else
      {
        // Static playlist, no need for playlist manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This name must match the one used in refreshPlaylist, because isSameAs comparisons
        // with the service's playlist decide whether both refer to one list.
        expander.name = "Radio188215/radio_playlist_82";

        // Builds the list from four parallel resource arrays: files, titles, descriptions and
        // types. Entries at the same index describe one track.
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio188215_track_files, R.array.Radio188215_track_titles, R.array.Radio188215_track_descriptions, R.array.Radio188215_track_types);
        // The same source, modes and owner class name are set by refreshPlaylist, so both paths
        // produce lists built the same way.
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;

        loaded.shuffleMode = getPlaylistMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.ownerClassName = getClass().getName();
        // Repeat always starts OFF, while shuffle follows getPlaylistMode. Before a list exists,
        // getPlaylistMode falls back to the service's mode or SEQUENTIAL.
        playlist = loaded.build();

        // Create the list view
        updateList();
      }
    }
    else
    {
      // Service is already working on list load/expand
      if (savedInstanceState == null)
      {
        // The manager already owns the list, so only the expandable flags are set here. A restored
        // bundle already carries them, so they are computed on a fresh start only.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio188215_track_types, R.array.Radio188215_track_files);
        refreshNeeded = playlistExpandable;
      }

      // refreshMenuItem is still null during onCreate, so this only sets progressPending, and
      // onCreateOptionsMenu shows the spinner later.
      if (Radio188215_PlaylistManager.isExpanding(this))
      {
        showRefreshAction();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Get screen rotation
    final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // -1 makes applyTheme take the tint from the toolbar theme. onToolbarSwatchReady calls it
    // again later with a concrete color.
    applyTheme(-1);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Saved only when a fetch is pending, so on restore the key's presence alone marks
    // fetch-in-progress.
    if (pendingItem != null)
      outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
    outState.putString(LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);
    // The scroll offset is read from the live view only while the dialog shows. Otherwise the key
    // is not written, and onCreate's getInt default gives 0.
    if (trackInfoShowing && trackInfoView != null)
    {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null)
      {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    // These flags let onCreate and onCreateOptionsMenu rebuild the Refresh action without asking
    // the manager again.
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
    outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Called only when the activity is being recreated for a configuration change, which is why it
   * is used to mark one.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Keep track of configuration changes in the same activity
    configChanging = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    // Cleared before super.onPause, so the flag describes only the current pause-to-retain window.
    configChanging = false;

    super.onPause();

    // Save list scroll position
    saveListPosition();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Returning from the background re-syncs an expandable list. EXPANDED status starts a fresh
    // expand, and SAVED reloads while accepting a copy up to one day old. Any other status leaves
    // the current list as is.
    if (playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus status = Radio188215_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        refreshPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Re-read on each start, so a preference change made on another screen takes effect when the
    // user returns.
    streamMode = PodcastPreferences.getPlayerType(this);

    // serviceBinding blocks a second bindService while one is pending. It is cleared only in
    // onStop, and serviceBound becomes true in onServiceConnected.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      // Player type 3 is the same value every playerType assignment in this class uses, so service
      // and activity agree on the player kind.
      Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheBound becomes true only in cacheConnection.onServiceConnected, and onStop unbinds only
    // when it is set.
    if (!cacheBound)
      bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is created and registered once per start. onStop nulls it after unregistering,
    // so the next onStart registers a fresh one.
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
        broadcastManager.registerReceiver(audioReceiver, filter);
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // onStop does not clear audioService, so after a restart this can refresh the UI from the
    // previously bound service before the new connection arrives. On a first start audioService is
    // null and nothing happens.
    syncPlaybackUi();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // An expandable list is saved on stop unless the manager is already saving or expanding, which
    // would race with this save.
    if (playlistExpandable && !Radio188215_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // The cache sync task is cancelled so it does not run against a stopped activity.
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Both binding flags are reset so the next onStart binds again.
    if (serviceBound)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Receivers are unregistered on stop, so broadcasts sent while the screen is hidden are not
    // seen. onStart relies on syncPlaybackUi and onServiceConnected to catch up.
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

    // progressRunner may be queued on either the time view or the seek bar, depending on which
    // exists, so callbacks are removed from both.
    if (timeView != null)
      timeView.removeCallbacks(progressRunner);
    if (seekBar != null)
      seekBar.removeCallbacks(progressRunner);

    // Clearing titleView makes syncPlaybackUi reset the title from the service on the next sync,
    // and makes setTitleText look the view up again.
    titleView = null;
    seekBar = null;

    // Removes the spinner from the Refresh item. progressPending is also cleared, so a later menu
    // rebuild does not bring it back.
    hideRefreshAction();
  }

  @Override
  public void onDestroy()
  {
    // Cancels any info fetch so its callback cannot post a dialog after destruction.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    // Stops the blinking time display so no more ticks run after the activity is gone.
    blinkRunner.stop();
    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean retval = true;

    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // With showShareAction the share item is pinned to the action bar with a share icon. Otherwise
    // it is removed from the menu.
    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    // The Refresh item exists only for expandable lists. Keeping a reference lets
    // showRefreshAction swap in the progress view later.
    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Applies a spinner requested before the menu existed, for example from onCreate while the
      // manager was expanding.
      if (progressPending)
        showRefreshAction();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class may add its own items, and it receives the running return value.
    retval = super.onCreateOptionsMenu(menuInflater, menu, retval);

    return retval;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean retval = true;

    // Cases that leave retval true are fully handled here. Those that set it false are also passed
    // on to super.onOptionsItemSelected at the end.
    switch (item.getItemId())
    {
      case R.id.refresh:
      {
        // The position is saved first because the expand replaces the list, and updateList
        // restores the position afterwards.
        saveListPosition();

        refreshPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Refresh", "Radio188215");

        break;
      }
      // The shuffle items update the mode here but return false, so the base class also handles
      // the same item.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        retval = false;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        retval = false;
        break;

      // Repeat items are handled here only when a playlist exists. Without one they fall through
      // to the base class.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          break;
        }
        retval = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          break;
        }
        retval = false;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          break;
        }
        retval = false;
        break;

      // Always answers with the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      // The share text is chosen in order. First comes the service's now-playing text, plus the
      // URI of a remote item. Next comes a description of this playlist's current item. Last comes
      // "listening to" plus the app name.
      case R.id.share:
      {
        Intent shareIntent;
        String actionableText;

        actionableText = "";
        if (audioService != null && audioService.isActive())
        {
          String nowPlayingText;
          AudioItem nowPlayingTrack;

          nowPlayingText = audioService.getNowPlayingText();
          // The no_track placeholder is not worth sharing, so it is treated like empty text.
          if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                  !nowPlayingText.equals(getString(R.string.no_track)))
          {
            actionableText = getString(R.string.listening_to, nowPlayingText);
          }
          // The service's current item is appended only when it is remote, so a local asset path
          // is never shared.
          nowPlayingTrack = audioService.getCurrentItem();

          if (nowPlayingTrack != null && nowPlayingTrack.isRemote())
          {
            if (actionableText.length() > 0)
              actionableText = actionableText + " ";
            actionableText = actionableText + nowPlayingTrack.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem currentItem = playlist.getCurrentItem();
          actionableText = describeItem(currentItem);
        }
        // Used when neither the service nor the playlist produced any text.
        if (actionableText.length() == 0)
        {
          actionableText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
        }

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, actionableText);
        startActivity(shareIntent);
      }
      break;

      // Stop is sent as a service intent built from the service's own action string and class.
      case R.id.stop:
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;


      default:
        retval = false;
        break;
    }

    // Unhandled or deliberately shared items go to the base class.
    if (!retval)
      retval = super.onOptionsItemSelected(item);

    return retval;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Perform the appropriate action for pressing a button.
   *
   * @param view The view that was pressed.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      switch (view.getId())
      {
        // Pause is forwarded to the service only when it is bound. Nothing happens otherwise.
        case R.id.pause:
        {
          if (audioService != null)
          {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;

        // Play first hands this playlist to the service, so the track index in the intent refers
        // to this list.
        case R.id.play:
        {
          if (audioService != null)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // Play flags indicating track and player type
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Example: with the cursor moved to index 4 by next, playback starts at track 4.
            // Without a playlist the index is 0.
            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Play", "Radio188215");
          }
        }
        break;


        case R.id.stop:
        {
          if (audioService != null)
          {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);

          }
        }
        break;

        // When the service is playing this list, prev moves the real playback. Otherwise only the
        // local cursor moves and the rows are redrawn to show it.
        case R.id.prev:
        {
          if (isPlayingThisPlaylist())
          {
            Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(prevIntent);
            return;
          }
          if (playlist != null)
          {
            // prev and next change only the playlist cursor. Nothing plays until play is pressed.
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

        // Same rule as prev, using AdvanceMode.MANUAL for the local cursor.
        case R.id.next:
        {
          if (isPlayingThisPlaylist())
          {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
            return;
          }
          if (playlist != null)
          {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

        // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL. The message describes
        // the new mode.
        case R.id.indicator_shuffle: {
          Playlist.ShuffleMode mode = getPlaylistMode();
          String message = "";
          if (mode == Playlist.ShuffleMode.SEQUENTIAL)
          {
            mode = Playlist.ShuffleMode.SHUFFLE;
            message = getString(R.string.audio_shuffle_is_on);
          }
          else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            message = getString(R.string.audio_shuffle_is_off);
          }

          setPlaylistMode(mode, message);
          break;
        }

        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a playlist
        // the cycle starts from OFF, so the first press selects ONE_TRACK.
        case R.id.indicator_repeat: {
          Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          String message = "";
          switch (mode) {
            case OFF:
              message = getString(R.string.repeating_current_song);
              mode = Playlist.RepeatMode.ONE_TRACK;
              break;
            case ONE_TRACK:
              message = getString(R.string.repeating_all_songs);
              mode = Playlist.RepeatMode.ALL_TRACKS;
              break;
            case ALL_TRACKS:
              message = getString(R.string.repeat_is_off);
              mode = Playlist.RepeatMode.OFF;
              break;
          }

          setRepeatMode(mode, message);
          break;
        }
      }
    }
  }

  /**
   * Called by PlaylistAdapter when a row is tapped.
   */
  @Override public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0)
      return;

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Play", "Radio188215");
  }

  /**
   * Each menu entry uses its group id to encode the action and its item id to carry the row
   * position. onContextItemSelected decodes both.
   */
  @Override public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {

      AudioItem track = playlist.getItem(position);
      String title = getString(R.string.audio_context_menu_title);
      if (track != null)
      {
        title = track.title;

        // Track info
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }

      // Track name at top
      menu.setHeaderTitle(title);

      // Set Ringtone
      if (ringtoneAllowed)
      {
        // Ringtone is offered only on devices with telephony. hasTelephony treats a missing
        // TelephonyManager as having it.
        if (hasTelephony())
          menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      // Set Notification Sound
      if (notificationAllowed)
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

      // Set Alarm Sound
      if (alarmAllowed)
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

      // Share
      if (shareAllowed)
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);

      // Download, or delete the download
      if (track != null && track.isDownloadable() && !track.type.isLiveStream())
      {
        // A cached track offers delete (group 19), and any other downloadable non-stream track
        // offers download (group 12).
        if (cacheService != null && cacheService.isCached(track.uri))
          menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
        else
          menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
      }
    }
  }

  @Override public boolean onContextItemSelected(MenuItem item) {
    boolean retval = true;
    // The item id is the row position stored by onCreateItemContextMenu.
    int itemIndex = item.getItemId();
    if (itemIndex != -1)
    {
      switch (item.getGroupId())
      {
        // Sound actions first need WRITE_SETTINGS. Without it, requestWriteSettingsPermission
        // parks the request and opens system settings. With it, setRingtoneWithPermission goes on
        // to the storage-permission step.
        case 2: // Notification Sound
          if (notificationAllowed)
          {
            if (canWriteSettings())
            {
              setRingtoneWithPermission(NOTIFICATION_SOUND, itemIndex);
            }
            else
            {
              requestWriteSettingsPermission(NOTIFICATION_SOUND, itemIndex);
            }
          }
          break;

        case 1: // Ringtone
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              setRingtoneWithPermission(RINGTONE, itemIndex);
            }
            else
            {
              requestWriteSettingsPermission(RINGTONE, itemIndex);
            }
          }
          break;

        case 3: // Alarm Sound
          if (alarmAllowed)
          {
            if (canWriteSettings())
            {
              setRingtoneWithPermission(ALARM_SOUND, itemIndex);
            }
            else
            {
              requestWriteSettingsPermission(ALARM_SOUND, itemIndex);
            }
          }
          break;

        // Sharing describes the selected row, not the playing track. A null item or a missing
        // playlist shows an error toast, and nothing is started.
        case 4: // Share
          if (shareAllowed)
          {
            String message;
            Intent shareIntent;

            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemIndex);
              if (audioItem != null)
              {
                message = describeItem(audioItem);
                if (message.length() == 0)
                {
                  message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                shareIntent = null;
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
            if (shareIntent != null)
              startActivity(shareIntent);
          }
          break;

        // Only pendingItem is set here. showDialog(PROGRESS_DIALOG) leads to onPrepareDialog,
        // which starts the fetch for it.
        case 6: // Show track info
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null)
            {
              pendingItem = audioItem;
              showDialog(PROGRESS_DIALOG);
            }
          }
        }
        break;

        case 13: // Remove from cache
        {
          if (playlist != null)
          {
            if (cacheService != null)
            {
              AudioItem audioItem = playlist.getItem(itemIndex);
              if (audioItem != null)
              {
                cacheService.cancelDownload(audioItem.uri);
              }
            }
          }
        }
        break;

        // Download and play: the play request is wrapped in a PendingIntent that the cache service
        // fires once the download completes. The intent carries the track index, player type,
        // playlist id, title and a load intent for the list.
        case 11: // Download and play
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
              // Each PendingIntent gets its own request code from RequestCodes.next, so the play
              // and load intents are not merged with other pending intents of the same shape.
              int playRequest = RequestCodes.next();
              final Playlist currentPlaylist = playlist;
              final String title = audioItem.title;

              Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemIndex);
              playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null)
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
              // The manager prefix and load intent let the service reload this list by itself if
              // it has none when the download finishes.
              playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio188215_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty())
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
              // Intent that asks the PlaylistManager to load the playlist
              Intent playlistLoadIntent = Radio188215_PlaylistManager.createLoadIntent(this, "Radio188215_playlist.json");
              // The load intent asks the PlaylistManager to read the same saved file that
              // loadPlaylist uses.
              playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

              final PendingIntent playPendingIntent = PendingIntent.getService(this, playRequest, playIntent, 0);
              if (playPendingIntent != null)
              {
                // When the cache service is bound it is called directly. Otherwise a DOWNLOAD
                // intent starts the service with the same URI and autoplay data.
                if (cacheService != null)
                {
                  cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                }
                else
                {
                  Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Play", "Radio188215");
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;

        case 12: // Download
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemIndex);
            // Plain download is allowed only for downloadable tracks that are not live streams,
            // and it requests no autoplay.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.download(audioItem.uri);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;

        case 14: // Play when selected for Radio
        case 15: // Play when selected for Podcast
        {
          playTrack(itemIndex);

          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Play", "Radio188215");
        }
        break;

        // Pause and stop act only when the service plays this list and the selected row is the
        // current track. Choosing them for another row does nothing.
        case 16: // Pause
        {
          if (audioService != null)
          {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              // Ask the AudioService to pause
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
        }
        break;

        case 17: // Stop
        {
          if (audioService != null)
          {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              // Ask the AudioService to stop
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
        }
        break;

        // Clearing resets the saved progress to 0 for the row's URI. If the row is the track
        // playing from this list, playback is stopped first.
        case 18: // Clear from cache
        {
          boolean clearedCache = false;
          if (playlist != null)
          {
            if (audioService != null)
            {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
              {
                // Stop current playback
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                audioService.stopPlayback();

                if (cacheService != null)
                {
                  // Example: a track paused at 95 seconds is stopped, and its stored progress
                  // becomes 0, so the next play starts from the beginning.
                  cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                }
                clearedCache = true;
              }
              else if (cacheService != null)
              {
                cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                clearedCache = true;
              }
            }
            // The progress change is not reported back synchronously, so the rows are redrawn here
            // to drop the old progress.
            if (clearedCache)
            {
              // Not synchronous, so update the list here
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
        }
        break;

        case 19: // Delete download
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteFromCache(audioItem.uri);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
        }
        break;

        default:
          retval = super.onContextItemSelected(item);
          break;
      }
    }
    else
      retval = super.onContextItemSelected(item);

    return retval;
  }

  /**
   * Create a Dialog of the given type.
   *
   * @param id Dialog type
   * @return A new Dialog
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      // The view is inflated when the dialog is first created and kept in trackInfoView.
      // onSaveInstanceState reads its scroll offset from there.
      case DIALOG_TRACK_INFO:
      {
        // Content is filled in at runtime (onPrepareDialog)
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int id)
                              {
                                // Clearing the flag on OK or cancel stops onPrepareDialog and
                                // onSaveInstanceState from treating the dialog as open.
                                trackInfoShowing = false;
                              }
                            }
                ).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialogInterface)
                              {
                                trackInfoShowing = false;
                              }
                            }
                ).
                create();
        break;
      }
      case PROGRESS_DIALOG:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the running fetch and removes the dialog, so the next showDialog
        // creates a fresh one and prepares it for the new pendingItem.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              // removeDialog discards the cached instance. Without it, the old dialog would be
              // reused for the next request.
              removeDialog(PROGRESS_DIALOG);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Prepare a Dialog before it is shown.
   *
   * @param id     Dialog type
   * @param dialog Object to prepare
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch(id)
    {
      case PROGRESS_DIALOG:
      {
        // Chooses a fetch by item kind. A live stream with a new URI uses StreamInfoTask, a live
        // stream matching lastBadHtml gets empty info, an asset uses AssetInfoTask on its file
        // descriptor, and anything else uses RemoteInfoTask. Every path ends in showTrackInfo.
        final AudioItem audioItem = pendingItem;
        if (audioItem != null)
        {
          // Live streams never reach the asset or remote branches, because both inner paths break
          // out of the switch.
          if (audioItem.type.isLiveStream())
          {
            // A null URI also counts as not new, so such a stream gets empty info without a fetch.
            if (isNewBadHtml(audioItem.uri))
            {
              pendingItem = audioItem;
              TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener()
              {
                @Override
                public void onResult(TrackInfo2 info)
                {
                  showTrackInfo(audioItem, info);
                }
              };
              StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
              pendingTask = streamTask;
              streamTask.execute(new String[]{audioItem.uri});
              break;
            }
            // Shows the dialog with only title and description, because showTrackInfo treats
            // TrackInfo2.empty() as having no stream metadata.
            showTrackInfo(audioItem, TrackInfo2.empty());
            break;
          }

          pendingItem = audioItem;
          TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
          {
            @Override
            public void onResult(TrackInfo2 info)
            {
              showTrackInfo(audioItem, info);
            }
          };
          // Assets are read through an AssetFileDescriptor opened here on the UI thread, and the
          // task works from that descriptor.
          if (audioItem.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            pendingTask = assetTask;
            try
            {
              String uri = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Example: folder "radio" and URI "a.mp3" give "radio/a.mp3". A null or empty folder
              // uses the URI alone.
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            }
            catch (IOException e)
            {
              e.printStackTrace();
              // If the asset cannot be opened, the fetch state is cleared and empty info is shown
              // on a later pass of the handler, after this preparation has finished.
              pendingTask = null;
              pendingItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    showTrackInfo(audioItem, TrackInfo2.empty());
                  }
                });
              }
            }
            break;
          }
          // Any item that is neither a live stream nor an asset is fetched from its URI.
          RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
          pendingTask = remoteTask;
          remoteTask.execute(new String[]{audioItem.uri});
        }
        else if (handler != null)
        {
          // Nothing to fetch, for example a dialog restored with no pending item. Removal is
          // posted because the dialog is still being prepared for display.
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(PROGRESS_DIALOG);
            }
          });
        }
        break;
      }

      case DIALOG_TRACK_INFO:
      {
        // Fields are filled only while trackInfoShowing is set.
        if (trackInfoShowing && trackInfoView != null)
        {
          TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null)
          {
            String title = trackInfoTitle;
            // An empty or missing title shows the track_has_no_title text instead.
            if (title == null || title.length() == 0)
              title = getString(R.string.track_has_no_title);
            titleTextView.setText(title);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          // Each optional field follows one rule: its heading, separator line and text are VISIBLE
          // only when the value is non-empty, and all three are GONE otherwise. The same rule
          // repeats for album, year, stream metadata and description.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null)
            {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistTextView != null)
            {
              artistTextView.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumTextView != null)
            {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumTextView != null)
            {
              albumTextView.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearTextView != null)
            {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearTextView != null)
            {
              yearTextView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastTextView != null)
            {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastTextView != null)
            {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionTextView != null)
            {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              // Scroll to the saved position
              final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null)
              {
                // The scroll is posted so it runs after layout has measured the newly set
                // description. Scrolling before layout would be clamped to the old content height.
                scroll.post(new Runnable() {
                  @Override
                  public void run()
                  {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionTextView != null)
            {
              descriptionTextView.setVisibility(View.GONE);
            }
          }

        }
        break;
      }
    }

  }


  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio188215_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return ACTIVITY_TYPE_FOR_ANALYTICS;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }


  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int themeColor)
  {
    // -1 means no swatch was found, so the controls keep their current background.
    if (swatchColor != -1)
    {
      this.swatchColor = swatchColor;

      // Set the controls color if swatch was found
      LinearLayout controlsHolder = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsHolder != null)
      {
        controlsHolder.setBackgroundColor(this.swatchColor);
      }
    }

    applyTheme(themeColor);
  }

  /**
   * Apply colors to the playback controls.
   *
   * @param themeColor App theme color, or -1 to take it from the toolbar theme
   */
  private void applyTheme(int themeColor)
  {
    ImageView imageView;

    // Set the theme color
    if (themeColor == -1)
    {
      // With -1 the color comes from the toolbar_theme attribute's primary color. If that theme
      // does not resolve, toolbarColor keeps its previous value.
      int activityTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (activityTheme != 0)
      {
        this.toolbarColor = themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, activityTheme));
      }
    }
    else
    {
      this.toolbarColor = themeColor;
    }
    // The accent defaults to the toolbar color and is replaced by the theme's secondary color when
    // the theme resolves.
    this.accentColor = toolbarColor;

    int activityTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (activityTheme != 0)
    {
      this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, activityTheme), toolbarColor);
    }
    // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
    // replaces its color. The title and time texts take the same toolbar color.
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(toolbarColor);

    titleView = (TextView)findViewById(R.id.time_current);
    if (titleView != null)
      titleView.setTextColor(toolbarColor);
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null)
    {
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Builds a share line: the title, then a parenthesized list of the non-empty artist, album and
   * year values, then the URI for remote items. The whole result goes into the listening_to
   * format.
   */
  private String describeItem(AudioItem item)
  {
    boolean hasProduct;
    boolean hasMachine, hasCollection;
    String retval = "";

    if (item != null)
    {
      // Example: title "Morning Show", empty artist, album "Live", year "1999" and a remote item
      // give "Morning Show (Live, 1999)" followed by a space and the URI.
      retval = item.title;
      if (retval != null && retval.length() > 0)
      {
        String productTitle = item.artist;
        String machineTitle = item.album;
        String collectionTitle = item.year;

        hasProduct = productTitle != null && productTitle.length() > 0;
        hasMachine = machineTitle != null && machineTitle.length() > 0;
        hasCollection = collectionTitle != null && collectionTitle.length() > 0;
        // The parentheses are added only when at least one of the three values is non-empty, and
        // commas go only between the values that are present.
        if (hasProduct || hasMachine || hasCollection)
        {
          retval = retval + " (";
          if (hasProduct)
          {
            retval = retval + productTitle;
            if (hasMachine)
              retval = retval + ", " + machineTitle;
            if (hasCollection)
              retval = retval + ", " + collectionTitle;
          }
          else if (hasMachine)
          {
            retval = retval + machineTitle;
            if (hasCollection)
              retval = retval + ", " + collectionTitle;
          }
          else if (hasCollection)
          {
            retval = retval + collectionTitle;
          }
          retval = retval + ")";
        }

        // The URI is appended only for remote items, so local asset paths stay out of shared text.
        if (item.isRemote())
          retval = ((retval.length() > 0)? retval + " ": retval) + item.uri;
      }
      else
      {
        // URI is the fallback for an empty title
        retval = item.uri;
        if (retval != null && retval.length() > 0)
          retval = item.uri;
        else
          retval = "";
      }
    }

    // Even an empty description is wrapped here, so the result always contains the listening_to
    // wording.
    retval = getString(R.string.listening_to, retval);

    return retval;
  }

  private void setRingtoneWithPermission(int type, int index)
  {
    // The request is parked so the permission callbacks, and the rationale dialog's positive
    // button, can finish it later.
    pendingType = type;
    pendingIndex = index;

    // Writing the ringtone file needs external storage write permission. Without it, the request
    // goes to a rationale dialog or directly to the system prompt.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // The system advises a rationale, so the user is asked first. OK sends the real request,
      // while cancel or back clears the parked request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Explain why the permission is needed, then request it if the user agrees
        final String message = getString(R.string.file_save_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int choice)
                  {
                    switch (choice)
                    {
                      case DialogInterface.BUTTON_POSITIVE:
                        // pendingType doubles as the request code, so onRequestPermissionsResult
                        // knows which sound type to set.
                        ActivityCompat.requestPermissions(Radio188215.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog)
                          {
                            pendingType = -1;
                            pendingIndex = -1;
                          }
                        }
        );
      }
      else
      {
        // The request code is the ringtone type; the result arrives in onRequestPermissionsResult
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else
    {
      // With permission already granted, the local type maps straight to its RingtoneManager type
      // and the parked request is cleared.
      switch (type)
      {
        case RINGTONE:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_SOUND:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_SOUND:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int permissionGroupId,
                                         String permissions[], int[] grantResults)
  {
    // Request codes other than RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND go
    // to the base class.
    switch (permissionGroupId)
    {
      // Each sound type is applied only when the first result is granted. An empty result array,
      // which comes from an interrupted request, is treated as a denial.
      case RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(permissionGroupId, permissions, grantResults);
        break;
    }
    // The parked request is cleared after every result, whether granted or denied, including codes
    // handled by the base class.
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Set the desired ringtone with the selected track id.
   *
   * @param trackIndex  Index of track to set ringtone to.
   * @param ringtoneType Type of ringtone, RingtoneManager.TYPE_RINGTONE to set as phone ring, RingtoneManager.TYPE_NOTIFICATION to set as notification sound, or RingtoneManager.TYPE_ALARM to set as alarm sound.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    // Checks run in order: external storage mounted, playlist present, valid index, not a live
    // stream, and telephony for the phone ringtone. Each failure shows its own toast.
    if (isStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem audioItem = null;

        if (playlist.isValidIndex(trackIndex))
          audioItem = playlist.getItem(trackIndex);

        if (audioItem != null)
        {
          if (!audioItem.type.isLiveStream())
          {
            // Notification and alarm sounds work without telephony. Only TYPE_RINGTONE needs a
            // phone.
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
            {
              // The item, folder and type are passed to SetRingtoneService, which does the work
              // and reports back with RINGTONE_SET or ERROR broadcasts.
              Intent createRingtoneIntent = new Intent(this, SetRingtoneService.class);
              createRingtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
              createRingtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              createRingtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

              startService(createRingtoneIntent);
            }
            else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Get the name of the given ringtone type.
   *
   * @param ringtoneType Ringtone type to get name for.
   * @return The name of the specified ringtone type.
   */
  private String ringtoneTypeName(int ringtoneType)
  {
    String retval;

    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        retval = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        retval = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        retval = getString(R.string.alarm_sound);
        break;
      default:
        // Only the three RingtoneManager types are valid. Any other value throws
        // IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return retval;
  }

  private boolean canWriteSettings()
  {
    boolean retval;

    // Before Android M, WRITE_SETTINGS is granted at install time, so the check is skipped and
    // true is returned.
    retval = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this): true;

    return retval;
  }

  private boolean hasTelephony()
  {
    boolean retval;
    TelephonyManager telephonyManager;

    telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // Only PHONE_TYPE_NONE counts as no telephony. A null manager is treated as having it.
    retval = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    return retval;
  }

  private static boolean isStorageMounted()
  {
    boolean retval;

    retval = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    return retval;
  }

  private void requestWriteSettingsPermission(int type, int index)
  {
    pendingType = type;
    pendingIndex = index;

    // Explain why the permission is needed, then open the system settings if the user agrees
    final String message = getString(R.string.write_settings_permission_request);

    showConfirmDialog(message, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int choice)
              {
                switch (choice)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The system settings screen opens on this app's page. Its return is handled
                    // in onActivityResult under WRITE_SETTINGS_REQUEST.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    // The result arrives in onActivityResult
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog)
                      {
                        pendingType = -1;
                        pendingIndex = -1;
                      }
                    }
    );
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case WRITE_SETTINGS_REQUEST:
      {
        // After returning from settings, a granted permission retries the parked request through
        // setRingtoneWithPermission, which may still ask for storage permission. A refusal clears
        // the request.
        if (canWriteSettings())
        {
          if (pendingType != -1 && pendingIndex != -1)
            setRingtoneWithPermission(pendingType, pendingIndex);
        }
        else
        {
          pendingType = -1;
          pendingIndex = -1;
        }
        break;
      }
    }

    // The base class sees every result, including WRITE_SETTINGS_REQUEST.
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void showToast(String message)
  {
    // Null or empty messages are ignored, so callers can pass null when no toast is wanted.
    if (message != null && message.length() > 0)
    {
      // The one Toast is created with empty text on first use and then has its text replaced each
      // time.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Set the playlist's shuffle mode, updating the saved preference.
   *
   * @param shuffleMode The shuffle mode to set.
   * @param message     Message to show to the user, or null.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // The mode is set on this list, and on the service's playlist object when it is a different
    // object, so both follow the change at once.
    if (playlist != null)
      playlist.shuffleMode = shuffleMode;
    Playlist currentAudioServicePlaylist;
    if (audioService != null)
      currentAudioServicePlaylist = audioService.getPlaylist();
    else
      currentAudioServicePlaylist = null;

    if (currentAudioServicePlaylist != null)
      currentAudioServicePlaylist.shuffleMode = shuffleMode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the mode is stored before the method returns.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Set the playlist's repeat mode, updating the saved preference.
   *
   * @param repeatMode The repeat mode to set.
   * @param message    Message to show to the user, or null.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      // Repeat goes through the service's setter, while shuffle in setPlaylistMode is written
      // straight onto the service's playlist.
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null)
      playlist.repeatMode = repeatMode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode retval;

    retval = null;

    if (retval == null)
    {
      // The mode is taken first from this playlist, then from the service, and SEQUENTIAL is the
      // last fallback.
      if (playlist != null)
        retval = playlist.shuffleMode;
      else if (audioService != null)
        retval = audioService.getShuffleMode();
      else
        retval = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return retval;
  }

  /**
   * Restore the list to the saved scroll position.
   */
  private void restoreListPosition()
  {
    SharedPreferences savedState = getPreferences(MODE_PRIVATE);
    if (savedState != null)
    {
      // The position comes from the activity's own preferences file. It defaults to 0, the top of
      // the list, when nothing was saved.
      int position = savedState.getInt(LIST_POSITION_KEY, 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(position);
    }
  }

  private void saveListPosition()
  {
    int position, index;
    if (layoutManager != null)
    {
      // Saves the first fully visible row. RecyclerView.NO_POSITION, for example with no rows, is
      // stored as 0.
      index = layoutManager.findFirstCompletelyVisibleItemPosition();
      position = index != RecyclerView.NO_POSITION? index: 0;
      SharedPreferences savedState = getPreferences(MODE_PRIVATE);
      if (savedState != null)
      {
        SharedPreferences.Editor stateEditor = savedState.edit();
        if (stateEditor != null)
        {
          stateEditor.putInt(LIST_POSITION_KEY, position);

          if (playlist != null)
          {
            // Playback state name and current index are stored with the position, but only when a
            // playlist exists.
            stateEditor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
            stateEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          stateEditor.commit();
        }
      }
    }
  }

  private void showConfirmDialog(final String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // One listener serves both buttons, so callers switch on BUTTON_POSITIVE and BUTTON_NEGATIVE.
    // Back or touch outside goes to the cancel listener instead.
    AlertDialog dialog;

    // Show the dialog
    dialog = new AlertDialog.Builder(this).
                    setMessage(message).
                    setPositiveButton(android.R.string.ok, listener).
                    setNegativeButton(android.R.string.cancel, listener).
                    setOnCancelListener(cancelListener).
                    create();
    dialog.show();
  }

  /**
   * Start playing the given track of this playlist.
   *
   * @param trackIndex Index of track to play.
   */
  private void playTrack(int trackIndex)
  {
    // The cursor moves even if playback cannot start, so the row highlight follows the tap.
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item is read from the adapter, which shows the same playlist. A missing adapter or item
    // stops here.
    AudioItem audioItem = (adapter != null? (AudioItem)adapter.getItem(trackIndex): null);
    if (audioItem != null)
    {
      // Playback needs a bound service. Without one, only the cursor moves.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);

        // Clearing titleView makes syncPlaybackUi set the title from the service's now-playing
        // text.
        titleView = null;
        // If the service is not bound yet, binding with the play intent brings it up.
        // onServiceConnected then syncs the UI, so syncPlaybackUi is called directly only when
        // already bound.
        if (!serviceBound)
        {
          serviceBinding = true;
          bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          syncPlaybackUi();
        }
      }
    }
  }

  /**
   * Refresh the list view with the current playlist and start any pending auto-play.
   */
  private void updateList()
  {
    if (recyclerView != null)
    {
      // The adapter is created on first use with the radio row layout. Later calls only swap in
      // the new playlist so the same adapter keeps working.
      if (recyclerView.getAdapter() == null)
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio188215));
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }
      // Restore list position
      restoreListPosition();
    }
    else
      return;

    // Play the requested list item if waiting for a playlist
    if (playlist != null && audioService != null)
    {
      // An explicit index is consumed even if it does not play. It plays only when the service is
      // stopped, or paused on a different list, so a paused track of this list is not replaced.
      if (autoPlayIndex >= 0)
      {
        boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() && !thisPlaylist))
          playTrack(autoPlayIndex);
        autoPlayIndex = -1;
      }
      else
      {
        // Without a pending request nothing more happens. Otherwise track 0 plays under the same
        // stopped-or-paused-elsewhere rule.
        if (!autoPlayPending)
          return;
        boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() && !thisPlaylist))
          playTrack(0);
      }
      // Cleared once both a playlist and a service were present, so a later list update cannot
      // trigger auto-play again.
      autoPlayPending = false;
    }
  }

  /**
   * Show track info, based on the info found for the stream and the originating AudioItem.
   *
   * @param item The originating AudioItem.
   * @param info Info found for the stream.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    // Clear pending flags
    pendingTask = null;
    // Fetch state is cleared at once, on the calling thread, so a cancel arriving now finds no
    // task to cancel.
    pendingItem = null;

    // The dialog work is posted because fetch callbacks may arrive off the UI thread, and the
    // handler was created on the main thread.
    if (handler != null)
    {
      handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(PROGRESS_DIALOG);

                  String title;
                  String metadata;

                  // An identity check against the TrackInfo2.empty() sentinel decides between full
                  // stream metadata and a title-only dialog.
                  if (info != null && info != TrackInfo2.empty())
                  {
                    String newline = System.getProperty("line.separator");

                    // Title is custom-formatted
                    if (info.getSongTitle().length() > 0)
                      title = item.title + newline + newline + info.getSongTitle();
                    else
                      title = item.title;

                    // A non-zero status shows as online and zero as offline. The lines after it
                    // list current and unique listeners, peak, maximum listeners and bitrate.
                    int statusRes = info.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline;
                    String status = getString(statusRes);
                    status += newline +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                            newline +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                            newline +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                            newline +
                            getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                    metadata = status;
                  }
                  else
                  {
                    title = item.title;
                    metadata = "";
                  }

                  // Only title, stream metadata and description come from this path. Artist, album
                  // and year are blanked, so their dialog rows are hidden.
                  trackInfoTitle = title;
                  trackInfoShoutcast = metadata;
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;

                  trackInfoShowing = true;

                  showDialog(DIALOG_TRACK_INFO);
                  isNewBadHtml(item.uri);
                }
              }
      );
    }
  }

  /**
   * Returns true if the given URI differs from the last one that returned bad HTML.
   *
   * @param uri The URI to check.
   */
  private boolean isNewBadHtml(String uri)
  {
    boolean retval;

    // True only for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml null,
    // any non-null URI is new.
    retval = uri != null && !uri.equals(lastBadHtml);

    return retval;
  }

  /**
   * Hand the given playlist to the AudioService, keeping the current track if the service is playing the same list.
   *
   * @param newPlaylist Playlist to hand over.
   */
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    // Hands newPlaylist to the service. If the service already plays an equivalent list, the
    // current track is carried over so playback is not disturbed.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When both references are the same object, nothing needs copying.
        if (servicePlaylist != newPlaylist)
        {
          // A different list than the one playing: return without handing it over, so the service
          // keeps its own list.
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;

          int index = servicePlaylist.getCurrentIndex();
          // The service list's index is trusted only if its item matches the service's current
          // item. Otherwise the current item is looked up in newPlaylist, first by identity and
          // then by URI.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
              index = -1;
          }
          // Example: the service plays a track found at index 7 of the new list, so newPlaylist's
          // cursor moves to 7. A -1 from the lookup leaves the cursor where it was.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new list also takes the service's playback state before it replaces the service's
        // copy.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Show or hide the play and pause buttons.
   *
   * @param playing True if playback is active.
   */
  private void updateControls(boolean playing)
  {
    // The pause button shows only when playback is active and the service is playing this list.
    // Otherwise play shows, so the two are never visible together.
    boolean showPause = playing && isPlayingThisPlaylist();

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  // -----
  // Player
  // =====

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service. audioService may end up null if that
      // reference has been cleared.
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioService = (AudioService)serviceBinder.serviceRef.get();
      serviceBound = true;

      // Sync UI to playback state
      syncPlaybackUi();

      // A service already paused on this list starts the blinking time display right away.
      if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinkRunner != null)
          blinkRunner.start();
      }

      if (playlist != null && audioService != null)
      {
        Playlist serviceList = audioService.getPlaylist();

        // If the service holds an equivalent non-empty list, this screen adopts that object so
        // both share one cursor and state. Otherwise the service receives this screen's list.
        if (serviceList != null && serviceList.size() != 0)
        {
          // The same object is given to the adapter so rows reflect the service's current track.
          if (playlist.isSameAs(serviceList))
          {
            // Use the service's copy of this playlist
            playlist = serviceList;

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
              adapter.setPlaylist(serviceList);
          }
        }
        else
        {
          // The AudioService has no playlist yet
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // Perform any requested actions immediately after successful connection, only when the
        // service is stopped, or paused on another list, as in updateList
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
        if (autoPlayIndex >= 0)
        {
          if (canAutoPlay)
            playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (canAutoPlay)
            playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // audioService is left set, so some calls may still reach the old instance until the next
      // bind replaces it.
      serviceBound = false;
    }
  };

  /**
   * Return true if this playlist is playing in the player
   *
   * @return True if this playlist is playing.
   */
  private boolean isPlayingThisPlaylist()
  {
    boolean retval;

    // True when the bound service's list isSameAs this screen's list, which may hold even when
    // they are different objects.
    retval = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

    return retval;
  }

  /**
   * Sync the player UI to the service's playback state.
   */
  private void syncPlaybackUi()
  {
    if (audioService != null)
    {
      // The UI is synced only when the service plays this list, so another screen's playback does
      // not change these controls.
      if (isPlayingThisPlaylist())
      {

        if (audioService.isActive())
        {
          boolean isPlaying;

          // The title is reset from the service only after titleView was cleared, in onStop or
          // playTrack, so a status already shown is not overwritten.
          if (titleView == null)
          {
            setTitleText(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getPosition();
          String positionText;
          // A position of -1 means none is available and shows as "0:00".
          if (currentPosition != -1)
          {
            positionText = TimeFormatter.format(currentPosition);
          }
          else
            positionText = "0:00";
          setTimeText(positionText);

          isPlaying = audioService.isPlaying();
          // While playing, progressRunner is queued one second ahead. Removing it first keeps only
          // one pending copy.
          if (isPlaying && timeView != null)
          {
            // Update playing time
            timeView.removeCallbacks(progressRunner);
            timeView.postDelayed(progressRunner, 1000); // Every second
          }
        }
        else
        {
          setTimeText("0:00");
        }

        // Update play and pause buttons
        updateControls(audioService.isPlaying());
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    /**
     * Update the Activity based on broadcasts from the PlaylistManager.
     *
     * @param context Calling context.
     * @param intent  The received broadcast Intent.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean thisPlaylist;

      String action = intent.getAction();

      // A loaded list replaces this screen's list, is pushed to the service and the adapter, is
      // saved back, and updates the controls.
      if ("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // True only when the service is bound and either has no playlist or has one equivalent to
        // the current list. It is computed before the list is replaced, so it compares against the
        // old one.
        thisPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode initialRepeatMode;
        Playlist.ShuffleMode initialShuffleMode;

        // Repeat is reset to OFF on load, while shuffle keeps the current mode.
        initialRepeatMode = Playlist.RepeatMode.OFF;
        initialShuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio188215_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          // Replace current playlist with the loaded version
          playlist = loadedPlaylist;

          playlist.repeatMode = initialRepeatMode;
          playlist.shuffleMode = initialShuffleMode;

          syncPlaylistWithService(playlist);

          updateList();

          // The loaded list is saved straight back through the manager.
          savePlaylist();

          // Only when the service had no list or the same list does it receive the new object. A
          // service playing another list keeps it.
          if (thisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          syncPlaybackUi();

          if (audioService != null && isPlayingThisPlaylist() &&
                  audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinkRunner != null)
              blinkRunner.start();
          }
        }
      }
      else if ("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved copy, for example one older than the max age, so the list is rebuilt by
        // expanding from resources.
        refreshPlaylist();
      }
      else if ("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as a load, except that no save is requested here, because refreshPlaylist
        // asks the manager to save after expanding.
        thisPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode initialRepeatMode;
        Playlist.ShuffleMode initialShuffleMode;

        initialRepeatMode = Playlist.RepeatMode.OFF;
        initialShuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio188215_PlaylistManager.getLoadedPlaylist();

        if (loadedPlaylist != null)
        {
          // Replace current playlist with the expanded version
          playlist = loadedPlaylist;

          playlist.repeatMode = initialRepeatMode;
          playlist.shuffleMode = initialShuffleMode;

          syncPlaylistWithService(playlist);

          updateList();

          if (thisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner is hidden even when no expanded list was returned.
        hideRefreshAction();
      }
      else if ("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status name is converted to a PlaylistStatus. Only ERROR_EXPANDING clears the
        // spinner, and other errors are ignored here.
        String playlistErrorText = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
        if (playlistErrorText != null)
        {
          PlaylistStatus playlistError = PlaylistStatus.valueOf(playlistErrorText);
          switch (playlistError)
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

  private void loadPlaylist(long maxAgeMillis)
  {
    // Tell the PlaylistManager to load
    Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.action.LOAD", null, this, Radio188215_PlaylistManager.class);

    // File and age to load
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio188215_playlist.json");
    // With max age 0 the saved copy is never accepted, so the manager answers PLAYLIST_NOT_LOADED,
    // and the list is then expanded afresh.
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    // Ask it to load
    startService(intent);
  }

  private static String getEventName()
  {
    String retval;

    // Example: "Radio" lowercased plus "_event" gives "radio_event".
    retval = ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + EVENT_NAME;

    return retval;
  }

  private void refreshPlaylist()
  {
    // Ask the PlaylistManager to update the playlist
    Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio188215_PlaylistManager.class);

    // Add the default Playlist to be expanded
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    // This name must equal the one used in onCreate, because isSameAs comparisons with the
    // service's list decide whether both refer to one list.
    builder.name = "Radio188215/radio_playlist_82";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();

    // The manager is seeded with an empty list carrying the name and modes. Expansion fills it
    // from the resource ids below and broadcasts PLAYLIST_EXPANDED.
    Radio188215_PlaylistManager.setLoadedPlaylist(builder.build());

    // Resource Ids are included so the new list can be calculated and saved to disk
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio188215_track_files);
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio188215_track_titles);
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio188215_track_descriptions);
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio188215_track_types);

    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio188215_playlist.json");
    // The manager writes the result to the same file that loadPlaylist reads.
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    // Ask it to expand
    startService(intent);

    // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    showRefreshAction();
  }

  private void savePlaylist()
  {
    // Ask the PlaylistManager to save
    Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.action.SAVE", null, this, Radio188215_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio188215_playlist.json");
    // The list is handed to the manager through its static slot rather than the intent, so this
    // must happen before the service handles SAVE.
    Radio188215_PlaylistManager.setLoadedPlaylist(playlist);

    // Ask it to save
    startService(intent);
  }

  /**
   * Show progress on the Refresh action, or remember to do so once the menu is ready.
   */
  private void showRefreshAction()
  {
    boolean setPending;

    // Without the menu item, the request is remembered in progressPending, and onCreateOptionsMenu
    // shows the spinner later.
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(R.layout.refresh_action_view);
      setPending = false;
    }
    else
    {
      // Not ready yet, show again after menu item is loaded
      setPending = true;
    }
    // progressPending is true exactly when the spinner is wanted but could not be shown yet.
    progressPending = setPending;

  }

  /**
   * Hide progress on the Refresh action.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }
    // Clearing the flag also cancels a spinner that was still waiting for the menu.
    progressPending = false;
  }


  /**
   * Background pass that reconciles each track's cache record with the files on disk and with the
   * service's playback. It returns whether anything changed, so rows are redrawn only when needed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio188215 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override protected final Object doInBackground(Object... ignored)
    {
      int trackCount;
      AudioItem fromItem, currentItem;
      boolean changed;
      final Playlist playlist;
      boolean online;

      // All reads go through the activity reference, so the task sees whatever list and services
      // the activity holds while it runs.
      playlist = activity.playlist;

      changed = false;

      // Records are checked only when both a playlist and the cache service exist.
      if (playlist != null && activity.cacheService != null)
      {
        online = NetworkState.isOnline();

        if (activity.audioService != null)
        {
          boolean thisPlaylist;

          thisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

          // When the service plays a different list, an empty item is used as the current item, so
          // isSameAs never matches and no row is treated as current.
          currentItem = thisPlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();

          trackCount = activity.playlist.size();
          for (int ix = 0; ix < trackCount; ix++)
          {
            if (isCancelled())
              break;

            fromItem = activity.playlist.getItem(ix);
            if (fromItem != null)
            {
              String fromUri = fromItem.uri;
              boolean isCurrent = fromItem.isSameAs(currentItem);

              if (activity.cacheService.isDownloaded(fromUri))
              {
                CacheItem cacheItem;
                CacheItem.CacheState cacheState;

                cacheItem = activity.cacheService.getCacheItem(fromUri);
                // A record flagged as cached whose file is missing or unnamed loses its cached
                // flag.
                if (cacheItem.cached)
                {
                  // Remove flag if file was deleted
                  boolean fileExists;

                  fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                  if (!fileExists)
                  {
                    activity.cacheService.setItemFlag(fromUri, false);
                    changed = true;
                  }
                }
                else
                {
                  // A DOWNLOADED record without the flag gets the flag back if its file exists
                  // again, or is reset to NONE if not. Either way the row changes.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    // Restore flag if file exists again
                    boolean fileExists;

                    fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                    if (fileExists)
                      activity.cacheService.setItemFlag(fromUri, true);
                    else
                      activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                    changed = true;
                  }
                }

                cacheState = cacheItem.state;
                // When online, queued downloads are resumed, skipping tracks that are not
                // downloadable and live streams.
                if (online && cacheState == CacheItem.CacheState.QUEUED)
                {
                  // Resume queued downloads; live streams can't be downloaded
                  if (fromItem.isDownloadable() && !fromItem.type.isLiveStream())
                  {
                    activity.cacheService.download(fromItem.uri);
                  }
                }
                else
                {
                  // A PLAYING or STREAMING record that is no longer the service's current item is
                  // set to STOPPED.
                  if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                  {
                    // Not playing any more
                    if (!thisPlaylist || !isCurrent)
                    {
                      activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
              }

              // Update cache indicator if running on this item
              if (thisPlaylist && isCurrent)
              {
                CacheItem.CacheState fromState;

                // The current item's record follows the service: STREAMING or PLAYING while
                // playing, PAUSED while paused. In any other state the record is left unchanged
                // and the loop moves on.
                if (activity.audioService.isPlaying())
                  fromState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                else if (activity.audioService.isPaused())
                  fromState = CacheItem.CacheState.PAUSED;
                else
                  continue;

                activity.cacheService.setItemStatus(fromUri, fromState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // No playback state to track without the AudioService
          trackCount = activity.playlist.size();
          // Without the service, playback states cannot be judged, so only the file-versus-flag
          // check runs.
          for (int ix = 0; ix < trackCount; ix++)
          {
            if (isCancelled())
              break;

            fromItem = activity.playlist.getItem(ix);
            if (fromItem != null)
            {
              String fromUri = fromItem.uri;

              if (activity.cacheService.isDownloaded(fromUri))
              {
                CacheItem cacheItem;

                cacheItem = activity.cacheService.getCacheItem(fromUri);
                if (cacheItem.cached)
                {
                  // Remove flag if file was deleted
                  boolean fileExists;

                  fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                  if (!fileExists)
                  {
                    activity.cacheService.setItemFlag(fromUri, false);
                    changed = true;
                  }
                }
                else
                {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    // Restore flag if file exists again
                    boolean fileExists;

                    fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                    if (fileExists)
                      activity.cacheService.setItemFlag(fromUri, true);
                    else
                      activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                    changed = true;
                  }
                }

              }

            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }

      // The changed flag is autoboxed into the Object result that onPostExecute casts back to
      // Boolean.
      return changed;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed;

      changed = (Boolean)result;

      // A cancelled task does not touch the list, even if it found changes.
      if (!isCancelled() && changed)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void setTimeText(String text)
  {
    // The time view is looked up lazily and kept.
    if (timeView == null)
      timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setText(text);
  }

  private void setTitleText(String text)
  {
    // statusText is stored even when the title view cannot be found, so the text still survives
    // recreation.
    statusText = text;
    // onStop clears titleView, so the next call looks it up again.
    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(text);
  }

  private Runnable progressRunner = new Runnable()
  {
    @Override
    public void run()
    {
      int currentPosition;

      if (audioService != null)
      {
        // The runner reposts itself on whichever view exists, the seek bar when present and the
        // time view otherwise. onStop removes it from both.
        if (seekBar != null)
        {
          currentPosition = audioService.getPosition();
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            String time = TimeFormatter.format(currentPosition);
            setTimeText(time);
          }
          else
          {
            seekBar.setProgress(currentPosition);
            setTimeText("0:00");
          }

          // Repeat once per second while playing
          boolean keepRunning = audioService.isPlaying();
          // The loop ends once playback stops. syncPlaybackUi or a new state broadcast restarts
          // it.
          if (keepRunning)
            seekBar.postDelayed(progressRunner, 1000);
        }
        else
        {
          currentPosition = audioService.getPosition();
          if (currentPosition != -1)
          {
            String time = TimeFormatter.format(currentPosition);
            setTimeText(time);
          }
          else
          {
            setTimeText("0:00");
          }

          // Repeat once per second while playing
          boolean keepRunning = audioService.isPlaying();
          // Same one-second repeat, posted on the time view when there is no seek bar.
          if (keepRunning)
            timeView.postDelayed(progressRunner, 1000);
        }
      }
    }
  };


  /**
   * Each tick flips the time view's visibility, so the time blinks while paused. It is started on
   * Paused and stopped on Playing, Preparing and Stopped, where the view is forced visible again.
   */
  private BlinkController blinkRunner = new BlinkController(new Runnable()
  {
    @Override
    public void run()
    {
      if (timeView != null)
      {
        timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        // The flag is flipped after it is applied, so ticks alternate visible and invisible.
        blinkVisible = !blinkVisible;
      }
    }
  });

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String errorMessage;

      String action = intent.getAction();

      // Broadcasts about other playlists are ignored, so another screen's playback does not change
      // these controls.
      if (!isPlayingThisPlaylist())
      {
          return;
      }

      if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action))
      {
        String playerStateText;
        AudioService.PlaybackState playerState;

        playerStateText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
        intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
        // The state extra holds the enum name of an AudioService.PlaybackState.
        playerState = AudioService.PlaybackState.valueOf(playerStateText);

        switch (playerState)
        {
          // Playing refreshes the title and time, shows pause, and ends any blinking.
          case Playing:
            // Sync UI to service playback state
            syncPlaybackUi();
            // Change buttons to indicate pause state
            updateControls(true);

            if (blinkRunner != null && timeView != null)
            {
              blinkRunner.stop();
              timeView.setVisibility(View.VISIBLE);
            }

            break;

          // Paused shows play and starts the blink.
          case Paused:
            updateControls(false);

            if (blinkRunner != null)
            {
              blinkRunner.start();
            }

            break;

          // Preparing shows the new now-playing text and the pause button, and resets position to
          // 0 before audio starts.
          case Preparing:
            if (audioService != null)
            {
              setTitleText(audioService.getNowPlayingText());
            }

            updateControls(true);

            if (blinkRunner != null && timeView != null)
            {
              blinkRunner.stop();
              timeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");

            break;

          // Stopped resets position and buttons. The seek bar is looked up here, since onStop
          // cleared it.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            updateControls(false);

            if (blinkRunner != null && timeView != null)
            {
              blinkRunner.stop();
              timeView.setVisibility(View.VISIBLE);
            }

            // A no_track status is kept, and any other text is blanked. Example: "Station A"
            // becomes empty on stop.
            if (statusText == null || statusText.equals(getString(R.string.no_track)))
            {
              // Keep the "no track" text
            }
            else
            {
              // Replace status with blank
              setTitleText("");
            }
            break;

          default:
            break;
        }

        // Rows are redrawn on every state change so the playing indicator follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action))
      {
        int timeSec;

        if (seekBar != null)
        {
          // The position comes from the SEEK_POSITION extra, defaulting to 0, and is shown on both
          // the seek bar and the time text.
          timeSec = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
          seekBar.setProgress(timeSec);
          String time = TimeFormatter.format(timeSec);
          setTimeText(time);
        }
        else
        {
          timeSec = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
          String time = TimeFormatter.format(timeSec);
          setTimeText(time);
        }
      }
      else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else
        {
          // While stopped, new text is blanked unless the status already reads no_track, which
          // matches the Stopped handler above.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
          {
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              nowPlayingText = "";
            }
          }
        }
        setTitleText(nowPlayingText);
      }
      else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action))
      {
        // Playback errors replace the title text with the service's message. A missing message
        // leaves the title unchanged.
        errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTitleText(errorMessage);
      }
    }
  }

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      // The cache service is taken from the binder's reference, and cacheBound lets onStop unbind
      // it.
      cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
      cacheBound = true;

      // The service is first switched to audio_cache.dat, and only then asked to load and delete
      // Radio188215_cache.dat, in that order.
      cacheService.switchToFile("audio_cache.dat");
      cacheService.requestLoadAndDelete("Radio188215_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // The pending cache info is dropped along with the connection.
      pendingCacheInfo = null;
    }
  };
}
