package com.mivorio.dev278432.app473381;

/**
 * What the audio cache service offers its clients for the items of its current cache map; items
 * are named by their remote URI or by their cache key.
 */
public interface TrackInfoLoader {

	/** Told whenever an item's cache state changes. */
	interface StatusListener {
		/**
		 * key names the item whose state changed; status is its new state.
		 */
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	void setItemProgress(String fromUri, int progress);

	void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

	void setItemStatus(String fromUri, CacheItem.CacheState status);

	void setItemFlag(String fromUri, boolean downloaded);

	/**
	 * Items are named by fromUri, the remote URI, as in the other fromUri methods.
	 */
	CacheItem getCacheItem(String fromUri);

	boolean isDownloaded(String fromUri);

	boolean isCached(String fromUri);

	String getFilePath(String fromUri);

	/**
	 * The key the same item is known by in its cache state reports.
	 */
	String getCacheKey(String uri);
}
