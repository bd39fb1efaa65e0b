package com.mivorio.dev278432.app473381;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache map file, by remote URI. An item is also found by its cache key,
 * the name of its local file in the cache directory. When more items than the capacity are held,
 * the oldest is dropped and its file deleted.
 */
final class AudioCacheMap {

	/** Told when the file of a dropped item has been deleted, or could not be. */
	interface DeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	/** A map that keeps nothing. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	TrackInfoLoader.StatusListener statusListener;
	DeleteListener deleteListener;
	private final int capacity;
	/**
	 * This map keeps insertion order, not access order: the eldest entry is the one added first,
	 * and putting an existing key again keeps its place.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// This runs after every put, putAll and load entry. With capacity 0, as in EMPTY, each
			// new item is dropped right after it is added.
			if (size() <= capacity) {
				return false;
			}
			// A file is deleted, and the listener told, only when the item has a file name and the
			// file exists; the entry is dropped in every case.
			String path = getPath(eldest.getValue());
			if (path.length() > 0 && new File(path).exists()) {
				boolean success = new File(path).delete();
				// This is called from inside put, so the caller still holds this map's lock.
				if (deleteListener != null) {
					deleteListener.onDeleteResult(eldest.getKey(), path, success);
				}
			}
			return true;
		}
	};

	AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/** The directory the items' files are downloaded to. */
	String getCacheDirectory() {
		return new File(MivorioApplication.context.getFilesDir(), "audio_cache").getAbsolutePath();
	}

	private String getPath(CacheItem item) {
		// An item without a file name gets "", which callers treat as having no local file.
		return (item.fileName.length() > 0) ? new File(getCacheDirectory(), item.fileName).getAbsolutePath() : "";
	}

	/** The item held under this URI, or the one whose cache key it is; null if none. */
	private CacheItem find(String key) {
		// The lookup tries the URI first and scans every item for a matching cache key only on a
		// miss. Because items with an empty file name are skipped, "" never matches a cache key.
		CacheItem item = items.get(key);
		if (item == null) {
			for (CacheItem each : items.values()) {
				if (each.fileName.length() > 0 && each.fileName.equals(key)) {
					return each;
				}
			}
		}
		return item;
	}

	private CacheItem obtain(String key) {
		CacheItem item = find(key);
		if (item == null) {
			item = new CacheItem();
			// An item found by its cache key is changed in place. A new item is stored under the
			// key as given, and adding it can evict the eldest item.
			items.put(key, item);
		}
		return item;
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = find(key);
		// Never returns null: a miss gives CacheItem.empty().
		return (item != null) ? item : CacheItem.empty();
	}

	/** True if the map has an item for this URI or cache key. */
	synchronized boolean isDownloaded(String key) {
		// True as soon as any item exists, whatever its state; isCached checks the file flag.
		return find(key) != null;
	}

	/** True if the item's file is in the cache. */
	synchronized boolean isCached(String key) {
		CacheItem item = find(key);
		return item != null && item.cached;
	}

	/** The path of the item's local file, or "" when it has none. */
	synchronized String getFilePath(String key) {
		CacheItem item = find(key);
		return (item != null) ? getPath(item) : "";
	}

	/** The item's cache key (its local file name), or "" when it has none. */
	synchronized String getCacheKey(String uri) {
		CacheItem item = find(uri);
		return (item != null) ? item.fileName : "";
	}

	synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = find(key);
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	/** Sets the item's state, adding the item if needed; a change is told to the status listener. */
	synchronized void setStatus(String key, CacheItem.CacheState status) {
		CacheItem item = obtain(key);
		// The listener hears only a real change, so setting the same state twice is silent. It is
		// called with this map's lock held.
		if (item.state != status) {
			item.state = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
		// Progress is set before the status, so a listener that reads the item when the status
		// changes sees the new progress.
		setProgress(key, progress);
		setStatus(key, status);
	}

	/** Marks whether the item's file is in the cache. */
	synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).cached = downloaded;
	}

	synchronized void setLocalName(String key, String localName) {
		obtain(key).fileName = localName;
	}

	/** A local file name for this URI: its hash, then the file name the URL suggests. */
	String buildLocalName(String uri) {
		// Integer.toHexString prints a negative hash unsigned: a URI ending in /track.mp3 whose
		// hash is -1 gives "ffffffff_track.mp3".
		return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
	}

	/** Takes in every item of the other map, replacing its own under the same URI. */
	synchronized void mergeFrom(AudioCacheMap other) {
		// Holds the other map's lock too, so its items cannot change while they are copied.
		synchronized (other) {
			// putAll stores references to the same CacheItem objects, so a later change through
			// either map shows in both. Capacity eviction applies as each item is put.
			items.putAll(other.items);
		}
	}

	synchronized void save(DataOutputStream out) throws IOException {
		// The file layout is a count, then for each item: key, state name, file name, cached flag
		// and progress. load reads the fields in exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// The state is stored by its enum name; on reading, valueOf throws for a name that is
			// not a CacheState constant.
			out.writeUTF(item.state.name());
			// writeUTF throws UTFDataFormatException, an IOException, for a string longer than
			// 65535 encoded bytes.
			out.writeUTF(item.fileName);
			out.writeBoolean(item.cached);
			out.writeInt(item.progress);
		}
	}

	synchronized void load(DataInputStream in) throws IOException {
		// A count of 0 or less reads no items. Loaded items are added to the ones already held,
		// and each replaces any item under the same key.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = new CacheItem();
			String key = in.readUTF();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.fileName = in.readUTF();
			item.cached = in.readBoolean();
			item.progress = in.readInt();
			items.put(key, item);
		}
	}
}
