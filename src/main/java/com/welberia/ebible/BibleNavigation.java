/*
 * Drives the Bible reading screen: it switches between a book list and a search-results list,
 * turns typed input into either a chapter location or a text search, and shows a loaded chapter
 * inside a ViewFlipper of scrollable pages. query and displayScripture start a
 * DownloadQueryResultTask. showScriptureView and showSearchView then read the shared queryResult
 * field. mainPageLocation, currentScripture and action are shared across page turns, rendering and
 * pre-caching of the neighbouring chapter. initializeScriptureScreen must run before any method
 * that touches scriptureFlipper, scriptureView or scriptureScroller, because those fields stay
 * null until it does.
 */
package com.welberia.ebible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ViewFlipper;

import com.welberia.ebible.database.BookmarksDatabase;
import com.welberia.ebible.database.HighlightDataBase;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.database.ScriptureDataBase;
import com.welberia.ebible.plans.PlanDetails;
import com.welberia.ebible.scripture.data.JournalItem;
import com.welberia.ebible.scripture.data.Scripture;
import com.welberia.ebible.scripture.data.Section;
import com.welberia.ebible.scripture.view.ScriptureEditText;
import com.welberia.ebible.scripture.view.ScriptureView;
import com.welberia.ebible.usertasks.ChapterQuestionsTask;
import com.welberia.ebible.usertasks.CustomThreadPoolExecutor;
import com.welberia.ebible.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Handles clicks on the previous and next page icons, and editor actions from the search box.
 */
public class BibleNavigation implements OnClickListener, OnEditorActionListener{
	
	protected final String TAG = getClass().getSimpleName();
	/**
	 * Only these two values change visibility in toggleMode. Any other value is stored in mode but
	 * leaves both lists as they are.
	 */
	public static final int MODE_SEARCH = 2;
	public static final int MODE_NAVIGATE = 1;
	
	/**
	 * Values for action. turnScripturePage records the direction, and showScriptureView reads it
	 * to choose which neighbouring chapter to pre-cache.
	 */
	public static final int NO_ACTION = 0;
	public static final int PAGE_PREVIOUS = 3;
	public static final int PAGE_NEXT = 4;
	
	public int mode;
	public MultiAutoCompleteTextView searchBox;
	public SearchViewList searchView;
	public BookListView bookListView;
	/**
	 * Parallel lists for search results. A clicked row's position indexes mLocations, so both are
	 * cleared together for a new query and appended together for each received batch.
	 */
	public ArrayList<CharSequence> searchTexts = new ArrayList<CharSequence>();
	public ArrayList<ScriptureLocation> mLocations = new ArrayList<ScriptureLocation>();
	
	public ViewFlipper scriptureFlipper;
	public ImageView leftPageIcon;
	public ImageView rightPageIcon;
	/**
	 * Guards initializeScriptureScreen and the methods that would otherwise touch the flipper
	 * before it has been looked up.
	 */
	public boolean scriptureScreenInitialized=false;
	/**
	 * Set once a chapter has been rendered. showBookMarks needs it before it shows the bookmark
	 * icon.
	 */
	public boolean scriptureVisible=false;
	
	public ScrollView scriptureScroller;
	public ScriptureView scriptureView;
	public ScriptureLocation navigationLocation;
	/**
	 * Location of the chapter currently shown. displayScripture sets it before loading, so page
	 * turns and the title use the requested location rather than the previous one.
	 */
	public ScriptureLocation mainPageLocation;
	
	
	
	public int action;
	
	public String query;
	public QueryResult queryResult;
	
	private Scripture currentScripture = null;
	public CharSequence scriptureText;
	
	/**
	 * Shared with UpdateQuestionssRunnable, which dismisses the dialog and clears this reference.
	 */
	private ProgressDialog progressDialog;
	private App mActivity = null;
	
	/**
	 * Updated by showScriptureView only when the shown chapter overlaps the previewed reading
	 * plan.
	 */
	public ScriptureLocation readingPlanLastLocation;
	
	private OnTouchListener touchListener;
	private GestureDetector paginationDetector;
	private OnTouchListener paginationListener;
	
	private JobQueue jobQueue;
	
	public LinearLayout scriptureBar;
	
	/**
	 * Looks up views with findViewById, so the activity's layout must already be set. The search
	 * list starts with a single blank row, and the screen starts in navigate mode.
	 */
	public BibleNavigation(App activity) {
		this.mActivity = activity;
		
		searchView = (SearchViewList) mActivity.findViewById(R.id.listViewSearchResult);
        ArrayList<CharSequence> resultList = new ArrayList<CharSequence>();
		resultList.add(mActivity.getString(R.string.blank));
		SearchResultAdapter searchResultAdapter =new SearchResultAdapter(mActivity, R.layout.search_item, resultList);
		searchView.setAdapter(searchResultAdapter);
		
		
		bookListView = (BookListView) mActivity.findViewById(R.id.listViewBibleBooks);
		bookListView.initialize();
		
		jobQueue = mActivity.jobQueue;
		
		toggleMode(MODE_NAVIGATE);
		
		touchListener = new BasicOnTouchListener();
		
		paginationDetector =  new GestureDetector(new PaginationHandler(activity));
		// Passes every event to touchListener first, then returns the gesture detector's result.
		// The event counts as consumed only when the pagination gesture handles it.
		paginationListener = new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event) {
				touchListener.onTouch(v, event);
				return paginationDetector.onTouchEvent(event);
			}
		};
		
		scriptureBar = (LinearLayout) mActivity.findViewById(R.id.scriptureBar);
	}
	

	/**
	 * Runs once because of the flag. initializeScripturePage must add the side pages before
	 * resetScripturePage reads the flipper's middle child.
	 */
	public void initializeScriptureScreen() {
		if (!scriptureScreenInitialized) {
			scriptureFlipper = (ViewFlipper) mActivity
					.findViewById(R.id.scriptureFlipper);

			leftPageIcon = (ImageView) mActivity
					.findViewById(R.id.imageViewPreviousPage);
			leftPageIcon.setOnClickListener(this);
			leftPageIcon.setOnTouchListener(new BasicOnTouchListener());

			rightPageIcon = (ImageView) mActivity
					.findViewById(R.id.imageViewNextPage);
			rightPageIcon.setOnClickListener(this);
			rightPageIcon.setOnTouchListener(new BasicOnTouchListener());

			scriptureBar.setVisibility(View.VISIBLE);

			// Starting with NO_ACTION means the first chapter shown pre-caches the chapter after
			// it.
			action = NO_ACTION;

			initializeScripturePage();
			resetScripturePage();

			scriptureScreenInitialized = true;
		}
	}
	
	
	public void toggleMode(int mode){
		this.mode = mode;
		if(mode == MODE_NAVIGATE){
			searchView.setVisibility(View.INVISIBLE);
			bookListView.setVisibility(View.VISIBLE);
			mActivity.getWindow().getDecorView().invalidate();
		}else if(mode == MODE_SEARCH){
			searchView.setVisibility(View.VISIBLE);
			bookListView.setVisibility(View.INVISIBLE);
			mActivity.getWindow().getDecorView().invalidate();
		}
	}
	
	/**
	 * A null, empty or blank query does nothing. Input that parses as a reference for the current
	 * translation's Bible type opens that chapter, with the chapter defaulting to 1. For example,
	 * a query naming only a book opens its first chapter. Anything else becomes a text search that
	 * clears earlier results first.
	 */
	public void query(String query){
		if(query == null){
			return;
		}else{
			query = query.trim();
			if(query.length() > 0){
				Utils.LOGD(TAG, "querying "+query);
				this.query = query;
				String bibleType = CustomApplication.getBible().getBibleType(mActivity.user.translation);
				ScriptureLocation location;
				if((location = CustomApplication.getBible().parse(bibleType, query)) != null){
					location.setTranslation(mActivity.user.translation);
					if(location.getChapter() == null){
						location.setChapter(1);
					}
					Utils.LOGD(TAG, "Changing query to scripture search : "+location.toString());
					displayScripture(location);
				}else{
					mActivity.tracker.trackPageView(mActivity.gaPathPrefix + "search");
					mActivity.tracker.dispatch();

					// New results are appended to these lists batch by batch in showSearchView, so
					// old entries must go before the first batch arrives.
					searchTexts.clear();
					mLocations.clear();
                    DownloadQueryResultTask task = new DownloadQueryResultTask(mActivity, true);
					task.execute(new String[]{mActivity.user.translation, query,"0"});
					
				}
			}
		}
	}
	
	/**
	 * Stores the target as mainPageLocation, then loads it asynchronously. The progress dialog is
	 * suppressed when the chapter is already cached or the translation is offline. For example, a
	 * cached chapter of an online translation loads with showDialog false.
	 */
	public void displayScripture(ScriptureLocation location){
		mActivity.tracker.trackPageView(mActivity.gaPathPrefix + "navigate/"+location.getBook()+"/"+location.getChapter());
		mActivity.tracker.dispatch();
		
		mainPageLocation = location;
		boolean showDialog=true;
		if(ScriptureDataBase.getInstance().existInCache(location.getTranslation(), location.getBook(), location.getChapter())){
			showDialog=false;
		}
		
		boolean offlineTranslation = ProductsDatabase.getInstance().isOfflineTranslation(location.getTranslation());
		if(offlineTranslation){
			showDialog=false;
		}
		DownloadQueryResultTask task = new DownloadQueryResultTask(mActivity, showDialog);
		// A chapter request passes four strings, the last one empty. A text search in query passes
		// three.
		task.execute(new String[]{location.getTranslation(), location.getBook(),location.getChapter().toString(),""});
		
	}
	
	/**
	 * Fills the search box's suggestions with the canonical book names for the current
	 * translation's Bible type. It reuses mActivity.searchBox the first time only.
	 */
	public void initializeSearchAutoComplete(){
		if(searchBox == null){
			searchBox = mActivity.searchBox;
		}
		User user = CustomApplication.getUser_2();
		String bibleType = CustomApplication.getBible().getBibleType(user.translation);
		String[] canonicalNameList = CustomApplication.getBible().getBooksCanonicalNameList(bibleType);
		
		ArrayAdapter<CharSequence> bookNamesAdapter = new ArrayAdapter<CharSequence>(mActivity, android.R.layout.simple_dropdown_item_1line, canonicalNameList);
		
		searchBox.setAdapter(bookNamesAdapter);
		searchBox.setTokenizer(new SearchTokenizer());
		searchBox.setOnEditorActionListener(this);
		// The name list is fetched again at click time, so a translation change since setup is
		// respected. An exact name match moves the book list to that book at chapter 1.
		searchBox.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                    TextView txtView = (TextView) view;
                    String keyword=txtView.getText().toString();
                    User user = CustomApplication.getUser_2();
                    String bibleType = CustomApplication.getBible().getBibleType(user.translation);
                    String[] canonicalNameList = CustomApplication.getBible().getBooksCanonicalNameList(bibleType);
                    for(int i=0; i<canonicalNameList.length;i++){
                            if(canonicalNameList[i].toString().equals(keyword)){                       	
                            	bookListView.setFocusOnBook(keyword,1);
                            }
                    }
            }
			} );
	}
	
	/**
	 * Inserting at index 0 and then at index 2 puts the new pages on each side of an existing
	 * child. The flipper must already hold at least one child, or the second addView index would
	 * be out of range.
	 */
	public void initializeScripturePage() {
		
		scriptureFlipper.addView(createNewPage(), 0);
		scriptureFlipper.addView(createNewPage(), 2);
		
		LinearLayout layout = (LinearLayout) mActivity.findViewById(R.id.scriptureBackground);
		// Drops any background drawable so the plain white colour is what shows.
		layout.setBackgroundDrawable(null);
		layout.setBackgroundColor(Color.WHITE);
		scriptureBar.setVisibility(View.VISIBLE);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public void resetScripturePage() {
		scriptureScroller = (ScrollView) scriptureFlipper.getChildAt(1);
		scriptureScroller.setOnTouchListener(paginationListener);
		
		scriptureView = (ScriptureView) scriptureScroller.getChildAt(0);
		scriptureView.getScriptureTextView().setOnTouchListener(paginationListener);
	}
	
	@SuppressLint("InflateParams")
	public ScrollView createNewPage() {
		ScrollView scriptureViewParent;
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		scriptureViewParent = (ScrollView) inflater.inflate(
				R.layout.scripture_page, null);
		return scriptureViewParent;
	}
	
	/**
	 * Needs a non-null mainPageLocation, which onClick checks first. At the first or last chapter,
	 * nextPage or previousPage returns null and nothing happens. action is set before loading so
	 * the later render pre-caches in the same direction.
	 */
	public void turnScripturePage(int where) {
		if ((mainPageLocation.getBook() != null)
				&& (mainPageLocation.getChapter() != null)) {
			if (where == PAGE_NEXT) {
				Utils.LOGD(TAG, "next page");
				ScriptureLocation newLocation = mainPageLocation.nextPage();
				if (newLocation != null) {
					action = PAGE_NEXT;
					displayScripture(newLocation);
				}
			}
			if (where == PAGE_PREVIOUS) {
				Utils.LOGD(TAG, "previous page");
				ScriptureLocation newLocation = mainPageLocation.previousPage();
				if (newLocation != null) {
					action = PAGE_PREVIOUS;
					displayScripture(newLocation);
				}
			}
		}
	}
	
	/**
	 * Walks every page in the flipper, not just the visible one. It assumes each ScrollView's
	 * first child is a ScriptureView and skips children of other types.
	 */
	public void hideSelectionControllers(){
		if(scriptureScreenInitialized){
			for(int j=0;j<scriptureFlipper.getChildCount();j++){
				if(scriptureFlipper.getChildAt(j) instanceof ScrollView){
					ScriptureView scriptureView = (ScriptureView) ((ScrollView)scriptureFlipper.getChildAt(j)).getChildAt(0);
					ScriptureEditText scriptureTextView = scriptureView.getScriptureTextView();
					scriptureTextView.hideAllControllers();
				}
			}
		}
	}
	
	public void setScriptureViewVisibility(int visibility) {
		if (scriptureScreenInitialized) {
			scriptureFlipper.setVisibility(visibility);
		}
	}
	
	/**
	 * Reloads highlights from the database and re-applies the chapter to the text view. The
	 * bookmark and question icons are refreshed even when queryResult is null.
	 */
	public void updateScriptureView(){
		if(queryResult!=null){
			ScriptureEditText scriptureTextView = scriptureView.getScriptureTextView();
			currentScripture = queryResult.getScripture();
			
			ArrayList<JournalItem> actualHighlights = HighlightDataBase.getInstance().getScriptureHighlights(currentScripture);
			currentScripture.setHighlightList(actualHighlights);
			
	    	scriptureTextView.setScripture(currentScripture);
		}
		
		showBookMarks();		
		updateQuestionButtons();
	}
	
	/**
	 * The icon is shown only when the user is logged in, has not just logged in, and a chapter is
	 * visible and loaded. Otherwise it is removed from the layout with GONE.
	 */
	public void showBookMarks(){
		if(mActivity.user.isLoggedIn() && !mActivity.user.justLoggedIn && scriptureVisible && currentScripture !=null){
			mActivity.actionBarBookmarkIcon.setVisibility(View.VISIBLE);
			if(BookmarksDatabase.getInstance().isBookMarked(currentScripture.getBook(), currentScripture.getChapter())){
				mActivity.actionBarBookmarkIcon.setImageResource(R.drawable.icon_bookmark_selected);
			}else{
				mActivity.actionBarBookmarkIcon.setImageResource(R.drawable.icon_bookmark);
			}
		}else{
			mActivity.actionBarBookmarkIcon.setVisibility(View.GONE);
		}
	}
	
	public void updateQuestionButtons(){
		if(mActivity.user.questionAnswares){
			mActivity.refreshIcon.setVisibility(View.VISIBLE);
			mActivity.newsFeedIcon.setVisibility(View.VISIBLE);
		}else{
			mActivity.refreshIcon.setVisibility(View.GONE);
			mActivity.newsFeedIcon.setVisibility(View.GONE);
		}
	}
		
	/**
	 * Rebuilds the location from the saved preferences and loads it directly through
	 * BibleEngine.scripture, not through the asynchronous task. action is left unchanged.
	 */
	public void showLastReadPage() {
		mainPageLocation = new ScriptureLocation(mActivity.user.translation, mActivity.user.book,mActivity.user.chapter);
		queryResult = BibleEngine.scripture(mActivity.user.translation, mActivity.user.book, mActivity.user.chapter);
		
		showScriptureView();
	}
	
	/**
	 * With no result it only shows an alert. Otherwise it hides the home screen, saves the
	 * location as the last read page, checks the reading plan, scrolls to the target verse,
	 * updates the title and icons, and queues a neighbouring chapter for pre-caching.
	 */
	public void showScriptureView(){
		mActivity.closeIAPSubscriptionLayout();
		if(queryResult == null){
			if(mActivity!=null){
				mActivity.showAlertNote("Empty scripture");
			}
		}else{
			mActivity.homeScreen.setVisibility(View.GONE);
			
			hideSelectionControllers();
			ScriptureEditText scriptureTextView = null ;	
			
			currentScripture = queryResult.getScripture();
			if(mainPageLocation == null){
				mainPageLocation = new ScriptureLocation(currentScripture.getTranslation(), currentScripture.getBook(), currentScripture.getChapter());
			}
			
			// These preferences are what showLastReadPage reads back later. justLoggedIn is
			// cleared here, which lets showBookMarks show the icon.
			mActivity.user.translation = mainPageLocation.getTranslation();
			mActivity.user.book = mainPageLocation.getBook();
	    	mActivity.user.chapter = mainPageLocation.getChapter();
	    	mActivity.user.justLoggedIn = false;
	    	mActivity.user.savePreferences();
	    	
	    	if(CustomApplication.isUserReaginPlan()){
	    		PlanDetails preview = CustomApplication.getPlanPreview();
		    	// Checks whether the two verse-id ranges overlap. For example, chapter ids 100 to
		    	// 130 against plan ids 120 to 200 give 130 >= 120 and 200 >= 100, so the location
		    	// is recorded. A plan of 200 to 300 instead opens the plans dialog.
		    	if(currentScripture.getEndVerseId()>=preview.start_verse_id && preview.end_verse_id>=currentScripture.getStartVerseId()){
		    		readingPlanLastLocation = new ScriptureLocation(currentScripture.getTranslation(), currentScripture.getBook(), currentScripture.getChapter());
		    	}else{
		    		mActivity.readingPlansDialog();
		    	}
	    	}
	    	if(currentScripture != null){
	    		scriptureTextView = scriptureView.getScriptureTextView();
	    		scriptureTextView.setScripture(currentScripture);
	    		
	    		// An explicit verse wins, then the first verse of a requested section. If neither
	    		// is set, null is passed to scrollToVerse.
	    		Integer verse = null;
	    		if(mainPageLocation.getVerse() != null){
	    			verse = mainPageLocation.getVerse();
	    		}else if(mainPageLocation.getSectionId() != null){
	    			Section s = currentScripture.findSectionById(mainPageLocation.getSectionId());
	    			verse = s.getFirstVerse();
	    		}
				scriptureTextView.scrollToVerse(verse, true);
	    		
	    		
	    		if(mActivity.user.questionAnswares){
	    			fetchScriptureQuestions(currentScripture, false, false);
	    		}
	    		// Without a target verse, any earlier verse highlight is cleared.
	    		if(mainPageLocation.getVerse() == null){
		    		scriptureTextView.removeVerseHighlight();
				}
	    		
	    		scriptureVisible = true;
	    	}
	    	
			String title = mainPageLocation.getBookShortName()+" "+mainPageLocation.getChapter();
			mActivity.titleView.setText(title);
			
			scriptureText = scriptureTextView.getText();

			// The tag works as a one-time flag. Only the first layout of this view gets the second
			// pass, and the listener sets the tag to true when it finishes.
			if(scriptureView.getTag() == null){

				// re-apply scroll position and markers once the text has been laid out
				ViewTreeObserver vto = scriptureTextView.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Utils.LOGD(TAG, "second pass on scripture view layout");
						// Removed first so the listener runs a single time, even though the calls
						// below can trigger more layouts.
						scriptureView.getScriptureTextView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
						// Recomputes the verse from mainPageLocation at layout time, using the
						// same verse-then-section order as above.
						Integer layoutVerse = mainPageLocation.getVerse();
						if(layoutVerse == null && mainPageLocation.getSectionId() != null){
							layoutVerse = currentScripture.findSectionById(mainPageLocation.getSectionId()).getFirstVerse();
						}
						scriptureView.getScriptureTextView().scrollToVerse(layoutVerse,true);
						scriptureView.getScriptureTextView().updateHighlight();
			    		scriptureView.getScriptureTextView().updateQuestions();
			    		scriptureView.setTag(true);
					}
				});
			}
			
	    		
	    	showBookMarks();		
			updateQuestionButtons();
	    	
			mActivity.toggleSideBar(1,0);
			if(currentScripture.hasAudio()){
				mActivity.audioIcon.setImageResource(R.drawable.icon_soundhigh);
			}else{
				mActivity.audioIcon.setImageResource(R.drawable.icon_soundoff);
			}
			// NO_ACTION and PAGE_NEXT both queue the next chapter, and PAGE_PREVIOUS queues the
			// previous one. Nothing is queued when App.applicationMode is 1 or at the first or
			// last chapter. action is not reset here, so the last turn direction still applies to
			// later displays.
			if (action == NO_ACTION) {
				ScriptureLocation nextLocation = mainPageLocation.nextPage();
				if (nextLocation != null) {
					Utils.LOGD(TAG, "pre-cache ahead page - " + nextLocation.toString());
					if(App.applicationMode != 1){
						jobQueue.handler.post(new DownloadScriptureForCache(nextLocation));
					}
				}
			}
			
			if (action == PAGE_NEXT) {
				ScriptureLocation nextLocation = mainPageLocation.nextPage();
				if (nextLocation != null) {
					Utils.LOGD(TAG, "pre-cache ahead page - " + nextLocation.toString());
					if(App.applicationMode != 1){
						jobQueue.handler.post(new DownloadScriptureForCache(nextLocation));
					}
				}
			}

			if (action == PAGE_PREVIOUS) {
				ScriptureLocation previousLocation = mainPageLocation.previousPage();
				if (previousLocation != null) {
					Utils.LOGD(TAG, "pre-cache before page - " + previousLocation.toString());
					if(App.applicationMode != 1){
						jobQueue.handler.post(new DownloadScriptureForCache(previousLocation));
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing while offline. Otherwise it submits a question task for the chapter's verse-id
	 * range with an UpdateQuestionssRunnable callback. When asked, it also shows a non-cancelable
	 * spinner that the runnable dismisses.
	 */
	public void fetchScriptureQuestions(Scripture mScripture, boolean showWaitDialog, boolean forceUpdate) {
    	if(App.isConnected()){
	    	CustomThreadPoolExecutor threadPool = CustomApplication.getJournalThreadPool();
	    	int start_verse_id = mScripture.getStartVerseId();
			int end_verse_id = mScripture.getEndVerseId();
	    	
			ChapterQuestionsTask task = new ChapterQuestionsTask(start_verse_id, end_verse_id, mScripture.getBook(), mScripture.getChapter(), new UpdateQuestionssRunnable());
			task.setForceUpdate(forceUpdate);
			threadPool.submitTask(task);
			
			progressDialog=null;
	    	if(showWaitDialog){
	    		progressDialog = new ProgressDialog(mActivity);
	    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    		progressDialog.setCancelable(false);
	    		progressDialog.setMessage("Updating questions");
	    		progressDialog.show();
	    	}
    	}
	}
	
	/**
	 * On success, formatter.parse fills arrLocations alongside the formatted rows, and the batch
	 * is appended at receivedIndex. On failure, a single "No results" adapter replaces the list
	 * and row clicks are disabled. Either way the screen switches to search mode.
	 */
	public void showSearchView(boolean status, int receivedIndex){
		if(status){
			ArrayList<CharSequence> resultList = new ArrayList<CharSequence>();
			ArrayList<ScriptureLocation> arrLocations = new ArrayList<ScriptureLocation>();
			resultList.add("");
			
			JSONArray searchItems = queryResult.getSearchItems();
			String currTranslation = mActivity.user.translation;
			if(searchItems != null){
				// The placeholder row is dropped only when items exist. Otherwise the single empty
				// row is what gets passed on.
				resultList.clear();
				SearchResultFormatter formatter = new SearchResultFormatter(currTranslation, searchItems);
				resultList = formatter.parse(arrLocations);
			}
			
			searchView.queryIsFinished(receivedIndex, resultList);
			searchView.setOnSearchViewItemClickListener(mSearchViewItemClickListener);
			searchTexts.addAll(resultList);
			mLocations.addAll(arrLocations);
		}else{
			ArrayList<CharSequence> resultList = new ArrayList<CharSequence>();
			resultList.add("No results");
			mLocations.clear();
			
			// mLocations is emptied and searchTexts replaced, so no location stays reachable from
			// the "No results" row.
			searchTexts = resultList;
			SearchResultAdapter searchResultAdapter =new SearchResultAdapter(mActivity, R.layout.search_item, resultList);
			searchView.setAdapter(searchResultAdapter);
			searchView.setOnSearchViewItemClickListener(null);
		}
		toggleMode(MODE_SEARCH);
	}
	
	/**
	 * The clicked position indexes mLocations. A missing index or a load failure is caught and
	 * logged instead of crashing. The audio player is released before the new chapter loads.
	 */
	public SearchViewList.SearchViewItemClickListener mSearchViewItemClickListener = new SearchViewList.SearchViewItemClickListener() {
		public void onItemClick(long position) {
			try{
				ScriptureLocation location = mLocations.get((int)position);
				mActivity.audioPlayer.release(true);
				displayScripture(location);
			}catch(Exception e){App.logError(TAG, "unable to get search item query", e);}
        }
	};

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean status = false;
		switch (v.getId()) {
		case R.id.multiAutoCompleteTextViewQuery:
			Utils.LOGD(TAG, "actionId: "+actionId+" keyevent: "+event);
			if(event==null || (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode()==KeyEvent.KEYCODE_ENTER)){
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				query(v.getText().toString().trim());
			}
			status = true;
			break;
		default:
			break;
		}
		return status;
	}

	/**
	 * state is false unless setState is called, so by default only the dialog is dismissed. With
	 * true, the question markers in the current text view are refreshed too.
	 */
	public class UpdateQuestionssRunnable implements Runnable{
		private boolean state;

		public void setState(boolean state) {
			this.state = state;
		}
		
		@Override
		public void run() {
			if(state){
				ScriptureEditText scriptureTextView = scriptureView.getScriptureTextView();
				scriptureTextView.updateQuestions();
			}
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
				progressDialog =null;
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		if(!DownloadQueryResultTask.inProgress){
			switch(v.getId()){
			case R.id.imageViewPreviousPage:
				if(mainPageLocation==null){
					mActivity.toggleSideBar(2,0);
				}else{
					turnScripturePage(PAGE_PREVIOUS);
				}
				break;
			case R.id.imageViewNextPage:
				if(mainPageLocation==null){
					mActivity.toggleSideBar(2,0);
				}else{
					turnScripturePage(PAGE_NEXT);
				}
				break;
			}
		}
	}
}
