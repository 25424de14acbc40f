package com.welberia.ebible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's host under Robolectric, as a device would be: it starts the stub server, the launcher
 * (SplashActivity), and each activity that an intent the app starts resolves to.
 */
public final class Host {

	static {
		try {
			server.StubServer.start();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The app's services, created as the device creates them for their first start or bind. */
	public static final Map<Class<?>, Service> services = new HashMap<>();

	private Host() {
	}

	/** Starts the app from its launcher and returns the activity the splash hands on to (App). */
	public static Activity launch() {
		// a device with mounted external storage and free space; intents of an earlier run are not this launch's
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (File dir : new File[] { Environment.getDataDirectory(), Environment.getExternalStorageDirectory() })
			ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		try { // a fresh install: the ad engine of an earlier test's app (its session count) is not this one's
			Field adEngine = com.welberia.ebible.ad.AdEngine.class.getDeclaredField("instance");
			adEngine.setAccessible(true);
			adEngine.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		createServices();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		screenshot(splash, "splash");
		return next(20000);
	}

	/** Creates each service of the manifest and hands its binder to those that bind it. */
	static void createServices() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_SERVICES).services) {
				Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
				Service service = Robolectric.buildService(type).create().get();
				services.put(type, service);
				Intent intent = new Intent(app, type);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
						service.onBind(intent));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the app to start an activity, starts the activity the intent resolves to, and returns it. */
	public static Activity next(long timeoutMs) {
		Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
				timeoutMs);
		return start(started[0]);
	}

	/** Starts the activity an intent resolves to, as the device would. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (info == null)
			throw new AssertionError("no activity for " + intent);
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			idle();
			screenshot(activity, type.getSimpleName());
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Signs a new user up through the app's signup screen, reached from the login screen, and waits for the main screen. */
	public static void signUp(App app, String email, String password) {
		app.toggleScreen(App.SCREEN_LOGIN);
		app.loginScreen.signupLink.performClick();
		SignupScreen s = app.signupScreen;
		s.firstName.setText("Ann");
		s.lastName.setText("Tester");
		s.email.setText(email);
		s.password.setText(password);
		s.confirmPassword.setText(password);
		s.screen1To2Button.performClick();
		s.screen2To3Button.performClick();
		s.signupButton.performClick();
		idleUntil(() -> app.user.isLoggedIn() && s.getVisibility() != View.VISIBLE, 20000);
	}

	/** Logs in through the app's login screen and waits for the main screen. */
	public static void logIn(App app, String email, String password) {
		app.toggleScreen(App.SCREEN_LOGIN);
		app.loginScreen.emailBox.setText(email);
		app.loginScreen.passwordBox.setText(password);
		app.loginScreen.loginButton.performClick();
		idleUntil(() -> app.user.isLoggedIn() && app.loginScreen.getVisibility() != View.VISIBLE, 20000);
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread's work until the condition holds; background threads go on meanwhile. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Writes what the activity shows to target/screens/NAME.png (with native graphics). */
	public static void screenshot(Activity activity, String name) {
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() == 0 || root.getHeight() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
