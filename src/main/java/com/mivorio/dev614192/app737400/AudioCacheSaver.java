/*
 * Runs on the IntentService worker thread. It writes the parcelled cache through AtomicFile, then
 * broadcasts SAVED or ERROR inside the app, echoing the filename.
 */
package com.mivorio.dev614192.app737400;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.mivorio.dev614192.app737400.AudioCacheService.EXTRA_AUDIO_CACHE;
import static com.mivorio.dev614192.app737400.AudioCacheService.EXTRA_FILENAME;

// Writes the AudioCacheMap in EXTRA_AUDIO_CACHE to EXTRA_FILENAME in the app's files folder.
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
        FileOutputStream stream = null;
        String reply = "SAVED";

        try {
            // startWrite writes to a new file and finishWrite swaps it in, so the old cache stays
            // readable until the new one is complete; failWrite discards the partial write.
            stream = file.startWrite();
            DataOutputStream out = new DataOutputStream(stream);
            cache.write(out);
            out.flush();
            file.finishWrite(stream);
        }
        catch (IOException e) {
            // stream is still null here when startWrite itself threw.
            file.failWrite(stream);
            reply = "ERROR";
        }

        Intent broadcast = new Intent("com.mivorio.dev614192.app737400.AudioCacheSaver.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        // The filename comes back so a receiver can tell which save finished.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
