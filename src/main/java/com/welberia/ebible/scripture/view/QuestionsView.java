/*
 * Draws a transparent column of question icons on the left of the scripture text and opens the
 * question list for a tapped row. setQuestionItems groups items by itemTopLine, orders each group
 * by verse number and sizes the column to reach the lowest group. onDraw paints one icon per
 * group, but only while the user's questionAnswares flag is set. As in the notes column,
 * onTouchEvent keeps the ACTION_DOWN Y for the click listener, which hands the matching group to
 * the text view of the attached ScriptureView.
 */
package com.welberia.ebible.scripture.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.R;
import com.welberia.ebible.TypeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class QuestionsView extends View {
    /**
     * Carries a question's text and title plus the row and id fields used for grouping and hit
     * testing. getDefaultId exposes itemDefaultId through TypeInfo.
     */
    public static class QuestionItem implements TypeInfo{
    	String title;
    	String text;
    	boolean bMissedVerse = false;
    	int verseNumber;
		int itemTopLine;
		int itemLine;
		long itemServerId;
		String itemDefaultId;
		
		public String getText() {
			return text;
		}

		public String getTitle() {
			return title;
		}

		@Override
		public String getDefaultId() {
			return itemDefaultId;
		}
	}
	
	public interface QuestionListener {
		public void onQuestionItemClicked(String itemDefaultId);
	}

	// attributes
	private Bitmap mQuestionBmp;
	private float mFirstY = -1;
	private int mItemWidth;
	
	// Views
	private ScriptureView mScriptureView = null;
	private QuestionListener mListener = null;	

	// data
	private HashMap<Integer, ArrayList<QuestionItem> > mItemsList;
	
	@SuppressLint("UseSparseArrays")
	public QuestionsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mItemWidth = (int)getResources().getDimension(R.dimen.note_icon_size);
		mQuestionBmp = CustomApplication.getQuestionIcon();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				for (ArrayList<QuestionItem> groupItems : mItemsList.values())
				{
					for (QuestionItem n : groupItems)
					{
						// Every match passes the whole group to showQuestionsList, and this
						// includes groups holding a single question.
						if ((n.itemTopLine <= mFirstY) && (mFirstY <= n.itemTopLine + mItemWidth))
						{
							mScriptureView.getScriptureTextView().showQuestionsList(groupItems);
							return;
						}
					}
				}
			}
		});
		mItemsList = new HashMap<Integer, ArrayList<QuestionItem> > ();
	}

	public void setQuestionViewListener(QuestionListener listener)
	{
		mListener = listener;
	}

	public void setScriptureView (ScriptureView scriptureView)
	{
		mScriptureView = scriptureView;
	}

	public void setQuestionItems(ArrayList<QuestionItem> items)
	{
		// Uses the same height rule as the notes column: the largest itemTopLine plus one icon
		// size, or just one icon size when items is null.
		int mViewHeight = 0;
		mItemsList.clear();
		if ( items != null ){
			for (QuestionItem item : items)
			{
				if ( item.itemTopLine > mViewHeight )
					mViewHeight = item.itemTopLine;
				if ( mItemsList.containsKey(item.itemTopLine ) )
					mItemsList.get(item.itemTopLine).add(item);
				else {
					ArrayList<QuestionItem> g = new ArrayList<QuestionItem>();
					g.add(item);
					mItemsList.put(item.itemTopLine,g);
				}
			}
		
			// sort each group by verse number
			Set<Integer> keys = mItemsList.keySet();
			ArrayList<QuestionItem> groupItems;
			for (Integer key : keys) {
				groupItems = mItemsList.get(key);
				int sz = groupItems.size();
				QuestionItem a, b;
				// Swaps slot i with the first later item that has a lower verseNumber. Then i -= 1
				// and break make the outer loop recheck slot i until it holds the smallest. For
				// example, verses [3,1,2] become [1,3,2] and then [1,2,3]. Items with equal verse
				// numbers are never swapped.
				for (int i = 0; i < sz - 1; i++) {
					a = groupItems.get(i);
					for (int j = i + 1; j < sz; j++) {
						b = groupItems.get(j);
						if (a.verseNumber > b.verseNumber) {
							groupItems.set(i, b);
							groupItems.set(j, a);
							i -= 1;
							break;
						}
					}
				}

			}
		}
		
		mViewHeight += mItemWidth;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mItemWidth , mViewHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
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
		canvas.drawColor(Color.TRANSPARENT);
		if ( CustomApplication.getUser_2().questionAnswares == true ){
			for (ArrayList<QuestionItem> groupItems : mItemsList.values())
			{
				if ( groupItems.isEmpty() ) continue;
				// All items in a group share itemTopLine, so the first one alone places the
				// group's icon.
				QuestionItem item = groupItems.get(0);
				canvas.drawBitmap(mQuestionBmp, 0, item.itemTopLine, null);
			}
		}
		canvas.restore();
		super.onDraw(canvas);
	}
}
