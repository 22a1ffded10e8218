package com.renvenor.maghribia;

/**
 * Play order of a playlist, stored by name under "PLAYLIST_MODE".
 */
public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
