/*
 * Tests for Playlist: the two navigation calls under each repeat mode, the shuffle, the loader
 * that saves and reloads a list, and the expander being cancelled from another thread. Each test
 * builds its playlists through list(n), which runs the PlaylistExpander over n local asset
 * entries. The cancel test uses its own loopback HTTP server and two latches. The server pauses a
 * playlist part-way while a second thread calls cancel().
 */
package com.mivorio.dev614192.app737400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds a list of n tracks named t0.mp3, t1.mp3 and so on, each of type "asset", with the
	 * titles passed twice. The key "Folder/id" is what the tests later read back as folder
	 * "Folder".
	 */
	private static Playlist list(int n) {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "T");
		String[] files = new String[n], titles = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "t" + i + ".mp3";
			titles[i] = "T" + i;
			types[i] = "asset";
		}
		e.key = "Folder/id";
		return e.expand(files, titles, titles, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheAdvanceAndRepeatModes() {
		Playlist p = list(3);
		assertEquals("Folder", p.folder);
		// A fresh list starts before its first track, so the first MANUAL next lands on index 0.
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		// previous wraps from the first track to the last: with 3 tracks, from 0 to 2.
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// at the end of the list a track that ends stops with OFF, stays with ONE_TRACK, wraps with ALL_TRACKS
		assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		// A MANUAL next still wraps from the end to 0 under ONE_TRACK; only AUTOMATIC stays on the
		// track.
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndThePlaylist() {
		Playlist p = list(30);
		// Built the same way but never shuffled, so it keeps the original order for the
		// comparisons below.
		Playlist same = list(30);
		p.setCurrentIndex(7);
		AudioItem current = p.getCurrentItem();
		p.shuffle();
		assertSame(current, p.getCurrentItem());
		// The checks show isSameAs ignores order while hasSameTracks requires it. With 30 tracks,
		// the shuffled order differs from the original.
		assertTrue(p.isSameAs(same));
		assertFalse(p.hasSameTracks(same));
		// The current item is looked up in the unshuffled list, where it is a different object,
		// and compared by track.
		assertTrue(AudioItem.isSameTrack(current, same.itemAt(same.indexOf(current))));
	}

	@Test
	public void loaderWritesTheTimestampAndRejectsBadOrMissingFiles() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Playlist p = list(2);
		p.itemAt(1).artist = "A";
		// Taken before saving, so the loaded timestamp must fall between this and the time after
		// loading.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(p).saveFile(c, "t.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.loadFile(c, "t.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.createPlaylist(c);
		assertTrue(loaded.hasSameTracks(p) && loaded.isSameAs(p));
		assertEquals("Folder", loaded.folder);
		assertEquals("A", loaded.itemAt(1).artist);

		// A file of plain text, not JSON, written into the app's files directory under the name
		// loadFile is given next.
		Files.write(new File(c.getFilesDir(), "bad.json").toPath(), "not json".getBytes("UTF-8"));
		loader = new Playlist.PlaylistLoader();
		loader.loadFile(c, "bad.json");
		// A parse failure does not throw: it is reported through isFailed, and createPlaylist then
		// returns null. A missing file, by contrast, throws FileNotFoundException.
		assertTrue(loader.isFailed());
		assertNull(loader.createPlaylist(c));
		try {
			new Playlist.PlaylistLoader().loadFile(c, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void expanderStopsWhenCancelledFromAnotherThread() throws Exception {
		final CountDownLatch firstSent = new CountDownLatch(1), cancelled = new CountDownLatch(1);
		// Port 0 lets the system pick a free loopback port, read back below through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow.m3u", ex -> {
			// A length of 0 makes HttpServer send a chunked body, so lines can be streamed one at
			// a time.
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			out.write("http://127.0.0.1/1.mp3\n".getBytes("UTF-8"));
			// Flushed so the client gets the first entry before the handler blocks on the latch.
			out.flush();
			firstSent.countDown();
			try {
				// The rest of the list is held back until cancel() has run, or for at most 5
				// seconds. This keeps the expander reading mid-stream when it is cancelled.
				cancelled.await(5, TimeUnit.SECONDS);
				for (int i = 2; i < 100; i++) {
					out.write(("http://127.0.0.1/" + i + ".mp3\n").getBytes("UTF-8"));
				}
				out.close();
			} catch (Exception ignored) {
			}
		});
		server.start();
		try {
			final Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "T");
			assertTrue(e.isPending());
			// Waits until the first entry is on the wire, then cancels the expander while expand()
			// is still running on the test thread.
			new Thread(() -> {
				try {
					firstSent.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
				e.cancel();
				cancelled.countDown();
			}).start();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u";
			// The first entry is a remote playlist to expand. The local "after.mp3" follows it and
			// must never be reached once the expander is cancelled.
			Playlist p = e.expand(new String[] {url, "after.mp3"}, new String[] {"L", "A"}, new String[] {"", ""},
					new String[] {"playlist", "asset"}).build();
			assertTrue(e.isCancelled());
			assertFalse(e.isPending() || e.isExpanding());
			// Fewer than 3 items shows the expansion stopped early instead of reading all 98
			// streamed lines.
			assertTrue(p.size() < 3);
			assertEquals(-1, p.indexOfUri("after.mp3"));
		} finally {
			// A delay of 0 stops the server at once, even while the handler thread may still be
			// writing.
			server.stop(0);
		}
	}
}
