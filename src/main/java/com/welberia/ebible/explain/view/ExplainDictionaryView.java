/*
 * Shows the dictionary entries found for a verse's words and opens one entry's full meaning. A
 * ViewFlipper holds the word list as child 0 and the meaning page as child 1. setDictionary
 * searches the chosen product's table in ExplainDataBase and gives the cursor to
 * DictionaryAdapter. Tapping a row flips to the meaning page and loads the full text into a
 * MeaningView; a right swipe there, or showWordsListView, flips back. currentWord is shared
 * between the click handler and setDictionary, so changing dictionary while a meaning is open
 * reloads that word. setHeader must be called before a row is tapped or the list is shown, since
 * both use mHeader.
 */
package com.welberia.ebible.explain.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.ExplainActivity;
import com.welberia.ebible.Header;
import com.welberia.ebible.Product;
import com.welberia.ebible.R;
import com.welberia.ebible.ScriptureLocation;
import com.welberia.ebible.SlideAnimator;
import com.welberia.ebible.User;
import com.welberia.ebible.database.ExplainDataBase;
import com.welberia.ebible.scripture.data.Verse;
import com.welberia.ebible.utils.Utils;

import java.util.ArrayList;

public class ExplainDictionaryView extends LinearLayout implements SwipeGestureDetector.onGestureDetector {
	
	User user = null;
	ViewFlipper dictionaryFlipper = null;
	Animation rightAnimation = null;
	Animation leftAnimation = null;
	ListView dictionaryListView = null;
	DictionaryAdapter adapter = null;
	TextView wordsNotFound = null;
	TextView dictionaryWord = null;
	MeaningView dictionaryWordMeaning = null;
	View.OnTouchListener mTouchListener = null;
	GestureDetector gestureDetector = null;
	ExplainActivity mActivity = null;
	Product mDictionaryProduct = null;
	Verse mVerse = null;
	WordDescription currentWord = null;
	Header mHeader = null;
	
	public void setHeader(Header header) {
		mHeader = header;
	}
	
	public ExplainDictionaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an ExplainActivity or this cast throws; it is used to finish the
		// activity and to build the slide animations.
		mActivity = (ExplainActivity) context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.explain_dictionary_view, this, true);
		user = CustomApplication.getUser_2();
		dictionaryFlipper = (ViewFlipper) findViewById(R.id.dictionaryFlipper);
		rightAnimation = SlideAnimator.inFromRightAnimation(mActivity,300);
		leftAnimation = SlideAnimator.inFromLeftAnimation(mActivity,300);
		dictionaryListView = (ListView) findViewById(R.id.dictionaryListView);
		wordsNotFound = (TextView) findViewById(R.id.wordsNotFound);
		dictionaryWordMeaning = (MeaningView) findViewById(R.id.dictionaryWordMeaning);
		dictionaryWord = (TextView) findViewById(R.id.dictionaryWord);
		dictionaryWordMeaning.setViewType(MeaningView.VIEW_TYPE_DICTIONARY_WORLD);
		// A verse link in a meaning opens that scripture and closes the activity; a link that is no
		// verse id gives a null location and is ignored.
		dictionaryWordMeaning.setOnItemClickedListener(new MeaningView.OnItemClickedListener() {
			@Override
			public void OnItemClicked(ScriptureLocation location) {
				if (location != null) {
					Utils.sendShowScriptureBroadcast(location);
					mActivity.finishActivity();
				}
			}
		});
		// Touches on the meaning page go through SwipeGestureDetector, which calls back
		// onRightSwipe or onLeftSwipe on this view.
		gestureDetector = new GestureDetector(new SwipeGestureDetector(this));
		mTouchListener = new OnTouchListener() {
	        public boolean onTouch(View view, MotionEvent event) {
	                return gestureDetector.onTouchEvent(event);
	        }
		};
		dictionaryWordMeaning.setOnTouchListener(mTouchListener);
		dictionaryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mHeader.setVisibility(View.VISIBLE,View.VISIBLE);
				// ViewFlipper uses whichever animations are set when the child changes, so both
				// are set before showNext. Each flip builds a new out-animation, while the
				// in-animation is the one made in the constructor.
				dictionaryFlipper.setInAnimation(rightAnimation);
				dictionaryFlipper.setOutAnimation(SlideAnimator.outToLeftAnimation(mActivity,300));
				dictionaryFlipper.showNext();
				// The entry is copied out of the cursor and kept, so setDictionary can look it up
				// again in another dictionary.
				currentWord = adapter.getItem(position);
				// Scroll to the top so a new meaning does not open at the previous entry's scroll
				// offset.
				dictionaryWordMeaning.pageUp(true);
				dictionaryWord.setText(currentWord.word);
				dictionaryWordMeaning.loadData(currentWord.fullMeaning,null);
			}    
		});
	}
	
	/**
	 * Every cursor given to this adapter must be an ExplainDataBase.ExplainCursor, since each
	 * method casts to it.
	 */
	public class DictionaryAdapter extends CursorAdapter {
		
		public DictionaryAdapter(Context context, Cursor c) {
			super(context, c);
		}
		
		/**
		 * Moves the adapter's own cursor to the position and copies its row id, title and
		 * description into a new WordDescription. The cursor's position changes as a side effect.
		 */
		public WordDescription getItem(int position) {
			ExplainDataBase.ExplainCursor dictionaryCursor = (ExplainDataBase.ExplainCursor) getCursor();
			dictionaryCursor.moveToPosition(position);
			WordDescription menaing = new WordDescription();
			menaing.rowid = dictionaryCursor.getRowId();
			menaing.word = dictionaryCursor.getTitle();
			menaing.fullMeaning = dictionaryCursor.getDescription();
			return menaing;
		}
		
		public void bindView(View view, Context context, Cursor cursor) {
			TextView word = (TextView) view.findViewById(R.id.word);
			TextView wordMeaning = (TextView) view.findViewById(R.id.wordMeaning);
			ExplainDataBase.ExplainCursor dictionaryCursor = (ExplainDataBase.ExplainCursor) cursor;
			word.setText(dictionaryCursor.getTitle());
			wordMeaning.setText(dictionaryCursor.getShortDescription());
		}

		/**
		 * The texts are set here and set again in bindView, which CursorAdapter calls for every
		 * row it shows.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {	
			LinearLayout dictionarylayout;
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dictionarylayout = (LinearLayout) inflater.inflate(R.layout.explain_dictionary_item, null);
			dictionarylayout.setVisibility(View.VISIBLE);
			TextView word = (TextView) dictionarylayout.findViewById(R.id.word);
			TextView wordMeaning = (TextView) dictionarylayout.findViewById(R.id.wordMeaning);
			ExplainDataBase.ExplainCursor dictionaryCursor = (ExplainDataBase.ExplainCursor) cursor;
			word.setText(dictionaryCursor.getTitle());
			wordMeaning.setText(dictionaryCursor.getShortDescription());	
			return dictionarylayout;
		}
	}

	/**
	 * A call with the same product id as the current one returns at once, before mVerse is
	 * updated, so a new verse with the same dictionary leaves the list as it was. dictProduct and
	 * verse must be non-null.
	 */
	public void setDictionary(Product dictProduct, Verse verse) {
		if(mDictionaryProduct != null && mDictionaryProduct.mID == dictProduct.mID) {
			return;
		}
		mDictionaryProduct = dictProduct;
		mVerse = verse;
		ArrayList<String> wordsList = mVerse.getVerseWords();
		String tableName = ExplainDataBase.getInstance().getProductTableNameByID(mDictionaryProduct.mID);
		// When the meaning page is showing, the open word is looked up in the new product's table.
		// If the cursor is null, the page shows "No results found."
		if(dictionaryFlipper.getDisplayedChild() == 1) {
			Cursor cursor = ExplainDataBase.getInstance().getDictWord(tableName, currentWord.word);
			WordDescription meaning = null;
			if(cursor != null) {
				currentWord.rowid = cursor.getString(0);
				currentWord.word = cursor.getString(1);
				currentWord.fullMeaning = cursor.getString(2);
				meaning = currentWord;
				cursor.close();
			}
			setWordMeaning(meaning);
		}
		ExplainDataBase.ExplainCursor cursor = ExplainDataBase.getInstance().searchWordsInDictionary(tableName, wordsList, -1, false);
		if(cursor != null) {
			dictionaryFlipper.setVisibility(View.VISIBLE);
			wordsNotFound.setVisibility(View.INVISIBLE);
			// The first search that returns results creates the adapter. Later searches swap in
			// the new cursor through changeCursor, which also closes the old one.
			if(adapter == null) {
				adapter = new DictionaryAdapter(mActivity,cursor);
				dictionaryListView.setAdapter(adapter);
			} else {
				adapter.changeCursor(cursor);
				adapter.notifyDataSetChanged();
			}
		} else {
			// A null cursor hides the whole flipper, list and meaning page alike, and shows the
			// wordsNotFound text instead.
			dictionaryFlipper.setVisibility(View.INVISIBLE);
			wordsNotFound.setVisibility(View.VISIBLE);
		}
	}
	
	private void setWordMeaning(WordDescription meaning) {
		if(meaning != null) {
			dictionaryWord.setText(meaning.word);
			dictionaryWordMeaning.loadData(meaning.fullMeaning,null);
		} else {
			dictionaryWord.setText("");
			dictionaryWordMeaning.loadData("No results found.", null);
		}
	}
	
	public int getDisplayedViewIndex() {
		return dictionaryFlipper.getDisplayedChild();
	}
	
	/**
	 * Forcing child 1 first makes showPrevious always land on the list, child 0, with the slide
	 * from the left, even if the list was already showing.
	 */
	public void showWordsListView() {
		dictionaryFlipper.setDisplayedChild(1);
		dictionaryFlipper.setInAnimation(leftAnimation);
		dictionaryFlipper.setOutAnimation(SlideAnimator.outToRightAnimation(mActivity,300));
		dictionaryFlipper.showPrevious();
		mHeader.setVisibility(View.VISIBLE, View.INVISIBLE);
	}
	
	@Override
	public void onRightSwipe() {
		showWordsListView();
	}

	@Override
	public void onLeftSwipe() {
		// Do nothing 
	}
}
