package com.lorneza.marionjola;

/**
 * A stream server's status, as its SHOUTcast-style /7.html page gives it: current listeners,
 * stream status, peak listeners, maximum listeners, unique listeners, bitrate and song title.
 */
public class StreamMetadata {
    /**
     * Every empty() call shares this one instance, so a change to its fields shows up for all of
     * them.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts as an empty string, so a status from a silent server has an empty title rather than
     * null.
     */
    private String songTitle = "";

    /**
     * The status of a stream whose server told nothing.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads the comma-separated line in the body of a /7.html page; throws
     * IllegalArgumentException for a page that is not one.
     */
    static StreamMetadata parse(String page) {
        // Strips the tags, then splits into at most 7 parts, so commas stay in the song title. For
        // example, "<body>12,1,40,100,9,128,A, B</body>" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        // Fewer than six commas means this is not a status line.
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a stream status: " + page);
        }

        StreamMetadata metadata = new StreamMetadata();

        // A field that is not a number throws NumberFormatException, which is an
        // IllegalArgumentException, as the method promises.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.streamStatus = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields[6].trim();

        return metadata;
    }

    String getSongTitle() {
        return songTitle;
    }
}
