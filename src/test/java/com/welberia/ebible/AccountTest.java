/*
 * Drives the app's account flows under Robolectric: sign-up with field checks and a camera photo,
 * log-out and log-in, password reset, the email validation dialog, profile editing with an album
 * photo, settings, feedback and saved sessions. Each test launches the app through Host, taps its
 * real views, and waits through Host.idleUntil for a dialog text, a preference or server data to
 * change. Alert dialogs are read through message() and the USER_SESSION preferences through
 * session(). Photos are compared byte for byte between the JPEG the test wrote and what the server
 * returns.
 */
package com.welberia.ebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.welberia.ebible.database.ExplainDataBase;
import com.welberia.ebible.httpclients.CustomHttpClient;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.usertasks.URLMaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account, from the app's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

	/**
	 * Every account the tests create uses this password; logOutThenLogInWrongAndRight relies on it
	 * being the right one.
	 */
	private static final String PASSWORD = "secret77";

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no dialog yet it gives "" so contains() checks just fail and waiting goes on;
		// otherwise it gives title, colon, message, as in "Login: Invalid email or password".
		return dialog == null ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	private static void awaitMessage(String part) {
		Host.idleUntil(() -> message().contains(part), 20000);
	}

	private static SharedPreferences session() {
		// The preferences where the saved cookie_value and session_creation_time are checked.
		return RuntimeEnvironment.getApplication().getSharedPreferences("USER_SESSION", 0);
	}

	/** The camera, album and crop tool are other apps: hands the app their result, a JPEG written where asked. */
	private static byte[] pickPhoto(App app, View link, int color) throws Exception {
		Intent crop = new Intent("com.android.camera.action.CROP").setType("image/*");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "crop.tool";
		info.activityInfo.name = "crop.tool.Crop";
		// Registers an activity for the crop action, so the app's crop intent resolves on the
		// shadow package manager.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(crop, info);
		link.performClick();
		IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
		File picked = new File(app.getExternalFilesDir(null), "picked.jpg");
		// The camera path writes the photo where the app's photoTool said the original goes; the
		// album path hands back the picked file's URI as data.
		boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(pick.intent.getAction());
		writeJpeg(camera ? new File(app.photoTool.getOriginalImageFileLocation().getPath()) : picked, Color.GREEN);
		shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		IntentForResult cropping = shadowOf(app).getNextStartedActivityForResult();
		// The crop tool must write to the app's EXTRA_OUTPUT path, so the test writes the final
		// image, in the requested color, there.
		File cropped = new File(((Uri) cropping.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		byte[] photo = writeJpeg(cropped, color);
		// No data comes back; the app reads the cropped file itself.
		shadowOf(app).receiveResult(cropping.intent, Activity.RESULT_OK, null);
		return photo;
	}

	private static byte[] writeJpeg(File file, int color) throws Exception {
		// A 40 by 40 bitmap in one color, saved as JPEG at quality 90; the file's bytes are
		// returned so they can be matched exactly against the server copy.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Files.readAllBytes(file.toPath());
	}

	private static byte[] serverPhoto(int id) throws Exception {
		// Reads the user's extra_large photo back from the server.
		try (InputStream in = new URL("http://reader-app.example/users/" + id + "/photo/extra_large").openStream()) {
			return in.readAllBytes();
		}
	}

	private static void awaitServerPhoto(int id, byte[] photo) {
		Host.idleUntil(() -> {
			try {
				return Arrays.equals(photo, serverPhoto(id));
			} catch (Exception e) {
				// A photo not there yet, or a failed read, counts as no match, so the wait keeps
				// polling.
				return false;
			}
		}, 20000);
	}

	/** Clicks a row of the main menu (App.runMenu) as a user would. */
	private static void menu(App app, int row) {
		app.mainMenuIcon.performClick();
		Host.idle();
		android.widget.ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
		// In the tests below, row 1 logs out and row 5 opens feedback.
		popup.performItemClick(row);
		Host.idle();
	}

	/** The device's media scanner, asked by the framework when an app of an old target hands the camera a file. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void signUpWithCameraPhoto() throws Exception {
		// Declares a camera, so signing up can take a photo with it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		App app = (App) Host.launch();
		app.loginScreen.signupLink.performClick();
		// The camera link goes through the camera branch of pickPhoto, and the blue crop is what
		// the server must end up holding.
		byte[] photo = pickPhoto(app, app.signupScreen.cameraLink, Color.BLUE);
		Host.signUp(app, "camera@account.test", PASSWORD);
		awaitMessage("Account Created");
		// A saved cookie shows the new account is logged in.
		assertTrue(session().contains("cookie_value"));
		awaitServerPhoto(app.user.id, photo);
	}

	@Test
	public void signupFieldChecks() {
		App app = (App) Host.launch();
		app.loginScreen.signupLink.performClick();
		SignupScreen s = app.signupScreen;
		s.screen1To2Button.performClick();
		// A blank form reports all four errors at once, each ending in a newline.
		assertEquals("Error: First name is blank.\nLast name is blank.\nInvalid email format.\nPassword is blank.\n", message());
		s.firstName.setText("Ann");
		s.lastName.setText("Tester");
		s.email.setText("checks@account.test");
		s.password.setText(PASSWORD);
		s.confirmPassword.setText("other");
		s.screen1To2Button.performClick();
		assertEquals("Error: Password is not the same.\n", message());
		// Mismatched passwords keep the form on its first screen.
		assertEquals(SignupScreen.SCREEN_1, s.currentScreen);
		// the server's field errors: an email that is taken
		s.email.setText("reader@example.com");
		s.confirmPassword.setText(PASSWORD);
		s.screen1To2Button.performClick();
		s.screen2To3Button.performClick();
		// Walks through screens 2 and 3 to submit, so the check comes from the server rather than
		// the form.
		s.signupButton.performClick();
		awaitMessage("Account Creation: email has already been taken");
		assertFalse(app.user.isLoggedIn());
	}

	@Test
	public void logOutThenLogInWrongAndRight() throws Exception {
		App app = (App) Host.launch();
		app.loginScreen.skipThisStep.performClick();
		// Skipping the login hides the screen, but it stays laid out as INVISIBLE.
		assertEquals(View.INVISIBLE, app.loginScreen.getVisibility());
		Host.signUp(app, "login@account.test", PASSWORD);
		int id = app.user.id;
		// A local avatar file, so the log-out can be seen removing it.
		writeJpeg(new File(app.getExternalFilesDir(null), "final_avatar.jpg"), Color.RED);
		menu(app, 1);
		// Log-out empties the app's external files directory.
		assertEquals(0, app.getExternalFilesDir(null).list().length);
		assertFalse(app.user.isLoggedIn());
		assertFalse(session().contains("cookie_value"));
		assertEquals(View.VISIBLE, app.loginScreen.getVisibility());
		app.loginScreen.emailBox.setText("login@account.test");
		app.loginScreen.passwordBox.setText("wrong-password");
		app.loginScreen.loginButton.performClick();
		// The wrong password must bring the server's error, not log in.
		awaitMessage("Login: Invalid email or password");
		app.loginScreen.facebookButton.performClick(); // its stand-in never signs in
		assertFalse(app.user.isLoggedIn());
		Host.logIn(app, "login@account.test", PASSWORD);
		// Logging in again gives the same account as the sign-up.
		assertEquals(id, app.user.id);
		File avatar = new File(app.getExternalFilesDir(null), "final_avatar.jpg");
		// After log-in the avatar file reappears in the files directory.
		Host.idleUntil(avatar::exists, 20000);
	}

	@Test
	public void forgotPasswordShowsTheServersAnswer() {
		App app = (App) Host.launch();
		app.loginScreen.forgotPassword.performClick();
		ForgotPasswordScreen f = app.forgotPassScreen;
		f.editForgotPassEmail.setText("reader@example.com");
		f.sendInstruction.performClick();
		// The server's answer is shown as the dialog message for both a known and an unknown
		// address.
		awaitMessage("Forgot password: Instructions to reset your password have been sent to reader@example.com.");
		f.editForgotPassEmail.setText("nobody@account.test");
		f.sendInstruction.performClick();
		awaitMessage("Forgot password: No account was found for nobody@account.test.");
	}

	@Test
	public void verifyEmailDialogResendsAndChangesEmail() {
		App app = (App) Host.launch();
		Host.signUp(app, "verify@account.test", PASSWORD);
		// A fresh launch after sign-up must show the email validation dialog.
		app = (App) Host.launch();
		Dialog dialog = app.emailValidationDialog;
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.resendEmail).performClick();
		// Resending closes the dialog; the next launch brings it back for the next check.
		assertFalse(dialog.isShowing());
		app = (App) Host.launch();
		app.emailValidationDialog.findViewById(R.id.changeEmailAddress).performClick();
		assertEquals(View.VISIBLE, app.profileScreen.getVisibility());
		// Changing the address opens the profile with the current email filled in.
		assertEquals("verify@account.test", app.profileScreen.email.getText().toString());
	}

	@Test
	public void editProfileWithAlbumPhoto() throws Exception {
		App app = (App) Host.launch();
		Host.signUp(app, "profile@account.test", PASSWORD);
		app.profileIcon.performClick();
		ProfileScreen p = app.profileScreen;
		assertEquals("Ann", p.firstName.getText().toString());
		byte[] photo = pickPhoto(app, p.albumLink, Color.RED);
		// Picking a photo marks the profile picture as changed, so the update also uploads it.
		assertTrue(p.pictureChanged);
		p.firstName.setText("Hannah");
		p.updateButton.performClick();
		Host.idleUntil(() -> p.getVisibility() != View.VISIBLE, 20000);
		// A new User reads what the update saved locally; the POST below checks the server's copy.
		assertEquals("Hannah", new User().firstName);
		assertEquals("Hannah", JsonClient.SendHttpPost(URLMaker.getUserProfileURL(), null).getJSONObject("user").getString("first_name"));
		awaitServerPhoto(app.user.id, photo);
		app.profileIcon.performClick(); // a name beyond ASCII reaches the server as typed
		p.firstName.setText("Zoë");
		p.updateButton.performClick();
		Host.idleUntil(() -> p.getVisibility() != View.VISIBLE, 20000);
		assertEquals("Zoë", JsonClient.SendHttpPost(URLMaker.getUserProfileURL(), null).getJSONObject("user").getString("first_name"));
	}

	@Test
	public void settingsAreKeptInPreferences() {
		App app = (App) Host.launch();
		app.loginScreen.skipThisStep.performClick();
		app.settingsIcon.performClick();
		SettingsScreen s = app.settingsScreen;
		assertEquals(View.VISIBLE, s.getVisibility());
		// Each tap flips one setting away from its default, as the asserts on a fresh User below
		// show.
		s.rowAudioOnVoice.performClick();
		s.rowHomeScreenVisibility.performClick();
		s.checkBoxShadowHighlights.performClick();
		s.rowQuestionAnswers.performClick();
		s.rowNotification.performClick();
		s.mTimePicker.setHour(7);
		s.mTimePicker.setMinute(5);
		s.mTimePickerDialog.findViewById(R.id.buttonOk).performClick();
		// The chosen time is shown zero-padded, with spaces around the colon.
		assertEquals("07 : 05", s.textNotificationStatus.getText().toString());
		User kept = new User();
		assertFalse(kept.audioAutoStartOnVoice);
		assertTrue(kept.homeScreenVisible);
		assertFalse(kept.shadowHighlights);
		assertFalse(kept.questionAnswares);
		assertEquals(7, kept.notification_hour);
		assertEquals(5, kept.notification_minute);
		s.checkBoxNotifications.performClick();
		// The notification checkbox turns notifications off in the saved settings.
		assertFalse(new User().notification);
	}

	@Test
	public void feedbackShowsVersionAndSession() {
		App app = (App) Host.launch();
		Host.signUp(app, "feedback@account.test", PASSWORD);
		menu(app, 5);
		// The feedback dialog reports whether the help desk and the network can be reached.
		awaitMessage("helpdesk.example: connected");
		assertTrue(message().contains("Network: connected"));
	}

	@Test
	public void restartKeepsTheSessionAndReLogsInWhenItIsLost() {
		App app = (App) Host.launch();
		Host.signUp(app, "restart@account.test", PASSWORD);
		String cookie = session().getString("cookie_value", null);
		// The saved time, so the relaunch can be shown to refresh it.
		long saved = session().getLong("session_creation_time", 0);
		// in a new process: the saved session is restored, the profile call answers the user, and the study DB is fetched
		CustomHttpClient.getInstance().getCookieStore().clear();
		app = (App) Host.launch();
		Host.idleUntil(() -> session().getLong("session_creation_time", 0) > saved, 20000);
		// The restored session keeps the same cookie but gets a later creation time.
		assertEquals(cookie, session().getString("cookie_value", null));
		// The study database is downloaded once the session is back.
		Host.idleUntil(ExplainDataBase::isDatabaseExist, 30000);
		// a session the server no longer knows: the profile call answers no user, so the app logs in again
		session().edit().putString("cookie_value", "lost-session-0000").commit();
		long before = session().getLong("session_creation_time", 0);
		app = (App) Host.launch();
		Host.idleUntil(() -> session().getLong("session_creation_time", 0) > before, 20000);
		// Logging in again replaces the unknown cookie.
		assertNotEquals("lost-session-0000", session().getString("cookie_value", null));
		assertTrue(app.user.isLoggedIn());
	}

	@Test
	public void sessionTimesOutAfterSixtyDays() {
		// No session has been saved yet.
		assertFalse(CustomHttpClient.isSessionValid());
		CustomHttpClient.getInstance().getCookieStore().addCookie(new BasicClientCookie("_session_id", "abcdef123456"));
		CustomHttpClient.saveSession();
		// Saving the current cookie store makes the session valid.
		assertTrue(CustomHttpClient.isSessionValid());
		// Sixty-one days is 61 × 24 × 3600 × 1000 = 5,270,400,000 ms, past the int range, hence
		// the long literal 61L; a session this old no longer counts as valid.
		session().edit().putLong("session_creation_time", System.currentTimeMillis() - 61L * 24 * 3600 * 1000).commit();
		assertFalse(CustomHttpClient.isSessionValid());
	}
}
