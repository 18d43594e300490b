/*
 * Holds a screen's tracks as AudioItems, with a current index and a play order, and moves through
 * them with next and previous under the repeat and shuffle modes. Three nested classes make
 * Playlists: PlaylistBuilder from a screen's resource arrays, PlaylistExpander by fetching and
 * parsing remote M3U or PLS lists, and PlaylistLoader from the JSON file it also writes. Each of
 * them fills the list through setItems, which resets the play order to identity before any shuffle
 * or restored order is applied. The order array always has one entry per item, which matches and
 * shuffle rely on.
 */
package com.ralreria.Jannine;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, play order and modes. The id is the class
 * name of the screen that owns it; the name is its storage key, which is also the asset folder
 * of its bundled tracks.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's skip; COMPLETED is the end of a track, which repeats it under ONE_TRACK
     * and ends the list under OFF.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * hasSameId treats a null id as unequal to every list, so matches holds for such a list only
     * against the very same object.
     */
    public String id;
    public String name;
    public String folder;
    /**
     * These descriptive fields are set by PlaylistExpander.build and saved and restored by
     * PlaylistLoader; PlaylistBuilder leaves them at null, false or 0.
     */
    public String description, imageUrl, author, category;
    public String annotation, creator, info, location;
    public boolean autorepeat, inSequence;
    public String bannerText;
    public int bannerDuration;
    /** The entries this list was made from, in the four arrays' form. */
    public String[] files, titles, descriptions, trackTypes;
    /**
     * Only PlaylistLoader reads or writes this here, saving it by name and restoring it with
     * Stopped as the default.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /**
     * Replaced only as a whole through setItems, which keeps order at the same length as this
     * list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order, as item indexes. */
    private int[] order = new int[0];
    /**
     * An item index, or -1 for no current track; setCurrentIndex turns any out-of-range value into
     * -1, and next and previous assign only values taken from a sequence.
     */
    private int currentIndex = -1;

    /**
     * Copies the given items rather than keeping the caller's list, then resets order to identity,
     * so three items give {0, 1, 2}; currentIndex is not touched.
     */
    private void setItems(List<AudioItem> newItems) {
        items.clear();
        items.addAll(newItems);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Playlists are shared between the screens and the playback service without locks, so they
     * are only compared on the main thread.
     */
    public static void checkState() {
        // A thread without a looper gets null from myLooper, so it fails this check as well.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are compared on the main thread only");
        }
    }

    /**
     * The same list: same id, same tracks in the same order and play order.
     */
    public boolean matches(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Equal order arrays also have equal lengths, and order length follows the item count, so
        // both lists are the same size before the loop indexes other.items.
        if (!hasSameId(other) || !hasSameOrder(other)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Items are compared position by position, so the same tracks in a different order
            // fail.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameId(Playlist other) {
        // A null argument or a null id on either side gives false.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        // The stored order is compared even under SEQUENTIAL, where sequence() ignores it.
        return other != null && Arrays.equals(order, other.order);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never reported as current, even when currentIndex is also -1.
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any index outside 0..size-1, such as 5 in a three-item list, becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        // Gives null instead of throwing for an index out of range, which also covers
        // getCurrentItem when currentIndex is -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item that matches wins, so with duplicates the earliest index is returned.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string comparison; items with a null uri are skipped, and a null argument
            // finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives a new random play order that starts with the current track.
     */
    public void shuffle() {
        // Shuffles every item index, then moves the current one to the front: with items 0 to 3
        // and current 2, a shuffle of [3, 0, 2, 1] becomes [2, 3, 0, 1].
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (currentIndex != -1) {
            // Integer.valueOf makes remove take out the value, not the element at that position.
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        // Writes into the existing array, whose length equals the item count, so shuffled.get(i)
        // stays in range.
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /** Item indexes in the order they play under the shuffle mode. */
    private int[] sequence() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Under SHUFFLE the stored array itself is returned, not a copy; the callers here only
            // read it.
            return order;
        }
        // Under SEQUENTIAL a fresh identity sequence is built on every call.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Gives -1 when there is no current track, so next() computes position 0 and starts at the
     * first entry of the sequence.
     */
    private int positionOfCurrent(int[] sequence) {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. After the last one a manual skip or ALL_TRACKS
     * starts over; a completed track under OFF leaves no current track.
     */
    public void next(AdvanceReason reason) {
        // Under ONE_TRACK a completed track stays current; a manual skip still moves on, and with
        // no current track the method falls through and starts the list.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return;
        }
        int[] sequence = sequence();
        int position = positionOfCurrent(sequence) + 1;
        // With three items in SEQUENTIAL and current 2, position is 3: a completed track under OFF
        // clears the current track, while ALL_TRACKS or a manual skip goes back to item 0.
        if (position >= sequence.length) {
            // An empty list always ends with no current track, whatever the reason or mode.
            if (sequence.length == 0
                    || (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS)) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = sequence[position];
    }

    /**
     * Moves to the previous track of the play order; before the first one ALL_TRACKS goes to the
     * last, otherwise the first stays current.
     */
    public void previous() {
        int[] sequence = sequence();
        // An empty list leaves currentIndex as it is.
        if (sequence.length == 0) {
            return;
        }
        // With no current track this is -2, handled like stepping back from the first entry:
        // ALL_TRACKS picks the last, any other mode the first.
        int position = positionOfCurrent(sequence) - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? sequence.length - 1 : 0;
        }
        currentIndex = sequence[position];
    }

    /**
     * A list is expandable when one of its entries is a remote playlist.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Entries are paired by index and the loop stops at the shorter array, so a type or file
        // without its partner is ignored.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (AudioItem.TrackType.of(types[i], files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * One item per file; a title, description or type array that is null or too short gives an
     * empty string for that entry, and a null files array gives an empty list.
     */
    private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
        List<AudioItem> list = new ArrayList<>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                list.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.of(entry(trackTypes, i), files[i])));
            }
        }
        return list;
    }

    private static String entry(String[] array, int index) {
        return (array != null && index < array.length) ? array[index] : "";
    }

    /**
     * Makes a screen's playlist from its four resource arrays, as they stand.
     */
    public static class PlaylistBuilder {
        /**
         * Becomes both the name and the folder of the built list.
         */
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Becomes the id of the built list.
         */
        public String ownerClassName;
        private String[] files, titles, descriptions, trackTypes;

        /**
         * The context is neither kept nor read; the resources are read in addTracks.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Reads the four arrays at call time and replaces any read earlier, so a second call
         * replaces rather than appends.
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesResId);
            titles = resources.getStringArray(titlesResId);
            descriptions = resources.getStringArray(descriptionsResId);
            trackTypes = resources.getStringArray(trackTypesResId);
            return this;
        }

        /**
         * Without addTracks the arrays are null and the list is empty. Under SHUFFLE the order is
         * shuffled once here, and since no track is current yet, no entry is moved to the front.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = path;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.setItems(toItems(files, titles, descriptions, trackTypes));
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Makes a playlist from entries where each remote playlist is replaced by the tracks it lists
     * (M3U or PLS), fetched over HTTP. Seed entries in files/titles/descriptions/trackTypes come
     * before the added ones. Its work runs on a manager's worker thread while cancel() may come
     * from the main thread.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until addTracks runs; FAILED and CANCELLED make build return null; DONE is set
         * by build.
         */
        private enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public String description, imageUrl, author, category;
        public String annotation, creator, info, location;
        public boolean autorepeat, inSequence;
        public String bannerText;
        public int bannerDuration;
        public String[] files, titles, descriptions, trackTypes;
        private final String id;
        private final String name;
        private final List<AudioItem> expanded = new ArrayList<>();
        /**
         * state and connection are volatile so the worker thread and a thread calling cancel() see
         * each other's latest writes.
         */
        private volatile State state = State.PENDING;
        /**
         * The connection fetch() has open at this moment, or null; cancel() disconnects it to
         * break off a blocked request.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = State.RUNNING;
            // The stored arrays' entries are walked before the ones passed in, giving the
            // seed-then-added order.
            List<AudioItem> entries = toItems(this.files, this.titles, this.descriptions,
                    this.trackTypes);
            entries.addAll(toItems(files, titles, descriptions, trackTypes));
            // The stored arrays grow by the new entries, so the built list's files, titles,
            // descriptions and trackTypes describe the entries as given, not the expanded tracks.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            for (AudioItem entry : entries) {
                // Checked before each entry, so a cancel stops the walk at the next entry; build()
                // then returns null whatever was expanded.
                if (isCancelled()) {
                    return this;
                }
                // Entries that are not remote playlists are kept unchanged.
                if (entry.type != AudioItem.TrackType.PLAYLIST) {
                    expanded.add(entry);
                    continue;
                }
                try {
                    // A remote playlist entry is replaced by all the tracks its fetched text
                    // lists, in the listed order.
                    expanded.addAll(parse(fetch(entry.uri), entry));
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!isCancelled()) {
                        state = State.FAILED;
                    }
                    return this;
                }
            }
            return this;
        }

        /**
         * Null arrays count as empty, so two nulls give a new array of length 0.
         */
        private static String[] concat(String[] first, String[] second) {
            List<String> all = new ArrayList<>();
            if (first != null) {
                all.addAll(Arrays.asList(first));
            }
            if (second != null) {
                all.addAll(Arrays.asList(second));
            }
            return all.toArray(new String[0]);
        }

        /**
         * Publishes the connection before using it so cancel() can disconnect it mid-request; the
         * finally block disconnects and clears it on every path.
         */
        private String fetch(String uri) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
            connection = http;
            try {
                // 15 seconds each for connecting and for every read; a timeout comes out as an
                // IOException and fails the expansion.
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                // getResponseCode sends the request; any final status other than 200 fails.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + uri);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = http.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                // The body is decoded as UTF-8 whatever charset the server names.
                return body.toString("UTF-8");
            } finally {
                http.disconnect();
                connection = null;
            }
        }

        /**
         * An entry with a known length (M3U #EXTINF, PLS LengthN) of 0 or more is a remote
         * file; one with length -1 or none is a live stream. Relative urls are resolved against
         * the playlist's url.
         */
        private static List<AudioItem> parse(String text, AudioItem source) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            // A malformed playlist url throws MalformedURLException, an IOException, which fails
            // the expansion.
            URL base = new URL(source.uri);
            // Splits on LF or CRLF; a lone CR does not break a line.
            String[] lines = text.split("\r?\n");
            // The text is read as PLS only when its first non-blank characters are [playlist], in
            // any case; anything else is read as M3U.
            boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            String title = null;
            long length = -1;
            List<String[]> plsEntries = new ArrayList<>();
            for (String raw : lines) {
                String line = raw.trim();
                if (pls) {
                    int eq = line.indexOf('=');
                    // A line with no '=', or one that starts with it, gets an empty key and
                    // matches no field.
                    String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
                    for (String field : new String[]{"file", "title", "length"}) {
                        // Only file, title or length followed by digits count: File2=a.mp3 sets
                        // column 0 of entry 2, adding empty rows until the list has two entries.
                        if (key.startsWith(field) && key.length() > field.length()
                                && key.substring(field.length()).matches("\\d+")) {
                            int n = Integer.parseInt(key.substring(field.length()));
                            while (plsEntries.size() < n) {
                                plsEntries.add(new String[3]);
                            }
                            // Column 0 holds the location, 1 the title and 2 the length text.
                            int column = field.equals("file") ? 0 : field.equals("title") ? 1 : 2;
                            plsEntries.get(n - 1)[column] = line.substring(eq + 1).trim();
                        }
                    }
                } else if (line.toUpperCase().startsWith("#EXTINF:")) {
                    // 8 is the length of the #EXTINF: prefix.
                    String info = line.substring(8);
                    int comma = info.indexOf(',');
                    length = parseLength(comma >= 0 ? info.substring(0, comma) : info);
                    title = comma >= 0 ? info.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    result.add(entryItem(base, line, title, length, source));
                    title = null;
                    length = -1;
                }
            }
            // PLS entries are added after the loop in number order; a row with no FileN line, such
            // as Title3 without File3, is skipped.
            for (String[] entry : plsEntries) {
                if (entry[0] != null) {
                    result.add(entryItem(base, entry[0], entry[1], parseLength(entry[2]), source));
                }
            }
            return result;
        }

        /**
         * Null or non-numeric text gives -1, the live-stream value; " 245 " gives 245.
         */
        private static long parseLength(String text) {
            try {
                return text == null ? -1 : Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        private static AudioItem entryItem(URL base, String location, String title, long length,
                AudioItem source) throws IOException {
            // Resolves the location against the playlist url: a list at .../lists/a.m3u with entry
            // song.mp3 gives .../lists/song.mp3, while an absolute url is kept as it is.
            String uri = new URL(base, location).toString();
            // An empty or missing title falls back to the playlist entry's title, the description
            // always comes from that entry, and a length of 0 or more means FILE while a negative
            // one means STREAM.
            return new AudioItem(uri,
                    (title != null && title.length() > 0) ? title : source.title,
                    source.description,
                    length >= 0 ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM);
        }

        /**
         * Null when cancelled or when a remote playlist could not be fetched.
         */
        public Playlist build() {
            // A PENDING expander, whose addTracks was never called, still builds an empty list.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.annotation = annotation;
            playlist.creator = creator;
            playlist.info = info;
            playlist.location = location;
            playlist.autorepeat = autorepeat;
            playlist.bannerText = bannerText;
            playlist.bannerDuration = bannerDuration;
            playlist.inSequence = inSequence;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // setItems copies expanded, so the built list does not share the expander's list.
            playlist.setItems(expanded);
            // Only FAILED and CANCELLED are refused, so calling build again after DONE builds
            // another list.
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            // CANCELLED is set before disconnecting so the worker, woken by the resulting
            // IOException, sees it and does not set FAILED.
            state = State.CANCELLED;
            // The field is read once into a local because fetch() may clear it at any moment.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with the time it was saved, and reads it
     * back. A file that is not a saved playlist fails the load without an exception.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Public and volatile so a caller on another thread can set CANCELLED and load() sees it
         * between lines.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch: the value stored in the file after load(), or the moment
         * of writing after save().
         */
        public long timestamp;
        /**
         * Set only by the one-argument constructor and read only by save().
         */
        private Playlist playlist;
        /**
         * Kept by load() for createPlaylist(); set to null when the text fails validation.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isAborted() {
            return state == LoadState.FAILED;
        }

        /**
         * @throws java.io.FileNotFoundException when no such file was saved
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException, an IOException, when no such file
            // exists; it is caught below, sets FAILED and is rethrown.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // Reading stops early once cancelled, and every line ends with \n, which JSON
                // parsing ignores.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancelled load returns leaving json as it was and state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                // Only a JSON object with a timestamp readable as a long and an items array
                // passes; anything else sets FAILED without throwing.
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                // Called only to check that items exists and is an array.
                json.getJSONArray("items");
                state = LoadState.DONE;
            } catch (JSONException e) {
                json = null;
                state = LoadState.FAILED;
            }
        }

        public Playlist createPlaylist(Context context) {
            // Null unless a load has parsed the file. Missing strings come back as null, missing
            // booleans as false and missing ints as 0.
            if (json == null) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.description = json.optString("description", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.author = json.optString("author", null);
            p.category = json.optString("category", null);
            p.annotation = json.optString("annotation", null);
            p.creator = json.optString("creator", null);
            p.info = json.optString("info", null);
            p.location = json.optString("location", null);
            p.autorepeat = json.optBoolean("autorepeat");
            p.bannerText = json.optString("bannerText", null);
            p.bannerDuration = json.optInt("bannerDuration");
            p.inSequence = json.optBoolean("inSequence");
            // A name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException; the same holds for the two lines below.
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.shuffleMode = ShuffleMode.valueOf(
                    json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.playerState = AudioService.PlayerState.valueOf(
                    json.optString("playerState", AudioService.PlayerState.Stopped.name()));
            List<AudioItem> list = new ArrayList<>();
            // load() checked that items is an array, so array is not null here.
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                String uri = o.optString("uri", null);
                AudioItem item = new AudioItem(uri, o.optString("title", null),
                        o.optString("description", null),
                        AudioItem.TrackType.of(o.optString("type", null), uri));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                list.add(item);
            }
            p.setItems(list);
            JSONArray order = json.optJSONArray("order");
            // The saved order is used only when its length equals the item count; otherwise the
            // identity order from setItems stays.
            if (order != null && order.length() == p.order.length) {
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.optInt(i);
                }
            }
            // A missing or out-of-range currentIndex becomes -1 through setCurrentIndex.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            Playlist p = playlist;
            try {
                JSONObject o = new JSONObject();
                // The same stored value is read back after writing, so the timestamp field equals
                // what the file holds.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", p.id);
                o.put("name", p.name);
                o.put("folder", p.folder);
                o.put("description", p.description);
                o.put("imageUrl", p.imageUrl);
                o.put("author", p.author);
                o.put("category", p.category);
                o.put("annotation", p.annotation);
                o.put("creator", p.creator);
                o.put("info", p.info);
                o.put("location", p.location);
                o.put("autorepeat", p.autorepeat);
                o.put("bannerText", p.bannerText);
                o.put("bannerDuration", p.bannerDuration);
                o.put("inSequence", p.inSequence);
                o.put("repeatMode", p.repeatMode.name());
                o.put("shuffleMode", p.shuffleMode.name());
                o.put("playerState", p.playerState.name());
                o.put("currentIndex", p.currentIndex);
                JSONArray order = new JSONArray();
                for (int index : p.order) {
                    order.put(index);
                }
                o.put("order", order);
                JSONArray array = new JSONArray();
                // JSONObject.put with a null value leaves the key out, and createPlaylist reads a
                // missing key back as null.
                for (AudioItem item : p.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year));
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name, in the app's own storage.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                timestamp = o.getLong("timestamp");
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }
    }
}
