/*
 * Checks Playlist's play order, meaning shuffle and moving forward or back under each repeat mode,
 * on plain lists of asset tracks. Also checks that a track of type "playlist" is replaced by the
 * entries of the PLS body TestServer serves for it.
 */
package com.ralreria.Jannine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The play-order rules and the remote playlist formats the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Each track uses its file name, "track0.wav" and so on, as its title and description too.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("list", "folder").addTracks(files, files, files, types).build();
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist playlist = tracks(8);
        // Shuffling from index 5 keeps track 5 current. Seven completed advances are expected to
        // reach the other seven tracks once each, and an eighth, with no repeat set, leaves no
        // current track (-1).
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        for (int i = 1; i < 8; i++) {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(8, played.size());
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(playlist.hasSameOrder(tracks(8)));
    }

    @Test
    public void skippingWrapsAroundButGoingBackStopsAtTheFirstTrack() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        // With no repeat set, a manual next from the last of three tracks wraps to 0, while
        // previous from 0 stays there. ALL_TRACKS lets previous wrap to 2, and ONE_TRACK does not
        // keep a manual next on the same track.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aPlsPlaylistExpandsIntoItsEntries() throws Exception {
        TestServer server = new TestServer();
        try {
            // The body is in PLS form although the URL ends in .m3u. Entry 2, with Length -1, is
            // expected as a live stream, its relative File "radio" resolved against the list URL's
            // folder, and it carries the playlist track's description.
            server.episodes = "[playlist]\nFile1=http://127.0.0.1:38765/one.mp3\nTitle1=One\n"
                    + "Length1=300\nFile2=radio\nTitle2=Radio\nLength2=-1\nNumberOfEntries=2\n";
            Playlist playlist = new Playlist.PlaylistExpander("list", "folder").addTracks(
                    new String[]{"http://127.0.0.1:38765/list/episodes.m3u"},
                    new String[]{"List"}, new String[]{"From a PLS file"},
                    new String[]{"playlist"}).build();
            assertEquals(2, playlist.size());
            assertEquals("One", playlist.getItem(0).title);
            assertTrue(playlist.getItem(0).isDownloadable());
            assertEquals("http://127.0.0.1:38765/list/radio", playlist.getItem(1).uri);
            assertTrue(playlist.getItem(1).type.isLiveStream());
            assertEquals("From a PLS file", playlist.getItem(1).description);
        } finally {
            server.stop();
        }
    }
}
