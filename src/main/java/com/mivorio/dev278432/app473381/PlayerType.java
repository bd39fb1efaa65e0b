package com.mivorio.dev278432.app473381;

/** How a station plays its tracks; the stations know only streaming. */
enum PlayerType {
	/**
	 * PodcastPreferences stores this constant's name, so renaming it breaks stored values.
	 */
	STREAM
}
