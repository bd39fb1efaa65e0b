package com.mivorio.dev278432.app473381;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Plays a station's playlist with a MediaPlayer: its asset tracks, the offline cache's copy of a
 * downloaded track, or remote files and streams. Started by intent (the action constants below),
 * bound through a {@link ServiceBinder}; it reports to the stations by local broadcasts and shows
 * a notification with the player controls, in the foreground while a track plays or prepares.
 */
@SuppressWarnings("deprecation")
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	/** What the player is doing; stations send and read it by name. */
	enum PlaybackState {
		Playing, Paused, Stopped, Preparing
	}

	/** Whether the service holds the audio focus. */
	enum AudioFocusState {
		FOCUSED, NO_FOCUS
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app473381.audio.action.";
	private static final String ACTION_START = ACTION_PREFIX + "START";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String ACTION_SKIP = ACTION_PREFIX + "SKIP";
	private static final String ACTION_REWIND = ACTION_PREFIX + "REWIND";
	private static final String ACTION_PAUSE_IF_PLAYING = ACTION_PREFIX + "PAUSE_IF_PLAYING";
	private static final String ACTION_PLAY_IF_PAUSED = ACTION_PREFIX + "PLAY_IF_PAUSED";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev278432.app473381.broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	private static final String EXTRA_URL = EXTRA_PREFIX + "URL";
	private static final String EXTRA_AUDIO_ITEM = EXTRA_PREFIX + "AUDIO_ITEM";

	private static final String CHANNEL_ID = "audio_playback";
	/** The cache map the stations make current (AudioCacheService.switchToFile). */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/** How far skip and rewind move within the track. */
	private static final int SEEK_STEP_MILLIS = 15000;

	/**
	 * Bound to the main looper, so playlist callbacks made from any thread reach the service on
	 * its own thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The service while it exists, for the PlaylistManagers' onPlaylistLoaded / onPlaylistExpanded. */
	private static AudioService running;

	/** The player type the stations send along (PLAYER_TYPE extra); returned in STATE_CHANGED. */
	int playerType;
	PlaybackState playbackState = PlaybackState.Stopped;
	/** The current player's controls; null while there is no player. */
	PlayerControls playerControls;
	AudioFocusListener focusListener;
	AudioFocusState focusState = AudioFocusState.NO_FOCUS;

	private Playlist playlist;
	private MediaPlayer mediaPlayer;
	/** The track given to the player; null while stopped. */
	private AudioItem currentItem;
	/** True when the current track comes over the network rather than from an asset or the cache. */
	private boolean streaming;
	private String nowPlayingText = "";
	/** While true, a PLAY that waits for its playlist to load plays it when it arrives. */
	private boolean autoPlay;
	private Intent pendingPlay;
	private boolean resumeOnFocusGain;
	private NotificationManager notificationManager;

	/** The commands the current player takes. */
	class PlayerControls {
		enum PlayerCommand {
			SEEK_TO
		}

		/** Seeking needs a prepared player and a track that is not a live stream. */
		boolean isCommandSupported(PlayerCommand command) {
			// This relies on currentItem being set whenever the state is Playing or Paused;
			// stopPlayback clears both together.
			return (isPlaying() || isPaused()) && !currentItem.type.isLiveStream();
		}

		/** Moves to position (milliseconds) and tells the stations (POSITION_CHANGED). */
		void seekTo(int position) {
			// Callers clamp position to the range 0 to the track's duration before calling.
			mediaPlayer.seekTo(position);
			Intent broadcast = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			broadcast.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
			sendLocalBroadcast(broadcast);
		}
	}

	/**
	 * Asks the AudioManager for the audio focus and follows its changes: a loss pauses, a
	 * transient loss pauses until the focus comes back. The request calls return true when
	 * granted.
	 */
	class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType) {
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = AudioFocusState.FOCUSED;
				// resumeOnFocusGain is set only when a transient loss paused audio that was
				// playing.
				if (resumeOnFocusGain && isPaused()) {
					resumeOnFocusGain = false;
					resume();
				}
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				// A permanent loss pauses playback and also gives up the focus.
				pause(true);
			}
			else if (isPlaying()) {
				// Any other change, such as a transient loss with or without ducking, pauses while
				// keeping the focus and marks playback to resume on the next gain.
				resumeOnFocusGain = true;
				pause(false);
			}
		}
	}

	/** A PlaylistManager loaded a playlist: the service takes it when it is its own, or the one a PLAY waits for. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// The work is posted, so takePlaylist always runs on the main thread; running is read when
		// the post runs, not when the call is made.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (running != null && loaded != null) {
					running.takePlaylist(loaded);
				}
			}
		});
	}

	/** A PlaylistManager expanded a playlist: the service takes it when it is its own. */
	static void onPlaylistExpanded(final Playlist expanded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (running != null && expanded != null) {
					running.takePlaylist(expanded);
				}
			}
		});
	}

	/**
	 * Takes another copy of its own playlist (same id), keeping its current track; or the playlist
	 * a waiting PLAY asked to load (same playlistId), and plays it.
	 */
	private void takePlaylist(Playlist other) {
		// A waiting PLAY comes first: a playlist whose playlistId matches the PLAY replaces the
		// current one.
		if (autoPlay && pendingPlay != null && Objects.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID), other.playlistId)) {
			Intent intent = pendingPlay;
			pendingPlay = null;
			autoPlay = false;
			// The playlist is set before play(intent), so play finds the playlistIds equal and
			// plays the track instead of waiting again.
			playlist = other;
			play(intent);
		}
		else if (playlist != null && Objects.equals(playlist.id, other.id)) {
			// The current track is found in the new copy; if it is missing there, the old index is
			// used. Example: the track sits at 3 in the old copy and at 5 in the new one, so the
			// new copy's index becomes 5.
			int index = other.indexOf(currentItem);
			other.setCurrentIndex(index != -1 ? index : playlist.getCurrentIndex());
			other.playbackState = playbackState;
			playlist = other;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		focusListener = new AudioFocusListener();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; on older versions the builder's channel id
		// is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		abandonFocus();
		// Cleared only while it still points at this instance, so an older service's onDestroy
		// cannot clear a newer one.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bind may carry PLAYER_TYPE; without it, the previous value is kept.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (getPlayAction().equals(action)) {
				play(intent);
			}
			else if (getPauseAction().equals(action)) {
				pause(true);
			}
			else if (getStopAction().equals(action)) {
				stop();
			}
			else if (getNextAction().equals(action)) {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					startTrack();
				}
			}
			else if (getPreviousAction().equals(action)) {
				if (playlist != null) {
					playlist.previous();
					startTrack();
				}
			}
			else if (getSkipAction().equals(action)) {
				skip();
			}
			else if (getRewindAction().equals(action)) {
				rewind();
			}
			else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
				pauseIfPlaying();
			}
			else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
				playIfPaused(intent);
			}
		}
		// If the system kills the service, it is not restarted; a station has to start playback
		// again.
		return START_NOT_STICKY;
	}

	/**
	 * Plays the TRACK_INDEX track (default: the current one). The track already in the player
	 * resumes or plays on; another one starts from its beginning. A PLAY for another station's
	 * playlist (PLAYLIST_ID) that brings a PLAYLIST_LOAD_INTENT waits for that playlist to load.
	 */
	void play(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// The PLAY waits only when it brings a load intent and names a playlist other than the
		// loaded one, compared by playlistId; otherwise it plays from the loaded playlist.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
			pendingPlay = intent;
			autoPlay = true;
			updateNotification(intent.getStringExtra(EXTRA_TITLE));
			try {
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e) {
				// A cancelled load ends the wait: pendingPlay stays set, but takePlaylist ignores
				// it while autoPlay is false.
				autoPlay = false;
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// Without TRACK_INDEX, the playlist's current index is used, so PLAY continues where it
		// was.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		playlist.setCurrentIndex(index);
		// A non-null mediaPlayer implies currentItem is set, because startTrack sets the item
		// before it creates the player. When the same track is already loaded, only a pause is
		// resumed; while Preparing or Playing, nothing changes.
		if (mediaPlayer != null && currentItem.isSameAs(playlist.getItem(index))) {
			if (isPaused()) {
				resume();
			}
		}
		else {
			startTrack();
		}
	}

	/** Plays the URL extra (titled by the TITLE extra) as a playlist of its own. */
	void playUrl(Intent intent) {
		String url = intent.getStringExtra(EXTRA_URL);
		String title = intent.getStringExtra(EXTRA_TITLE);
		List<AudioItem> items = new ArrayList<>();
		// Without a TITLE extra, the URL is used as the title.
		items.add(new AudioItem(title != null ? title : url, "", url, AudioItem.Type.FILE));
		playlist = new Playlist(url, title, items);
		startTrack();
	}

	/** Pauses a playing track; with abandon it also gives up the audio focus. */
	void pause(boolean abandon) {
		if (isPlaying()) {
			mediaPlayer.pause();
			// The focus is kept unless abandon is true; a transient loss pauses this way so that
			// the gain callback can resume playback.
			setPlaybackState(PlaybackState.Paused);
		}
		if (abandon) {
			abandonFocus();
		}
	}

	/** Pauses for an interstitial ad, and tells it which track (broadcast PAUSED, AUDIO_ITEM). */
	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(false);
			Intent broadcast = new Intent(BROADCAST_PREFIX + "PAUSED");
			// The item is sent so playIfPaused can later check that the same track is still the
			// one paused.
			broadcast.putExtra(EXTRA_AUDIO_ITEM, currentItem);
			sendLocalBroadcast(broadcast);
		}
	}

	/** Resumes after an interstitial ad, if still paused on the track it paused (AUDIO_ITEM). */
	void playIfPaused(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		// A missing AUDIO_ITEM never matches, because isSameAs(null) is false.
		if (isPaused() && currentItem.isSameAs(item)) {
			resume();
		}
	}

	/** Seeks SEEK_STEP_MILLIS ahead, at most to the end. */
	void skip() {
		if (playerControls != null && playerControls.isCommandSupported(PlayerControls.PlayerCommand.SEEK_TO)) {
			// Clamped to the duration: at 50 s into a 60 s track, skip seeks to 60 s rather than
			// 65 s.
			playerControls.seekTo(Math.min(getPosition() + SEEK_STEP_MILLIS, mediaPlayer.getDuration()));
		}
	}

	/** Seeks SEEK_STEP_MILLIS back, at most to the start. */
	void rewind() {
		if (playerControls != null && playerControls.isCommandSupported(PlayerControls.PlayerCommand.SEEK_TO)) {
			// Clamped to the start: at 10 s, rewind seeks to 0 rather than -5 s.
			playerControls.seekTo(Math.max(getPosition() - SEEK_STEP_MILLIS, 0));
		}
	}

	/** The STOP action: stops playback, gives up the focus, clears the now-playing text. */
	void stop() {
		stopPlayback();
		abandonFocus();
		// This broadcasts an empty now-playing text; the Stopped state set by stopPlayback has
		// already removed the notification.
		updateNotification("");
		onPlaybackStop();
	}

	/** Releases the player: the track is dropped and plays from its start next time. */
	void stopPlayback() {
		releasePlayer();
		// With currentItem cleared, the next PLAY always builds a new player.
		currentItem = null;
		setPlaybackState(PlaybackState.Stopped);
	}

	private void resume() {
		// The state is set first, so the notification built by setPlaybackState already shows the
		// pause action.
		setPlaybackState(PlaybackState.Playing);
		startPlayer();
	}

	/** Starts the playlist's current track from its beginning; stops when there is none. */
	private void startTrack() {
		// The old player is released before the playlist is checked, so a playlist with no current
		// track leaves no player behind.
		releasePlayer();
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			stop();
			return;
		}
		currentItem = item;
		// TRACK_CHANGED and then Preparing go out before the player exists, so listeners get them
		// even when setDataSource fails right after.
		onSourceChanged(item.uri);
		prepareSource(playlist.playlistId, playerType);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioAttributes(getAudioAttributes());
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		// Each player gets new controls, and releasePlayer drops them along with the player.
		playerControls = new PlayerControls();
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// The asset path is the folder plus "/" plus the uri, or the uri alone when there
				// is no folder: folder "music" and uri "a.mp3" give "music/a.mp3".
				AssetFileDescriptor asset = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				// The player does not need the descriptor once setDataSource returns, so it is
				// closed at once.
				asset.close();
			}
			else if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
				mediaPlayer.setDataSource(cache.getFilePath(item.uri));
			}
			else {
				mediaPlayer.setDataSource(item.uri);
				streaming = true;
			}
			// Preparation is asynchronous: onPrepared starts playback, and failures arrive in
			// onError.
			mediaPlayer.prepareAsync();
		}
		catch (IOException e) {
			// An IOException from openFd, setDataSource or close is reported as an IO error
			// through onError, which stops playback.
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			playerControls = null;
			streaming = false;
		}
	}

	/** Starts the prepared player, with the audio focus. */
	void startPlayer() {
		// Focus is requested first, and the player starts whether or not the request is granted.
		requestFocus();
		mediaPlayer.start();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Playing is set before start, so STATE_CHANGED and the notification with the pause action
		// go out first.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle());
		startPlayer();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		onTrackEnd();
	}

	/** Stops, and tells the stations the track could not be played (ERROR, ERROR_MESSAGE). */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// The message is built before stop, because stop clears currentItem and the title would
		// then be "".
		String message = getString(R.string.error_playing_track, getTrackTitle());
		stop();
		Intent broadcast = new Intent(BROADCAST_PREFIX + "ERROR");
		broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		sendLocalBroadcast(broadcast);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			onBufferStart();
		}
		else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			onBufferEnd();
		}
		return false;
	}

	/** A track's source is about to be prepared: the stations see it as Preparing. */
	protected void prepareSource(String playlistId, long playerType) {
		updateNotification(getTrackTitle());
		setPlaybackState(PlaybackState.Preparing);
	}

	/** The player was given another track (TRACK_CHANGED, with its TRACK_INDEX). */
	protected void onSourceChanged(String sourceId) {
		Intent broadcast = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
		broadcast.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		sendLocalBroadcast(broadcast);
	}

	protected void onBufferStart() {
		updateNotification(getString(R.string.audio_notification_buffering));
	}

	protected void onBufferEnd() {
		updateNotification(getTrackTitle());
	}

	/** The track ended: the playlist moves on (its repeat and shuffle modes) and plays, or stops at its end. */
	protected void onTrackEnd() {
		// When advance leaves no current track, for example at the end without repeat, startTrack
		// stops playback.
		playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		startTrack();
	}

	/** Playback was stopped: the service ends once no station is bound to it. */
	protected void onPlaybackStop() {
		stopSelf();
	}

	/** Sets the state, on the playlist too, tells the stations (STATE_CHANGED) and updates the notification. */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		broadcast.putExtra(EXTRA_PREFIX + "STATE", state.name());
		broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendLocalBroadcast(broadcast);
		postNotification();
	}

	/** Sets the now-playing text, tells the stations (NOW_PLAYING_TEXT_CHANGED) and shows it in the notification. */
	void updateNotification(String text) {
		nowPlayingText = text != null ? text : "";
		Intent broadcast = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		broadcast.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
		sendLocalBroadcast(broadcast);
		postNotification();
	}

	/** In the foreground while preparing or playing, a plain notification while paused, none when stopped. */
	private void postNotification() {
		int id = R.id.audio_notification;
		if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
			// Called on every state or text change while preparing or playing, which also
			// refreshes the shown notification.
			startForeground(id, buildNotification());
		}
		else if (playbackState == PlaybackState.Paused) {
			// stopForeground(false) leaves the notification up but no longer ties the service to
			// it.
			stopForeground(false);
			notificationManager.notify(id, buildNotification());
		}
		else {
			// Stopped removes both the foreground notice and any posted paused notice.
			stopForeground(true);
			notificationManager.cancel(id);
		}
	}

	private android.app.Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		// Previous and next appear only when the playlist has more than one track; the actions are
		// in the order previous, play or pause, stop, next.
		boolean several = playlist != null && playlist.size() > 1;
		if (several) {
			builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), serviceIntent(getPreviousAction()));
		}
		if (isPlaying()) {
			builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), serviceIntent(getPauseAction()));
		}
		else {
			builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), serviceIntent(getPlayAction()));
		}
		builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), serviceIntent(getStopAction()));
		if (several) {
			builder.addAction(android.R.drawable.ic_media_next, getString(R.string.next), serviceIntent(getNextAction()));
		}
		return builder.build();
	}

	private PendingIntent serviceIntent(String action) {
		// Each action's hashCode is its request code, so every action gets its own PendingIntent.
		// FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void sendLocalBroadcast(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Playback needs the focus: on API 26+ by a focus request, before by stream type. */
	void requestFocus() {
		boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.requestFocus(buildFocusRequest())
				: focusListener.requestFocus(AudioManager.STREAM_MUSIC);
		if (granted) {
			focusState = AudioFocusState.FOCUSED;
		}
	}

	void abandonFocus() {
		// Abandons only while holding the focus, and records NO_FOCUS only when the manager
		// confirms the release.
		if (focusState == AudioFocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusListener.abandonFocus(buildFocusRequest()) : focusListener.abandonFocus())) {
			focusState = AudioFocusState.NO_FOCUS;
		}
	}

	/** Focus for media playback, reported to focusListener (API 26+). */
	AudioFocusRequest buildFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(focusListener)
				.build();
	}

	/** The player's audio attributes: usage getAudioUsage(), content type getAudioContentType(). */
	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(getAudioUsage()).setContentType(getAudioContentType()).build();
	}

	/** The audio usage: media. */
	int getAudioUsage() {
		return AudioAttributes.USAGE_MEDIA;
	}

	/** The audio content type: music. */
	int getAudioContentType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getSkipAction() {
		return ACTION_SKIP;
	}

	public String getRewindAction() {
		return ACTION_REWIND;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The track in the player; null while stopped. */
	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getTrackTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	PlaybackState getState() {
		return playbackState;
	}

	/** The position in the track in milliseconds; -1 while no track is prepared. */
	int getPosition() {
		return isPlaying() || isPaused() ? mediaPlayer.getCurrentPosition() : -1;
	}

	boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** Playing, paused or preparing a track. */
	boolean isActive() {
		return playbackState != PlaybackState.Stopped;
	}

	/** The current track comes over the network (not an asset, not the cache's copy). */
	boolean isStreaming() {
		return streaming;
	}

	boolean hasTrack() {
		return currentItem != null;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		// Ignored when there is no playlist; the mode is stored on the playlist, so a new playlist
		// brings its own mode.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		// Gives SEQUENTIAL when there is no playlist.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** False cancels a PLAY that waits for its playlist to load. */
	void setAutoPlay(boolean autoPlay) {
		// pendingPlay is left in place; takePlaylist ignores it while autoPlay is false.
		this.autoPlay = autoPlay;
	}
}
