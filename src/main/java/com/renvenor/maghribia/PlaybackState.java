package com.renvenor.maghribia;

/**
 * State of the AudioService player, broadcast by name.
 */
public enum PlaybackState {
	Preparing, Playing, Paused, Stopped
}
