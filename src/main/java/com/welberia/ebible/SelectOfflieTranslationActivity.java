/*
 * Offers the translations already on the device, read from ProductsDatabase, as a list under a
 * header row, and ends with the tapped one's code or with a cancel. Each row shows the product's
 * mName as the code and that name's entry in the Bible's translationMap as the full name. Because
 * the header takes list position 0, a click is resolved through the list rather than by indexing
 * the array.
 */
package com.welberia.ebible;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welberia.ebible.database.ProductsDatabase;

import java.util.ArrayList;

/**
 * Offline, when the current translation is not on the device: lists the downloaded ones and
 * returns the chosen code as TRANSLATION_CODE. The button leaves without a choice.
 */
public class SelectOfflieTranslationActivity extends CommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_offline_translation);

		final ArrayList<Product> translations = ProductsDatabase.getInstance().getOfflineTranslations();

		ListView listView = (ListView) findViewById(R.id.selectOfflineTranslationListview);
		// Added before setAdapter, as older platform versions require; passing false for
		// isSelectable keeps the header from counting as a choice.
		listView.addHeaderView(getLayoutInflater().inflate(R.layout.select_offline_translation_header, listView, false), null, false);
		listView.setAdapter(new ArrayAdapter<Product>(this, R.layout.select_offline_translation_item, translations) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = LayoutInflater.from(getContext()).inflate(R.layout.select_offline_translation_item, parent, false);
				// Here position counts adapter items only, so it indexes translations directly.
				Product product = translations.get(position);
				((TextView) view.findViewById(R.id.textViewCode)).setText(product.mName);
				((TextView) view.findViewById(R.id.textViewName)).setText(CustomApplication.getBible().translationMap.get(product.mName));
				return view;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position includes the header: tapping the first translation gives 1,
				// and getItemAtPosition(1) returns translations.get(0), where
				// translations.get(position) would be one row off.
				Product product = (Product) parent.getItemAtPosition(position);
				Intent data = new Intent();
				data.putExtra("TRANSLATION_CODE", product.mName);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		Button button = (Button) findViewById(R.id.selectOfflineTranslationButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Finishing with no data means the caller gets no code.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
