/*
 * Creates and versions the app's SQLite database, named ebible, through SQLiteOpenHelper. On first
 * open, onCreate builds five tables for scripture, highlights, purchases, bookmarks and questions.
 * When the stored version is lower than DATABASE_VERSION, onUpgrade drops and rebuilds the same
 * five tables with the same definitions. Every stored row is therefore lost, whichever version the
 * data came from. The inline table definitions appear in both methods and have to be kept matching
 * by hand.
 */
package com.welberia.ebible.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welberia.ebible.utils.Utils;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final String TAG = this.getClass().getSimpleName();

    private static final String DATABASE_NAME = "ebible";

    // Changing the version makes the system call onUpgrade.
    private static final int DATABASE_VERSION = 18;

    public DatabaseHelper(Context context) {
        // Passing null as the factory gives plain SQLiteCursor results unless a caller, such as
        // BookmarksDatabase, supplies its own factory per query.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Utils.LOGD(TAG, "create new db " + DATABASE_NAME);

        Utils.LOGD(TAG, "creating table scripture");
        // Only scripture has an autoincrement primary key. highlight, purchases and questions
        // declare none, so they accept duplicate rows.
        db.execSQL("CREATE TABLE scripture ( id INTEGER PRIMARY KEY AUTOINCREMENT, translation TEXT, book TEXT, chapter INTEGER, verses TEXT, x_refs TEXT, foot_notes TEXT, access_date INTEGER  )");

        db.execSQL("CREATE TABLE highlight ( _id INTEGER, default_id TEXT, item_status INTEGER, category INTEGER, translation TEXT, start_book TEXT, start_chapter INTEGER, end_book TEXT, end_chapter INTEGER, highlight TEXT, highlighted_phrase TEXT  )");

        db.execSQL("CREATE TABLE purchases ( product_cat TEXT, product_name TEXT, product_id INTEGER, play_store_id TEXT, product_basic_price INTEGER, product_pro_price INTEGER, product_description TEXT, photo_file_name TEXT, product_purchase_state INTEGER, product_offline_state INTEGER  )");

        // The bookmarks schema comes from BookmarkCursor, so the table and the cursor's column
        // getters are defined in one place.
        db.execSQL(BookmarkCursor.CREATE_SQL);

        db.execSQL("CREATE TABLE questions ( last_updated_date TEXT, anonymous INTEGER, approved INTEGER, book TEXT, category TEXT, content TEXT, created_at TEXT, end_verse_id INTEGER, featured TEXT, featured_email_sent TEXT, featured_emailed TEXT, featured_updated_at TEXT, flag INTEGER, flag_time TEXT, gq_article_id INTEGER, id INTEGER, parent_id INTEGER, rating INTEGER, chapter INTEGER, rating_history TEXT, section_id INTEGER, spam_count INTEGER, spam_history TEXT, start_verse_id INTEGER, title TEXT, translation TEXT, updated_at TEXT, user_id INTEGER  )");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The version numbers are only logged and do not change what runs. An upgrade from any
        // older version, for example 17 to 18, performs the same full rebuild.
        Utils.LOGD(TAG, "upgrading db from version " + oldVersion + " to "
                + newVersion);

        // delete and recreate tables
        Utils.LOGD(TAG, "rebuilding highlight");
        // Each table is dropped before it is recreated. IF EXISTS lets the drop succeed even when
        // the older database never had that table.
        db.execSQL("DROP TABLE IF EXISTS highlight;");
        db.execSQL("CREATE TABLE highlight ( _id INTEGER, default_id TEXT, item_status INTEGER, category INTEGER, translation TEXT, start_book TEXT, start_chapter INTEGER, end_book TEXT, end_chapter INTEGER, highlight TEXT, highlighted_phrase TEXT  )");


        Utils.LOGD(TAG, "rebuilding scripture");
        db.execSQL("DROP TABLE IF EXISTS scripture;");
        db.execSQL("CREATE TABLE scripture ( id INTEGER PRIMARY KEY AUTOINCREMENT, translation TEXT, book TEXT, chapter INTEGER, verses TEXT, x_refs TEXT, foot_notes TEXT, access_date INTEGER  )");

        Utils.LOGD(TAG, "rebuilding " + BookmarkCursor.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + BookmarkCursor.TABLE_NAME + ";");
        db.execSQL(BookmarkCursor.CREATE_SQL);


        Utils.LOGD(TAG, "rebuilding purchases");
        // Dropping purchases discards the stored purchase and offline states along with the other
        // product columns.
        db.execSQL("DROP TABLE IF EXISTS purchases;");
        db.execSQL("CREATE TABLE purchases ( product_cat TEXT, product_name TEXT, product_id INTEGER, play_store_id TEXT, product_basic_price INTEGER, product_pro_price INTEGER, product_description TEXT, photo_file_name TEXT, product_purchase_state INTEGER, product_offline_state INTEGER  )");


        Utils.LOGD(TAG, "rebuilding questions");
        db.execSQL("DROP TABLE IF EXISTS questions;");
        db.execSQL("CREATE TABLE questions ( last_updated_date TEXT, anonymous INTEGER, approved INTEGER, book TEXT, category TEXT, content TEXT, created_at TEXT, end_verse_id INTEGER, featured TEXT, featured_email_sent TEXT, featured_emailed TEXT, featured_updated_at TEXT, flag INTEGER, flag_time TEXT, gq_article_id INTEGER, id INTEGER, parent_id INTEGER, rating INTEGER, chapter INTEGER, rating_history TEXT, section_id INTEGER, spam_count INTEGER, spam_history TEXT, start_verse_id INTEGER, title TEXT, translation TEXT, updated_at TEXT, user_id INTEGER  )");


    }
}
