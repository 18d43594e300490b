package com.ralreria.Jannine;

/**
 * A live stream's figures from its server's status page (SHOUTcast's 7.html): current listeners,
 * stream status, peak, maximum, unique listeners, bitrate and the song playing.
 */
public class ListenerStats {
    /**
     * One instance is shared by every caller of empty(), so its fields must not be changed.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    public int currentListeners;
    /** 1 when the stream is up; online is the same figure. */
    public int streamStatus;
    public int online;
    public int peakListeners;
    /** The most listeners the server takes; listenerCapacity is the same figure. */
    public int maxListeners;
    public int listenerCapacity;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getStreamTitle() {
        return songTitle;
    }

    /**
     * Null unless the text holds the seven comma-separated fields of a status page body.
     */
    static ListenerStats parse(String page) {
        // Keeps only the text inside body and drops any tags left. For example,
        // "<html><body>5,1,9,100,7,128,Song</body></html>" gives "5,1,9,100,7,128,Song".
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "")
                .replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the song title, so "Artist, Song" stays whole in the last
        // field.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.streamStatus = Integer.parseInt(fields[1].trim());
            // online and listenerCapacity are copies, always equal to the field parsed just
            // before.
            stats.online = stats.streamStatus;
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.listenerCapacity = stats.maxListeners;
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
