package com.renvenor.maghribia;

/**
 * How the player plays; its ordinal travels in the PLAYER_TYPE extra (STREAM = 0).
 */
public enum PlayerType {
	STREAM
}
