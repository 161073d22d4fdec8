package com.lorneza.marionjola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a uri into a file for AudioCacheService, one request at a time on its worker thread.
 * Each step is reported by a local broadcast that carries the request's extras, so the cache knows
 * which uri and which cache file it belongs to.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.lorneza.marionjola.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.lorneza.marionjola.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.lorneza.marionjola.extra.";
    /**
     * Progress is broadcast at most once per 250 ms while copying, plus once at the end.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * Written on the main thread by a cancel, read by the download running on the worker thread.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel has to reach the download that is running, so it is noted here instead of
        // waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");

            if (uri != null) {
                cancelledUris.add(uri);
            }
        }

        // The cancel is still queued, so it runs after the downloads ahead of it and then drops
        // the uri's mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String uri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");

        // A queued cancel only clears its mark; it has no download of its own.
        if (ACTION_CANCEL.equals(request.getAction())) {
            // The downloads queued before this cancel have all ended by now.
            cancelledUris.remove(uri);
            return;
        }

        File file = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));

            int responseCode = connection.getResponseCode();
            String type = connection.getContentType();
            // A type such as "text/html; charset=utf-8" is compared without its parameters.
            String mimeType = type != null ? type.split(";")[0].trim() : "";

            // Any code other than 200 ends the request as an error before the file is opened.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(request, getString(R.string.download_server_error, responseCode));
                return;
            }

            // A null list accepts every type. The type is matched without parameters, e.g.
            // "audio/mpeg" for "audio/mpeg; charset=x".
            if (unacceptableTypes != null && unacceptableTypes.contains(mimeType)) {
                broadcastError(request, getString(R.string.download_unacceptable_type, mimeType));
                return;
            }

            // Sent only once the response has been accepted.
            broadcast(request, "DOWNLOADING");

            // This is -1 when the server sends no length, and it is passed on as the total
            // unchanged.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // read() returns -1 at the end of the stream and never 0 for a non-empty buffer,
                // so the loop ends only at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so the block that was read when the cancel is
                    // seen is not written.
                    if (cancelledUris.contains(uri)) {
                        break;
                    }

                    out.write(buffer, 0, n);
                    done += n;

                    // lastProgressTime starts at 0, so the first block always broadcasts progress.
                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = System.currentTimeMillis();
                        broadcastProgress(request, done, total);
                    }
                }
            }

            // Checked again after the streams close, so a cancel that arrives after the last read
            // still deletes the file.
            if (cancelledUris.contains(uri)) {
                // The partial file is not kept.
                file.delete();
                broadcast(request, "CANCELLED");
                return;
            }

            // The final progress gives done as the total, so it reads as complete even when the
            // length was -1.
            broadcastProgress(request, done, done);
            broadcast(request, "DOWNLOADED");
        }
        catch (IOException | RuntimeException e) {
            file.delete();
            broadcastError(request, e.toString());
        }
        finally {
            // Dropping the mark here keeps a cancel from reaching a later download of the same
            // uri.
            cancelledUris.remove(uri);

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each reply carries all of the request's extras, so a receiver can match it by FROM_URI and
     * TO_PATH. The action is the prefix plus the step name, e.g. "...broadcast.ERROR".
     */
    private Intent createReply(Intent request, String name) {
        Intent reply = new Intent(BROADCAST_PREFIX + name);

        // A receiver's filter has to list CATEGORY_DEFAULT too, since every category of an intent
        // must be in the filter for it to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);

        return reply;
    }

    private void broadcast(Intent request, String name) {
        broadcaster.sendBroadcast(createReply(request, name));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent reply = createReply(request, "PROGRESS");

        reply.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
        reply.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        broadcaster.sendBroadcast(reply);
    }

    private void broadcastError(Intent request, String message) {
        Intent reply = createReply(request, "ERROR");

        reply.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(reply);
    }
}
