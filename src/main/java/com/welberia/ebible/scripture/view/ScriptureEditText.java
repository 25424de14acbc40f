/*
 * An Android text view for scripture that turns taps, long presses and selection-bar actions into
 * journal and question features. Highlight, underline and note actions are queued on the shared
 * journal thread pool, and their callback reloads the highlights from the database and redraws
 * them. updateHighlight and updateQuestions rebuild the drawn highlights and the note and question
 * markers from the current Scripture. They expect this view to sit in a RelativeLayout whose child
 * 1 is a NotesView and child 2 is a QuestionsView, inside a ScrollView. Most handlers dereference
 * scripture_, so setScripture must run before user interaction.
 */
package com.welberia.ebible.scripture.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.welberia.ebible.App;
import com.welberia.ebible.CompareToolActivity;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Question;
import com.welberia.ebible.R;
import com.welberia.ebible.ScriptureLocation;
import com.welberia.ebible.User;
import com.welberia.ebible.database.ExplainDataBase;
import com.welberia.ebible.database.HighlightCursor;
import com.welberia.ebible.database.HighlightDataBase;
import com.welberia.ebible.database.QuestionsDatabase;
import com.welberia.ebible.journals.view.CreateNotesView;
import com.welberia.ebible.plans.PlanDetails;
import com.welberia.ebible.scripture.data.CrossRefClickListener;
import com.welberia.ebible.scripture.data.HighlightColors;
import com.welberia.ebible.scripture.data.JournalItem;
import com.welberia.ebible.scripture.data.JournalItemDetails;
import com.welberia.ebible.scripture.data.Scripture;
import com.welberia.ebible.scripture.data.Section;
import com.welberia.ebible.scripture.data.Translation;
import com.welberia.ebible.scripture.data.Verse;
import com.welberia.ebible.usertasks.CompareToolTask;
import com.welberia.ebible.usertasks.CustomThreadPoolExecutor;
import com.welberia.ebible.usertasks.JournalCreateTask;
import com.welberia.ebible.usertasks.JournalRemoveTask;
import com.welberia.ebible.usertasks.JournalUpdateTask;
import com.welberia.ebible.usertasks.TaskResults;
import com.welberia.ebible.usertasks.TaskRunnable;
import com.welberia.ebible.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;

public class ScriptureEditText extends ScriptureEditTextBase implements CrossRefClickListener
{
	protected final String TAG = getClass().getSimpleName();
    
    /**
     * Current passage; null until setScripture is called, and several handlers guard against that.
     */
    Scripture scripture_;
    HighlightColors mColors;
    Handler handler_;
    /**
     * Clears the temporary verse highlight drawn by scrollToVerse; it is posted on handler_ after
     * a delay.
     */
    HideVerseHighlightRunnable updateHighlights_;
    ScriptureView mScriptureView;
    /**
     * Scroll target in pixels, stored in a field so the posted runnable in scrollToVerse can read
     * it later.
     */
    private int scrollLocation;
    App mActivity;
    public String name;
    
    User user;
    
    public ScriptureEditText(Context context, AttributeSet attribSet) 
    {
		super(context, attribSet);

		mScriptureView = null;
		mActivity = null;
        scripture_ = null;
        
        // The hosting context must be an App activity, or this cast fails while the view is
        // inflated.
        mActivity = (App)context;
        mColors = HighlightColors.getInstance();
    	name = "uninitialized";
    	// The user is fetched once here, so later login checks all read this same object.
    	user = CustomApplication.getUser_2();
        updateHighlights_ = new HideVerseHighlightRunnable();
        
        this.setOnCreateActionBarListener(new OnCreateActionBarListener() 
        {
			@Override
			public void onCreateHighlight(int startPos, int endPos, String colorCode) 
			{
		    	if (user.isLoggedIn())
		    	{
		    		JournalItem h;
		    		// A null result means no highlight could be built from the offsets, so the
		    		// user is asked to select a phrase.
		    		h = scripture_.addHighlight(startPos, endPos, "highlight", colorCode);
	    			if (h == null)
	    			{
	    				Toast.makeText(getContext(), "Please select phrase to highlight", Toast.LENGTH_SHORT).show();
	    				return;
	    			}
	    			h.setHighlightedPhrase(getText().toString().substring(startPos, endPos));
	    			
					CustomThreadPoolExecutor threadPool = CustomApplication.getJournalThreadPool();
					// The UpdateHighlightsRunnable callback reloads the stored highlights once the
					// task ends, while the updateHighlight call below redraws at once from the
					// in-memory list that addHighlight already changed.
					JournalCreateTask task = new JournalCreateTask(0, h, null, new UpdateHighlightsRunnable());
					
					threadPool.submitTask(task);
					updateHighlight();
				}
		    	else
		    		mActivity.freeAccountRequiredDialog();
				hideControllers();
			}

			@Override
			public void onCopySelection(int startPos, int endPos) 
			{
        		// Word locations are five-element arrays filled by Scripture, and index 2 holds
        		// the verse id used in the URL below.
        		int[] startWordLocation = new int[5];
        		int[] endWordLocation = new int[5];
        		//offset for character selection
        		scripture_.findWordLocationLeft(startPos, startWordLocation, 0);
        		scripture_.findWordLocationRight(endPos, endWordLocation, 0);
        		// Builds a new-question link on the app's server for the verse-id range of the
        		// selection.
        		String url = "https://" + App.getServer()+"/questions/new?start_verse_id="+Integer.toString(startWordLocation[2])+"&end_verse_id="+Integer.toString(endWordLocation[2]);
        		Utils.openURL(url);
			}

			@Override
			public void onAddNote(int startPos, int endPos) 
			{
				hideControllers();
				if (user.isLoggedIn())
		    	{
					createNote(startPos, endPos);
		    	}
				else
					mActivity.freeAccountRequiredDialog();
			}

			@Override
			public void onExplainHighlight(int startPos, int endPos) 
			{
				hideControllers();
	        	if (user.isLoggedIn())
				{	
	        		if (ExplainDataBase.isDatabaseExist())
					{
						// The verse is found from the selection start only, so a multi-verse
						// selection opens the explain view at its first verse.
						Verse verse = scripture_.findVerseByOffset(startPos);
						ScriptureLocation location = new ScriptureLocation(scripture_.getTranslation(), 
																		scripture_.getBook(), 
																		scripture_.getChapter());
						location.setVerse(verse.getNumber());
						location.setScripture(scripture_);
						mActivity.showExplainView(location, scripture_);
					}
		    		else
					mActivity.showDownloadExplainDBDlg();
				}
				else
					mActivity.freeAccountRequiredDialog();
			}

			@Override
			public void onUnderlineSelection(int startPos, int endPos) 
			{
		    	if (user.isLoggedIn())
		    	{
		    		JournalItem h;
		    		// Underlines carry no colour, so the option is passed as null.
		    		h = scripture_.addHighlight(startPos, endPos, "underline", null);
		    		if (h == null)
	    			{
	    				Toast.makeText(getContext(), "Please select phrase to underline", Toast.LENGTH_SHORT).show();
	    				return;
	    			}

		    		h.setHighlightedPhrase(getText().toString().substring(startPos, endPos));	    			
					CustomThreadPoolExecutor threadPool = CustomApplication.getJournalThreadPool();
					JournalCreateTask task = new JournalCreateTask(0, h, null, new UpdateHighlightsRunnable());
					
					threadPool.submitTask(task);
					updateHighlight();
		    	}
		    	else
		    		mActivity.freeAccountRequiredDialog();
				hideControllers();
			}

			@Override
			public void onShadowHighlights(int startPos, int endPos) 
			{
			}

			@Override
			public void onCompare(int startPos, int endPos) 
			{
				// Same steps as the edit bar's onCompare below.
				int[] startWordLocation = new int[5];
        		int[] endWordLocation = new int[5];
        		scripture_.findWordLocationLeft(startPos, startWordLocation, 0);
        		scripture_.findWordLocationRight(endPos, endWordLocation, 0);
        		//verify the end location comes after the start location
        		for (int i=0; i<5; i++)
        		{
        			// Compares the two locations index by index and stops at the first one that
        			// differs. For example, start {4,2,...} and end {4,1,...} differ at index 1
        			// with start greater, so the action is dropped. Equal arrays fall through and
        			// the compare goes ahead.
        			if (startWordLocation[i] < endWordLocation[i])
        				break;
        			else if (startWordLocation[i] > endWordLocation[i])
        			{
        				hideControllers();
        				return;
        			}	
        		}
        		
        		String highlightVerse = scripture_.getBook() + " ";
        		// The verse number is added only when the chapter is not 0. For book "John",
        		// chapter 3, verses 16 to 18 the label is "John 3:16 - 18". With chapter 0 the " -
        		// end" suffix is still added when the verse numbers differ.
        		highlightVerse += scripture_.getChapter() + (scripture_.getChapter() == 0 ? "" : ":" + startWordLocation[3]);
        		if (startWordLocation[3] != endWordLocation[3])
        			highlightVerse += " - " + endWordLocation[3];
				CustomThreadPoolExecutor threadPool = CustomApplication.getJournalThreadPool();
				CompareToolRunnable compareToolRunnable = new CompareToolRunnable(startWordLocation[2], 
																				endWordLocation[2], 
																				highlightVerse);
				// The task fetches comparison data for the verse-id range, and CompareToolRunnable
				// opens the compare screen with the result.
				CompareToolTask task = new CompareToolTask(startWordLocation[2], 
															endWordLocation[2], 
															-1, 
															null,
															compareToolRunnable);
				threadPool.submitTask(task);
				hideControllers();
			}        
        });
        
        this.setOnEditActionBarListener(new OnEditActionBarListener() 
        {
			@Override
			public void onRemoveHighlight(Highlight h) 
			{
				CustomThreadPoolExecutor journalTasks = CustomApplication.getJournalThreadPool();
				// The view's Highlight keeps only the default id, so the JournalItem is looked up
				// again before removal.
				JournalRemoveTask task = new JournalRemoveTask(3, 
																scripture_.getHighlightByDefaultId(h.highlightId_),
																new UpdateHighlightsRunnable());
				journalTasks.submitTask(task);
				updateHighlight();
				hideEditActionBar();
			}

			@Override
			public void onCreateNote(int startPos, int endPos) 
			{
				hideEditActionBar();
				createNote(startPos, endPos);
			}

			@Override
			public void onUpdateHighlight(Highlight h, int hType, String hColor) 
			{
				// hType 0 turns the item into a highlight with the new colour, and hType 1 turns
				// it into an underline while its stored option stays as it was. Any other value
				// keeps the category and still sends an update.
				JournalItem update_h = scripture_.getHighlightByDefaultId(h.highlightId_);
				
				if (hType == 0)
				{
					update_h.setCategory("highlight");
					update_h.setOption(hColor);
				}
				else if (hType == 1)
				{
					update_h.setCategory("underline");
				}
				JournalUpdateTask updateTask = new JournalUpdateTask(2, 
																	update_h, 
																	null, 
																	new UpdateHighlightsRunnable());
				CustomThreadPoolExecutor journalTasks = CustomApplication.getJournalThreadPool();
				
				journalTasks.submitTask(updateTask);
				updateHighlight();
				// Text is reset after redrawing so the changed span style shows before the update
				// task's callback runs.
				setText(scripture_.getText());
				hideEditActionBar();
			}

			@Override
			public void onExplainHighlight(int startPos, int endPos) 
			{
				hideControllers();
				hideEditActionBar();
				// No login check is made here, unlike the create bar's explain action.
				if (ExplainDataBase.isDatabaseExist())
				{
					Verse verse = scripture_.findVerseByOffset(startPos);
					ScriptureLocation location = new ScriptureLocation(scripture_.getTranslation(), 
																		scripture_.getBook(), 
																		scripture_.getChapter());
					location.setVerse(verse.getNumber());
					location.setScripture(scripture_);
					mActivity.showExplainView(location, scripture_);
				}
				else
					mActivity.showDownloadExplainDBDlg();
			}

			@Override
			public void onCompare(int startPos, int endPos) 
			{
				int[] startWordLocation = new int[5];
        		int[] endWordLocation = new int[5];
        		scripture_.findWordLocationLeft(startPos, startWordLocation, 0);
        		scripture_.findWordLocationRight(endPos, endWordLocation, 0);
        		//verify the end location comes after the start location
        		for (int i=0; i<5; i++)
        		{
        			if (startWordLocation[i] < endWordLocation[i])
        				break;
        			else if (startWordLocation[i] > endWordLocation[i])
        			{
        				hideControllers();
        				hideEditActionBar();
        				return;
        			}	
        		}
        		
        		String highlightVerse = scripture_.getBook() + " ";
        		highlightVerse += scripture_.getChapter() + (scripture_.getChapter() == 0 ? "" : ":" + startWordLocation[3]);
        		if (startWordLocation[3] != endWordLocation[3])
        			highlightVerse += " - " + endWordLocation[3];
				CustomThreadPoolExecutor threadPool = CustomApplication.getJournalThreadPool();
				CompareToolRunnable compareToolRunnable = new CompareToolRunnable(startWordLocation[2], 
																				endWordLocation[2], 
																				highlightVerse);
				CompareToolTask task = new CompareToolTask(startWordLocation[2], 
															endWordLocation[2], 
															-1, 
															null,
															compareToolRunnable);
				threadPool.submitTask(task);
				hideControllers();
				hideEditActionBar();
			}
        });

        this.setOnShadowActionBarListener(new OnShadowBarListener() 
        {	
			@Override
			public void onTranslationSelected(Highlight shadowHighlight) 
			{
				// Shadow highlights come from other translations. The translation switch happens
				// only when that translation is accessible, but the controllers are hidden in
				// either case.
				JournalItem item = scripture_.getHighlightByDefaultId(shadowHighlight.highlightId_);
				ScriptureLocation location = item.getHighlightLocation();
				if (Translation.isTranslationAccessible(location.getTranslation()))
					mActivity.selectTranslation(location);
				hideControllers();
			}
		});
        
        handler_ = new Handler();
	}

    public void showNoteList(ArrayList<NotesView.NoteItem> notes)
    {
		// Keeps the passage's journal items whose server id matches any note item, so the window
		// lists only the notes behind the tapped marker.
		ArrayList<JournalItem> highlights = scripture_.getHighlights();
		ArrayList<JournalItem> verseNotes = new ArrayList<JournalItem>();
		
		for (JournalItem h : highlights)
		{
			for (NotesView.NoteItem item : notes)
			{
				if (h.getId() == item.itemServerId)
				{
					verseNotes.add(h);
					break;
				}
			}
		}

		// The window is anchored at the first note's line, so notes must be non-empty.
		super.showNoteListWindow(verseNotes, notes.get(0).itemLine);
    }
	
	public void showQuestionsList(ArrayList<QuestionsView.QuestionItem> questions)
	{
		// Questions are passed straight through, and the list must be non-empty for the anchor
		// line.
		super.showNoteListWindow(questions, questions.get(0).itemLine);
	}
    
    public void setScriptureView(ScriptureView scriptureView)
    {
        mScriptureView = scriptureView;
    }
    
    public Scripture getScripture()
    {
        return scripture_;
    }
    
    public void setScripture(Scripture scripture)
    {
        scripture_ = scripture;
        // When the passage has no sections, nothing below runs: the text, highlights and questions
        // are not refreshed.
        ArrayList<Section> sections = scripture_.getSections();
        if (!sections.isEmpty())
        {
        	int[] activeStarts = null;
        	int[] activeEnds = null;
        	activeStarts = new int[sections.size()];
        	activeEnds = new int[sections.size()];

        	// Only the first section's title range is filled, and the other array entries stay 0.
        	// The end is set two characters past the title end.
        	for (int i=0; i<1; i++)
        	{
				activeStarts[i] = sections.get(i).getTitleStart();
				activeEnds[i] = sections.get(i).getTitleEnd() + 2;
        	}
        	
        	setTextInactiveRegions(activeStarts, activeEnds);
    		// Highlights and questions are rebuilt before setText so the new text is drawn with
    		// its markers.
    		updateHighlight();
    		updateQuestions();
    		setText(scripture_.getText());
        }
    }

	@Override
	public boolean onIsFootNoteOrCrossRefClicked(int offset) 
	{
        if (scripture_ != null)
        {
        	Verse verse = scripture_.findVerseByOffset(offset);
            if (verse != null)
            {
            	// Passing this lets a clicked cross-reference call back into onCrossRefClicked,
            	// which navigates to that location.
            	Spanned message = verse.isFootNoteOrCrossRefClicked(offset, this);
            	if (message != null)
            	{
            		showMessageWindow(message, offset);
            		return true;
            	}
            }
        }
        
        return false;
	}

    @Override
	public void onLongClicked(int startPos, int endPos)
	{
        if (scripture_ != null)
        {
	        Verse verse = scripture_.findVerseByOffset(startPos);
	        
	        if (verse != null)
	        {
	        	// Long presses on a subheading show no controllers, but the base class still
	        	// handles the press.
	        	if (!verse.isCharacterInsideSubHeading(startPos))
	        	{
	        		showControllers(verse.getNumber(), startPos, endPos);
	        	}
	        }
        }
        
        super.onLongClicked(startPos, endPos);
	}

    @Override
	public void onCharacterClicked(int charOffset) 
	{
        if (scripture_ != null)
        {
	        Verse verse = scripture_.findVerseByOffset(charOffset);
	        int[] verseContLimits = new int[2];
	        
	        if (verse != null)
	        {
	        	if (!verse.isCharacterInsideSubHeading(charOffset))
	        	{
	        		// A tap during a selection cancels it. Otherwise the tap selects the whole
	        		// content range of the tapped verse.
	        		if (isSelectionStarted())
	        		{
            			hideControllers();
	        		}
	        		else
	        		{
	        			verse.getContentLimits(verseContLimits);
	        			showControllers(verse.getNumber(), verseContLimits[0], verseContLimits[1]);
	        		}
	        	}
	        }
        }
        super.onCharacterClicked(charOffset);
	}

	@Override
	protected void onHighlightClicked(Highlight highlight) 
	{
		super.onHighlightClicked(highlight);
	}

	public void updateHighlight() 
	{
        if (scripture_ != null)
        {
    		ArrayList<JournalItem> highlights = scripture_.getHighlights();
    		
	        // Every drawn highlight and note marker is cleared first, so this method can be called
	        // again after any journal change without making duplicates.
	        removeAllHighlights();
	        
	        RelativeLayout parent = (RelativeLayout)this.getParent();
	        // The NotesView is assumed to be child 1 of the parent RelativeLayout.
	        NotesView notesView = (NotesView)parent.getChildAt(1);
	        notesView.setNoteItems(null);
	        notesView.setNoteViewListener(mActivity);
	       
	        if (highlights != null)
	        {
	        	ArrayList<NotesView.NoteItem> noteItemsList = new ArrayList<NotesView.NoteItem>();
	        	
	        	for (JournalItem h : highlights)
	        	{
	        		Highlight hi = new Highlight();
	        		String color;
	        		
	        		color = h.getOption();
	        		hi.highlightStart_ = scripture_.getJournalItemStartOffset(h);
        			hi.highlightEnd_ = scripture_.getJournalItemEndOffset(h);
	        		// Categories map to draw types: "highlight" becomes type 0 with its mapped
	        		// colour, and "underline" becomes type 1. An item whose category int is 2
	        		// becomes a note marker instead of a span.
	        		if (h.getCategory().compareTo("highlight") == 0)
	        		{
	        			hi.type = 0;
	        			hi.highlightColor_ = mColors.color(color);
	        		}
	        		else if (h.getCategory().compareTo("underline") == 0)
        				hi.type = 1;
	        		else if (h.getCategoryInt() == 2)
	        		{
	        			int[] limits = new int[2];
        				// A note marker sits on the line where its start verse's content begins.
        				Verse verse = scripture_.findVerseByNumber(h.getStartVerse());
        				
        				verse.getContentLimits(limits);
        				
        				int line = getLineForOffset(limits[0]);
        				NotesView.NoteItem item = null;
        				int topLine = -1;
        				
						// Before the text has a layout, topLine stays -1 and the note gets no
						// marker on this pass.
						if (getLayout() != null)
							topLine = getLayout().getLineTop(line) + getExtendedPaddingTop();

						int itemTopLine = topLine;
	        			
	        			if (itemTopLine != -1)
	        			{
		        			item = new NotesView.NoteItem();
		        			item.itemTopLine = itemTopLine;
		        			item.itemServerId = h.getId();
		        			item.itemDefaultId = h.getDefaultId();
		        			item.itemLine = line;
		        			noteItemsList.add(item);
	        			}

	        			// Notes skip addHighlight, so they appear only as markers in the
	        			// NotesView.
	        			continue;
	        		}
	        		
	        		hi.highlightId_ = h.getDefaultId();
	        		hi.id_ = h.getId();
	        		
	        		addHighlight(hi);
	            }

	        	if (user.shadowHighlights)
				{
					ArrayList<JournalItem> actualShadows = new ArrayList<JournalItem>();
					HighlightCursor cursor;
					// Shadow highlights come from the local database through a cursor and cover
					// whole verses, from the start verse through the end verse.
					cursor = (HighlightCursor)HighlightDataBase.getInstance().getScriptureShadowHighlights(scripture_);
					cursor.moveToFirst();
		
					for (int i=0; i<cursor.getCount(); i++)
					{
						JournalItemDetails details = cursor.getJournalItemDetails();
						JournalItem journal_item = cursor.getJournalItem();
		
						Highlight hi= new Highlight();
						
		            	hi.translation = details.getTranslation();
						Verse startVerse = scripture_.findVerseByNumber(details.getStartVerse());
						Verse endVerse = scripture_.findVerseByNumber(details.getEndVerse());
						hi.startVerseNumber = startVerse.getNumber();
						hi.endVerseNumber = endVerse.getNumber();
						// The start is moved two characters past the verse start offset, which
						// matches the +2 used for section titles in setScripture.
						hi.highlightStart_ = startVerse.getStartOffset() + 2;
						hi.highlightEnd_ = endVerse.getEndOffset();
						hi.highlightId_ = details.getDefaultId();
						hi.id_ = details.getId();
						actualShadows.add(journal_item);
						addShadowHighlight(hi);
						addShadowHighlightsToDraw(hi);
						cursor.moveToNext();
					}

					// The scripture's shadow list is replaced with exactly the rows drawn on this
					// pass.
					scripture_.setShadowHighlightList(actualShadows);
					cursor.close();
				}
	            
	            if (!noteItemsList.isEmpty())
	            	notesView.setNoteItems(noteItemsList);
	        }
        }
	}
	
	// -------------------------------------------------------------------------------------------------------------
    // Question Integration
    // -------------------------------------------------------------------------------------------------------------

    public void updateQuestions() 
    {
    	// This step is turned off entirely by the user's questionAnswares flag.
    	if (!user.questionAnswares)
    		return;
    	
        if (scripture_ != null)
        {
 	        RelativeLayout parent = (RelativeLayout)this.getParent();

	        // Before the view is attached there is no parent, so no question markers are built.
	        if (parent != null)
	        {
	        	QuestionsView questionsView = (QuestionsView)parent.getChildAt(2);
	    		ArrayList<Question> questions;
				QuestionsDatabase sql = QuestionsDatabase.getInstance();
				// Loads every stored question whose range falls between the passage's first and
				// last verse ids.
				questions = sql.getQuestionsForRange(scripture_.getStartVerseId(), scripture_.getEndVerseId());
				questionsView.setQuestionItems(null);
				questionsView.setQuestionViewListener(mActivity);
	        	
		        if (questions != null)
		        {
		        	ArrayList<QuestionsView.QuestionItem> questionItemsList = new ArrayList<QuestionsView.QuestionItem>();
		        	Verse prevVerse = null;
		        	
		        	for (Question q : questions)
		        	{
		        		int[] limits = new int[2];
	        			Verse v = scripture_.findVerseByID(q.start_verse_id);
	        			boolean missed_verse = false;
	        			
	        			// A question whose start verse id is not in this passage is placed on the
	        			// last verse that got a marker and is flagged bMissedVerse. If no verse
	        			// has a marker yet, the question is skipped.
	        			if (v == null)
	        				missed_verse = true;
	        			
	        			// questions on verses outside this scripture attach to the previous verse
	        			if (missed_verse)
	        				v = prevVerse;

        				if (v != null)
        				{
        					v.getContentLimits(limits);
        					
            				int line = getLineForOffset(limits[0]);
            				QuestionsView.QuestionItem item = null;
        					int topLine = -1;
        					
    						if (getLayout() != null)
    							topLine = getLayout().getLineTop(line) + getExtendedPaddingTop();

    						int itemTopLine = topLine;
    	        			
    	        			if (itemTopLine != -1)
    	        			{
    		        			item = new QuestionsView.QuestionItem();
    		        			item.itemTopLine = itemTopLine;
    		        			item.itemServerId = q.id;
    		        			item.itemDefaultId = Integer.toString(q.id);
    		        			item.itemLine = line;
    		        			item.text = "";
    		        			item.title = q.title;
    		        			item.bMissedVerse = missed_verse;
    		        			item.verseNumber = q.start_verse_id;
    		    			
    	        				questionItemsList.add(item);
    	        				// prevVerse advances only when a marker is actually added, so a
    	        				// fallback never points at a verse without one.
    	        				prevVerse = v;
    	        			}
        				}
		        	}
		        	
		        	if (!questionItemsList.isEmpty())
		            	questionsView.setQuestionItems(questionItemsList);
		        }
	        }
	        
        }
    }
    
    public void scrollToVerse(Integer verseNumber, boolean bHighlight)
    {
        if (verseNumber != null)
        {
        	int lineHeight = getLineHeight();
        	int[] limits = new int[2];
        	Verse verse = null;
            int line = -1;
            
	        if (scripture_ != null)
	        {
            	verse = scripture_.findVerseByNumber(verseNumber);
        		
	        	if (verse != null)
            	{
		        	// Verse limits are used for scrolling so the view lands on the start of the
		        	// verse. Content limits are used below for the temporary highlight.
		        	verse.getVerseLimits(limits);
		        	line = getLineForOffset(limits[0]);
            	}
	        }
        	
        	if (line != -1)
        	{
	            scrollLocation = getLayout().getLineTop(line);
                Utils.LOGD(TAG, "line height: " + lineHeight + 
                                " y coordinate: " + scrollLocation);
                
                // The scroll is posted so it runs on the UI thread after pending layout work. It
                // assumes this view's parent is inside a ScrollView.
                this.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RelativeLayout parent = (RelativeLayout)ScriptureEditText.this.getParent();   
                        ScrollView scriptureScroller = (ScrollView)parent.getParent();
                        scriptureScroller.smoothScrollTo(0, scrollLocation);
                    }                
                });
                                
	            if (bHighlight)
	            {
		        	verse.getContentLimits(limits);
		            highlightVerse(limits[0], limits[1]);
		            // Removing the pending clear first restarts the 3000 ms timer, so each new
		            // call keeps its highlight for the full three seconds.
		            handler_.removeCallbacks(updateHighlights_);
		            handler_.postDelayed(updateHighlights_, 3000);
	            }
        	}
        }
    }

	private class UpdateHighlightsRunnable implements Runnable
    {
		@Override public void run()
		{
			// Runs as the journal task's completion callback. It swaps in the stored highlights,
			// redraws them, then resets the text.
			ArrayList<JournalItem> actualHighlights = HighlightDataBase.getInstance().getScriptureHighlights(scripture_);
			
			scripture_.setHighlightList(actualHighlights);
    		updateHighlight();
    		setText(scripture_.getText());
		}
    }    
	
	private class HideVerseHighlightRunnable implements Runnable
    {
		@Override public void run()
		{
            removeVerseHighlight(); 
		}
    }

	/**
	 * Orders journal items by ascending start verse number; equal start verses compare as 0.
	 */
	class ShadowHighlightComparator implements Comparator<JournalItem> 
    {
		@Override
		public int compare(JournalItem lItem, JournalItem rItem) 
		{
			int lStartVerse = lItem.getStartVerse();
			int rStartVerse = rItem.getStartVerse();
			
			if (lStartVerse == rStartVerse)
				return 0;
			else if (lStartVerse < rStartVerse)
				return -1;
			else 
				return 1;
		}
    }
    
	private void createNote(int startPos, int endPos)
    {
    	int[] startWordLocation = new int[5];
		int[] endWordLocation = new int[5];
		// The five-element word locations fill the note's start and end fields: index 1 is the
		// paragraph id, 2 the verse id, 3 the verse number and 4 the location. Index 0 goes into
		// the constructor.
		scripture_.findWordLocationLeft(startPos, startWordLocation, 0);
        scripture_.findWordLocationRight(endPos, endWordLocation, 0);
        JournalItem note;
        
		note = new JournalItem("note", 
								scripture_.getBook(), 
								scripture_.getChapter(), 
								startWordLocation[0],
								scripture_.getBook(),
								scripture_.getChapter(), 
								endWordLocation[0],
								scripture_.getTranslation());
		note.setEndParagraphId(endWordLocation[1]);
		note.setEndVerseId(endWordLocation[2]);
		note.setEndVerse(endWordLocation[3]);
		note.setEndLocation(endWordLocation[4]);
		note.setStartParagraphId(startWordLocation[1]);
		note.setStartVerseId(startWordLocation[2]);
		note.setStartVerse(startWordLocation[3]);
		note.setStartLocation(startWordLocation[4]);
		// The title is taken from the verse range just set, so this line must stay after the
		// setters above.
		note.setTitle(note.getVerseLocationString());

		// Only in application mode 1 does the note get created and updated dates before the editor
		// opens.
		if (App.applicationMode == 1)
		{
			Date date = Utils.getCurrentLastDate();
			note.setCreatedAt(date);
			note.setUpdatedAt(date);
		}

		// The note is not saved here; it is handed to the create-note view.
		mActivity.showCreateNoteView(note, CreateNotesView.CREATE_NOTE);
    }

	private class CompareToolRunnable extends TaskRunnable
	{
		int startVerseId;
		int endVerseId;
		String locationStr_;
		
		public CompareToolRunnable(int startVerseId, int endVerseId, String locationStr) 
		{
			this.startVerseId = startVerseId;
			this.endVerseId = endVerseId;
			this.locationStr_ = locationStr;
		}
		
		@Override
		public void run() 
		{
			TaskResults<?> result = getTaskResult();
			// The task result is expected to be a JSONArray, and it is passed to the compare
			// screen as a string.
			JSONArray array = (JSONArray)result.getResult();
			Intent intent = new Intent(getContext(), CompareToolActivity.class);

			intent.putExtra("COMPARE_TOOL_STRING", array.toString());
			intent.putExtra("START_VERSE_ID", startVerseId);
			intent.putExtra("END_VERSE_ID", endVerseId);
			intent.putExtra("LOCATION_STRING", locationStr_);
			// Request code 500 lets the hosting activity recognise the compare screen's result.
			mActivity.startActivityForResult(intent, 500);
			mActivity.overridePendingTransition(R.anim.fade_in, 0);
		}
	}
    
    @Override
    public void onCrossRefClicked(ScriptureLocation location)
    {
    	mActivity.bibleNavigation.displayScripture(location);
    }

	@Override
	protected void showCreateNoteView(String noteDefaultId) 
	{
		mActivity.showCreateNoteView(noteDefaultId);
	}

	@Override
	protected int getPlayerHeight() 
	{
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Converts 66 dp to pixels. For example, a densityDpi of 320 gives 66 × 2 = 132 px, and
		// 480 gives 198 px.
		int audio_player_height = (int)(66 * (dm.densityDpi / 160f)); 
		return audio_player_height;
	}
	
	@Override
    public boolean checkReadingPlan(int offset)
    {
    	boolean bShowingNewVerse = false;
    	
    	// When the user is not on a reading plan, this always returns false.
    	if (CustomApplication.isUserReaginPlan())
    	{
	    	//need to notify the user if they are reading a verse outside of the plan
	    	PlanDetails preview = CustomApplication.getPlanPreview();
			Verse verse = scripture_.findVerseByOffset(offset);
			
			// The check is true when the verse id lies outside the plan's inclusive range. With a
			// plan of ids 100 to 120, id 121 returns true and id 120 returns false.
			if ((verse != null) &&
				((verse.getVerseId() < preview.start_verse_id) || (preview.end_verse_id < verse.getVerseId())))
		    	bShowingNewVerse = true;
    	}
    	
    	return bShowingNewVerse;
    }
}
