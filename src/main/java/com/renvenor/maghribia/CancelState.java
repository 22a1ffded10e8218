package com.renvenor.maghribia;

/**
 * State of a cancellable playlist job (PlaylistFile, PlaylistBuilder).
 */
public enum CancelState {
	PENDING, RUNNING, DONE, FAILED, CANCELLED
}
