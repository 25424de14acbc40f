/*
 * Loads the JSON assets bundled with the app that describe books, verse counts, abbreviations and
 * translations, and answers lookups over them. The constructor passes each asset path to
 * initializeData, which reads and parses the file and then stores derived structures: regex
 * alternations of book names and abbreviations, ordered book-name lists with testament markers,
 * two-way abbreviation maps and a translation array ordered by each entry's order value. parse
 * uses the two alternations to turn typed text such as a book name or abbreviation followed by
 * chapter and verse into a ScriptureLocation. getLocation decodes a packed numeric verse id
 * instead. Most other methods pick a book set from a bible type string ("protestant" or
 * "protestant_apocryphal") and search it by name, number or id, or search the translations by
 * code.
 */
package com.welberia.ebible;

import android.content.res.AssetManager;

import com.android.vending.billing.util.Consts;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bible {
    /**
     * Bible type names; the lookup methods compare the type argument case-insensitively against
     * PROTESTANT and PROTESTANT_APOCRYPHAL to choose a book set.
     */
    public static final String PROTESTANT = "protestant";
    public static final String PROTESTANT_APOCRYPHAL = "protestant_apocryphal";
    public static final String CATHOLIC = "catholic";
    /**
     * Asset paths relative to the assets root; initializeData compares its argument to these
     * constants with ==, so callers must pass the constants themselves.
     */
    public static final String PROTESTANT_APOCRYPHAL_BOOKS = "bible/protestant_apocryphal_books.json";
    public static final String PROTESTANT_BOOKS = "bible/protestant_books.json";
    public static final String VERSES = "bible/verses.json";
    public static final String ABBREVIATIONS = "bible/abbreviations.json";
    public static final String TRANSLATIONS = "bible/translations.json";
    public static final String ORTHODOX = "orthodox";
    public static final String OFFLINE_TRANSLATION = "KJV";
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Book keys joined with '|' into a regex alternation, built by initializeData and spliced into
     * the pattern in parse.
     */
    private String protApocBookExpression;
    private String protBookExpression;
    private String abbreviationExpression;
    public JSONObject protestantBooks;
    public JSONObject protestantApocryphalBooks;
    /**
     * Book keys sorted by their "number" field, with the marker strings "new" or "apoc" inserted
     * where the testament changes.
     */
    public String[] protCanonicalNameList;
    public String[] protApocCanonicalNameList;
    public JSONObject verses;
    /**
     * Lowercased abbreviation key to the value given for it in the abbreviations file.
     */
    public HashMap<String, String> abbreviations;
    /**
     * Reverse of abbreviations: file value to the abbreviation key in its original case.
     */
    public HashMap<String, String> abbreviationsMap;
    public HashMap<String, String> translationMap;
    /**
     * Slot i holds the translation whose order value is i + 1.
     */
    public Translation[] translations;
    /**
     * Its translation is copied into every ScriptureLocation that parse and getLocation create.
     */
    private User user = null;

    /**
     * Each initializeData call fills only the fields for its own file, so these five calls
     * together load every table the lookups need.
     */
    public Bible() {
        this.user = CustomApplication.getUser_2();
        this.initializeData(PROTESTANT_BOOKS);
        this.initializeData(PROTESTANT_APOCRYPHAL_BOOKS);
        this.initializeData(VERSES);
        this.initializeData(ABBREVIATIONS);
        this.initializeData(TRANSLATIONS);
    }

    /**
     * Reads one asset fully into a JSONObject and, by file, derives the matching fields; a file
     * whose fields are already set is skipped.
     */
    public void initializeData(String filename) {
        JSONObject data = null;
        if ((filename == Bible.PROTESTANT_BOOKS && this.protestantBooks != null)
            || (filename == Bible.PROTESTANT_APOCRYPHAL_BOOKS && this.protestantApocryphalBooks != null)
            || (filename == Bible.ABBREVIATIONS && abbreviations != null)
            || (filename == Bible.TRANSLATIONS && translations != null)
            || (filename == Bible.VERSES && verses != null))
            return;
        try {
            AssetManager manager = CustomApplication.getAppContext().getResources().getAssets();
            InputStream stream = manager.open(filename);
            // The stream's available() count sizes the buffer, and readFully either fills it
            // completely or throws an IOException.
            int size = stream.available();
            byte[] buffer = new byte[size];
            new DataInputStream(stream).readFully(buffer);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(buffer);
            stream.close();
            os.close();
            // os.toString() decodes the bytes with the platform default charset before JSON
            // parsing.
            data = new JSONObject(os.toString());
        } catch (IOException e) {
            App.logError(TAG, "IO Error", e);
        } catch (JSONException e) {
            App.logError(TAG, "JSON error", e);
        }
        if (filename == PROTESTANT_BOOKS || filename == PROTESTANT_APOCRYPHAL_BOOKS) {
            JSONObject bookJson = data;
            String bookExpression = null;
            try {
                StringBuilder books = new StringBuilder();
                // Keys are joined in the order names() returns them, so keys A, B and C give
                // "A|B|C"; the separator is skipped after the last key.
                for (int i = 0; i < bookJson.length(); i++) {
                    books.append(bookJson.names().getString(i));
                    if (i < bookJson.length() - 1)
                        books.append('|');
                }
                bookExpression = books.toString();
            } catch (JSONException e) {
                App.logError(TAG, "unable to retrieve books", e);
            }
            if (filename == PROTESTANT_BOOKS) {
                protestantBooks = bookJson;
                protBookExpression = bookExpression;
            }
            if (filename == PROTESTANT_APOCRYPHAL_BOOKS) {
                protestantApocryphalBooks = bookJson;
                protApocBookExpression = bookExpression;
            }
            // Both book files also get their ordered name list built from the same parsed object.
            initializeCanonicalNameList(filename, bookJson);
        }
        if (filename == ABBREVIATIONS) {
            abbreviations = new HashMap<String, String>();
            abbreviationsMap = new HashMap<String, String>();
            try {
                StringBuilder abbreviationBuilder = new StringBuilder();
                for (int i = 0; i < data.length(); i++) {
                    String key = data.names().getString(i);
                    // Keys are lowercased both here and in the alternation; parse matches
                    // case-insensitively, so stored case does not matter for matching.
                    abbreviations.put(key.toLowerCase(), data.getString(key));
                    abbreviationsMap.put(data.getString(key), key);
                    abbreviationBuilder.append(key.toLowerCase());
                    if (i < data.length() - 1)
                        abbreviationBuilder.append('|');
                }
                abbreviationExpression = abbreviationBuilder.toString();
            } catch (JSONException e) {
                App.logError(TAG, "unable to retrieve abbreviations", e);
            }
        }
        if (filename == TRANSLATIONS) {
            translationMap = new HashMap<String, String>();
            // The array has one slot per entry and each translation goes to slot order - 1, so the
            // file's order values must run from 1 to the entry count without repeats for every
            // slot to be filled.
            translations = new Translation[data.length()];
            try {
                for (int i = 0; i < data.length(); i++) {
                    String code = (String) data.names().get(i);
                    JSONObject translationj = data.getJSONObject(code);
                    Translation translation = new Translation();
                    translation.order = translationj.getInt("order");
                    translation.type = translationj.getString("type");
                    translation.code = code;
                    translation.name = translationj.getString("name");
                    translation.language = translationj.getString("language");
                    // header is true whenever the key is present, whatever its value.
                    if (translationj.has("header"))
                        translation.header = true;
                    else
                        translation.header = false;
                    translations[translation.order - 1] = translation;
                    translationMap.put(translation.code, translation.name);
                }
            } catch (JSONException e) {
                App.logError(TAG, "unable to retrieve translations", e);
            }
        }
        if (filename == VERSES)
            verses = data;
	}

    /**
     * Builds the ordered name list for one book file, inserting a marker string before the first
     * book of each new testament section.
     */
    private void initializeCanonicalNameList(String bible, JSONObject books) {
        SortedMap<Integer, String> sortedMap = new TreeMap<Integer, String>();
        try {
            String prevTest = "old";
            String[] sBibles = null;
            String[] oBibles = null;
            int listIndex = 0;
            if (bible == PROTESTANT_BOOKS) {
                // One extra slot holds the single "new" marker; the apocryphal list gets two for
                // "apoc" and "new".
                sBibles = new String[books.names().length() + 1];
            }
            if (bible == PROTESTANT_APOCRYPHAL_BOOKS) {
                oBibles = new String[books.names().length() + 2];
            }
            for (int i = 0; i < books.names().length(); i++) {
                String b = books.names().getString(i);
                JSONObject bibleBook = books.getJSONObject(b);
                Integer num = bibleBook.getInt("number");
                // The TreeMap orders books by ascending number; two books with the same number
                // would keep only the later one.
                sortedMap.put(num, b);
            }
            Collection<String> c1 = sortedMap.values();
            Iterator<String> itr = c1.iterator();
            while (itr.hasNext()) {
                String s1 = itr.next();
                JSONObject t = books.getJSONObject(s1);
                String thisTest = t.getString("testament");
                // prevTest starts as "old", so a marker is written only on the transitions old to
                // new, old to apoc and apoc to new; for 39 old books numbered 1-39 and 27 new ones
                // numbered 40-66, "new" lands at index 39 and the last book at index 66.
                if (prevTest.equalsIgnoreCase("old") && thisTest.equalsIgnoreCase("new")) {
                    if (bible == PROTESTANT_BOOKS) {
                        sBibles[listIndex] = "new";
                    }
                    if (bible == PROTESTANT_APOCRYPHAL_BOOKS) {
                        oBibles[listIndex] = "new";
                    }
                    listIndex++;
                }
                if (prevTest.equalsIgnoreCase("old") && thisTest.equalsIgnoreCase("apoc")) {
                    if (bible == PROTESTANT_BOOKS) {
                        sBibles[listIndex] = "apoc";
                    }
                    if (bible == PROTESTANT_APOCRYPHAL_BOOKS) {
                        oBibles[listIndex] = "apoc";
                    }
                    listIndex++;
                }
                if (prevTest.equalsIgnoreCase("apoc") && thisTest.equalsIgnoreCase("new")) {
                    if (bible == PROTESTANT_BOOKS) {
                        sBibles[listIndex] = "new";
                    }
                    if (bible == PROTESTANT_APOCRYPHAL_BOOKS) {
                        oBibles[listIndex] = "new";
                    }
                    listIndex++;
                }
                // prevTest is updated before the book is stored so the next iteration compares
                // against this book's testament.
                prevTest = thisTest;
                if (bible == PROTESTANT_BOOKS) {
                    sBibles[listIndex] = s1;
                }
                if (bible == PROTESTANT_APOCRYPHAL_BOOKS) {
                    oBibles[listIndex] = s1;
                }
                listIndex++;
            }
            if (bible == PROTESTANT_BOOKS) {
                protCanonicalNameList = sBibles;
            }
            if (bible == PROTESTANT_APOCRYPHAL_BOOKS) {
                protApocCanonicalNameList = oBibles;
            }
        } catch (JSONException e) {
            App.logError(TAG, "unable to retrieve book names for book list view", e);
        }
    }

    /**
     * Returns null when the text does not begin with a book name of the chosen set; chapter and
     * verse stay null when absent.
     */
    public ScriptureLocation parse(String bibleType, String q) {
        Integer chapter = null, verse = null;
        String book = null;
        ScriptureLocation location = null;
        // replace abbreviations
        q = q.trim();
        // A leading abbreviation, alone or followed by a space and more text, is replaced with the
        // full name from getBookName(String); the rest of the text is kept unchanged.
        Pattern p = Pattern.compile("^(" + abbreviationExpression + ")( .*)?$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(q);
        if (m.find()) {
            String abbr = m.group(1);
            q = this.getBookName(abbr) + (m.group(2) != null ? m.group(2) : "");
        }
        String bookExpression = bookExpression(bibleType);
        // Group 1 is the book, group 3 the chapter and group 5 the verse, separated by ':' or a
        // space, so "Name 3:16" and "Name 3 16" both give chapter 3 and verse 16; the pattern has
        // no end anchor, so trailing text is ignored and the first alternative in key order that
        // matches is used.
        p = Pattern.compile("^(" + bookExpression + ")( (\\d+)([: ](\\d+))?)?", Pattern.CASE_INSENSITIVE);
        m = p.matcher(q);
        if (m.find()) {
            book = m.group(1);
            if (m.group(3) != null)
                chapter = Integer.valueOf(m.group(3));
            if (m.group(5) != null)
                verse = Integer.valueOf(m.group(5));
        } else
            return null;
        location = new ScriptureLocation(user.translation);
        JSONObject books = getBooksJSONObject(bibleType);
        try {
            // The match was case-insensitive, so the book is replaced with the key's stored
            // spelling for the later exact-match lookups.
            for(int i=0; i < books.length(); i++) {
                if (book.equalsIgnoreCase(books.names().getString(i))) {
                    book = books.names().getString(i);
                }
            }
        } catch (JSONException e) {
            App.logError(TAG, "unable to retrieve book name", e);
        }
        location.setBook(book);
        location.setChapter(chapter);
        location.setVerse(verse);
        return location;
    }

    /**
     * Exact, case-sensitive reverse lookup from a full value in the abbreviations file to its
     * original abbreviation key; null when absent.
     */
    public String getAbbreviationName(String key) {
        return abbreviationsMap.get(key);
    }

    /**
     * Returns null for any type other than the two protestant sets.
     */
    private String bookExpression(String bibleType) {
        return bibleType.equalsIgnoreCase(PROTESTANT) ? protBookExpression :
            bibleType.equalsIgnoreCase(PROTESTANT_APOCRYPHAL) ? protApocBookExpression : null;
    }

    public JSONObject getBooksJSONObject(String bibleType) {
        return bibleType.equalsIgnoreCase(PROTESTANT) ? protestantBooks :
            bibleType.equalsIgnoreCase(PROTESTANT_APOCRYPHAL) ? protestantApocryphalBooks : null;
    }

    /**
     * Returns null for a null type as well as for unknown types.
     */
    public String[] getBooksCanonicalNameList(String bibleType) {
        if (bibleType == null)
            return null;
        return bibleType.equalsIgnoreCase(PROTESTANT) ? protCanonicalNameList :
            bibleType.equalsIgnoreCase(PROTESTANT_APOCRYPHAL) ? protApocCanonicalNameList : null;
    }

    /**
     * The id packs book number, a 3-digit chapter and a 3-digit verse; 7 digits mean a 1-digit
     * book, otherwise the first two digits are the book, so 43003016 gives book 43, chapter 3,
     * verse 16, and 1001001 gives book 1, chapter 1, verse 1.
     */
    public ScriptureLocation getLocation(String bibleType, Integer versePref) {
        String book = null;
        String chapterPart, versePart;
        String s = versePref.toString();
        if (s.length() == 7) {
            // 1-digit book number, 3-digit chapter, 3-digit verse
            versePart = s.substring(4, 7).replaceFirst("^0+",""); // no leading zeros
            // A verse part of "000" loses all its digits to the zero stripping, so it is reset to
            // "0".
            if (versePart.isEmpty()) versePart = "0";
            chapterPart = s.substring(1, 4).replaceFirst("^0+",""); // no leading zeros
            s = s.substring(0, 1).replaceFirst("^0+",""); // strip leading zeros
        } else {
            // 2-digit book number, 3-digit chapter, 3-digit verse
            versePart = s.substring(5, 8).replaceFirst("^0+",""); // no leading zeros
            if (versePart.isEmpty()) versePart = "0";
            chapterPart = s.substring(2, 5).replaceFirst("^0+",""); // no leading zeros
            s = s.substring(0, 2).replaceFirst("^0+",""); // strip leading zeros
        }
        JSONObject books = getBooksJSONObject(bibleType);
        for(int i=0; i< books.names().length(); i++) {
            try {
                String b = books.names().getString(i);
                // The book whose "number" equals the decoded book number is chosen; book stays
                // null if none matches.
                if(books.getJSONObject(b).getInt("number") == Integer.valueOf(s))
                    book = b;
            } catch (JSONException e) {
                App.logError(TAG, "unable to retrieve location for verse id", e);
            }
        }
        ScriptureLocation location = new ScriptureLocation(user.translation);
        location.setBook(book);
        location.setChapter(Integer.valueOf(chapterPart));
        location.setVerse(Integer.valueOf(versePart));
        return location;
    }

    /**
     * The index counts the marker slots too, so in the 66-book example above the first new
     * testament book is at index 40; returns null when the name is not in the list.
     */
    public Integer getNavigationBookIndex(String bibleType, String book) {
        String[] books = getBooksCanonicalNameList(bibleType);
        for (int i = 0; i < books.length; i++) {
            if (books[i].equals(book))
                return i;
        }
        return null;
    }

    /**
     * The name at an index of the ordered list, which may be a "new" or "apoc" marker.
     */
    public String getNavigationBookName(String bibleType, int index) {
        String[] books = getBooksCanonicalNameList(bibleType);
        return books[index] != null ? books[index].toString() : null;
    }

    /**
     * Returns the book's "id" field for an exact, case-sensitive name match, or null when the name
     * is not found.
     */
    public Integer getBookId(String bibleType, String book) {
        JSONObject books = getBooksJSONObject(bibleType);
        for(int i=0; i < books.names().length(); i++) {
            try {
                if (books.names().getString(i).equals(book)) {
                    JSONObject bookInfo = books.getJSONObject(book);
                    return bookInfo.getInt("id");
                }
            } catch(JSONException e) {
                App.logError(TAG, "", e);
            }
        }
        return null;
    }

    /**
     * Returns the book's "number" field, which is the value getLocation decodes from a verse id.
     */
    public Integer getBookIndex(String bibleType, String book) {
        JSONObject books = getBooksJSONObject(bibleType);
        for(int i=0; i < books.names().length(); i++) {
            try {
                if (books.names().getString(i).equals(book)) {
                    JSONObject bookInfo = books.getJSONObject(book);
                    return bookInfo.getInt("number");
                }
            } catch(JSONException e) {
                App.logError(TAG, "", e);
            }
        }
        return null;
    }

    /**
     * Reverse of getBookIndex: the first book whose "number" equals index, or null.
     */
    public String getBookName(String bibleType, int index) {
        JSONObject books = getBooksJSONObject(bibleType);
        for (int i = 0; i < books.names().length(); i++) {
            try {
                String book = books.names().getString(i);
                if (books.getJSONObject(book).getInt("number") == index) {
                    return book;
                }
            } catch (JSONException e) {
                App.logError(TAG, "", e);
            }
        }
        return null;
    }

    /**
     * Returns the book's "url" field; a missing book or field is logged and gives null.
     */
    public String getBookURL(String bibleType, String book) {
        String bookURL = null;
        try {
            JSONObject books = getBooksJSONObject(bibleType);
            bookURL = books.getJSONObject(book).getString("url");
        } catch(JSONException e) {
            App.logError(TAG, "unable to retrieve book url segment", e);
        }
        return bookURL;
    }

    /**
     * The verses data maps a book to an array of objects keyed by chapter number as text, each
     * holding that chapter's verse count; a later array entry for the same chapter overrides an
     * earlier one, and a count of 0 or a missing chapter gives null.
     */
    public Integer getTotalVerses(String book, Integer chapter) {
        int totalVerses = 0;
        try {
	        JSONArray ja = verses.getJSONArray(book);
            for (int i=0; i < ja.length(); i++) {
	            JSONObject jo = (JSONObject) ja.get(i);
	            if(jo.has(Integer.toString(chapter))) {
	                totalVerses = jo.getInt(Integer.toString(chapter));
	            }
	        }
	        if (totalVerses > 0) {
                return totalVerses;
            }
        } catch (JSONException e) {
            App.logError(TAG, "unable to get total verses for a book and chapter", e);
        }
        return null;
    }

    /**
     * First translation whose code matches t ignoring case, or null.
     */
    public Translation getTranslationByCode(String t) {
        Translation trans = null;
        for (Translation trans2 : translations) {
            if (trans2.code.compareToIgnoreCase(t) == 0) {
                trans = trans2;
                break;
            }
        }
        return trans;
    }

    /**
     * Array position of the matching translation, which is its order minus one, or -1 if none
     * matches.
     */
    public int getTranslationPositionByCode(String t) {
        int index = -1;
        for (int i = 0; i < translations.length; i++) {
            if (translations[i].code.compareToIgnoreCase(t) == 0) {
                index = i;
                break;
            }
        }
        return  index;
    }

    public boolean isTranslationExist(String t) {
        boolean exist = false;
        for (int i = 0; i < translations.length; i++) {
            if (translations[i].code.compareToIgnoreCase(t) == 0) {
                exist = true;
                break;
            }
        }
        return  exist;
    }

    /**
     * Abbreviation keys are tried first and give the full name; failing that, a full name given in
     * any case returns its stored spelling; otherwise null.
     */
    public String getBookName(String key) {
        String bookName = null;
        for (String k : abbreviations.keySet()) {
            if (k.equalsIgnoreCase(key))
            {
                bookName = abbreviations.get(k);
                return bookName;
            }
        }
        for (String k : abbreviationsMap.keySet()) {
            if (k.equalsIgnoreCase(key))
            {
                return k;
            }
        }
        return bookName;
    }

    /**
     * Maps a translation's type field to the matching constant; other types and unknown codes give
     * null.
     */
    public String getBibleType(String code) {
        for (Translation t : translations) {
            if (t.code.equalsIgnoreCase(code)){
                if (t.type.equalsIgnoreCase("protestant")) {
                    return PROTESTANT;
                } else if (t.type.equalsIgnoreCase("protestant_apocryphal")) {
                    return PROTESTANT_APOCRYPHAL;
                }
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive key test on the chosen book set.
     */
    public boolean containsBook(String b, String book) {
        JSONObject books = getBooksJSONObject(b);
        return books.has(book);
    }

    public static String getDefaultTranslation() {
        return OFFLINE_TRANSLATION;
    }

    /**
     * Case-insensitive; a null translation gives false.
     */
    public static boolean isDefaultTranslation(String translation) {
        return translation != null ? translation.equalsIgnoreCase(OFFLINE_TRANSLATION) : false ;
    }

    /**
     * Describes the bundled KJV translation as a free product already marked purchased and
     * available offline.
     */
    public static Product getDefaultTranslationProduct() {
        Product prod = new Product();
        prod.mCategory = "bible";
        prod.mID = 11;
        prod.mPlayStoreId = "com.ebible.translation.kjv";
        prod.mName = "KJV";
        prod.mSupPrice = 0;
        prod.mBasicPrice = 0;
        prod.mPurchaseState = Consts.PurchaseState.PURCHASED;
        prod.mDescription = "";
        prod.mPhotoFileName = "kjv.jpg";
        prod.mIsOfflineTranslation = true;
        return prod;
    }
}
