/*
 * Checks how Playlist navigates and persists a three-track list built with PlaylistExpander from
 * two file entries and one stream entry. The navigation tests cover repeat OFF, ONE_TRACK and
 * ALL_TRACKS under manual and automatic advance, previous, and shuffle. The persistence tests save
 * a list with PlaylistLoader and load it back with its index, modes and a save timestamp, and
 * check that a missing file throws FileNotFoundException and marks the loader as failed.
 */
package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Three");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        // None of the three types is a playlist, so the expander keeps all three URIs as
        // individual tracks in the given order.
        return expander.expand(new String[] {"http://h/a.mp3", "http://h/b.mp3", "http://h/c"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"file", "file", "stream"}).build();
    }

    @Test
    public void repeatOffEndsTheListOnAutomaticAdvanceButStaysOnManualNext() {
        Playlist list = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        list.setCurrentIndex(2);
        list.advance(Playlist.AdvanceMode.MANUAL);
        // With repeat OFF, a manual next on the last track keeps it current.
        assertEquals(2, list.getCurrentIndex());
        list.advance(Playlist.AdvanceMode.AUTOMATIC);
        // An automatic advance past the end gives -1, meaning no track is current.
        assertEquals(-1, list.getCurrentIndex());
        list.previous();
        // previous from -1 goes back to the last track, index 2.
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        list.previous();
        // With repeat OFF, previous on the first track stays at 0 instead of wrapping.
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatsOnlyAutomaticallyAndAllTracksWrapsBothWays() {
        Playlist list = threeTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        list.setCurrentIndex(1);
        list.advance(Playlist.AdvanceMode.AUTOMATIC);
        // ONE_TRACK replays the same index on automatic advance, while a manual advance still
        // moves on to 2.
        assertEquals(1, list.getCurrentIndex());
        list.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, list.getCurrentIndex());

        // repeatMode is a public field, so it can be changed on a built playlist.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.advance(Playlist.AdvanceMode.AUTOMATIC);
        // ALL_TRACKS wraps in both directions: advance goes from 2 to 0 and previous goes from 0
        // back to 2.
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shufflePicksAnotherTrack() {
        Playlist list = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // Over 20 automatic advances, each must change the index and land on a valid one, even
        // with repeat OFF.
        for (int i = 0; i < 20; i++) {
            int before = list.getCurrentIndex();
            list.advance(Playlist.AdvanceMode.AUTOMATIC);
            assertNotEquals(before, list.getCurrentIndex());
            assertTrue(list.isValidIndex(list.getCurrentIndex()));
        }
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        saved.setCurrentIndex(2);
        // Taking the time before saving bounds the saved timestamp from below, and the current
        // time after loading bounds it from above.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.getPlaylist(context);
        // The loaded list passes isSameAs but not matches, so the two comparisons check different
        // things.
        assertTrue(loaded.isSameAs(saved));
        assertFalse(loaded.matches(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(RuntimeEnvironment.getApplication(), "none.json");
            // Reached only when load returns normally, which makes the test fail; the loader must
            // also report failure when it throws.
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.isFailed());
        }
    }
}
