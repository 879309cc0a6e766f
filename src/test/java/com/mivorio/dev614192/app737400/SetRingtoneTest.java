/*
 * Tests the ringtone, notification and alarm entries of Audio256633's row menu and the
 * SetRingtoneService they start. device() mounts external storage, grants write permission and
 * registers MediaRows under the "media" authority, so RingtoneManager's inserts return rows
 * numbered 1, 2, 3 in order. Each test chooses a menu entry through TrackInfoTest.choose, takes
 * the queued SetRingtoneService start with nextRingtoneStart, and runs it on the test thread with
 * run, which returns the one broadcast it sent. The assertions then read the copied file, the
 * recorded insert values and the default URI for the type.
 */
package com.mivorio.dev614192.app737400;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The ringtone, notification and alarm entries of Audio256633's row menu and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	private static final String S = "com.mivorio.dev614192.app737400.SetRingtoneService.";
	private Application app;

	/** The device's media store, as far as RingtoneManager needs it: new rows and their audio type. */
	public static class MediaRows extends ContentProvider {
		/**
		 * Incremented before use, so the first insert returns an id of 1, the second 2, and so on.
		 */
		private int rows;
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void device() {
		app = RuntimeEnvironment.getApplication();
		// Registered under "media", the authority that MediaStore URIs use, so the service's
		// inserts and RingtoneManager's calls land here.
		Robolectric.setupContentProvider(MediaRows.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private Intent nextRingtoneStart() {
		Intent i;
		// Discards every started service that is not SetRingtoneService. Returns null if the queue
		// empties first.
		while ((i = shadowOf(app).getNextStartedService()) != null && !i.getComponent().getClassName().endsWith(".SetRingtoneService")) {
		}
		return i;
	}

	/** Runs the service on the start intent and returns what it broadcast. */
	private Intent run(Intent start) {
		// The broadcast count before the run, so exactly one new broadcast can be asserted and
		// returned.
		int sent = shadowOf(app).getBroadcastIntents().size();
		Robolectric.buildService(SetRingtoneService.class, start).create().get().onHandleIntent(start);
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		assertEquals(sent + 1, all.size());
		return all.get(sent);
	}

	private static boolean reachesTheScreen(Intent broadcast) {
		// True when Audio256633's own receiver is among those whose filters match, meaning the
		// screen would hear this result.
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(broadcast).stream()
				.anyMatch(r -> r instanceof Audio256633.SetRingtoneReceiver);
	}

	@Test
	public void eachEntryMakesTheRowsTrackTheDefaultOfItsType() throws Exception {
		Audio256633 a = TrackInfoTest.open();
		byte[] bell;
		try (InputStream in = app.getAssets().open("Audio256633/bell.wav")) {
			bell = in.readAllBytes();
		}
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		for (int k = 0; k < 3; k++) {
			// Row 0 is Bell. Groups 1, 2 and 3 give ringtone, notification and alarm, as the
			// RINGTONE_TYPE check shows.
			TrackInfoTest.choose(a, 0, k + 1);
			Intent start = nextRingtoneStart();
			assertEquals("Bell", ((AudioItem) start.getParcelableExtra(S + "AUDIO_ITEM")).title);
			assertEquals("Audio256633", start.getStringExtra(S + "AUDIO_FOLDER"));
			assertEquals(types[k], start.getIntExtra(S + "RINGTONE_TYPE", -1));

			Intent sent = run(start);
			assertEquals(S + "RINGTONE_SET", sent.getAction());
			assertTrue(reachesTheScreen(sent));
			// The copy keeps the asset's file name and goes into the public directory for its
			// type.
			File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[k]), "bell.wav");
			assertArrayEquals(bell, Files.readAllBytes(copy.toPath()));
			// The statement list keeps growing across rounds, so the k-th insert belongs to round
			// k.
			ContentValues row = inserts.get(k).getContentValues();
			assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals("Bell", row.getAsString(MediaStore.MediaColumns.TITLE));
			for (int f = 0; f < 3; f++) {
				// Only the flag for this round's type is true.
				assertEquals(flags[f], f == k, row.getAsBoolean(flags[f]));
			}
			// Ends in k + 1 because MediaRows numbers its rows from 1.
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (k + 1), String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, types[k])));
		}
	}

	@Test
	public void downloadRowIsReadFromTheCacheElseFromItsAddress() throws Exception {
		byte[] served = { 1, 2, 3 }, cached = { 4, 5 };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, served.length);
			ex.getResponseBody().write(served);
			ex.close();
		});
		server.start();
		ProxySelector old = ProxySelector.getDefault();
		// Every URI goes through the local server as an HTTP proxy, so the row's remote address is
		// answered with served whatever its host is.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			Audio256633 a = TrackInfoTest.open();
			File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "applause.mp3");
			// not downloaded: from its address, served here
			TrackInfoTest.choose(a, 2, 2);
			Intent start = nextRingtoneStart();
			assertEquals(S + "RINGTONE_SET", run(start).getAction());
			assertArrayEquals(served, Files.readAllBytes(copy.toPath()));
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
			// downloaded: from its file in the download cache
			CachePreferences.init(app);
			File file = new File(new AudioCacheMap().generatePath("http://media.invalid/audio/applause.mp3"));
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), cached);
			// The same start intent again: with the file in the cache, the copy now holds cached,
			// not served.
			assertEquals(S + "RINGTONE_SET", run(start).getAction());
			assertArrayEquals(cached, Files.readAllBytes(copy.toPath()));
			// neither: an address that can't be read
			file.delete();
			// With the cache file gone and the server stopped, the proxy fails and the service
			// reports ERROR.
			server.stop(0);
			assertEquals(S + "ERROR", run(start).getAction());
		} finally {
			server.stop(0);
			// The default ProxySelector is JVM-wide, so it is put back even if an assertion fails.
			ProxySelector.setDefault(old);
		}
	}

	@Test
	public void unreadableTrackGivesErrorAndLiveStreamGivesItsToast() {
		Audio256633 a = TrackInfoTest.open();
		// A file-type item whose path does not exist, with an empty folder.
		Intent start = new Intent(app, SetRingtoneService.class)
				.putExtra(S + "AUDIO_ITEM", new AudioItem("/no/such/tone.wav", "file", "Tone", ""))
				.putExtra(S + "AUDIO_FOLDER", "")
				.putExtra(S + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		Intent sent = run(start);
		assertEquals(S + "ERROR", sent.getAction());
		assertTrue(sent.getStringExtra(S + "ERROR_MESSAGE").contains("tone.wav"));
		assertTrue(reachesTheScreen(sent));
		// A failed run leaves the default alarm unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		TrackInfoTest.choose(a, 3, 2);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
		// The live stream row gives only a toast and queues no start for SetRingtoneService.
		assertNull(nextRingtoneStart());
	}
}
