/*
 * Downloads one URL to a file on the IntentService worker thread and reports each stage as a
 * broadcast to this package. onStartCommand runs on the main thread while onHandleIntent works, so
 * the two share currentUri and cancelled as volatile fields. A CANCEL for the uri being downloaded
 * sets the flag, and the copy loop checks that flag between reads. A request broadcasts
 * DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR. The exception is an existing file without
 * overwrite, which goes straight to DOWNLOADED.
 */
package com.mivorio.dev614192.app737400;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import static com.mivorio.dev614192.app737400.AudioCacheService.*;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time, for AudioCacheService. The
 * file is written next to its target as ".part" and renamed when complete, so a file at the
 * target path is always whole. Replies are the FileDownloader broadcasts below.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.mivorio.dev614192.app737400.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev614192.app737400.FileDownloader.broadcast.";

    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The worker is busy with the download, so a CANCEL is noted here; the queued intent
        // itself does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
            && currentUri != null && currentUri.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
            // A CANCEL for a uri still waiting in the queue matches nothing here. The flag is also
            // cleared when that download starts, so the download still runs.
            cancelled = true;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents are queued like the others and reach the worker after the download they
        // targeted. They are ignored here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        File file = new File(path);

        // Without EXTRA_OVERWRITE, an existing file counts as done and no network request is made.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcast("DOWNLOADED", uri, path, autoplay, null);
            return;
        }

        currentUri = uri;
        // Cleared for each download, so the cancel of a previous one does not carry over.
        cancelled = false;
        broadcast("DOWNLOADING", uri, path, autoplay, null);

        // The partial file sits beside the target, so the final rename stays within one directory.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            String type = connection.getContentType();
            // E.g. "audio/MPEG; charset=x" becomes "audio/mpeg". A missing header becomes "" and
            // is checked against the list like any other type.
            type = type != null ? type.split(";")[0].trim().toLowerCase() : "";

            // A rejected type ends with ERROR before any bytes are written. The finally block
            // still disconnects.
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcast("ERROR", uri, path, autoplay, getString(R.string.unable_to_download, uri, type));
                return;
            }

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;

                // The flag is checked before each 16 KB read, so a cancel takes effect once the
                // current read returns.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            if (cancelled) {
                // The partial file is removed, so no .part file is left behind after a cancel.
                part.delete();
                broadcast("CANCELLED", uri, path, autoplay, null);
            }
            else if (part.renameTo(file)) {
                broadcast("DOWNLOADED", uri, path, autoplay, null);
            }
            else {
                // A failed rename goes through the IOException path and is reported as ERROR.
                throw new IOException(path);
            }
        }
        catch (IOException e) {
            // Removes whatever part was written. Deleting a file that does not exist just returns
            // false.
            part.delete();
            broadcast("ERROR", uri, path, autoplay, getString(R.string.unable_to_download, uri, e.toString()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }

            // Cleared so that a late CANCEL for this uri matches nothing.
            currentUri = null;
        }
    }

    private void broadcast(String name, String uri, String path, boolean autoplay, String message) {
        // E.g. the name "DOWNLOADED" gives the action BROADCAST followed by "DOWNLOADED".
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The message is null for every broadcast except ERROR.
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(broadcast);
    }
}
