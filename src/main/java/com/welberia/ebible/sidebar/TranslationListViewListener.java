package com.welberia.ebible.sidebar;

import com.welberia.ebible.Translation;

/**
 * Callback for a row's download icon. It receives the translation bound to that row.
 */
public interface TranslationListViewListener {
	public void onDownloadTranslationItemClicked(Translation tr);
}
