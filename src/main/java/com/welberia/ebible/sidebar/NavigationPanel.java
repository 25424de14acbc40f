/*
 * Hosts the side panel: a ViewFlipper whose child 0 is treated as the translation list and child 1
 * as the purchase screen, plus a bookmark list. The panel listens to both flipper children. A
 * download tap in the list leads either to a login dialog or to a sliding switch to the purchase
 * screen, the back button slides back, and a finished purchase refreshes the list. refreshView
 * reloads bookmarks from BookmarksDatabase, and reloads the purchase screen when it is showing.
 */
package com.welberia.ebible.sidebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.welberia.ebible.App;
import com.welberia.ebible.BookmarkListView;
import com.welberia.ebible.R;
import com.welberia.ebible.SlideAnimator;
import com.welberia.ebible.Translation;
import com.welberia.ebible.database.BookmarksDatabase;
import com.welberia.ebible.database.ProductsDatabase;

public class NavigationPanel extends FrameLayout implements TranslationListViewListener,
		PurchaseTranslationView.OnPurchaseTranslationListener {
	App mActivity = null;

	public ViewFlipper translationListViewFlipper;
	public TranslationListView translationPane;
	public PurchaseTranslationView purchaseTranslation;
	public BookmarkListView bookmarkPane;

	public NavigationPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an App activity, otherwise this cast throws ClassCastException.
		mActivity = (App) context;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.navigation_pane, this, true);

		translationListViewFlipper = (ViewFlipper) findViewById(R.id.translationListViewFlipper);
		translationPane = (TranslationListView) findViewById(R.id.listViewBibleTranslations);
		purchaseTranslation = (PurchaseTranslationView) findViewById(R.id.purchaseTranslation);
		bookmarkPane = (BookmarkListView) findViewById(R.id.listViewBibleBookmarks);
		
		translationPane.setTranslationListViewListener(this);
		purchaseTranslation.setOnPurchaseTranslationListener(this);
	}

	public void setDisplayedChild(int childIndex) {
		// An index at or past the child count is ignored. Clearing both animations makes this
		// switch instant, unlike the sliding moves below.
		if (childIndex < translationListViewFlipper.getChildCount()) {
			translationListViewFlipper.setInAnimation(null);
			translationListViewFlipper.setOutAnimation(null);
			translationListViewFlipper.setDisplayedChild(childIndex);
		}
	}

	public int getDisplayedChild() {
		return translationListViewFlipper.getDisplayedChild();
	}

	@Override
	public void onDownloadTranslationItemClicked(Translation translation) {
		if (!mActivity.user.isLoggedIn()) {
			mActivity.freeAccountRequiredDialog();
		} else {
			showPurchaseTranslationScreen(translation);
		}
	}

	public void showPurchaseTranslationScreen(Translation translation) {
		// Acts only while the list is showing, so repeated taps cannot flip past the purchase
		// screen. It also requires applicationMode 0 or a translation already stored offline;
		// otherwise the tap does nothing.
		if (translationListViewFlipper.getDisplayedChild() == 0) {
			boolean offlineTranslation = ProductsDatabase.getInstance()
					.isOfflineTranslation(translation.code);
			if ((App.applicationMode == 0)
					|| (offlineTranslation == true)) {
				// The animations are set before showNext so that this flip slides in from the
				// right. The reverse pair is used for going back.
				translationListViewFlipper
						.setInAnimation(SlideAnimator.inFromRightAnimation(
								mActivity, 300));
				translationListViewFlipper
						.setOutAnimation(SlideAnimator.outToLeftAnimation(
								mActivity, 300));
				translationListViewFlipper.showNext();
				purchaseTranslation.setTranslation(translation);
			}
		}
	}

	@Override
	public void onBackToTranslatinsClicked() {
			translationListViewFlipper
					.setInAnimation(SlideAnimator.inFromLeftAnimation(
							mActivity, 300));
			translationListViewFlipper
					.setOutAnimation(SlideAnimator.outToRightAnimation(
							mActivity, 300));
			translationListViewFlipper.showPrevious();
	}

	@Override
	public void onPurchasingFinished(Translation mTranslation, boolean result) {
		if (result == true) {
			translationPane.refreshView();
		}
	}
	
	public void refreshView(){
		bookmarkPane.setCursor(BookmarksDatabase.getInstance().getBookmarks());
		// Refreshes the purchase screen only when it is the displayed child, because its refresh
		// rebuilds from the last translation it was given.
		if ( translationListViewFlipper.getDisplayedChild() == 1){
			purchaseTranslation.refreshView();
		}
	}
}
