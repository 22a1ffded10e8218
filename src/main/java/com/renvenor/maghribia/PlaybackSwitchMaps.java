/*
 * Holds four lookup tables, one each for PlaylistMode, PlaylistStatus, PlaybackState and
 * RepeatMode. Each table turns a constant's ordinal into a fixed case number starting at 1, so a
 * switch can branch on those numbers whatever the enum order. Each table is sized to its enum's
 * values() count and filled once in the static initializer when the class loads. Slots not
 * assigned keep 0.
 */
package com.renvenor.maghribia;

final class PlaybackSwitchMaps {
	/**
	 * Read as table[mode.ordinal()]: SEQUENTIAL gives 1 and SHUFFLE gives 2, whatever their
	 * positions in the enum.
	 */
	static final int[] $SwitchMap$com$renvenor$maghribia$PlaylistMode = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$com$renvenor$maghribia$PlaylistStatus;
	static final int[] $SwitchMap$com$renvenor$maghribia$PlaybackState;
	static final int[] $SwitchMap$com$renvenor$maghribia$RepeatMode;

	static {
		// Each store sits in its own try block. If a named constant does not exist at run time,
		// the NoSuchFieldError is caught for that entry alone, its slot stays 0, and the remaining
		// entries still fill.
		try {
            $SwitchMap$com$renvenor$maghribia$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$renvenor$maghribia$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        // Only the three error statuses are numbered; every other PlaylistStatus maps to 0.
        $SwitchMap$com$renvenor$maghribia$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$renvenor$maghribia$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$renvenor$maghribia$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$renvenor$maghribia$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        // Stopped and Playing get cases 2 and 3. For example, Paused is read as
        // table[PlaybackState.Paused.ordinal()], which gives 4.
        $SwitchMap$com$renvenor$maghribia$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$renvenor$maghribia$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$renvenor$maghribia$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$renvenor$maghribia$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$renvenor$maghribia$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }
        // All three repeat modes are numbered 1 to 3, in the order OFF, ONE_TRACK, ALL_TRACKS.
        $SwitchMap$com$renvenor$maghribia$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$renvenor$maghribia$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$renvenor$maghribia$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$renvenor$maghribia$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
	}
}
