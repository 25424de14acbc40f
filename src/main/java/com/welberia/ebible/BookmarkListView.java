/*
 * A pull-to-refresh list of bookmarks. A pull while logged in submits a SyncBookmarksTask to the
 * background pool. When the task finishes, RefreshBookMarkTaskFinished redraws the scripture view,
 * ends the refresh and reloads rows from BookmarksDatabase through setCursor. A pull while logged
 * out ends at once. A tap opens the bookmark's location only when its translation is accessible
 * and the book exists in the user's Bible type.
 */
package com.welberia.ebible;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welberia.ebible.database.BookmarksDatabase;
import com.welberia.ebible.scripture.data.Translation;
import com.welberia.ebible.usertasks.BackgroundJobsThreadPool;
import com.welberia.ebible.usertasks.SyncBookmarksTask;

public class BookmarkListView extends PullToRefreshListView
{
    BookmarkAdapter adapter = null;

    protected final String TAG = this.getClass().getSimpleName();
    App mActivity = null;

	/**
	 * The context must be an App, since it is cast for user and navigation access.
	 */
	public BookmarkListView(Context context, AttributeSet attrs)
	{
        super(context, attrs);

        mActivity = (App)context;

        this.setHeaderFooterTextColor(Color.WHITE);
        // Starts with no cursor; rows appear once setCursor supplies one.
        adapter = new BookmarkAdapter(this.getContext(), null, true);
        this.setAdapter(adapter);
        
        this.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                if (mActivity.user.isLoggedIn())
                {
                    BackgroundJobsThreadPool threadPool = CustomApplication.getBackgroundThreadPool();
                    SyncBookmarksTask task = new SyncBookmarksTask(new RefreshBookMarkTaskFinished());
                    threadPool.submitTask(task);
                }
                else
                {
                    onRefreshComplete();
                }
            }
        });

        
        this.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
	          @Override
	          public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
	        	    //Start from position 1 as listview has a header
	        	    Bookmark bookmark = adapter.getItem(pos);

                    ScriptureLocation location = bookmark.getScriptureLocation();
                    // If either check fails, the tap does nothing.
                    if (Translation.isTranslationAccessible(location.getTranslation())
                            && CustomApplication.getBible().containsBook(CustomApplication.getUser_2().getBibleType(),
                            location.getBook()))
                    {
                        mActivity.bibleNavigation.displayScripture(location);
                    }
	          }

	    });
	}
	
	/**
	 * CursorAdapter.changeCursor closes the cursor it replaces. When logged out, the list is
	 * emptied and the given cursor is closed here, since the adapter never takes it.
	 */
	public void setCursor(Cursor cursor) {
        if (mActivity.user.isLoggedIn())
        {
            adapter.changeCursor(cursor);
        }
        else
        {
            adapter.changeCursor(null);
            if (cursor != null)
            {
                cursor.close();
            }
        }
	}

    private class RefreshBookMarkTaskFinished implements Runnable
    {

        @Override
        public void run()
        {
            // Redraws the scripture view before reloading, then ends the spinner and swaps in
            // fresh rows from the database.
            mActivity.bibleNavigation.updateScriptureView();
            onRefreshComplete();
            setCursor(BookmarksDatabase.getInstance().getBookmarks());
        }
    }
}
