/*
 * Shows a product's search matches from ExplainDataBase in a list and loads more rows as the user
 * scrolls to the end. showResults counts all matches, runs the first query capped at ITEMS_COUNT,
 * adds a footer row while matches remain, and stores the product and words. When the footer
 * reaches the bottom of the screen, the scroll listener starts a worker thread that reruns the
 * same search with a larger limit. UpdateListViewRunnable, posted back to the UI thread, swaps in
 * the new cursor, updates the footer and clears loadingMore. The hosting context must be an
 * ExplainSearchActivity.
 */
package com.welberia.ebible.explain.view;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welberia.ebible.ExplainSearchActivity;
import com.welberia.ebible.Product;
import com.welberia.ebible.R;
import com.welberia.ebible.database.ExplainDataBase;
import com.welberia.ebible.database.ExplainDataBase.ExplainCursor;

import java.util.ArrayList;

public class SearchResultsListView extends ListView {
	/**
	 * Row count for the first query, and the amount each later load adds to the limit.
	 */
	int ITEMS_COUNT = 3000;

	/**
	 * Set only when showResults gets a non-null cursor; the worker thread reads it to rerun the
	 * search.
	 */
	Product mProduct = null;
	ArrayList<String> mWords;
	boolean loadingMore = false;
	SearchResultsAdapter adapter = null;
	/**
	 * A single instance is reused for every load; the worker hands it each new cursor through
	 * setCursor.
	 */
	UpdateListViewRunnable returnRes = null;
	ExplainSearchActivity mActivity = null;
	/**
	 * Total matches from getWordMatchesCount; compared with the cursor's row count to decide
	 * whether the footer stays.
	 */
	int itemsTotalCount = 0;
	/**
	 * Kept so that removeFooterView removes the same instance that was added.
	 */
	LinearLayout footerView = null;
	TextView headerView = null;

	public SearchResultsListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The cast fails for any other context; the activity supplies runOnUiThread and the row
		// inflater.
		mActivity = (ExplainSearchActivity) context;
		/* on scroll listener */
		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// what is the bottom item that is visible
				int lastInScreen = firstVisibleItem + visibleItemCount;

				// is the bottom item visible & not loading more already? Load more!
				if ((getFooterViewsCount() != 0) && (lastInScreen == totalItemCount)
						&& (!loadingMore) && (totalItemCount - 1 != itemsTotalCount)) {
					// Loads only while the footer is shown, the last row is on screen and no load
					// is running. It also needs totalItemCount minus the footer row to differ from
					// itemsTotalCount.
					// Set here on the UI thread so later scroll callbacks skip starting another load.
					// UpdateListViewRunnable.run clears it.
					loadingMore = true;
					// Reruns the search from the start with a bigger limit instead of fetching
					// only the next page: with 3000 rows loaded, the new limit is 6000. It is set
					// before the thread starts, so the worker sees a fixed value.
					loadLimit = adapter.getCount() + ITEMS_COUNT;
					Thread thread = new Thread(null, loadMoreListItems);
					thread.start();
				} 				
			}
		});

		returnRes = new UpdateListViewRunnable();
	}

	/**
	 * Row limit for the next background query, written by the scroll listener.
	 */
	private int loadLimit = 0;

	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run()
		{
			// The database query runs here on the worker thread.
			Cursor c = searchForWords(mProduct, mWords, loadLimit);
			returnRes.setCursor(c);
			// The adapter and footer may only be changed on the UI thread, so the result is handed
			// to the activity's UI thread.
			mActivity.runOnUiThread(returnRes);
		}
	};


	/**
	 * Picks the query by category, ignoring case. The concordance query does not use the table
	 * name. Any other category leaves the cursor null.
	 */
	public ExplainCursor searchForWords(Product prod, ArrayList<String> words, int itemsNewCount) {
		ExplainCursor cursor = null;
		String table = ExplainDataBase.getInstance().getProductTableNameByID(prod.mID);
		if (prod.mCategory.equalsIgnoreCase("commentary")) {
			cursor = ExplainDataBase.getInstance().
					searchWordsInCommentary(table, words, itemsNewCount, true);

		} else if (prod.mCategory.equalsIgnoreCase("dictionary")) {
			cursor = ExplainDataBase.getInstance().searchWordsInDictionary
					(table, words, itemsNewCount, true);
		} else if (prod.mCategory.equalsIgnoreCase("concordance")) {
			cursor = ExplainDataBase.getInstance().searchWordsInStrongs(words, itemsNewCount, true);
		}

		return cursor;
	}

	/**
	 * Uses the same category dispatch as searchForWords; an unmatched category gives 0 matches.
	 */
	public int getWordMatchesCount(Product prod, ArrayList<String> words) {
		int matchesCount = 0;
		String table = ExplainDataBase.getInstance().getProductTableNameByID(prod.mID);
		if (prod.mCategory.equalsIgnoreCase("commentary")) {
			matchesCount = ExplainDataBase.getInstance().
					getCmntWordMatchesCount(table, words, true);

		} else if (prod.mCategory.equalsIgnoreCase("dictionary")) {
			matchesCount = ExplainDataBase.getInstance().getDictionaryWordMatchesCount
					(table, words, true);
		} else if (prod.mCategory.equalsIgnoreCase("concordance")) {
			matchesCount = ExplainDataBase.getInstance().getStrongsWordMatchesCount(words, true);
		}

		return matchesCount;
	}

	public void clearResults() {

		if (adapter != null) {
			// CursorAdapter.changeCursor closes the previous cursor, so the old results are
			// released.
			adapter.changeCursor(null);
			adapter.notifyDataSetChanged();
		}
	}

	/*
	 * Shows search results for the given product and words
	 */
	public boolean showResults(Product prod, ArrayList<String> words) {
		// Stays false when searchForWords returns null, and the list is left as it was.
		boolean bSearchStatus = false;
		itemsTotalCount = getWordMatchesCount(prod, words);
		ExplainCursor cursor = searchForWords(prod, words, ITEMS_COUNT);

		if (cursor != null) {
			bSearchStatus = true;
			// With 5000 matches and 3000 rows, the footer is added. With 3000 matches and 3000
			// rows, it is removed. In every other case the footer stays as it is.
			if (itemsTotalCount > cursor.getCount() && getFooterViewsCount() == 0) {
				LayoutInflater layoutInflater = (LayoutInflater)
						getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				footerView = (LinearLayout)layoutInflater.inflate(R.layout.listfooter, null, false);
				addFooterView(footerView);
			} else if (itemsTotalCount == cursor.getCount() && getFooterViewsCount() != 0) {
				removeFooterView(footerView);
			}

			// Created once; later searches only swap its cursor.
			if (adapter == null) {
				adapter = new SearchResultsAdapter(getContext(), cursor);
			}

			adapter.changeCursor(cursor);
			adapter.notifyDataSetChanged();
			setAdapter(adapter);

			// Stored so that the background loader repeats this exact search.
			mProduct = prod;
			mWords = words;
		}

		return bSearchStatus;
	}

	public SearchResultsAdapter getListAdapter() {
		return adapter;
	}

	/**
	 * Fills explain_dictionary_item rows from ExplainCursor rows: the title, and the short
	 * description with its HTML markup turned into plain text.
	 */
	public class SearchResultsAdapter extends CursorAdapter {
		public SearchResultsAdapter(Context context, Cursor c) {
			super(context, c); 
		}

		/**
		 * This method returns the entry at the specific
		 * position
		 */
		@Override
		public Cursor getItem(int position) {
			// cursor's seek position has been set by the caller ListView
			Cursor c = getCursor();
			return c;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView word = (TextView)view.findViewById(R.id.word);
			TextView wordMeaning = (TextView)view.findViewById(R.id.wordMeaning);

			// Assumes the cursor came from searchForWords.
			ExplainCursor explainCursor = (ExplainCursor) cursor;
			String title = explainCursor.getTitle();
			String menaing = explainCursor.getShortDescription();
			/* set the word */
			word.setText(title);
			// toString drops the spans that fromHtml produced, so only the plain text is shown.
			wordMeaning.setText(Html.fromHtml(menaing).toString());
		}

		@Override
		public View newView (Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)
					mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout view = (LinearLayout)
					inflater.inflate(R.layout.explain_dictionary_item, null);

			// 0 is View.VISIBLE.
			view.setVisibility(0);

			/* get views */
			TextView word = (TextView)view.findViewById(R.id.word);
			TextView wordMeaning = (TextView)view.findViewById(R.id.wordMeaning);

			ExplainCursor explainCursor = (ExplainCursor) cursor;
			String title = explainCursor.getTitle();
			String menaing = explainCursor.getShortDescription();
			/* set the word */
			word.setText(title);
			wordMeaning.setText(Html.fromHtml(menaing).toString());

			return view;
		}
	}

	private class UpdateListViewRunnable implements Runnable
	{ 
		Cursor cursor = null;

		public UpdateListViewRunnable() { }

		public void setCursor(Cursor c) {  
			cursor = c;
		}

		public void run() {  
			adapter.changeCursor(cursor);
			adapter.notifyDataSetChanged();

			// Applies the footer rule from showResults to the row count of the new cursor.
			if (itemsTotalCount > cursor.getCount() && getFooterViewsCount() == 0) {
				LayoutInflater layoutInflater = (LayoutInflater)
						getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				footerView = (LinearLayout)layoutInflater.inflate(R.layout.listfooter, null, false);
				addFooterView(footerView);
			} else if (itemsTotalCount == cursor.getCount() && getFooterViewsCount() != 0) {
				removeFooterView(footerView);
			}

			// Cleared last, so the next scroll can start another load only after the list and
			// footer have been updated.
			loadingMore = false;
		}
	}
}
