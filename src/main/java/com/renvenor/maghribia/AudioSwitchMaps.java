/*
 * Holds four int tables, one each for PlaylistMode, PlaylistStatus, PlaybackState and RepeatMode,
 * that map a constant's ordinal to a case number starting at 1. All four are filled once in the
 * static initializer when the class loads. A slot that is never written stays 0.
 */
package com.renvenor.maghribia;

final class AudioSwitchMaps
{
	/**
	 * Each table is sized to its enum's value count, so every ordinal is a valid index.
	 */
	static final int[] $SwitchMap$com$renvenor$maghribia$PlaylistMode = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$com$renvenor$maghribia$PlaylistStatus;
	static final int[] $SwitchMap$com$renvenor$maghribia$PlaybackState;
	static final int[] $SwitchMap$com$renvenor$maghribia$RepeatMode;

	static
	{
		// Each write has its own try, so a NoSuchFieldError for one constant leaves only that slot
		// at 0 and the other writes still run.
		try {
			$SwitchMap$com$renvenor$maghribia$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$renvenor$maghribia$PlaylistStatus = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$renvenor$maghribia$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$renvenor$maghribia$PlaybackState = new int[PlaybackState.values().length];
		// Example: PlaybackState.Paused reads 4, whatever its ordinal is.
		try {
			$SwitchMap$com$renvenor$maghribia$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$renvenor$maghribia$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$renvenor$maghribia$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
};
