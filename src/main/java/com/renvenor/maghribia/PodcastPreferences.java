package com.renvenor.maghribia;

import android.content.Context;

/**
 * Player preferences read by the screens.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * @return the player type; the app has only the streaming player.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
