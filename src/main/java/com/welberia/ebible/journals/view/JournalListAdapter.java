/*
 * Base cursor adapter that tracks edit mode and the row positions whose delete confirmation is
 * open. It acts as the rows' OnItemEditingListener and passes each confirmed deletion on to an
 * OnItemDeleteListener.
 */
package com.welberia.ebible.journals.view;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

import com.welberia.ebible.scripture.data.JournalItemDetails;

import java.util.HashSet;

public abstract class JournalListAdapter extends CursorAdapter  implements OnItemEditingListener
{
	HashSet<Integer> selectedForDeletion = null;
	boolean mEditing =false;
	public JournalListAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		selectedForDeletion = new HashSet<Integer>();
	}
	

	OnItemDeleteListener listener = null;

	public void setOnItemDeletedListener(OnItemDeleteListener listener)
	{
		this.listener = listener;
	}

	public boolean isEditing() 
	{
		return mEditing;
	}

	public void setEditing(boolean status) 
	{
		mEditing = status;
		// Switching mode drops all open confirmations and redraws the rows.
		selectedForDeletion.clear();
		notifyDataSetChanged();
	}


	public static interface OnItemDeleteListener
	{
		void onItemDeleted(JournalItemDetails h);
	}


	@Override
	public Cursor getItem(int position) 
	{
		// Returns the adapter's own cursor moved to the position, the same object for every
		// position.
		Cursor c = this.getCursor();
		if (c != null)
			c.moveToPosition(position);
		return c;
	}

	@Override
	public synchronized void onItemDeleted(JournalItemDetails highlight, int position) 
	{
		// The delete listener must be set before any deletion is confirmed.
		listener.onItemDeleted(highlight);
		// Shift the selected positions after the deleted one
		HashSet<Integer> temSet = new HashSet<Integer>();
		// Positions after the deleted one move down by one and the deleted one is dropped: with
		// {2, 5, 7} selected, deleting 5 leaves {2, 6}.
		for(Integer pos: selectedForDeletion)
		{
			if( pos > position)
				temSet.add(pos - 1);
			else if( pos < position)
				temSet.add(pos);
		}
		
		selectedForDeletion.clear();
		selectedForDeletion.addAll(temSet);
	}

	@Override
	public synchronized void onItemDeletionStateChanged(boolean state, int position) 
	{
		if(state)
		{
			selectedForDeletion.add(position);
		}
		else
		{
			selectedForDeletion.remove(position);
		}
	}
	
	
}
