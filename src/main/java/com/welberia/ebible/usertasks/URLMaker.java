/*
 * Builds the HTTPS endpoint URLs for the app's server calls. Each method prefixes the host from
 * App.getServer(), so every URL follows the current server setting. Path ids and query values are
 * appended as plain text, except the email in getForgotPasswordURL, which is URL-encoded. The
 * methods are static and keep no state.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.App;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLMaker {

	public static String getUserProfileURL() {
		String url = "https://" + App.getServer() + "/users/profile";
		return url;
	}

	public static String getUserLoginURL() {
		return "https://" + App.getServer() + "/authenticate";
	}

	// ///////////////////////////////////////////
	// Journals
	// ///////////////////////////////////////////
	public static String getJournalCreateURL() {
		return "https://" + App.getServer() + "/journals.json";
	}

	public static String getJournalUpdateURL(String item_id) {
		return "https://" + App.getServer() + "/journals/" + item_id;
	}

	/**
	 * Unlike the update URL, removal targets the .json form of the item path.
	 */
	public static String getJournalRemoveURL(String item_id) {
		return "https://" + App.getServer() + "/journals/" + item_id + ".json";
	}

	/**
	 * Returns the same URL as getPurchasesURL.
	 */
	public static String getCreatePurchasesURL() {
		return "https://" + App.getServer() + "/purchases.json";
	}

	public static String getPurchasesURL() {
		return "https://" + App.getServer() + "/purchases.json";
	}

	// ///////////////////////////////////////////
	// Reading plans
	// ///////////////////////////////////////////
	public static String getPlansURL() {
		return "https://" + App.getServer() + "/plans.json";
	}

	public static String getSubscribedPlansURL() {
		return "https://" + App.getServer()
				+ "/plans/subscriptions.json?all=true";
	}

	public static String getPlanPreviewURL(int plan_id) {
		return "https://" + App.getServer() + "/plans/preview/" + plan_id
				+ ".json";
	}

	public static String getPlanDetailsURL(int plan_id) {
		return "https://" + App.getServer() + "/plans/" + plan_id
				+ "/details.json";
	}

	/**
	 * The flag picks only the path segment and the id is used as given; SyncOfflineSubscriptions
	 * passes the plan id to subscribe and the previous subscription id to unsubscribe.
	 */
	public static String getSubscribeToPlanURL(int plan_id, boolean subscribe) {
		String url;
		if (subscribe) {
			url = "https://" + App.getServer() + "/plans/subscribe/" + plan_id;
		} else {
			url = "https://" + App.getServer() + "/plans/unsubscribe/" + plan_id;
		}
		return url;
	}

	/**
	 * For example, subId 57 and seqId 3 give /plans/mark_read/57/3.json.
	 */
	public static String getMarkReadURL(int subId, int seqId) {
		return "https://" + App.getServer() + "/plans/mark_read/" + subId + "/"
				+ seqId + ".json";
	}

	// ///////////////////////////////////////////
	// Login
	// ///////////////////////////////////////////
	public static String getForgotPasswordURL(String email) {
		// The email is URL-encoded as UTF-8.
		try {
			// URLEncoder uses form encoding, so an email "a b@c" becomes "a+b%40c"; every Java
			// platform must support UTF-8, so the wrapped exception is not expected.
			return "https://" + App.getServer() + "/forgot_password.json?email="
					+ URLEncoder.encode(email, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getResendWelcomeURL() {
		return "https://" + App.getServer() + "/resend_welcome.json";
	}

	// ///////////////////////////////////////////
	// Bookmarks
	// ///////////////////////////////////////////
	public static String getAddBookmarkURL() {
		return "https://" + App.getServer() + "/ribbons.json";
	}

	public static String getDeleteBookmarkURL(long bookmarkId) {
		return "https://" + App.getServer() + "/ribbons/" + bookmarkId;
	}

	public static String getSyncBookmarksURL(int page) {
		return "https://" + App.getServer() + "/ribbons.json?page=" + page;
	}

	public static String getTranslationVersionURL(String translationCode) {
        // The translation code is appended without encoding.
        String url = "https://"+App.getServer()+"/versions/latest.json?translation="+translationCode;
		return url;
	}

	public static String getCompareToolURL(int startVerseId, int endVerseId,
			int slot, String translationCode) {
		String url = "https://" + App.getServer()
				+ "/bible/compare.json?start_verse_id=" + startVerseId
				+ "&end_verse_id=" + endVerseId;
		// A slot of -1 means no slot and a null code means no translation; with both, start 1 and
		// end 5 give /bible/compare.json?start_verse_id=1&end_verse_id=5.
		if (slot != -1)
			url += "&slot=" + slot;
		if (translationCode != null)
			url += "&translation=" + translationCode;
		return url;
	}

	public static String getChapterQuestionURL(int startVerseId, int endVerseId) {
		String url = "https://" + App.getServer()
				+ "/questions.json?start_verse_id=" + startVerseId
				+ "&end_verse_id=" + endVerseId;
		return url;
	}

	public static String getNewsFeedURL() {
		// This is the bare server root with no path.
		String url = "https://" + App.getServer();
		return url;
	}
}
