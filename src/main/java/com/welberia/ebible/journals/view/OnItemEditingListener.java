/*
 * Callbacks from journal rows: a confirmed deletion with its position, and delete-state changes.
 */
package com.welberia.ebible.journals.view;

import com.welberia.ebible.scripture.data.JournalItemDetails;

public interface OnItemEditingListener {
	public void onItemDeleted(JournalItemDetails Hhghlight, int position);
	public void onItemDeletionStateChanged(boolean editing, int itemPosition);
}
