package com.mivorio.dev278432.app473381;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's list of tracks with its current track, repeat and shuffle modes. Built by
 * {@link PlaylistExpander}, stored and read back by {@link PlaylistLoader}.
 */
public class Playlist {

	/** How the list moves on when a track ends. */
	enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** In list order, or a random other track each time. */
	enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** Who asks to move on: the user (next button) or the player at the end of a track. */
	enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	/** Where a list comes from; AUTOMATIC: built from the station's track resources. */
	enum PlaylistSource {
		AUTOMATIC
	}

	/**
	 * One generator shared by every playlist, used only for SHUFFLE.
	 */
	private static final Random RANDOM = new Random();

	/**
	 * The asset folder of each list built or loaded so far, by list id: a manager expands a list
	 * again from its id and title alone, and its asset tracks keep their folder.
	 */
	private static final Map<String, String> FOLDERS = new ConcurrentHashMap<>();

	/**
	 * ConcurrentHashMap takes no null key or value, so a list without an id or folder is not
	 * remembered.
	 */
	private static void remember(Playlist playlist) {
		if (playlist.id != null && playlist.folder != null) {
			FOLDERS.put(playlist.id, playlist.folder);
		}
	}

	/** Identifies the list: the expander's id, or its name when no id was given. */
	String id;
	String title;
	/** The asset folder of the list's asset tracks (the expander's name, or else its id). */
	String folder;
	String description;
	String author;
	String genre;
	String imageUrl;
	String image;
	/** The class name of the station that owns the list (the expander's ownerClassName). */
	String playlistId;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state for this list, kept by AudioService while it plays the list. */
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** -1 when there is no current track: an empty list, or the end was reached with repeat OFF. */
	private int currentIndex;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		// An empty list starts with no current track (-1).
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * Kept for the call each station makes before comparing playlists: the comparisons use no
	 * shared state, so there is nothing to set up.
	 */
	static void prepare() {
	}

	/**
	 * True when the station's tracks include a .pls / .m3u playlist URL (track type "playlist"),
	 * which its PlaylistManager expands into streams.
	 */
	static boolean isExpandable(Activity activity, int typesResId, int filesResId) {
		Resources res = activity.getResources();
		String[] types = res.getStringArray(typesResId);
		// Only positions that both arrays have are checked, so a shorter files array bounds the
		// scan.
		int count = Math.min(types.length, res.getStringArray(filesResId).length);
		for (int i = 0; i < count; i++) {
			if (AudioItem.Type.of(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	int size() {
		return items.size();
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** The track at index, or null for an invalid index. */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The index of the first track that is the same as item (AudioItem.isSameAs), or -1. */
	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (Objects.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track. AUTOMATIC (a track ended) with ONE_TRACK stays on the current
	 * track; MANUAL always moves on. SHUFFLE picks a random other track. Past the last track the
	 * list wraps to the first, except with repeat OFF: there AUTOMATIC ends the list (index -1)
	 * and MANUAL stays on the last track.
	 */
	void advance(AdvanceMode mode) {
		int count = items.size();
		if (count == 0) {
			currentIndex = -1;
		}
		else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			// repeat the current track
		}
		else if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
			boolean hasCurrent = isValidIndex(currentIndex);
			// With a current track, draw from the count - 1 other tracks. Example: count 5,
			// current 2 gives nextInt(4) = 0..3.
			int next = RANDOM.nextInt(hasCurrent ? count - 1 : count);
			// Draws at or above the current index shift up by one: 2 and 3 become 3 and 4. The
			// current track is never picked, and the other four are equally likely.
			currentIndex = hasCurrent && next >= currentIndex ? next + 1 : next;
		}
		else if (currentIndex + 1 < count) {
			currentIndex++;
		}
		else if (repeatMode != RepeatMode.OFF) {
			currentIndex = 0;
		}
		else if (mode == AdvanceMode.AUTOMATIC) {
			currentIndex = -1;
		}
		else {
			currentIndex = count - 1;
		}
	}

	/**
	 * Moves to the track before the current one, in list order whatever the shuffle mode. From the
	 * first track it wraps to the last with ALL_TRACKS and stays otherwise; with no current track
	 * (the end was reached) it goes to the last track.
	 */
	void previous() {
		int count = items.size();
		if (count == 0) {
			currentIndex = -1;
		}
		else if (currentIndex < 0 || currentIndex >= count) {
			currentIndex = count - 1;
		}
		else if (currentIndex > 0) {
			currentIndex--;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = count - 1;
		}
	}

	/** Identity compare: true only for this very instance. */
	boolean matches(Object other) {
		return this == other;
	}

	/** Content compare: the same id and the same tracks in the same order. */
	boolean isSameAs(Playlist other) {
		// Lists with a different id are never the same, even with equal tracks.
		if (other == null || !Objects.equals(id, other.id) || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves a playlist to, and reads it from, a file in the app's private files. The file holds
	 * two lines of JSON: a header with the save time, then the playlist. load reads the header
	 * only, so a caller can judge the age first; getPlaylist reads the playlist.
	 */
	static class PlaylistLoader {

		/** PENDING until load or save starts; CANCELLED may be set by the owner at any time. */
		enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile because the owner sets CANCELLED from another thread while load runs.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in milliseconds since the epoch. */
		long timestamp;

		private Playlist playlist;
		private String filename;

		PlaylistLoader() {
		}

		/** A loader that saves the given playlist. */
		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		/**
		 * Reads the header of the playlist file: sets timestamp. A cancelled loader reads nothing.
		 * Throws FileNotFoundException when there is no such file, IOException when it cannot be
		 * read or is not a playlist file (the state is then FAILED).
		 */
		void load(Context context, String filename) throws IOException {
			// The state stays CANCELLED, and timestamp and filename stay unset.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			try (BufferedReader reader = open(context, filename)) {
				timestamp = new JSONObject(line(reader)).getLong("timestamp");
				// Kept only once the header has been read; getPlaylist needs it to read the second
				// line.
				this.filename = filename;
			}
			catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(filename + " is not a playlist file", e);
			}
			catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			// A cancel that arrived during the read is not overwritten by DONE.
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		/** Writes the playlist given to the constructor to the file, stamped with the current time. */
		void save(Context context, String filename) throws IOException {
			// Overwrites any earlier state, CANCELLED included: a save always runs.
			state = LoaderState.RUNNING;
			// MODE_PRIVATE replaces the file's earlier contents rather than appending.
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
				long now = System.currentTimeMillis();
				writer.write(new JSONObject().put("timestamp", now).toString());
				writer.write('\n');
				writer.write(toJson(playlist).toString());
				writer.write('\n');
				timestamp = now;
			}
			catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			state = LoaderState.DONE;
		}

		/**
		 * The playlist: the one given to the constructor, or the one in the file that load read.
		 * Null when nothing was loaded, the loader was cancelled, or the file's playlist cannot be
		 * read (the state is then FAILED).
		 */
		Playlist getPlaylist(Context context) {
			// Read once, then cached. After a failure the state is FAILED, so later calls return
			// null without reading again.
			if (playlist == null && filename != null && state == LoaderState.DONE) {
				try (BufferedReader reader = open(context, filename)) {
					// Skips the header line.
					line(reader);
					playlist = fromJson(new JSONObject(line(reader)));
				}
				catch (IOException | JSONException e) {
					state = LoaderState.FAILED;
				}
			}
			return playlist;
		}

		private static BufferedReader open(Context context, String filename) throws IOException {
			return new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
		}

		private static String line(BufferedReader reader) throws IOException {
			String line = reader.readLine();
			if (line == null) {
				throw new IOException("playlist file ends early");
			}
			return line;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			// JSONObject.put leaves out keys whose value is null; text() reads those back as null.
			for (AudioItem item : playlist.items) {
				items.put(new JSONObject()
						.put("title", item.title)
						.put("description", item.description)
						.put("uri", item.uri)
						.put("artist", item.artist)
						.put("album", item.album)
						.put("year", item.year)
						.put("type", item.type.name()));
			}
			return new JSONObject()
					.put("id", playlist.id)
					.put("title", playlist.title)
					.put("folder", playlist.folder)
					.put("description", playlist.description)
					.put("author", playlist.author)
					.put("genre", playlist.genre)
					.put("imageUrl", playlist.imageUrl)
					.put("image", playlist.image)
					.put("playlistId", playlist.playlistId)
					.put("repeatMode", playlist.repeatMode.name())
					.put("shuffleMode", playlist.shuffleMode.name())
					.put("currentIndex", playlist.currentIndex)
					.put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				AudioItem item = new AudioItem(text(entry, "title"), text(entry, "description"), text(entry, "uri"),
						AudioItem.Type.valueOf(entry.getString("type")));
				item.artist = text(entry, "artist");
				item.album = text(entry, "album");
				item.year = text(entry, "year");
				items.add(item);
			}
			Playlist playlist = new Playlist(text(json, "id"), text(json, "title"), items);
			playlist.folder = text(json, "folder");
			// Remembered as soon as the folder is known, so a later expansion by this id finds the
			// folder.
			remember(playlist);
			playlist.description = text(json, "description");
			playlist.author = text(json, "author");
			playlist.genre = text(json, "genre");
			playlist.imageUrl = text(json, "imageUrl");
			playlist.image = text(json, "image");
			playlist.playlistId = text(json, "playlistId");
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			// Restored as saved, not checked against the track count; getItem and previous accept
			// an out-of-range index.
			playlist.currentIndex = json.getInt("currentIndex");
			return playlist;
		}

		/** A string value; null when the key is missing (JSONObject.put drops null values). */
		private static String text(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}
	}

	/**
	 * Builds a playlist from a station's track arrays (files, titles, descriptions, types).
	 * fromResources takes the tracks as they are; expand replaces each track of type "playlist"
	 * by the streams of the .pls or .m3u file at its URL, fetched over HTTP on the calling thread.
	 * If such a file cannot be fetched (no answer, an HTTP error status such as 404) or holds no
	 * streams, the expansion fails and build returns null; cancel stops it, and build then also
	 * returns null.
	 */
	static class PlaylistExpander {

		private static final int TIMEOUT_MILLIS = 15000;
		private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");
		/** Any other pls line: a key (letters, an optional number) and its value. */
		private static final Pattern PLS_KEY = Pattern.compile("[A-Za-z]+\\d*=.*");

		PlaylistSource source = PlaylistSource.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		/** The list's path, which is also the asset folder of its asset tracks. */
		String name;
		String ownerClassName;
		String id;
		String description;
		String author;
		/** The album of the tracks that do not name their own. */
		String album;
		String genre;
		String imageUrl;
		String image;

		private final String title;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because cancel comes from another thread while expand runs.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** An expander for the activity's list, titled and owned by the activity. */
		PlaylistExpander(Activity activity) {
			this.title = String.valueOf(activity.getTitle());
			this.ownerClassName = activity.getClass().getName();
		}

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
			// Null when no list with this id has been built or loaded since the process started.
			this.name = id != null ? FOLDERS.get(id) : null;
		}

		/** Adds the tracks of the station's string arrays as they are. */
		PlaylistExpander fromResources(Activity activity, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = activity.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			// The files array sets the count: titles, descriptions and types must be at least as
			// long.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.of(types[i])));
			}
			return this;
		}

		/** Adds the tracks, each "playlist" track replaced by the streams of its .pls / .m3u file. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) {
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			// Stops at the first failed fetch or at a cancel.
			for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
				AudioItem.Type type = AudioItem.Type.of(types[i]);
				if (type != AudioItem.Type.PLAYLIST) {
					items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
				}
				else if (!fetch(files[i], titles[i], descriptions[i]) && !isCancelled()) {
					state = PlaylistLoader.LoaderState.FAILED;
				}
			}
			if (state == PlaylistLoader.LoaderState.RUNNING) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			return this;
		}

		void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		/** The playlist of the tracks added so far; null if the expansion failed or was cancelled. */
		Playlist build() {
			if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			// A copy, so tracks added later do not change the built list.
			List<AudioItem> tracks = new ArrayList<>(items);
			if (album != null) {
				for (AudioItem item : tracks) {
					// Fills the album in on the AudioItem objects themselves, also those of
					// earlier builds.
					if (item.album == null || item.album.isEmpty()) {
						item.album = album;
					}
				}
			}
			// Without an id, the name identifies the list.
			Playlist playlist = new Playlist(id != null ? id : name, title, tracks);
			// A list expanded again by its manager has only its id: its folder is the one
			// remembered for that id, or else the id is the same path.
			playlist.folder = name != null ? name : id;
			remember(playlist);
			playlist.playlistId = ownerClassName;
			playlist.description = description;
			playlist.author = author;
			playlist.genre = genre;
			playlist.imageUrl = imageUrl;
			playlist.image = image;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			return playlist;
		}

		/**
		 * Adds the streams of the .pls or .m3u file at url as STREAM tracks, titled by the file or
		 * else by the playlist track's title. False when nothing was added (getInputStream throws
		 * for an HTTP error status).
		 */
		private boolean fetch(String url, String title, String description) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				// stream uris by their pls number, or in m3u order
				TreeMap<Integer, String> uris = new TreeMap<>();
				TreeMap<Integer, String> titles = new TreeMap<>();
				String extinf = null;
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				// A cancel is checked between lines; the tracks read so far are then dropped.
				for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
					line = line.trim();
					Matcher pls = PLS_ENTRY.matcher(line);
					if (pls.matches()) {
						(pls.group(1).equalsIgnoreCase("File") ? uris : titles).put(Integer.valueOf(pls.group(2)), pls.group(3).trim());
					}
					else if (line.startsWith("#EXTINF:")) {
						// For example "#EXTINF:180,Artist - Song" gives "Artist - Song". Without a
						// comma, indexOf gives -1 and the whole line is kept.
						extinf = line.substring(line.indexOf(',') + 1).trim();
					}
					else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !PLS_KEY.matcher(line).matches()) {
						// m3u streams are numbered after those already stored: the third stream
						// line gets 3.
						int number = uris.size() + 1;
						uris.put(number, line);
						if (extinf != null) {
							titles.put(number, extinf);
						}
						// An #EXTINF title applies only to the stream line right after it.
						extinf = null;
					}
				}
				if (isCancelled()) {
					return false;
				}
				for (Integer number : uris.keySet()) {
					String streamTitle = titles.get(number);
					// An empty or missing stream title falls back to the playlist track's title.
					items.add(new AudioItem(streamTitle == null || streamTitle.isEmpty() ? title : streamTitle, description,
							uris.get(number), AudioItem.Type.STREAM));
				}
				return !uris.isEmpty();
			}
			catch (IOException e) {
				return false;
			}
			finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}
}
