/*
 * Holds a translation's descriptive fields and reads the installed version of that translation
 * from a JSON file named version in its storage directory.
 */
package com.welberia.ebible;

import com.welberia.ebible.utils.PhoneStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Translation {

	public String language;
	public String name;
	public String code;
	public String type;
	public int order;
	public boolean header;

	/**
	 * Returns null when the file is missing or when reading or parsing fails. The expected shape
	 * is {"bible_version":{"major_version":n,"minor_version":m}}.
	 */
	public TranslationVersion getVersion() {

		String translationPath = PhoneStorage.getTranslationPath(code);
		String jsonPath = translationPath + "/version";
		File file = new File(jsonPath);
		if (!file.exists()) {
			return null;
		}
		TranslationVersion translationVersion = null;
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			// available() sizes the buffer for the whole local file, which is then taken in a
			// single read.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(buffer);
			JSONObject json;
			json = new JSONObject(baos.toString());
			JSONObject jsonVersion = json.getJSONObject("bible_version");
			translationVersion = new TranslationVersion();
			translationVersion.majorVersion = jsonVersion.getInt("major_version");
			translationVersion.minorVersion = jsonVersion.getInt("minor_version");
			inputStream.close();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return translationVersion;
	}

	public class TranslationVersion {
		public int majorVersion;
		public int minorVersion;
	}

}
