/*
 * Loads Strong's concordance assets through CreateExplainDataBase. parseStrongsJson scans
 * assets/explain/Strongs.json by brace depth and stores each verse object's verse_id and text, and
 * parseStrongMenaingFile reads a '>>'-delimited text file line by line into the strongs_meanings
 * table, calling deleteTable on it before the first insert.
 */
package com.welberia.ebible.explain.parsers;

import android.util.Log;

import com.welberia.ebible.CustomApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class StrongsParser {
    public static void parseStrongsJson() {
        try {
            String filePath = "explain/Strongs.json";
            int b;
            int openBracketsCount = 0;
            boolean newVerse = false;
            String verseStrongJson = "";
            InputStream inputStream = CustomApplication.getAppContext().getResources().getAssets().open(filePath);
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            while (true) {
                b = reader.read();
                char ch = (char) b;
                if (ch == '{') {
                    openBracketsCount++;
                } else if (ch == '}') openBracketsCount--;
                // Verse objects sit four objects deep, so a verse starts when depth reaches 5 and
                // ends when its '}' returns depth to 4. Unlike the dictionary scan, everything at
                // depth 5 or more is copied, so objects nested inside a verse stay whole.
                if ((openBracketsCount == 5) && !newVerse) {
                    newVerse = true;
                    verseStrongJson += ch;
                } else if ((openBracketsCount == 4) && newVerse) {
                    newVerse = false;
                    verseStrongJson += ch;

                    saveVerseStrong(verseStrongJson);

                    verseStrongJson = "";
                } else if (openBracketsCount >= 5) {
                    verseStrongJson += ch;
                }

                if (b == -1) break;
            }

            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A verse without verse_id or text is skipped after its stack trace, and scanning continues.
     */
    private static void saveVerseStrong(String wordJson) {
        try {
            JSONObject jObject = new JSONObject(wordJson);
            int verse_id = jObject.getInt("verse_id");
            String text = jObject.getString("text");
            CreateExplainDataBase.getInstance().insertStrongsToCache(verse_id, text);
            Log.e("Verse inserted", verse_id + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each line must hold at least six '>>'-separated fields: code, language, a field at index 2
     * that is not read, word, pronunciation and meaning.
     */
    public static void parseStrongMenaingFile() {
        CreateExplainDataBase.getInstance().deleteTable("strongs_meanings");
        String filePath = "explain/Strongs_Meaning.txt";
        int b;
        String strongString = "";
        try {
            InputStream inputStream = CustomApplication.getAppContext().getResources().getAssets().open(filePath);
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            while (true) {
                b = reader.read();
                char ch = (char) b;
                // The newline is appended after the reset, so every line after the first begins
                // with '\n', which trim removes from the code field. A line is stored only when
                // its closing newline is read.
                if (ch == '\n') {
                    String[] fields = strongString.split(">>");
                    String code = fields[0].trim();
                    String language = fields[1].trim();
                    String word = fields[3].trim();
                    String pronunciation = fields[4].trim();
                    String meaning = fields[5].trim();

                    Log.e("Code", fields[0]);

                    CreateExplainDataBase.getInstance().insertStrongMenaingToCache(code, language, word, pronunciation, meaning);
                    strongString = "";
                }
                strongString += ch;

                if (b == -1) break;
            }

            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
