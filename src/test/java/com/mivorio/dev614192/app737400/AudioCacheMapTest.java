/*
 * Exercises AudioCacheMap on its own, then the preferences that gate AudioCacheService, then
 * AudioCacheLoader's error path, all on Robolectric's application. The map part checks the
 * defaults for an unknown URI and which updates reach the listener. It also checks where generated
 * file paths go and that a map survives a Parcel round trip. The other two tests work only through
 * the service's public calls and the broadcast the loader sends.
 */
package com.mivorio.dev614192.app737400;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.mivorio.dev614192.app737400.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The store's rules, the preferences and the loader's error path.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    static final String URI = "http://127.0.0.1:1/ep1.mp3";
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rulesPathsAndParcel() {
        CachePreferences.init(app);
        AudioCacheMap map = new AudioCacheMap();
        // An unknown URI returns the shared empty item itself, not a new entry, so the NONE status
        // and the empty file name below are that item's defaults and add nothing to the map.
        assertSame(CacheItem.empty(), map.getCacheItem(URI));
        assertFalse(map.hasItem(URI) || map.isDownloaded(URI));
        assertEquals(NONE, map.getStatus(URI));
        assertEquals("", map.getFileName(URI));
        List<String> heard = new ArrayList<>();
        // The listener records only status names, so the list below shows which of the four
        // following calls count as a change.
        map.setListener((uri, status) -> heard.add(status.name()));
        // Of the next four calls only two reach the listener: the repeated QUEUED and the
        // setDownloaded after DOWNLOADED add no event, while updateItem both stores progress 40
        // and reports DOWNLOADED.
        map.setStatus(URI, QUEUED);
        map.setStatus(URI, QUEUED);
        map.updateItem(URI, 40, DOWNLOADED);
        map.setDownloaded(URI, true);
        assertEquals(List.of("QUEUED", "DOWNLOADED"), heard);

        // generatePath depends only on the URI: the file lands in filesDir/audio_cache, keeps the
        // .mp3 extension, comes out the same from a fresh map, and changes once the query part
        // differs.
        String path = map.generatePath(URI);
        assertEquals(new File(app.getFilesDir(), "audio_cache").getPath(), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
        assertEquals(path, new AudioCacheMap().generatePath(URI));
        assertNotEquals(path, map.generatePath(URI + "?2"));
        map.setFilePath(URI, path);
        // getFileName returns only the last segment of the stored path, not the whole path.
        assertEquals(new File(path).getName(), map.getFileName(URI));

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The parcel must be rewound to 0 before CREATOR reads it, or the read would start after
        // the data just written; the restored item must then carry the path, progress 40, the
        // downloaded flag and DOWNLOADED.
        parcel.setDataPosition(0);
        CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getCacheItem(URI);
        assertEquals(path, item.path);
        assertEquals(40, item.progress);
        assertTrue(item.downloaded);
        assertEquals(DOWNLOADED, item.status);
    }

    @Test
    public void preferencesGateTheServiceAndPositionsNeedAnItem() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // With a freshly created service both flags read true; writing false under cache_enabled
        // and download_allowed in the default SharedPreferences is seen at once by
        // CachePreferences.
        assertTrue(CachePreferences.isCacheEnabled() && CachePreferences.isDownloadAllowed());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("cache_enabled", false).putBoolean("download_allowed", false).commit();
        assertFalse(CachePreferences.isCacheEnabled() || CachePreferences.isDownloadAllowed());
        // With downloads off, download returns false and starts no worker service.
        assertFalse(service.download(URI, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        // A playback position for a URI with no entry is dropped rather than creating one, and the
        // shared empty item still reads 0.
        service.setPlaybackPosition(URI, 9);
        assertFalse(service.hasItem(URI));
        assertEquals(0, CacheItem.empty().playbackPosition);
        // Nothing to delete while the item is not downloaded.
        assertFalse(service.deleteItem(URI));
    }

    @Test
    public void loaderAnswersErrorForABadFile() throws Exception {
        // Writes a short file into filesDir that the loader cannot read as a saved cache, then
        // calls onHandleIntent directly on the test thread.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.dat"))) {
            out.write(new byte[] {0, 0, 0, 5, 1});
        }
        Robolectric.buildIntentService(AudioCacheLoader.class).get()
            .onHandleIntent(new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, "bad.dat"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The reply is the last recorded broadcast: its action ends in ERROR, it names the file it
        // failed on, and it is restricted to this app's package.
        Intent reply = sent.get(sent.size() - 1);
        assertEquals(AudioCacheServiceTest.P + "AudioCacheLoader.broadcast.ERROR", reply.getAction());
        assertEquals("bad.dat", reply.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(app.getPackageName(), reply.getPackage());
    }
}
