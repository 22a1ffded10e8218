package com.renvenor.maghribia;

/**
 * Why the playlist moves on: AUTOMATIC when a track has completed, MANUAL when the user asked.
 */
public enum PlaylistAdvanceMode {
	AUTOMATIC, MANUAL
}
