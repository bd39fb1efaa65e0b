/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * with AudioCacheService handling downloads and Radio188214_PlaylistManager loading, expanding and
 * saving the list. onCreate either builds the playlist straight from resource arrays or asks the
 * manager to load it. onStart binds both services and registers three local broadcast receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the two calls must stay paired.
 * Player broadcasts update the title, time, seek bar and play/pause buttons, but only while the
 * service plays this activity's playlist. Context-menu actions start track-info lookups,
 * downloads, or sound setting behind a permission chain whose target is held in pendingRequestCode
 * and pendingTrackIndex.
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

/**
 * An activity that shows and plays a list of audio tracks.
 */
public class Radio188214 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable asks
    * it about the "material" parent.
    */
   private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

   /**
    * The string resource of the app's name; -1 means none was read yet, and onCreate then reads
    * it from AppInfo.
    */
   int appNameId = -1;
   /**
    * RequestIds value of the sound action waiting on a permission step; -1 means none. It is set
    * before any permission dialog or settings screen opens and is reset after each answer, grant
    * or not.
    */
   private int pendingRequestCode = -1;
   /**
    * Playlist index of the track that the pending sound action applies to; -1 means none, and it
    * is set and cleared together with pendingRequestCode.
    */
   private int pendingTrackIndex = -1;

   /**
    * The list shown in the RecyclerView. When the bound service already holds an equal playlist,
    * this field is replaced by the service's instance, so the activity and the service then share
    * one object and its current index.
    */
   private Playlist playlist;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Refreshed from PodcastPreferences at each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * True between onServiceConnected and onStop or a disconnect; serviceBinding covers the gap
    * before the connection arrives.
    */
   private boolean serviceBound = false;
   /**
    * Set when bindService is called, so a second onStart, or playTrack, does not bind again while
    * the first binding is still pending; onStop clears it.
    */
   private boolean serviceBinding = false;
   /**
    * These three switches gate both the context-menu entries built in onCreateItemContextMenu and
    * the handling in onContextItemSelected, so with false neither the entry nor the action runs.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   /**
    * Gates the Share context-menu entry and its handler.
    */
   private boolean shareEnabled = true;
   /**
    * Chooses between showing the Share menu item as an always-visible action with an icon and
    * removing it from the options menu.
    */
   private boolean showShareIcon = true;

   /**
    * Content view of the track-info dialog, inflated once in onCreateDialog; onPrepareDialog fills
    * it and onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog's ScrollView; saved across recreation and reset to 0
    * whenever new info is shown.
    */
   int trackInfoScrollY;
   /**
    * The texts shown by the track-info dialog. They are written when a lookup finishes, saved in
    * onSaveInstanceState and restored in onCreate, so a dialog rebuilt after rotation shows the
    * same content without a new lookup.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * True while the track-info dialog is up; its OK button and cancel clear it, and onCreate uses
    * it to choose a zero max age for the playlist load.
    */
   boolean showingTrackInfo;
   /**
    * Item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown, read
    * in onPrepareDialog, and cleared when a result arrives, when the lookup fails or when the user
    * cancels.
    */
   AudioItem pendingItem;
   /**
    * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Compared with a live stream's uri by differsFromLastBadHtml; when they are equal,
    * onPrepareDialog skips the stream lookup and shows empty stream info at once.
    */
   volatile String lastBadHtml;

   /**
    * True when the playlist comes from the manager's expand/load path, false when it is built
    * directly from the resource arrays in onCreate; onStop and onRestart act only when it is true.
    */
   private boolean playlistExpandable;
   /**
    * True only for a fresh launch that did not come from a notification; the first auto-play
    * attempt, in updatePlaylistAdapter or onServiceConnected, consumes it and clears it so track 0
    * starts at most once.
    */
   private boolean shouldRefreshPlaylist;
   private boolean retainingInstance;
   /**
    * Records that the refresh spinner was requested before the refresh menu item existed;
    * onCreateOptionsMenu starts the spinner once the item is found, and it survives recreation
    * through the saved state.
    */
   private boolean progressPending;
   /**
    * Whether the options menu keeps the Refresh item; it is set for expandable playlists and
    * restored from the saved state.
    */
   private boolean needRefreshAction;
   private MenuItem refreshMenuItem;
   /**
    * A single Toast that showToast reuses, so a new shuffle or repeat message replaces the
    * previous one instead of queuing behind it.
    */
   private Toast toast = null;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   /**
    * Both colors keep this starting value until applyToolbarColor, called at the end of onCreate,
    * overwrites them from the theme or a swatch.
    */
   private int toolbarColor = -536870913;
   private int toolbarTextColor = -536870913;
   /**
    * Last packed RGB from onToolbarSwatchReady; it is used as the background of the playback
    * controls.
    */
   private int swatchColor;

   private AudioHolder cacheHelper;
   private boolean cacheBound;
   private AudioService audioService;
   /**
    * Set in cacheConnection.onServiceConnected; while it is null, download and delete actions fall
    * back to startService intents.
    */
   private AudioCacheService cacheService;
   /**
    * Background reconciliation of cache records; onStop cancels it and drops the reference.
    */
   private CacheSyncTask cacheTask;

   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
    * updatePlaylistAdapter and onServiceConnected first runs with both a playlist and a service
    * plays it, then resets it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Text last put in the track title view; it is also recorded while the view is missing, and is
    * saved and restored across recreation.
    */
   private String statusText;

   private static boolean startupPending = true;

   /**
    * Storage must be mounted before a sound can be set or a cached file counted as present.
    */
   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Lowercases the activity type and appends "_event"; for "Radio" this gives "radio_event".
    */
   private static String getAnalyticsEvent() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Fixed feature switches. isCacheSyncEnabled and isCacheListEnabled return false, while
    * isProgressEnabled and isNowPlayingEnabled return true; since isCacheListEnabled is what
    * setAutoPlay receives on connection, auto-play stays off there.
    */
   private static boolean isCacheSyncEnabled() {
      return false;
   }

   private static boolean isProgressEnabled() {
      return true;
   }

   private static boolean isNowPlayingEnabled() {
      return true;
   }

   private static boolean isCacheListEnabled() {
      return false;
   }

   /**
    * Converts a playback position reported by AudioService into display text through
    * TimeFormatter.
    */
   private static String formatTime(int position) {
      return TimeFormatter.format(position);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio188214_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      // Asks the shared checker whether a "material" parent activity can be reached from this one.
      return themeChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Candidate parent activity class names come from the activity_000_classes string array
      // resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Builds the options menu each time it is created: Share is either forced into the action bar
    * with an icon or removed, and Refresh is kept only when needRefreshAction is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (showShareIcon) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // refreshMenuItem becomes available only here, so a spinner requested earlier
      // (progressPending) is started now; without Refresh, the field is nulled so later start and
      // stop calls only touch progressPending.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Hands the inflater and menu to the base class's three-argument overload, which decides the
      // final return value.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Order matters here: the controls are inflated before the buttons are looked up, the
    * RecyclerView and its layout manager exist before any adapter is attached, and saved flags are
    * restored before they decide how the playlist is obtained.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio188214_activity_title);

      // The ViewStub is replaced by the radio_controls layout; NO_ID leaves the inflated root with
      // the id from its own layout, and if inflation yields nothing the stub is hidden.
      final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
      if (musicControls != null) {
         musicControls.setLayoutResource(R.layout.radio_controls);
         musicControls.setInflatedId(View.NO_ID);
         final View inflated = musicControls.inflate();
         if (inflated == null) {
            musicControls.setVisibility(View.GONE);
         }
      }

      // Buttons are looked up only when not yet cached, and all three send their clicks to
      // onClick.
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Rows do not change the RecyclerView's own size, so it can skip a relayout of itself when
      // the adapter contents change.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // The name resource id is read from AppInfo only once; it is later used for the share
      // fallback text.
      if (appNameId == -1) {
         appNameId = AppInfo.getAppNameId(this);
      }

      boolean showTrackInfo = false;
      // On recreation, the dialog state, last status text and menu flags come back from the
      // Bundle. showTrackInfo also becomes true when a lookup was in flight (pendingItem saved),
      // so an open or pending dialog forces a fresh load below.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(StateKeys.ShowingTrackInfo, false);
         showTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString(StateKeys.LastBad7Html);
         pendingItem = savedInstanceState.getParcelable(StateKeys.GettingTrackInfo);
         showTrackInfo = showTrackInfo || (pendingItem != null);
         trackInfoTitle = savedInstanceState.getString(StateKeys.TrackInfoTitle);
         trackInfoAlbum = savedInstanceState.getString(StateKeys.TrackInfoAlbum);
         trackInfoArtist = savedInstanceState.getString(StateKeys.TrackInfoArtist);
         trackInfoYear = savedInstanceState.getString(StateKeys.TrackInfoYear);
         trackInfoShoutcast = savedInstanceState.getString(StateKeys.TrackInfoShoutcast);
         trackInfoDescription = savedInstanceState.getString(StateKeys.TrackInfoDescription);
         trackInfoScrollY = savedInstanceState.getInt(StateKeys.TrackInfoScrollY, 0);
         statusText = savedInstanceState.getString(StateKeys.StatusText);
         // Restoring the title text puts the last status back in the controls before the service
         // reconnects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressPending = savedInstanceState.getBoolean(StateKeys.StartProgressWhenActionReady);
         needRefreshAction = savedInstanceState.getBoolean(StateKeys.NeedRefreshAction);
         playlistExpandable = savedInstanceState.getBoolean(StateKeys.PlaylistIsExpandable);
      }

      boolean fromNotification = false;
      final Intent activityIntent = getIntent();
      if (activityIntent != null) {
         // The auto-play index is taken only on a fresh launch; after rotation it stays -1 so the
         // same track is not started again.
         autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
      }

      // Example: a first launch from the launcher gives true; a launch from the notification or
      // any recreation gives false, so playback is not restarted at track 0.
      shouldRefreshPlaylist = (savedInstanceState == null && !fromNotification);
      // When the manager is already loading, no second request is sent; the coming PLAYLIST_LOADED
      // or PLAYLIST_EXPANDED broadcast supplies the list.
      final boolean playlistIsLoading = Radio188214_PlaylistManager.isLoading(this);
      if (!playlistIsLoading) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio188214_track_types, R.array.Radio188214_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // While a track-info dialog is involved the max age is 0; otherwise it is
            // 24*60*60*1000 = 86,400,000 ms, one day.
            final long maxAge = showingTrackInfo || showTrackInfo
                  ? 0
                  : 24 * 60 * 60 * 1000; // 1 day
            loadPlaylistIfStale(maxAge);
         } else {
            // Non-expandable case: the playlist is built synchronously from the four resource
            // arrays with repeat off, the current shuffle mode and this class as owner, then shown
            // at once.
            final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.name = "Radio188214/radio_playlist_90";
            final Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Radio188214_track_files, R.array.Radio188214_track_titles, R.array.Radio188214_track_descriptions, R.array.Radio188214_track_types);
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
            trackBuilder.ownerClassName = getClass().getName();
            playlist = trackBuilder.build();
            updatePlaylistAdapter();
         }
      } else {
         // Only a fresh create recomputes the flags; after recreation the restored values stand.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio188214_track_types, R.array.Radio188214_track_files);
            needRefreshAction = playlistExpandable;
         }
         // An expansion still running from before recreation keeps the refresh spinner going until
         // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
         if (Radio188214_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Volume buttons map to the media channel (i.e. control the music that's playing).
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // The ad is loaded again in onDelayedAdLoad.
      final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdLayout);

      // Rotation of the default display at creation time is stored in displayRotation.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 tells applyToolbarColor to take the primary color of the toolbar theme.
      applyToolbarColor(-1);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * A swatchColor of -1 means "read the toolbar theme's primary color"; any other value becomes
    * toolbarColor directly. toolbarTextColor defaults to toolbarColor, or to the theme's secondary
    * color when a toolbar theme exists. Play, pause, stop, the title and the time are then tinted
    * with toolbarColor.
    */
   private void applyToolbarColor(int swatchColor) {
      if (swatchColor == -1) {
         int themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         // With no toolbar theme (resource id 0), toolbarColor keeps its previous value.
         if (themeStyle != 0) {
            swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeStyle));
            toolbarColor = swatchColor;
         }
      } else {
         toolbarColor = swatchColor;
      }

      int toolbarTheme;
      toolbarTextColor = toolbarColor;
      toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         // If there is a toolbar themeStyle, use the foreground color specified there.
         toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
      }

      final ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }

      final TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(toolbarColor);
      }
      final TextView time = (TextView) findViewById(R.id.time_current);
      if (time != null) {
         time.setTextColor(toolbarColor);
      }
      final ImageView stop = (ImageView) findViewById(R.id.stop);
      if (stop != null) {
         stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * A packedRgb of -1 leaves the controls' background alone; the second argument is passed on as
    * the color, so -1 there again falls back to the theme color.
    */
   @Override
   protected void onToolbarSwatchReady(int packedRgb, int swatchHsl) {
      if (packedRgb != -1) {
         swatchColor = packedRgb;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(swatchColor);
         }
      }
      applyToolbarColor(swatchHsl);
   }

   /**
    * Binds the player service with the START action, then the cache service, and registers the
    * three local receivers; each receiver field is non-null only while registered, which keeps
    * registration and the unregistering in onStop balanced.
    */
   @Override
   public void onStart() {
      super.onStart();

      // Create an IntentFilter that can be used with the LocalBroadcastManager.
      // The broadcasts that we send and receive are local to our application.
      final Context context = this;

      playerType = PodcastPreferences.getPlayerType(this);

      // Either flag being set means a binding already exists or is on its way; onServiceConnected
      // will set serviceBound.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;

         Intent startIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, context, AudioService.class);
         // PLAYER_TYPE is passed as the fixed value 3, the same value this activity writes to
         // audioService.playerType everywhere.
         startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
         bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, context, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR all go
      // to AudioServiceReceiver, which drops them unless the service plays this playlist.
      if (audioReceiver == null) {
         final IntentFilter playerIntentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
         playerIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
         playerIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
         playerIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
         playerIntentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
         playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, playerIntentFilter);
         }
      }

      if (ringtoneReceiver == null) {
         final IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
         ringtoneIntentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
         ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
         }
      }

      // Load, not-loaded, saved, expanded and error results of the playlist manager all arrive
      // here.
      if (playlistReceiver == null) {
         final IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistIntentFilter.addAction("com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistIntentFilter.addAction("com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistIntentFilter.addAction("com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistIntentFilter.addAction("com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.broadcast.ERROR");
         playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
         }
      }

      // On a first start audioService is still null, so this does nothing and onServiceConnected
      // refreshes the UI instead; on later starts it shows the current state at once.
      updatePlaybackUi();
   }

   /**
    * Coming back after onStop, an expandable playlist is refreshed from the manager's state:
    * EXPANDED triggers another expansion, SAVED a load that accepts data up to one day old; other
    * states change nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.reset();

         final PlaylistStatus playlistManagerStatus = Radio188214_PlaylistManager.getStatus(this);
         if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (playlistManagerStatus == PlaylistStatus.SAVED) {
            loadPlaylistIfStale(24 * 60 * 60 * 1000);
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdLayout);
   }

   @Override
   public void onPause() {
      // Scroll position, playback state and current track are written to preferences on each pause
      // so restoreScrollPosition can put the list back.
      super.onPause();

      saveScrollPosition();
      retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is retaining this instance; onPause resets the flag.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The playlist is saved first, unless a save is already running, and only then are the services
    * unbound and the receivers removed.
    */
   @Override
   public void onStop() {
      super.onStop();

      if (playlistExpandable && !Radio188214_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      // Cancelling with true may interrupt the background loop; the task checks isCancelled
      // between items.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Both flags are cleared together so the next onStart binds anew.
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

      // progressUpdater posts itself on whichever of the two views exists, so both queues are
      // cleared.
      if (currentTimeView != null) {
         currentTimeView.removeCallbacks(progressUpdater);
      }
      if (seekBar != null) {
         seekBar.removeCallbacks(progressUpdater);
      }

      // Cached views are dropped so setTrackTitle and resetProgress look them up again after
      // restart.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   public void onDestroy() {
      // Cancels a lookup still running, so its result does not try to show a dialog on a destroyed
      // activity, and stops the blink timer before the base class tears down.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingItem = null;
      audioService = null;
      blinkTimer.stop();
      super.onDestroy();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Request codes are RequestIds values sent by applyRingtoneAfterPermission. Example:
    * NOTIFICATION (2) granted with pendingTrackIndex 4 calls setSystemSound(4, TYPE_NOTIFICATION).
    * A denial or an empty result array does nothing, and in every case the pending pair is reset
    * afterwards.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case RequestIds.RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               // Permission was granted. Do the operation.
               setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case RequestIds.NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               // Permission was granted. Do the operation.
               setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case RequestIds.ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               // Permission was granted. Do the operation.
               setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    * Saves everything onCreate reads back under the same StateKeys. The pending item is stored
    * only when it exists, and the scroll offset only while the info dialog is showing; otherwise
    * onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      if (pendingItem != null) savedInstanceState.putParcelable(StateKeys.GettingTrackInfo, pendingItem);
      savedInstanceState.putString(StateKeys.LastBad7Html, lastBadHtml);
      savedInstanceState.putBoolean(StateKeys.ShowingTrackInfo, showingTrackInfo);
      if (showingTrackInfo && (trackInfoView != null)) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt(StateKeys.TrackInfoScrollY, trackInfoScrollY);
         }
      }
      savedInstanceState.putString(StateKeys.TrackInfoTitle, trackInfoTitle);
      savedInstanceState.putString(StateKeys.TrackInfoAlbum, trackInfoAlbum);
      savedInstanceState.putString(StateKeys.TrackInfoArtist, trackInfoArtist);
      savedInstanceState.putString(StateKeys.TrackInfoYear, trackInfoYear);
      savedInstanceState.putString(StateKeys.TrackInfoShoutcast, trackInfoShoutcast);
      savedInstanceState.putString(StateKeys.TrackInfoDescription, trackInfoDescription);
      savedInstanceState.putBoolean(StateKeys.StartProgressWhenActionReady, progressPending);
      savedInstanceState.putBoolean(StateKeys.NeedRefreshAction, needRefreshAction);
      savedInstanceState.putBoolean(StateKeys.PlaylistIsExpandable, playlistExpandable);
      savedInstanceState.putString(StateKeys.StatusText, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Runs every time showDialog is called for an id. For DIALOG_TRACK_INFO it fills the stored
    * view from the trackInfo fields; for DIALOG_GETTING_TRACK_INFO it starts the lookup for
    * pendingItem, whose result later replaces the progress dialog with the info dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == DialogIds.DIALOG_TRACK_INFO) {
         final TextView tvTitle;
         final TextView tvArtist;
         final TextView tvAlbum;
         final TextView tvYear;
         final TextView tvShoutcast;
         final TextView tvDescription;
         final View tvArtistHeading;
         final View tvAlbumHeading;
         final View tvYearHeading;
         final View tvShoutcastHeading;
         final View tvDescriptionHeading;
         final View tvArtistLine;
         final View tvAlbumLine;
         final View tvYearLine;
         final View tvShoutcastLine;
         final View tvDescriptionLine;
         // Without the flag or the inflated view, the dialog keeps whatever it showed last.
         if (showingTrackInfo && (trackInfoView != null)) {
            tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tvTitle != null) {
               // An empty or null title is replaced by the track_has_no_title string.
               tvTitle.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            tvArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
            tvArtistLine = trackInfoView.findViewById(R.id.artist_line);
            tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field follows the same rule: with text, its heading, divider line and
            // value are shown; with null or empty text, all three are hidden, so no empty heading
            // is left behind.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
               if (tvArtistHeading != null) tvArtistHeading.setVisibility(View.VISIBLE);
               if (tvArtistLine != null) tvArtistLine.setVisibility(View.VISIBLE);
               if (tvArtist != null) {
                  tvArtist.setText(trackInfoArtist);
                  tvArtist.setVisibility(View.VISIBLE);
               }
            } else {
               if (tvArtistHeading != null) tvArtistHeading.setVisibility(View.GONE);
               if (tvArtistLine != null) tvArtistLine.setVisibility(View.GONE);
               if (tvArtist != null) tvArtist.setVisibility(View.GONE);
            }

            tvAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
            tvAlbumLine = trackInfoView.findViewById(R.id.album_line);
            tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
               if (tvAlbumHeading != null) tvAlbumHeading.setVisibility(View.VISIBLE);
               if (tvAlbumLine != null) tvAlbumLine.setVisibility(View.VISIBLE);
               if (tvAlbum != null) {
                  tvAlbum.setText(trackInfoAlbum);
                  tvAlbum.setVisibility(View.VISIBLE);
               }
            } else {
               if (tvAlbumHeading != null) tvAlbumHeading.setVisibility(View.GONE);
               if (tvAlbumLine != null) tvAlbumLine.setVisibility(View.GONE);
               if (tvAlbum != null) tvAlbum.setVisibility(View.GONE);
            }

            tvYearHeading = trackInfoView.findViewById(R.id.year_heading);
            tvYearLine = trackInfoView.findViewById(R.id.year_line);
            tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
               if (tvYearHeading != null) tvYearHeading.setVisibility(View.VISIBLE);
               if (tvYearLine != null) tvYearLine.setVisibility(View.VISIBLE);
               if (tvYear != null) {
                  tvYear.setText(trackInfoYear);
                  tvYear.setVisibility(View.VISIBLE);
               }
            } else {
               if (tvYearHeading != null) tvYearHeading.setVisibility(View.GONE);
               if (tvYearLine != null) tvYearLine.setVisibility(View.GONE);
               if (tvYear != null) tvYear.setVisibility(View.GONE);
            }

            tvShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            tvShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
               if (tvShoutcastHeading != null) tvShoutcastHeading.setVisibility(View.VISIBLE);
               if (tvShoutcastLine != null) tvShoutcastLine.setVisibility(View.VISIBLE);
               if (tvShoutcast != null) {
                  tvShoutcast.setText(trackInfoShoutcast);
                  tvShoutcast.setVisibility(View.VISIBLE);
               }
            } else {
               if (tvShoutcastHeading != null) tvShoutcastHeading.setVisibility(View.GONE);
               if (tvShoutcastLine != null) tvShoutcastLine.setVisibility(View.GONE);
               if (tvShoutcast != null) tvShoutcast.setVisibility(View.GONE);
            }

            tvDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            tvDescriptionLine = trackInfoView.findViewById(R.id.description_line);
            tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
               if (tvDescriptionHeading != null) tvDescriptionHeading.setVisibility(View.VISIBLE);
               if (tvDescriptionLine != null) tvDescriptionLine.setVisibility(View.VISIBLE);
               if (tvDescription != null) {
                  tvDescription.setText(trackInfoDescription);
                  tvDescription.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the dialog is laid out; it restores
                  // trackInfoScrollY, which is 0 for new info and the saved offset after rotation.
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
               if (tvDescriptionHeading != null) tvDescriptionHeading.setVisibility(View.GONE);
               if (tvDescriptionLine != null) tvDescriptionLine.setVisibility(View.GONE);
               if (tvDescription != null) tvDescription.setVisibility(View.GONE);
            }
         }
      } else if (id == DialogIds.DIALOG_GETTING_TRACK_INFO) {
         // Three lookup kinds: a live stream uses StreamInfoTask, an asset uses AssetInfoTask on
         // an opened file descriptor, and anything else uses RemoteInfoTask on the uri. Each task
         // is stored in trackInfoTask so it can be cancelled.
         final AudioItem item = pendingItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // A live stream whose uri equals lastBadHtml skips the network task and goes
               // straight to an empty info dialog.
               if (differsFromLastBadHtml(item.uri)) {
                  pendingItem = item;
                  final TrackInfoTask.Listener listener = new TrackDownloadListener(this, item);
                  final StreamInfoTask streamTask = new StreamInfoTask(listener);
                  trackInfoTask = streamTask;
                  streamTask.execute(new String[] {item.uri});
               } else {
                  // We already know that this file is bad, so show an empty track info dialog.
                  showTrackInfo(item, TrackInfo2.empty());
               }
            } else {
               pendingItem = item;
               final TrackInfoTask.Listener listener = new TrackInfoLoadListener(this, item);
               boolean isAsset = item.isAsset();
               if (isAsset) {
                  final AssetInfoTask assetTask = new AssetInfoTask(listener);
                  trackInfoTask = assetTask;
                  try {
                     String path = item.uri;
                     // The playlist folder prefixes the asset path: folder "radio" with uri
                     // "a.mp3" opens "radio/a.mp3"; a null or empty folder leaves the uri as it
                     // is.
                     final String assetDir = (playlist != null) ? playlist.folder : null;
                     if ((assetDir != null) && !"".equals(assetDir)) {
                        path = assetDir + "/" + path;
                     }
                     assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingItem = null;
                     if (handler != null) handler.post(new ResetTrackInfoTask(this, item));
                  }
               } else {
                  final RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                  trackInfoTask = urlTask;
                  urlTask.execute(new String[] {item.uri});
               }
            }
         } else {
            // With no pending item, for example when the dialog is re-prepared after recreation
            // without one, the progress dialog is removed and an error toast shown.
            if (handler != null) handler.post(new ErrorToastTask(this));
         }
      }
   }

   /**
    * Each dialog is built once per id until removeDialog discards it. The progress dialog's cancel
    * aborts the lookup; the info dialog's content view is kept in trackInfoView for
    * onPrepareDialog and onSaveInstanceState.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      switch (id) {
         case DialogIds.DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // When the task has already finished, cancel does nothing here; the finished
                  // result removes the dialog itself.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingItem = null;
                     // removeDialog discards the instance so the next showDialog builds a fresh
                     // one and onPrepareDialog starts a new lookup.
                     removeDialog(DialogIds.DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            dialog = progressDialog;
            break;

         case DialogIds.DIALOG_TRACK_INFO:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                        // Both OK and cancel clear the flag so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  });
            dialog = alertBuilder.create();
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Context items carry the playlist index as their item id and the action as their group id (see
    * onCreateItemContextMenu); an item id of -1 is not a track and goes to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }

      final int groupId = item.getGroupId();
      // Track info only records the item and opens the progress dialog; the actual lookup starts
      // in onPrepareDialog.
      if (groupId == GroupIds.TRACK_INFO) {
         if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
               pendingItem = audioItem;
               showDialog(DialogIds.DIALOG_GETTING_TRACK_INFO);
            }
         }
         return true;
      }

      boolean logPlay = false;
      switch (groupId) {
         // Each sound action first needs the write-settings grant: with it, the storage-permission
         // step runs now; without it, the settings explanation dialog opens and the flow resumes
         // in onActivityResult.
         case GroupIds.RINGTONE:
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  applyRingtoneAfterPermission(RequestIds.RINGTONE, position);
               } else {
                  showWriteSettingsDialog(RequestIds.RINGTONE, position);
               }
            }
            break;

         case GroupIds.NOTIFICATION:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  applyRingtoneAfterPermission(RequestIds.NOTIFICATION, position);
               } else {
                  showWriteSettingsDialog(RequestIds.NOTIFICATION, position);
               }
            }
            break;

         case GroupIds.ALARM:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  applyRingtoneAfterPermission(RequestIds.ALARM, position);
               } else {
                  showWriteSettingsDialog(RequestIds.ALARM, position);
               }
            }
            break;

         case GroupIds.SHARE:
            if (shareEnabled) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     // The text is the "listening to" line for the item; if it comes out empty,
                     // the app's name is used instead.
                     String text = getNowPlayingText(audioItem);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;

         // Builds a PLAY intent for the track and wraps it in a PendingIntent that the cache
         // service fires after the download, so the track plays once it is cached. Two
         // RequestCodes.next() values keep this PendingIntent and the playlist-load one distinct.
         case GroupIds.DOWNLOAD_AND_PLAY:
            if (playlist != null) {
               final AudioItem audioItem = playlist.getItem(position);
               if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  final int requestCode = RequestCodes.next();
                  final Playlist currentPlaylist = playlist;
                  final String title = audioItem.title;
                  final Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio188214_PlaylistManager.getPackagePrefix());
                  if ((title != null) && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                  }
                  // A PendingIntent for loading the saved playlist travels with the play intent.
                  final Intent loadIntent = Radio188214_PlaylistManager.createLoadIntent(this, "Radio188214_playlist.json");
                  playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (playPendingIntent != null) {
                     // When bound, the cache service is called directly; otherwise the same
                     // request goes out as a DOWNLOAD intent with autoplay set, so the action
                     // works before the binding completes.
                     if (cacheService != null) {
                        cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                     } else {
                        final Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                     }
                     logPlay = true;
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         // A plain download for a downloadable, non-live item, by direct call when bound or by a
         // DOWNLOAD intent with autoplay false.
         case GroupIds.DOWNLOAD:
            if (playlist != null) {
               final AudioItem audioItem = playlist.getItem(position);
               if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (cacheService == null) {
                     final Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  } else {
                     cacheService.download(audioItem.uri);
                  }
               }
            }
            break;

         case GroupIds.CANCEL_DOWNLOAD:
            // Cancelling needs a bound cache service; without one this does nothing.
            if ((playlist != null) && (cacheService != null)) {
               final AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;

         case GroupIds.PLAY:
         case GroupIds.PLAY_ALTERNATE:
            playTrack(position);
            logPlay = true;
            break;

         // Pause and stop act only when the chosen row is the current index of the very playlist
         // the service is playing; on any other row they do nothing.
         case GroupIds.PAUSE:
            if ((audioService != null) && (playlist != null)
                  && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

         case GroupIds.STOP:
            if ((audioService != null) && (playlist != null)
                  && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

         // For the row being played, playback is stopped and its saved progress set to 0; for any
         // other row only the saved progress is reset, and only when the cache service is bound.
         // The list is redrawn only if something changed.
         case GroupIds.RESET_POSITION:
            if ((audioService != null) && (playlist != null)) {
               boolean needNotify = false;
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();
                  if (cacheService != null) {
                     cacheService.setItemProgress(playlist.getUri(position), 0);
                  }
                  needNotify = true;
               } else if (cacheService != null) {
                  cacheService.setItemProgress(playlist.getUri(position), 0);
                  needNotify = true;
               }
               if (needNotify) {
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               }
            }
            break;

         case GroupIds.DELETE_DOWNLOAD:
            if (playlist != null) {
               final AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  if (cacheService == null) {
                     final Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                     startService(deleteIntent);
                  } else {
                     cacheService.deleteFromCache(audioItem.uri);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      // Only the play actions (download-and-play, play, play alternate) log a "Play" analytics
      // event.
      if (logPlay) {
         getAnalyticsEvent();
         getActivityTitleForAnalytics();
         Analytics.logEvent("Radio", "Play", "Radio188214");
      }
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean activityMenu = false;
      switch (item.getItemId()) {
         // This screen keeps no current-track position to jump to, so the item only shows a toast.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            activityMenu = true;
            break;

         // Refresh saves the scroll position before expanding, so the new list can be scrolled
         // back to the same place.
         case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio188214");
            activityMenu = true;
            break;

         // With a service track, the text is the "listening to" line for the now-playing text
         // (unless it is the no_track string), followed by a space and the uri when the item is
         // remote. Without one, it falls back to the playlist's current item, then to the app
         // name.
         case R.id.share:
            String text = "";
            if ((audioService != null) && audioService.hasTrack()) {
               final String nowPlaying = audioService.getNowPlayingText();
               if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, nowPlaying);
               }
               final AudioItem nowPlayingItem = audioService.getCurrentItem();
               if ((nowPlayingItem != null) && nowPlayingItem.isRemote()) {
                  if (text.length() > 0) text += " ";
                  text += nowPlayingItem.uri;
               }
            } else {
               if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                  text = getNowPlayingText(playlist.getCurrentItem());
               }
            }
            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            activityMenu = true;
            break;

         // The shuffle cases leave activityMenu false, so the base class also sees these ids.
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         // Repeat changes are applied only when a playlist exists; otherwise the base class
         // handles the item.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               activityMenu = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               activityMenu = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               activityMenu = true;
            }
            break;

         case R.id.stop:
            if (audioService != null) {
               final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            activityMenu = true;
            break;
      }

      // Items not handled here go to the base class.
      return activityMenu || super.onOptionsItemSelected(item);
   }

   /**
    * Clears the lookup state at once, then posts the dialog work through handler. With stream info
    * the title gains a blank line and the song title, and a block of status, listener, peak,
    * maximum and bitrate lines is built; with null info or the shared empty() value, only the item
    * title and an empty block are shown.
    */
   private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
      trackInfoTask = null;
      pendingItem = null;
      if (handler != null) handler.post(new Runnable() {
         @Override
         public void run() {
            // Remove the "waiting" dialog.
            removeDialog(DialogIds.DIALOG_GETTING_TRACK_INFO);

            String streamInfo;
            // empty() is compared by identity, so only that shared instance counts as no info.
            if ((info != null) && (info != TrackInfo2.empty())) {
               final String delim = System.getProperty("line.separator");
               trackInfoTitle = (info.getSongTitle().length() > 0)
                     ? item.title + delim + delim + info.getSongTitle()
                     : item.title;

               StringBuilder sb = new StringBuilder()
                     .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                     .append(delim)
                     .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                     .append(delim)
                     .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                     .append(delim)
                     .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                     .append(delim)
                     .append(getString(R.string.metadata_bitrate, info.bitrate));
               streamInfo = sb.toString();
            } else {
               trackInfoTitle = item.title;
               streamInfo = "";
            }

            trackInfoShoutcast = streamInfo;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DialogIds.DIALOG_TRACK_INFO);

            differsFromLastBadHtml(item.uri);
         }
      });
   }

   /**
    * Receives live-stream lookups and hands the result, possibly null, to showTrackInfo for the
    * item it was built with.
    */
   protected class TrackDownloadListener implements TrackInfoTask.Listener
   {
      private AudioItem item;

      public TrackDownloadListener(Radio188214 activity, AudioItem item) {
         this.item = item;
      }

      @Override
      public void onResult(TrackInfo2 info) {
         showTrackInfo(item, info);
      }
   }

   /**
    * Receives asset and remote file lookups; a null result gives empty title, artist, album and
    * year. The lookup state is cleared at once and the dialog update is posted through handler.
    */
   protected class TrackInfoLoadListener implements TrackInfoTask.Listener
   {
      private AudioItem item;

      public TrackInfoLoadListener(Radio188214 activity, AudioItem item) {
         this.item = item;
      }

      @Override
      public void onResult(TrackInfo2 info) {
         final String title = info != null ? info.title : "", artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
         trackInfoTask = null;
         pendingItem = null;
         if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DialogIds.DIALOG_GETTING_TRACK_INFO);
               trackInfoTitle = title;
               trackInfoArtist = artist;
               trackInfoAlbum = album;
               trackInfoYear = year;
               trackInfoShoutcast = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DialogIds.DIALOG_TRACK_INFO);
            }
         });
      }
   }

   /**
    * Posted when an asset cannot be opened; it shows the dialog with the item's basic details by
    * passing null info.
    */
   protected class ResetTrackInfoTask implements Runnable
   {
      private AudioItem item;

      public ResetTrackInfoTask(Radio188214 activity, AudioItem item) {
         this.item = item;
      }

      @Override
      public void run() {
         // Fall back to the basic information of the item.
         showTrackInfo(item, null);
      }
   }

   /**
    * Posted when the progress dialog has no item to look up: it removes that dialog and shows an
    * error toast.
    */
   protected class ErrorToastTask implements Runnable
   {
      private Radio188214 activity;
      public ErrorToastTask(Radio188214 activity) {
         this.activity = activity;
      }

      @Override
      public void run() {
         removeDialog(DialogIds.DIALOG_GETTING_TRACK_INFO);
         Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Play hands this playlist to the service and plays its current index, or 0 without a playlist.
    * Pause and stop just send the matching action.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int playerTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
               playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playerTrackIndex);
               playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
               startService(playIntent);

               getAnalyticsEvent();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Radio188214");
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
         } else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist;
            // otherwise only the local selection moves and the list is redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
               Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(prevIntent);
            } else if (playlist != null) {
               playlist.previous();
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(nextIntent);
            } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceMode.MANUAL);
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new mode.
            final Playlist.ShuffleMode currentShuffle = getShuffleMode();
            if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no
            // playlist it starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeat) {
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

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * On connection the service reference is taken from the binder, the UI refreshed, and the two
    * playlists reconciled. An equal service playlist replaces this activity's instance so both
    * share one object; an empty or missing one is given this activity's playlist. Then at most one
    * auto-play runs.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder serviceBinder)
      {
         audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
         serviceBound = true;
         isProgressEnabled();
         updatePlaybackUi();
         // A paused service playing this list makes the time text blink right away.
         if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
         }
         if (playlist != null) {
            if (audioService != null) {
               final Playlist servicePlaylist = audioService.getPlaylist();
               // A service playlist that is non-empty but differs from this one is left alone, and
               // the auto-play rules below decide whether to replace it.
               if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                  // The service has a playlist.
                  if (playlist.isSameAs(servicePlaylist)) {
                     // The service has the same playlist, so use the service's instance.
                     playlist = servicePlaylist;
                     audioService.playerType = 3;
                     audioService.setAutoPlay(isCacheListEnabled());
                     isCacheListEnabled();
                     final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                     if (adapter != null) adapter.setPlaylist(servicePlaylist);
                  }
               } else {
                  // The service does not have a playlist, so give it this activity's playlist.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  audioService.setAutoPlay(isCacheListEnabled());
               }
               isCacheListEnabled();
               // A track index passed in the launching intent wins over the default start; it is
               // used once, then cleared to -1 so a rebind does not play it again. As in
               // updatePlaylistAdapter, auto-play happens only when the service is stopped, or
               // paused on another playlist.
               boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
               if (autoPlayTrack >= 0) {
                  if (canAutoPlay) {
                     playTrack(autoPlayTrack);
                  }
                  autoPlayTrack = -1;
                  shouldRefreshPlaylist = false;
                  return;
               }
               // A fresh launch without a requested track plays track 0, but only if the service
               // is stopped or paused on another playlist; the flag is cleared either way.
               if (shouldRefreshPlaylist) {
                  if (canAutoPlay) {
                     playTrack(0);
                  }
                  shouldRefreshPlaylist = false;
               }
            }
         }
      }

      // Only the bound flag is cleared here.
      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         serviceBound = false;
      }
   };

   /**
    * On connection the cache service switches to the shared "audio_cache.dat" file and is asked to
    * load and delete this activity's own cache file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder serviceBinder)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
         cacheBound = true;
         cacheService.switchToFile("audio_cache.dat");
         cacheService.requestLoadAndDelete("Radio188214_cache.dat");
         isCacheListEnabled();
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         cacheHelper = null;
         isCacheListEnabled();
      }
   };

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         isCacheListEnabled();
      }
   }

   /**
    * False when the cache service is not bound or the name is null or empty; otherwise it checks
    * the file at the path the cache service gives for that name.
    */
   private boolean isCacheFilePresent(String fileName) {
      return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(cacheService.getFilePath(fileName)).exists();
   }

   /**
    * Publishes the playlist through setCurrentPlaylist before starting the SAVE action with the
    * playlist file name.
    */
   private void savePlaylist() {
      final Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.action.SAVE", null, this, Radio188214_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio188214_playlist.json");
      Radio188214_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Every broadcast is dropped unless the service is playing this activity's playlist, so a
    * different list playing elsewhere never changes these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }

         RecyclerView.Adapter adapter = null;
         if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
            final String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
            intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
            // The state name must match an AudioService.PlaybackState constant; for a null or
            // unknown name, Enum.valueOf throws.
            final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {
               // Preparing shows the now-playing text and resets the time to 0:00; Playing
               // refreshes the whole UI; Paused starts blinking; Stopped resets the progress and
               // clears the title unless it already shows the no_track text.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) seekBar.setProgress(0);
                  setTimeText("0:00");
                  break;

               case Playing:
                  isCacheSyncEnabled();
                  isProgressEnabled();
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;

               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;

               default:
                  break;
            }
            // After any state change the list is redrawn so the row highlight follows the service.
            adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
            // The seek bar is updated only when it was cached earlier; the time text is updated in
            // both branches.
            if (seekBar != null) {
               int progress = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
               seekBar.setProgress(progress);
               setTimeText(formatTime(progress));
            } else {
               isProgressEnabled();
               int progress = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
               setTimeText(formatTime(progress));
            }
         } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            isNowPlayingEnabled();
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track string. Non-empty text is replaced by an empty
            // string while the service is stopped and the title is not already no_track, so a
            // stopped player shows no stale name.
            if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
               if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                     && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            } else {
               nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to do; the adapter highlights the current item.
         } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
            // An error message replaces the track title; a missing message changes nothing.
            final String error = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
            if (error != null) {
               setTrackTitle(error);
            }
         }
      }
   }

   /**
    * Receives RINGTONE_SET and ERROR from the ringtone service; neither broadcast changes this
    * activity's state.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * LOADED and EXPANDED both adopt the manager's playlist with repeat off and the current shuffle
    * mode, align it with the service and redraw the list. LOADED also saves it again and refreshes
    * playback. NOT_LOADED falls back to expanding, and EXPANDED or an ERROR_EXPANDING stops the
    * spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if ("com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // playPlaylist is computed before the field is replaced, so it compares the service's
            // list with the old playlist: true when the service has none or an equal one.
            boolean playPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
            final Playlist.RepeatMode savedRepeat = Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode savedShuffle = getShuffleMode();
            // A null playlist from the manager leaves everything as it was.
            Playlist newPlaylist = Radio188214_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = savedRepeat;
               playlist.shuffleMode = savedShuffle;
               updateSelectionFromPlaylist(playlist);
               updatePlaylistAdapter();
               savePlaylist();
               if (playPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               isCacheSyncEnabled();
               isProgressEnabled();
               updatePlaybackUi();
               if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                  startBlinking();
               }
               isCacheListEnabled();
            }
         } else if ("com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
            final Playlist.RepeatMode savedRepeat = Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode savedShuffle = getShuffleMode();
            Playlist newPlaylist = Radio188214_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = savedRepeat;
               playlist.shuffleMode = savedShuffle;
               updateSelectionFromPlaylist(playlist);
               updatePlaylistAdapter();
               if (playPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               isCacheListEnabled();
            }
            stopRefreshAnimation();
         } else if ("com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist has been saved.
         } else if ("com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String errorString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
            if (errorString != null) {
               // The status string must name a PlaylistStatus constant, or valueOf throws.
               final PlaylistStatus error = PlaylistStatus.valueOf(errorString);
               switch (error) {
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
    * Seeds the manager with an empty playlist that carries the name, source, modes and owner, then
    * passes the four resource array ids and the file name, asking it to save after expanding. The
    * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
    */
   private void expandPlaylist() {
      final Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio188214_PlaylistManager.class);

      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.name = "Radio188214/radio_playlist_90";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();
      Radio188214_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio188214_track_files);
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio188214_track_titles);
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio188214_track_descriptions);
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio188214_track_types);
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio188214_playlist.json");
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Asks the manager to load the saved playlist file if it is no older than the given age, for
    * example 86,400,000 ms for one day; PLAYLIST_LOADED installs it and PLAYLIST_NOT_LOADED makes
    * the receiver expand the list instead.
    */
   private void loadPlaylistIfStale(long defaultMaxAgeMilliseconds) {
      final Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.action.LOAD", null, this, Radio188214_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio188214_playlist.json");
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMilliseconds);
      startService(intent);
   }

   @Override
   public void onItemClick(int index) {
      // A negative index, such as a click on a row not bound to a position, is ignored.
      if (index < 0) return;

      playTrack(index);

      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio188214");
   }

   /**
    * The row index is stored as each item's id so onContextItemSelected can find the track. The
    * header is the track title, or a generic title when the item is missing.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int index) {
      if ((playlist != null) && playlist.isValidIndex(index)) {
         final AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GroupIds.TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // Ringtone is offered only on a device with a phone radio, and the sound entries only
         // when their switches are on.
         if (ringtoneEnabled && isCellularPhone()) {
            menu.add(GroupIds.RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(GroupIds.NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(GroupIds.ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(GroupIds.SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
         }
         // The offline cache's items, for a file that can be downloaded
         if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
            if ((cacheService != null) && cacheService.isCached(item.uri)) {
               menu.add(GroupIds.DELETE_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
               menu.add(GroupIds.DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
            }
         }
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Returning from the system write-settings screen, a granted permission resumes the saved
      // sound request with the storage-permission step; a refusal drops it.
      switch (requestCode) {
         case RequestIds.WRITE_SETTINGS:
            if (canWriteSettings()) {
               if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                  applyRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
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
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Moves the playlist's current index first, then fetches the item through the adapter, so
    * nothing happens before an adapter is attached or while the service is unbound. On success the
    * title view is dropped so it is looked up again, and either a binding starts or the UI
    * refreshes.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) playlist.setCurrentIndex(trackIndex);
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
      if (audioItem != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            this.trackTitleView = null;
            // A missing binding is re-established with the same PLAY intent so the controls
            // reconnect.
            if (!serviceBound) {
               serviceBinding = true;
               bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
               updatePlaybackUi();
            }
         }
      }
   }

   private boolean isPlayingThisPlaylist() {
      // Needs both a service and a playlist; equality is decided by Playlist.isSameAs, not by
      // identity.
      return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * A missing TelephonyManager also counts as a phone, so ringtone options stay available in that
    * case.
    */
   private boolean isCellularPhone() {
      final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Does nothing unless the service plays this playlist. The title is set only when its view is
    * not cached yet, a position of -1 shows "0:00", and while playing a single progressUpdater
    * chain is restarted one second out.
    */
   private void updatePlaybackUi() {
      if ((audioService != null) && isPlayingThisPlaylist()) {
         if (audioService.hasTrack()) {
            if (trackTitleView == null) {
               this.setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
            setTimeText(timeText);
            if (audioService.isPlaying() && (currentTimeView != null)) {
               // Removing first keeps repeated calls from stacking several one-second update
               // chains.
               currentTimeView.removeCallbacks(progressUpdater);
               currentTimeView.postDelayed(progressUpdater, 1000);
            }
         } else {
            setTimeText("0:00");
         }

         boolean isPlaying = audioService.isPlaying();
         updatePlayPauseButtons(isPlaying);
      }
   }

   /**
    * statusText is recorded even when the view is missing, so the text is still saved with the
    * instance state.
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

   private void setTimeText(String timeText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   private void resetProgress() {
      if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) seekBar.setProgress(0);
      setTimeText("0:00");
   }

   private void startBlinking() {
      if (blinkTimer != null) blinkTimer.start();
   }

   /**
    * Blinking stops only when the time view exists, and the view is then left visible rather than
    * hidden mid-blink.
    */
   private void stopBlinking() {
      if ((blinkTimer != null) && (currentTimeView != null)) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // Buttons show "playing" only when the service plays this playlist, so another list playing
      // leaves Play visible here.
      boolean buttonsPlaying = isPlaying && isPlayingThisPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (buttonsPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (buttonsPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Polls the service once a second: the seek bar and time follow its position, and -1 shows
    * "0:00". The runnable reposts itself only while playing, so a pause or stop ends the chain.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int progress = audioService.getPosition();
               if (progress != -1) {
                  seekBar.setProgress(progress);
                  setTimeText(formatTime(progress));
               } else {
                  seekBar.setProgress(progress);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               isProgressEnabled();
               int progress = audioService.getPosition();
               if (progress != -1) {
                  setTimeText(formatTime(progress));
               } else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Each tick shows or hides the time view and flips blinkVisible. Starting from false, the first
    * tick hides the text, the next shows it, and so on.
    */
   private BlinkController blinkTimer = new BlinkController(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   private boolean blinkVisible = false;

   /**
    * Builds "title (artist, album, year)" from whichever parts are non-empty; example: "Song" with
    * artist "A" and year "1999" gives "Song (A, 1999)". Remote items add a space and the uri, an
    * item without a title uses its uri, and the result is wrapped in the listening_to string.
    */
   private String getNowPlayingText(AudioItem item) {
      String trackTitle = "";
      if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
         final String title = item.title;
         final String artist = item.artist;
         final String album = item.album;
         final String year = item.year;
         final boolean artistExists = (artist != null) && (artist.length() > 0);
         final boolean albumExists = (album != null) && (album.length() > 0);
         final boolean yearExists = (year != null) && (year.length() > 0);
         trackTitle = title;
         if (artistExists || albumExists || yearExists) {
            trackTitle += " (";
            if (artistExists) {
               trackTitle += artist;
               if (albumExists) {
                  trackTitle += ", " + album;
               }
               if (yearExists) {
                  trackTitle += ", " + year;
               }
            } else if (albumExists) {
               trackTitle += album;
               if (yearExists) {
                  trackTitle += ", " + year;
               }
            } else if (yearExists) {
               trackTitle += year;
            }
            trackTitle += ")";
         }
         if (item.isRemote()) {
            if (trackTitle.length() > 0) trackTitle += " ";
            trackTitle += item.uri;
         }
      } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
         trackTitle = item.uri;
      }

      return getString(R.string.listening_to, trackTitle);
   }

   /**
    * Created with the activity on its thread, so work posted here, such as dialogs and toasts,
    * runs on that thread.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;

   /**
    * False for a null uri or one equal to lastBadHtml; only a different, non-null uri gets a new
    * stream lookup.
    */
   private boolean differsFromLastBadHtml(String html) {
      return (html != null) && !html.equals(lastBadHtml);
   }

   /**
    * Without the menu item, the request is remembered in progressPending for onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if (refreshMenuItem != null) {
         refreshMenuItem.setActionView(R.layout.refresh_action_view);
         progressPending = false;
      } else {
         progressPending = true;
      }
   }

   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         refreshMenuItem.setActionView(null);
      }
      progressPending = false;
   }

   /**
    * Attaches a PlaylistAdapter the first time and afterwards only swaps its playlist, then
    * restores the scroll. Once a service exists it applies the same auto-play rule as
    * onServiceConnected: a requested track, or track 0 on a fresh launch, plays only if the
    * service is stopped or paused on another list.
    */
   private void updatePlaylistAdapter() {
      if (recyclerView == null) return;

      final RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();

      if (currentAdapter == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio188214));
      } else {
         final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) adapter.setPlaylist(playlist);
      }

      restoreScrollPosition();

      if ((playlist != null) && (audioService != null)) {
         if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else {
            // With no pending start there is nothing more to do.
            if (!shouldRefreshPlaylist) {
               return;
            }
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
               playTrack(0);
            }
         }
         shouldRefreshPlaylist = false;
      }
   }

   /**
    * Shared file for the repeat and shuffle choices, separate from the activity-private
    * preferences that hold the scroll position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
   }

   private void saveScrollPosition() {
      if (layoutManager != null) {
         // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully visible,
         // and that is stored as 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
         // Preferences private to this activity; restoreScrollPosition reads "listIndex" from the
         // same place.
         final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
               edit.putInt("listIndex", listIndex);

               if (playlist != null) {
                  edit.putString("playerState", playlist.playbackState.name());
                  final int trackPosition = playlist.getCurrentIndex();
                  edit.putInt("currentTrack", trackPosition);
               }

               // commit writes synchronously, so the values are stored before the activity can be
               // stopped.
               edit.commit();
            }
         }
      }
   }

   private void restoreScrollPosition() {
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // Without a saved value the list starts at row 0.
         final int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   // Hands the new playlist to the audio service, keeping the service's current track selected.
   private void updateSelectionFromPlaylist(Playlist newPlaylist) {
      // When the service's list does not match the current one but equals the new one, the
      // service's current item is located in the new list: by its stored index if it still points
      // to that item, else by indexOf, else by uri. If the service plays an unrelated list,
      // nothing is handed over.
      if ((audioService != null) && (newPlaylist != null)) {
         final Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  final AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new playlist takes the service's playback state before the service receives it.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Shuffle mode comes from the playlist, then from the service, and otherwise defaults to
    * SEQUENTIAL.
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
    * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
    * shows a toast only when a message is given; the menu passes null, the indicator a message.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) audioService.setRepeatMode(mode);
      if (playlist != null) playlist.repeatMode = mode;

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString("REPEAT_MODE", mode.name());
            edit.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Updates both this playlist and the service's list, stores the name under PLAYLIST_MODE, and
    * toasts as setRepeatMode does.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) playlist.shuffleMode = mode;
      final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString("PLAYLIST_MODE", mode.name());
            edit.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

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
    * The same listener serves both buttons, so it must switch on which to tell OK from Cancel.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   /**
    * Records the pending request first so the permission callbacks know what to do. Without
    * storage permission, either the explanation dialog or the system request follows and
    * onRequestPermissionsResult finishes the job; with it, the sound is set at once and the
    * pending pair cleared.
    */
   private void applyRingtoneAfterPermission(int requestCode, int position) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = position;

      int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
         // After the explanation, OK requests the permission using the saved pendingRequestCode;
         // Cancel, Back or dismissal clears the pending pair.
         if (shouldShowRationale) {
            // Show an explanation to the user; after the user
            // sees the explanation, try again to request the permission.

            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Request the permission.
                        ActivityCompat.requestPermissions(Radio188214.this,
                              new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            };

            showConfirmDialog(message, onClickListener, onCancelListener);
         } else {
            // Request the permission.
            ActivityCompat.requestPermissions(this,
                  new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
            // The callback method gets the result of the request.
         }
      } else {
         // Permission has already been granted.
         switch (requestCode) {
            case RequestIds.RINGTONE:
               setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
               break;

            case RequestIds.NOTIFICATION:
               setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case RequestIds.ALARM:
               setSystemSound(position, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Before Android M, writing system settings needed no runtime grant, so this is always true
    * there.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }

   /**
    * OK opens the system screen that grants write-settings access to this package; its result
    * returns to onActivityResult as WRITE_SETTINGS (50), and any other answer clears the pending
    * pair.
    */
   private void showWriteSettingsDialog(int requestCode, int position) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = position;

      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // Request the permission.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                  startActivityForResult(intent, RequestIds.WRITE_SETTINGS);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      };

      showConfirmDialog(message, onClickListener, onCancelListener);
   }

   /**
    * Checks in order: storage mounted, a playlist, a valid index, a non-live item, and for
    * ringtones a phone radio. When all pass, the item, folder and type go to SetRingtoneService;
    * each failed check shows its own toast.
    */
   private void setSystemSound(int position, int type) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
            if (audioItem != null) {
               if (!audioItem.type.isLiveStream()) {
                  if (isCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  } else {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               } else {
                  String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                  Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
               }
            } else {
               String toastText = getString(R.string.error_could_not_get_selected_item);
               Toast.makeText(Radio188214.this, toastText, Toast.LENGTH_LONG).show();
            }
         } else {
            String toastText = getString(R.string.error_no_playlist);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
         }
      } else {
         String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
         Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Alarm, ringtone and notification map to their label strings; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeLabel(int ringtoneType) {
      int labelId;
      if (ringtoneType != RingtoneManager.TYPE_ALARM) {
         switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
               labelId = R.string.ringtone;
               break;

            case RingtoneManager.TYPE_NOTIFICATION:
               labelId = R.string.notification_sound;
               break;

            default:
               throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
         }
      } else {
         labelId = R.string.alarm_sound;
      }
      return getString(labelId);
   }

   /**
    * Bundle keys shared by onSaveInstanceState and onCreate; a value read under one key must be
    * written under the same one.
    */
   private static class StateKeys
   {
      public static final String LastBad7Html = "LastBad7Html";
      public static final String ShowingTrackInfo = "ShowingTrackInfo";
      public static final String GettingTrackInfo = "GettingTrackInfo";
      public static final String TrackInfoTitle = "TrackInfoTitle";
      public static final String TrackInfoAlbum = "TrackInfoAlbum";
      public static final String TrackInfoArtist = "TrackInfoArtist";
      public static final String TrackInfoYear = "TrackInfoYear";
      public static final String TrackInfoDescription = "TrackInfoDescription";
      public static final String TrackInfoScrollY = "TrackInfoScrollY";
      public static final String TrackInfoShoutcast = "TrackInfoShoutcast";
      public static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
      public static final String NeedRefreshAction = "NeedRefreshAction";
      public static final String PlaylistIsExpandable = "PlaylistIsExpandable";
      public static final String StatusText = "StatusText";
   }

   /**
    * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
    */
   private static class DialogIds
   {
      public static final int DIALOG_TRACK_INFO = 2;
      public static final int DIALOG_GETTING_TRACK_INFO = 3;
   }

   /**
    * The first three are the permission request codes that onRequestPermissionsResult switches on;
    * WRITE_SETTINGS is the request code of the system settings screen.
    */
   private static class RequestIds
   {
      public static final int RINGTONE = 1;
      public static final int NOTIFICATION = 2;
      public static final int ALARM = 3;
      public static final int WRITE_SETTINGS = 50;
   }

   /**
    * Context-menu group ids, each naming one action that onContextItemSelected switches on.
    */
   private static class GroupIds
   {
      public static final int RINGTONE = 1;
      public static final int NOTIFICATION = 2;
      public static final int ALARM = 3;
      public static final int SHARE = 4;
      public static final int TRACK_INFO = 6;
      public static final int DOWNLOAD_AND_PLAY = 11;
      public static final int DOWNLOAD = 12;
      public static final int CANCEL_DOWNLOAD = 13;
      public static final int PLAY = 14;
      public static final int PLAY_ALTERNATE = 15;
      public static final int PAUSE = 16;
      public static final int STOP = 17;
      public static final int RESET_POSITION = 18;
      public static final int DELETE_DOWNLOAD = 19;
   }

   /**
    * Reconciles cache records with files on storage and with the service's playback in the
    * background, and redraws the list on the main thread if anything changed. activity is read
    * without a null check, so it must be set before execute.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
   {
      Radio188214 activity;

      @Override
      protected void onPostExecute(Boolean bNeedNotify) {
         // A cancelled run, or one that changed nothing, leaves the list as it is.
         if (!isCancelled() && bNeedNotify && (activity.recyclerView != null)) {
            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected Boolean doInBackground(Object... params) {
         boolean bNeedNotify = false;

         final Playlist playlist = activity.playlist;
         // Nothing is checked without a playlist or a bound cache service.
         if ((playlist != null) && (activity.cacheService != null)) {
            final boolean storageReadable = isExternalStorageMounted();
            final boolean downloadAllowed = NetworkState.isOnline();
            if (activity.audioService != null) {
               final boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // AudioItem.empty() stands in when another playlist is playing, so no item in this
               // list matches the service's item.
               final AudioItem serviceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem playlistItem = activity.playlist.getItem(i);
                  if (playlistItem == null) continue;
                  String key = playlistItem.uri;
                  boolean bIsCurrentPlaylistItem = playlistItem.isSameAs(serviceItem);
                  // For downloaded items: a cached flag whose file is gone or unreadable is
                  // cleared; a DOWNLOADED record without the flag gets it when the file exists,
                  // and otherwise goes back to NONE.
                  if (activity.cacheService.isDownloaded(key)) {
                     CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                     if (cacheItem.cached) {
                        if (!(storageReadable && activity.isCacheFilePresent(cacheItem.fileName))) {
                           activity.cacheService.setItemFlag(key, false);
                           bNeedNotify = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (storageReadable && activity.isCacheFilePresent(cacheItem.fileName)) {
                           activity.cacheService.setItemFlag(key, true);
                        } else {
                           activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                        }
                        bNeedNotify = true;
                     }
                     CacheItem.CacheState cacheState = cacheItem.state;
                     // While online, queued downloadable non-live items are started; a PLAYING or
                     // STREAMING record on a row that is not the current service track is set to
                     // STOPPED.
                     if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                        if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                           activity.cacheService.download(playlistItem.uri);
                        }
                     } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                           && (!isSamePlaylist || !bIsCurrentPlaylistItem)) {
                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                        bNeedNotify = true;
                     }
                  }
                  // Mark the cache item of the track that is currently playing or paused.
                  if (isSamePlaylist && bIsCurrentPlaylistItem) {
                     final AudioCacheService aService;
                     final CacheItem.CacheState playState;
                     // The current track is marked STREAMING or PLAYING while the service plays,
                     // or PAUSED while paused; in any other state the row is skipped.
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           aService = activity.cacheService;
                           playState = CacheItem.CacheState.STREAMING;
                        } else {
                           aService = activity.cacheService;
                           playState = CacheItem.CacheState.PLAYING;
                        }
                     } else {
                        if (!activity.audioService.isPaused()) {
                           continue;
                        }
                        aService = activity.cacheService;
                        playState = CacheItem.CacheState.PAUSED;
                     }
                     aService.setItemStatus(key, playState);
                     bNeedNotify = true;
                  }
               }
            } else {
               // Without a player service only the file checks run: a cached flag with its file
               // present is skipped, a missing file clears the flag, and a DOWNLOADED record is
               // flagged or reset to NONE.
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem playlistItem = activity.playlist.getItem(i);
                  if (playlistItem == null) continue;
                  String key = playlistItem.uri;
                  if (activity.cacheService.isDownloaded(key)) {
                     CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                     if (cacheItem.cached) {
                        if (storageReadable && activity.isCacheFilePresent(cacheItem.fileName)) {
                           continue;
                        }
                        activity.cacheService.setItemFlag(key, false);
                     } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                           continue;
                        }
                        if (storageReadable && activity.isCacheFilePresent(cacheItem.fileName)) {
                           activity.cacheService.setItemFlag(key, true);
                        } else {
                           activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                        }
                     }
                     bNeedNotify = true;
                  }
               }
            }
         } else if (activity.playlist != null) {
            final AudioCacheService aService = activity.cacheService;
         }

         return bNeedNotify;
      }

      @Override
      protected void onCancelled() {
      }
   }
}
