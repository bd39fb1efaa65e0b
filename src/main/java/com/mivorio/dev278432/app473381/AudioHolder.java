package com.mivorio.dev278432.app473381;

/**
 * The type of a station field that is only cleared when the cache service disconnects; the
 * stations call nothing on it.
 */
final class AudioHolder {

	/**
	 * Private and never called in this class, so no instance of this type can be made.
	 */
	private AudioHolder() {
	}
}
