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
		Audio66732.access$3900();
		PlayerState playerState = activity.audioService.getState();
		// Only a Paused state calls access$6400.
		if (playerState == PlayerState.Paused)
			Audio66732.access$6400(activity);
		if (activity.playlist != null && activity.audioService != null)
		{
			Playlist playlist = activity.audioService.getPlaylist();
			// A nonempty service playlist that differs replaces the activity's; an empty or
			// missing one is replaced by the activity's; equal playlists are left alone.
			if ((playlist != null) && (playlist.size() != 0))
			{
				if ((activity.playlist.isDifferentFrom(playlist) == true))
				{
					activity.playlist = playlist;
					activity.audioService.reload();
					activity.audioService.setIndex(Audio66732.access$4600());
					Audio66732.access$4600();
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.activity.getListAdapter();
					if (playlistAdapter != null)
						playlistAdapter.setPlaylist(playlist);
				}
			}
			else
			{
				activity.audioService.setPlaylist(this.activity.playlist);
				activity.audioService.reload();
				this.activity.audioService.setIndex(Audio66732.access$4600());
			}
			Audio66732.access$4600();
			// With needsSync set, access$7200 runs before access$7300.
			if ((this.activity.needsSync == true))
			{
				Audio66732.access$7200(this.activity);
				Audio66732.access$7300(this.activity);
			}
		}
		// Runs even when the activity has no playlist.
		Audio66732.access$6700(this.activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName)
	{
		activity.serviceBound = false;
	}
};
