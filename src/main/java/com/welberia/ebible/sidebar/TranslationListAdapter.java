/*
 * Supplies TranslationListItem rows for an array of translations, reusing a passed-in row when
 * there is one. A row is enabled only when applicationMode is 0 or its translation is stored
 * offline. The row whose name matches the user's current translation, ignoring case, is marked
 * selected.
 */
package com.welberia.ebible.sidebar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.welberia.ebible.App;
import com.welberia.ebible.Translation;
import com.welberia.ebible.database.ProductsDatabase;

public class TranslationListAdapter extends ArrayAdapter<Translation> {

	protected final String TAG = getClass().getSimpleName();

	public Translation[] translations;
	public int layoutId;
	public App mActivity;

	TranslationListAdapter(Context context, int layoutId,
			Translation[] translations) {
		super(context, layoutId, translations);
		this.mActivity = (App) context;
		this.layoutId = layoutId;
		this.translations = translations;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean offlineTranslation = ProductsDatabase.getInstance()
				.isOfflineTranslation(translations[position].code);
		// For example, in any other mode a translation not yet downloaded is disabled.
		if ((App.applicationMode == 0)
				|| (offlineTranslation == true))
			return true;
		return false;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		TranslationListItem translationItem = (TranslationListItem) view;
		if (translationItem == null) {
			translationItem = new TranslationListItem(getContext(), null);
		}
		// The parent must be a TranslationListView, which becomes each row's listener.
		TranslationListView listView = (TranslationListView) parent;
		Translation translation = translations[position];
		translationItem.setTranslation(translation);
		translationItem.setTranslationListViewListener(listView);

		if (translationItem.getTranslationName().equalsIgnoreCase(
				mActivity.user.translation))
			translationItem.setSelection(true);
		else
			translationItem.setSelection(false);
		
		// Gives the row the same enabled rule that the list uses for clicks.
		translationItem.setState(isEnabled(position));
		return translationItem;
	}
}
