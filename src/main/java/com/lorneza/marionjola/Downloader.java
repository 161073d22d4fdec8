/*
 * Fetches a stream server's /7.html status page on a worker thread and parses it into
 * StreamMetadata. onPostExecute then hands the result to the listener on the main thread.
 */
package com.lorneza.marionjola;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the status of a stream from its server's /7.html page.
 */
public class Downloader extends LoaderTask<String, StreamMetadata> {
    private final DownloadListener listener;

    Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUris[0]), "/7.html").openConnection();

            // The server answers a player with the stream itself, and a browser with its status.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            try (InputStream in = connection.getInputStream(); Scanner page = new Scanner(in, "UTF-8")) {
                // With the \A delimiter, next() returns the whole page as one token. An empty body
                // yields "" rather than a NoSuchElementException.
                return StreamMetadata.parse(page.useDelimiter("\\A").hasNext() ? page.next() : "");
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException | IllegalArgumentException e) {
            // This call runs on the worker thread. onMetadataReady receives the empty metadata
            // afterwards.
            listener.onStatusMessage(streamUris[0], -1);
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataReady(metadata);
    }
}
