/*
 * Adapts an array of book names for the navigation ListView and reuses row views through a
 * ViewHolder. The entries "new" and "apoc" become divider rows titled from string resources, and
 * every other row gets the shared BookEventHandler as its click listener. Because rows are
 * recycled, any table left in a row is removed first. A table is then rebuilt only for the book
 * that matches bibleNavigation.navigationLocation, according to the current displayMode.
 */
package com.welberia.ebible;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

public class BookListAdapter extends ArrayAdapter<CharSequence> {
	private App activity;
	private int layoutId;
	/**
	 * Backing array for getCount and getView; changeBookList replaces it and refreshes the list.
	 */
	private CharSequence[] resultList;

	protected final String TAG = this.getClass().getSimpleName();

	public BookListAdapter(Context context, int textViewResourceId, CharSequence[] objects) {
		super(context, textViewResourceId, objects);
		activity = (App) context;
		layoutId = textViewResourceId;
		resultList = objects;
	}

	public void changeBookList(CharSequence[] books) {
		resultList = books;
		notifyDataSetChanged();
	}

	/**
	 * Counts resultList rather than the array given to the superclass, so the count follows
	 * changeBookList.
	 */
	public int getCount() {
		return resultList.length;
	}

	static class ViewHolder {
		TextView bookName;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LinearLayout l;

		// A recycled row arrives as convertView and already carries its ViewHolder tag.
		l = (LinearLayout) convertView;

		if (l == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			l = (LinearLayout) inflater.inflate(layoutId, null);
			TextView tvBookName = (TextView) l.findViewById(R.id.textViewBookName);
			holder = new ViewHolder();
			holder.bookName = tvBookName;
			l.setTag(holder);
		} else {
			holder = (ViewHolder) l.getTag();
		}
		holder.bookName.setText(resultList[position]);
		if (resultList[position].equals("new") || resultList[position].equals("apoc")) {
			String title = activity.getString(R.string.new_testament);
			if (resultList[position].equals("apoc"))
				title = activity.getString(R.string.apoc_testament);
			holder.bookName.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.testament_divider));
			holder.bookName.setText(title);
			// A divider row never keeps a table left from its earlier use.
			if (l.getChildCount() > 1)
				l.removeViewAt(1);
		} else {
			holder.bookName.setOnClickListener(activity.bibleNavigation.bookListView.bookEventHandler);
			holder.bookName.setBackgroundColor(Color.parseColor(activity.getResources().getString(R.color.gray_1)));
			if (l.getChildCount() > 1)
				l.removeViewAt(1);
			// Only the selected book's row shows a table, highlighted in gray_4, and the table is
			// recreated each time the row is drawn.
			if (activity.bibleNavigation.navigationLocation != null && TextUtils.equals(resultList[position], activity.bibleNavigation.navigationLocation.getBook())) {
				// display mode 1 shows the chapter table, 2 the verse table
				if (activity.bibleNavigation.bookListView.displayMode == 1) {
					holder.bookName.setBackgroundColor(Color.parseColor(activity.getResources().getString(R.color.gray_4)));
					TableLayout tb = activity.bibleNavigation.bookListView.createNavigationTable(1);
					l.addView(tb);
				}
				if (activity.bibleNavigation.bookListView.displayMode == 2) {
					holder.bookName.setBackgroundColor(Color.parseColor(activity.getResources().getString(R.color.gray_4)));
					TableLayout tb = activity.bibleNavigation.bookListView.createNavigationTable(2);
					l.addView(tb);
				}
			}
		}
		return l;
	}
}
