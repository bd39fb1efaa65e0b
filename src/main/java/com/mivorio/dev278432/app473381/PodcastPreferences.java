package com.mivorio.dev278432.app473381;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings the stations read from the default preferences. */
final class PodcastPreferences {

	/** Preference key of the player type, stored as the PlayerType's name. */
	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The chosen player type, STREAM when none is stored. */
	static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException if the stored name is no PlayerType constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
