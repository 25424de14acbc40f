/*
 * A LinearLayout that inflates the audio player layout and serves as the on-screen control for an
 * AudioPlayerService. setAudioService must be called first. activate then resets the service's
 * player for a new location, registers this view as its state observer and progress listener, and
 * starts playback. The buttons forward to the service, and service callbacks switch icons and
 * progress updates. The seek bar shows progress out of 100 with the buffered percentage as
 * secondary progress. Progress updates start only while the host has marked the view resumed
 * through onResum and onPause.
 */
package com.welberia.ebible;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welberia.ebible.utils.Utils;

public class CustomAudioPlayer extends LinearLayout implements View.OnClickListener, CustomAudioControl.onPlayerStateObserver, AudioPlayerService.onProgressUpdateListener {

	// debugging
	protected final String TAG = this.getClass().getSimpleName();

	public static final int	STATE_NONE 		= -1;
	public static final int	STATE_ON_RESUMED 	= 0;
	public static final int STATE_ON_PAUSED		= 1;
	
	// audio flag
	public boolean 		streaming;

	// audio infrastructure
	public int 			onBufferPercentage = 0;
	
	// service
	private AudioPlayerService	audioService = null;

	// views
	App 				activity = null;
	public TextView 	textViewTitle;
	public ImageView 	buttonRewind;
	public ImageView 	buttonPlay;
	public ImageView 	buttonForward;
	public SeekBar		audioSeekBar;
	
	// activity status
	int					state = STATE_NONE;

	public CustomAudioPlayer(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// The view needs an App as its context; any other Context fails this cast.
		activity = (App) context;

		// initialize views
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.audio_player, this, true);

		textViewTitle  = (TextView) findViewById(R.id.textViewTitle);
		BasicOnTouchListener onTouchListener = new BasicOnTouchListener();

		buttonRewind  = (ImageView) findViewById(R.id.buttonRewind);
		buttonRewind.setOnClickListener(this);
		buttonRewind.setOnTouchListener(onTouchListener);
		
		buttonPlay    = (ImageView) findViewById(R.id.buttonPlay);
		buttonPlay.setOnClickListener(this);
		buttonPlay.setOnTouchListener(onTouchListener);

		buttonForward = (ImageView) findViewById(R.id.buttonForward);
		buttonForward.setOnClickListener(this);
		buttonForward.setOnTouchListener(onTouchListener);
	
		audioSeekBar = (SeekBar) findViewById(R.id.seekBarAudio);
		// The secondary progress receives the reported buffer percentage directly, so both bars
		// run from 0 to 100.
		audioSeekBar.setMax(100);
		audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		        // when user stops interacting with the SeekBar
		    	if (onBufferPercentage > 0) {
		    		// Seeks only after some buffer has arrived, and otherwise the thumb snaps back
		    		// to 0; the bar's 0 to 100 value is passed to the service unchanged.
		    		audioService.seekTo(seekBar.getProgress());
		    		
		    		if (audioService.isPlaying())	audioService.startUpdatingProgress();
		    	} else {
		    		seekBar.setProgress(0);
		    	}
		    }

		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		        // when user first touches the SeekBar
		    	if (onBufferPercentage > 0) {
		    		// Progress updates pause while the user drags, so incoming progress does not
		    		// move the thumb under the finger.
		    		if (audioService.isPlaying())	audioService.stopUpdatingProgress();
		    	}
		    }

		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
	}
	
	public void setAudioService(AudioPlayerService audioService) {
		this.audioService = audioService;
	}
	
	public void activate(String audioLocation) {
		Utils.LOGD(TAG, "audio player activated");

		textViewTitle.setText(activity.getString(R.string.loading));
		activity.sendToast(activity.getString(R.string.loading));
		       
		// Controls stay disabled and grey until onPrepareFinished enables them again.
		buttonRewind.setEnabled(false);
        buttonForward.setEnabled(false);
        buttonPlay.setEnabled(false);
        
        buttonPlay.setImageResource(R.drawable.icon_play_gray);
        buttonRewind.setImageResource(R.drawable.icon_rewind_gray);
        buttonForward.setImageResource(R.drawable.icon_forward_gray);
        
        audioSeekBar.setProgress(0);
        audioSeekBar.setSecondaryProgress(0);

        activity.tracker.trackEvent("Application Android", "Stream audio", activity.deviceType, 0);
		activity.tracker.dispatch();

		// reset buffer percentage
        onBufferPercentage = 0;

        // reset audio control
		audioService.resetAudioPlayer(audioLocation);
		// Registration comes after the reset and before start(), and onBufferPercentage was zeroed
		// above, so seek-bar drags snap back until the new stream reports buffering.
		audioService.setOnPlayerStateObserver(CustomAudioPlayer.this);
		audioService.setOnProgressUpdateListener(this);
		
		start();
	}
	
	/**
	 * Restarts progress updates only if audio is playing; onPlayingStarted also checks the state
	 * set here.
	 */
	public void onResum() {
		state = STATE_ON_RESUMED;
		if (isPlaying()) {
			startUpdatingProgress();
		}
	}

	public void onPause() {
		state = STATE_ON_PAUSED;
		if (isPlaying()) {
			stopUpdatingProgress();
		}
	}

	public void start() {
		audioService.start();
	}

	public void pause() {
		audioService.pause();
	}
	
	public void rewind() {
		audioService.rewind();
	}
	
	public void forward() {
		audioService.forward();
	}

	private void stopUpdatingProgress() {
		if (audioService != null) {
			audioService.stopUpdatingProgress();
		}
	}
	
	private void startUpdatingProgress() {
		// Updates start only while resumed, so a paused host screen gets no progress updates from
		// here.
		if (audioService != null && state == STATE_ON_RESUMED) {
			audioService.startUpdatingProgress();	
		}
	}
	
	public boolean isPlaying() {
		return (audioService != null) ? audioService.isPlaying() : false;
	}
	
	/**
	 * Progress updates are stopped before the media player is released.
	 */
	public void release(boolean hideAudioPlayer) {
		Utils.LOGD(TAG, "audio player release");
		
		// stop progress thread
		audioService.stopUpdatingProgress();

		// release media player
		audioService.release();

		if (hideAudioPlayer) {
			// hide view
			setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonRewind:
			rewind();
			break;
		case R.id.buttonPlay:
			// The play button toggles on the service's current playing state.
			if (audioService.isPlaying()) {
				pause();
			} else {
				start();
			}
			break;
		case R.id.buttonForward:
			forward();
			break;
		}
	}

	@Override
	public void onPrepareFinished() {
		// Undoes the disabled, grey state that activate set.
		textViewTitle.setText(activity.getString(R.string.esv_bible));
        
        buttonRewind.setEnabled(true);
        buttonForward.setEnabled(true);
        buttonPlay.setEnabled(true);

        buttonPlay.setImageResource(R.drawable.icon_pause);
        buttonRewind.setImageResource(R.drawable.icon_rewind);
        buttonForward.setImageResource(R.drawable.icon_forward);
	}

	@Override
	public void onPlayingStarted() {
		// While the host is paused only the player state changes, with no progress updates and no
		// icon change; onResum restarts updates later if audio is still playing.
		if (state == STATE_ON_RESUMED) {
			audioService.startUpdatingProgress();		
			buttonPlay.setImageResource(R.drawable.icon_pause);
		}
	}

	@Override
	public void onPlayingPaused() {
		audioService.stopUpdatingProgress();		
		buttonPlay.setImageResource(R.drawable.icon_play);
	}

	@Override
	public void onPlayingCompleted() {
		audioService.stopUpdatingProgress();
		// On completion the bar returns to 0 and the play icon shows, so the next press starts
		// playback again.
		audioSeekBar.setProgress(0);
        buttonPlay.setImageResource(R.drawable.icon_play);
	}

	@Override
	public void onBufferPercentage(int percentage) {
		onBufferPercentage = percentage;
		// The stored value gates seek-bar drags, and the secondary progress shows it directly.
		audioSeekBar.setSecondaryProgress(percentage);
	}
	
	@Override
	public void onUpdateProgress(int progress) {
		audioSeekBar.setProgress(progress);
	}
}
