/*
 * Runs the same station tests once for each station class name listed in stations(). Before each
 * test, the fixture starts a ShoutcastServer on port 8000 and creates an AppHost. It then opens
 * the home, clicks the entry whose position in the sections array holds this station's fully
 * qualified class name, and builds the started screen through a controller. Tests drive that
 * screen through track clicks, buttons, options items and context menus. After each action they
 * run the host, then inspect the AudioService and AudioCacheService it returns, the adapter's
 * items, dialogs, toasts and started intents. The server is stopped after each test.
 */
package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import shoutcast.ShoutcastServer;

/** The jobs of a station screen, opened from the home, run over every joined station. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {

    /**
     * name = "{0}" labels each run with its station; every entry is a one-element array handed to
     * the constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        // Each name must match a sections entry after the package prefix, and resource arrays
        // named by it plus "_track_titles" and "_track_types".
        return Arrays.asList(new Object[][] {{"Radio123602"}, {"Radio124086"}, {"Radio124088"}, {"Radio124096"}, {"Radio124099"}, {"Radio100628"}, {"Radio123606"}, {"Radio123607"}, {"Radio123620"}, {"Radio124100"}, {"Radio124550"}, {"Radio124561"}, {"Radio130596"}, {"Radio157779"}, {"Radio157783"}, {"Radio157784"}, {"Radio162925"}, {"Radio241256"}, {"Radio241258"}, {"Radio241260"}, {"Radio241261"}, {"Radio253626"}, {"Radio265568"}, {"Shoutcastradio_1584010225_b1817ad0e1"}, {"Shoutcastradio_1584011012_f2c84833cb"}, {"Radio124560"}, {"Radio124562"}, {"Radio124564"}, {"Radio130539"}, {"Radio141020"}, {"Radio141072"}, {"Radio142438"}, {"Radio157780"}, {"Radio214285"}, {"Radio214288"}, {"Radio214373"}, {"Radio214374"}, {"Radio214380"}, {"Radio214464"}, {"Radio231014"}, {"Radio240454"}, {"Radio240456"}, {"Shoutcastradio_1584877120_67323cca62"}, {"Shoutcastradio_1585266424_0b06820955"}, {"Shoutcastradio_1585267767_3d04d21f35"}, {"Shoutcastradio_1585269090_d5776b6541"}, {"Shoutcastradio_1585269272_3bb0074773"}, {"Shoutcastradio_1585269438_335200c33f"}, {"Radio100626"}, {"Radio100629"}, {"Radio123603"}, {"Radio123604"}, {"Radio123605"}, {"Radio123609"}, {"Radio123611"}, {"Radio123614"}, {"Radio123615"}, {"Radio123616"}, {"Radio123619"}, {"Radio123621"}, {"Radio124090"}, {"Radio124092"}, {"Radio124094"}, {"Radio124098"}, {"Radio157781"}, {"Radio161710"}, {"Radio166108"}, {"Radio170300"}, {"Radio170301"}, {"Radio188214"}, {"Radio188215"}, {"Radio188216"}, {"Radio124107"}, {"Radio124129"}, {"Radio124545"}, {"Radio124546"}, {"Radio124548"}, {"Radio124552"}, {"Radio124554"}, {"Radio124558"}, {"Shoutcastradio_1585269826_68ab84e96d"}, {"Shoutcastradio_1585269936_328470ec92"}, {"Shoutcastradio_1585270157_3d23f92229"}});
    }

    /** The stations' tracks are on the Shoutcast stand-in at port 8000 of this machine. */
    private static ShoutcastServer server;

    private final String name;
    private AppHost host;
    /**
     * Kept so one test can recreate the screen; station is then replaced with the new instance.
     */
    private ActivityController<? extends Activity> controller;
    private Activity station;

    public StationTest(String name) {
        this.name = name;
    }

    private static void startServer() throws Exception {
        server = new ShoutcastServer(8000);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Before
    public void openFromHome() throws Exception {
        // The server is listening before the station opens, which starts playing its first track
        // on open.
        startServer();
        host = new AppHost();
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        ListView sections = home.findViewById(R.id.sections);
        // The sections array holds class names in the home list's order, so the index of the test
        // package name plus "." plus the station name is this entry's position.
        String[] classes = home.getResources().getStringArray(R.array.activity_000_sections);
        int entry = Arrays.asList(classes).indexOf(getClass().getPackage().getName() + "." + name);
        sections.performItemClick(null, entry, entry);
        // The intent is built into a controller, rather than set up in one step, so the screen can
        // be recreated later.
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(activityClass(intent), intent);
        station = controller.setup().get();
        host.run();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // A missing class becomes an AssertionError, which fails the test without a checked
            // exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private PlaylistAdapter adapter() {
        // Read afresh on each call, so it follows station after a recreate.
        return (PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * A linear search that returns the first track with an equal title; a missing title fails the
     * test, so a call also asserts that the track is listed.
     */
    private int position(String title) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (title.equals(((AudioItem) adapter().getItem(i)).title)) {
                return i;
            }
        }
        throw new AssertionError("no track " + title);
    }

    /** The track's context menu item with that title, or null when the menu has none. */
    private MenuItem contextItem(int position, int titleRes) {
        // A real context menu filled by the station for that position, as a long press would;
        // items are matched by the localized title of titleRes.
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        ((PlaylistAdapter.ItemContextListener) station).onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(station.getString(titleRes))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void click(int id) {
        station.findViewById(id).performClick();
        // Running the host after the click lets the service finish what the button started before
        // anything is asserted.
        host.run();
    }

    private String[] array(String suffix) {
        // For example, "Radio123602" plus "_track_titles"; getIdentifier gives 0 for an unknown
        // name, which makes getStringArray throw Resources.NotFoundException.
        int id = station.getResources().getIdentifier(name + suffix, "array", station.getPackageName());
        return station.getResources().getStringArray(id);
    }

    /** Runs the main looper until the background work has posted its result. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idling and 10 ms sleeps, about five seconds, before the final
        // assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void showsItsTracksWithThePlaylistFileExpanded() {
        String[] titles = array("_track_titles");
        String[] types = array("_track_types");
        for (int i = 0; i < titles.length; i++) {
            // Entries of type playlist are replaced in the list by their expanded tracks, so their
            // own titles are not looked up.
            if (!"playlist".equals(types[i])) {
                position(titles[i]);
            }
        }
        // the stand-in's playlist file holds its stream, titled by the file
        assertEquals(AudioItem.Type.STREAM, ((AudioItem) adapter().getItem(position("Mivorio Radio"))).type);
        // the manager saved the expanded list; refresh expands it again from the resources, for
        // the screen and for the service playing it
        File saved = new File(station.getFilesDir(), name + "_playlist.json");
        assertTrue(saved.exists());
        // Deleting the file shows that the refresh writes it again, rather than the earlier file
        // surviving.
        saved.delete();
        // The service is fetched before the refresh so the same instance is checked for the
        // expanded stream item afterwards.
        AudioService audio = host.service(AudioService.class.getName());
        assertTrue(shadowOf(station).clickMenuItem(R.id.refresh));
        host.run();
        assertTrue(saved.exists());
        assertTrue(audio.getPlaylist().indexOf((AudioItem) adapter().getItem(position("Mivorio Radio"))) >= 0);
        // the expanded list keeps the asset folder of the station's asset track
        ((PlaylistAdapter.TrackClickListener) station).onItemClick(position("Chime"));
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals("Chime", audio.getCurrentItem().title);
    }

    @Test
    public void playsPausesSkipsAndStops() {
        AudioService audio = host.service(AudioService.class.getName());
        ((PlaylistAdapter.TrackClickListener) station).onItemClick(0);
        host.run();
        assertTrue(audio.isPlaying());
        // The first tap plays adapter item 0, and its title appears in the track title view.
        assertEquals(adapter().getItem(0), audio.getCurrentItem());
        assertTrue(((TextView) station.findViewById(R.id.track_title)).getText().toString()
                .contains(((AudioItem) adapter().getItem(0)).title));
        // Playback posts at least one notification.
        assertFalse(shadowOf(station.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Next moves to item 1 and prev back to item 0, so each station needs at least two tracks.
        click(R.id.next);
        assertEquals(adapter().getItem(1), audio.getCurrentItem());
        click(R.id.prev);
        assertEquals(adapter().getItem(0), audio.getCurrentItem());
        click(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void playsItsFirstTrackWhenOpened() {
        // No tap happens here: opening the screen alone plays a track, and only its uri is
        // compared with item 0.
        AudioService audio = host.service(AudioService.class.getName());
        assertTrue(audio.isPlaying());
        assertEquals(((AudioItem) adapter().getItem(0)).uri, audio.getCurrentItem().uri);
    }

    @Test
    public void repeatCyclesAndShuffleToggles() {
        AudioService audio = host.service(AudioService.class.getName());
        click(R.id.play);
        // Two taps of the repeat indicator step to ONE_TRACK then ALL_TRACKS, two of shuffle
        // toggle SHUFFLE then SEQUENTIAL, and the menu item sets OFF directly.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertTrue(shadowOf(station).clickMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    /**
     * The text of the track info dialog: the title, then the stream statistics; null when the
     * station shows no info dialog: it only removed its progress dialog (3), or said by a toast that
     * it could not get the info.
     */
    private String trackInfo(int position) throws InterruptedException {
        // The counts are baselines: shown dialogs pile up across calls, so the wait looks for two
        // new ones, a new toast, or dialog 3 gone.
        int shown = ShadowDialog.getShownDialogs().size();
        int toasts = ShadowToast.shownToastCount();
        station.onContextItemSelected(contextItem(position, R.string.audio_context_menu_track_info));
        // the progress dialog shows first, then the track info dialog (or the toast)
        await(() -> ShadowDialog.getShownDialogs().size() >= shown + 2 || ShadowToast.shownToastCount() > toasts
                || shadowOf(station).getDialogById(3) == null);
        // Fewer than two new dialogs means only the progress dialog was shown.
        if (ShadowDialog.getShownDialogs().size() < shown + 2) {
            return null;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView statistics = dialog.findViewById(R.id.shoutcast_text);
        // Hidden statistics leave the title and a newline, as in "Chime\n" for the asset track.
        String text = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "\n"
                + (statistics.getVisibility() == View.VISIBLE ? statistics.getText() : "");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog each time it shows it, Robolectric only when it
        // creates it: dropping it has the next showDialog create and prepare it again
        station.removeDialog(2);
        return text;
    }

    @Test
    public void showsTheAssetsInfoAndTheStreamStatisticsOrOnlyTheTitleWhenTheServerIsGone() throws Exception {
        // the asset's title tag (every file descriptor stands for the asset)
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime.mp3");
        // Metadata is keyed by the "chime.mp3" source that the transform above maps every file
        // descriptor to.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("chime.mp3"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        String asset = trackInfo(position("Chime"));
        assertTrue(asset, asset.startsWith("Chime\n"));

        // The first title in the station's track array is the stream served from port 8000.
        int stream = position(array("_track_titles")[0]);
        String info = trackInfo(stream);
        assertTrue(info, info.contains(server.getSongTitle()));
        assertTrue(info, info.contains(station.getString(R.string.metadata_status_online)));
        // The bitrate line is built from the server's bitrate through the same format string the
        // screen uses.
        assertTrue(info, info.contains(station.getString(R.string.metadata_bitrate, server.getBitrate())));

        // With the server stopped, the stream's statistics can no longer be fetched.
        server.stop();
        try {
            info = trackInfo(stream);
            // the title alone, or (some stations) no info dialog at all
            if (info != null) {
                assertFalse(info, info.contains(station.getString(R.string.metadata_status_online)));
                assertTrue(info, info.startsWith(((AudioItem) adapter().getItem(stream)).title));
            }
        } finally {
            // Restarted so the @After stop has a running server.
            startServer();
        }
    }

    @Test
    public void turningTheScreenWhileTheAssetsInfoIsFetchedKeepsTheScreen() {
        // The info fetch is left running while the screen is recreated, as on a turn; the test
        // passes if the new screen lists the asset track again.
        station.onContextItemSelected(contextItem(position("Chime"), R.string.audio_context_menu_track_info));
        station = controller.recreate().get();
        // Android restores the progress dialog (3) and prepares it again before the playlist is
        // back; Robolectric keeps no managed dialogs, so the test shows it
        station.showDialog(3);
        host.run();
        position("Chime");
    }

    @Test
    public void downloadsAFilePlaysItFromTheCacheAndDeletesIt() throws Exception {
        int file = -1;
        // No break, so the last FILE track in the list is picked.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter().getItem(i);
            if (item.type == AudioItem.Type.FILE) {
                file = i;
            }
        }
        String uri = ((AudioItem) adapter().getItem(file)).uri;
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        // Before the download, the menu offers no delete-from-cache item.
        assertNull(contextItem(file, R.string.audio_context_menu_delete_from_cache));
        station.onContextItemSelected(contextItem(file, R.string.audio_context_menu_download));
        host.run();
        File cached = new File(cache.getFilePath(uri));
        // The file at the path the cache service gives for the uri must hold bytes.
        assertTrue(cached.length() > 0);

        AudioService audio = host.service(AudioService.class.getName());
        ((PlaylistAdapter.TrackClickListener) station).onItemClick(file);
        host.run();
        assertTrue(audio.isPlaying());
        // Playing but not streaming shows that the track plays from the cached file.
        assertFalse(audio.isStreaming());

        click(R.id.stop);
        station.onContextItemSelected(contextItem(file, R.string.audio_context_menu_delete_from_cache));
        host.run();
        // The delete completes in the background, so the wait polls both the file and the cache's
        // record of it.
        await(() -> !cached.exists() && !cache.isCached(uri));
        assertNotNull(contextItem(file, R.string.audio_context_menu_download));
    }

    @Test
    public void sharesTheTrackAndTheApp() {
        station.onContextItemSelected(contextItem(position(array("_track_titles")[0]), R.string.audio_context_menu_share));
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        AudioItem track = (AudioItem) adapter().getItem(position(array("_track_titles")[0]));
        // The track share text is listening_to filled with the title, a space and the uri.
        assertEquals(station.getString(R.string.listening_to, track.title + " " + track.uri), share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(station).clickMenuItem(R.id.share));
        share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The app share text starts with listening_to filled with an empty string, its text before
        // the placeholder.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(station.getString(R.string.listening_to, "")));

        assertTrue(shadowOf(station).clickMenuItem(R.id.goto_current_track));
        // The test expects the no_current_track toast from goto_current_track.
        assertEquals(station.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
