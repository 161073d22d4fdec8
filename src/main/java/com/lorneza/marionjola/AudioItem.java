package com.lorneza.marionjola;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Locale;

/**
 * One track of a playlist: where it is (a bundled asset, a file to download, a live stream) and
 * the texts shown for it.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types that the playlists' type arrays name, in lower case.
     */
    enum TrackType {
        /** A file bundled in the app's assets, in the playlist's folder. */
        ASSET,
        /** A file on a server, which can be downloaded into the cache. */
        DOWNLOAD,
        /** A live stream. */
        STREAM,
        /** A PLS playlist on a server, which expands into the streams it lists. */
        PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromString(String name) {
            // Trimming and upper-casing in Locale.US maps " Stream " to STREAM on any device
            // locale. An unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType type = TrackType.ASSET;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that is never the same as a track of a playlist.
     */
    static AudioItem empty() {
        // Its uri is null, so isSameAs is false for it, even against another empty item.
        return new AudioItem();
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, and so does an item with itself. A null and a non-null item
        // are not.
        return a == b || (a != null && a.isSameAs(b));
    }

    boolean isSameAs(AudioItem other) {
        // Both the uri and the title must match, so two rows with one uri but different titles are
        // different tracks.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * The name that a bundled track is opened by: in the playlist's folder, or at the root of the
     * assets when the folder is empty.
     */
    String getAssetName(String folder) {
        // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    boolean isDownloadable() {
        return type == TrackType.DOWNLOAD;
    }

    /**
     * True when the track is played from the network, so its address can be shared.
     */
    boolean isStreamUrl() {
        return URLUtil.isNetworkUrl(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads must follow writeToParcel's order. type is passed as null here and set
            // from the parcel below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);

            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // name() was written, so valueOf gets back the same constant.
            item.type = TrackType.valueOf(in.readString());

            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
