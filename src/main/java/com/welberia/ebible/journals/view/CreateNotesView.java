/*
 * A sliding panel for writing a new journal note or editing an existing one. It inflates the note
 * layout, wires the header's Cancel and Done buttons, and slides itself up or down with toggle.
 * Callers set the mode before the note, because setNote reads mMode to decide whether to clear or
 * prefill the text. On Done, createNote copies the held note with the edited title and text and
 * submits a create or update task to the journal thread pool with a shared ResultStatus, while a
 * blocking progress dialog shows. The task's NoteCreatedRunnable dismisses the dialog and reports
 * success or failure to the CreateNoteListener.
 */
package com.welberia.ebible.journals.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welberia.ebible.App;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Header;
import com.welberia.ebible.R;
import com.welberia.ebible.scripture.data.JournalItem;
import com.welberia.ebible.usertasks.CustomThreadPoolExecutor;
import com.welberia.ebible.usertasks.JournalCreateTask;
import com.welberia.ebible.usertasks.JournalUpdateTask;

import java.util.UUID;

public class CreateNotesView extends LinearLayout {
	
	private Animation fadeOut = null;
	/**
	 * Flipped at the start of toggle, so it reads as open while the opening slide is still
	 * running.
	 */
	private boolean isOpen= false;
	/**
	 * Duration in milliseconds of each toggle animation.
	 */
	private int speed = 300;
	
	private Header mHeader = null;
	private EditText mNoteText = null;
	private EditText mNoteTitle = null;
	private ImageView mNoteIcon = null;
	private JournalItem note=null;
	private ProgressDialog progressDialog;
	/**
	 * mMode is compared against these two values; setMode and setNote do nothing mode-specific for
	 * any other value.
	 */
	public static int CREATE_NOTE=0;
	public static int EDIT_NOTE=1;
	private int mMode=CREATE_NOTE;
	
	App mActivity = null;
 
	public CreateNotesView(Context context,AttributeSet attrs) {
		super(context, attrs);
		// The hosting context must be an App, or this cast fails when the view is inflated.
		mActivity = (App)context;
		
		LayoutInflater inflate =  (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
		inflate.inflate(R.layout.note, this, true);
	
		// Init Animation
		fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		mHeader = (Header) findViewById(R.id.note_header);
		mNoteText = (EditText) findViewById(R.id.note_text);
		mNoteTitle = (EditText) findViewById(R.id.note_title);
		mHeader.setHeaderTitle("Note");
		mHeader.setLeftButtonText("Cancel");
		mHeader.setRightButtonText("Done");
		mNoteIcon = (ImageView)findViewById(R.id.book_icon);
		mNoteIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Icon clicks are only reported in edit mode, and there mListener is called
				// without a null check, so the listener must be set before the view enters edit
				// mode.
				if( mMode == EDIT_NOTE )
				{
					mListener.onNoteIconClicked(note);
				}
			}
		});
		
		mHeader.setHeaderListener(new Header.HeaderListener() {
			
			@Override
			public void onSearchButtonClicked() {
				
			}
			
			// createNote returns false when nothing was submitted (empty text or an unchanged
			// edit), so the panel closes at once; after a rejected title or a submitted task it
			// stays open.
			@Override
			public void onRightButtonClicked() {				
				// Create the note		
				if( createNote() == false )
				{
					// Hide this view
					toggle();
				}
			}
			
			@Override
			public void onLeftButtonClicked() {
				// Hide this view
				toggle();
			}
		});
	}
	
	/**
	 * Checks run in order: a title over 255 characters shows an alert and returns true, so a
	 * 256-character title keeps the panel open for correction; empty text returns false; in edit
	 * mode, unchanged text and title return false; otherwise a task is submitted and true is
	 * returned.
	 */
	public boolean createNote()
	{
		boolean bCreated = true;
		String noteText = mNoteText.getText().toString();
		String noteTitle =mNoteTitle.getText().toString();
		
		int MAX_TITLE_LENGTH = 255;
		if( noteTitle.length() > MAX_TITLE_LENGTH )
			mActivity.showAlertNote("The Title is too long (maximum is " + MAX_TITLE_LENGTH + " characters)");
		else if( noteText.compareTo("") == 0 )
		{
			// Empty text counts as nothing to save even when a title was typed.
			bCreated = false;
		}
		else if( mMode == EDIT_NOTE && noteText.compareTo(note.getText()) == 0 && noteTitle.compareTo(note.getTitle()) == 0 )
		{
			// The note has not changed, do not commit any changes
			bCreated =false;
		}
		else 
		{			
			// The dialog cannot be cancelled, so input is blocked until NoteCreatedRunnable
			// dismisses it.
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setProgressStyle(0);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please Wait...");
			progressDialog.show();
			
			
			// Edits go into a clone, so the note given to setNote is left as it was and the
			// listener receives the clone; setNote must have been called before Done in either
			// mode.
			JournalItem itemClone = note.clone();
			
			itemClone.setText(noteText);
			itemClone.setTitle(noteTitle);
			// The runnable's constructor resets bResult to false before the task is built, so
			// success is reported only if the task sets it back to true.
			ResultStatus status = new ResultStatus(true,"");
			CustomThreadPoolExecutor noteTask = CustomApplication.getJournalThreadPool();
			if( mMode == CREATE_NOTE )
			{
				// A new note gets a random UUID string as its default id before the create task
				// runs.
				String default_id = UUID.randomUUID().toString();
				itemClone.setDefaultId(default_id);
				JournalCreateTask mTask = new JournalCreateTask(0, itemClone,status,new NoteCreatedRunnable(itemClone,status));
				noteTask.submitTask(mTask);
			}
			else if( mMode == EDIT_NOTE )
			{
				JournalUpdateTask mTask = new JournalUpdateTask(2, itemClone,status,new NoteCreatedRunnable(itemClone,status));
				noteTask.submitTask(mTask);
			}
		}
		
		return bCreated;
	}
	
	/**
	 * Mutable holder shared by a task and its completion runnable; sMessage is handed to
	 * onNoteIsNotCreated on failure.
	 */
	public static class ResultStatus
	{
		public boolean bResult=true;
		public String sMessage="";
				
		public ResultStatus(boolean result,String sMessage)
		{
			this.bResult = result;
			this.sMessage = sMessage;			
		}
	}

	/**
	 * Completion callback handed to each create or update task; it works on the outer view's
	 * progressDialog and mListener.
	 */
	public class NoteCreatedRunnable implements Runnable 
	{
		JournalItem note=null;
		ResultStatus status=null;
		public NoteCreatedRunnable(JournalItem note,ResultStatus status)
		{
			this.note=note;
			this.status = status;			
			status.bResult = false;
		}

		@Override
		public void run() {
			// progressDialog is the outer view's field, so this dismisses the most recently shown
			// dialog.
			if( progressDialog != null )
			{
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}

			// Notify the listener of the result
			if( status.bResult )
			{
				note.setText(note.getText());
				note.setTitle(note.getTitle());
				note.setDefaultId(note.getDefaultId());
				
				// With no listener set, the result is dropped.
				if( mListener != null )
					mListener.onNoteCreated(note);
			}
			else
			{
				if( mListener != null )
					mListener.onNoteIsNotCreated(status);
			}
		}
	}
	
	public interface CreateNoteListener
	{
		void onNoteCreated(JournalItem item);
		void onNoteIconClicked(JournalItem item);
		void onNoteIsNotCreated(ResultStatus status);
	}
	
	CreateNoteListener mListener = null;
	
	public void setNoteCreatedListener(CreateNoteListener listener)
	{
		mListener = listener;
	}
	
	public void hideViewHeader()
	{
		mHeader.setVisibility(View.GONE);
	}
	
	public void showViewHeader()
	{
		mHeader.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Picks the note icon for the mode; any other value leaves the icon as it was.
	 */
	public void setMode(int state)
	{
		mMode = state;
		if( mMode == CREATE_NOTE )
			mNoteIcon.setImageResource(R.drawable.icon_book);
		else if( mMode == EDIT_NOTE )
			mNoteIcon.setImageResource(R.drawable.icon_app);
	}
	
	/**
	 * The title is always copied; in create mode the text is cleared, in edit mode it is prefilled
	 * with the cursor placed at its end.
	 */
	public void setNote(JournalItem note)
	{
		this.note = note;
		mNoteTitle.setText(note.getTitle());
		if( mMode == CREATE_NOTE )
			mNoteText.setText("");
		else if( mMode == EDIT_NOTE )
		{
			mNoteText.setText(note.getText());
			mNoteText.setSelection(note.getText().length(), note.getText().length());
		}
	}
	
	public boolean isOpen()
	{
		return isOpen;
	}
		
	/**
	 * Opening slides the view up from one view height below into place; closing slides it down by
	 * its height while fading, and the end listeners finish the visibility and keyboard changes.
	 */
	public void toggle() 
	{
		// Passing true makes the children share the set's interpolator, so the accelerate curve
		// set below applies to both the slide and the fade.
		AnimationSet set = new AnimationSet(true);

		isOpen = !isOpen;
		
		TranslateAnimation animation = null;
		if (isOpen)
		{
			this.setVisibility(View.VISIBLE);
			// we are opening so we want to set the listeners respectively
			animation = new TranslateAnimation(0.0f, 0.0f, getHeight(), 0.0f);
			animation.setAnimationListener(openListener);
		} 
		else 
		{
			animation= new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight());
			animation.setAnimationListener(collapseListener);
			
			// Set it to fade out on close 
			set.addAnimation(fadeOut);
		}
		
		
		set.addAnimation(animation);

		set.setDuration(speed);
		set.setInterpolator(new AccelerateInterpolator(1.0f));
		startAnimation(set);
	}
	
	public void showKeyboard()
	{
		mNoteText.requestFocus();
		// The input method service is looked up through the application context.
		InputMethodManager imm = (InputMethodManager) CustomApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(mNoteText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) CustomApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    
	    if (imm.isActive())
	        imm.hideSoftInputFromWindow(mNoteText.getWindowToken(), 0);
	}

	/**
	 * The keyboard is shown only once the slide-in has finished.
	 */
	Animation.AnimationListener openListener = new Animation.AnimationListener(){
		@Override
		public void onAnimationEnd(Animation a)
		{
			showKeyboard();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

	};

	Animation.AnimationListener collapseListener = new Animation.AnimationListener()
	{

		@Override
		public void onAnimationEnd(Animation a) 
		{
			// Hiding only after the animation ends lets the slide-down be seen.
			setVisibility(View.GONE);
			hideKeyboard();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
	};
}
