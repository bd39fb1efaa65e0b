/*
 * An AudioService for soundboard clips that maps its own action strings onto the base playback
 * operations in onStartCommand, and leaves the source and buffering hooks empty. PLAY restarts a
 * clip that is already playing from the start. Audio focus is requested through a cached
 * AudioFocusRequest on Android O and later, or with STREAM_MUSIC before that. A receiver
 * registered in onCreate and removed in onDestroy pauses playback when audio becomes noisy.
 */
package com.mivorio.dev278432.app473381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

@SuppressWarnings("deprecation")
public class SoundboardService extends AudioService {
    public static final String ACTION_PLAY = "com.mivorio.dev278432.app473381.soundboard.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev278432.app473381.soundboard.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev278432.app473381.soundboard.action.STOP";
    public static final String ACTION_SKIP = "com.mivorio.dev278432.app473381.soundboard.action.SKIP";
    public static final String ACTION_REWIND = "com.mivorio.dev278432.app473381.soundboard.action.REWIND";
    public static final String ACTION_URL = "com.mivorio.dev278432.app473381.soundboard.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev278432.app473381.soundboard.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev278432.app473381.soundboard.action.PLAY_IF_PAUSED";
    public static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "com.mivorio.dev278432.app473381.extra.IGNORE_PAUSE_IF_STOPPED";

    /**
     * Calls onStartCommand directly instead of starting the service, so the pause runs at once on
     * the receiver's thread. Only the action matters, because onStartCommand dispatches by action
     * alone.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent requestPause = new Intent(ACTION_PAUSE, null, context, AudioService.class);
                requestPause.putExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, true);

                // Pause music
                onStartCommand(requestPause, 0, 0);
            }
        }
    };

    @Override
    final void play(Intent intent) {

        // If already playing, restart from the beginning.

        if (playbackState == PlaybackState.Playing && playerControls != null) {
            // Seeks only when the controls support SEEK_TO, so the clip restarts at position 0
            // before super.play runs.
            if (playerControls.isCommandSupported(PlayerControls.PlayerCommand.SEEK_TO)) {
                playerControls.seekTo(0);
            }
        }

        super.play(intent);
    }

    /**
     * This and the hooks below are no-ops, so source changes, buffering, track end and stop
     * trigger nothing extra in this service.
     */
    @Override
    protected final void prepareSource(String playlistId, long playerType){

    }

    @Override
    protected final void onSourceChanged(String sourceId){

    }

    @Override
    protected final void onBufferStart(){

    }

    @Override
    protected final void onBufferEnd(){

    }

    @Override
    protected final void onTrackEnd(){

    }

    @Override
    protected final void onPlaybackStop(){

    }

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * Built once and reused, so abandoning focus passes the same request object that requesting
     * focus used.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            // Only reached from the SDK O branches, since AudioFocusRequest requires API 26.
            // setWillPauseWhenDucked stops the system from ducking automatically and hands the
            // duck event to focusListener instead.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void abandonFocus() {
        // Release the audio focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state drops to NO_FOCUS only when the listener reports success, and otherwise it
            // stays FOCUSED.
            if (focusState == AudioFocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(buildFocusRequest())) {
                focusState = AudioFocusState.NO_FOCUS;
            }
        } else {
            if (focusState == AudioFocusState.FOCUSED && focusListener != null && focusListener.abandonFocus()) {
                focusState = AudioFocusState.NO_FOCUS;
            }
        }
    }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The focused check stops a second request while focus is already held.
            if (focusState != AudioFocusState.FOCUSED && focusListener != null && focusListener.requestFocus(buildFocusRequest())) {
                focusState = AudioFocusState.FOCUSED;
            }
        } else {
            // Request audio focus for playback
            if (focusState != AudioFocusState.FOCUSED && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = AudioFocusState.FOCUSED;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    @Override public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context and removed from the same context in
            // onDestroy. The exceptions are swallowed, so a failed register or an unregister
            // without a register does not crash the service.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception e) {
            // Ignored
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception e) {
            // Ignored
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state and notification are updated before startPlayer, so they already show Playing
        // when sound begins.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * Does not call super, so unknown actions are ignored. START_NOT_STICKY means the system does
     * not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                play(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            }
            else if (ACTION_SKIP.equals(action)) {
                skip();
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            else if (ACTION_REWIND.equals(action)) {
                rewind();
            }
            else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            }
            else if (ACTION_PAUSE_IF_PLAYING.equals(action)){
                pauseIfPlaying();
            }
            else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    final int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }
}
