package com.mivorio.dev278432.app473381;

/**
 * What a station's PlaylistManager is doing or last did with its playlist: loading, expanding,
 * saving, and how that ended. The managers store its name() in their preferences.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name(), so renaming a constant makes getStatus fail on a status stored earlier.
	 */
	UNKNOWN, LOADING, EXPANDING, SAVING, EXPANDED, SAVED, CANCELLED_LOADING, ERROR_LOADING,
	CANCELLED_EXPANDING, ERROR_EXPANDING, ERROR_SAVING, STALE, FRESH, NOT_FOUND
}
