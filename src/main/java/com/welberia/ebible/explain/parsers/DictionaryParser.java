/*
 * Streams a dictionary JSON asset one character at a time, cuts out each entry object by counting
 * brace depth, and stores it through CreateExplainDataBase. parseDictionaryJson finds entries,
 * addWord decodes one entry and builds a short plain-text preview, and processWordMeaning rewrites
 * the meaning's cross-reference markup into anchor tags before storage. Each entry is stored as
 * soon as it is found.
 */
package com.welberia.ebible.explain.parsers;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.welberia.ebible.CustomApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryParser {
    private final static String TAG = "DictionaryParser ";

    /**
     * Reads assets/explain/<filename> and passes dictionaryName unchanged to every stored entry; a
     * brace is counted wherever it appears, including inside string values.
     */
    public static void parseDictionaryJson(String filename, String dictionaryName) {
        String filePath = "explain/" + filename;
        try {
            int b;
            int openBracketsCount = 0;
            boolean newWord = false;
            String wordJson = "";
            int count = 0;
            InputStream inputStream = CustomApplication.getAppContext().getResources().getAssets().open(filePath);
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            while (true) {
                b = reader.read();
                char ch = (char) b;
                if (ch == '{') {
                    openBracketsCount++;
                } else if (ch == '}') openBracketsCount--;
                // Depth 1 is the outer object and depth 2 an entry. For
                // {"a":{"word":"x","meaning":"y"}}, the second '{' raises depth to 2 and starts
                // the entry, depth-2 characters are copied, and the '}' that drops depth back to 1
                // is appended before the entry is stored. Keys and commas at depth 1 and
                // characters at depth 3 or deeper are not copied.
                if ((openBracketsCount == 2) && !newWord) {
                    newWord = true;
                    wordJson += ch;
                } else if ((openBracketsCount == 1) && newWord) {
                    newWord = false;
                    wordJson += ch;
                    addWord(dictionaryName, wordJson);
                    wordJson = "";
                    count++;
                    Log.e(TAG + filename, "count: " + count);
                } else if ((openBracketsCount == 2) && newWord) {
                    wordJson += ch;
                }

                if (b == -1) break;
            }

            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An entry without "word" or "meaning" throws JSONException here and is skipped after its
     * stack trace, so scanning of the file continues.
     */
    public static void addWord(String dicName, String wordJson) {
        try {
            JSONObject jObject = new JSONObject(wordJson);
            String word = jObject.getString("word");
            String meaning = jObject.getString("meaning");
            String processedMeaning = processWordMeaning(meaning);
            // The preview comes from the rendered original meaning, so it is plain text, while the
            // stored full meaning is the rewritten HTML; a 120-character rendering keeps its first
            // 50 characters.
            Spanned spanned = Html.fromHtml(meaning);
            int shortDescLen = spanned.length();
            // Short description is capped at 50 characters
            if (shortDescLen > 50) shortDescLen = 50;
            CharSequence shortDescription = spanned.subSequence(0, shortDescLen);
            CreateExplainDataBase.getInstance().addWord(dicName, word, processedMeaning, shortDescription.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two passes over a mutable copy: the first turns <v s='X' ...>T</v> into <a href="X">T</a>,
     * the second makes each anchor's href equal its link text. Example: <v s='love' n='1'>Love</v>
     * becomes <a href="love">Love</a>, then <a href="Love">Love</a>.
     */
    public static String processWordMeaning(String meaning) {
        StringBuilder builder = new StringBuilder(meaning);
        String regex = "<v s='(.*?)'(.*?)>(.*?)</v>";
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(builder);
        while (m.find()) {
            String match = m.group(0);
            String seeWord = m.group(1);
            int startIndex = builder.indexOf(match);
            builder.delete(startIndex, startIndex + match.length());
            String replaceString = "<a href=\"" + seeWord + "\">" + m.group(3) + "</a>";
            builder.insert(startIndex, replaceString);
        }

        regex = "<a(.*?)>(.*?)</a>";
        pattern = Pattern.compile(regex);
        m = pattern.matcher(builder);
        while (m.find()) {
            String match = m.group(0);
            // Group 2 is the text between the tags; any attributes in group 1 are dropped.
            String seeWord = m.group(2);
            int startIndex = builder.indexOf(match);
            builder.delete(startIndex, startIndex + match.length());
            String replaceString = "<a href=\"" + seeWord + "\">" + seeWord + "</a>";
            builder.insert(startIndex, replaceString);
        }

        return builder.toString();
    }
}
