/*
 * Shows search results as styled text rows from its own list of SpannableStringBuilder items,
 * which getView and getCount read.
 */
package com.welberia.ebible;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchResultAdapter extends ArrayAdapter<CharSequence> {

	private Context caller;
	private int layoutId;
	private ArrayList<SpannableStringBuilder> mList;
	
	public SearchResultAdapter(Context context, 
			int layoutId,
			ArrayList<CharSequence> resultList) {
		// The superclass also receives resultList, but getCount and getView read only mList.
		super(context, layoutId, resultList);
		mList = new ArrayList<SpannableStringBuilder>();
		caller = context;
		this.layoutId = layoutId;
		addSequenceToAdapter(resultList);
	}
	
	/**
	 * Appends to mList. A SpannableStringBuilder is kept as is; any other kind hits the
	 * ClassCastException and is copied as plain text, dropping its spans.
	 */
	public void addSequenceToAdapter(final ArrayList<CharSequence> resultList) {
		// sequences that are not SpannableStringBuilder are copied into a new one
		for (CharSequence sequence: resultList) {
			try {
				SpannableStringBuilder in = (SpannableStringBuilder)sequence;
				mList.add(in);
			} catch (Exception e) {
				SpannableStringBuilder out = new SpannableStringBuilder();
				out.append(sequence.toString());
				mList.add(out);
			}
		}
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)caller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; a row handed back for reuse keeps its view, and only its
			// text is reset.
			view = inflater.inflate(layoutId, null);
		}
		TextView textViewSearchItem = (TextView)view.findViewById(R.id.textViewSearchItem);
		textViewSearchItem.setText(mList.get(position));
		return view;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}
}
