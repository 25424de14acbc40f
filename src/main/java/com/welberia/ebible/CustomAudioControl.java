/*
 * Drives one MediaPlayer through a small status machine for a single audio location and exposes it
 * as a MediaPlayerControl. start() is the entry point. From EMPTY it resets the player, sets the
 * source and prepares asynchronously. onPrepared then moves to POST_PREPARE and calls start()
 * again, which begins playback and moves to PLAY. Pause, completion and errors move to PAUSE,
 * FINISH or EMPTY, and each step is reported to the optional onPlayerStateObserver. rewind and
 * forward jump JUMP_INTERVAL milliseconds, kept between the track start and the buffered part.
 */
package com.welberia.ebible;

import android.media.MediaPlayer;
import android.widget.MediaController;

import com.welberia.ebible.utils.Utils;

import java.io.IOException;

public class CustomAudioControl implements MediaController.MediaPlayerControl {

	protected final String TAG = this.getClass().getSimpleName();

	// audio streaming status
	public static final int EMPTY = 0;
	public static final int PREPARE = 1;
	public static final int POST_PREPARE = 2;
	public static final int PLAY = 3;
	public static final int PAUSE = 4;
	public static final int FINISH = 5;

	/**
	 * Jump size in milliseconds, so 5000 is five seconds.
	 */
	public static final int JUMP_INTERVAL = 5000;

	// audio infrastructure
	private int bufferedPercentage = 0;

	// interface
	private onPlayerStateObserver mListener = null;
	
	// audio to be streamed
	private String 		mAudioLocation = null;

	// audio control
	public int status = EMPTY;
	public MediaPlayer mediaPlayer = new MediaPlayer();

	public CustomAudioControl(String audioLocation) {
		mAudioLocation = audioLocation;
		
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Utils.LOGD(TAG, "media player prepared");
				if (mListener != null) {
					mListener.onPrepareFinished();
				}

				// Status must be POST_PREPARE before this start() call, or start() would ignore it
				// as still preparing.
				status = POST_PREPARE;
				start();
			}
		});

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Utils.LOGD(TAG, "media player playback completed");
				// Seeking to 0 and then marking FINISH lets a later start() replay from the
				// beginning; after an error reset to EMPTY the player is left alone.
				if (status != EMPTY) {
					seekTo(0);
				}
				
				if (mListener != null) {
					mListener.onPlayingCompleted();
				}
				
				if (status != EMPTY) {
					status = FINISH;
				}
			}
		});
		
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (mListener != null) {
					mListener.onBufferPercentage(percent);
				}
				setBufferPercentage(percent);
			}
		});
		
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Any error resets the player to EMPTY so the next start() prepares the source
				// again; returning true for code -38 marks the error handled, while false lets
				// MediaPlayer also call the completion listener.
				Utils.LOGD(TAG, "what: " + what + " extra: " + extra);
				mediaPlayer.reset();
				status = EMPTY;
				
				if (what == -38) {
					return true;
				}

				return false;
			}
		});
	}

	public void setOnPlayerStateObserver(onPlayerStateObserver listener) {
		mListener = listener;
	}
	
	public synchronized void start() {
		if (mediaPlayer == null) {
			return;
		}

		// Calls while preparing or already playing are ignored, so repeated presses do not restart
		// the stream.
		if (status == PREPARE || status == PLAY) {
			return;
		}
		
		if (status == POST_PREPARE) {
			mediaPlayer.start();
			
			if (mListener != null) {
				mListener.onPlayingStarted();
			}
			
			status = PLAY;

		} else if (status == PAUSE || status == FINISH) {
			mediaPlayer.start();
			
			if (mListener != null) {
				mListener.onPlayingStarted();
			}
			
			status = PLAY;

		} else {
			// Only EMPTY reaches this branch; status becomes PREPARE only if setting the source
			// succeeds, and on IOException it stays EMPTY.
			try {
				Utils.LOGD(TAG, "retrieving audio stream");
				mediaPlayer.reset();
				mediaPlayer.setDataSource(mAudioLocation);
				mediaPlayer.prepareAsync();
				status = PREPARE;

			} catch (IOException exp) {
				App.logError(TAG, "", exp);
			}
		}
	}

	public synchronized void rewind() {
		// Seeking waits until playback is running and some buffer has arrived.
		if (status != PLAY || bufferedPercentage == 0 || bufferedPercentage <= 0) {
			return;
		}

		// At 3000 ms the target is -2000, so it seeks to 0.
		int prevMilliseconds = getCurrentPosition() - JUMP_INTERVAL;
		if (prevMilliseconds > 0) {
			seekTo(prevMilliseconds);
		} else {
			seekTo(0);
		}
	}

	public synchronized void forward() {
		if (status != PLAY || bufferedPercentage == 0 || bufferedPercentage <= 0) {
			return;
		}

		// Forward jumps are capped at the buffered fraction of the duration: with a 200000 ms
		// duration and 50% buffered the cap is 100000, so from 98000 the target 103000 becomes
		// 100000.
		float bufferThreshold = (float) bufferedPercentage/ (float) 100;
		int nextMilliseconds = getCurrentPosition() + JUMP_INTERVAL;
		
		if (nextMilliseconds < (getDuration() * bufferThreshold)) {
			seekTo(nextMilliseconds);
		} else {
			seekTo((int) (getDuration() * bufferThreshold));
		}
	}

	public synchronized void release() {
		try {
			mediaPlayer.release();
			status = EMPTY;
		} catch (IllegalStateException ise) {
		}
	}

	@Override
	public boolean canPause() {
		return false;
	}

	@Override
	public boolean canSeekBackward() {
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	public void setBufferPercentage(int percentage) {
		bufferedPercentage = percentage;
	}
	
	@Override
	public int getBufferPercentage() {
		return bufferedPercentage;
	}

	@Override
	public int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}

	@Override
	public int getCurrentPosition() {
		// Returns -1 while EMPTY, when no source is prepared.
		return ((mediaPlayer != null) && (status != EMPTY)) ? mediaPlayer.getCurrentPosition() : -1;
	}

	@Override
	public int getDuration() {
		return ((mediaPlayer != null) && (status != EMPTY)) ? mediaPlayer.getDuration() : -1;
	}

	@Override
	public boolean isPlaying() {
		return (mediaPlayer == null || status == EMPTY ) ? false : mediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		if (mediaPlayer == null) {
			return;
		}
		
		mediaPlayer.pause();
		status = PAUSE;

		if (mListener != null) {
			mListener.onPlayingPaused();
		}
	}

	@Override
	public void seekTo(int pos) {
		if (mediaPlayer == null) {
			return;
		}
		
		mediaPlayer.seekTo(pos);
	}

	public interface onPlayerStateObserver {
		public void onPrepareFinished();
		public void onPlayingStarted();
		public void onPlayingPaused();
		public void onPlayingCompleted();
		public void onBufferPercentage(int percentage);
	}
}
