/*
 * Runs the Audio256636 screen under Robolectric against a local HttpServer that serves both the
 * remote list and a statistics page, with AudioService and AudioCacheService created and bound by
 * hand. Nothing starts services here, so drive() pulls each started intent and runs it
 * synchronously, recording the manager's actions in order. One test opens the screen on a
 * 25-hour-old saved file and checks that the list is reloaded, expanded, saved, played and used
 * for stream info. The other opens a 1-hour-old file and checks the fallbacks for a non-statistics
 * page and for a port nothing listens on.
 */
package com.mivorio.dev614192.app737400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio256636: its playlist (saved file when fresh, else expanded with its regexes), a row plays, and its track-info helper chain. */
@RunWith(RobolectricTestRunner.class)
public class Audio256636Test {
	private static final String FILE = "Audio256636_playlist.json";
	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Counts requests to this server's /7.html; the first test expects exactly one after its
	 * single info request.
	 */
	private final AtomicInteger statsHits = new AtomicInteger();
	/**
	 * Counts requests to the second test's non-statistics server; staying at 1 after a second info
	 * request shows the failed server is not asked again.
	 */
	private final AtomicInteger badHits = new AtomicInteger();
	/**
	 * Manager actions in the order drive() ran them, used to check that LOAD comes first and
	 * whether EXPAND ran.
	 */
	private final List<String> actions = new ArrayList<>();
	/** Held here: their binders keep only weak references. */
	private Service[] bound;
	/**
	 * Captured when the test instance is built, before a test replaces the JVM-wide selector, so
	 * tearDown can put it back.
	 */
	private final ProxySelector oldSelector = ProxySelector.getDefault();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The screen's remote list (its arrays name http://playlists.invalid/audio256636.xml; this server is the proxy)
		serve("/audio256636.xml", "<list>\n<item><url>" + base + "/live</url><title>Night Live</title>"
				+ "<description>Live at night</description><type>stream</type></item>\n"
				+ "<item><url>" + base + "/a.mp3</url><title>Song A</title><description>First song</description></item>\n</list>", null);
		// After tag stripping this gives 12 listeners, status 1, bitrate 128 and the title "Band -
		// Night Song".
		serve("/7.html", "<html><body>12,1,40,100,9,128,Band - Night Song</body></html>", statsHits);
		server.start();
		// the host's part: the services the screen binds
		ShadowApplication sa = shadowOf(app);
		Intent player = new Intent(app, AudioService.class);
		Intent cache = new Intent(app, AudioCacheService.class);
		// Created directly and bound with their real onBind binders, because the host binds these
		// services but never starts them.
		bound = new Service[]{Robolectric.buildService(AudioService.class, player).create().get(),
				Robolectric.buildService(AudioCacheService.class, cache).create().get()};
		sa.setComponentNameAndServiceForBindService(player.getComponent(), bound[0].onBind(player));
		sa.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), bound[1].onBind(cache));
	}

	@After
	public void tearDown() {
		// Stops at once without waiting for open exchanges.
		server.stop(0);
		// Restored after every test, because the first test installs a proxy selector for the
		// whole JVM.
		ProxySelector.setDefault(oldSelector);
	}

	private void serve(String path, final String body, final AtomicInteger hits) {
		// Each request is counted when hits is given, answered with 200 and the exact body length,
		// then closed.
		server.createContext(path, ex -> {
			if (hits != null) {
				hits.incrementAndGet();
			}
			byte[] b = body.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}

	/** Runs the manager intents the screen sends (the host starts no services) until none is left. */
	private void drive() {
		// At most 20 rounds, so a chain of intents that never ends cannot hang the test.
		for (int i = 0; i < 20; i++) {
			// Idling first lets posted main-thread work send its intents before the queue is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			if (next.getComponent() != null && next.getComponent().getClassName().equals(Audio256636_PlaylistManager.class.getName())) {
				actions.add(next.getAction());
				// Runs the manager's work on this thread, so its results are in place before the
				// next idle.
				Robolectric.buildIntentService(Audio256636_PlaylistManager.class, next).create().get().onHandleIntent(next);
			} else if (next.getComponent() != null && next.getComponent().getClassName().equals(AudioService.class.getName())
					&& next.getAction() != null && !next.getAction().endsWith(".START")) {
				// Only AudioService commands other than .START reach the already created service;
				// .START intents and all other intents are dropped.
				bound[0].onStartCommand(next, 0, 1);
			}
		}
	}

	private Audio256636 open() {
		// setup() takes the activity through create, start and resume before its intents are
		// driven.
		Audio256636 a = Robolectric.buildActivity(Audio256636.class).setup().get();
		drive();
		return a;
	}

	private static PlaylistAdapter adapter(Audio256636 a) {
		return (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
	}

	private void savePlaylist(long age, String[] files, String[] titles, String[] types) throws Exception {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("x", "Saved");
		e.key = "Audio256636/playlist_737400_614192_256636";
		// Writes the playlist through the loader's own saveFile, so the file has the format the
		// manager reads.
		new Playlist.PlaylistLoader(e.expand(files, titles, titles, types).build()).saveFile(app, FILE);
		File f = new File(app.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		// Backdating the timestamp by age makes the manager see the file as that old, for example
		// 25 h (stale) or 1 h (fresh).
		json.put("timestamp", System.currentTimeMillis() - age);
		Files.write(f.toPath(), json.toString().getBytes("UTF-8"));
	}

	/** Context menu "track info" on a row, then waits until the chain has shown a dialog or a toast. */
	private void trackInfo(Audio256636 a, int position) throws Exception {
		// Reset so that a toast from an earlier call cannot satisfy this one.
		ShadowToast.reset();
		// The menu item's id is the row position.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		assertTrue(a.onContextItemSelected(item));
		// Up to 500 rounds of 10 ms, about 5 s in all; the sleep lets the background AsyncTask
		// finish between idles.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (a.pendingItem == null && a.infoTask == null) {
				// One more idle runs whatever the last callback posted, such as showing the dialog
				// or the toast.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no track info shown");
	}

	private static String text(Dialog d, int id) {
		TextView v = (TextView) d.findViewById(id);
		// Null for a hidden view, so the asserts can tell a hidden field from an empty one.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	@Test
	public void staleFileIsExpandedWithRegexesAndStreamInfoGoesThroughTheHelperChain() throws Exception {
		// 25 hours old, so stale; its only item, "Old", must not survive the reload.
		savePlaylist(25L * 3600 * 1000, new String[]{"old.mp3"}, new String[]{"Old"}, new String[]{"download"});
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only .invalid hosts go through the local server as an HTTP proxy, which receives
				// the request for /audio256636.xml; every other host is reached directly.
				return Collections.singletonList(uri.getHost().endsWith(".invalid") ? proxy : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		Audio256636 a = open();

		assertEquals("Evening Radio", a.getTitle().toString());
		// SAVED shows that the whole chain ran: load, expand, then save.
		assertEquals(PlaylistStatus.SAVED, Audio256636_PlaylistManager.getStatus(a));
		String p = "com.mivorio.dev614192.app737400.Audio256636.PlaylistManager.action.";
		assertEquals(p + "LOAD", actions.get(0));
		assertTrue(actions.contains(p + "EXPAND"));
		assertEquals(a.getString(R.string.Audio256636_item_type_regex), Audio256636_PlaylistManager.getPlaylist().itemTypeRegex);
		// the remote list's items (regex: url, title, description, type) come first, then the asset and the stream
		PlaylistAdapter ad = adapter(a);
		// Two rows from the remote list, then the asset and the stream.
		assertEquals(4, ad.getItemCount());
		assertEquals(base + "/live", ad.getItem(0).uri);
		assertEquals("Night Live", ad.getItem(0).title);
		assertEquals("Live at night", ad.getItem(0).description);
		assertTrue(ad.getItem(0).source.isLiveStream());
		assertEquals("Song A", ad.getItem(1).title);
		assertEquals("download", ad.getItem(1).type);
		assertEquals("Tone", ad.getItem(2).title);
		assertEquals("Evening Live", ad.getItem(3).title);
		String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), "UTF-8");
		assertTrue(saved.contains("Night Live"));
		// The old item's quoted title is gone, so the stale content was replaced.
		assertFalse(saved.contains("\"Old\""));

		// a row tap plays its track through AudioService
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(9000, 0));
		((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
		// Runs the AudioService commands the tap sent; the shadow player reports 9000 ms tracks
		// with no preparation delay.
		drive();
		AudioService player = (AudioService) bound[0];
		assertTrue(player.isPlaying());
		assertEquals("Tone", player.getNowPlayingText());
		assertEquals(2, player.getPlaylist().getCurrentIndex());

		// coming back while Tone plays: the reloaded list keeps its row current, and next moves on from it
		Audio256636 back = open();
		// The new screen's playlist field is read by reflection to check that it points at the row
		// being played.
		assertEquals(2, ((Playlist) ReflectionHelpers.getField(back, "playlist")).getCurrentIndex());
		back.findViewById(R.id.next).performClick();
		drive();
		assertEquals("Evening Live", player.getNowPlayingText());

		// track info: RemoteTrackInfoTask -> ShowTrackInfoCallback -> getTrackInfoAndPlay -> TrackInfoReadyListener
		trackInfo(a, 0);
		// One request for the stream's statistics, whose title is split around " - " into artist
		// and album.
		assertEquals(1, statsHits.get());
		assertEquals("Band", a.trackInfoArtist);
		assertEquals("Night Song", a.trackInfoAlbum);
		assertTrue(a.trackInfoSummary.contains(a.getString(R.string.metadata_bitrate, 128)));
		assertEquals("", a.trackInfoImageUrl);
		assertTrue(a.showingTrackInfo);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Night Live", text(d, R.id.title_text));
		assertEquals("Band", text(d, R.id.artist_text));
		assertEquals("Night Song", text(d, R.id.album_text));
		assertEquals(a.trackInfoSummary, text(d, R.id.shoutcast_text));
		assertEquals("Live at night", text(d, R.id.description_text));
		assertEquals(null, text(d, R.id.year_text));
	}

	@Test
	public void freshFileIsLoadedAndBadOrDeadStatsServersFallBack() throws Exception {
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers 200 with HTML that holds no numbers, so parse returns null and the task reports
		// code -1.
		bad.createContext("/7.html", ex -> {
			badHits.incrementAndGet();
			byte[] b = "<html><body>Not a statistics page</body></html>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		bad.start();
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int deadPort = closed.getLocalPort();
		// Closing the socket right after binding leaves a port nothing listens on, so the request
		// fails with an IOException.
		closed.close();
		try {
			String badUrl = "http://127.0.0.1:" + bad.getAddress().getPort() + "/live", deadUrl = "http://127.0.0.1:" + deadPort + "/live";
			// One hour old, so it is loaded from the file without expansion.
			savePlaylist(3600 * 1000, new String[]{badUrl, deadUrl},
					new String[]{"Bad Radio", "Dead Radio"}, new String[]{"stream", "stream"});
			Audio256636 a = open();

			// fresh (1 h): loaded from the file, not expanded
			assertFalse(actions.contains("com.mivorio.dev614192.app737400.Audio256636.PlaylistManager.action.EXPAND"));
			PlaylistAdapter ad = adapter(a);
			assertEquals(2, ad.getItemCount());
			assertEquals("Bad Radio", ad.getItem(0).title);

			// a page that is not statistics: FallbackTrackInfoRunnable with title and description, server remembered
			trackInfo(a, 0);
			// The failed page was requested once, and its url was recorded as the error.
			assertEquals(1, badHits.get());
			assertEquals(badUrl, a.trackInfoError);
			assertEquals("", a.trackInfoArtist);
			assertEquals("", a.trackInfoSummary);
			assertEquals("Bad Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
			assertEquals("Bad Radio", text(ShadowDialog.getLatestDialog(), R.id.description_text));
			assertEquals(null, text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
			// A second request on the same row must not reach the server again, yet it still shows
			// the dialog.
			trackInfo(a, 0);
			assertEquals(1, badHits.get());
			assertTrue(a.showingTrackInfo);

			// no server: UnableToGetTrackInfoRunnable's toast, the progress dialog is gone
			trackInfo(a, 1);
			// With the connection refused, a toast takes the dialog's place and the pending item
			// is cleared.
			assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			assertEquals(deadUrl, a.trackInfoError);
			assertEquals(null, a.pendingItem);
		} finally {
			// Stopped in finally, so the extra server shuts down even when an assertion fails.
			bad.stop(0);
		}
	}
}
