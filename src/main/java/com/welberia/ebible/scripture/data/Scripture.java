/*
 * Holds one chapter of one translation: book, chapter, verse JSON, cross-references and footnotes,
 * each mirrored into an Android Bundle so the object can be rebuilt from saved state. parse()
 * groups the verse array into Sections of Paragraphs of Verses, and addSection keeps running
 * character offsets (start_ and end_ from AbstractPhrase) that count two separator characters per
 * section. getText() clears selections, turns each stored JournalItem's verse and word location
 * back into character offsets, applies them as selections, and joins the sections into a
 * SpannableStringBuilder. addHighlight goes the other way, turning view offsets into section,
 * paragraph, verse and word locations. The sections list is only created by addSection, so methods
 * that walk it expect parse() to have run first.
 */
package com.welberia.ebible.scripture.data;

import android.os.Bundle;
import android.text.SpannableStringBuilder;

import com.welberia.ebible.App;
import com.welberia.ebible.Book;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.database.HighlightDataBase;
import com.welberia.ebible.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scripture extends AbstractPhrase {
    private final String TAG = getClass()
            .getSimpleName();

    /**
     * Serialized form of this chapter: each setter writes both the cached field and a bundle key,
     * and each getter fills its field from the bundle on first use.
     */
    public Bundle data;
    private String translation;
    private String book;
    private Integer chapter;
    private JSONArray verses;
    private JSONObject xRefs;
    private JSONObject footNotes;
    private Long cacheId;
    private Long accessDate;
    private ArrayList<Section> sections;

    /**
     * Journal items for this chapter in this translation, redrawn by getText; the shadow list
     * holds items drawn only with the "shadow" colour.
     */
    private ArrayList<JournalItem> mHighlights = null;
    private ArrayList<JournalItem> mShadowHighlights = null;

    /**
     * Calls each getter once so the cached fields are loaded from the bundle. Bundle.getInt and
     * getLong return 0 for a missing key, so an absent chapter reads as 0.
     */
    public Scripture(Bundle bundle) {
        data = bundle;
        Utils.LOGD(TAG, "new scripture object initialized with existing data : " + getBook() + " " + getChapter());
        getTranslation();
        getBook();
        getChapter();
        getVerses();
        getXRefs();
        getFootNotes();
    }

    /**
     * Expects an object whose "scriptures" value holds "scriptures", "x_refs" and "foot_notes".
     * The translation is always set to "NKJV". On a JSONException the stack trace is printed and
     * the fields set before the failure are kept.
     */
    public Scripture (String bookId, int chapter, JSONObject new_scripture){

        try {
            data = new Bundle();

            // convert to a jsonobject
            JSONObject jsonObject = new_scripture.getJSONObject("scriptures");

            setTranslation("NKJV");
            setBook(bookId);
            setChapter(chapter);
            setVerses(jsonObject.getJSONArray("scriptures"));
            setXRefs(jsonObject.getJSONObject("x_refs"));
            setFootNotes(jsonObject.getJSONObject("foot_notes"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an empty chapter with no verses. start_ and end_ start at 0, so later addSection
     * calls count offsets from the start of the text.
     */
    public Scripture(String code, String book, int newChapter) {
        Utils.LOGD(TAG, "new scripture object : " + code + " " + book + " " + newChapter);
        data = new Bundle();
        setTranslation(code);
        setBook(book);
        setChapter(newChapter);

        start_ = 0;
        end_ = 0;

    }

    /**
     * For example ("NKJV", "John", 3) gives "NKJV - John - 3"; a null part is appended as "null".
     */
    public static String createStringKey(String translation, String book, Integer chapter) {
        return new StringBuilder().append(translation).append(" - ").append(book).append(" - ").append(chapter).toString();
    }

    public String createStringKey() {
        return createStringKey(translation, book, chapter);
    }

    /**
     * The book id and chapter are added arithmetically, not concatenated, and the translation's
     * order is then put in front as digits. With order 3, book id 40000 and chapter 5 this gives
     * "3" + "40005" = 340005. Integer.parseInt throws NumberFormatException if the joined digits
     * exceed the int range.
     */
    public static int createIntegerKey(String scripture, String book, Integer chapter) {
        String type = CustomApplication.getBible().getBibleType(scripture);
        Book toCheck = new Book(type, book);

        com.welberia.ebible.Translation download = CustomApplication.getBible().getTranslationByCode(scripture);

        type = new StringBuilder().append(toCheck.getBookId() + chapter).toString();
        return Integer.parseInt(new StringBuilder().append(download.order).append(type).toString());
    }

    public int createIntegerKey() {
        return createIntegerKey(translation, book, chapter);
    }

    public String getTranslation() {
        if (translation == null) {
            translation = data.getString("translation");
        }
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
        data.putString("translation", translation);
    }

    public String getBook() {
        if (book == null) {
            book = data.getString("book");
        }
        return book;
    }

    public void setBook(String book) {
        this.book = book;
        data.putString("book", book);
    }

    /**
     * A missing "chapter" key yields 0, which is then cached; only setChapter replaces it
     * afterwards.
     */
    public Integer getChapter() {
        if (chapter == null) {
            chapter = data.getInt("chapter");
        }
        return chapter;
    }

    public void setChapter(Integer chapter) {
        this.chapter = chapter;
        data.putInt("chapter", chapter);
    }

    /**
     * Parses the stored JSON string once and caches it. Returns null when the bundle has no
     * "verses" key or when parsing fails.
     */
    public JSONArray getVerses() {
        if (verses == null) {
            try {
                String json = data.getString("verses");
                if (json != null) {
                    verses = new JSONArray(json);
                }
            } catch (JSONException e) {
                App.logError(TAG, "failed to convert returning JSON result for verses", e);
                return null;
            }
        }
        return verses;
    }

    /**
     * Count of verse objects in the array, or 0 when there are none or the JSON cannot be parsed.
     */
    public int getVerseNumber() {
        if (verses == null) {
            try {
                String json = data.getString("verses");
                if (json != null) {
                    verses = new JSONArray(json);
                }
            } catch (JSONException e) {
                App.logError(TAG, "failed to convert returning JSON result for verses", e);
                return 0;
            }
        }

        return verses == null ? 0 : verses.length();
    }

    /**
     * Unlike getVerses, this re-parses the bundle on every call. It returns the "verse_id" of the
     * first element, or 0 when the array is empty, since org.json's get throws JSONException for
     * an index out of range.
     */
    public int getStartVerseId() {
        int id = 0;
        try {
            String json = data.getString("verses");
            if (json != null) {
                verses = new JSONArray(json);
            }
            JSONObject object = (JSONObject) verses.get(0);
            id = object.getInt("verse_id");
        } catch (JSONException e) {
            App.logError(TAG, "failed to convert returning JSON result for verses", e);
        }

        return id;
    }

    /**
     * Same as getStartVerseId but reads the last element; an empty array asks for index -1, which
     * throws and yields 0.
     */
    public int getEndVerseId() {
        int id = 0;
        try {
            String json = data.getString("verses");
            if (json != null) {
                verses = new JSONArray(json);
            }
            JSONObject object = (JSONObject) verses.get(verses.length() - 1);
            id = object.getInt("verse_id");
        } catch (JSONException e) {
            App.logError(TAG, "failed to convert returning JSON result for verses", e);
        }

        return id;
    }

    /**
     * verseNumber is 1-based. A number above the count returns null. A number of 0 or less gives a
     * negative index, which throws JSONException and also returns null.
     */
    public String getVerseContentString(int verseNumber) {
        if (verses == null) {
            try {
                String json = data.getString("verses");
                if (json != null) {
                    verses = new JSONArray(json);
                }
            } catch (JSONException e) {
                App.logError(TAG, "failed to convert returning JSON result for verses", e);
                return null;
            }
        }
        String result = null;
        if (verseNumber <= verses.length()) {
            try {
                result = verses.getJSONObject(verseNumber - 1).getString("content");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // don't display any styled text, like <em>your heart</em> (used
        // for translation insertions)
        if (result != null) {
            // The lazy groups keep only the text between an opening and a closing tag: "<em>your
            // heart</em>" becomes "your heart".
            result = result.replaceAll("<(.*?)>(.*?)<(.*?)>", "$2");
        }
        return result;
    }

    /**
     * The bundle holds the string form, so a Scripture rebuilt from the bundle can parse the
     * verses again.
     */
    public void setVerses(JSONArray verses) {
        this.verses = verses;
        data.putString("verses", verses.toString());
    }

    public JSONObject getXRefs() {
        if (xRefs == null) {
            try {
                String json = data.getString("x_refs");
                if (json != null) {
                    xRefs = new JSONObject(json);
                }
            } catch (JSONException e) {
                App.logError(TAG, "failed to convert returning JSON result for xrefs", e);
                return null;
            }
        }
        return xRefs;
    }

    public void setXRefs(JSONObject xRefs) {
        this.xRefs = xRefs;
        data.putString("x_refs", xRefs.toString());
    }

    /**
     * Sum over all sections; sections must already be built by parse().
     */
    public int getCrossRefsCount() {
        int result = 0;
        for (Section s : sections) {
            result += s.getCrossRefsCount();
        }
        return result;
    }

    public ArrayList<CrossRef> getAllCrossRefs() {
        ArrayList<CrossRef> crossrefs_ = new ArrayList<CrossRef>();
        for (Section s : sections) {
            crossrefs_.addAll(s.getCrossRefs());
        }
        return crossrefs_;
    }

    public JSONObject getFootNotes() {
        if (footNotes == null) {
            try {
                String json = data.getString("foot_notes");
                if (json != null) {
                    footNotes = new JSONObject(json);
                }
            } catch (JSONException e) {
                App.logError(TAG, "failed to convert returning JSON result for footnotes", e);
                return null;
            }
        }
        return footNotes;
    }

    public void setFootNotes(JSONObject footNotes) {
        this.footNotes = footNotes;
        data.putString("foot_notes", footNotes.toString());
    }

    public Long getCacheId() {
        if (cacheId == null) {
            cacheId = data.getLong("cacheId");
        }
        return cacheId;
    }

    public void setCacheId(Long cacheId) {
        this.cacheId = cacheId;
        data.putLong("cacheId", cacheId);
    }

    public Long getAccessDate() {
        if (accessDate == null) {
            accessDate = data.getLong("accessDate");
        }
        return accessDate;
    }

    public void setAccessDate(Long accessDate) {
        this.accessDate = accessDate;
        data.putLong("accessDate", accessDate);
    }

    /**
     * Find a Verse by character position.
     * 
     * @param position
     *            to find place
     * @return the Verse or null if no Verse is found.
     */
    public Verse findVerseByOffset(int position) {

        // The first section whose own search finds the offset wins, so sections are searched in
        // text order.
        for (Section s : sections) {
            Verse v = s.findVerseByOffset(position);

            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Find a Verse by its number.
     * 
     * @param number
     *            the verse number
     * @return the Verse, or the first verse if none matches.
     */
    public Verse findVerseByNumber(int number) {
        // When no section holds the number, this returns the first verse of the first paragraph of
        // the first section instead of null.
        Verse target = null;
        for (Section s : sections) {
            target = s.findVerseByNumber(number);

            if (target != null) {
                return target;
            }
        }
        // Reached only when every section search failed, because the loop returns as soon as one
        // succeeds.
        if (target == null) {
            target = sections.get(0).paragraphs_.get(0).verses_.get(0);
        }
        return target;
    }

    public Verse findVerseByID(int verse_id) {
        for (Section s : sections) {
            Verse v = s.findVerseById(verse_id);

            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Fills relocate starting at index: slot index gets the section id, and
     * Section.findWordLocationLeft fills the following slots. addHighlight reads them as section,
     * paragraph id, verse id, verse number and word location. The first section whose end_ - 1 is
     * past the offset is chosen.
     */
    public void findWordLocationLeft(int offset, int[] relocate, int index) {
        for (Section s : sections) {
            if (offset < s.end_ - 1) {
                relocate[index] = s.getSectionId();
                index++;
                s.findWordLocationLeft(offset, relocate, index);
                break;
            }
        }
    }

    /**
     * Picks the last section whose body starts before offset, since the loop keeps overwriting
     * s_index. The body start is the title end + 2 plus the first verse number's length + 1. With
     * title end 10 and verse number "1", offset must be above 12 + 2 = 14. When no section
     * qualifies, relocate is left untouched.
     */
    public void findWordLocationRight(int offset, int[] relocate, int index) {
        Section s_index = null;
        for (Section s : sections) {

            int headerlength = s.getTitleEnd() + 2;

            int vNumberLength = s.paragraphs_.get(0).verses_.get(0).getNumberString().length() + 1;
            if (offset > headerlength + vNumberLength) {

                s_index = s;

            }

        }
        if (s_index != null) {
            relocate[index] = s_index.getSectionId();
            index++;
            s_index.findWordLocationRight(offset, relocate, index);
        }

    }

    /**
     * Writes the verse's character start and end into limits[0] and limits[1]. Because
     * findVerseByNumber falls back to the first verse, a non-null verse is found whenever that
     * first verse exists.
     */
    public boolean getVerselimits(int verseNumber, int[] limits) {
        boolean result = false;
        Verse v = findVerseByNumber(verseNumber);
        if (v != null) {
            limits[0] = v.start_;
            limits[1] = v.end_;
            result = true;
        }
        return result;
    }

    /**
     * Takes the start offset from the section matching the item's start section id and the end
     * offset from the section matching its end section id. A value of -1 means the text start or
     * the text end. If no section matches, both stay 0 and the result is empty.
     */
    public String getHighlightedPhrase(JournalItem s) {
        int startOffset = 0;
        int endOffset = 0;
        if (sections != null) {
            for (Section v : sections) {
                if (v.getSectionId() == s.getStartSectionId()) {
                    startOffset = v.getHighlightStartOffset(s);
                }
                if (v.getSectionId() == s.getEndSectionId()) {
                    endOffset = v.getHighlightEndOffset(s);
                }
            }
        }
        // getText reapplies every selection before building the text, so this call changes
        // selection state as well as reading it.
        String str = getText().toString();
        if (endOffset == -1) {
            endOffset = str.length();
        }
        if (startOffset == -1) {
            startOffset = 0;
        }
        return str.substring(startOffset, endOffset);
    }

    /**
     * Clears the current selections so the next getText draws only the items in the new list.
     */
    public void setHighlightList(ArrayList<JournalItem> highlights) {
        mHighlights = highlights;
        removeAllSelections();

    }

    /**
     * The old list object is emptied before it is replaced, so it is also empty for any other
     * holder of that list.
     */
    public void setShadowHighlightList(ArrayList<JournalItem> highlights) {
        if (mShadowHighlights != null) {
            mShadowHighlights.clear();
        }
        mShadowHighlights = highlights;
    }

    public ArrayList<JournalItem> getHighlights() {
        return mHighlights;
    }

    /**
     * Needs mHighlights to exist already, from setHighlightList or the offset-based addHighlight.
     */
    public void addHighlight(JournalItem h) {
        mHighlights.add(h);
    }

    /**
     * Builds a new JournalItem for the text between two view offsets and adds it to mHighlights,
     * creating the list if needed. Returns null when the start location lies after the end
     * location.
     */
    public JournalItem addHighlight(int offSetStart, int offSetEnd, String category, String option) {

        if (mHighlights == null) {
            mHighlights = new ArrayList<JournalItem>();
        }
        int[] startLocation = new int[5];
        int[] endLocation = new int[5];

        findWordLocationLeft(offSetStart, startLocation, 0);

        findWordLocationRight(offSetEnd, endLocation, 0);

        // Compares the two five-slot locations in order, from section down to word. For start
        // {2,...} and end {1,...} the first slot rejects the range. Equal slots move on to the
        // next slot, and fully equal locations are accepted as a single-word range.
        for (int i = 0; i < 5; i++) {
            if ((startLocation[i] > endLocation[i])) {
                return null;
            } else if (startLocation[i] < endLocation[i]) {
                break;
            }
        }
        // Start and end use this object's book and chapter, so a highlight made here never spans
        // chapters.
        JournalItem h = new JournalItem(category, book, chapter, startLocation[0], book, chapter,
                endLocation[0], translation);
        h.setEndParagraphId(endLocation[1]);
        h.setEndVerseId(endLocation[2]);
        h.setEndVerse(endLocation[3]);
        h.setEndLocation(endLocation[4]);

        h.setStartParagraphId(startLocation[1]);
        h.setStartVerseId(startLocation[2]);
        h.setStartVerse(startLocation[3]);
        h.setStartLocation(startLocation[4]);

        // Only "highlight" stores the colour option and only "note" gets a title (its verse
        // location string); other categories get neither.
        if (category.equals("highlight")) {
            h.setOption(option);
        } else if (category.equals("note")) {
            h.setTitle(h.getVerseLocationString());
        }

        // The random default id is the key used by removeHighlightById and passed as the selection
        // title in getText.
        String idString = UUID.randomUUID().toString();
        h.setDefaultId(idString);
        // Created and updated dates are set only when App.applicationMode is 1.
        if (App.applicationMode == 1) {
            Date date = Utils.getCurrentLastDate();
            h.setCreatedAt(date);
            h.setUpdatedAt(date);
        }

        h.setId(Calendar.getInstance().getTimeInMillis());

        mHighlights.add(h);

        return h;
    }

    /**
     * True when the item starts or ends in this book and chapter in the same translation
     * (case-insensitive), or when its category int is 2 and it ends here, in any translation.
     */
    public boolean contains(JournalItem h) {
        if ((h.translation_.equalsIgnoreCase(translation) && h.start_book_.equalsIgnoreCase(book) && h.start_chapter_ == chapter)
                || (h.translation_.equalsIgnoreCase(translation) && h.end_book_.equalsIgnoreCase(book) && h.end_chapter_ == chapter)
                || (h.getCategoryInt() == 2 && h.end_book_.equalsIgnoreCase(book) && h.end_chapter_ == chapter)
                ) {
            return true;
        }
        return false;
    }

    /**
     * True for items from another translation, with a category int other than 2, that start or end
     * in this book and chapter.
     */
    public boolean isShadowHighlight(JournalItem h) {
        if ((h.translation_.equalsIgnoreCase(translation) == false && h.getCategoryInt() != 2
                && h.start_book_.equalsIgnoreCase(book) && h.start_chapter_ == chapter)
                || (h.translation_.equalsIgnoreCase(translation) == false && h.getCategoryInt() != 2
                && h.end_book_.equalsIgnoreCase(book) && h.end_chapter_ == chapter)) {
            return true;
        }
        return false;
    }

    public void removeAllSelections() {
        if (sections != null) {
            for (Section s : sections) {
                s.removeAllSelections();
            }
        }
    }

    /**
     * ArrayList.remove compares with equals against a JournalItem built from the id. Section spans
     * are cleared only when an element was actually removed.
     */
    public void removeHighlightById(String id) {
        if (mHighlights != null && mHighlights.remove(new JournalItem(id))) {
            if (sections != null) {
                for (Section s : sections) {
                    s.removePhraseSelection(id);
                }
            }

        }
    }

    /**
     * Reads from the database rather than from the in-memory highlight list.
     */
    public JournalItem getHighlightByDefaultId(String id) {
        return HighlightDataBase.getInstance().getHighlightByID(null, id);
    }

    @Override
    public void phraseLimitsChanged() {
    }

    /**
     * Returns -1 when the range ends at or before this text starts, and 1 when it starts at or
     * after this text ends; otherwise it returns 0 after passing the range to each section. For
     * example, with start_ 0 and end_ 500, the range 600-650 returns 1. Sections are in order, so
     * the first section returning -1 ends the loop.
     */
    public int selectPhrase(int memo, String title, int sOffset, int eOffset, String colorName) {

        if (eOffset <= start_) {
            return -1;
        }
        if (end_ <= sOffset) {
            return 1;
        }

        // something to do, our stuff highlighted and we overlap...

        // just brute force it

        for (Section s : sections) {
            int result = s.selectPhrase(memo, title, sOffset, eOffset, colorName);
            if (result == -1) {
                break;
            }
        }

        return 0;
    }

    public void clearSections() {
        if (sections != null) {
            sections.clear();
        }
    }

    /**
     * Each section adds 2 separator characters plus its length to end_. Starting from 0, sections
     * of length 100 and 50 give end_ 102 and then 154, with section starts 0 and 102.
     */
    public void addSection(Section s) {
        if (sections == null) {
            sections = new ArrayList<Section>();
        }

        end_ += 2;
        sections.add(s);
        end_ = end_ + s.length();

        updateSectionPositions();
    }

    /**
     * Returns null when no section has the id, or the first match.
     */
    public Section findSectionById(int id) {
        Section target = null;
        for (Section s : sections) {
            if (s.getSectionId() == id) {
                target = s;
                break;
            }
        }

        return target;
    }

    /**
     * For an item spanning chapters, when this is its start chapter, the end is the end of the
     * last verse; the verse count is used as the last verse number. Otherwise the end is the word
     * offset inside the end verse, and that lookup falls back to the first verse if the end verse
     * is not here.
     */
    public int getJournalItemEndOffset(JournalItem h) {
        Verse end = findVerseByNumber(h.getEndVerse());

        int endOffSet = 0;
        if (h.getStartChapter() != h.getEndChapter()) {
            if (getChapter() == h.getStartChapter()) {
                endOffSet = findVerseByNumber(getVerseNumber()).getEndOffset();
            } else {
                endOffSet = end.getWordOffset(h.getEndLocation(), true);
            }
        } else {
            endOffSet = end.getWordOffset(h.getEndLocation(), true);
        }
        return endOffSet;
    }

    /**
     * For an item spanning chapters, when this is not its start chapter, the start is verse 1;
     * otherwise it is the word offset inside the start verse.
     */
    public int getJournalItemStartOffset(JournalItem h) {
        Verse start = findVerseByNumber(h.getStartVerse());

        int startOffSet = 0;

        if (h.getStartChapter() != h.getEndChapter()) {
            if (getChapter() == h.getStartChapter()) {
                startOffSet = start.getWordOffset(h.getStartLocation(), false);
            } else {
                startOffSet = findVerseByNumber(1).getStartOffset();
            }
        } else {
            startOffSet = start.getWordOffset(h.getStartLocation(), false);
        }

        return startOffSet;
    }



    /**
     * Same rule as the JournalItem overload, taking the raw values instead.
     */
    public int getJournalItemStartOffset(int startVerse, int startLocation, int startChapter, int endChapter) {
        Verse start = findVerseByNumber(startVerse);


        int offset = 0;

        if (startChapter != endChapter) {
            if (getChapter() == startChapter) {
                offset = start.getWordOffset(startLocation, false);
            } else {
                offset = findVerseByNumber(1).getStartOffset();
            }
        } else {
            offset = start.getWordOffset(startLocation, false);
        }

        return offset;
    }

    /**
     * Draws in this order: shadow-list items, then main-list items. Items flagged as shadow are
     * drawn with "shadow", underlines with memo 4 and no colour, and highlights with memo 1 and
     * their option colour. Any other category, such as notes, gets no selection.
     */
    public CharSequence getText() {
        removeAllSelections();
        if (mShadowHighlights != null) {
            for (JournalItem h : mShadowHighlights) {

                int startOffSet = this.getJournalItemStartOffset(h);
                int endOffSet = this.getJournalItemEndOffset(h);
                selectPhrase(8, h.getDefaultId(), startOffSet, endOffSet, "shadow");
            }
        }

        if (mHighlights != null) {
            for (JournalItem h : mHighlights) {
                if (h.isShadowHighlight()) {
                    int startOffSet = this.getJournalItemStartOffset(h);
                    int endOffSet = this.getJournalItemEndOffset(h);
                    selectPhrase(8, h.getDefaultId(), startOffSet, endOffSet, "shadow");
                } else {
                    if (h.getCategory().compareTo("underline") == 0) {
                        int startOffSet = this.getJournalItemStartOffset(h);
                        int endOffSet = this.getJournalItemEndOffset(h);
                        selectPhrase(4, h.getDefaultId(), startOffSet, endOffSet, null);
                    } else if (h.getCategory().compareTo("highlight") == 0) {
                        int startOffSet = this.getJournalItemStartOffset(h);
                        int endOffSet = this.getJournalItemEndOffset(h);
                        selectPhrase(1, h.getDefaultId(), startOffSet, endOffSet, h.getOption());
                    }
                }
            }
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Needs sections to be built; the "\n\n" between sections matches the 2 characters per
        // section counted by addSection.
        int count = sections.size();
        for (int i = 0; i < count; i++) {
            Section s = sections.get(i);
            s.appendSection(ssb);
            if (i != count - 1) ssb.append("\n\n");
        }
        // The extra trailing newline for a reading plan comes after every section, so no section
        // offset changes.
        if (CustomApplication.isUserReaginPlan()) {
            ssb.append("\n\n\n");
        } else {
            ssb.append("\n\n");
        }
        return ssb;
    }

    /**
     * Groups consecutive verses: a change of section id closes the current section, and a change
     * of paragraph id, or no open paragraph, starts a new paragraph. Cross-references come from
     * the xRefs field, so they must be loaded before this runs.
     */
    public void parse() {

        int currentParagraphId = 0;
        int currentSectionId = 0;

        Section section = null;
        Paragraph paragraph = null;

        JSONArray verseArray = getVerses();

        // Footnote numbers run through the whole chapter: if the first verse has 2 footnotes, the
        // next verse starts numbering at 3.
        int footNoteNumber = 1;

        if (verseArray != null) {
            // clear any existing stuff...
            clearSections();

            int index = 0;

            try {
                while (index < verseArray.length()) {
                    Verse v = new Verse(verseArray.getJSONObject(index), footNoteNumber, xRefs, translation);

                    // need to accommodate changes in footnotes on verse...
                    footNoteNumber += v.getFootNoteCount();

                    int sectionId = v.getSectionId();
                    String sectionTitle = v.getSectionTitle();
                    int paragraphId = v.getParagraphId();

                    if (sectionId != currentSectionId) {
                        // housekeeping
                        if (section != null) {
                            // The pending paragraph is added before addSection, because addSection
                            // measures the section's length when it is added.
                            section.addParagraph(paragraph);
                            // With paragraph reset to null, a new paragraph is created for the
                            // next verse before addVerse.
                            paragraph = null;
                            addSection(section);
                        }
                        // start of something new
                        section = new Section(sectionId);
                        section.setTitle(sectionTitle);

                        currentSectionId = sectionId;
                    }

                    if (paragraphId != currentParagraphId || paragraph == null) {
                        currentParagraphId = paragraphId;

                        // close the pending paragraph before starting a new one
                        if (paragraph != null) {
                            section.addParagraph(paragraph);
                        }
                        paragraph = new Paragraph(paragraphId);
                    }

                    paragraph.addVerse(v);

                    index++;
                }

            } catch (JSONException e) {
                // whoops...
                App.logError(TAG, "unable to render scripture results", e);
            }

            // Also runs after a JSONException, so the verses read before the failure are still
            // placed in a section.
            if (section != null) {
                section.addParagraph(paragraph);
                addSection(section);
            }
        }
    }

    /**
     * Recomputes every section's start from start_, stepping by 2 separator characters plus the
     * section length, in list order.
     */
    private void updateSectionPositions() {
        if (sections != null) {
            int start = start_;
            for (Section s : sections) {
                s.setStartOffset(start);

                // add 2 for the section text characters
                start += 2;

                int size = s.length();

                // adjust our overall end position
                start += size;
            }
        }

    }

    public ArrayList<Section> getSections() {
        return sections;
    }

    public Book getScriptureBook() {
        String type = CustomApplication.getBible().getBibleType(translation);
        Book toCheck = new Book(type, book);
        return toCheck;
    }

    /**
     * Returns false only for the "protestant_apocryphal" type with a book id from 67000000 to
     * 84000000 inclusive. For example, id 70000000 there gives false, and every other type gives
     * true.
     */
    public boolean hasAudio(){
        String type = CustomApplication.getBible().getBibleType(translation);
        Book toCheck = new Book(type, book);
        if (type.equalsIgnoreCase("protestant_apocryphal")){
            if (toCheck.getBookId() < 67000000 || toCheck.getBookId()>84000000) {
                return true;
            }else
                return false;
        }else
            return true;
    }
}
