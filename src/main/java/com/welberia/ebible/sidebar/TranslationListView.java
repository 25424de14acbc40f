/*
 * Lists the current Bible's translations through a TranslationListAdapter, sends row clicks to the
 * App activity and passes download clicks on to its own TranslationListViewListener. refreshView
 * does nothing until initialize has created the adapter.
 */
package com.welberia.ebible.sidebar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.welberia.ebible.App;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.R;
import com.welberia.ebible.Translation;

public class TranslationListView extends ListView implements TranslationListViewListener {
	private TranslationListAdapter listAdapter;
	protected final String TAG = getClass().getSimpleName();
	App mActivity = null;
	TranslationListViewListener mListener = null;
	public TranslationListView(final Context context, final AttributeSet attributeSet){
		super(context, attributeSet);
		// Like each row, this view must be created from an App context, or the cast throws.
		mActivity = (App)context;
	}

	public void refreshView(){
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}

	public void initialize() {
		
		listAdapter = new TranslationListAdapter(mActivity, R.layout.translation_item, CustomApplication.getBible().translations );
		setAdapter(listAdapter);
		// Row clicks go to the activity, so App has to implement the list's item-click listener.
		setOnItemClickListener(mActivity);
		// Lets focusable children such as the download icon take focus inside rows.
		setItemsCanFocus(true);
	}
	
	public void setTranslationListViewListener(TranslationListViewListener listener) {
		mListener = listener;
	}

	@Override
	public void onDownloadTranslationItemClicked(Translation translation) {
		// With no listener set, the click is dropped.
		if (mListener != null)
			mListener.onDownloadTranslationItemClicked(translation);
	}
}
