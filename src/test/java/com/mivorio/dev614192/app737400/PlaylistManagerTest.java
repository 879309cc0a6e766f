/*
 * Drives the three PlaylistManager variants through one script: EXPAND with saving, then LOAD of a
 * fresh, a stale, a corrupt and a missing file, SAVE, and finally CANCEL. Each manager is an
 * anonymous subclass whose getResources returns fake string arrays. It is attached with
 * IntentServiceController and fed intents on the test thread, and EXPAND fetches its "playlist"
 * entry from a local HttpServer. Manager hides the static accessors that differ per class. After
 * each step the script checks the last broadcast and the manager's status, then clears the
 * recorded broadcasts.
 */
package com.mivorio.dev614192.app737400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** Each PlaylistManager driven by its LOAD, EXPAND, SAVE and CANCEL intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras share this prefix for every manager, while actions and broadcasts carry the screen's
	 * name.
	 */
	private static final String EXTRA = "com.mivorio.dev614192.app737400.PlaylistManager.extra.";
	private Application app;
	private HttpServer server;

	/** The calls that differ between the three managers. */
	private abstract static class Manager {
		/** CANCEL goes through onStartCommand (main thread), the others straight to onHandleIntent. */
		abstract void handle(Intent i);
		abstract PlaylistStatus status();
		abstract Playlist current();
		abstract void setCurrent(Playlist p);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 picks a free port; arrays builds the remote URL from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The EXTINF line gives the next URL the title Radio, and the "# note" line adds no track,
		// so the list expands to two URLs.
		serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1/live\n# note\nhttp://127.0.0.1/a.mp3\n");
		serve("/feed.xml", "<item><enclosure url=\"http://127.0.0.1/b.mp3\"/><title>B</title></item>\n"
				+ "<item><enclosure url=\"http://127.0.0.1/c.mp3\"/><title>C</title></item>");
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void serve(String path, String body) {
		server.createContext(path, ex -> {
			byte[] b = body.getBytes("UTF-8");
			// The length is known up front, and closing the exchange ends the response.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}

	/** Serves the four arrays as resource ids 1..4 (files, titles, descriptions, types). */
	private Resources arrays(String listPath) {
		// Resource id n returns a[n - 1], so ids 1 to 4 are files, titles, descriptions and types.
		// The second file is the server URL of listPath with type playlist, which EXPAND fetches
		// and expands, while local.mp3 stays a single asset entry.
		final String[][] a = {{"local.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + listPath},
				{"Local", "Remote"}, {"d1", "d2"}, {"asset", "playlist"}};
		Resources base = app.getResources();
		// Only getStringArray is overridden; everything else comes from the application's
		// resources.
		return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return a[id - 1];
			}
		};
	}

	private static <T extends IntentService> T attach(T service) {
		// A null intent is enough here, since create only runs onCreate.
		return IntentServiceController.of(service, null).create().get();
	}

	private Manager manager629(final Resources res) {
		// Overriding getResources makes the manager read the fake arrays.
		final Audio256629_PlaylistManager s = attach(new Audio256629_PlaylistManager() {
			@Override
			public Resources getResources() {
				return res;
			}
		});
		return new Manager() {
			void handle(Intent i) { if (i.getAction().endsWith("CANCEL")) s.onStartCommand(i, 0, 1); else s.onHandleIntent(i); }
			PlaylistStatus status() { return Audio256629_PlaylistManager.getStatus(app); }
			Playlist current() { return Audio256629_PlaylistManager.getCurrentPlaylist(); }
			void setCurrent(Playlist p) { Audio256629_PlaylistManager.setCurrentPlaylist(p); }
		};
	}

	private Manager manager633(final Resources res) {
		final Audio256633_PlaylistManager s = attach(new Audio256633_PlaylistManager() {
			@Override
			public Resources getResources() {
				return res;
			}
		});
		return new Manager() {
			void handle(Intent i) { if (i.getAction().endsWith("CANCEL")) s.onStartCommand(i, 0, 1); else s.onHandleIntent(i); }
			PlaylistStatus status() { return Audio256633_PlaylistManager.getStatus(app); }
			Playlist current() { return Audio256633_PlaylistManager.getCurrentPlaylist(); }
			void setCurrent(Playlist p) { Audio256633_PlaylistManager.setCurrentPlaylist(p); }
		};
	}

	private Manager manager636(final Resources res) {
		final Audio256636_PlaylistManager s = attach(new Audio256636_PlaylistManager() {
			@Override
			public Resources getResources() {
				return res;
			}
		});
		return new Manager() {
			void handle(Intent i) { if (i.getAction().endsWith("CANCEL")) s.onStartCommand(i, 0, 1); else s.onHandleIntent(i); }
			PlaylistStatus status() { return Audio256636_PlaylistManager.getStatus(app); }
			// This manager's accessors are named getPlaylist and setPlaylist, unlike the other
			// two.
			Playlist current() { return Audio256636_PlaylistManager.getPlaylist(); }
			void setCurrent(Playlist p) { Audio256636_PlaylistManager.setPlaylist(p); }
		};
	}

	/** Clears the recorded broadcasts and returns the last one, which must have the given action. */
	private Intent broadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast must carry the expected action, and clearing afterwards makes each
		// later check see only its own step's broadcasts.
		Intent last = sent.get(sent.size() - 1);
		assertEquals(action, last.getAction());
		shadowOf(app).clearBroadcastIntents();
		return last;
	}

	private Playlist exercise(String screen, Manager m, Playlist.PlaylistExpander skeleton, String... uris) throws Exception {
		String pre = "com.mivorio.dev614192.app737400." + screen + ".PlaylistManager.";
		String file = screen + "_playlist.json";
		Intent load = new Intent(pre + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		// EXPAND fetches the "playlist" entry from the local server, then saves the result
		m.setCurrent(skeleton.build());
		// The ids 1 to 4 match the arrays served by the Resources override.
		m.handle(new Intent(pre + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
				.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		broadcast(pre + "broadcast.PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, m.status());
		Playlist expanded = m.current();
		assertEquals(uris.length, expanded.size());
		for (int i = 0; i < uris.length; i++) {
			assertEquals(uris[i], expanded.uriOf(i));
		}
		// fresh file
		m.setCurrent(null);
		// current is cleared first, so the equality check below can only pass on the playlist read
		// from the file.
		m.handle(load);
		broadcast(pre + "broadcast.PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, m.status());
		assertTrue(m.current().hasSameTracks(expanded) && m.current().isSameAs(expanded));
		// SAVE rewrites it
		m.handle(new Intent(pre + "action.SAVE").putExtra(EXTRA + "FILENAME", file));
		broadcast(pre + "broadcast.PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, m.status());
		// stale file: saved two days ago
		File f = new File(app.getFilesDir(), file);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		// Only the timestamp field is rewritten; the tracks in the file stay as saved.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		m.handle(load);
		assertEquals("STALE", broadcast(pre + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, m.status());
		// a file that is not a playlist
		Files.write(f.toPath(), "not a playlist".getBytes("UTF-8"));
		m.handle(load);
		assertEquals("ERROR_LOADING", broadcast(pre + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, m.status());
		// missing file
		assertTrue(f.delete());
		m.handle(load);
		assertEquals("NOT_FOUND", broadcast(pre + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, m.status());
		// CANCEL: the work this instance handles afterwards is reported cancelled
		m.handle(new Intent(pre + "action.CANCEL"));
		// A LOAD handled after CANCEL answers with broadcast.ERROR and CANCELLED_LOADING rather
		// than PLAYLIST_NOT_LOADED.
		m.handle(load);
		assertEquals("CANCELLED_LOADING", broadcast(pre + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status());
		return expanded;
	}

	@Test
	public void audio256629Manager() throws Exception {
		Playlist p = exercise("Audio256629", manager629(arrays("/list.m3u")), new Playlist.PlaylistExpander("pl629", "T"),
				"local.mp3", "http://127.0.0.1/live", "http://127.0.0.1/a.mp3");
		// The expanded list keeps the asset local, marks the bare live URL a live stream with its
		// EXTINF title, and makes a.mp3 downloadable.
		assertTrue(p.itemAt(0).isLocalAsset() && p.itemAt(1).source.isLiveStream() && p.itemAt(2).isDownloadable());
		assertEquals("Radio", p.itemAt(1).title);
	}

	@Test
	public void audio256633Manager() throws Exception {
		exercise("Audio256633", manager633(arrays("/list.m3u")), new Playlist.PlaylistExpander("pl633", "T"),
				"local.mp3", "http://127.0.0.1/live", "http://127.0.0.1/a.mp3");
	}

	@Test
	public void audio256636ManagerExpandsWithRegexes() throws Exception {
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander("pl636", "T");
		// Group 1 of itemTypeRegex is the URL, and the lazy .*? keeps each match within one item,
		// so the titles B and C land on the right tracks.
		skeleton.itemTypeRegex = "<item><enclosure url=\"([^\"]+)\"/>.*?</item>";
		skeleton.titleRegex = "<title>(.*?)</title>";
		Playlist p = exercise("Audio256636", manager636(arrays("/feed.xml")), skeleton,
				"local.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3");
		assertEquals("C", p.itemAt(2).title);
		assertTrue(p.itemAt(2).isDownloadable());
	}
}
