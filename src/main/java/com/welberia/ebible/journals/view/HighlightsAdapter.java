/*
 * Binds rows of a HighlightCursor to HighlightListItem views and registers this adapter as each
 * row's OnItemEditingListener. The cursor passed in must be a HighlightCursor, since both methods
 * cast it.
 */
package com.welberia.ebible.journals.view;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.welberia.ebible.database.HighlightCursor;
import com.welberia.ebible.scripture.data.JournalItemDetails;

public class HighlightsAdapter extends JournalListAdapter{
		
	public HighlightsAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}
	

	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		// The cursor is already at the row being bound, so the item and position read here match.
		JournalItemDetails item = ((HighlightCursor)cursor).getJournalItemDetails();
		int currentPostion = cursor.getPosition();
		HighlightListItem v = (HighlightListItem)view;
		
		v.setVisibility(view.VISIBLE);		
		v.showDeleteButton(mEditing);
		v.setHighlight(item);
		v.setOnItemDeleteListener(this);
		// Reused rows carry an earlier row's confirm state, so it is restored from the selected
		// positions; newView skips this and leaves it to bindView.
		v.setDeleteButtonState(selectedForDeletion.contains(currentPostion));
		// The row reports this position back to the adapter on delete clicks.
		v.setTag(currentPostion);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		View v = null;
		int currentPostion = cursor.getPosition();
		
		v = new HighlightListItem(context,null);
		JournalItemDetails item = ((HighlightCursor)cursor).getJournalItemDetails();
		HighlightListItem view = (HighlightListItem)v; 
		
		view.setVisibility(v.VISIBLE);		
		view.showDeleteButton(mEditing);
		view.setHighlight(item);
		view.setOnItemDeleteListener(this);
		view.setTag(currentPostion);

		return view;
	}
}
