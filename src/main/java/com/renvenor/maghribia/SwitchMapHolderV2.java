/*
 * Four static int tables, indexed by ordinal, for PlaylistMode, PlaylistStatus, PlaybackState and
 * RepeatMode. Each listed constant gets a fixed number starting at 1 in the order written here,
 * and any constant left out reads 0. The static initializer fills the tables once, when the class
 * is first initialized.
 */
package com.renvenor.maghribia;

final class SwitchMapHolderV2
{

    /**
     * Length comes from values() at load time, so constants added to PlaylistMode fit and read 0.
     */
    static final int $SwitchMap$com$renvenor$maghribia$PlaylistMode[] = new int[PlaylistMode.values().length];
    static final int $SwitchMap$com$renvenor$maghribia$PlaylistStatus[];
    static final int $SwitchMap$com$renvenor$maghribia$PlaybackState[];
    static final int $SwitchMap$com$renvenor$maghribia$RepeatMode[];

    static 
    {
        // A separate try per constant means a NoSuchFieldError for a constant absent at run time
        // skips only that entry. That entry stays 0, and class initialization does not fail.
        try
        {
            $SwitchMap$com$renvenor$maghribia$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$renvenor$maghribia$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) { }
        // ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING get 1, 2 and 3; all other statuses stay
        // 0.
        $SwitchMap$com$renvenor$maghribia$PlaylistStatus = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$renvenor$maghribia$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$renvenor$maghribia$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$renvenor$maghribia$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) { }
        // The written order fixes the numbers: Preparing 1, Stopped 2, Playing 3, Paused 4,
        // whatever their ordinals are.
        $SwitchMap$com$renvenor$maghribia$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$renvenor$maghribia$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$renvenor$maghribia$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$renvenor$maghribia$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$renvenor$maghribia$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) { }
        // OFF, ONE_TRACK and ALL_TRACKS become 1, 2 and 3 in turn.
        $SwitchMap$com$renvenor$maghribia$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$renvenor$maghribia$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$renvenor$maghribia$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$renvenor$maghribia$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) { }
    }
}
