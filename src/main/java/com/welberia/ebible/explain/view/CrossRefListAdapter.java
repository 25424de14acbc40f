/*
 * Supplies the rows of a cross-reference list, one per CrossRefListItem plus one extra row after
 * the last. Each reference row shows the reference location and its verse text. The first
 * reference of a group also shows the studied verse's location followed by item.refLatter. The
 * extra row is invisible when references exist, and shows a centred "no cross-references" message
 * when the list is null or empty. Each reference row carries its refLocation as the view tag; the
 * extra row's tag is null.
 */
package com.welberia.ebible.explain.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.R;
import com.welberia.ebible.ScriptureLocation;

import java.util.ArrayList;

public class CrossRefListAdapter extends BaseAdapter {
	ScriptureLocation mVerseLocation = null;
	ArrayList<CrossRefListItem> mRefs = null;
	
	public CrossRefListAdapter(ScriptureLocation verseLocation,ArrayList<CrossRefListItem> refsList) {
		mRefs = refsList;
		mVerseLocation = verseLocation;
	}

	@Override
	public int getCount() {
		// Counting from 1 always adds the extra row. With 3 refs there are 4 rows: positions 0..2
		// map to refs and position 3 is the extra row. A null or empty list gives that row alone.
		int size = 1;
		if(mRefs != null) {
			size += mRefs.size();
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LinearLayout crossRefLayout;
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) CustomApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			crossRefLayout = (LinearLayout) inflater.inflate(R.layout.explain_crossref_list_item, null);
		} else {
			crossRefLayout = (LinearLayout) view;
		}
		// Recycled views may return hidden, or with parts GONE or centred from an earlier extra
		// row, so every visibility and the gravity are reset before binding.
		crossRefLayout.setVisibility(View.VISIBLE);
		TextView crossRefLocation = (TextView) crossRefLayout.findViewById(R.id.crossRefLocation);
		TextView crossRefVerseText = (TextView) crossRefLayout.findViewById(R.id.crossRefVerseText);
		TextView scriptureLocation = (TextView) crossRefLayout.findViewById(R.id.scriptureLocation);

		crossRefLocation.setVisibility(View.VISIBLE);
		scriptureLocation.setVisibility(View.VISIBLE);
		crossRefVerseText.setVisibility(View.VISIBLE);
		crossRefVerseText.setGravity(Gravity.LEFT);
		
		if(mRefs != null && position < mRefs.size()) {
			CrossRefListItem item = mRefs.get(position);
			crossRefLocation.setText(item.refLocationString);
			crossRefVerseText.setText(item.verseString);
			if(item.isFirstReference) {
				scriptureLocation.setVisibility(View.VISIBLE);
				// mVerseLocation is only read here, so it must be non-null whenever any item has
				// isFirstReference set.
				scriptureLocation.setText(mVerseLocation.toStringWithoutTranslation() + " " + item.refLatter);
			} else {
				scriptureLocation.setVisibility(View.GONE);
			}
			crossRefLayout.setTag(item.refLocation);
		} else {
			if(mRefs != null && !mRefs.isEmpty()) {
				// INVISIBLE rather than GONE, so the trailing row still takes its space below the
				// last reference.
				crossRefLayout.setVisibility(View.INVISIBLE);
			} else {
				crossRefLayout.setVisibility(View.VISIBLE);
				crossRefLocation.setVisibility(View.GONE);
				scriptureLocation.setVisibility(View.GONE);
				crossRefVerseText.setGravity(Gravity.CENTER_HORIZONTAL);
				crossRefVerseText.setText(CustomApplication.getAppContext().getString(R.string.no_crossrefs_text));
			}
			crossRefLayout.setTag(null);
		}
		
		return crossRefLayout;
	}
	
}
