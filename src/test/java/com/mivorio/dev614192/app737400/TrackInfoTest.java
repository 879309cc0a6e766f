/*
 * Tests RemoteTrackInfoTask.parse on statistics pages, the task itself against local HTTP servers,
 * and the track info dialogs of Audio256633 and Audio256629. serve starts a loopback server that
 * answers every path with one page and records each request path. Handlers run on server threads,
 * so requests is a copy-on-write list, and stopServers shuts every server after each test. The
 * task finishes off the main thread, so await polls its condition, idling the main looper between
 * tries. choose, screen and open are static helpers that SetRingtoneTest also calls.
 */
package com.mivorio.dev614192.app737400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Statistics parsing, RemoteTrackInfoTask on a local server, Audio256633's track info dialogs. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The body holds seven comma-separated fields. The last one, the song, keeps its own comma, as
	 * the parse test below shows.
	 */
	static final String STATS = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Artist - Song, with comma</body></html>";
	static final String NOT_STATS = "<html><body><h1>SHOUTcast Administrator</h1>Welcome</body></html>";
	private final List<HttpServer> servers = new ArrayList<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();

	/** A 127.0.0.1 server answering every request with page; returns its base URL. */
	private String serve(final String page) throws Exception {
		// Port 0 takes any free port, so tests never clash on a fixed one.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		servers.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServers() {
		servers.forEach(s -> s.stop(0));
	}

	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Each round idles the main looper, so results posted there are delivered, then sleeps 10
		// ms. It fails once 10000 ms have passed without the condition becoming true.
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void parsesStatisticsPagesAndRejectsOthers() {
		TaskResult r = RemoteTrackInfoTask.parse(STATS);
		assertEquals(12, r.currentListeners);
		assertEquals(1, r.serverStatus);
		assertEquals(40, r.peakListeners);
		assertEquals(100, r.maxListeners);
		assertEquals(9, r.uniqueListeners);
		assertEquals(128, r.bitrate);
		assertEquals("Artist - Song, with comma", r.getCurrentSong());
		// Six numbers and an empty seventh field give an empty song, not null.
		assertEquals("", RemoteTrackInfoTask.parse("<body>0,0,0,32,0,64,</body>").getCurrentSong());
		assertNull(RemoteTrackInfoTask.parse(NOT_STATS));
		// Fewer than seven fields, or a non-number among the first six, make parse return null.
		assertNull(RemoteTrackInfoTask.parse("<body>1,2,3</body>"));
		assertNull(RemoteTrackInfoTask.parse("<body>a,1,2,3,4,5,Song</body>"));
		// empty() returns the same instance on every call.
		assertSame(TaskResult.empty(), TaskResult.empty());
	}

	@Test
	public void remoteTaskReadsTheStreamServersStatsPage() throws Exception {
		final List<Object> got = new ArrayList<>();
		RemoteTrackInfoTask.LoadCallback callback = new RemoteTrackInfoTask.LoadCallback() {
			@Override public void onTrackLoaded(TrackResult result) { got.add(result); }
			@Override public void onError(String html, int code) { got.add(code + ":" + html); }
		};
		String good = serve(STATS) + "/stream";
		new RemoteTrackInfoTask(callback).execute(good);
		await(() -> got.size() == 1);
		TrackResult loaded = (TrackResult) got.get(0);
		assertEquals(good, loaded.url);
		assertEquals("Artist - Song, with comma", loaded.stats.getCurrentSong());
		// The task asked for /7.html at the server root, not for the stream path it was given.
		assertEquals("/7.html", requests.get(0));

		String bad = serve(NOT_STATS) + "/live";
		new RemoteTrackInfoTask(callback).execute(bad);
		await(() -> got.size() == 2);
		// A page that is not statistics gives onError with code -1 and the requested URL as its
		// first argument.
		assertEquals("-1:" + bad, got.get(1));

		// Binding and then closing the socket leaves a port on loopback with nothing listening, so
		// connecting is refused, which gives code -3.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
		new RemoteTrackInfoTask(callback).execute(refused);
		await(() -> got.size() == 3);
		assertEquals("-3:" + refused, got.get(2));
	}

	private static String text(Dialog d, int id) {
		TextView v = (TextView) d.findViewById(id);
		// Returns null for a view that is not VISIBLE, so assertNull on it means the section is
		// hidden.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	/** Lays the list out in full, then chooses the row's context-menu entry of the group. */
	static void choose(Activity a, int row, int group) {
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
		// Measured and laid out at 480 by 4000 exactly, so every row is laid out and has a view
		// holder.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// Filling the menu calls the row's own context-menu listener. The first item whose group
		// matches is passed to the activity, and if none matches the test fails.
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				a.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no group " + group);
	}

	/** Chooses the row's "track info" (group 6), then waits for the info dialog. */
	private static Dialog trackInfo(Audio256633 a, int row) throws Exception {
		choose(a, row, 6);
		// The progress dialog comes first. The AlertDialog appears only once the info has loaded,
		// which may be on another thread.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		d.dismiss();
		// Robolectric's showDialog prepares a dialog only on creation; Android does on every show.
		a.removeDialog(2);
		return d;
	}

	/**
	 * A static reference keeps the service reachable for the screen's whole life.
	 */
	private static AudioService player;

	/** A screen bound to a player (held here: its binder's reference is weak), without the cache service. */
	static <T extends Activity> ActivityController<T> screen(Class<T> c) {
		Application app = RuntimeEnvironment.getApplication();
		player = Robolectric.buildService(AudioService.class).create().get();
		Intent bind = new Intent("com.mivorio.dev614192.app737400.audio.action.START", null, app, AudioService.class);
		// Binding with this START intent returns the player's binder. AudioCacheService is
		// declared unbindable, so binding to it fails.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioService.class), player.onBind(bind));
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		return Robolectric.buildActivity(c);
	}

	static Audio256633 open() {
		Audio256633 a = screen(Audio256633.class).setup().get();
		// Runs the posted work, such as bind callbacks, before the screen is used.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void assetTrackInfoRestoredWhileTheListStillLoads() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<Audio256629> c = screen(Audio256629.class).setup();
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("playlist_737400_614192_256629", "Morning Sounds");
		e.key = "Audio256629/playlist_737400_614192_256629";
		Audio256629_PlaylistManager.setCurrentPlaylist(e.expand(new String[] {"chime.wav"}, new String[] {"Chime"},
				new String[] {"A short chime"}, new String[] {"asset"}).build());
		String m = "com.mivorio.dev614192.app737400.Audio256629.PlaylistManager";
		// The default category is needed for the screen's receiver to take this broadcast.
		app.sendBroadcast(new Intent(m + ".broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
		choose(c.get(), 0, 6);
		// turned while the manager loads the list again: the restored dialog has no list yet
		app.getSharedPreferences(m, 0).edit().putString("STATUS", "LOADING").commit();
		c.recreate();
		// Android shows a restored activity's managed dialogs again; Robolectric keeps none
		c.get().showDialog(3);
		await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		assertEquals("A short chime", text(ShadowDialog.getLatestDialog(), R.id.description_text));
	}

	@Test
	public void screenShowsStreamStatisticsAndTheTitleAndDescriptionOfFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Audio256633 a = open();

		// The list comes as the playlist manager delivers a loaded one.
		File local = new File(app.getFilesDir(), "tone.wav");
		Files.write(local.toPath(), new byte[] {1, 2, 3});
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("playlist_737400_614192_256633", "Test");
		e.key = "Audio256633/playlist_737400_614192_256633";
		String good = serve(STATS) + "/live";
		String bad = serve(NOT_STATS) + "/live";
		Audio256633_PlaylistManager.setCurrentPlaylist(e.expand(
				new String[] {"bell.wav", local.getPath(), good, bad},
				new String[] {"Bell", "Tone", "Good Radio", "Bad Radio"},
				new String[] {"A bell rings once", "A local tone", "Radio with stats", "Radio without stats"},
				new String[] {"asset", "file", "stream", "stream"}).build());
		app.sendBroadcast(new Intent("com.mivorio.dev614192.app737400.Audio256633.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();

		Dialog d = trackInfo(a, 2);
		// The title line joins the track title and the current song with a blank line between
		// them.
		assertEquals("Good Radio\n\nArtist - Song, with comma", text(d, R.id.title_text));
		assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
				text(d, R.id.shoutcast_text));
		assertEquals("Radio with stats", text(d, R.id.description_text));

		// A page that is not statistics: no statistics lines, and the server is not asked again.
		d = trackInfo(a, 3);
		assertEquals("Bad Radio", text(d, R.id.title_text));
		assertNull(text(d, R.id.shoutcast_text));
		// One request to each server so far. The second info request for the same row below does
		// not ask the server again.
		assertEquals(2, requests.size());
		d = trackInfo(a, 3);
		assertEquals("Bad Radio", text(d, R.id.title_text));
		assertEquals(2, requests.size());

		d = trackInfo(a, 0);
		// Asset and file rows show their description and hide the statistics section.
		assertEquals("Bell", text(d, R.id.title_text));
		assertEquals("A bell rings once", text(d, R.id.description_text));
		assertNull(text(d, R.id.shoutcast_text));
		d = trackInfo(a, 1);
		assertEquals("Tone", text(d, R.id.title_text));
		assertEquals("A local tone", text(d, R.id.description_text));
	}
}
