/*
 * Inflates the scripture layout into itself and wires its three children: the editable text view
 * and the notes and questions columns. Each child gets a back reference to this view, through
 * which the columns reach the text view via getScriptureTextView.
 */
package com.welberia.ebible.scripture.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.welberia.ebible.R;

public class ScriptureView extends RelativeLayout {
	
	private ScriptureEditText mTextView = null; 
	private NotesView mNotesView = null;
	private QuestionsView mQuestionsView = null; 
	
	public ScriptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.scripture_view, this, true);
		mTextView = (ScriptureEditText)findViewById(R.id.scriptureTextView);
		mNotesView = (NotesView)findViewById(R.id.notesView);
		mQuestionsView = (QuestionsView)findViewById(R.id.questionsView);
		// The back references must be set before any tap, because the columns' click listeners
		// dereference them.
		mTextView.setScriptureView(this);
		mNotesView.setScriptureView(this);
		mQuestionsView.setScriptureView(this);
		this.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY );
	}
	
	public ScriptureEditText getScriptureTextView (){
		return mTextView;
	}
}
