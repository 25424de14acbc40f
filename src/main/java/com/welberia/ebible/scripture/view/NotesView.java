/*
 * Draws a white column of note icons on the right of the scripture text and turns taps on it into
 * note actions. setNoteItems groups items by their itemTopLine row, sizes the column and redraws,
 * and onDraw paints one icon per group. onTouchEvent keeps the ACTION_DOWN Y for the click
 * listener. That listener finds the group under the saved Y and either reports a lone note's id to
 * the listener or hands the whole group to the text view of the ScriptureView given through
 * setScriptureView.
 */
package com.welberia.ebible.scripture.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NotesView extends View {
	public static class NoteItem {
		int itemTopLine;
		int itemLine;
		long itemServerId;
		String itemDefaultId;
	}
	
	public interface NoteViewListener {
		public void onNoteItemClicked(String itemDefaultId);
	}
	
	private int mItemWidth;
	private int mItemRightPadding;
	private Bitmap mNoteBmp;
	private float mFirstY = -1;
	
	private HashMap<Integer, ArrayList<NoteItem> > mItemsList;
	private ScriptureView mScriptureView = null;
	private NoteViewListener mListener = null;
	
	public NotesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		mItemWidth = (int)res.getDimension(R.dimen.note_icon_size);
		mItemRightPadding = (int)res.getDimension(R.dimen.note_icon_right_padding);
		mNoteBmp = CustomApplication.getNoteIcon();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				for (ArrayList<NoteItem> groupItems : mItemsList.values())
				{
					for (NoteItem n : groupItems)
					{
						// onClick gets no coordinates, so the hit test uses the Y saved on
						// ACTION_DOWN. With itemTopLine 120 and an icon size of 32, any Y from 120
						// to 152 inclusive matches. The first match ends the search, so at most
						// one action fires per tap.
						if ((n.itemTopLine <= mFirstY) && (mFirstY <= n.itemTopLine + mItemWidth))
						{
							if (groupItems.size() == 1)
							{
								if ( mListener != null ){
									mListener.onNoteItemClicked(n.itemDefaultId);
								}
							}
							else
							{
								mScriptureView.getScriptureTextView().showNoteList(groupItems);
							}
							return;
						}
					}
				}
			}
		});

		mItemsList = new HashMap<Integer, ArrayList<NoteItem> > (); 
	}

	public void setNoteViewListener(NoteViewListener listener)
	{
		mListener = listener;
	}

	public void setScriptureView (ScriptureView scriptureView)
	{
		mScriptureView = scriptureView;
	}
	
	public void setNoteItems(ArrayList<NoteItem> items)
	{
		// Height is the largest itemTopLine plus one icon size, so the lowest icon fits. A null or
		// empty list leaves a column just one icon high.
		int mViewHeight = 0;
		mItemsList.clear();
		if ( items != null ){
			for (NoteItem item : items)
			{
				if ( item.itemTopLine > mViewHeight )
					mViewHeight = item.itemTopLine;
				// Items sharing a top line join one group, which is drawn as a stack and opened as
				// a list.
				if ( mItemsList.containsKey(item.itemTopLine ) )
					mItemsList.get(item.itemTopLine).add(item);
				else {
					ArrayList<NoteItem> g = new ArrayList<NoteItem>();
					g.add(item);
					mItemsList.put(item.itemTopLine,g);
				}
			}
		}
		
		mViewHeight += mItemWidth;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( mItemWidth , mViewHeight );
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.setLayoutParams(params);
		invalidate();
	}	

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mFirstY = ev.getY(); 
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.drawColor(Color.WHITE);
		for (ArrayList<NoteItem> groupItems : mItemsList.values())
		{
			if ( groupItems.isEmpty() ) continue;
			NoteItem item = groupItems.get(0);
			canvas.drawBitmap(mNoteBmp, 0, item.itemTopLine, null);
			if ( groupItems.size() > 1 ){
				// A group of two or more gets a second icon shifted by mItemRightPadding on both
				// axes. For example, with a padding of 4 it lands at (4, itemTopLine + 4).
				canvas.drawBitmap(mNoteBmp, mItemRightPadding,  item.itemTopLine + mItemRightPadding, null);
			}
		}
		canvas.restore();
		super.onDraw(canvas);
	}
}
