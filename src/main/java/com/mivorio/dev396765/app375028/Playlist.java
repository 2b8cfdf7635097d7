package com.mivorio.dev396765.app375028;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's track list with its current track and play modes. Lists are made by a
 * PlaylistExpander (from the station's four arrays) or read back by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on: the user asked for it, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public final String id;
    public final String title;
    /** Assets folder of the list's asset tracks: the station part of the id, "Radio68128/…". */
    public final String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The list's own details, which the managers carry over into the expanded list. */
    public String description, author, imageUrl, artist, album, category, link, genre;
    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The shuffled play order, made when first needed with the then current track first. */
    private List<Integer> shuffleOrder;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = id == null ? "" : id.substring(0, Math.max(0, id.lastIndexOf('/')));
        this.items = items;
    }

    /** True when the station's arrays hold a playlist link, which its manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromWord(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called by the stations before they compare their list with the service's; nothing to do. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track in play order. A track that ends stays current under ONE_TRACK, and
     * at the end of the list it leaves no current track (-1) unless ALL_TRACKS; asked for by the
     * user, next always moves on, wrapping at the end.
     */
    public void next(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        currentIndex = step(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    /** Moves to the previous track in play order, wrapping at the start. */
    public void previous() {
        currentIndex = step(-1, true);
    }

    private int step(int delta, boolean wrap) {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && shuffleOrder == null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                shuffleOrder.add(i);
            }
            Collections.shuffle(shuffleOrder);
            if (isValidIndex(currentIndex)) {
                Collections.swap(shuffleOrder, 0, shuffleOrder.indexOf(currentIndex));
            }
        }
        int position;
        if (currentIndex == -1) {
            position = delta > 0 ? -1 : count;
        } else {
            position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        }
        position += delta;
        if (position < 0 || position >= count) {
            if (!wrap) {
                return -1;
            }
            position = (position + count) % count;
        }
        return shuffled ? shuffleOrder.get(position) : position;
    }

    /** Same list: the same id and the same tracks in the same order. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (!isSameAs(playlist) || playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same station list, by id: a list built from the arrays and its expanded form are the same. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Makes a playlist from a station's arrays. A playlist link is fetched and replaced by the
     * entries it lists, so expanding one runs on a worker thread and can be cancelled from another.
     */
    public static class PlaylistExpander {
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");
        /** Other .pls lines: NumberOfEntries=, Length1=, Version=. */
        private static final Pattern PLS_KEY = Pattern.compile("\\w+=");
        private static final Pattern AUDIO_FILE = Pattern.compile("(?i)\\.(mp3|ogg|oga|opus|m4a|aac|wav|flac)$");

        public String id;
        public String title;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, author, imageUrl, artist, album, category, link, genre;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds one track per array entry; a playlist link adds the entries it lists instead. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                    AudioItem.Type type = AudioItem.Type.fromWord(types[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        items.addAll(fetch(files[i], titles[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                finish(PlaylistLoader.LoaderState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                finish(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        private void finish(PlaylistLoader.LoaderState end) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = end;
            }
        }

        /**
         * Reads a .pls (FileN=, TitleN=) or .m3u (URL lines, #EXTINF titles) playlist. An entry
         * whose path ends in an audio file extension is a remote file, any other a live stream.
         */
        private List<AudioItem> fetch(String link, String title, String description) throws IOException {
            URL base = new URL(link);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            connection = c;
            List<AudioItem> entries = new ArrayList<>();
            try {
                if (state != PlaylistLoader.LoaderState.RUNNING) {
                    return entries;
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                Map<String, String[]> found = new LinkedHashMap<>();
                String line;
                String extinf = null;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    Matcher m = PLS_ENTRY.matcher(line);
                    if (m.matches()) {
                        String[] entry = found.get(m.group(2));
                        if (entry == null) {
                            found.put(m.group(2), entry = new String[2]);
                        }
                        entry["file".equalsIgnoreCase(m.group(1)) ? 0 : 1] = m.group(3).trim();
                    } else if (line.startsWith("#EXTINF:")) {
                        extinf = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                            && !PLS_KEY.matcher(line).lookingAt()) {
                        found.put("m3u" + found.size(), new String[] {line, extinf});
                        extinf = null;
                    }
                }
                in.close();
                for (String[] entry : found.values()) {
                    if (entry[0] != null) {
                        URL url = new URL(base, entry[0]);
                        boolean file = AUDIO_FILE.matcher(url.getPath()).find();
                        entries.add(new AudioItem(TextUtils.isEmpty(entry[1]) ? title : entry[1], description,
                                url.toString(), file ? AudioItem.Type.REMOTE : AudioItem.Type.STREAM));
                    }
                }
            } catch (RuntimeException e) {
                // The JDK's HttpURLConnection can throw this when cancel's disconnect races a read.
                if (state != PlaylistLoader.LoaderState.CANCELLED) {
                    throw e;
                }
            } finally {
                connection = null;
                c.disconnect();
            }
            return entries;
        }

        /** The list, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.CANCELLED || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.artist = artist;
            playlist.album = album;
            playlist.category = category;
            playlist.link = link;
            playlist.genre = genre;
            return playlist;
        }

        /** Stops expanding, also in the middle of a fetch. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder and reads it back:
     * {"id", "title", "timestamp" (save time, ms), "tracks": [{"title", "description", "uri",
     * "type" (the track-type word), "artist", "album", "year"}]}.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Written from another thread to cancel a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp; a missing file throws FileNotFoundException. */
        public void load(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try {
                InputStream in = context.openFileInput(fileName);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null && state == LoaderState.RUNNING) {
                    text.append(line).append('\n');
                }
                reader.close();
                if (state == LoaderState.RUNNING) {
                    json = new JSONObject(text.toString());
                    timestamp = json.getLong("timestamp");
                }
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish(LoaderState.DONE);
        }

        /** The playlist read by load. */
        public Playlist createPlaylist(Context context) {
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
                        track.optString("uri"), AudioItem.Type.fromWord(track.optString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            return new Playlist(json.optString("id", null), json.optString("title", null), items);
        }

        public void save(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.word())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("timestamp", timestamp).put("tracks", tracks);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                out.write(json.toString().getBytes("UTF-8"));
                out.close();
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish(LoaderState.DONE);
        }

        private boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
