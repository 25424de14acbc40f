/*
 * Handles clicks in the book navigation list, where a book row expands into a chapter table and
 * then a verse table before scripture opens. The state lives in the App:
 * bibleNavigation.navigationLocation holds the chosen book and chapter, and
 * bookListView.displayMode records which table is open, so the branches read and update both
 * together. A book-name click opens or closes that row's table. A number click in mode 1 swaps the
 * chapter table for a verse table, and in mode 2 opens that verse. An ImageView click opens
 * chapter 1 or the chosen chapter.
 */
package com.welberia.ebible;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.welberia.ebible.utils.Utils;

public class BookEventHandler implements View.OnClickListener {
	App activity;

	protected final String TAG = this.getClass().getSimpleName();

	public BookEventHandler(App view) {
		this.activity = view;
	}

	// display modes: 0 = no table, 1 = chapter table shown, 2 = verse table shown
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textViewBookName:
			TextView view1 = (TextView) v;
			int pos1 = 0;
			ScriptureLocation lastBook = activity.bibleNavigation.navigationLocation;
			// The New Testament divider row is not selectable.
			if (!view1.getText().toString().equals(activity.getString(R.string.new_testament))) {
				LinearLayout ll = (LinearLayout) v.getParent();
				// One child means the row is collapsed, so it is expanded; otherwise its second
				// child is the open table and the row is collapsed.
				if (ll.getChildCount() == 1) {
					ListView parent = (ListView) ll.getParent();
					int heightOfView = 0;
					// Resets every visible row and removes any other open table, recording that
					// table's height for the scroll correction below.
					for (int i = 0; i < parent.getChildCount(); i++) {
						LinearLayout child = (LinearLayout) parent.getChildAt(i);
						TextView child_tv = (TextView) child.getChildAt(0);
						if (child_tv.getText().toString().equals(activity.getString(R.string.new_testament)))
							child_tv.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.testament_divider));
						else
							child_tv.setBackgroundColor(Color.parseColor(activity.getResources().getString(R.color.gray_1)));
						if (child.getChildCount() > 1) {
							heightOfView = child.getChildAt(1).getHeight();
							child.removeViewAt(1);
						}
					}
					v.setBackgroundColor(Color.parseColor(activity.getResources().getString(R.color.gray_4)));
					// The previous book's index and the new one get the same shift at 40 and
					// above, so they compare on one scale; with no previous book pos1 stays 0.
					if (lastBook != null) {
						pos1 = lastBook.getBookIndex();
						if (pos1 >= 40)
							pos1 = pos1 + 1;
					}
					activity.bibleNavigation.navigationLocation = new ScriptureLocation(activity.user.translation);
					activity.bibleNavigation.navigationLocation.setBook(view1.getText().toString());
					int pos = activity.bibleNavigation.navigationLocation.getBookIndex();
					if (pos >= 40) {
						pos = pos + 1;
					}
					TableLayout tb = activity.bibleNavigation.bookListView.createNavigationTable(1);
					ll.addView(tb);
					activity.bibleNavigation.bookListView.displayMode = 1;
					// If the closed table was above the new row, removing it pulls the row up by
					// heightOfView, so the scroll distance is reduced by that amount; heightOfView
					// is 0 when no table was open.
					if (pos1 <= pos)
						activity.bibleNavigation.bookListView.smoothScrollBy(ll.getTop() - heightOfView, 500);
					else
						activity.bibleNavigation.bookListView.smoothScrollBy(ll.getTop(), 500);
				} else {
					v.setBackgroundColor(Color.parseColor(activity.getResources().getString(R.color.gray_1)));
					ll.removeViewAt(1);
					// A null location makes BookListAdapter stop redrawing a table for this book
					// when rows are recycled.
					activity.bibleNavigation.navigationLocation = null;
					activity.bibleNavigation.bookListView.displayMode = 0;
				}
			}
			break;
		default:
			// The getClass() comparisons match only exact ImageView and TextView instances, not
			// subclasses. Playback is released before each new location is displayed.
			if (v.getClass() == ImageView.class) {
				if (activity.bibleNavigation.bookListView.displayMode == 1) {
					activity.audioPlayer.release(true);
					ScriptureLocation newLocation = new ScriptureLocation(activity.user.translation);
					newLocation.setBook(activity.bibleNavigation.navigationLocation.getBook());
					newLocation.setChapter(1);
					activity.bibleNavigation
							.displayScripture(newLocation);
				} else if (activity.bibleNavigation.bookListView.displayMode == 2) {
					activity.audioPlayer.release(true);
					ScriptureLocation newLocation = new ScriptureLocation(activity.user.translation);
					newLocation.setBook(activity.bibleNavigation.navigationLocation.getBook());
					newLocation.setChapter(activity.bibleNavigation.navigationLocation.getChapter());
					activity.bibleNavigation.displayScripture(newLocation);
				}
			}
			// These TextViews are table cells whose text is a number: a chapter in mode 1 and a
			// verse in mode 2. Non-numeric text would make valueOf throw.
			if (v.getClass() == TextView.class) {
				TextView txt_v = (TextView) v;
				String ch_no = txt_v.getText().toString();
				Integer chapter = Integer.valueOf(ch_no);
				if (activity.bibleNavigation.bookListView.displayMode == 1) {
					// The cell sits three levels below the book row, whose second child is the
					// chapter table replaced here.
					LinearLayout ll = (LinearLayout) v.getParent().getParent().getParent();
					ll.removeViewAt(1);
					activity.bibleNavigation.navigationLocation.setChapter(chapter);
					TableLayout tb = activity.bibleNavigation.bookListView.createNavigationTable(2);
					ll.addView(tb);
					activity.bibleNavigation.bookListView.displayMode = 2;
					Utils.LOGD(TAG, "current book: "+activity.bibleNavigation.navigationLocation.getBook()+" location: "+activity.bibleNavigation.navigationLocation.getBookIndex());
					// Moves the list item at the book's index to the top of the list.
					activity.bibleNavigation.bookListView.setSelectionFromTop(activity.bibleNavigation.navigationLocation.getBookIndex(), 0);
				} else if (activity.bibleNavigation.bookListView.displayMode == 2) {
					activity.audioPlayer.release(true);
					ScriptureLocation newLocation = new ScriptureLocation(activity.user.translation);
					newLocation.setBook(activity.bibleNavigation.navigationLocation.getBook());
					newLocation.setChapter(
							activity.bibleNavigation.navigationLocation.getChapter());
					newLocation.setVerse(chapter);
					activity.bibleNavigation.displayScripture(newLocation);
				}
			}
			break;
		}
	}
}
