package com.mivorio.dev278432.app473381;

/**
 * One track's entry in a cache map: its cache state, the name of its local file in the cache
 * directory, whether that file is cached (downloaded and kept), and its progress.
 */
public class CacheItem {

	/** Where a track stands in the cache and in the player. */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	CacheState state = CacheState.NONE;
	/**
	 * A new item starts with an empty file name rather than null.
	 */
	String fileName = "";
	boolean cached;
	/**
	 * Zero until progress is reported.
	 */
	int progress;

	/** An item the cache knows nothing about. */
	static CacheItem empty() {
		return new CacheItem();
	}
}
