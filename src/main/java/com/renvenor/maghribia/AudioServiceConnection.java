package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection
	implements ServiceConnection
{
	final Audio66732 activity;
	
	AudioServiceConnection(Audio66732 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder)
	{
		// The binder must be a ServiceBinder; any other binder makes this cast fail.
		activity.audioService = (AudioService)((ServiceBinder)serviceBinder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		PlaybackState playerState = activity.audioService.getState();
		// Only a Paused state starts the time blink.
		if (playerState == PlaybackState.Paused)
			activity.progressController.start();
		if (activity.playlist != null && activity.audioService != null)
		{
			Playlist playlist = activity.audioService.getPlaylist();
			// A nonempty service playlist of this screen replaces the activity's; an empty or
			// missing one is replaced by the activity's; another screen's is left alone.
			if ((playlist != null) && (playlist.size() != 0))
			{
				if (activity.playlist.isSamePlaylist(playlist))
				{
					activity.playlist = playlist;
					activity.audioService.syncPlaylist();
					activity.audioService.setPlaybackSetting(Audio66732.enableLogging);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.activity.getListAdapter();
					if (playlistAdapter != null)
						playlistAdapter.setPlaylist(playlist);
				}
			}
			else
			{
				activity.audioService.setPlaylist(this.activity.playlist);
				activity.audioService.syncPlaylist();
				this.activity.audioService.setPlaybackSetting(Audio66732.enableLogging);
			}
			// With needsSync set, track 0 starts (once) before the flag is cleared.
			if (this.activity.needsSync)
			{
				if (activity.audioService.isStopped() || (activity.audioService.isActive() && !activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())))
					activity.playTrack(0);
				this.activity.needsSync = false;
			}
		}
		// Runs even when the activity has no playlist.
		this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
		this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName)
	{
		activity.serviceBound = false;
	}
};
