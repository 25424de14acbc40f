package com.welberia.ebible;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Full-text search results, page by page. A page starting at 0 replaces the list; later pages
 * are appended, and the next one is fetched when the last row is scrolled into view. The
 * context must be an App.
 */
public class SearchViewList extends ListView {

	// Parameters of the last search, set by DownloadQueryResultTask.
	public String mTranslation;
	public String mKeys;
	public int mStartIndex;

	private int mLoadedCount = 0;
	private boolean mHasMore = false;
	private SearchViewItemClickListener mListener = null;

	public interface SearchViewItemClickListener {
		void onItemClick(long position);
	}

	public SearchViewList(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The rows shown must be the loaded pages, not the blank or "No results" row.
				if (mHasMore && !DownloadQueryResultTask.inProgress && totalItemCount == mLoadedCount
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					App app = (App) getContext();
					if (mLoadedCount < app.bibleNavigation.queryResult.getSearchItemsTotal()) {
						// start is the index of the first item of the next page.
						new DownloadQueryResultTask(app, false).execute(mTranslation, mKeys, String.valueOf(mLoadedCount));
					}
				}
			}
		});

		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListener != null)
					mListener.onItemClick(position - getHeaderViewsCount());
			}
		});
	}

	public void queryIsFinished(int receivedIndex, ArrayList<CharSequence> rows) {
		if (receivedIndex == 0 || !(getAdapter() instanceof SearchResultAdapter)) {
			setAdapter(new SearchResultAdapter(getContext(), R.layout.search_item, rows));
			mLoadedCount = rows.size();
		} else {
			SearchResultAdapter adapter = (SearchResultAdapter) getAdapter();
			adapter.addSequenceToAdapter(rows);
			adapter.notifyDataSetChanged();
			mLoadedCount += rows.size();
		}
		// An empty page ends the paging even if the total promised more.
		mHasMore = rows.size() > 0;
	}

	public void setOnSearchViewItemClickListener(SearchViewItemClickListener listener) {
		mListener = listener;
	}
}
