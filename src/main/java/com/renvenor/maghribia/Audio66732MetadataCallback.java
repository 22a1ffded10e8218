/*
 * Turns stream metadata for one playlist item into the activity's track info fields, then swaps
 * the loading dialog 3 for the info dialog 2. It clears infoTask and pendingInfoItem, and it
 * always blanks artist, album and year.
 */
package com.renvenor.maghribia;

final class Audio66732MetadataCallback
	implements MetadataListener
{
	final Audio66732 activity;
	final AudioItem item;
	
	Audio66732MetadataCallback(Audio66732 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamInfo streamInfo)
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		// Null or the shared empty instance, compared by reference, gives only the item's title
		// and description, with no server block.
		if ((streamInfo == null) || (streamInfo == StreamInfo.empty()))
		{
			activity.trackInfoTitle = this.item.getTitle();
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = this.item.getSubtitle();
		}
		else
		{
			String SEP = System.getProperty("line.separator");
			// A song title is added after one empty line: a title "A" with a song "B" gives "A", a
			// blank line, then "B".
			if (streamInfo.getSongTitle().length() > 0)
				activity.trackInfoTitle = this.item.getTitle() + SEP + SEP + streamInfo.getSongTitle();
			else
				activity.trackInfoTitle = this.item.getTitle();
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			String serverInfo = null;
			int status = streamInfo.getStatus();
			// Any nonzero status reads as online; only 0 reads as offline.
			if (status != 0)
				serverInfo = this.activity.getString(R.string.metadata_status_online);
			else
				serverInfo = this.activity.getString(R.string.metadata_status_offline);
			// The server block has five lines separated by SEP: status, current and unique
			// listeners, peak, max, and bitrate.
			serverInfo = 
				new StringBuilder().append(serverInfo)
				.append(SEP).append(this.activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()))
				.append(SEP).append(this.activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()))
				.append(SEP).append(this.activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()))
				.append(SEP).append(this.activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate())).toString();
			activity.trackInfoShoutcast = serverInfo;
			activity.trackInfoDescription = this.item.getSubtitle();
		}
		// The scroll position is reset to 0 so that ScrollToPositionRunnable opens the new info at
		// the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		this.activity.pendingInfoItem = null;
		activity.showDialog(2);
	}
};
