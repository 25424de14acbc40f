/*
 * Binds bookmark rows from a cursor that must be a BookmarkCursor, since both getItem and bindView
 * cast to it. newView inflates a bookmark_item layout, and bindView writes the row's title into
 * it. getItem turns a list position into a Bookmark object.
 */
package com.welberia.ebible;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welberia.ebible.database.BookmarkCursor;

public class BookmarkAdapter extends CursorAdapter
{
    protected final String TAG = this.getClass().getSimpleName();

    static class ViewHolder
    {
    	TextView textViewBookmarkLocation;
    	ImageView imageViewBookmarkIcon;
    }

    public Bookmark[] bookmarks;
    public int layoutId;



    public BookmarkAdapter(Context context, Cursor c, boolean autoRequery)
	{
		super(context, c, autoRequery);
	}

    /**
     * Shifts by one, so list position 1 reads cursor row 0. It also moves the adapter's own
     * cursor, so the cursor's position changes after each call.
     */
    @Override
    public Bookmark getItem(int position)
	{
        BookmarkCursor bookMarkCursor  = (BookmarkCursor)getCursor();
        bookMarkCursor.moveToPosition(position - 1);
        Bookmark item = bookMarkCursor.getBookmark();
        return item;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		//retrieve the individual views from the Layout
		LinearLayout linearLayout = (LinearLayout)view;

		if (linearLayout == null)
		{
	        //if we could not reuse the convertView, let's construct the cell manually
	        LayoutInflater inflater = (LayoutInflater) CustomApplication.getAppContext().getSystemService
		            (Context.LAYOUT_INFLATER_SERVICE);

	        linearLayout = (LinearLayout)inflater.inflate(layoutId, null);
		}

    	TextView textViewBookmarkLocation = (TextView) linearLayout.findViewById(R.id.textViewBookmarkLocation);

        BookmarkCursor bookMarkCursor = (BookmarkCursor)cursor;
        // Only the title text is bound.
        textViewBookmarkLocation.setText(bookMarkCursor.getTitle());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
        LayoutInflater inflater = (LayoutInflater) CustomApplication.getAppContext().getSystemService
	            (Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout linearLayout1 = (LinearLayout)inflater.inflate(R.layout.bookmark_item, null);

		return linearLayout1;
	}
}
