/*
 * Loads one chapter of a translation from JSON into a Scripture, and decides whether a translation
 * may be opened. A JSON file is read from bundled assets for KJV and from the translation's
 * storage path otherwise. Its verses, cross-references, footnotes and stored highlights are then
 * handed to the Scripture before parse. A read or JSON failure is printed and not rethrown.
 */
package com.welberia.ebible.scripture.data;

import com.welberia.ebible.App;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Product;
import com.welberia.ebible.database.HighlightDataBase;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.utils.PhoneStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Translation {

	public static Scripture getScripture(String translation, String book, int chapter) {

		Scripture scripture = new Scripture(translation, book, chapter);

		// Example: "1 John" becomes "1john" for the folder name.
		String bookName = book.replace(" ", "").toLowerCase();

		JSONObject jscripture = loadScripture(translation.toLowerCase(), bookName, chapter);
		if (jscripture == null) {
			// When the file is missing or cannot be parsed, the Scripture comes back holding only
			// the constructor arguments.
			return scripture;
		}

		try {
			scripture.setVerses(jscripture.getJSONObject("scriptures").getJSONArray("scriptures"));
			scripture.setXRefs(jscripture.getJSONObject("scriptures").getJSONObject("x_refs"));
			scripture.setFootNotes(jscripture.getJSONObject("scriptures").getJSONObject("foot_notes"));
			// If a JSONException occurs partway, the remaining setters and parse are skipped, and
			// the partly filled Scripture is still returned.
			scripture.setHighlightList(HighlightDataBase.getInstance().getScriptureHighlights(scripture));
			scripture.parse();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return scripture;
	}

	private static JSONObject loadScripture(String translation, String book, int chapter) {
		JSONObject scripture = null;

		String path = "";

		path += "/" + book;
		path += "/" + chapter + ".json";

		InputStream is = null;
		try {
			// read json from assets
			if (translation.equalsIgnoreCase("kjv")) {
				// Example: kjv, genesis, chapter 3 opens the asset "kjv/genesis/3.json".
				path = translation.toLowerCase() + path;

				is = CustomApplication.getAppContext().getResources().getAssets().open(path);
			} else {// read json from app data
				path = PhoneStorage.getTranslationPath(translation) + path;

				is = new FileInputStream(new File(path));
			}

			byte[] buffer = new byte[4096];
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int n;
			// Copies the whole stream into memory in 4096-byte chunks before parsing.
			while ((n = is.read(buffer)) != -1) {
				outputStream.write(buffer, 0, n);
			}
			// parse json
			scripture = new JSONObject(outputStream.toString());
			is.close();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return scripture;
	}

	public static boolean isSupporterTranslation(String translationCode) {
		// Only NIV and NRSV count, compared without regard to case.
		if (translationCode.equalsIgnoreCase("NIV")) {
			return true;
		} else if (translationCode.equalsIgnoreCase("NRSV")) {
			return true;
		}
		return false;
	}

	public static boolean isTranslationAccessible(String translationCode) {
		Product prod = ProductsDatabase.getInstance().getTranslation(translationCode);

		// In mode 0, access is denied only when the product is known, the user is not a supporter,
		// the product is not purchased and it is a supporter translation, so an unknown product is
		// allowed. In mode 1, only products marked offline pass, and any other mode is denied.
		if (App.applicationMode == 0) {// Online License rules

			if (prod != null && !CustomApplication.getUser_2().isSupporter() && !prod.isPurchased()// not
																							// purchased
					&& isSupporterTranslation(translationCode)) {// Is a supporter
																// translation
				return false;
			}

			return true;
		} else if (App.applicationMode == 1) {// Offline License
												// rules

			if (prod != null && prod.isOfflineTranslation()) {
				return true;
			}
			return false;
		}

		return false;
	}

}
