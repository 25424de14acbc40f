package com.welberia.ebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.net.URL;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 10 (chapter audio), S6 (pausing it for a phone call) and S7 (the audio player service). */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	/** The device's media player streams the address from the server: 417-byte frames of 1152 samples at 44.1 kHz. */
	static void streamable(String url) throws Exception {
		byte[] mp3 = new URL(url).openStream().readAllBytes();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(mp3.length / 417 * 1152 * 1000 / 44100, 0));
	}

	/** Goes to a chapter through the search box, taps the audio icon and waits until the chapter's audio plays. */
	static void play(App app, String reference, String url) throws Exception {
		streamable(url);
		TextView query = app.findViewById(R.id.multiAutoCompleteTextViewQuery);
		query.setText(reference);
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.idleUntil(() -> app.bibleNavigation.queryResult != null && app.bibleNavigation.queryResult.getScripture() != null
				&& reference.equals(app.bibleNavigation.queryResult.getScripture().getBook() + " " + app.bibleNavigation.queryResult.getScripture().getChapter()), 20000);
		app.audioIcon.performClick();
		Host.idleUntil(() -> app.audioPlayer.isPlaying(), 5000);
		assertEquals(View.VISIBLE, app.audioPlayer.getVisibility());
		assertEquals(app.getString(R.string.esv_bible), app.audioPlayer.textViewTitle.getText().toString());
	}

	/** A new user skips the login and plays Genesis 1. */
	static App playGenesis() throws Exception {
		App app = (App) Host.launch();
		app.findViewById(R.id.skipThisStep).performClick();
		Host.idleUntil(() -> app.mService != null, 5000);
		play(app, "Genesis 1", "http://audio.esvonline.org/hw/1001001-1001031.mp3");
		return app;
	}

	/** The device hands the start commands the app sent to the running audio service. */
	static void deliverStartCommands() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(AudioPlayerService.class.getName()))
				Host.services.get(AudioPlayerService.class).onStartCommand(intent, 0, 1);
	}

	/** The device changes the call state and broadcasts it. */
	static void call(App app, int state, String extra) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra));
		Host.idle();
		deliverStartCommands();
	}

	@Test
	public void playsAndPausesTheChapterAudio() throws Exception {
		App app = playGenesis();
		app.audioPlayer.buttonPlay.performClick();
		assertFalse(app.audioPlayer.isPlaying());
		app.audioPlayer.buttonPlay.performClick();
		assertTrue(app.audioPlayer.isPlaying());

		// the audio icon closes the player; Psalm 23 then plays its own verses
		app.audioIcon.performClick();
		assertEquals(View.GONE, app.audioPlayer.getVisibility());
		play(app, "Psalms 23", "http://audio.esvonline.org/hw/19023001-19023006.mp3");
	}

	@Test
	public void aRingingCallPausesTheAudioUntilTheCallEnds() throws Exception {
		App app = playGenesis();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, AudioPlayerService.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));

		call(app, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		assertFalse(app.audioPlayer.isPlaying());
		call(app, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(app.audioPlayer.isPlaying());
	}
}
