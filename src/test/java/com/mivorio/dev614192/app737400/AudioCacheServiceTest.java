/*
 * Drives AudioCacheService without the worker threads Android would give it. Each test sends a
 * command or calls the service, then pulls the FileDownloader, AudioCacheSaver or AudioCacheLoader
 * intent the service started and runs that worker on a thread of its own. It then idles the main
 * looper so posted results and broadcasts land before the asserts. A local HttpServer answers
 * every path with 100000 zero bytes, typed HTML for paths under /page and audio otherwise. While
 * slow is set it holds back the second half until release opens, so cancel has a download still
 * running. statuses collects every status the service's listener reports.
 */
package com.mivorio.dev614192.app737400;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.OutputStream;
import java.net.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.mivorio.dev614192.app737400.AudioCacheService.*;
import static com.mivorio.dev614192.app737400.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The cache service and its workers, driven by hand, and a screen row's cache entries,
// against a 127.0.0.1 server: /a.mp3 is audio, /page.mp3 HTML, while slow, the second half waits.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of the app's actions and extras; AudioCacheMapTest reuses it for the loader's
     * broadcast name.
     */
    static final String P = "com.mivorio.dev614192.app737400.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One-shot gate for slow responses: once counted down by cancel or tearDown it stays open, so
     * later responses no longer wait.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final List<CacheItem.CacheStatus> statuses = new ArrayList<>();
    /**
     * volatile because the server's handler threads read it while the test thread sets it.
     */
    volatile boolean slow;
    HttpServer server;
    String base;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 sends a chunked response, and the flush below pushes the first 50000
            // bytes to the client before any wait.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[50000]);
                out.flush();
                // The wait is capped at 10 seconds, so a response whose release never comes still
                // ends.
                if (slow) release.await(10, TimeUnit.SECONDS);
                out.write(new byte[50000]);
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The listener is set after create, so statuses holds only what each test causes.
        service.setListener((uri, status) -> statuses.add(status));
    }

    @After
    public void tearDown() {
        // Opens the gate first so a handler still waiting finishes before the server is stopped
        // with no delay.
        release.countDown();
        server.stop(0);
    }

    void command(String action, String extra, String value) {
        // For example command("DELETE", "FROM_URI", uri) delivers P + "AudioCache.action.DELETE"
        // with the URI under P + "extra.FROM_URI" through the service's onStartCommand with start
        // id 1.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
            .startCommand(0, 1);
    }

    // Runs the next started worker of that type, the way its IntentService thread would.
    <T extends IntentService> T run(Class<T> type, boolean wait) throws Exception {
        Intent intent;
        // getNextStartedService removes each intent it returns, so intents of other types skipped
        // here are gone for later calls.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // Robolectric does not run an IntentService's worker thread, so a fresh worker is built
        // from the intent and its own onHandleIntent is called on a new thread.
        T worker = Robolectric.buildIntentService(type, intent).create().get();
        final Intent work = intent;
        Thread thread = new Thread(() -> {
            if (worker instanceof FileDownloader) ((FileDownloader) worker).onHandleIntent(work);
            else if (worker instanceof AudioCacheSaver) ((AudioCacheSaver) worker).onHandleIntent(work);
            else ((AudioCacheLoader) worker).onHandleIntent(work);
        });
        thread.start();
        // With wait the thread is joined for up to 10 seconds and the looper idled, so callbacks
        // the worker posted run before the caller checks; cancel passes false to keep a download
        // running.
        if (wait) {
            thread.join(10000);
            idle();
        }
        return worker;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 seconds, idling the looper each round, then
        // asserts so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Recorded broadcasts are never cleared in this class, so the counts below are totals
        // since the test began.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found.add(i);
        return found;
    }

    // Cancels the running download of uri: the CANCEL reaches the downloader while it works.
    void cancel(AudioCacheService cache, String uri, Runnable stop) throws Exception {
        // With slow set the download stalls in DOWNLOADING after 50000 bytes. stop makes the
        // service start a FileDownloader CANCEL intent, which is handed to that same running
        // downloader with start id 2, as Android would deliver it. Releasing the server then lets
        // the read go on so the downloader sees the cancel. Neither the file nor its .part file
        // may remain.
        FileDownloader downloader = run(FileDownloader.class, false);
        waitFor(() -> cache.getStatus(uri) == DOWNLOADING);
        stop.run();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        release.countDown();
        waitFor(() -> cache.getStatus(uri) == CANCELLED);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void downloadAgainDeleteHtmlAndCancel() throws Exception {
        String uri = base + "/a.mp3";
        // EXTRA_AUTOPLAY set here must come back on the DOWNLOADED broadcast.
        controller.withIntent(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true))
            .startCommand(0, 1);
        assertEquals(QUEUED, service.getStatus(uri));
        run(FileDownloader.class, true);
        // Three statuses mean three STATUS_CHANGE broadcasts, and the file holds both 50000-byte
        // halves, 100000 bytes.
        assertEquals(List.of(QUEUED, DOWNLOADING, DOWNLOADED), statuses);
        assertEquals(3, sent(BROADCAST_STATUS_CHANGE).size());
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertEquals(100000, file.length());
        assertTrue(service.isDownloaded(uri));
        assertEquals(1, sent(BROADCAST_DOWNLOADING).size());
        Intent done = sent(BROADCAST_DOWNLOADED).get(0);
        assertEquals(file.getPath(), done.getStringExtra(EXTRA_TO_PATH));
        assertTrue(done.getBooleanExtra(EXTRA_AUTOPLAY, false));

        // Downloading a URI already in the cache returns true but starts no worker; it sets READY
        // and broadcasts ALREADY_IN_CACHE instead.
        assertTrue(service.download(uri, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(READY, service.getStatus(uri));
        assertEquals(uri, sent(BROADCAST_ALREADY_IN_CACHE).get(0).getStringExtra(EXTRA_FROM_URI));

        // DELETE finishes off the test thread, so the DELETED broadcast is polled for.
        command("DELETE", "FROM_URI", uri);
        waitFor(() -> !sent(BROADCAST_DELETED).isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));

        // The .mp3 name does not matter: the text/html Content-Type makes the download fail with
        // ERROR, leave no file, and name the type in the message.
        String page = base + "/page.mp3";
        service.download(page, false, false);
        run(FileDownloader.class, true);
        assertEquals(ERROR, service.getStatus(page));
        assertFalse(new File(service.getFilePath(page)).exists());
        assertEquals(page, sent(BROADCAST_ERROR).get(0).getStringExtra(EXTRA_FILE));
        assertTrue(sent(BROADCAST_ERROR).get(0).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));

        // The gate is still closed here, so this download stalls; cancel opens it, and later
        // downloads run at full speed.
        slow = true;
        service.download(base + "/b.mp3", false, false);
        cancel(service, base + "/b.mp3", () -> service.cancelDownload(base + "/b.mp3"));

        // A delete that ends after the service is destroyed still reports the deleted file.
        service.download(uri, false, false);
        run(FileDownloader.class, true);
        command("DELETE", "FROM_URI", uri);
        // destroy follows the DELETE at once, before the delete can finish, so the second DELETED
        // broadcast must come from work that outlives the service.
        controller.destroy();
        waitFor(() -> sent(BROADCAST_DELETED).size() == 2);
        assertFalse(file.exists());
    }

    @Test
    public void saveThenLoadAndSwitchCacheBringTheEntriesBack() throws Exception {
        String uri = base + "/a.mp3";
        command("LOAD_CACHE", "FILENAME", "t.dat");
        run(AudioCacheLoader.class, true);
        // No file yet: an empty cache, whose name the service keeps.
        assertEquals("t.dat", sent(BROADCAST_LOADED).get(0).getStringExtra(EXTRA_FILENAME));
        service.download(uri, false, false);
        run(FileDownloader.class, true);
        // The position is kept in the item and must come back through save and load.
        service.setPlaybackPosition(uri, 5000);
        String path = service.getFilePath(uri);

        command("SAVE_CACHE", "FILENAME", "t.dat");
        run(AudioCacheSaver.class, true);
        assertEquals(1, sent(BROADCAST_SAVED).size());
        // Clearing the flag in memory before LOAD shows that the restored state comes from t.dat
        // and not from what memory still held.
        service.setDownloaded(uri, false);
        command("LOAD_CACHE", "FILENAME", "t.dat");
        run(AudioCacheLoader.class, true);
        assertTrue(service.isDownloaded(uri));
        assertEquals(path, service.getFilePath(uri));
        assertEquals(DOWNLOADED, service.getStatus(uri));
        assertEquals(5000, service.getCacheItem(uri).playbackPosition);

        // switchCache starts a saver for the current cache and then a loader for the new name, and
        // they are run in that order; other.dat has no file, so the URI is gone until switching
        // back.
        service.switchCache("other.dat");
        run(AudioCacheSaver.class, true);
        run(AudioCacheLoader.class, true);
        assertFalse(service.hasItem(uri));
        service.switchCache("t.dat");
        run(AudioCacheSaver.class, true);
        run(AudioCacheLoader.class, true);
        assertTrue(service.isDownloaded(uri));
        // After the reloads the listener is still attached, so a later status still reaches
        // statuses.
        statuses.clear();
        service.setStatus(uri, PLAYING);
        assertEquals(List.of(PLAYING), statuses);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void screenRowQueuesPlaysStopsAndDeletes() throws Exception {
        // The screen's saved cache: Sunrise queued, Birdsong downloaded but its file gone since.
        String sunrise = "http://media.invalid/audio/sunrise.mp3", uri = "http://media.invalid/audio/birdsong.mp3";
        // These entries are saved under the screen's cache file name, so the screen finds them
        // when it opens.
        service.setStatus(sunrise, QUEUED);
        service.setFilePath(uri, service.generatePath(uri));
        service.setDownloaded(uri, true);
        command("SAVE_CACHE", "FILENAME", "Audio256629_cache.dat");
        run(AudioCacheSaver.class, true);
        ScreenHost host = new ScreenHost();
        // The host is closed in finally even when an assert fails.
        try {
            // media.invalid's .mp3 files now come from this test's server.
            ProxySelector hostProxies = ProxySelector.getDefault();
            ProxySelector.setDefault(new ProxySelector() {
                public List<Proxy> select(URI u) {
                    // Only paths ending in .mp3 go through an HTTP proxy at the test server, which
                    // answers by path alone, so media.invalid is handed to the proxy rather than
                    // looked up; other requests keep the earlier selector.
                    return u.getPath().endsWith(".mp3") ? List.of(new Proxy(Proxy.Type.HTTP, server.getAddress())) : hostProxies.select(u);
                }

                public void connectFailed(URI u, SocketAddress address, java.io.IOException e) {
                }
            });
            Audio256629 screen = host.open(Audio256629.class, 2000);
            // The screen's private fields give the very service instances it is bound to.
            AudioCacheService cache = (AudioCacheService) field(screen, "cacheService");
            AudioService player = (AudioService) field(screen, "audioService");
            // The cache-state task ran on the loaded file: the queued download is fetched, the lost file is no download.
            waitFor(() -> cache.isDownloaded(sunrise));
            assertFalse(cache.isDownloaded(uri));
            int row = ((Playlist) field(screen, "playlist")).indexOfUri(uri);
            // The row index is the menu item id, and the group id picks the action: 12 queues a
            // download, 19 deletes, 11 downloads and plays, 13 cancels, as the checks after each
            // show.
            RoboMenuItem item = new RoboMenuItem(row);
            Runnable select = () -> screen.onContextItemSelected(item);

            item.setGroupId(12);
            select.run();
            assertEquals(QUEUED, cache.getStatus(uri));
            // The service is started, so leaving the screen doesn't end it before the download does.
            assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> ACTION_START.equals(i.getAction())));
            run(FileDownloader.class, true);
            assertTrue(new File(cache.getFilePath(uri)).exists());

            item.setGroupId(19);
            select.run();
            // The delete runs off the test thread, so it is polled for.
            waitFor(() -> !new File(cache.getFilePath(uri)).exists() && !cache.isDownloaded(uri));

            // Download and play: the row plays once downloaded, and at once when already in the cache.
            item.setGroupId(11);
            select.run();
            run(FileDownloader.class, true);
            assertTrue(cache.isDownloaded(uri));
            // Drains the PLAY intents the screen started once the download finished.
            playCommands(player);
            assertEquals("Birdsong", player.getNowPlayingText());
            assertEquals(row, player.getPlaylist().getCurrentIndex());
            player.stopPlayback();
            // With the file already cached, the same selection plays at once without a download.
            select.run();
            playCommands(player);
            assertTrue(player.isPlaying());

            item.setGroupId(19);
            select.run();
            waitFor(() -> !cache.isDownloaded(uri));
            // The gate is closed again here, so the queued download stalls and the CANCEL reaches
            // it while it runs.
            slow = true;
            item.setGroupId(12);
            select.run();
            // The group is switched to cancel before cancel runs, so its stop runnable selects
            // cancel, not another queue.
            item.setGroupId(13);
            cancel(cache, uri, select);

            // Another screen binding the same service keeps this screen's downloads: its cache is saved first.
            host.open(Audio256633.class, 1000);
            // The saver for the other screen's cache runs before the loader for this one, matching
            // the order switchCache starts them.
            cache.switchCache("Audio256629_cache.dat");
            run(AudioCacheSaver.class, true);
            run(AudioCacheLoader.class, true);
            assertTrue(cache.isDownloaded(sunrise));
        } finally {
            host.close();
        }
    }

    // The host's part: hands the PLAY commands the screen started to the player.
    void playCommands(AudioService player) {
        // Idling first lets the screen's posted starts be recorded; each intent drained here
        // leaves the queue, and those that are not PLAY are dropped.
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (player.getPlayAction().equals(i.getAction())) player.onStartCommand(i, 0, 1);
        }
        idle();
    }
}
