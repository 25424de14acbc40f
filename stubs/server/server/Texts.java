/*
 * Part of the stand-in for the app's server (see StubServer): the Bible texts it serves, read from
 * stubs/server/data/bible/<code>/<book>/<chapter>.json (the chapter JSON of the app's assets, public
 * domain texts), and what it computes from them and from data/explain.json: chapters, search,
 * compare columns, the translation zips, the study database explain.zip and the chapter audio.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Texts {
    static final int SEARCH_PAGE = 20;

    /** The study tables of the app's explain database, with their FTS3 columns. */
    private static final Map<String, String> EXPLAIN_TABLES = new LinkedHashMap<>();
    static {
        String commentary = "book TEXT, chapter INTEGER, title TEXT, start_verse INTEGER, end_verse INTEGER, commentary TEXT";
        EXPLAIN_TABLES.put("matthew_henry_commentaries", commentary);
        EXPLAIN_TABLES.put("critical_commentaries", commentary);
        for (String d : new String[] { "eastons", "naves", "smiths", "torrey" })
            EXPLAIN_TABLES.put(d + "_bible_dictionary", "word, meaning, meaning_short");
        EXPLAIN_TABLES.put("strongs", "verse_id INTEGER, strong TEXT");
        EXPLAIN_TABLES.put("strongs_meanings", "code TEXT, language TEXT, word TEXT, pronunciation TEXT, meaning TEXT");
        EXPLAIN_TABLES.put("strong_pairs", "word TEXT, code TEXT");
    }

    /** One chapter file of one translation. */
    static final class Chapter {
        final String book;
        final int bookNumber, chapter;
        final Path file;
        final Map<String, Object> scriptures;
        final List<Map<String, Object>> verses;

        @SuppressWarnings("unchecked")
        Chapter(Path file) throws IOException {
            this.file = file;
            Map<String, Object> json = Json.object(Files.readString(file));
            book = (String) json.get("book");
            chapter = ((Number) json.get("chapter")).intValue();
            scriptures = (Map<String, Object>) json.get("scriptures");
            verses = (List<Map<String, Object>>) scriptures.get("scriptures");
            bookNumber = verseId(verses.get(0)) / 1000000;
        }
    }

    private final Path data;
    /** Translation code (upper case) to its chapters in canonical order. */
    private final Map<String, List<Chapter>> bibles = new TreeMap<>();
    private final Map<Integer, String> bookNames = new HashMap<>();
    private final Map<String, byte[]> zips = new HashMap<>();
    private byte[] explainZip;

    Texts(Path data) throws IOException {
        this.data = data;
        try (Stream<Path> codes = Files.list(data.resolve("bible"))) {
            for (Path dir : codes.filter(Files::isDirectory).collect(Collectors.toList())) {
                List<Chapter> chapters = new ArrayList<>();
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path f : files.filter(p -> p.toString().endsWith(".json")).collect(Collectors.toList()))
                        chapters.add(new Chapter(f));
                }
                chapters.sort(Comparator.comparingInt((Chapter c) -> c.bookNumber).thenComparingInt(c -> c.chapter));
                chapters.forEach(c -> bookNames.put(c.bookNumber, c.book));
                bibles.put(dir.getFileName().toString().toUpperCase(Locale.ROOT), chapters);
            }
        }
    }

    static int verseId(Map<String, Object> verse) {
        return ((Number) verse.get("verse_id")).intValue();
    }

    List<String> translations() {
        return new ArrayList<>(bibles.keySet());
    }

    boolean has(String code) {
        return code != null && bibles.containsKey(code.toUpperCase(Locale.ROOT));
    }

    private List<Chapter> bible(String code) {
        return code == null ? List.of() : bibles.getOrDefault(code.toUpperCase(Locale.ROOT), List.of());
    }

    /** The canonical book name for a book number, if any served chapter is of that book. */
    String bookName(int number) {
        return bookNames.get(number);
    }

    /** Lower case letters and digits only, so that "1 John", "1john" and "1-john" meet. */
    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** The chapter of a book (by its URL segment or name), echoing the requested code. */
    Map<String, Object> chapter(String code, String bookUrl, int chapter) {
        for (Chapter c : bible(code)) {
            if (c.chapter == chapter && key(c.book).equals(key(bookUrl)))
                return Json.obj("translation", code, "book", c.book, "chapter", c.chapter, "scriptures", c.scriptures);
        }
        return null;
    }

    /** The number of verses of a chapter in any served translation, or 0. */
    int verseCount(int bookNumber, int chapter) {
        for (List<Chapter> b : bibles.values())
            for (Chapter c : b)
                if (c.bookNumber == bookNumber && c.chapter == chapter)
                    return c.verses.size();
        return 0;
    }

    /** A verse's text without its markup, footnotes and headings. */
    static String plain(String content) {
        return content.replaceAll("<footnote[^>]*>.*?</footnote>", "")
                .replaceAll("<(sub)?heading[^>]*>.*?</(sub)?heading>", "")
                .replaceAll("<span class=\"divine-name\">(.*?)</span>", "\u0000$1\u0000")
                .replaceAll("<[^>]*>", "").replace("#woc#", "\"")
                .replaceAll("\u0000Lord\u0000", "LORD").replaceAll("\u0000God\u0000", "GOD").replace("\u0000", "")
                .trim();
    }

    private Map<String, Object> verseItem(String code, Chapter c, Map<String, Object> v) {
        Map<String, Object> item = Json.obj("book", c.book, "chapter", c.chapter, "verse", v.get("verse"),
                "verse_id", v.get("verse_id"), "translation", code, "content", plain((String) v.get("content")));
        item.put("scripture", new LinkedHashMap<>(item));
        return item;
    }

    /** Verses holding every word of the query (as a word or the start of one), a page from start. */
    Map<String, Object> search(String code, String query, int start) {
        List<String> words = new ArrayList<>();
        for (String w : query.toLowerCase(Locale.ROOT).split("[+\\s]+"))
            if (!w.isEmpty())
                words.add(w);
        List<Object> hits = new ArrayList<>();
        int total = 0;
        for (Chapter c : bible(code)) {
            for (Map<String, Object> v : c.verses) {
                String text = " " + plain((String) v.get("content")).toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}']+", " ");
                if (words.isEmpty() || !words.stream().allMatch(w -> text.contains(" " + w)))
                    continue;
                if (total >= start && hits.size() < SEARCH_PAGE)
                    hits.add(verseItem(code.toUpperCase(Locale.ROOT), c, v));
                total++;
            }
        }
        return Json.obj("keywords", hits, "total", total);
    }

    /** One compare column, the verses from a to b of a translation. */
    List<Object> compareColumn(String code, int a, int b) {
        List<Object> column = new ArrayList<>();
        for (Chapter c : bible(code))
            for (Map<String, Object> v : c.verses)
                if (verseId(v) >= a && verseId(v) <= b)
                    column.add(Json.obj("scripture", Json.obj("content", plain((String) v.get("content")) + " ",
                            "translation", code, "verse_id", v.get("verse_id"))));
        // A translation without text here still names its column.
        if (column.isEmpty())
            column.add(Json.obj("scripture", Json.obj("content", "", "translation", code)));
        return column;
    }

    /** The version file of a translation. */
    Map<String, Object> version(String code) throws IOException {
        Path f = data.resolve("bible").resolve(code.toLowerCase(Locale.ROOT)).resolve("version");
        return has(code) && Files.exists(f) ? Json.object(Files.readString(f)) : null;
    }

    /** <code>/<book>/<chapter>.json for every chapter, plus <code>/version. */
    synchronized byte[] zip(String code) throws IOException {
        if (!has(code))
            return null;
        String lower = code.toLowerCase(Locale.ROOT);
        if (!zips.containsKey(lower)) {
            Path dir = data.resolve("bible").resolve(lower);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> files = Files.walk(dir)) {
                for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    zip.putNextEntry(new ZipEntry(lower + "/" + dir.relativize(f).toString().replace('\\', '/')));
                    zip.write(Files.readAllBytes(f));
                    zip.closeEntry();
                }
            }
            zips.put(lower, out.toByteArray());
        }
        return zips.get(lower);
    }

    /** The study database (SQLite, FTS3 tables) from data/explain.json, zipped as one entry. */
    @SuppressWarnings("unchecked")
    synchronized byte[] explainZip() throws IOException, SQLException {
        if (explainZip != null)
            return explainZip;
        Map<String, Object> rows = Json.object(Files.readString(data.resolve("explain.json")));
        Path db = Files.createTempFile("explain", ".db");
        try {
            try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db)) {
                con.setAutoCommit(false);
                for (Map.Entry<String, String> t : EXPLAIN_TABLES.entrySet()) {
                    try (Statement st = con.createStatement()) {
                        st.execute("CREATE VIRTUAL TABLE " + t.getKey() + " USING fts3(" + t.getValue() + ")");
                    }
                    List<String> cols = new ArrayList<>();
                    for (String c : t.getValue().split(","))
                        cols.add(c.trim().split(" ")[0]);
                    String sql = "INSERT INTO " + t.getKey() + " (" + String.join(",", cols) + ") VALUES ("
                            + String.join(",", cols.stream().map(c -> "?").collect(Collectors.toList())) + ")";
                    try (PreparedStatement ins = con.prepareStatement(sql)) {
                        for (Object o : (List<Object>) rows.getOrDefault(t.getKey(), List.of())) {
                            Map<String, Object> row = (Map<String, Object>) o;
                            if (cols.contains("meaning_short") && !row.containsKey("meaning_short")) {
                                String text = plain((String) row.get("meaning"));
                                row.put("meaning_short", text.substring(0, Math.min(50, text.length())));
                            }
                            for (int k = 0; k < cols.size(); k++)
                                ins.setObject(k + 1, row.get(cols.get(k)));
                            ins.executeUpdate();
                        }
                    }
                }
                con.commit();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("explain"));
                zip.write(Files.readAllBytes(db));
                zip.closeEntry();
            }
            explainZip = out.toByteArray();
            return explainZip;
        } finally {
            Files.deleteIfExists(db);
        }
    }

    /**
     * Silent MPEG-1 Layer III audio (128 kbit/s, 44.1 kHz, mono), one second a verse of the
     * range, or null when no served text holds the range's first verse.
     */
    byte[] audio(int a, int b) {
        int verses = 0;
        for (Chapter c : bible("KJV"))
            for (Map<String, Object> v : c.verses)
                if (verseId(v) >= a && verseId(v) <= b)
                    verses++;
        if (verses == 0)
            return null;
        int frames = verses * 38, size = 417;
        byte[] mp3 = new byte[frames * size];
        for (int f = 0; f < frames; f++) {
            mp3[f * size] = (byte) 0xFF;
            mp3[f * size + 1] = (byte) 0xFB;
            mp3[f * size + 2] = (byte) 0x90;
            mp3[f * size + 3] = (byte) 0xC0;
        }
        return mp3;
    }

}
