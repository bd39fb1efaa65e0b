/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView and drives playback through a
 * bound AudioService, with an AudioCacheService bound alongside for downloads and cached files. A
 * playlist comes from one of two places: a fixed list built from resource arrays in onCreate, or
 * an expandable list that Radio123607_PlaylistManager loads, expands or saves and reports back by
 * local broadcast. onStart binds both services and registers three broadcast receivers, and onStop
 * undoes each of these. The playlist, the service's own playlist and the adapter are reconciled in
 * onServiceConnected, applyPlaylist and the playlist receiver, so the service and the list agree
 * on the current track. Track details are fetched behind progress dialog 3 and shown in dialog 2.
 * Setting a ringtone, notification or alarm sound goes through write-settings and storage
 * permission checks that keep their progress in pendingType and pendingIndex.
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

public class Radio123607 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
   	/**
   	 * Holds -1 until onCreate looks up the app name id; sharing falls back to that name when there
   	 * is nothing else to send.
   	 */
   	int appInfoId = -1;

	/**
	 * Flipped on each blink tick; when true, the next tick shows the time view and when false it
	 * hides it.
	 */
	private boolean blinkOn;
    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText" and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeView;
	/**
	 * Context menu group (1 ringtone, 2 notification, 3 alarm) that is waiting on a permission or
	 * settings screen; -1 when nothing is pending.
	 */
	private int pendingType = -1;
	/**
	 * Playlist index of the track waiting on the same permission flow; reset to -1 together with
	 * pendingType.
	 */
	private int pendingIndex = -1;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton stopButton;

	private Toast toast = null;
	/**
	 * Replaced by applyToolbarColor, which tints the play, pause and stop icons and the title and
	 * time text with it.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * Copied from iconColor in applyToolbarColor and then replaced by the theme's secondary color
	 * when a toolbar theme is set.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarColor;

	private Radio123607.AudioServiceReceiver audioReceiver;
	private Radio123607.SetRingtoneReceiver ringtoneReceiver;
	private Radio123607.PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker
		= new MivorioActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Created together with the activity, so posted runnables run on the thread that built it; the
	 * dialog swaps that must wait for the current callback to finish are posted here.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set before bindService and cleared in onStop only when the bind completed, so onStart does
	 * not bind a second time while a bind is still pending.
	 */
	private boolean bindRequested;
	/**
	 * True between onServiceConnected and unbinding or disconnection.
	 */
	private boolean serviceBound;
	private AudioService audioService;
    private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioHolder infoLoader;

	/**
	 * Together with the next three flags, these decide which context menu entries are offered and
	 * whether the matching selections act.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareOption = true;
	/**
	 * Cancelled and cleared in onStop so it does not outlive the service bindings.
	 */
	private Radio123607.CacheSyncTask cacheSyncTask;

	/**
	 * Inflated once by onCreateDialog for dialog 2 and filled in by onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 is meant to be visible; saved and restored so a recreated activity knows
	 * to show it again.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description inside dialog 2, restored after layout and reset to 0 for
	 * each newly fetched track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line status text built by setShoutcastInfo for live streams; empty for other tracks.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched behind dialog 3; saved as "GettingTrackInfo" so a fetch
	 * can resume after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * A stream uri that isNotLastBad compares against; while a live item's uri equals it, no
	 * stream task is started and empty info is shown instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that is loaded, expanded and saved through
	 * the playlist manager instead of being built here.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once both the playlist and the service are available; cleared
	 * once it has been acted on.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
	private Playlist playlist;

	/**
	 * Index from the "AutoPlayTrack" intent extra, or -1; it takes priority over autoPlayPending
	 * and is consumed once the service is reachable.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Display rotation recorded in onCreate; stays -1 if no display was returned.
	 */
	private int rotation = -1;

    /**
     * Each tick of the controller toggles the time view's visibility, so the elapsed time flashes
     * while playback is paused.
     */
    private BlinkController blinkController = new BlinkController(
        new Runnable() {
            @Override
            public final void run() {
                if (timeView != null) {
                    timeView.setVisibility(blinkOn
                        ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn; } } });

    /**
     * Polls the service position once a second and re-posts itself only while the service is
     * playing, so the chain ends by itself on pause or stop. A position of -1 means none: the bar
     * receives it unchanged and the text reads 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
			// When the seek bar is known it drives both the bar and the text and the next tick is
			// posted on it; the branch below, without a seek bar, posts on the time view.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position)); }
					else {
						seekBar.setProgress(position);
                        setTimeText("0:00"); }
					if (audioService.isPlaying()) {
						seekBar.postDelayed(
							Radio123607.this.progressRunnable, 1000L); }
					return; }
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position)); }
                else {
                    setTimeText("0:00"); }
				if (audioService.isPlaying()) {
					timeView.postDelayed(Radio123607.this.progressRunnable
						, 1000L); } } } };

    /**
     * Links the activity to the audio service and reconciles the two playlists once connected,
     * then handles any pending auto play.
     */
    private ServiceConnection audioConnection
		= new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cn
			, IBinder binder) {
			// The service object is taken from the binder's serviceRef rather than from a method
			// on the binder.
			audioService = (AudioService) ((ServiceBinder)
				binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// Resumes the blinking time when the service comes back paused on this same playlist.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState()
                        == AudioService.PlaybackState.Paused) {
                startBlinking(); }

			// Sync our playlist with the one the audio service holds.
			if (playlist != null && audioService != null) {
				// When the service already holds a non-empty list equivalent to ours, its instance
				// is adopted so the adapter and service share indexes and state; a different
				// non-empty list in the service is left as it is.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
                        audioService.playerType = 3;
						audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList); } } }
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false); }
                // Play pending track, as in refreshPlaylistView only when the service is stopped,
                // or paused on a different playlist.
				boolean mayPlay = audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingThisPlaylist());
				// An explicit track from the intent wins; the return skips the generic
				// play-from-start branch, and both requests are cleared even when playback was not
				// allowed.
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack); }
					autoPlayTrack = -1;
                    autoPlayPending = false;
                    return; }
                // Any track.
				if (autoPlayPending) {
					if (mayPlay) {
						playTrack(0); }
					autoPlayPending = false; } } }
		@Override
		public final void onServiceDisconnected(ComponentName cn) {
			serviceBound = false; }
	};
	/**
	 * Once connected, the cache service is pointed at the shared "audio_cache.dat" file and asked
	 * to load and then delete this activity's own cache file.
	 */
	private ServiceConnection cacheConnection
		= new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cn
			, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder)
				binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestLoadAndDelete("Radio123607_cache.dat"); }
		@Override
		public final void onServiceDisconnected(ComponentName cn) {
			cacheBound = false;
			infoLoader = null; }
	};

	@Override
    protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio123607_activity_title);
	}
	@Override
    protected String getActivityTypeForAnalytics()
    	{ return "Radio"; }
	@Override
	protected boolean getHandleCustomWindowColor()
		{ return false; }
	@Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
	@Override
	public String[] getParentClassNamesArray()
	{
        return getResources()
            .getStringArray(R.array.activity_000_classes);
	}
	@Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material"); }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Everything below expects the base activity's setup from super.onCreate to have run
		// first.
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio123607_activity_title);

        // The controls are inflated into the stub with radio_controls; with NO_ID the inflated
        // root keeps the id from its own layout instead of taking a new one, and a failed inflate
        // hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE); } }

        // Buttons are cached in fields and all route their clicks to onClick; updateControls
        // repeats the same lookup if a field is still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            playButton.setOnClickListener(this); }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this); }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop); }
        if (stopButton != null) {
            stopButton.setOnClickListener(this); }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip re-measuring.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The id is looked up only once per instance.
        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppNameId(this); }

        boolean haveSavedInstanceState = savedInstanceState != null;
        // Whether track info was being shown or fetched before recreation.
        boolean restoringTrackInfo = false;
        // Restores the track info dialog state, status text and menu flags saved by
        // onSaveInstanceState.
        if (haveSavedInstanceState) {
            restoringTrackInfo
                = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml
                = savedInstanceState.getString("LastBad7Html");
           	pendingItem = (AudioItem) savedInstanceState
               .getParcelable("GettingTrackInfo");
            // A saved in-progress fetch also counts as restoring track info, so the playlist below
            // is reloaded fresh.
            if (pendingItem != null) {
                restoringTrackInfo = true; }
            trackInfoTitle
                = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum
                = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist
                = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear
                = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast
                = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                "TrackInfoDescription");
            trackInfoScrollY
                = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText
                = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the now-playing view.
            if (statusText != null) {
                setTrackTitle(statusText); }
            startProgressWhenReady = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable"); }

		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			// The extra is honoured only on a fresh start; a recreated activity ignores it so it
			// does not restart a track.
			autoPlayTrack = haveSavedInstanceState ? -1 : intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra(
                "fromNotification", false); }

        // No auto play when recreated from saved state or started from a notification.
        autoPlayPending
            = !(haveSavedInstanceState || fromNotification);

        // While the playlist manager is not loading or expanding, an expandable list is loaded
        // through it and arrives later by broadcast. A fixed list is built here from the resource
        // arrays.
        if (!Radio123607_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the types and files arrays together.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio123607_track_types, R.array.Radio123607_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload regardless of age when restoring track info.
                long loadMaxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
                // A max age of 0 forces a fresh load; normally a saved playlist up to DAY_IN_MILLIS
                // (24 hours) old is reused.
                if (showingTrackInfo || restoringTrackInfo) {
                    loadMaxAgeMilliSecs = 0L; }
                loadPlaylist(loadMaxAgeMilliSecs); }
            else {
				// Fixed playlist: named, marked automatic, repeat off, and shuffled according to
				// getShuffleMode; at this point both the playlist and service fields are still
				// null, so that yields SEQUENTIAL.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio123607/radio_playlist_79";
				Playlist.PlaylistExpander expanderBuilder = builder.fromResources(this, R.array.Radio123607_track_files,
						R.array.Radio123607_track_titles, R.array.Radio123607_track_descriptions, R.array.Radio123607_track_types);
				expanderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				expanderBuilder.shuffleMode = getShuffleMode();
				expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
                expanderBuilder.ownerClassName = getClass().getName();
				playlist = expanderBuilder.build();
                // The service is not bound yet here, so refreshPlaylistView only fills the list
                // and leaves auto play to onServiceConnected.
                refreshPlaylistView(); } }
        else {
            // While the manager is busy and with no saved state, expandability is computed again;
            // after recreation the flags come from the Bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio123607_track_types, R.array.Radio123607_track_files);
            }
			// The manager is mid-expansion, so the spinner is shown until the EXPANDED or error
			// broadcast stops it.
			if (Radio123607_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner(); } }

		// Make hardware volume keys control media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into its container; onDelayedAdLoad repeats the same call.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is read from the window manager's default display when one is returned.
		Display display
			= ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation(); }

        // -1 asks applyToolbarColor to derive the colors from the toolbar theme.
        applyToolbarColor(-1);
	}

	/**
	 * Saves the track info dialog state and menu flags that onCreate reads back; the scroll offset
	 * is read from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        // Only an in-progress fetch is saved; a null pendingItem writes nothing under that key.
        if (pendingItem != null) {
           	outState.putParcelable("GettingTrackInfo", pendingItem); }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY); } }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(
            "StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean(
            "NeedRefreshAction", needRefreshAction);
        outState.putBoolean(
            "PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}
    /**
     * For expandable playlists the manager's stored status decides the next step: EXPANDED
     * triggers a new expansion and return, SAVED reloads the file if it is under a day old, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
			PlaylistStatus playlistStatus = Radio123607_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
                return; }
			if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); } }
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark.
		retaining = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
        super.onPause();
		// Runs on every pause so the scroll position and playback state survive leaving the
		// screen.
		saveListState();
		retaining = false;
	}
    /** Saves the list scroll position and the playlist state. */
    private void saveListState()
    {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list, is stored as row 0 so restoreListPosition always
            // gets a usable index.
            if (position == RecyclerView.NO_POSITION) {
                position = 0; }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState"
                            , playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex()); }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit(); } } }
    }
	/**
	 * Binds both services and registers the receivers; each step is guarded so a repeated start
	 * without an onStop in between does not double-bind or double-register.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

        // Re-read on each start so a preference change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

		// Start audio service.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
                		"com.mivorio.dev278432.app473381.audio.action.START",
				null, this, AudioService.class);
			// Passes the same player type value 3 that this activity sets on the service's
			// playerType everywhere else.
			intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
				3);
			bindService(intent, audioConnection,
				BIND_AUTO_CREATE); }
		// The cache service binding is guarded only by cacheBound, which onServiceConnected sets.
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE); }

		// Create receivers.
		if (audioReceiver == null) {
			IntentFilter filter
				= new IntentFilter(
					"com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio123607.AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter); } }
		if (ringtoneReceiver == null) {
			IntentFilter filter
				= new IntentFilter(
					"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio123607.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter); } }
		if (playlistReceiver == null) {
			IntentFilter filter
				= new IntentFilter(
					"com.mivorio.dev278432.app473381.Radio123607.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio123607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio123607.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio123607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio123607.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio123607.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter); } }
        // Refreshes the controls from the service when one is already known; otherwise
        // onServiceConnected does it later.
        updatePlaybackUi();
	}

	/**
	 * Reverses onStart: saves an expandable playlist, cancels the cache sync, unbinds, unregisters
	 * receivers, and stops every repeating UI callback.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, so two writes of
		// the playlist file do not overlap.
		if (playlistExpandable &&
				!Radio123607_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile(); }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null; }
		// bindRequested is reset only when the bind completed, pairing with the guard in onStart.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false; }
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false; }
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null; }
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null; }
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null; }
		// The progress runnable may be posted on either view, so callbacks are removed from both.
		if (timeView != null) {
			timeView.removeCallbacks(progressRunnable); }
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable); }
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
        stopBlinking();
        stopRefreshSpinner();
	}

	@Override
	public void onDestroy()
	{
        // Cancels any fetch so its listener does not show dialogs on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null; }
        pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A swatch of -1 means none was found, and the controls keep their background; the body color
	 * is passed on in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor
		, int toolbarBodyColor)
	{
        if (toolbarSwatchColor != -1) {
		    toolbarColor = toolbarSwatchColor;
            LinearLayout linearLayout = (LinearLayout)
                findViewById(R.id.music_controls);
		    if (linearLayout != null) {
                linearLayout.setBackgroundColor(
                    toolbarColor); } }
        applyToolbarColor(toolbarBodyColor);
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return(super.onPrepareOptionsMenu(menu));
	}
	/**
	 * Shows share as an always-visible action or removes it, and keeps refresh only when the
	 * playlist can be expanded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp); } } }
        else {
            menu.removeItem(R.id.share); }

        // Only keep the refresh action when the playlist can be expanded.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner(); } }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh); }

		return(super.onCreateOptionsMenu(
            inflater, menu, true));
	}

    /**
     * Repeat items consume the event only when a playlist exists; otherwise, like the shuffle
     * items after applying their mode, they fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                return true; }
			// Saves the scroll position before the playlist is replaced by the expansion.
			case R.id.refresh: {
                saveListState();
                requestExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
					"Refresh",
                    "Radio123607");
                return true; }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode
                        .ALL_TRACKS, null);
                    return true; }
                break; }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode
                        .OFF, null);
                    return true; }
                break; }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode
                        .ONE_TRACK, null);
                    return true; }
                break; }
            // Builds the share text from the service's now-playing text and, for a remote item,
            // its uri. Example: with now-playing text "News" on a remote item, the text is the
            // listening_to string filled with "News", then a space and the item's uri.
            case R.id.share: {
                String message = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String formatTitle = audioService.getNowPlayingText();
                    if (formatTitle != null &&
                            formatTitle.length() > 0 &&
                            !formatTitle.equals(
                                getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, formatTitle); }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " "; }
                        message += audioItem.uri; } }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem()); }

                // Share the app name when there is nothing else to share.
                if (message.length() == 0) {
                    message = getString(
						R.string.listening_to, AppInfo.getAppName(this, appInfoId)); }

			    Intent intent = new Intent(
                    Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                return true; }
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode
					.SEQUENTIAL, null);
				break; }
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode
					.SHUFFLE, null);
				break; }
			// Stops through a service intent built from the action the service itself supplies.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent); }
                return true; } }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Negative indexes are ignored; any other index is played and logged.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0) {
            return; }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio123607");
    }
    /**
     * Each entry's group id selects the action and its item id carries the track index;
     * onContextItemSelected reads both back. Groups here are 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, 12 download and 19 delete from cache.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu
    	, int viewId)
    {
    	if (playlist != null && playlist.isValidIndex(viewId)) {
	    	AudioItem audioItem = playlist.getItem(viewId);
	    	if (audioItem != null) {
	    		menu.setHeaderTitle(audioItem.title);
				menu.add(6, viewId, Menu.NONE,
					R.string.audio_context_menu_track_info); }
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title); }
			// Ringtone is offered only when ringtones are enabled and the device reports
			// telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, viewId, Menu.NONE,
					R.string.audio_context_menu_ringtone); }
			if (notificationEnabled) {
				menu.add(2, viewId, Menu.NONE,
					R.string.audio_context_menu_notification_sound); }
			if (alarmEnabled) {
				menu.add(3, viewId, Menu.NONE,
					R.string.audio_context_menu_alarm_sound); }
			if (shareEnabled) {
				menu.add(4, viewId, Menu.NONE,
					R.string.audio_context_menu_share); }
			// The offline cache's items, for a file that can be downloaded.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				if (cacheService != null && cacheService.isCached(audioItem.uri)) {
					menu.add(19, viewId, Menu.NONE, R.string.audio_context_menu_delete_from_cache); }
				else {
					menu.add(12, viewId, Menu.NONE, R.string.audio_context_menu_download); } } }
    }

    /**
     * Reads back the group id as the action and the item id as the track index; an item id of -1
     * and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item); }
        int groupId = item.getGroupId();
        // Track info.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3); } }
            return true; }
		switch (groupId) {
			// Write-settings access is checked first; the storage permission request follows,
			// either directly or after the settings screen returns.
			case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId); }
                    else {
                        requestWriteSettings(1, itemId); } }
                break; }
			case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId); }
                    else {
                        requestWriteSettings(2, itemId); } }
                break; }
			case 3: {
				if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId); }
                    else {
                        requestWriteSettings(3, itemId); } }
                break; }
			case 4: {
				if (shareEnabled) {
					// The intent stays null when the item or playlist is missing, and a toast
					// explains which.
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String message = describeItem(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
									AppInfo.getAppName(this, appInfoId)); }
							intent = new Intent(
								Intent.ACTION_SEND);
			   				intent.setType("text/plain");
			    			intent.putExtra(Intent.EXTRA_TEXT, message); }
						else {
							Toast.makeText(this
								, R.string.error_could_not_get_selected_item
								, Toast.LENGTH_LONG).show(); } }
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
					if (intent != null) {
						startActivity(intent); } }
                break; }
			// Download and play when finished.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next().
						int requestCode = RequestCodes.next();
						Playlist localPlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent playIntent = new Intent(
							"com.mivorio.dev278432.app473381.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
							itemId);
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
							3);
						if (localPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID",
								localPlaylist.id); }
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio123607_PlaylistManager.getPrefix());
						if (itemTitle != null &&
								!itemTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE",
								itemTitle); }
						Intent loadIntent = Radio123607_PlaylistManager
							.createLoadIntent(this, "Radio123607_playlist.json");
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0));
						PendingIntent serviceIntent
							= PendingIntent.getService(this,
							requestCode, playIntent, 0);
						if (serviceIntent != null) {
							// With the cache service bound, the download is started directly;
							// otherwise the same request is sent as a DOWNLOAD intent with
							// AUTOPLAY set.
							if (cacheService != null) {
								cacheService.startDownload(
									audioItem.uri, false, true,
									serviceIntent); }
							else {
								Intent intent = new Intent(
									"com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra(
									"com.mivorio.dev278432.app473381.extra.FROM_URI",
									audioItem.uri);
								intent.putExtra(
									"com.mivorio.dev278432.app473381.extra.AUTOPLAY",
									true);
								intent.putExtra(
									"com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
									serviceIntent);
								startService(intent); }
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio",
								"Play",
								"Radio123607"); }
						else {
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show(); } } }
                break; }
			// Download.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent(
								"com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra(
								"com.mivorio.dev278432.app473381.extra.FROM_URI",
								audioItem.uri);
							intent.putExtra(
								"com.mivorio.dev278432.app473381.extra.AUTOPLAY",
								false);
							startService(intent); }
						else {
							cacheService.download(audioItem.uri); } } }
				break; }
			// Cancel download.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri); } }
				break; }
            case 14:
            case 15: {
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio",
					"Play",
					"Radio123607");
                break; }
            // Pause.
            case 16: {
                if (audioService != null &&
                        playlist != null
                            && (playlist.isSameAs(
                                audioService.getPlaylist())
                            && playlist
                                .isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
					    null, this, audioService.getClass())); }
                break; }
            // Stop.
			case 17: {
				if (audioService != null &&
						playlist != null
							&& (playlist.isSameAs(
								audioService.getPlaylist())
							&& playlist
								.isCurrentIndex(itemId))) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass())); }
				break; }
            // Stop and reset the saved position.
            case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemId), 0); }
						changed = true; }
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true; }
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged(); } } }
                break; }
			// Delete from cache.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent(
								"com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra(
								"com.mivorio.dev278432.app473381.extra.FROM_URI",
								audioItem.uri);
							startService(intent); }
						else {
							cacheService.deleteFromCache(audioItem.uri); } } }
				break; }
			default: {
                return super.onContextItemSelected(item); } }
		return true;
    }
	/**
	 * Dialog 2 shows the track info view kept in trackInfoView; dialog 3 is a cancellable progress
	 * dialog whose cancel drops the pending fetch.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Clearing the flag keeps a later recreation from showing the dialog
							// again.
							showingTrackInfo = false; } })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false; } })
					.create(); }
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(
					R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							pendingItem = null;
							// The dialog is removed only when a task was running, so the next show
							// builds a fresh one.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								removeDialog(3); } } });
                return progress; } }
		return(super.onCreateDialog(id));
	}
	/**
	 * Dialog 2 is filled from the trackInfo fields, and each section is hidden when its value is
	 * null or empty. Preparing dialog 3 starts the info fetch that matches the pending item.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Dialog 2 may be re-prepared after it was dismissed; nothing is filled in unless
				// it should be showing.
				if (!showingTrackInfo || trackInfoView == null) {
					return; }
				TextView titleView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
				if (titleView != null) {
					String titleText = trackInfoTitle;
					// An empty title shows the track_has_no_title text rather than a blank line.
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.track_has_no_title); }
					titleView.setText(titleText); }

				View artistHeadingView = trackInfoView
					.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView
					.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
				if (trackInfoArtist == null ||
						trackInfoArtist.length() <= 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE); }
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE); }
					if (artistView != null) {
						artistView.setVisibility(View.GONE); } }
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE); }
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE); }
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE); } }

				View albumHeadingView = trackInfoView
					.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView
					.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
					.findViewById(R.id.album_text);
				if (trackInfoAlbum == null ||
						trackInfoAlbum.length() <= 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE); }
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE); }
					if (albumView != null) {
						albumView.setVisibility(View.GONE); } }
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE); }
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE); }
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE); } }
				View yearHeadingView = trackInfoView
					.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView
					.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
					.findViewById(R.id.year_text);
				if (trackInfoYear == null ||
						trackInfoYear.length() <= 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE); }
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE); }
					if (yearView != null) {
						yearView.setVisibility(View.GONE); } }
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE); }
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE); }
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE); } }
				View shoutcastHeadingView = trackInfoView
					.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView
					.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null ||
						trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE); }
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE); }
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE); } }
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE); }
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE); }
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE); } }
				View descriptionHeadingView = trackInfoView
					.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView
					.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
				if (trackInfoDescription == null ||
						trackInfoDescription.length() <= 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView
							.setVisibility(View.GONE); }
					if (descriptionLineView != null) {
						descriptionLineView
							.setVisibility(View.GONE); }
					if (descriptionView != null) {
						descriptionView.setVisibility(
							View.GONE); } }
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView
							.setVisibility(View.VISIBLE); }
					if (descriptionLineView != null) {
						descriptionLineView
							.setVisibility(View.VISIBLE); }
					if (descriptionView != null) {
						descriptionView.setText(
							trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView
							= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description has been laid
							// out; scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0,
										trackInfoScrollY); } }); } } }
				break; }
			case 3: {
				// The pending item chooses which fetch runs: stream, asset or remote.
				final AudioItem audioItem = pendingItem;
				// With nothing pending, the dialog is removed by a post so the removal happens
				// after this prepare call returns.
				if (audioItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3); } }); }
					return; }
				// Live streams get their details from the stream server.
				if (audioItem.type.isLiveStream()) {
					// A stream is queried only while its uri differs from lastBadHtml; otherwise
					// empty info is shown right away.
					if (isNotLastBad(audioItem.uri)) {
						pendingItem = audioItem;
						StreamInfoTask streamTask = new StreamInfoTask(
							new TrackInfoTask.Listener() {
								@Override
								public final void onResult(TrackInfo2 info) {
									showTrackInfo(audioItem, info); } });
						infoTask = streamTask;
						streamTask.execute(new String[]{ audioItem.uri });
						return; }
					showTrackInfo(audioItem, TrackInfo2.empty());
					return; }
				pendingItem = audioItem;
				// Shared by the asset and remote paths: a null result falls back to the item's own
				// title with blank album, artist and year, and either way dialog 3 is swapped for
				// dialog 2.
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public final void onResult(TrackInfo2 info) {
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
						if (info != null) {
							trackInfoTitle = info.title;
							trackInfoAlbum = info.album;
							trackInfoArtist = info.artist;
							trackInfoYear = info.year;
							trackInfoDescription = audioItem.description; }
						else {
							trackInfoTitle = audioItem.title;
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
							trackInfoDescription = audioItem.description; }
						trackInfoShoutcast = "";
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2); } };
				if (audioItem.isAsset()) {
					// Without a playlist the folder is unknown, so the fetch waits and the
					// playlist receiver shows dialog 3 again once the playlist arrives.
					if (playlist == null) {
						return; }
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String uri = audioItem.uri;
						String folder = playlist.folder;
						// Example: folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; a
						// null or empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder)
							? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						return; }
					catch (IOException e) {
						// A missing or unreadable asset still ends the progress dialog, showing
						// empty info through the handler.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(audioItem, TrackInfo2.empty()); } }); }
						return; } }
				// Every other item is fetched remotely by uri.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{ audioItem.uri });
				break; }
		}
     }

	/**
	 * The request code is the menu type 1, 2 or 3 passed in requestStoragePermission; only the
	 * first grant result is checked, and the pending state is cleared afterwards for every request
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode
		, String[] permissions, int []grantResults)
	{
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
						grantResults[0] ==
							PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager
						.TYPE_RINGTONE); }
				break; }
			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] ==
							PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager
						.TYPE_NOTIFICATION); }
				break; }
			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] ==
							PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager
						.TYPE_ALARM); }
				break; }
			default: {
				super.onRequestPermissionsResult(requestCode
					, permissions, grantResults); } }
		pendingType = -1;
		pendingIndex = -1;
	}

    /**
     * Below API 23 there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this)); }
		return true; }

    /**
     * Records the pending request and asks the user first; OK opens the system write settings
     * screen with request code 50, which onActivityResult picks up.
     */
    private void requestWriteSettings(int type, int index)
        {
        pendingType = type;
        pendingIndex = index;
        showDialogWithListeners(getString(
            R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
            @Override
            public final void onClick(DialogInterface dialog,
                int choiceId)
            {
                switch (choiceId)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                {
                    // Declining or any other button ends the flow and clears the pending request.
                    pendingType = -1;
                    pendingIndex = -1;
                    return;
                }
                case DialogInterface.BUTTON_POSITIVE:
                {
                    // Open the write settings screen for this app.
                    Intent intent = new Intent(Settings
						.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                    startActivityForResult(intent, 50);
                    return;
                }
                default:
                {
                    pendingType = -1;
                    pendingIndex = -1;
                    return;
                }
                }
            }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }
	/**
	 * Records the pending request, then asks for external storage write access; when it is already
	 * granted the sound is set right away.
	 */
	private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
		String permission = Manifest
			.permission.WRITE_EXTERNAL_STORAGE;
		int hasPermission
			= android.support.v4.content.ContextCompat
				.checkSelfPermission(this, permission);
		if (hasPermission != PackageManager
				.PERMISSION_GRANTED) {
			// After an earlier refusal, a rationale dialog is shown before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, permission)) {
				showDialogWithListeners(getString(
					R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
							switch (id) {
								case
									DialogInterface.BUTTON_NEGATIVE: {
									pendingType = -1;
									pendingIndex = -1;
									return; }
								case
									DialogInterface.BUTTON_POSITIVE: {
									// pendingType holds the same type value, so the result arrives
									// under request code 1, 2 or 3.
									ActivityCompat
										.requestPermissions(Radio123607.this,
											new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											}, pendingType);
									return; }
								default: {
									pendingType = -1;
									pendingIndex = -1;
									return; } } } },
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingIndex = -1; } });
				return; }
			// The type doubles as the request code that onRequestPermissionsResult switches on.
			ActivityCompat
				.requestPermissions(this,
					new String[]{ permission }, type);
			return; }
        switch (type) {
            case 1: {
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break; }
            case 2: {
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break; }
            case 3: {
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break; }
        }
        // The immediate path also clears the pending request once it has been handled.
        pendingType = -1;
        pendingIndex = -1; }

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState()); }
    /**
     * Applies the repeat mode to the service and the local playlist, then persists its name as
     * "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode
        , String message)
    {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode); }
        if (playlist != null) {
			playlist.repeatMode = repeatMode; }

		SharedPreferences settings = getPrefs();
		if (settings != null) {
	   		SharedPreferences.Editor editor
    			= settings.edit();
    		if (editor != null) {
	   			editor.putString("REPEAT_MODE",
					repeatMode.name());
				editor.commit(); } }
        if (message != null && message.length() > 0) {
            showToast(message); }
    }
    /**
     * A body color of -1 means derive one: the primary color of the toolbar_theme style becomes
     * the icon color, and the current color stays when no style is set. The accent is the style's
     * secondary color, with the icon color as the fallback.
     */
    private void applyToolbarColor(int toolbarBodyColor)
    {
        if (toolbarBodyColor == -1) {
            int style = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
            if (style != 0) {
                toolbarBodyColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, style));
                iconColor = toolbarBodyColor; } }
        else {
            iconColor = toolbarBodyColor; }
        accentColor = iconColor;
        int toolbarBodyStyle = ThemeUtils.getThemeResId(this,
            R.attr.toolbar_theme);
        if (toolbarBodyStyle != 0) {
            accentColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, toolbarBodyStyle)
                , iconColor); }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor,
                PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor,
                PorterDuff.Mode.SRC_IN); }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor); }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor); }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor,
                PorterDuff.Mode.SRC_IN); }
    }

    /**
     * Marks the index current, then sends a PLAY with that index only when the adapter has an item
     * at it and the service is known; the local index changes even when nothing is sent.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index); }
        PlaylistAdapter adapter
            = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null
                && audioService != null) {
            // The service is given this playlist first so the index refers to the right list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
			audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
                index);
            startService(intent);

			// Dropping the cached title view lets updatePlaybackUi set the title again from the
			// service.
			titleView = null;

			// If the connection was lost, the play intent is reused to bind, and the UI refresh
			// waits for onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection,
					BIND_AUTO_CREATE);
				return; }
			updatePlaybackUi(); }
    }

    private void stopBlinking()
    {
        // Stopping always leaves the time visible, even if a blink tick had hidden it.
        if (blinkController != null && timeView != null) {
            blinkController.stop();
            timeView.setVisibility(View.VISIBLE); }
    }
    private void startBlinking()
    {
        if (blinkController != null) {
            blinkController.start(); }
    }
    private void resetProgress()
    {
        // The seek bar is looked up lazily because onStop drops it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar); }
        if (seekBar != null) {
            seekBar.setProgress(0); }
        setTimeText("0:00");
    }

	/**
	 * Ignores every broadcast while the service is not playing this playlist. Otherwise it maps
	 * state changes, position updates, now-playing text and errors onto the controls.
	 */
	public class AudioServiceReceiver
        	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
                return; }
			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra(
					"com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra(
					"com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws for any other
				// string.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and pause control, stops blinking and rewinds
					// the display to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText()); }
						updateControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0); }
						setTimeText("0:00");
						break; }
					case Stopped: {
						resetProgress();
						updateControls(false);
						stopBlinking();
                        // A stop blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle(""); }
                        break; }
					case Playing: {
                        updatePlaybackUi();
						updateControls(true);
						stopBlinking();
						break; }
					// Paused shows the play control and starts the time blinking.
					case Paused: {
						updateControls(false);
						startBlinking();
						break; }
					default: {
						break; } }

				// Rows are redrawn after every state change so their per-track indicators match
				// the new state.
				RecyclerView.Adapter adapter
					= recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); }
                return; }
			// Moves the seek bar when one is known and always updates the time text; a missing
			// extra reads as 0.
			if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
				if (seekBar != null) {
					position = intent.getIntExtra(
						"com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return; }
                position = intent.getIntExtra(
                    "com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return; }
			// An empty or missing text becomes no_track; a real title arriving while the service
			// is stopped and the title is not no_track is blanked instead.
			if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String noTrack = getString(R.string.no_track);
                String title = intent.getStringExtra(
                    "com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null &&
                            audioService.getState()
                                == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(noTrack)) {
                        title = ""; } }
                else {
                    title = noTrack; }
                setTrackTitle(title);
                return; }
            // Only ERROR reaches the error branch; TRACK_CHANGED has no effect here.
            if (!"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra(
					"com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error); } }
		}
	}
    /**
     * Looks up the time view lazily and does nothing if the layout has none.
     */
    private void setTimeText(String time)
    {
        if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current); }
		if (timeView != null) {
			timeView.setText(time); }
    }
	public class SetRingtoneReceiver
        	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action); }
		}
    }

	/**
	 * Returns "radio_event", the lower-cased category followed by "_event".
	 */
	private static String getEventName()
	{
		return(("Radio".toLowerCase() + "_event"));
	}
	/**
	 * Seeds the manager with a named, automatic, repeat-off playlist and passes the four resource
	 * array ids, so the service builds and expands it and then saves it to the playlist file. The
	 * spinner runs until EXPANDED or an expansion error arrives.
	 */
	private void requestExpandPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev278432.app473381.Radio123607.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Radio123607_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio123607/radio_playlist_79";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
        Radio123607_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio123607_track_files);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio123607_track_titles);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio123607_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio123607_track_types);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
			"Radio123607_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
        startRefreshSpinner();
	}
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll position, then applies the same auto play rules as onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return; }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
				this, this,
                this, playlist
                    , R.layout
						.audio_list_row_radio123607)); }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist); } }
        restoreListPosition();
		// Without a playlist or a service, the auto play flags are kept for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                		(audioService.isPaused() && !samePlaylists)) {
                    playTrack(autoPlayTrack); }
				autoPlayTrack = -1; }
			else {
				// Without a pending auto play, this returns before clearing anything.
				if (!autoPlayPending) {
					return; }
				boolean samePlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                		(audioService.isPaused() && !samePlaylists)) {
                    playTrack(0); } }
			autoPlayPending = false; } }
    /**
     * Settings shared under one preferences name, holding "REPEAT_MODE" and "PLAYLIST_MODE".
     */
    private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE); }
    /**
     * Scrolls to the "listIndex" row that saveListState wrote, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
                layoutManager.scrollToPosition(position); } }
    }
    /**
     * Priority is the local playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode shuffleMode
    		= null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode; }
			else if (audioService != null) {
	    		shuffleMode = audioService.getShuffleMode(); }
			else {
				shuffleMode = Playlist
					.ShuffleMode.SEQUENTIAL; } }
		return shuffleMode;
    }
    /**
     * Only the file name travels in the intent; the playlist itself is handed over through the
     * manager's static setCurrentPlaylist before the SAVE starts.
     */
    private void savePlaylistFile()
    {
		Intent intent = new Intent(
			"com.mivorio.dev278432.app473381.Radio123607.PlaylistManager.action.SAVE",
			null, this, Radio123607_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
			"Radio123607_playlist.json");
		Radio123607_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    /**
     * The manager reuses the saved file if it is younger than the given age; 0 forces a fresh
     * load.
     */
    private void loadPlaylist(long ageMilliSecsToLoadOrBuild)
    {
		Intent intent = new Intent(
			"com.mivorio.dev278432.app473381.Radio123607.PlaylistManager.action.LOAD",
			null, this, Radio123607_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
			"Radio123607_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
			ageMilliSecsToLoadOrBuild);
		startService(intent);
	}
	public class AudioCacheServiceReceiver
        	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * With the refresh item present the spinner shows at once; otherwise the request is remembered
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false; }
        // Start later, once the refresh item exists.
        else {
            startProgressWhenReady = true; }
	}
	/**
	 * Also cancels any deferred spinner request.
	 */
	private void stopRefreshSpinner()
	{
        if (refreshItem != null) {
            refreshItem.setActionView(null); }
        startProgressWhenReady = false;
	}
    /**
     * Hands a new playlist to the service while keeping the service's current track. If the
     * service's list neither matches ours nor is equivalent to the new one, the service is left
     * alone.
     */
    private void applyPlaylist(Playlist newList)
    {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        return; }
                    // The old index is kept when it still points at the item the service reports;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // uri. Example: old index 2 holds A while the service plays B, found at 5 in
                    // the new list, so 5 becomes current.
                    int currentTrack = oldList.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(
                                oldList.getItem(currentTrack)
                            , audioService.getCurrentItem())) {
						// Find the current track in the new playlist.
                        AudioItem audioItem
                            = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newList
								.indexOf(audioItem);
							if (currentTrack == -1) {
								currentTrack = newList
									.indexOfUri(audioItem.uri); } }
                        else {
                            currentTrack = -1; } }
                    // An index that is not found stays -1 and is not applied.
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack); } }
                // The new list takes the service's playback state so it reflects what is really
                // playing.
                newList.playbackState
                    = audioService.getState(); }
            audioService.setPlaylist(newList);
            audioService.playerType = 3; } }
	/** Builds the "listening to" text for an item. */
	private String describeItem(AudioItem item)
	{
		// Example: title "T" with album "A" and year "Y" but no artist gives "T (A, Y)"; a remote
		// item then gets a space and its uri. Without a title only the uri is used, and the result
		// is placed inside the listening_to string.
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				boolean hasAlbum = album != null && album.length() > 0;
				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				String year = item.year;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", "
								+ artist; }
						if (hasYear) {
							title += ", "
								+ year; } }
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", "
								+ year; } }
					else if (hasYear) {
						title += year; }
					title += ")"; }
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " "; }
					title += item.uri; }
				result = title; }
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri; } } }
		return getString(R.string.listening_to, result);
	}
    /**
     * Shows pause while this playlist is playing and play otherwise; a different playlist playing
     * in the service counts as not playing.
     */
    private void updateControls(boolean currentIsPlaying)
    {
		boolean playing = currentIsPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play); }
		if (playButton != null) {
            if (playing) {
				playButton.setVisibility(View.GONE); }
			else {
				playButton.setVisibility(View.VISIBLE); } }
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (pauseButton != null) {
            if (playing) {
				pauseButton.setVisibility(View.VISIBLE); }
			else {
				pauseButton.setVisibility(View.GONE); } }
    }

	/**
	 * A null uri is treated as bad as well.
	 */
	private boolean isNotLastBad(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}
	/**
	 * Clears the fetch state at once, while the dialog swap is posted so it runs after the current
	 * callback and on the handler's thread.
	 */
	private void showTrackInfo(final AudioItem item
		, final TrackInfo2 info)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setShoutcastInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBad(item.uri); } }); }
	}
	/**
	 * Builds the title and status text for a live stream. Info is used only when it is not the
	 * shared TrackInfo2.empty() instance, compared by reference.
	 */
	private void setShoutcastInfo(AudioItem item, TrackInfo2 info)
	{
		String status;
		if (info != null && info != TrackInfo2.empty()) {
			String eol = System.getProperty("line.separator");
			// The stream's current song is appended two line breaks below the item title when it
			// is non-empty.
			trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + eol + eol + info.getSongTitle()
				: item.title;
			// A non-zero status reads as online. The lines that follow give current and unique
			// listeners, peak, maximum and bitrate, one per line.
			status = getString(info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + eol
				+ getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners),
					Integer.valueOf(info.uniqueListeners)) + eol
				+ getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners)) + eol
				+ getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners)) + eol
				+ getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate)); }
		else {
			trackInfoTitle = item.title;
			status = ""; }
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * True only when the cache service is bound, a file name is given and the file exists at the
	 * path the service reports.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}
	/**
	 * One Toast instance is reused, so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
			if (toast != null) {
				toast.setText(message);
				toast.show(); } }
	}
    /**
     * The text is recorded even when no title view exists, so it can be saved and restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title); }
        if (titleView != null) {
            titleView.setText(title); }
    }
    /**
     * Updates the title, time and controls only when the service plays this playlist. The callback
     * is removed before re-posting so only one progress chain runs.
     */
    private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
        	if (audioService.hasTrack()) {
                // The title is taken from the service only after the cached view was dropped, as
                // playTrack and onStop do.
                if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText()); }
				int position = audioService.getPosition();
				setTimeText(position != -1
					? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressRunnable);
					timeView.postDelayed(
						progressRunnable, 1000L); } }
			else {
				setTimeText("0:00"); }
			updateControls(audioService.isPlaying()); } }
	/**
	 * Compares by isSameAs, so an equivalent playlist instance in the service counts as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return(audioService != null && playlist != null
			&& (playlist.isSameAs(audioService.getPlaylist()))); }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		// Same ad load as in onCreate, for loads the base activity deferred.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
	@Override
	public void onActivityResult(int requestCode
		, int resultCode, Intent intent)
	{
		// Request code 50 is the write-settings screen; when access was granted, the stored
		// ringtone request continues with the storage permission, and otherwise it is dropped.
		if (requestCode == 50) {
            if (canWriteSettings()) {
    			if (pendingType != -1 && pendingIndex != -1) {
    				requestStoragePermission(pendingType
    					, pendingIndex); } }
            else {
    			pendingType = -1;
    			pendingIndex = -1; } }
		super.onActivityResult(requestCode
			, resultCode, intent);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed(); }

    /**
     * Play, pause and stop go to the service. Previous and next use the service only when it plays
     * this playlist and otherwise just move the local selection. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view)
	{
		if (view == null) {
			return; }
		Intent intent;
        int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
                // The service is given this playlist before playing; the index sent is the
                // playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
	            audioService.playerType = 3;

				intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
	        	intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
					playlist != null
						? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
					3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
            	Analytics.logEvent("Radio",
					"Play",
                	"Radio123607"); } }
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent); } }
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent); } }
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(intent); }
			// Not playing this playlist: just move the selection.
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter
						= recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged(); } }
                else {
                    Toast.makeText(this
                        , R.string.error_no_playlist
                        , Toast.LENGTH_LONG).show(); } } }
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent); }
			// Not playing this playlist: just move the selection.
			else {
				if (playlist != null) {
					playlist.advance(Playlist
						.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter
						= recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged(); } }
                else {
                    Toast.makeText(this
                        , R.string.error_no_playlist
                        , Toast.LENGTH_LONG).show(); } } }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE
                    , getString(R.string.audio_shuffle_is_on)); }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL
                    , getString(R.string.audio_shuffle_is_off)); } }
        else if (id == R.id.indicator_repeat) {
            // Without a playlist, the mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK
                        , getString(R.string.repeating_current_song));
                    break; }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
                        , getString(R.string.repeating_all_songs));
                    break; }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF
                        , getString(R.string.repeat_is_off));
                    break; }
                default: {
                    break; } } }
	}

	/**
	 * Handles the manager's results: a loaded or expanded list replaces ours, a missing one
	 * triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.Radio123607.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Sync with the service only if it holds this playlist or none.
				boolean samePlaylists = false;
				if (audioService != null) {
					samePlaylists = (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)); }
				Playlist.RepeatMode repeatMode
					= Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode
					= getShuffleMode();
				Playlist first = Radio123607_PlaylistManager.getCurrentPlaylist();
				if (first != null) {
					playlist = first;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistView();
					// A track info fetch that waited for the playlist is started now by showing
					// dialog 3 again.
					if (pendingItem != null && infoTask == null) {
						showDialog(3); }
					// The freshly loaded list is written back through the manager.
					savePlaylistFile();
					if (samePlaylists) {
						// Checked against the playlist held before the swap: the service gets the
						// new list only if it held ours or none.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; }
					updatePlaybackUi();
					// Resumes blinking when the service is paused on the new list.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState()
								== AudioService.PlaybackState.Paused) {
                        startBlinking(); } }
				return; }
			if ("com.mivorio.dev278432.app473381.Radio123607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved file was usable, so the playlist is built again by expansion.
				requestExpandPlaylist();
				return; }
			if ("com.mivorio.dev278432.app473381.Radio123607.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as a load, except that nothing is saved here, because the expand
				// request already asks the manager to save.
				boolean samePlaylists = false;
				if (audioService != null) {
					samePlaylists = (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)); }
				Playlist.RepeatMode repeatMode
					= Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode
					= getShuffleMode();
				Playlist next = Radio123607_PlaylistManager.getCurrentPlaylist();
				if (next != null) {
					playlist = next;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistView();
					if (pendingItem != null && infoTask == null) {
						showDialog(3); }
					if (samePlaylists) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; } }
				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
				return; }
			if (!"com.mivorio.dev278432.app473381.Radio123607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev278432.app473381.Radio123607.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (error != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has a visible effect.
					PlaylistStatus status
						= PlaylistStatus.valueOf(error);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break; }
						default: {
							break; } } } }
		}
	}

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives.
     */
    private void showDialogWithListeners(String message
    	, DialogInterface.OnClickListener clickListener
    	, DialogInterface.OnCancelListener cancelListener)
    {
		new android.support.v7.app.AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, clickListener)
		    .setNegativeButton(android.R.string.cancel, clickListener)
		    .setOnCancelListener(cancelListener)
		    .create()
		    .show();
    }
    /**
     * Applies the mode to the local playlist and to the service's playlist, then persists it as
     * "PLAYLIST_MODE" and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode
        , String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode; }
		Playlist current = audioService != null
			? audioService.getPlaylist() : null;
        if (current != null) {
			current.shuffleMode = shuffleMode; }
    	SharedPreferences settings = getPrefs();
		if (settings != null) {
	   		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
				editor.putString("PLAYLIST_MODE",
                	shuffleMode.name());
				editor.commit(); } }
        if (message != null && message.length() > 0) {
            showToast(message); }
    }
	/**
	 * Checks in order that storage is mounted, a playlist exists, the index gives an item, the
	 * item is not a live stream and, for ringtones, the device has telephony. It then hands the
	 * item, folder and type to SetRingtoneService; each failed check shows its own toast.
	 */
	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index); }
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							getTypeName(type)),
							Toast.LENGTH_LONG).show();
						return; }
					if (!hasTelephony() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return; }
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return; }
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				return; }
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return; }
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
			getTypeName(type)), Toast.LENGTH_LONG).show(); }
	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getTypeName(int type) {
		int messageId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				{ messageId = R.string.ringtone; break; }
			case RingtoneManager.TYPE_NOTIFICATION:
				{ messageId = R.string.notification_sound; break; }
			case RingtoneManager.TYPE_ALARM:
				{ messageId = R.string.alarm_sound; break; }
			default: {
				throw new IllegalArgumentException(
					"Invalid type: " + String.valueOf(type)); } }
		return getString(messageId); }
	/**
	 * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ||
			tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; }

	/**
	 * Reconciles the cache's records with the files on disk, and with the service's playback, off
	 * the main thread, returning whether anything changed. With the service known, the current
	 * item's state is also written; without it only the file checks run.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * The outer activity whose playlist and services the task reads.
		 */
		Radio123607 activity;

		@Override
		protected final Boolean doInBackground(Object...params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				AudioItem current = null;
				boolean isNetworkTransportConnected
					= NetworkState.isOnline();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist
						.isSameAs(activity.audioService.getPlaylist());
					if (isPlayingThisPlaylist) {
						// When the service plays another list, an empty item stands in as current,
						// so no row matches it.
						current = activity.audioService.getCurrentItem(); }
					else {
						current = AudioItem.empty(); }
					int count = activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break; }
						AudioItem audioItem = activity.playlist
							.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(current);
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem cacheItem
									= activity.cacheService.getCacheItem(url);
								// A cached entry whose file has vanished loses its flag; a
								// DOWNLOADED entry without the flag gains it when the file exists
								// and is reset to NONE when it does not.
								if (cacheItem.cached) {
									// A cached item whose file is gone loses its cached flag.
									boolean exists
										= activity.isCachedFilePresent(cacheItem.fileName);
									if (!exists) {
										activity.cacheService.setItemFlag(url, false);
										changed = true; } }
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists
										= activity.isCachedFilePresent(cacheItem.fileName);
									if (exists) {
										activity.cacheService.setItemFlag(url, true); }
									else {
										activity.cacheService.setItemStatus(url,
											CacheItem.CacheState.NONE); }
									changed = true; }
								CacheItem.CacheState currentCacheState = cacheItem.state;
								// Queued downloads start only while online, and only for
								// downloadable non-stream items.
								if (isNetworkTransportConnected &&
										currentCacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() &&
											!audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri); } }
								else if ((currentCacheState == CacheItem.CacheState.PLAYING ||
										currentCacheState == CacheItem.CacheState.STREAMING) &&
										(!isPlayingThisPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true; } }
							// The current row gets STREAMING or PLAYING while the service plays,
							// and PAUSED while it is paused.
							if (isPlayingThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url,
											CacheItem.CacheState.STREAMING); }
									else {
										activity.cacheService.setItemStatus(url,
											CacheItem.CacheState.PLAYING); }
									changed = true; }
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url,
										CacheItem.CacheState.PAUSED);
									changed = true; } } } } }
				else {
					// Without the service, only the cached-flag and file checks run; entries that
					// need no change skip to the next item.
					int count = activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break; }
						AudioItem audioItem = activity.playlist
							.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem cacheItem
									= activity.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									boolean exists
										= activity.isCachedFilePresent(cacheItem.fileName);
									if (exists) {
										continue; }
									activity.cacheService.setItemFlag(url, false); }
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue; }
									boolean exists
										= activity.isCachedFilePresent(cacheItem.fileName);
									if (exists) {
										activity.cacheService.setItemFlag(url, true); }
									else {
										activity.cacheService.setItemStatus(url,
											CacheItem.CacheState.NONE); } }
								changed = true; } } } } }
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}
		@Override
		protected final void onCancelled() { }
		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled task never touches the views; otherwise the rows are redrawn only when
			// something changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); } } }
	}
}
