/*
 * Slide-up panel that lists the user's notes or highlights from the local journal database. From
 * it the user can delete rows, hand a highlight to the listener, or edit a note in place. toggle
 * opens and closes the panel, and refreshView, through getAdapter, attaches the cursor adapter for
 * the current tab. A ViewFlipper switches between the list (child 0) and the note editor (child
 * 1), and the header buttons act differently on each child. Pull-to-refresh, and opening while
 * connected, run GetDataTask, which syncs the journal and then reloads the cursors; deletions run
 * on a shared thread pool and report back through DeletionFinished.
 */
package com.welberia.ebible.journals.view;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welberia.ebible.App;
import com.welberia.ebible.BaseActivity;
import com.welberia.ebible.BibleEngine;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Header;
import com.welberia.ebible.R;
import com.welberia.ebible.SlideAnimator;
import com.welberia.ebible.database.HighlightDataBase;
import com.welberia.ebible.scripture.data.JournalItem;
import com.welberia.ebible.scripture.data.JournalItemDetails;
import com.welberia.ebible.usertasks.CustomThreadPoolExecutor;
import com.welberia.ebible.usertasks.JournalRemoveTask;

public class JournalsView extends LinearLayout implements JournalListAdapter.OnItemDeleteListener {

	// 2 = notes, 5 = highlights
	private int listItemType = 2;
	/**
	 * Duration in milliseconds for the whole open or close animation set built in toggle.
	 */
	private int speed=300;
	private Animation fadeOut = null;
	/**
	 * Flipped by toggle; taps on list rows are ignored while this is false.
	 */
	private boolean isOpen=false;
	private Button mNotesButton=null;
	private Button mHighlightsButton=null;
	LinearLayout mBottomPanel=null;
	public ListView journalListView=null;
	
	JournalListAdapter mNotesAdapter=null;
	JournalListAdapter mHighlightsAdapter=null;
	/**
	 * Whichever of the two adapters is attached to the list; set by getAdapter and cleared when
	 * the close animation ends.
	 */
	JournalListAdapter mCurrentAdapter = null;
	ViewFlipper mFlipper=null;
	Animation rightAnimation=null;
	Animation leftAnimation=null;
	
	JournalsViewListener mListener=null;
	App mActivity=null;
	
	public JournalsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires the view to be inflated inside an App activity, which is then used for
		// alerts and animation contexts.
		mActivity=(App) context;
        LayoutInflater inflator=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate(R.layout.journals, this, true);
        
        fadeOut = AnimationUtils.loadAnimation (context, R.anim.fade_out);
        mBottomPanel = (LinearLayout)findViewById(R.id.bottom_panel);
        mPullRefreshListView=(PullToRefreshListView) findViewById(R.id.pulltorefreshlist);
        journalListView = mPullRefreshListView.getRefreshableView();
        mHeader=(Header)findViewById(R.id.journals_header);

		mNotesButton = (Button)findViewById(R.id.btnNotes);
		mHighlightsButton = (Button)findViewById(R.id.btnHighlights);
       
		mNoteView = (CreateNotesView)findViewById(R.id.journals_create_notes_view);
		mFlipper = (ViewFlipper)findViewById(R.id.journals_note_flipper);
		
		// The editor's own header is hidden, so this view's header is relabelled by
		// showSingleNoteHeader and showJournalsHeader instead.
		mNoteView.hideViewHeader();
		mNoteView.setNoteCreatedListener(new CreateNotesView.CreateNoteListener(){

			@Override
			public void onNoteCreated(JournalItem note) {
				// A new note changes the notes table, so the notes adapter gets a fresh cursor
				// before the view slides back to the list.
				Cursor c=HighlightDataBase.getInstance().getNotesCursor();
		    	mNotesAdapter.changeCursor(c);
					
		    	showJournalsList();
			}

			@Override
			public void onNoteIconClicked(JournalItem note) {
				mNoteView.hideKeyboard();
				if(mListener!=null){
					mListener.onJournalsItemClicked(note);
				}
			}

			@Override
			public void onNoteIsNotCreated(CreateNotesView.ResultStatus data) {
				mNoteView.hideKeyboard();
				
				// Only a failed result shows the alert; a successful one needs nothing here.
				if(!data.bResult){
					mActivity.showAlertNote(data.sMessage);
					return;
				}
			}
			
		});
		
		leftAnimation=SlideAnimator.inFromLeftAnimation(mActivity, 300);
		leftAnimation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs once the list has slid back in: the tab bar hidden by showSingleNote
				// returns and the header reverts to the list labels.
				mBottomPanel.setVisibility(VISIBLE);
				showJournalsHeader(false);
			}
			@Override
			public void onAnimationStart(Animation animation) {
				mNoteView.hideKeyboard();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
		});

		rightAnimation=SlideAnimator.inFromRightAnimation(mActivity, 300);
		rightAnimation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				// The keyboard and header change wait until the editor has fully slid in.
				mNoteView.showKeyboard();
				showSingleNoteHeader();
			}
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
		});
		
		showJournalsHeader(false);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-to-refresh performs the same sync as opening the panel; onPostExecute ends
				// the spinner.
				new GetDataTask().execute();			
			}
        });
        
        journalListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				
				if(isOpen){
					JournalItemDetails itemDetails;
					// The cast follows the tab: the notes tab shows NoteListItem rows, and any
					// other tab is treated as HighlightListItem rows.
					if(listItemType==2){
						NoteListItem item=(NoteListItem)view;
						itemDetails=item.getNote();
					}else{
						HighlightListItem item=(HighlightListItem)view;
						itemDetails=item.getHighlight();
					}
					
					// The row holds only details, so the full item is reloaded from the database
					// by its server and default ids.
					JournalItem h=HighlightDataBase.getInstance().getHighlightByID(
							itemDetails.getServerId(), itemDetails.getDefaultId());
					
					// Both branches need a listener. With one set, a category 2 item (a note)
					// opens in the editor and anything else is handed to the listener.
					if(mListener!=null){
						if(h.getCategoryInt()==2){
							showSingleNote(h);
						}else{
							mListener.onJournalsItemClicked(h);
						}
					}					
				}

			}
        });
        
        journalListView.setHeaderDividersEnabled(true);
        
		mHeader.setHeaderListener(new Header.HeaderListener(){
			
			@Override
			public void onRightButtonClicked() {
				// On the editor child the right button saves; when createNote returns false the
				// view goes back to the list.
				if(mFlipper.getDisplayedChild()==1){
					if(!mNoteView.createNote()){
						showJournalsList();
					}
				}else{				
					// On the list it toggles delete mode, but only when the list has rows; the
					// label names the action the next tap performs.
					if(mCurrentAdapter.getCount()>0){
						mCurrentAdapter.setEditing(mCurrentAdapter.isEditing()?false:true);
						if(mCurrentAdapter.isEditing()){
							mHeader.setRightButtonText("Done ");
						}else{
							mHeader.setRightButtonText(" Edit ");
						}
					}
				}
			}
			
			@Override
			public void onLeftButtonClicked() {
				// The left button closes the whole panel from the list and returns to the list
				// from the editor.
				if(mFlipper.getDisplayedChild()==0){
					toggle();
				}else{
					showJournalsList();
				}
			}

			@Override
			public void onSearchButtonClicked() {}			
		});
		
		mNotesButton.setOnClickListener(tabItemClickListener);
		mHighlightsButton.setOnClickListener(tabItemClickListener);		
	}
		
	private void showSingleNote(JournalItem note) {
		// Loads the note in edit mode, hides the tab bar and flips forward to the editor;
		// rightAnimation's end handler then shows the keyboard and header.
		mNoteView.setMode(CreateNotesView.EDIT_NOTE);
		mNoteView.setNote(note);
		mBottomPanel.setVisibility(GONE);
		mFlipper.setInAnimation(rightAnimation);
		mFlipper.setOutAnimation(SlideAnimator.outToLeftAnimation(mActivity, 300));
		mFlipper.showNext();
	}
	
	private void showJournalsList(){
		// Forcing child 1 first means showPrevious always lands on the list child with the
		// slide-in-from-left animation, whichever child was showing.
		mFlipper.setDisplayedChild(1);
		mFlipper.setInAnimation(leftAnimation);
		mFlipper.setOutAnimation(SlideAnimator.outToRightAnimation(mActivity, 300));
		mFlipper.showPrevious();
	}
	
	private void showJournalsHeader(boolean editing){
		mHeader.setLeftButtonText("Close");
		mHeader.setHeaderTitle("Notes");
		if(editing){
			mHeader.setRightButtonText("Done ");
		}else{
			mHeader.setRightButtonText(" Edit ");
		}
	}
	
	private void showSingleNoteHeader(){
		mHeader.setLeftButtonText("Cancel");
		mHeader.setHeaderTitle("Note");
		mHeader.setRightButtonText("Done ");
	}
	
	/**
	 * Returns whether the journals view is open.
	 */
	public boolean isOpen(){
		return isOpen;	
	}
	
	CreateNotesView mNoteView;
	public void setJournalsViewListener(JournalsViewListener listener){
		mListener=listener;
	}
	
	public void toggle()
	{
		// True makes the child animations share the set's interpolator, which is set below.
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation a;
		
		// Flipped first, so each branch below handles the state being entered.
		isOpen=isOpen?false:true;
		
		if (isOpen)
		{				
			// The adapter is attached before the view becomes visible, so the slide-in shows
			// filled rows; the translate moves from one view height below up to zero.
			refreshView();
			setVisibility(VISIBLE);
			a = new TranslateAnimation(0, 0,
										getHeight(), 0);
							
			a.setAnimationListener(openAnimationListener);
			mNotesButton.setSelected(true);
			mHighlightsButton.setSelected(false);
			showJournalsHeader(false);
			// With the animations cleared, the jump to the list child is instant, and the tabs,
			// header and bottom panel are reset to the notes list.
			mFlipper.setInAnimation(null);
			mFlipper.setOutAnimation(null);
			mFlipper.setDisplayedChild(0);
			mBottomPanel.setVisibility(VISIBLE);
		}		
		else
		{
			// The listener hears about closing before the animation starts; teardown waits for
			// closeAnimationListener.
			if(mListener!=null){
				mListener.onJournalsWindowClosing();
			}
			
			a = new TranslateAnimation(0, 0,
										0, getHeight());
			a.setAnimationListener(closeAnimationListener);
			animationSet.addAnimation(fadeOut);					
			// Resetting to notes here keeps the next open consistent with the Notes tab selected
			// on open.
			listItemType = 2;
		}

		animationSet.addAnimation(a);        
        // Duration set on the set applies to both the fade and the translate, so the whole move
        // takes speed ms.
        animationSet.setDuration(speed);
		animationSet.setInterpolator(new AccelerateInterpolator(1.0f));
		startAnimation(animationSet);
	}
	 
	 private OnClickListener tabItemClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			
			// Tapping the already selected tab does nothing. Otherwise the tabs swap based on the
			// current type, so which button was tapped is never checked.
			if(!v.isSelected()){				
				if(listItemType!=2){
					mNotesButton.setSelected(true);
					mHighlightsButton.setSelected(false);
					listItemType = 2;
					mHeader.setHeaderTitle("Notes");
				}else{
					mNotesButton.setSelected(false);
					mHighlightsButton.setSelected(true);
					listItemType = 5;
					mHeader.setHeaderTitle("Highlights");
				}
				// A new tab starts out of delete mode, matching refreshView, which clears editing.
				mHeader.setRightButtonText(" Edit ");
				refreshView();
			}
			
		}
		 
	 };
	 
	 
	 Animation.AnimationListener openAnimationListener = new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation)
			{
				if(mListener!=null){
					mListener.onJournalsWindowVisible();
				}
				// Sync runs only with a connection; setRefreshing shows the spinner until
				// onPostExecute calls onRefreshComplete.
				if(BaseActivity.isConnected()){
					new GetDataTask().execute();
					mPullRefreshListView.setRefreshing(true);
				}
			}
			
			public void onAnimationRepeat(Animation animation){}
			public void onAnimationStart(Animation animation){}
			
		};
		
		Animation.AnimationListener closeAnimationListener = new Animation.AnimationListener() {
		
			public void onAnimationEnd(Animation animation)
			{
				// Detaching the adapters and passing a null cursor releases the database cursors
				// while the panel is closed; getAdapter rebuilds them lazily on the next open.
				setVisibility(GONE);
				journalListView.setAdapter(null);
				if(mNotesAdapter!=null){
					mNotesAdapter.changeCursor(null);
					mNotesAdapter=null;
				}
				if(mHighlightsAdapter!=null){
					mHighlightsAdapter.changeCursor(null);
					mHighlightsAdapter=null;
				}				
				mCurrentAdapter=null;
			}
			
			public void onAnimationRepeat(Animation animation){}
			public void onAnimationStart(Animation animation){}
			
		};
		
		private Header mHeader;
	
	private class GetDataTask extends AsyncTask<Void, Void, String[]> 
	{

		@Override
		protected String[] doInBackground(Void... params) 
		{
			// Runs off the UI thread; the result is always null because onPostExecute reads the
			// database again instead.
			BibleEngine.syncUserJournal();
			return null;
		}

		@Override
		protected void onPostExecute(String[] result)
		{
						
			// Runs on the UI thread; only adapters that still exist are reloaded, since closing
			// the panel nulls them.
			if(mNotesAdapter!=null){
				Cursor c=HighlightDataBase.getInstance().getNotesCursor();
				mNotesAdapter.changeCursor(c);
			}
			
			if(mHighlightsAdapter!=null){
				Cursor c=HighlightDataBase.getInstance().getHighlightsCursor();
				mHighlightsAdapter.changeCursor(c);
			}

			if(mListener!=null){
				mListener.onJournalsRefreshFinished();
			}
			
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}		
	}

	public void removeItemAtPosition(int position){
		JournalItemDetails highlight=null;
		
		View view=null;
		// Row tags hold the cursor position set by the adapter, while position also counts list
		// header views, so the header count is added before comparing; only rows on screen are
		// children.
		for(int index=0;index<journalListView.getChildCount();index++){
			view=journalListView.getChildAt(index);
			if(view instanceof HighlightListItem || view instanceof NoteListItem){
				int itemTag=((Integer)view.getTag())+journalListView.getHeaderViewsCount();
				if(itemTag==position){
					break;
				}
			}
		}
		
		// The adapter type decides which row class and getter supply the details.
		if(mCurrentAdapter instanceof HighlightsAdapter){
			HighlightListItem item=(HighlightListItem)view;
			highlight=item.getHighlight();
		}else if(mCurrentAdapter instanceof NotesAdapter){
			NoteListItem item=(NoteListItem)view;
			highlight=item.getNote();
		}
		
		CustomThreadPoolExecutor journalTasks = CustomApplication.getJournalThreadPool();		
		JournalItem h=HighlightDataBase.getInstance().getHighlightByID(
				highlight.getServerId(), highlight.getDefaultId());	
		// Same removal path as onItemDeleted; DeletionFinished runs when the task finishes.
		JournalRemoveTask task = new JournalRemoveTask(3, h, new DeletionFinished(h) );
		journalTasks.submitTask(task);
	}
	
	private class DeletionFinished implements Runnable{

		JournalItem highlight=null;
		
		public DeletionFinished(JournalItem highlight) {
			this.highlight=highlight;
		}
		
		@Override
		public void run() {			
			// post moves the refresh onto the UI thread, whichever thread the task calls back on.
			JournalsView.this.post(new Runnable(){

				@Override
				public void run() {
					// Category 2 refreshes the notes list; highlights and underlines refresh the
					// highlights list.
					if(highlight.getCategoryInt()==2 && mNotesAdapter!=null){
						mNotesAdapter.changeCursor(HighlightDataBase.getInstance().getNotesCursor());
					}
					
					if(highlight.getCategoryInt()!=2 && mHighlightsAdapter!=null){					
						mHighlightsAdapter.changeCursor(HighlightDataBase.getInstance().getHighlightsCursor());
					}
					
					if(mListener!=null){
						mListener.onJournalsItemDeleted(highlight);
					}
					
					// When the last row is gone, the button goes back to " Edit " rather than
					// offering Done on an empty list.
					if(mCurrentAdapter!=null && mCurrentAdapter.getCount()==0){
						mHeader.setRightButtonText(" Edit ");
					}
				}				
			});
		}		
	}
	
	/**
	 * Called by the current adapter, registered in refreshView, when a row's deletion is
	 * confirmed; looks up the stored item and queues its removal.
	 */
	@Override
	public void onItemDeleted(JournalItemDetails highlight) {
		CustomThreadPoolExecutor journalTasks = CustomApplication.getJournalThreadPool();		
		JournalItem h=HighlightDataBase.getInstance().getHighlightByID(
				highlight.getServerId(), highlight.getDefaultId());	
		JournalRemoveTask task = new JournalRemoveTask(3, h, new DeletionFinished(h) );
		journalTasks.submitTask(task);				
	}
	
    public void refreshView(){
		// Called on open and on each tab change. Editing is cleared so a list never opens in
		// delete mode, and this view becomes the adapter's delete listener.
		mCurrentAdapter = getAdapter();		
		journalListView.setAdapter(mCurrentAdapter);				
		mCurrentAdapter.setEditing(false);
		mCurrentAdapter.setOnItemDeletedListener(JournalsView.this);		
    }
    
    private JournalListAdapter getAdapter(){
    	
    	// Each adapter is built once with its own cursor and reused until the close animation
    	// drops it; with autoRequery false, cursors are swapped by hand with changeCursor.
    	if(listItemType==2){
    		if(mNotesAdapter==null){
    			Cursor c=HighlightDataBase.getInstance().getNotesCursor();
    			mNotesAdapter = new NotesAdapter(getContext(), c, false);
    		}
    		mCurrentAdapter=mNotesAdapter;
    	}else{
    		if(mHighlightsAdapter==null){
    			Cursor c=HighlightDataBase.getInstance().getHighlightsCursor();
    			mHighlightsAdapter = new HighlightsAdapter(getContext(), c, false);
    		}
    		mCurrentAdapter=mHighlightsAdapter;
    	}
    	return mCurrentAdapter;
    }
    
    public PullToRefreshListView mPullRefreshListView;
    
    /**
     * Callbacks to the host; every call site checks for null, so setting a listener is optional.
     */
    public interface JournalsViewListener{
    	public void onJournalsItemClicked(JournalItem item);
    	public void onJournalsItemDeleted(JournalItem item);
    	public void onJournalsWindowVisible();
    	public void onJournalsWindowClosing();
    	public void onJournalsRefreshFinished();
    }
}
