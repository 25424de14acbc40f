/*
 * Lets the user search commentaries, dictionaries and concordances for the words of a typed query,
 * and open one result in a detail view. init builds an ordered map of product lists. onCreate
 * fills the spinner from that map in the same order, so a spinner position is turned back into a
 * product by counting through the map. Submitting the query stores its words in mWordsArray, which
 * the spinner listener also reads to rerun the search when the resource changes. Tapping a result
 * flips the ViewFlipper to a meaning view, and the back button flips it back to the list.
 */
package com.welberia.ebible;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welberia.ebible.database.ExplainDataBase;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.explain.view.ExplainStrongMeaningView;
import com.welberia.ebible.explain.view.MeaningView;
import com.welberia.ebible.explain.view.SearchResultsListView;
import com.welberia.ebible.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ExplainSearchActivity extends CommonActivity implements TextView.OnEditorActionListener{
	protected final String TAG = this.getClass().getSimpleName();
	
	/**
	 * These four values come from the launching intent and are only handed back to ExplainActivity
	 * in onBackPressed.
	 */
	ScriptureLocation verseLocation = null;
	int currentTab = -1;
	int prodId = -1;
	String rowid = null;
	/**
	 * Keys 0, 1 and 2 hold commentaries, dictionaries and concordances, in that order.
	 * LinkedHashMap iterates in insertion order, and both the spinner contents and the position
	 * lookup depend on that order.
	 */
	LinkedHashMap<Integer, ArrayList<Product>> studyResources = null;
	LinearLayout allResultsView = null;
	Animation rightAnimation = null;
	Animation leftAnimation = null;
	ViewFlipper searchResultsFlipper = null;
	LinearLayout wordMeaningViewLayout = null;
	TextView resourceTitle = null;
	MeaningView wordMeaningView = null;
	ExplainStrongMeaningView strongMeaningView = null;
	Button backBtn = null;
	LinearLayout searchPanel = null;
	SearchResultsListView searchResultsView = null;
	Spinner studySpinner = null;
	TextView noResutlsFoundView = null;
	MultiAutoCompleteTextView textSearchView = null;
	ImageView clearSearch = null;
	/**
	 * Words of the last submitted query. It is empty at start and after the clear icon is tapped,
	 * and the spinner listener skips searching while it is empty.
	 */
	ArrayList<String> mWordsArray = null;
	/**
	 * Set by the spinner selection listener. The result click handler reads its category and the
	 * editor action passes it to showResults, so it stays null until that listener first runs.
	 */
	Product currentProd = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.explain_search_layout);
		// Must run before the spinner is filled below, which iterates studyResources; while the
		// map is still null that loop would throw.
		init();
		Intent in = getIntent();
		verseLocation = (ScriptureLocation) in.getParcelableExtra("VERSE_LOCATION");
		currentTab = in.getIntExtra("CURRENT_TAB", -1);
		prodId = in.getIntExtra("PRODUCT_ID", -1);
		rowid = in.getStringExtra("ROW_ID");
		
		// These 300 ms incoming slides are reused on every flip, while the matching outgoing
		// slides are created anew at each flip.
		rightAnimation = SlideAnimator.inFromRightAnimation(ExplainSearchActivity.this, 300);
		leftAnimation = SlideAnimator.inFromLeftAnimation(ExplainSearchActivity.this, 300);
		searchResultsFlipper = (ViewFlipper) findViewById(R.id.searchResultsFlipper);
		wordMeaningViewLayout = (LinearLayout)findViewById(R.id.wordMeaningViewLayout);
		resourceTitle = (TextView)findViewById(R.id.resourceTitle);
		wordMeaningView = (MeaningView)searchResultsFlipper.findViewById(R.id.wordMeaningView);
		strongMeaningView = (ExplainStrongMeaningView)searchResultsFlipper.findViewById(R.id.strongMeaningView);
		backBtn = (Button)findViewById(R.id.back_btn);
		searchPanel = (LinearLayout)findViewById(R.id.searchPanel);
		
		wordMeaningView.setOnItemClickedListener(new MeaningView.OnItemClickedListener() {

			@Override
			public void OnItemClicked(ScriptureLocation location) {
				// A null location is ignored. Otherwise the verse is broadcast for display and
				// this screen closes with a fade.
				if(location != null) {
					Utils.sendShowScriptureBroadcast(location);
					ExplainSearchActivity.this.finish();
					ExplainSearchActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_out);
				}
			}
			
		});
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reverses the result click: the list slides back in from the left, the back
				// button hides and the search panel returns.
				searchResultsFlipper.setInAnimation(leftAnimation);
				searchResultsFlipper.setOutAnimation(SlideAnimator.outToRightAnimation(ExplainSearchActivity.this, 300));
				searchResultsFlipper.showPrevious();
				backBtn.setVisibility(View.GONE);
				searchPanel.setVisibility(View.VISIBLE);
			}
			
		});
		
		searchResultsView = (SearchResultsListView)findViewById(R.id.searchResultsListView);
		studySpinner = (Spinner)findViewById(R.id.studyResourcesSpinner);
		noResutlsFoundView = (TextView)findViewById(R.id.noResutlsFoundView);
		mWordsArray = new ArrayList<String>();
		searchResultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				SearchResultsListView.SearchResultsAdapter adapter = searchResultsView.getListAdapter();
				Cursor item = adapter.getItem(pos);
				// The category decides the cursor type. Concordance rows are cast to
				// ExplainStrongsCursor and shown in the strong meaning view, and every other
				// category is cast to ExplainCursor. The adapter must therefore hold cursors of
				// the type matching currentProd, or the cast fails.
				if(currentProd.mCategory.equalsIgnoreCase("concordance")) {
					ExplainDataBase.ExplainStrongsCursor cur = (ExplainDataBase.ExplainStrongsCursor)item;
					wordMeaningViewLayout.setVisibility(View.GONE);
					strongMeaningView.setVisibility(View.VISIBLE);
					strongMeaningView.setStrongMeaning(cur.getStrongMeaning());
					
				} else {
					ExplainDataBase.ExplainCursor cur = (ExplainDataBase.ExplainCursor)adapter.getItem(pos);
					
					wordMeaningViewLayout.setVisibility(View.VISIBLE);
					strongMeaningView.setVisibility(View.GONE);
					
					wordMeaningView.pageUp(true);
					resourceTitle.setText(cur.getTitle());
					// Commentary uses view type 0 and dictionary uses type 1; any other category
					// keeps whatever type the view already had.
					if(currentProd.mCategory.equalsIgnoreCase("commentary")) {
						wordMeaningView.setViewType(0);
					} else if(currentProd.mCategory.equalsIgnoreCase("dictionary")) {
						wordMeaningView.setViewType(1);
					} 
					wordMeaningView.loadData(cur.getDescription(), mWordsArray);
				}
				// Only after the detail content is loaded does the flipper slide it in from the
				// right; the search panel is hidden until the back button is pressed.
				searchResultsFlipper.setInAnimation(rightAnimation);
				searchResultsFlipper.setOutAnimation(SlideAnimator.outToLeftAnimation(ExplainSearchActivity.this, 300));
				searchResultsFlipper.showNext();
				backBtn.setVisibility(View.VISIBLE);
				searchPanel.setVisibility(View.GONE);
			}
		});
		// Entries are product names flattened in map order: all commentaries, then dictionaries,
		// then concordances. Spinner position p is therefore the p-th product of that flattened
		// list.
		ArrayAdapter<String> adapter = new SearchSpinnerAdapter(this,  android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(ArrayList<Product> prods : studyResources.values()) {
            for(Product prod : prods){
                adapter.add(prod.mName);
            }
        }	
        studySpinner.setAdapter(adapter);
        studySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// count starts at -1 and is incremented before the test, so it equals the
				// zero-based flattened index of p. For example, with 2 commentaries and 3
				// dictionaries, position 3 matches count values 0 and 1 for the commentaries, then
				// 2 and 3 for the dictionaries, so the second dictionary is chosen. currentProd is
				// assigned on every step, so at the break it holds the match.
				int count = -1;
		        outer:
		        for(ArrayList<Product> products : studyResources.values()) {
		        	for(Product p : products) {
		        		currentProd = p;
		        		count++;
		        		if(count == position) {
		        			// A new search runs only when a query exists. The boolean from
		        			// showResults decides whether the list or the no-results text is
		        			// shown.
		        			if(!mWordsArray.isEmpty()){
		        				boolean bShowResults = searchResultsView.showResults(currentProd, mWordsArray);
		        				if(bShowResults){
		        					noResutlsFoundView.setVisibility(View.GONE);
		        					searchResultsView.setVisibility(View.VISIBLE);
		        					
		        				}else{
		        					noResutlsFoundView.setVisibility(View.VISIBLE);
		        					searchResultsView.setVisibility(View.GONE);
		        				}
		        			}
		        			break outer;
		        		}
		        	}
		        	
		        }
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
        	
        });
        textSearchView = (MultiAutoCompleteTextView)findViewById(R.id.textSearchView);
        clearSearch = (ImageView)findViewById(R.id.clearSearch);
        // Alpha 0 hides only the icon's image. The view stays visible and clickable, and a click
        // on empty text just resets state.
        clearSearch.setAlpha(0);
        textSearchView.setOnEditorActionListener(ExplainSearchActivity.this);
        textSearchView.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon becomes opaque as soon as the field holds any text, and
				// transparent again when it is empty.
				if(textSearchView.getText().length() > 0){
					clearSearch.setAlpha(255);
				} else {
					clearSearch.setAlpha(0);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
        	
        });
		
        clearSearch.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Resets the text, hint, results and both result views, and empties mWordsArray so
				// that a later spinner change does not search again.
				textSearchView.setText("");
				textSearchView.setHint(R.string.query_hint);
				searchResultsView.clearResults();
				searchResultsView.setVisibility(View.GONE);
				noResutlsFoundView.setVisibility(View.GONE);
				mWordsArray.clear();
			}
        	
        });
	}
	void init() {
		studyResources = new LinkedHashMap<Integer, ArrayList<Product>>();
		ArrayList<Product> pCommentaries =	
				ProductsDatabase.getInstance().getProducts("commentary");
		ArrayList<Product> pDictionaries = 	
				ProductsDatabase.getInstance().getProducts("dictionary");
		ArrayList<Product> pConcordances = 	
				ProductsDatabase.getInstance().getProducts("concordance");
		studyResources.put(0, pCommentaries);
		studyResources.put(1, pDictionaries);
		studyResources.put(2, pConcordances);
	}
	/**
	 * Does not call super. It finishes this screen and starts ExplainActivity with the extras it
	 * was given, using request code 500.
	 */
	public void onBackPressed() {
		finish();
		this.overridePendingTransition(R.anim.fade_in_right, R.anim.fade_out_right);
		Intent intent = new Intent(this, ExplainActivity.class);
		intent.putExtra("VERSE_LOCATION", verseLocation);
		intent.putExtra("PRODUCT_ID", prodId);
		intent.putExtra("ROW_ID", rowid);
		intent.putExtra("CURRENT_TAB", currentTab);
		startActivityForResult(intent, 500);
		this.overridePendingTransition(R.anim.fade_in_right, R.anim.fade_out_right);
	}
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		switch(view.getId()) {
		case R.id.textSearchView :
			Utils.LOGD(TAG, "actionId: " + actionId + " keyevent: " + event);
			// A null event covers an IME action sent without a key event. Enter triggers a search
			// only on key-up. Any other event from this view is still consumed, because the case
			// returns true.
			if (event == null || ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
				// Press enter don't submit text view as default. So call it manually
				InputMethodManager imm = (InputMethodManager) 
		                getSystemService(Context.INPUT_METHOD_SERVICE);
				// hide keyboard
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				String query = view.getText().toString();
				// The query is trimmed, then split on runs of whitespace, so "  grace  of god "
				// gives grace, of, god. A blank query gives one empty string, because splitting an
				// empty string yields an array holding only that string.
				String[] words = query.trim().split("\\s+");
	    		ArrayList<String> wordsArry = new ArrayList<String>();
	    		for(String x : words) {
	    			wordsArry.add(x);
	    		}
	    		// The list is replaced rather than mutated; the spinner listener reads the field,
	    		// so it sees the new words.
	    		mWordsArray = wordsArry;
	    		boolean bShowResults = searchResultsView.showResults(currentProd, mWordsArray);
				if(bShowResults){
					noResutlsFoundView.setVisibility(View.GONE);
					searchResultsView.setVisibility(View.VISIBLE);
					
				}else{
					noResutlsFoundView.setVisibility(View.VISIBLE);
					searchResultsView.setVisibility(View.GONE);
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * Spinner adapter whose isEnabled returns true for every position, so each entry can be
	 * selected.
	 */
	class SearchSpinnerAdapter extends ArrayAdapter<String> {
        public SearchSpinnerAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
        @Override
        public boolean isEnabled(int position)
        { 
            return true;
        }

    }

}
