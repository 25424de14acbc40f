/*
 * Cursor adapter for the notes tab. newView and bindView both fill a NoteListItem from the current
 * cursor row and show its delete icon only while mEditing is set. Each also registers this adapter
 * as the row's delete listener and tags the row with its cursor position. The cursor must be a
 * HighlightCursor.
 */
package com.welberia.ebible.journals.view;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.welberia.ebible.database.HighlightCursor;
import com.welberia.ebible.scripture.data.JournalItemDetails;

public class NotesAdapter extends JournalListAdapter {	
	
	public NotesAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		NoteListItem v= (NoteListItem)view;
		// Stored as the tag so removeItemAtPosition and the confirm button can map the row back to
		// its cursor row.
		int currentPostion = cursor.getPosition();
		JournalItemDetails item = ((HighlightCursor)cursor).getJournalItemDetails();
        v.setVisibility(View.VISIBLE);        
        v.showDeleteButton(mEditing);        
        v.setNote(item);
        v.setOnItemDeleteListener(this);
        v.setTag(currentPostion);
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {		
		NoteListItem view=new NoteListItem(context, null);		
		int currentPostion = cursor.getPosition();
		JournalItemDetails item = ((HighlightCursor)cursor).getJournalItemDetails();
        view.setVisibility(View.VISIBLE);        
        view.showDeleteButton(mEditing);        
        view.setNote(item);
        view.setOnItemDeleteListener(this);
        view.setTag(currentPostion);
		return view;
	}

}
