/*
 * Shows two parallel lists as text rows: each row is a word in upper case, followed by its code in
 * bold italic dark red. The row count comes from codes, so words needs at least as many entries.
 * setData replaces both lists and refreshes the list. Each row's code is also stored as the view's
 * tag.
 */
package com.welberia.ebible.explain.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.R;

import java.util.ArrayList;

public class StrongsListAdapter extends BaseAdapter {
	ArrayList<String> codes = null;
	ArrayList<String> words = null;

	public StrongsListAdapter(ArrayList<String> codesList, ArrayList<String> wordsList) {
		codes = codesList;
		words = wordsList;
	}

	public void setData(ArrayList<String> codesList, ArrayList<String> wordsList) {
		codes = codesList;
		words = wordsList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Only codes sets the row count; words is read at the same positions.
		return codes.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View currentView, ViewGroup arg2) {
		TextView view;

		// A recycled row is reused; otherwise a new row is inflated with the application context.
		if (currentView == null) {
			LayoutInflater inflater = (LayoutInflater)CustomApplication.getAppContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (TextView) inflater.inflate(R.layout.explain_strongs_item, null);
		} else {
			view = (TextView)currentView;
		}

		view.setVisibility(0);
		// Skips filling the row when the position is past the end of codes.
		if (position < codes.size()) {
			String word = words.get(position);
			String code = codes.get(position);

			// For word "love" and code "G26", the text becomes "LOVE G26", and the spans below
			// cover indices 5 to 8, which is "G26".
			SpannableStringBuilder ssb = new SpannableStringBuilder(word.toUpperCase() + " ");
			int start = ssb.length();
			ssb.append(code);
			ssb.setSpan(new ForegroundColorSpan
					(Color.parseColor
							(CustomApplication.getAppContext().
									getString(R.color.dark_red))), start, start + code.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), 
					start, start + code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			view.setText(ssb);
			// The tag lets the row's code be read back from the view itself.
			view.setTag(code);
		}
		return view;
	}
}
