package com.renvenor.maghribia;

/**
 * Tables from each enum's ordinal to a case number starting at 1, sized by values(); a slot left 0
 * matches no case.
 */
final class AudioSwitchMaps
{
	static final int[] $SwitchMap$com$renvenor$maghribia$ShuffleMode = new int[ShuffleMode.values().length];
	static final int[] $SwitchMap$com$renvenor$maghribia$ErrorType;
	static final int[] $SwitchMap$com$renvenor$maghribia$PlayerState;
	static final int[] $SwitchMap$com$renvenor$maghribia$RepeatMode;

	static
	{
		// Each entry catches NoSuchFieldError, so a constant missing from the enum at run time
		// only leaves its slot at 0 instead of failing class initialisation.
		try {
			$SwitchMap$com$renvenor$maghribia$ShuffleMode[ShuffleMode.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$ShuffleMode[ShuffleMode.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$renvenor$maghribia$ErrorType = new int[ErrorType.values().length];
		try {
			$SwitchMap$com$renvenor$maghribia$ErrorType[ErrorType.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$ErrorType[ErrorType.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$ErrorType[ErrorType.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$renvenor$maghribia$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$com$renvenor$maghribia$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$renvenor$maghribia$PlayerState[PlayerState.Paused.ordinal()] = 4;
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
