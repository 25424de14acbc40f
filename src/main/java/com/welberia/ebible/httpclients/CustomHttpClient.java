/*
 * Keeps one shared Apache HTTP client whose cookie store holds the login session, and copies the
 * session cookie to private SharedPreferences so it outlives the process. getInstance builds the
 * client once with 10-second timeouts and, on every call, loads the stored cookie back into the
 * store. saveSession writes the "_session_id" cookie and a creation time to preferences,
 * deleteSession wipes both copies, and isSessionValid checks that time against a per-build
 * timeout.
 */
package com.welberia.ebible.httpclients;

import android.content.Context;
import android.content.SharedPreferences;

import com.welberia.ebible.App;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.utils.Utils;

import java.util.List;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CustomHttpClient extends DefaultHttpClient {

	public static final String TAG = "CustomHttpClient";
	private static CustomHttpClient instance = null;
	/**
	 * In milliseconds, used as both the connect timeout and the socket read timeout, and applied
	 * only when getInstance first creates the client.
	 */
	private static int timeout = 10 * 1000; // 10seconds
	private static final String FILE_NAME = "USER_SESSION";
	private static final long SESSION_TIMEOUT_STAGING = 30 * 60 * 1000;// 30 minutes
	/**
	 * The 2L keeps the product a long: 2*30*24*60*60*1000 is 5,184,000,000 ms, which is more than
	 * Integer.MAX_VALUE (2,147,483,647) and would overflow as an int.
	 */
	private static final long SESSION_TIMEOUT_PRODUCTION = 2L * 30 * 24 * 60 * 60 * 1000; // 60 days

	/**
	 * Synchronized so that two threads calling this at the same time cannot create two clients.
	 */
	public static synchronized CustomHttpClient getInstance() {

		if (instance == null) {
			instance = new CustomHttpClient();
			HttpParams params = instance.getParams();
			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);
		}

		Utils.LOGD(TAG, instance.toString());
	    // Runs on every call, after the null check, because restoreSession uses instance directly.
	    restoreSession();

		return instance;
	}
	
	/**
	 * Returns false when no time was saved (0) or when creation time plus timeout has passed.
	 * Because the check uses >=, a session right at the limit still counts. For example, a staging
	 * session saved at 1,000,000 ms stays valid through 2,800,000 ms. A build that is neither
	 * staging nor production always gets true.
	 */
	public static boolean isSessionValid(){
		// check for session timeout
		SharedPreferences pref = CustomApplication.getAppContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		long session_creation_time = pref.getLong("session_creation_time", 0L);
		if (App.isStaging()) {
			if ((session_creation_time != 0) && (session_creation_time + SESSION_TIMEOUT_STAGING >= System.currentTimeMillis())) {
				return true;
			} else {
				return false;
			}
		}else if (App.isProduction()){
			if ((session_creation_time != 0) && (session_creation_time + SESSION_TIMEOUT_PRODUCTION >= System.currentTimeMillis())) {
				return true;
			} else {
				return false;
			}			
		}
		return true;
	}
	/**
	 * Commits before calling getInstance, so the restoreSession inside getInstance finds no stored
	 * value and adds nothing before the store is cleared.
	 */
	public static void deleteSession(){		
		SharedPreferences pref = CustomApplication.getAppContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("cookie_version");
		editor.remove("cookie_name");
		editor.remove("cookie_value");
		editor.remove("cookie_domain");
		editor.remove("cookie_path");
		editor.remove("session_creation_time");
		editor.commit();
		getInstance().getCookieStore().clear();
	}
	public static void deleteSession(Context context){
		SharedPreferences pref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("cookie_version");
		editor.remove("cookie_name");
		editor.remove("cookie_value");
		editor.remove("cookie_domain");
		editor.remove("cookie_path");
		editor.remove("session_creation_time");
		editor.commit();
		getInstance().getCookieStore().clear();
	}
	/**
	 * If several cookies are named "_session_id", the last one in the list is saved. If there is
	 * none, nothing is written and any earlier saved session stays. Each save resets the creation
	 * time, which restarts the isSessionValid timeout.
	 */
	public static void saveSession() {
		Cookie _session_id = null;
		List<Cookie> cookies = getInstance().getCookieStore().getCookies();
		if (!cookies.isEmpty()) {
			for (int i = 0; i < cookies.size(); i++) {
				if (cookies.get(i).getName().equals("_session_id")) {					
					_session_id = cookies.get(i);
				}
			}
		}
		if (_session_id != null) {
			SharedPreferences pref = CustomApplication.getAppContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("cookie_version", _session_id.getVersion());						
			editor.putString("cookie_name", _session_id.getName());
			editor.putString("cookie_value", _session_id.getValue());
			editor.putString("cookie_domain", _session_id.getDomain());
			editor.putString("cookie_path", _session_id.getPath());
			editor.putLong("session_creation_time", System.currentTimeMillis());
			editor.commit();
			Utils.LOGD(TAG, "Saving cookie " + _session_id.getName());
		}
	}

	/**
	 * Nothing is added when cookie_value is missing. If a key is absent, the version falls back to
	 * 0 and name, domain and path fall back to null.
	 */
	private static void restoreSession() {

		SharedPreferences pref = CustomApplication.getAppContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		int cookie_version = pref.getInt("cookie_version", 0);
		String cookie_name = pref.getString("cookie_name", null);
		String cookie_value = pref.getString("cookie_value", null);
		String cookie_domain = pref.getString("cookie_domain", null);
		String cookie_path = pref.getString("cookie_path", null);

		if (cookie_value != null) {
			BasicClientCookie cookie = new BasicClientCookie(cookie_name, cookie_value);
			cookie.setVersion(cookie_version);
			cookie.setDomain(cookie_domain);
			cookie.setPath(cookie_path);
			
			instance.getCookieStore().addCookie(cookie);
			Utils.LOGD(TAG, "Restored cookie " + cookie.getName());
		}
	}

	/**
	 * DefaultHttpClient calls this to get its connection manager. It maps http to plain sockets on
	 * port 80 and https to the SSL factory on 443. The thread-safe manager lets the single shared
	 * client serve several threads.
	 */
	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		registry.register(new Scheme("https", sslSocketFactory, 443));

		return new ThreadSafeClientConnManager(getParams(), registry);
	}

}
