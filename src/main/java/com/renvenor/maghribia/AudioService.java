package com.renvenor.maghribia;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of the one playlist the screens hand it, with a MediaPlayer. It is bound by the
 * screens and started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions its getters return, and
 * it tells the screens what happens through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String START_ACTION = "com.renvenor.maghribia.audio.action.START";
	private static final String PLAY_ACTION = "com.renvenor.maghribia.audio.action.PLAY";
	private static final String PAUSE_ACTION = "com.renvenor.maghribia.audio.action.PAUSE";
	private static final String STOP_ACTION = "com.renvenor.maghribia.audio.action.STOP";
	private static final String PREVIOUS_ACTION = "com.renvenor.maghribia.audio.action.PREVIOUS";
	private static final String NEXT_ACTION = "com.renvenor.maghribia.audio.action.NEXT";

	private static final String TRACK_INDEX = "com.renvenor.maghribia.extra.TRACK_INDEX";

	private static final String STATE_CHANGED_BROADCAST = "com.renvenor.maghribia.broadcast.STATE_CHANGED";
	private static final String POSITION_CHANGED_BROADCAST = "com.renvenor.maghribia.broadcast.POSITION_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.renvenor.maghribia.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String TRACK_CHANGED_BROADCAST = "com.renvenor.maghribia.broadcast.TRACK_CHANGED";
	private static final String ERROR_BROADCAST = "com.renvenor.maghribia.broadcast.ERROR";

	private static final String STATE = "com.renvenor.maghribia.extra.STATE";
	private static final String PLAYER_TYPE = "com.renvenor.maghribia.extra.PLAYER_TYPE";
	private static final String SEEK_POSITION = "com.renvenor.maghribia.extra.SEEK_POSITION";
	private static final String NOW_PLAYING_TEXT = "com.renvenor.maghribia.extra.NOW_PLAYING_TEXT";
	private static final String ERROR_MESSAGE = "com.renvenor.maghribia.extra.ERROR_MESSAGE";

	private Playlist playlist;
	private MediaPlayer player;
	/** The item loaded in the player and its index in the playlist; null and -1 when none. */
	private AudioItem currentItem;
	private int currentIndex = -1;
	/** True once the player is prepared, so its position and duration can be read. */
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	/** While restoring, a prepared track is held paused instead of started. */
	private boolean restoring;
	/** The screens' logging switch: state changes are logged while it is on. */
	private boolean logging;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (START_ACTION.equals(action)) {
			// nothing to do; START only binds
		} else if (PLAY_ACTION.equals(action)) {
			play(intent.getIntExtra(TRACK_INDEX, 0));
		} else if (PAUSE_ACTION.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (STOP_ACTION.equals(action)) {
			stop();
		} else if (PREVIOUS_ACTION.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playCurrent();
			}
		} else if (NEXT_ACTION.equals(action)) {
			if (playlist != null) {
				playlist.next(PlaylistAdvanceMode.MANUAL);
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
	}

	/**
	 * Plays the track at index of the playlist; a track paused at that index resumes.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			// nothing current yet: start at the first track of the play order
			playlist.next(PlaylistAdvanceMode.MANUAL);
			index = playlist.getCurrentIndex();
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		if (state == PlaybackState.Paused && index == currentIndex && AudioItem.isSame(item, currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}

		release();
		playlist.setCurrentIndex(index);
		currentItem = item;
		currentIndex = index;
		setState(PlaybackState.Preparing);
		broadcastNowPlayingText();
		sendBroadcast(createBroadcast(TRACK_CHANGED_BROADCAST));

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.getUri());
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	/**
	 * Plays the playlist's current track after a move, or stops when there is none.
	 */
	private void playCurrent() {
		if (playlist.isValidIndex(playlist.getCurrentIndex())) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (restoring) {
			setState(PlaybackState.Paused);
		} else {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only a playlist that advances by itself moves on; its repeat mode decides where to.
		if (playlist != null && playlist.getAdvanceMode() == PlaylistAdvanceMode.AUTOMATIC) {
			playlist.next(PlaylistAdvanceMode.AUTOMATIC);
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	private void fail() {
		stop();
		Intent intent = createBroadcast(ERROR_BROADCAST);
		intent.putExtra(ERROR_MESSAGE, getString(R.string.unable_to_play_track));
		sendBroadcast(intent);
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		currentItem = null;
		currentIndex = -1;
	}

	/**
	 * Sets the state, writes it into the playlist, and only then broadcasts it.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (logging) {
			Log.d("AudioService", "state " + newState);
		}
		if (playlist != null) {
			playlist.setPlaybackState(newState);
		}
		Intent intent = createBroadcast(STATE_CHANGED_BROADCAST);
		intent.putExtra(STATE, newState.name());
		intent.putExtra(PLAYER_TYPE, PlayerType.STREAM.ordinal());
		sendBroadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = createBroadcast(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
		intent.putExtra(NOW_PLAYING_TEXT, getNowPlayingText());
		sendBroadcast(intent);
	}

	private Intent createBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Holds the given playlist itself, not a copy, so the screen sees its index and state change.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Writes the player state into the playlist just handed over.
	 */
	public void syncPlaylist() {
		if (playlist != null) {
			playlist.setPlaybackState(state);
		}
	}

	/**
	 * The screens call this with false before a command, so the track they ask for starts.
	 */
	public void setRestoring(boolean restoring) {
		this.restoring = restoring;
	}

	/**
	 * The screens pass their one static flag (Audio66729's enableLogging) when they connect.
	 */
	public void setPlaybackSetting(boolean logging) {
		this.logging = logging;
	}

	public PlaybackState getState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasTrack() {
		return prepared;
	}

	/**
	 * @return the duration in ms, -1 when unknown (nothing prepared, or a live stream).
	 */
	public int getDuration() {
		if (!prepared || currentItem.getType().isLiveStream()) {
			return -1;
		}
		return player.getDuration();
	}

	/**
	 * @return the position in ms, -1 when nothing is prepared.
	 */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			Intent intent = createBroadcast(POSITION_CHANGED_BROADCAST);
			intent.putExtra(SEEK_POSITION, position);
			sendBroadcast(intent);
		}
	}

	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		return currentItem.getTitle();
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	/**
	 * @return true when the current track comes over the network rather than from the assets.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return PLAY_ACTION;
	}

	public String getPauseAction() {
		return PAUSE_ACTION;
	}

	public String getStopAction() {
		return STOP_ACTION;
	}

	public String getPreviousAction() {
		return PREVIOUS_ACTION;
	}

	public String getNextAction() {
		return NEXT_ACTION;
	}
}
