/*
 * Drives AudioService and SoundboardService under Robolectric by calling onStartCommand directly
 * and then idling the main looper. A local receiver records every STATE_CHANGED and TRACK_CHANGED
 * broadcast as one string, and a create listener collects each shadow MediaPlayer in order. The
 * tests cover transport intents and the foreground notification, cache-file versus network
 * sources, soundboard restart and noisy-audio pausing, and pausing while an interstitial is shown.
 */
package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.mivorio.dev278432.app473381.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev278432.app473381.broadcast.";
    private static final String EXTRA = "com.mivorio.dev278432.app473381.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Every source is reported as 1000 ms long with no preparation delay, so playback reaches
        // Playing within one idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Players are kept in creation order, so the last element is always the newest.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "TRACK_CHANGED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // Stored as "STATE_CHANGED Playing", or just "TRACK_CHANGED" when the intent has
                // no state extra.
                broadcasts.add(intent.getAction().substring(BROADCAST.length()) + (state != null ? " " + state : ""));
            }
        }, filter);
    }

    /** An asset track (assets/Radio123602/radio_playlist_13/chime.mp3), a remote file and a stream. */
    private static Playlist threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Three");
        // Asset tracks are looked up under this folder; the last array gives each track's kind, in
        // the same order as the names.
        expander.name = "Radio123602/radio_playlist_13";
        return expander.expand(new String[] {"chime.mp3", "http://localhost/b.mp3", "http://localhost/c"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"asset", "file", "stream"}).build();
    }

    private static void command(AudioService service, Intent intent) {
        // Each call uses start id 1. The idle afterwards runs posted work such as prepare
        // callbacks and the broadcasts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent play(int index) {
        return new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", index);
    }

    /**
     * Each call builds a new service, so tests share no playback state.
     */
    private static AudioService playing(int index) {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(threeTracks());
        command(service, play(index));
        return service;
    }

    /** Hands the service the intents the app started for it. */
    private void deliverStartedIntents(AudioService service) {
        // Takes every queued start intent but hands on only those for AudioService; intents for
        // other services are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                command(service, intent);
            }
        }
    }

    @Test
    public void playsPausesMovesBetweenTracksAndStopsByIntent() {
        AudioService service = playing(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("A", service.getCurrentItem().title);
        // The track change is announced before the Preparing and Playing states.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), broadcasts);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(4, notification.actions.length);
        // While playing, the second of the four notification actions is the pause action.
        assertEquals(ACTION + "PAUSE", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

        command(service, new Intent(ACTION + "PAUSE"));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        command(service, new Intent(ACTION + "NEXT"));
        assertEquals("B", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        command(service, new Intent(ACTION + "PREVIOUS"));
        assertEquals("A", service.getCurrentItem().title);

        // At the end of a track, repeat off plays on with the next one.
        players.get(players.size() - 1).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        command(service, new Intent(ACTION + "STOP"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheFileAndOthersFromTheNetwork() throws Exception {
        Playlist list = threeTracks();
        String uri = list.getItem(1).uri;
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setLocalName(uri, "b.mp3");
        cache.setDownloaded(uri, true);
        File file = new File(cache.getFilePath(uri));
        // Both calls must succeed; the cached file has to exist on disk for the service to use it.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            service.setPlaylist(list);
            command(service, play(1));
            // The downloaded item plays from its cache file path, while the stream, which has no
            // cache entry, plays from its URL.
            assertEquals(DataSource.toDataSource(file.getAbsolutePath()), players.get(0).getDataSource());
            command(service, play(2));
            assertEquals(DataSource.toDataSource("http://localhost/c"), players.get(1).getDataSource());
        } finally {
            // The cache is registered globally, so it is cleared again for later tests.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void soundboardPlaysRestartsPausesOnNoisyAudioAndStopsBySoundIntents() {
        SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
        command(board, new Intent(SoundboardService.ACTION_URL).putExtra(EXTRA + "URL", "http://localhost/boom.mp3"));
        assertEquals(AudioService.PlaybackState.Playing, board.getState());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN,
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        // Lets 400 ms of playback pass, so the PLAY below has to restart the sound for the
        // position to read 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        command(board, new Intent(SoundboardService.ACTION_PLAY));
        assertEquals(0, board.getPosition());

        // A global broadcast, not a local one, reaches the service's noisy-audio receiver.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, board.getState());
        command(board, new Intent(SoundboardService.ACTION_PLAY));
        assertEquals(AudioService.PlaybackState.Playing, board.getState());
        command(board, new Intent(SoundboardService.ACTION_PAUSE));
        assertEquals(AudioService.PlaybackState.Paused, board.getState());
        command(board, new Intent(SoundboardService.ACTION_STOP));
        assertEquals(AudioService.PlaybackState.Stopped, board.getState());
    }

    @Test
    public void anAdMobInterstitialPausesPlaybackUntilItCloses() {
        AudioService service = playing(0);
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        AdManager.loadContentAd(home, new LinearLayout(home));
        shadowOf(Looper.getMainLooper()).idle();

        // reset shows the loaded interstitial, which starts service intents; delivering them must
        // pause playback.
        AdManager.reset();
        deliverStartedIntents(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        AdMobInterstitial admob = AdManager.interstitials.stream().filter(AdMobInterstitial.class::isInstance)
                .map(AdMobInterstitial.class::cast).findFirst().get();
        // The close callback is called directly; its resulting intents must resume playback.
        admob.interstitialAd.adListener.onAdClosed();
        deliverStartedIntents(service);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
