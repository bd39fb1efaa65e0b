package com.mivorio.dev278432.app473381;

/**
 * The ID3-style tags of a track: title, artist, album and year; each is empty when unknown.
 */
public class TrackInfo {

	/**
	 * Shared by every caller. Its fields are mutable, so writing to them changes "no tags"
	 * everywhere.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();

	String title = "";
	String artist = "";
	String album = "";
	String year = "";

	/** The shared instance that stands for "no tags". */
	static TrackInfo empty() {
		return EMPTY;
	}
}
