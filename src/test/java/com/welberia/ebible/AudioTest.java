package com.welberia.ebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.net.URL;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.welberia.ebible.scripture.data.Scripture;

/** Chapter audio, pausing it for a phone call, and the audio player service. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	/** The device's last media player. */
	static MediaPlayer player;

	/** The device's media player streams the address from the server: 417-byte frames of 1152 samples at 44.1 kHz. */
	static void streamable(String url) throws Exception {
		byte[] mp3 = new URL(url).openStream().readAllBytes();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(mp3.length / 417 * 1152 * 1000 / 44100, 0));
	}

	/** Goes to a chapter through the search box, taps the audio icon and waits until the chapter's audio plays. */
	static void play(App app, String reference, String url) throws Exception {
		streamable(url);
		show(app, reference);
		app.audioIcon.performClick();
		Host.idleUntil(() -> app.audioPlayer.isPlaying(), 5000);
		assertEquals(View.VISIBLE, app.audioPlayer.getVisibility());
		assertEquals(app.getString(R.string.esv_bible), app.audioPlayer.textViewTitle.getText().toString());
	}

	/** Goes to a chapter through the search box. */
	static void show(App app, String reference) {
		TextView query = app.findViewById(R.id.multiAutoCompleteTextViewQuery);
		query.setText(reference);
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.idleUntil(() -> app.bibleNavigation.queryResult != null && app.bibleNavigation.queryResult.getScripture() != null
				&& reference.equals(app.bibleNavigation.queryResult.getScripture().getBook() + " " + app.bibleNavigation.queryResult.getScripture().getChapter()), 20000);
	}

	/** A new user skips the login and plays Genesis 1. */
	static App playGenesis() throws Exception {
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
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

	@Test
	public void theAudioNeedsALoadedChapterAndMountedStorage() throws Exception {
		App app = (App) Host.launch();
		app.findViewById(R.id.skipThisStep).performClick();
		Host.idle();
		app.audioIcon.performClick();
		assertEquals(View.GONE, app.audioPlayer.getVisibility());

		show(app, "John 3");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		app.audioIcon.performClick();
		assertEquals(View.GONE, app.audioPlayer.getVisibility());
		assertEquals("SD Card Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void turningThePageReloadsTheAudio() throws Exception {
		App app = playGenesis();
		String genesis2 = "http://audio.esvonline.org/hw/1002001-1002025.mp3";
		// the stub server holds no text of Genesis 2, so no audio either: the device knows the stream alone
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(genesis2), new ShadowMediaPlayer.MediaInfo(24000, 0));
		app.findViewById(R.id.imageViewNextPage).performClick();
		Host.idleUntil(() -> app.bibleNavigation.queryResult.getScripture().getChapter() == 2 && app.audioPlayer.isPlaying(), 20000);
		assertEquals(DataSource.toDataSource(genesis2), shadowOf(player).getDataSource());
	}

	@Test
	public void theServiceReportsProgressAndSeeksOnlyWithinTheBufferedPart() throws Exception {
		App app = playGenesis(); // 31 verses, 30.77 s
		// the device has buffered half of the stream
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener").onBufferingUpdate(player, 50);
		assertEquals(50, app.audioPlayer.audioSeekBar.getSecondaryProgress());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		Host.idleUntil(() -> app.audioPlayer.audioSeekBar.getProgress() == 32, 3000);

		app.audioPlayer.buttonForward.performClick(); // 15 s
		Host.idleUntil(() -> app.audioPlayer.audioSeekBar.getProgress() == 48, 3000);
		app.audioPlayer.buttonForward.performClick(); // the buffered end, 15.39 s
		Host.idleUntil(() -> app.audioPlayer.audioSeekBar.getProgress() == 50, 3000);
		app.audioPlayer.buttonRewind.performClick(); // 10.39 s
		Host.idleUntil(() -> app.audioPlayer.audioSeekBar.getProgress() == 33, 3000);
		app.mService.seekTo(80);
		Host.idleUntil(() -> app.audioPlayer.audioSeekBar.getProgress() == 50, 3000);
	}

	@Test
	public void apocryphalBooksHaveNoAudio() {
		Translation nrsv = CustomApplication.getBible().getTranslationByCode("NRSV");
		String type = nrsv.type;
		nrsv.type = Bible.PROTESTANT_APOCRYPHAL; // as an edition with the apocrypha
		try {
			assertFalse(new Scripture("NRSV", "Tobit", 1).hasAudio());
			assertFalse(new Scripture("NRSV", "4 Maccabees", 1).hasAudio());
			assertTrue(new Scripture("NRSV", "Revelation", 1).hasAudio());
			assertTrue(new Scripture("KJV", "Genesis", 1).hasAudio());
		} finally {
			nrsv.type = type;
		}
	}
}
