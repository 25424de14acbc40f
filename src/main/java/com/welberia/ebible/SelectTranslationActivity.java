/*
 * Shows every translation of the loaded Bible in one single-choice list with language headers. The
 * translation named by the TRANSLATION extra is checked and scrolled to. The activity finishes
 * with the tapped code as SELECTED_TRANSLATIN. Only a tap sets a result, so leaving any other way
 * returns RESULT_CANCELED with no data.
 */
package com.welberia.ebible;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the translations for a compare tool column, with the column's current one selected.
 * The chosen code is returned as SELECTED_TRANSLATIN.
 */
public class SelectTranslationActivity extends CommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_translation);

		final Translation[] translations = CustomApplication.getBible().translations;

		ListView listView = (ListView) findViewById(R.id.selectTranslationListview);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Rows are reused when the list passes one back, so every field is set again for each
		// position.
		listView.setAdapter(new ArrayAdapter<Translation>(this, R.layout.select_translation_item, translations) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = LayoutInflater.from(getContext()).inflate(R.layout.select_translation_item, parent, false);
				Translation translation = translations[position];
				TextView textViewLanguage = (TextView) view.findViewById(R.id.textViewLanguage);
				// The first translation of each language carries its header.
				textViewLanguage.setVisibility(translation.header ? View.VISIBLE : View.GONE);
				textViewLanguage.setText(translation.language);
				((TextView) view.findViewById(R.id.textViewCode)).setText(translation.code);
				((TextView) view.findViewById(R.id.textViewName)).setText(translation.name);
				return view;
			}
		});

		String current = getIntent().getStringExtra("TRANSLATION");
		// A missing extra gives -1 without calling the lookup, and any negative position leaves
		// nothing checked and the list at the top.
		int position = (current == null) ? -1 : CustomApplication.getBible().getTranslationPositionByCode(current);
		if (position >= 0) {
			// In single-choice mode this marks the row, and setSelection then scrolls it into
			// view.
			listView.setItemChecked(position, true);
			listView.setSelection(position);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// This position is the tapped row and shadows the outer one; with no header view,
				// it indexes translations directly.
				data.putExtra("SELECTED_TRANSLATIN", translations[position].code);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
