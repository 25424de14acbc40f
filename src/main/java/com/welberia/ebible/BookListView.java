/*
 * A list of the books of the user's current Bible type, shown through a BookListAdapter, plus the
 * grids of chapter and verse numbers a reader picks from. initialize must run first, because it
 * sets bibleType, which refreshBookList and setFocusOnBook read. setFocusOnBook stores a new
 * book-only location in activity.bibleNavigation.navigationLocation. populateChapter and
 * populateVerse read that shared location to fill five-column tables. In each table the first cell
 * is a page icon and the later cells are numbers, all sending clicks to bookEventHandler. Clicking
 * the verse table's title swaps it back for a chapter table and clears the chapter and verse.
 */
package com.welberia.ebible;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListView extends ListView
{
	protected final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Tag values for createNavigationTable: 1 fills a chapter grid, 2 fills a verse grid, and any
	 * other value returns the inflated table with no rows added.
	 */
	public static final int BOOK_NO_VIEW = 0;
	public static final int BOOK_CHAPTER_VIEW = 1;
	public static final int BOOK_VERSE_VIEW = 2;
	
	private App activity;
	/**
	 * Public mode, written by setFocusOnBook and by the verse table's title click.
	 */
	public int displayMode;
	public BookEventHandler bookEventHandler;
	private String bibleType;
	
	/**
	 * The context must be an App, or the cast throws ClassCastException.
	 */
	public BookListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		activity = (App)context;
		bookEventHandler = new BookEventHandler(activity);
	}   
	
	public void initialize()
	{
		setDivider(null);
		
		User user = CustomApplication.getUser_2();
		// The type is derived from the user's translation, while refreshBookList later compares it
		// against user.bibleType directly.
		bibleType = CustomApplication.getBible().getBibleType(user.translation);
		
		String[] canonicalNameList = CustomApplication.getBible().getBooksCanonicalNameList(bibleType);
		BookListAdapter bookListAdapter = new BookListAdapter(activity, R.layout.book_item, canonicalNameList);
		this.setAdapter(bookListAdapter);
	}
	
	public void refreshBookList()
	{
		String currentBibleType = CustomApplication.getUser_2().bibleType;
		// The comparison ignores case, and the adapter's list is swapped only when the type
		// actually changed, so repeated calls with the same type do no work.
		if (!bibleType.equalsIgnoreCase(currentBibleType))
		{
			bibleType = currentBibleType;
			
			String[] canonicalNameList = CustomApplication.getBible().getBooksCanonicalNameList(bibleType);
			BookListAdapter adapter = (BookListAdapter) this.getAdapter();
			adapter.changeBookList(canonicalNameList);		
		}
		
		
	}
	
	public void setFocusOnBook(String bookName, int mode)
	{
		String[] canonicalNameList = CustomApplication.getBible().getBooksCanonicalNameList(this.bibleType);
	    // If no name matches, the location, displayMode and scroll position all stay as they were.
	    for (int i=0; i < canonicalNameList.length; i++)
	    {
	    	if (canonicalNameList[i].toString().equals(bookName))
	    	{
	    		ScriptureLocation location = new ScriptureLocation(activity.user.translation);
	    		location.setBook(bookName);
	    		activity.bibleNavigation.navigationLocation = location;
	    		displayMode = mode;
	    		// Scrolls so the chosen book's row sits at the top, using the index the new
	    		// location computes for the book.
	    		this.setSelectionFromTop(activity.bibleNavigation.navigationLocation.getBookIndex(), 0);
	    		
	    		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Closes any soft keyboard attached to the search box once a book is chosen.
				imm.hideSoftInputFromWindow(activity.searchBox.getWindowToken(), 0);
	    	}
	    }
	}
	
	public TableLayout createNavigationTable(int tag)
	{
		LayoutInflater inflater = (LayoutInflater) (activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));

		// Inflated without a parent; the caller adds it to a layout.
		TableLayout bookNavigationTable = (TableLayout) inflater.inflate(R.layout.book_navigation, null);

		if (tag == BookListView.BOOK_VERSE_VIEW){
			populateVerse(bookNavigationTable);
		}
		if (tag == BookListView.BOOK_CHAPTER_VIEW){
			populateChapter(bookNavigationTable);
		}
		return bookNavigationTable;
	}
	
	/**
	 * Takes the chapter count from the books JSON for the current type, and each chapter's label
	 * from the verses JSON of the focused book.
	 */
	public void populateChapter(TableLayout chapterTable) {
		chapterTable.setStretchAllColumns(true);
	
		try {
			int totalColumns = 5;
			User user = CustomApplication.getUser_2();
			String bibleType = CustomApplication.getBible().getBibleType(user.translation);
			
			JSONObject books = CustomApplication.getBible().getBooksJSONObject(bibleType);
			JSONObject book = books.getJSONObject(activity.bibleNavigation.navigationLocation.getBook());
			int totalChapters = book.getInt("chapters");
			
			Integer index = 0;
			// There is one cell per chapter plus the leading icon, rounded up to whole rows. For
			// example, 12 chapters give 13 cells: 13 / 5 = 2 with remainder 3, so 3 rows, and the
			// last row holds 3 cells.
			int totalRows = (totalChapters + 1) / totalColumns;
			int extraColumns = (totalChapters + 1) % totalColumns;
			if (extraColumns > 0)
				totalRows++;
			
			//Create chapter title
			TableRow rowTitle = new TableRow(activity);
			rowTitle.setBackgroundColor(Color.parseColor(activity.getString(R.color.gray_3)));
			TextView title = new TextView(activity);
			title.setText("CHAPTER");
			title.setTextSize(21);
			title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			TableRow.LayoutParams span = new TableRow.LayoutParams();
			span.span = totalColumns;
			rowTitle.addView(title, span);
			chapterTable.addView(rowTitle);
			
			//Create chapters
			JSONArray bookJson = CustomApplication.getBible().verses.getJSONArray(activity.bibleNavigation.navigationLocation.getBook());
			for(int i=0; i < totalRows; i++)
			{
				TableRow newRow = new TableRow(activity);
				for (int j=0; j < totalColumns; j++)
				{
					// index runs from 0 to totalChapters, so the trailing slots of the last row
					// are simply left empty.
					if (index <= totalChapters)
					{
						if (index == 0)
						{
                                    ImageView pageIcon = new ImageView(activity);
                                    int dimension = (int)(25f*activity.screenScale);
                                    TableRow.LayoutParams params = new TableRow.LayoutParams(dimension, dimension);
                                    params.gravity = Gravity.CENTER;
                                    pageIcon.setLayoutParams(params);
                                    pageIcon.setPadding(0,5,0,0);
                                    pageIcon.setImageResource(R.drawable.icon_page);
									pageIcon.setOnClickListener(bookEventHandler);
									pageIcon.setOnTouchListener(activity.touchListener);
									newRow.addView(pageIcon);
						}
						else
						{
							TextView cell = new TextView(activity);
							
							// Chapter i sits at array position i-1, since index 0 is the icon. The
							// label shown is the first key name of that chapter object, not the
							// loop index.
							JSONObject bookChapterJSON = (JSONObject)bookJson.get(index-1);
							JSONArray bookChapterArray = bookChapterJSON.names();
							cell.setText(bookChapterArray.getString(0));
							cell.setTextSize(21);
							cell.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
							cell.setGravity(Gravity.CENTER_HORIZONTAL);
							cell.setPadding(0,10,0,10);
							cell.setOnClickListener(bookEventHandler);
							cell.setOnTouchListener(activity.touchListener);
							cell.setTag(BookListView.BOOK_VERSE_VIEW);
							newRow.addView(cell);
						}
						index++;
					}
				}
				chapterTable.addView(newRow);
			}
		} catch (JSONException e) {
			App.logError(TAG, "Unable to get chapter data for book", e);
		}
		
	}

	public void populateVerse(TableLayout verseTable) {
		verseTable.setStretchAllColumns(true);
		try {
			int totalColumns = 5;
			JSONArray book = CustomApplication.getBible().verses.getJSONArray(activity.bibleNavigation.navigationLocation.getBook());
			// Stays -1 if no chapter object has the key. Then (-1 + 1) / 5 = 0 with remainder 0,
			// so no rows are built and only the two title rows appear. If several objects match,
			// the last one wins.
			int totalVerses = -1;
			String chapter = activity.bibleNavigation.navigationLocation.getChapter().toString();
			for(int i=0; i < book.length(); i++)
			{
				JSONObject obj = book.getJSONObject(i);
				if (obj.has(chapter)){
					totalVerses = obj.getInt(chapter);
				}
			}
			
			Integer index = 0;
			// For example, 23 verses give 24 cells: 24 / 5 = 4 with remainder 4, so 5 rows.
			int totalRows = (totalVerses + 1) / totalColumns;
			int extraColumns = (totalVerses + 1) % totalColumns;
			if (extraColumns > 0)
				totalRows++;
			
			//Chapter Title
			TableRow rowTitle = new TableRow(activity);
			rowTitle.setBackgroundColor(Color.parseColor(activity.getString(R.color.gray_3)));
			TextView title = new TextView(activity);
			title.setText("CHAPTER " + activity.bibleNavigation.navigationLocation.getChapter());
			title.setTextSize(21);
			title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setOnTouchListener(activity.touchListener);
			
			title.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Climbs three parents from the title to reach the layout holding this table.
					// This relies on the table being that layout's child at index 1, which is
					// removed and replaced.
					LinearLayout bookLayout = (LinearLayout)v.getParent().getParent().getParent();
					bookLayout.removeViewAt(1);
					
					//Reset navigationLocation
					activity.bibleNavigation.navigationLocation.setChapter(null);
					activity.bibleNavigation.navigationLocation.setVerse(null);
					
					TableLayout chapterTable = createNavigationTable(BOOK_CHAPTER_VIEW);
					bookLayout.addView(chapterTable);
					displayMode = BookListView.BOOK_CHAPTER_VIEW;
				}
			});
			
			TableRow.LayoutParams span = new TableRow.LayoutParams();
			span.span = totalColumns;
			rowTitle.addView(title, span);
			verseTable.addView(rowTitle);
			
			//Subheading Title
			TableRow rowTitle1 = new TableRow(activity);
			rowTitle1.setBackgroundColor(Color.parseColor(activity.getString(R.color.secondary_gray_3)));
			TextView title1 = new TextView(activity);
			title1.setText("select a verse");
			title1.setTextSize(17);
			title1.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			title1.setGravity(Gravity.CENTER_HORIZONTAL);
			rowTitle1.addView(title1, span);
			verseTable.addView(rowTitle1);
			
			//Create verses
			for(int i=0; i < totalRows; i++)
			{
				TableRow newRow = new TableRow(activity);
				for (int j=0; j < totalColumns; j++)
				{
					if (index <= totalVerses)
					{
						
						if (index == 0)
						{
                                    ImageView pageIcon = new ImageView(activity);
                                    int dimension = (int)(25f*activity.screenScale);
                                    TableRow.LayoutParams params = new TableRow.LayoutParams(dimension, dimension);
                                    params.gravity = Gravity.CENTER;
                                    pageIcon.setLayoutParams(params);
                                    pageIcon.setPadding(0,5,0,0);
                                    pageIcon.setImageResource(R.drawable.icon_page);
									pageIcon.setOnClickListener(bookEventHandler);
									pageIcon.setOnTouchListener(activity.touchListener);
									newRow.addView(pageIcon);
						}
						else
						{
							TextView cell = new TextView(activity);
							// A verse cell shows its own number, unlike a chapter cell, which
							// shows a JSON key.
							cell.setText(index.toString());
							cell.setTextSize(21);
							cell.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
							cell.setGravity(Gravity.CENTER_HORIZONTAL);
							cell.setPadding(0,10,0,10);
							cell.setOnClickListener(bookEventHandler);
							cell.setOnTouchListener(activity.touchListener);
							cell.setTag(3);
							newRow.addView(cell);
						}
						index++;
					}
				}
				verseTable.addView(newRow);
			}
		} 
		catch (JSONException e)
		{
			App.logError(TAG, "Unable to get chapter data for book", e);
		}
	}
}
