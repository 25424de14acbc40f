/*
 * Shows a verse study panel with three tabs: commentary, dictionary and strongs. Each tab is tied
 * to a product, and that product's purchase state and the user's trial state decide whether a
 * purchase overlay and a trial banner appear. The host activity calls toggle with a verse location
 * and a scripture. toggle renders the requested tab, then starts a background task that loads this
 * verse's commentary for every commentary product into maps keyed by product id, and the current
 * tab is re-rendered from those maps when the task finishes. Tab buttons, the spinner, the
 * header's back button and refreshView all go through the show...Tab methods, which hide the other
 * tab views and set currentTab last.
 */
package com.welberia.ebible.explain.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.ExplainActivity;
import com.welberia.ebible.ExplainSearchActivity;
import com.welberia.ebible.Header;
import com.welberia.ebible.Product;
import com.welberia.ebible.R;
import com.welberia.ebible.ScriptureLocation;
import com.welberia.ebible.SlideAnimator;
import com.welberia.ebible.User;
import com.welberia.ebible.database.ExplainDataBase;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.scripture.data.Scripture;
import com.welberia.ebible.scripture.data.Verse;
import com.welberia.ebible.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the item click listener for the strongs word list, and forwards purchase clicks from its
 * purchase overlay to mListener.
 */
public class ExplainView extends LinearLayout implements android.widget.AdapterView.OnItemClickListener, OnItemPurchaseListener  {
	
	/**
	 * These values double as the tags of the tab buttons, as the tab argument of toggle and as the
	 * CURRENT_TAB extra passed to the search screen, so they must stay in step with those uses.
	 */
	private final int TAB_COMMENTARY 	= 0;
	private final int TAB_DICTIONARY 	= 1;
	private final int TAB_STRONGS 		= 3;
	
	/**
	 * Each show...Tab method sets this as its last step, so code that runs during rendering still
	 * sees the previous tab.
	 */
	int currentTab 				= TAB_COMMENTARY;
	
	ExplainActivity mActivity;
	Header header;
	
	ExplainPurchaseView mExplainPurchaseView;
	
	RelativeLayout layoutTrialinfo;
	TextView txtTrialPeriod;
	ImageButton btnCloseTrial;
	ImageView imageProduct;
	
	LinearLayout commentaryView;
	TextView commentaryTitleView;
	MeaningView commentaryTextView;
	Spinner studySpinner;
	
	LinearLayout dictionaryLayout;
	ExplainDictionaryView dictionaryView;
	
	ListView crossRefListView;
	TextView crossRefHeaderView;
	ViewFlipper strongsView;
	ListView strongsListView;
	TextView strongsListViewHeader;
	
	ArrayList<CrossRefListItem> crossRefListItems;
	ArrayList<String> strongCodes;
	ArrayList<String> strongWords;
	CharSequence crossRefHeaderText;
	StrongMeaning strongMeaning;	
	ExplainStrongMeaningView strongMeaningView;
	SpannableStringBuilder strongsHeaderText;
	
	/**
	 * Each of these lists is filled once in the constructor from ProductsDatabase, and its order
	 * is the order a spinner position indexes into.
	 */
	ArrayList<Product> commentaryProducts;
	ArrayList<Product> dictionaryProducts;
	
	/**
	 * Each starts as the first product of its category, so each category needs at least one
	 * product or the constructor throws.
	 */
	Product currentCommentary;
	Product currentDictionary;
	Product currentStrong;
	
	/**
	 * toggle clears all four flags, and only isCommentaryLoaded is set here, by the background
	 * commentary task.
	 */
	boolean isCommentaryLoaded;
	boolean isDictionaryLoaded;	
	boolean isCrossRefLoaded;
	boolean isStrongLoaded;
	
	LinearLayout bottomPanel;	
	
	Button btnCommentary;
	Button btnDictionary;
	Button btnStrongs;
	
	StrongRequestTask strongRequestTask;
	
	Animation rightAnimation;
	Animation leftAnimation;
	
	ArrayList<Product> strongProducts;
	
	/**
	 * These stay null until toggle runs, and every show...Tab method dereferences them, so toggle
	 * must be called before a tab button, the spinner or refreshView can render anything.
	 */
	ScriptureLocation verselocation = null;
	Scripture mScripture = null;
	
	ExplainRequestTask explainRequestTask;
	
	HashMap<Integer, Cursor> resultCursor;
	
	/**
	 * These three maps are keyed by product mID. The background task fills all three for every
	 * commentary product, and showCommentaryTab with an explicit id writes text and title for that
	 * one product.
	 */
	HashMap<Integer, String> commentaryTitleMap;
	HashMap<Integer, String> commentaryTextMap;
	HashMap<Integer, String> commentaryRowIdMap;
	
	OnItemPurchaseListener mListener;
	/**
	 * Row id returned by the strongs lookup for the shown verse, handed to the search screen while
	 * the strongs tab is current.
	 */
	String strongRowId;
	
	@SuppressLint({ "InflateParams", "UseSparseArrays" })
	public ExplainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast means this view can only be inflated inside ExplainActivity; any other context
		// throws ClassCastException.
		mActivity = (ExplainActivity) context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.explain_view, this, true);
		
		header = (Header) findViewById(R.id.explainTopPanelId);
		
		this.mExplainPurchaseView = (ExplainPurchaseView) findViewById(R.id.explainPurchaseView);
		mExplainPurchaseView.setOnItemPurchaseListener(this);
		
		//init trial info view
		this.layoutTrialinfo = (RelativeLayout) findViewById(R.id.layoutTrialInfo);
		// The trial banner views are optional in the layout, so every later use checks them for
		// null.
		if (this.layoutTrialinfo != null) {
			this.txtTrialPeriod = (TextView) findViewById(R.id.txtTrialPeriod);
			this.btnCloseTrial = (ImageButton) findViewById(R.id.buttonClose);
			if (this.btnCloseTrial != null)
				this.btnCloseTrial.setOnClickListener(new OnClickListener(){
					
					@Override
					public void onClick(View v) {
						// Passing false collapses the banner to zero height; the day count and
						// product are then ignored.
						showTrialPeriodInfo(0, false, null);
					}
				});
			
			this.imageProduct = (ImageView) findViewById(R.id.imageProduct);		
		}
		
		this.commentaryView = (LinearLayout) findViewById(R.id.explainCommentaryTabId);
		this.commentaryTitleView = (TextView) commentaryView.findViewById(R.id.explainCommentaryTitleId);
		this.commentaryTextView = (MeaningView) commentaryView.findViewById(R.id.explainCommentaryTextId);
		this.studySpinner = (Spinner) findViewById(R.id.studySpinner);
		this.commentaryProducts = ProductsDatabase.getInstance().getProducts("commentary");
		this.currentCommentary = commentaryProducts.get(0);
		this.commentaryRowIdMap = new HashMap<Integer, String>();
		this.commentaryTitleMap = new HashMap<Integer, String>();
		this.commentaryTextMap = new HashMap<Integer, String>();
		
		this.commentaryTextView.setViewType(0);
		this.commentaryTextView.setOnItemClickedListener(new MeaningView.OnItemClickedListener() {
			
			@Override
			public void OnItemClicked(ScriptureLocation location) {
				// A link tapped inside the commentary text broadcasts its location and closes the
				// activity; a null location is ignored.
				if (location != null) {
					Utils.sendShowScriptureBroadcast(location);
					mActivity.finishActivity();
				}
				
			}
		});
		
		this.dictionaryLayout = (LinearLayout) findViewById(R.id.dictionaryTab);
		this.dictionaryView = (ExplainDictionaryView) findViewById(R.id.dictionaryView);
		this.dictionaryProducts = ProductsDatabase.getInstance().getProducts("dictionary");
		this.currentDictionary = dictionaryProducts.get(0);
		
		dictionaryView.setHeader(header);
		
		this.crossRefListView = (ListView) findViewById(R.id.explainCrossRefTabId);
		
		this.strongsView = (ViewFlipper) findViewById(R.id.explainStrongsTabId);
		
		// Child 0 of the flipper is the word list and child 1 is the meaning page, as
		// showStrongsTab and onItemClick expect.
		this.strongsListView = (ListView) strongsView.getChildAt(0);
		// Inflated without a parent so it can be added as a list header, which then occupies list
		// position 0.
		this.strongsListViewHeader = (TextView) inflater.inflate(R.layout.explain_strongs_header, null);
		this.strongCodes = new ArrayList<String>();
		this.strongWords = new ArrayList<String>();
		
		this.strongProducts = ProductsDatabase.getInstance().getProducts("concordance");
		this.currentStrong = strongProducts.get(0);
		
		this.strongMeaningView = (ExplainStrongMeaningView) findViewById(R.id.strongMeaningView);
		
		this.bottomPanel = (LinearLayout) findViewById(R.id.explainBottomPanelId);
		this.btnCommentary = (Button) findViewById(R.id.explainCommentaryBtnId);
		this.btnDictionary = (Button) findViewById(R.id.explainDictionariesBtnId);
		this.btnStrongs = (Button) findViewById(R.id.explainStrongsBtnId);
		// Matches the default currentTab, so the commentary button starts out selected.
		this.btnCommentary.setSelected(true);
		
		this.strongsListView.addHeaderView(strongsListViewHeader);
		this.strongsListView.setOnItemClickListener(this);
		
		this.crossRefHeaderView = (TextView) inflater.inflate(R.layout.explain_crossref_header, null);
		this.crossRefListView.addHeaderView(crossRefHeaderView);
		this.crossRefListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the header view added above, which has no location tag.
				if (position == 0)
					return;
				if (crossRefListItems.isEmpty())
					return;
				
				// Each cross-reference row carries its ScriptureLocation as the view tag, and that
				// location goes back to the caller as the activity result.
				ScriptureLocation verse = (ScriptureLocation)view.getTag();
				Intent in = new Intent();
				in.putExtra("CROSSREF_LOCATION", verse);
				mActivity.setResult(Activity.RESULT_OK, in);
				mActivity.finishActivity();
			}
		});
		
		// Header slot 0 is shown only while a detail page, such as a strongs meaning or a
		// dictionary definition, is on screen; slot 2 is shown otherwise.
		this.header.setVisibility(0, View.INVISIBLE);
		this.header.setRightButtonText("Close");
		this.header.setLeftButtonText("Back");
		this.header.setHeaderListener(new Header.HeaderListener() {
			
			@Override
			public void onRightButtonClicked() {
				mActivity.finishActivity();
			}
			
			@Override
			public void onLeftButtonClicked() {
				// Setting child 1 first makes showPrevious land on the word list with a slide in
				// from the left. When that animation ends, leftAnimation's listener shows the
				// bottom panel again.
				if (currentTab == TAB_STRONGS) {
					strongsView.setDisplayedChild(1);
					strongsView.setInAnimation(leftAnimation);
					strongsView.setOutAnimation(SlideAnimator.outToRightAnimation(mActivity, 300));
					strongsView.showPrevious();
					
					header.setVisibility(0, View.INVISIBLE);
					header.setVisibility(2, View.VISIBLE);
				}
				else if (currentTab == TAB_DICTIONARY) {
					dictionaryView.showWordsListView();
					header.setVisibility(0, View.INVISIBLE);
					header.setVisibility(2, View.VISIBLE);
				}
			}

			@Override
			public void onSearchButtonClicked() {
				// Search is offered only during the trial period; otherwise the tap does nothing.
				if (!User.inTrialPeriod())
					return;
				mActivity.finish();
				mActivity.overridePendingTransition(R.anim.fade_in_left, R.anim.fade_out_left);
				// The product, row id and tab are read after finish because finish only schedules
				// the activity to close. The local currentTab shadows the field but holds the same
				// value.
				int prodId = getDisplayedProductId();
				String rowid = getDisplayedProductTableRowId();
				int currentTab = getCurrentTab();
				Intent intent = new Intent(mActivity, ExplainSearchActivity.class);
				intent.putExtra("VERSE_LOCATION", verselocation);
				intent.putExtra("PRODUCT_ID", prodId);
				intent.putExtra("ROW_ID", rowid);
				intent.putExtra("CURRENT_TAB", currentTab);
				mActivity.startActivity(intent);	
				mActivity.overridePendingTransition(R.anim.fade_in_left, R.anim.fade_out_left);
			}
		});
		
		btnCommentary.setOnClickListener(tabClickListener);
		btnStrongs.setOnClickListener(tabClickListener);
		btnDictionary.setOnClickListener(tabClickListener);
		// Each tag equals a tab constant, and tabClickListener hands it to toggleScreen.
		btnCommentary.setTag(0);
		btnDictionary.setTag(1);
		btnStrongs.setTag(3);
		
		// An empty listener makes the top panel consume taps so they do not reach views beneath
		// it.
		findViewById(R.id.explainTopPanelId).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});

		this.rightAnimation = SlideAnimator.inFromRightAnimation(mActivity, 300);
		this.rightAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		
		this.leftAnimation = SlideAnimator.inFromLeftAnimation(mActivity, 300);
		// Only the slide back in from the left restores the bottom panel, when it ends.
		this.leftAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				bottomPanel.setVisibility(VISIBLE);
			}
		});
	}

	private OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the tab that is already selected returns early, so a tab is never
			// re-rendered this way.
			if (!v.isSelected()) {
				unSelectAllButtons();
				v.setSelected(true);
			}
			else
				return;
			
			int value = (Integer) v.getTag();
			toggleScreen(value);
		}
	};
	
	private void unSelectAllButtons() {
		btnCommentary.setSelected(false);
		btnDictionary.setSelected(false);
		btnStrongs.setSelected(false);
	}
	
	public int getCurrentTab() {
		return this.currentTab;
	}
	
	/**
	 * Returns -1 when currentTab matches no tab constant.
	 */
	public int getDisplayedProductId() {
		int productId = -1;
		switch(currentTab) {
		case TAB_COMMENTARY: 	productId = this.currentCommentary.mID;	
								break;
		case TAB_DICTIONARY: 	productId = this.currentDictionary.mID;	
								break;
		case TAB_STRONGS: 		productId = this.currentStrong.mID;	
								break;
		default: break;
		}
		return productId;
	}
	
	/**
	 * The dictionary tab yields null. The commentary row id comes from the map the background task
	 * fills, so it is null until that task has run for this verse.
	 */
	public String getDisplayedProductTableRowId() {
		String rowId = null;
		switch(currentTab) {
		case TAB_COMMENTARY: 	rowId = this.commentaryRowIdMap.get(currentCommentary.mID);
								break;
		case TAB_STRONGS: 		rowId = this.strongRowId;
								break;
		default: break;
		}
		return rowId;
	}

	/**
	 * Always gates on the first concordance product, re-read from ProductsDatabase so its purchase
	 * state is current. The verse's strongs text is then parsed into the word list and its header.
	 */
	private synchronized void showStrongsTab(int id, String rowid) {
		this.studySpinner.setVisibility(View.GONE);
		
		final Product strongsProd = ProductsDatabase.getInstance().getProducts("concordance").get(0);
		if (!User.inTrialPeriod() && !strongsProd.isPurchased()) {
			mExplainPurchaseView.setVisibility(VISIBLE);
			mExplainPurchaseView.setPurchaseProduct(strongsProd);
		}
		else {
			mExplainPurchaseView.setVisibility(View.INVISIBLE);
		}
		showTrialPeriodInfo(User.getTrialRemainingDays(), User.inTrialPeriod() && !strongsProd.isPurchased(), strongsProd);
		
		header.setVisibility(2, View.VISIBLE);
		// The header's slots follow the flipper page: the meaning page shows slot 0, and the word
		// list shows slot 2.
		if (strongsView.getDisplayedChild() == 1) {
			header.setVisibility(0, View.VISIBLE);
			header.setVisibility(2, View.GONE);
		}
		else {
			header.setVisibility(0, View.INVISIBLE);
			header.setVisibility(2, View.VISIBLE);
		}
		
		this.strongsView.setVisibility(View.VISIBLE);
		
		unSelectAllButtons();
		btnStrongs.setSelected(true);
		
		StringBuilder verseStrong = new StringBuilder();
		// The verse is found by its number within mScripture. getVerseStrongs fills verseStrong
		// and returns the row id that the search screen later receives.
		this.strongRowId = ExplainDataBase.getInstance().getVerseStrongs(mScripture.findVerseByNumber(verselocation.getVerse()).getVerseId(), verseStrong);
		parseVerseStrong(verseStrong.toString());
		
		if(strongsHeaderText == null) {
			strongsListViewHeader.setText("");
			strongsListView.setAdapter(null);			
		}
		else {
			// A single StrongsListAdapter is created once and then refilled with the freshly
			// parsed lists on each visit.
			if(adapter == null) {
				adapter = new StrongsListAdapter(strongCodes, strongWords);
			}
			else {
				adapter.setData(strongCodes, strongWords);
			}
			strongsListViewHeader.setText(strongsHeaderText);
			strongsListView.setAdapter(adapter);
		}
		
		dictionaryLayout.setVisibility(View.INVISIBLE);
		crossRefListView.setVisibility(View.INVISIBLE);
		commentaryView.setVisibility(View.INVISIBLE);
		currentTab = TAB_STRONGS;
	}
	
	/**
	 * Created on the first strongs render and reused afterwards.
	 */
	StrongsListAdapter adapter = null;
	
	/**
	 * Fills the spinner with the string array for the product's category. The position selected is
	 * the product's index in the matching product list, so each string array must be in the same
	 * order as its product list. Any other category keeps the commentary array and position 0.
	 */
	public void initSpinner(Product currentProduct) {
		this.studySpinner.setVisibility(View.VISIBLE);
		int id = R.array.commentaries_arrays;
		int spinnerPossition = 0;
		if (currentProduct.mCategory.equalsIgnoreCase("commentary")) {
			id = R.array.commentaries_arrays;
			spinnerPossition = commentaryProducts.indexOf(currentProduct);
		}
		else if (currentProduct.mCategory.equalsIgnoreCase("dictionary")) {
			id = R.array.dictionaries_arrays;
			spinnerPossition = dictionaryProducts.indexOf(currentProduct);
		}
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, mActivity.getResources().getStringArray(id));
        
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Apply the adapter to the spinner
		this.studySpinner.setAdapter(adapter);
		
		this.studySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		        // The mID comparison stops a loop: the show methods call initSpinner again, and
		        // its setSelection can fire this listener. Re-rendering happens only when the
		        // chosen product differs from the current one.
		        if (currentTab == TAB_COMMENTARY && currentCommentary.mID != commentaryProducts.get(position).mID) {
		        	currentCommentary = commentaryProducts.get(position);
		        	showCommentaryTab(-1, null);
		        }
		        else if (currentTab == TAB_DICTIONARY && currentDictionary.mID != dictionaryProducts.get(position).mID) {
		        	currentDictionary = dictionaryProducts.get(position);
		        	showDictionaryTab(-1);
		        }
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) {
		        
		    }

		});
		this.studySpinner.setSelection(spinnerPossition);
	}
	
	/**
	 * With id -1, this re-renders the current commentary from the cached maps. With a real id, it
	 * loads one row directly and caches the result under that id.
	 */
	private synchronized void showCommentaryTab(int id, String rowid) {
		// Re-reading the product from ProductsDatabase even for -1 picks up a purchase made since
		// the last render.
		if (id != -1)
			currentCommentary = ProductsDatabase.getInstance().getProductById(id);
		else
			currentCommentary = ProductsDatabase.getInstance().getProductById(currentCommentary.mID);
		
		initSpinner(currentCommentary);
		
		if (!User.inTrialPeriod() && !currentCommentary.isPurchased()) {
			this.mExplainPurchaseView.setVisibility(VISIBLE);
			this.mExplainPurchaseView.setPurchaseProduct(currentCommentary);
		}
		else {
			this.mExplainPurchaseView.setVisibility(View.INVISIBLE);
		}
		
		showTrialPeriodInfo(User.getTrialRemainingDays(), User.inTrialPeriod() && !currentCommentary.isPurchased(), currentCommentary);
		
		header.setVisibility(2, View.VISIBLE);
		String locationString = new StringBuilder().append(verselocation.getBook()).append(" ")
				.append(verselocation.getChapter()).append(":")
				.append(verselocation.getVerse()).toString();
		header.setHeaderTitle(locationString);
		this.commentaryView.setVisibility(View.VISIBLE);
		if (id != -1) {
			StringBuilder commentBuilder = new StringBuilder();
			StringBuilder titleBuilder = new StringBuilder();
			// Without a row id, the text becomes the no_commentary string and the title stays
			// empty.
			if (rowid != null) {
				String tableName = ExplainDataBase.getInstance().getProductTableNameByID(id);
				ExplainDataBase.getInstance().getCommentaryTableRow(tableName, rowid, commentBuilder, titleBuilder);
			}
			else {			
				commentBuilder.append(CustomApplication.getAppContext().getString(R.string.no_commentary));
			}
			
			this.commentaryTitleView.setText(titleBuilder);
			this.commentaryTextView.loadData(commentBuilder.toString(), null);
			commentaryTextMap.put(id, commentBuilder.toString());
			commentaryTitleMap.put(id, titleBuilder.toString());
		}
		else {
			
			// Before the background task has filled the maps, both values are null and the tab
			// shows empty text.
			String title = commentaryTitleMap.get(currentCommentary.mID);
			String commentary = commentaryTextMap.get(currentCommentary.mID);
			
			if (title == null)
				title = "";
			if (commentary == null)
				commentary = "";
			this.commentaryTitleView.setText(title);
			this.commentaryTextView.loadData(commentary, null);
		}
		
		header.setVisibility(0, View.INVISIBLE);
		
		bottomPanel.setVisibility(View.VISIBLE);
		
		dictionaryLayout.setVisibility(View.INVISIBLE);
		strongsView.setVisibility(View.INVISIBLE);
		crossRefListView.setVisibility(View.INVISIBLE);
				
		unSelectAllButtons();
		btnCommentary.setSelected(true);
		currentTab = TAB_COMMENTARY;
	}
	
	/**
	 * Same gating as the commentary tab. The dictionary view gets the product and the verse,
	 * looked up here by verse id rather than by number.
	 */
	private synchronized void showDictionaryTab(int id) {
		
		if (id != -1) {
			currentDictionary = ProductsDatabase.getInstance().getProductById(id);
		}
		else
			currentDictionary = ProductsDatabase.getInstance().getProductById(currentDictionary.mID);
		
		initSpinner(currentDictionary);
		
		if (!User.inTrialPeriod() && !currentDictionary.isPurchased()) {
			this.mExplainPurchaseView.setVisibility(VISIBLE);
			this.mExplainPurchaseView.setPurchaseProduct(currentDictionary);
		}
		else {
			this.mExplainPurchaseView.setVisibility(View.INVISIBLE);
		}
		showTrialPeriodInfo(User.getTrialRemainingDays(), User.inTrialPeriod() && !currentDictionary.isPurchased(), currentDictionary);
		
		String locationString = new StringBuilder().append(verselocation.getBook()).append(" ")
				.append(verselocation.getChapter()).append(":")
				.append(verselocation.getVerse()).toString();
		header.setHeaderTitle(locationString);
		this.dictionaryLayout.setVisibility(View.VISIBLE);
		
		// index 1 is the definition view of the dictionary
		if (dictionaryView.getDisplayedViewIndex() == 1) {
			header.setVisibility(0, View.VISIBLE);
			header.setVisibility(2, View.GONE);
		}
		else {
			header.setVisibility(0, View.INVISIBLE);
			header.setVisibility(2, View.VISIBLE);
		}
		
		bottomPanel.setVisibility(View.VISIBLE);
		
		Verse verse = mScripture.findVerseByID(verselocation.getVerseId());
		dictionaryView.setDictionary(this.currentDictionary, verse);
		
		commentaryView.setVisibility(View.INVISIBLE);
		strongsView.setVisibility(View.INVISIBLE);
		crossRefListView.setVisibility(View.INVISIBLE);
		
		unSelectAllButtons();
		btnDictionary.setSelected(true);
		currentTab = TAB_DICTIONARY;
	}
	
	/**
	 * Re-enables the purchase item and re-renders the current tab, so purchase and trial state are
	 * checked again.
	 */
	public void refreshView() {
		this.mExplainPurchaseView.purchaseExplainItem.setClickable(true);
		switch (currentTab) {
		case TAB_COMMENTARY	: this.showCommentaryTab(-1, null); 	break;
		case TAB_DICTIONARY : this.showDictionaryTab(-1); 			break;
		case TAB_STRONGS	: this.showStrongsTab(-1, null); 			break;
		default : break;
		}
	}
	
	/**
	 * Entry point for each verse. It stores the location and scripture, renders the tab (an
	 * unknown tab falls back to the current commentary), resets the flipper and starts a fresh
	 * commentary load.
	 */
	public void toggle(final ScriptureLocation explainVerse, Scripture scripture, int tab, int productId, String rowid) {
		setVisibility(View.VISIBLE);
		verselocation = explainVerse;
		mScripture = scripture;
				
		this.isCrossRefLoaded = false;
		this.isStrongLoaded = false;
		this.isCommentaryLoaded = false;
		this.isDictionaryLoaded = false;
		
		switch (tab) {
		case TAB_COMMENTARY	: this.showCommentaryTab(productId, rowid); 	break;
		case TAB_DICTIONARY : this.showDictionaryTab(productId); 			break;
		case TAB_STRONGS	: this.showStrongsTab(productId, rowid); 			break;
		default				: this.showCommentaryTab(-1, null); 				break;
		}
		// Clearing the animations first lets the flipper jump back to the word list without a
		// visible slide.
		strongsView.setInAnimation(null);
		strongsView.setOutAnimation(null);
		strongsView.setDisplayedChild(0);
		// A new task is created each time because an AsyncTask instance can be executed only once.
		explainRequestTask = new ExplainRequestTask();
		explainRequestTask.execute();
	}
	
	private void toggleScreen(int screen) {
		switch (screen) {
		case TAB_COMMENTARY	: this.showCommentaryTab(-1, null); 	break;
		case TAB_DICTIONARY : this.showDictionaryTab(-1); 			break;
		case TAB_STRONGS	: this.showStrongsTab(-1, null); 				break;
		default : break;
		}
	}
	
	/**
	 * Runs on a background thread and writes the commentary maps, which showCommentaryTab reads on
	 * the UI thread.
	 */
	private class ExplainRequestTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			for (Product p : commentaryProducts) {
				String tableName = ExplainDataBase.getInstance().getProductTableNameByID(p.mID);
				StringBuilder commentBuilder = new StringBuilder();
				StringBuilder titleBuilder = new StringBuilder();
				// getCommentaryForVerse fills both builders and returns the row id. A product with
				// no entry is stored with whatever the builders hold, possibly empty strings.
				String rowid = ExplainDataBase.getInstance().getCommentaryForVerse(tableName, verselocation.getBook(), verselocation.getVerseId(), commentBuilder, titleBuilder);
				commentaryTextMap.put(p.mID, commentBuilder.toString());
				commentaryTitleMap.put(p.mID, titleBuilder.toString());
				commentaryRowIdMap.put(p.mID, rowid);
			}
			
			isCommentaryLoaded = true;
			// publishProgress delivers the tab that is current at this moment to onProgressUpdate
			// on the UI thread, which re-renders it from the freshly filled maps.
			publishProgress(currentTab);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {	
			toggleScreen(progress[0]);	
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Looks up a strongs meaning off the UI thread, then on the UI thread fills the meaning page
	 * and slides it in from the right. It also writes the strongMeaning field from the background
	 * thread.
	 */
	private class StrongRequestTask extends AsyncTask<String, Void, StrongMeaning> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected StrongMeaning doInBackground(String... strongCode) {
			strongMeaning = ExplainDataBase.getInstance().getStrongsMeaning(strongCode[0]);
			return strongMeaning;
		}

		@Override
		protected void onPostExecute(StrongMeaning result) {
			strongMeaningView.setStrongMeaning(result);
			strongsView.setInAnimation(rightAnimation);
			strongsView.setOutAnimation(SlideAnimator.outToLeftAnimation(mActivity, 300));
			strongsView.showNext();
			header.setVisibility(0, View.VISIBLE);
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Index 0 is the list header, which has no code tag. Each other row's tag is its strongs code,
	 * looked up synchronously on the UI thread before the meaning page slides in.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int index, long id) {
		if (index == 0)
			return;
			
		strongMeaning = ExplainDataBase.getInstance().getStrongsMeaning((String) v.getTag());
		strongMeaningView.setStrongMeaning(strongMeaning);
		strongsView.setInAnimation(rightAnimation);
		strongsView.setOutAnimation(SlideAnimator.outToLeftAnimation(mActivity, 300));
		strongsView.showNext();
		header.setVisibility(0, View.VISIBLE);
		// While the meaning page shows, slot 0 is visible and slot 2 is hidden; the back handler
		// reverses this.
		header.setVisibility(2, View.INVISIBLE);
	}
	
	/**
	 * Rebuilds strongCodes, strongWords and strongsHeaderText from tagged text. For verse 5 and
	 * input "a <X1>b</>", the lists become ["X1"] and ["b"], and the header reads "5 a bX1": "5 "
	 * is bold, and "X1" is dark red in bold italic.
	 */
	private void parseVerseStrong(String verseStrong) {
		// Both groups are reluctant, so each match stops at the first closing tag and adjacent
		// tagged words stay separate.
		final String strongReg = "<(.*?)>(.*?)</>";
		Pattern pattern = Pattern.compile(strongReg);
		Matcher matcher = pattern.matcher(verseStrong);
		
		// Always non-null after this line, even when the input has no tags.
		strongsHeaderText = new SpannableStringBuilder(verselocation.getVerse() + " ");
		final StyleSpan textStyleSpan = new StyleSpan(Typeface.BOLD); 
		strongsHeaderText.setSpan(textStyleSpan, 0, strongsHeaderText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		int position = 0;
		strongCodes.clear();
		strongWords.clear();
		
		while (matcher.find()) {
			
			final String code = matcher.group(1);
			final String word = matcher.group(2);
			
			strongCodes.add(code);
			strongWords.add(word);
			
			int start = matcher.start();
			int end = matcher.end();

            // Copies the untagged text between the previous match's end and this match's start,
            // then the word, then its code.
            strongsHeaderText.append(verseStrong.subSequence(position, start));
            strongsHeaderText.append(word);
            int current = strongsHeaderText.length();
            strongsHeaderText.append(code);	        
	        // The colour is read from a resource string and parsed for each match, so the resource
	        // must hold a form Color.parseColor accepts.
	        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor(CustomApplication.getAppContext().getString(R.color.dark_red)));
			final StyleSpan textStyleSpan1 = new StyleSpan(Typeface.BOLD | Typeface.ITALIC ); 
	        // Spans cover only the code just appended, from current to current plus the code's
	        // length.
	        strongsHeaderText.setSpan(colorSpan, current, current + code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        strongsHeaderText.setSpan(textStyleSpan1, current, current + code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            // The next match copies untagged text starting here.
            position = end;
        }
    }
		
	public void setOnItemPurchaseListener(OnItemPurchaseListener listener) {
		mListener = listener;
	}
	
	@Override
	public void onPurchaseButtonClicked(Product product) {
		// With no listener set, the click is dropped.
		if(mListener != null)
			mListener.onPurchaseButtonClicked(product);
	}
	
	/**
	 * Collapses the banner by setting its height to 0 rather than only hiding it, so the layout
	 * does not reserve its space. For period 5 the text reads "Your trial period will expire in 5
	 * day(s)".
	 */
	private void showTrialPeriodInfo(int period, boolean showInfo, Product product) {
		if(layoutTrialinfo != null) {
			layoutTrialinfo.setVisibility(showInfo ? View.VISIBLE : View.INVISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutTrialinfo.getLayoutParams();
			if(showInfo && txtTrialPeriod != null) {
				params.height = LayoutParams.WRAP_CONTENT;
				txtTrialPeriod.setText("Your trial period will expire in " + period + " day(s)");
				if(product != null)
					setProductImage(product);
			}
			else {
				params.height = 0;
			}
			layoutTrialinfo.setLayoutParams(params);
			invalidate();
			forceLayout();
		}
	}
	
	/**
	 * Caches the decoded bitmap on the product, so a file image is decoded only once per Product
	 * instance. Without an image file, it uses a drawable looked up by name.
	 */
	private void setProductImage(Product product) {
		if(product.bmp == null) {
			if (product.isImageExist()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size above 1 makes BitmapFactory decode a subsampled, smaller bitmap to
				// save memory.
				options.inSampleSize = 3;
		    	Bitmap bitmap = BitmapFactory.decodeFile(product.getProductImagePath(), options);
		    	product.bmp = bitmap;
		    	imageProduct.setImageBitmap(bitmap);
			}
			else {
				// getIdentifier returns 0 when no drawable has that name.
				int resourceId = getResources().getIdentifier(product.getImageResourceName(), "drawable", getContext().getPackageName());
				imageProduct.setImageResource(resourceId);
			}
		}
		else {
			imageProduct.setImageBitmap(product.bmp);
		}
	}
}
