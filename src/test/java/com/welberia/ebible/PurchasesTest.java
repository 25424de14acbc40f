package com.welberia.ebible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.vending.billing.helper.IabHelper;
import com.android.vending.billing.helper.Owned;
import com.android.vending.billing.util.Consts;
import com.welberia.ebible.ad.AdEngine;
import com.welberia.ebible.ad.InterstitialActivity;
import com.welberia.ebible.ad.ServerImageURL;
import com.welberia.ebible.database.ExplainDataBase;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.usertasks.URLMaker;
import com.welberia.ebible.utils.Utils;

import org.json.JSONArray;
import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Buying, restoring, the ads, the supporter screen and the pending purchase; the store answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchasesTest {

	/** The product each purchase flow the app starts asks the store for. */
	final java.util.List<String> asked = new java.util.ArrayList<>();

	@Before
	public void watchStore() {
		AdEngine.getInstance().reset();
		CustomApplication.mIabHelper = new IabHelper(RuntimeEnvironment.getApplication()) {
			@Override
			public void launchPurchaseFlow(Activity activity, Product product, int requestCode) {
				asked.add(product.mName);
				super.launchPurchaseFlow(activity, product, requestCode);
			}
		};
	}

	/** The app's singletons outlive a test: what it bought, its ad state and a pending purchase go back. */
	@After
	public void unpaid() {
		Owned.clear();
		CustomApplication.mIabHelper = null;
		ProductsDatabase.getInstance().updateProductByID(31, Consts.PurchaseState.NOTPURCHASED);
		ProductsDatabase.getInstance().updateProductByID(61, Consts.PurchaseState.NOTPURCHASED);
		AdEngine.getInstance().reset();
		CustomApplication.getUser_2().purchasePending = false;
		CustomApplication.getUser_2().savePreferences();
	}

	/** A guest is asked for an account; a signed-in user's price button ends unpaid and the translation stays locked. */
	@Test
	public void buyTranslation() throws Exception {
		App app = guest();
		tapDownloadIcon(app, "NIV");
		assertEquals("Free Account Required", title(dialog()));

		Host.signUp(app, "buy-translation@example.com", "shepherd23");
		tapDownloadIcon(app, "NIV");
		View screen = app.navigationPanel.purchaseTranslation;
		assertTrue(screen.isShown());
		screen.findViewById(R.id.purchaseItem).performClick();
		Host.idle();
		assertEquals("[NIV]", asked.toString());
		Host.screenshot(app, "translation_not_bought");
		assertFalse(ProductsDatabase.getInstance().getTranslation("NIV").isPurchased());
		assertEquals(0, serverPurchases().length());
	}

	/** Restoring asks for an account, then finds nothing; with the store set to paid it restores and records ad-free. */
	@Test
	public void restorePurchases() throws Exception {
		App app = guest();
		menu(app, 4);
		assertEquals("Free Account Required", title(dialog()));

		Host.signUp(app, "restore@example.com", "shepherd23");
		assertEquals("[No purchase items to be restored!]", restore(app));

		Owned.add("com.ebible.translation.niv", 31);
		Owned.add("com.ebible.ad_free_for_life", 61);
		assertEquals("[Ad-Free for Life, NIV]", restore(app));
		assertTrue(ProductsDatabase.getInstance().getTranslation("NIV").isPurchased());
		JSONArray recorded = serverPurchases();
		assertEquals(1, recorded.length());
		assertEquals(61, recorded.getJSONObject(0).getJSONObject("purchase").getInt("product_id"));

		// the next start reads the purchase from the server, and App hears of it through ActivityHandler
		View banner = app.findViewById(R.id.ad_view);
		assertTrue(banner.isShown());
		app.finish();
		App next = (App) Host.launch();
		Host.idleUntil(() -> !AdEngine.getInstance().shouldShowAdView(), 20000);
		Host.idle();
		assertFalse(next.findViewById(R.id.ad_view).isShown());
	}

	/** Closing the banner offers ad-free; buying asks a guest for an account and ends unpaid for a user. */
	@Test
	public void removeAds() throws Exception {
		App app = guest();
		View banner = app.findViewById(R.id.ad_view), panel = app.findViewById(R.id.layoutIAPSubscription);
		Host.idleUntil(banner::isShown, 20000);
		app.findViewById(R.id.buttonCloseAdView).performClick();
		assertFalse(banner.isShown());
		assertTrue(panel.isShown());
		app.findViewById(R.id.buttonBuy).performClick();
		assertEquals("Free Account Required", title(dialog()));

		Host.signUp(app, "remove-ads@example.com", "shepherd23");
		app.showIAPSubscriptionLayout();
		app.findViewById(R.id.buttonBuy).performClick();
		Host.idle();
		assertEquals("[Ad-Free for Life]", asked.toString());
		assertFalse(panel.isShown());
		assertFalse(ProductsDatabase.getInstance().getProductById(61).isPurchased());
		assertEquals(0, serverPurchases().length());
	}

	/** Past the free sessions the loaded banner brings the interstitial with the server's image; a guest who buys is asked for an account. */
	@Test
	public void interstitialAsGuest() throws Exception {
		AdEngine.getInstance().set(AdEngine.ID_USED_FREE_SESSIONS, 3);
		AdEngine.getInstance().savePreferences(); // kept for the launch, which starts a fresh engine
		App app = guest();
		Activity offer = Host.next(20000);
		assertTrue(offer instanceof InterstitialActivity);
		assertNotNull(((ImageView) offer.findViewById(R.id.imageFromServer)).getDrawable());
		answer(app, offer, R.id.buyButton);
		assertEquals("Free Account Required", title(dialog()));
		assertEquals("[]", asked.toString());
	}

	/** Logging in holds the interstitial back until the study download after it ends; dismissed, it buys nothing; a day later, Buy starts the purchase. */
	@Test
	public void interstitialAfterLogin() throws Exception {
		App app = (App) Host.launch();
		AdEngine ads = AdEngine.getInstance();
		ads.set(AdEngine.ID_USED_FREE_SESSIONS, 4);
		app.loginScreen.emailBox.setText("reader@example.com");
		app.loginScreen.passwordBox.setText("shepherd23");
		app.loginScreen.loginButton.performClick();
		assertFalse(ads.shouldShowInterstitialDialog());
		Activity offer = Host.next(30000);
		assertTrue(offer instanceof InterstitialActivity);
		assertTrue(ExplainDataBase.isDatabaseExist());
		answer(app, offer, R.id.buttonDismiss);
		assertEquals("[]", asked.toString());

		ads.set(AdEngine.ID_LAST_INTERSTITIAL, new Date(0));
		app.showAdView();
		answer(app, Host.next(20000), R.id.buyButton);
		assertEquals(ads.getInterstitialType() == ServerImageURL.ServerImageType.ULTIMATE_VALUE_PACK
				? "[Ultimate Value Pack]" : "[Ad-Free for Life]", asked.toString());
		assertFalse(ProductsDatabase.getInstance().getProductById(61).isPurchased());
	}

	/** Taps a button of the interstitial and hands its result back to App. */
	static void answer(App app, Activity offer, int button) {
		offer.findViewById(button).performClick();
		assertTrue(offer.isFinishing());
		shadowOf(app).receiveResult(offer.getIntent(), shadowOf(offer).getResultCode(), null);
		Host.idle();
	}

	/** The supporter screen shows the products; Upgrade starts the store's purchase, which ends unpaid. */
	@Test
	public void becomeSupporter() throws Exception {
		App app = (App) Host.launch();
		Host.logIn(app, "reader@example.com", "shepherd23");
		Host.idleUntil(() -> ExplainDataBase.isDatabaseExist() && !new File(ExplainDataBase.getDbPath() + ".zip").exists(), 20000);
		app.showExplainView(new ScriptureLocation("KJV", "Genesis", 1), null);
		Host.next(20000); // the explain screen, with its trial dialog
		dialog().findViewById(R.id.upgradeToSupporter).performClick();
		Activity supporter = Host.next(20000);
		assertTrue(supporter instanceof SupporterActivity);
		assertTrue(((Gallery) supporter.findViewById(R.id.productsGallery)).getCount() > 0);
		supporter.findViewById(R.id.upgradeSupporter).performClick();
		Host.idle();
		assertEquals("[Supporter]", asked.toString());
		assertFalse(app.user.isSupporter());
		assertEquals(0, serverPurchases().length());
	}

	/** A pending purchase posts a notification that opens the pending screen; the purchase-finished broadcast closes both. */
	@Test
	public void purchasePending() throws Exception {
		User user = CustomApplication.getUser_2();
		user.purchasePending = true;
		user.savePreferences();
		App app = (App) Host.launch();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		Activity pending = Host.start(shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent());
		assertTrue(pending instanceof PurchasePendingActivity);
		Utils.sendPurchaseFinishedBroadcast(app);
		Host.idle();
		assertTrue(pending.isFinishing());
		assertEquals(0, shadowOf(notifications).size());
	}

	static App guest() {
		App app = (App) Host.launch();
		app.findViewById(R.id.skipThisStep).performClick();
		Host.idle();
		return app;
	}

	static void tapDownloadIcon(App app, String code) {
		app.findViewById(R.id.barAction).performClick();
		app.navigationSelector.buttonTranslation.performClick();
		Host.idle();
		ListView list = app.navigationPanel.translationPane;
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((Translation) list.getAdapter().getItem(i)).code.equals(code)) {
				row.findViewById(R.id.downloadTranslation).performClick();
				Host.idle();
				return;
			}
		}
		fail("no row " + code);
	}

	/** Main menu "Purchases", "Check", and the restored items the dialog lists. */
	static String restore(App app) {
		menu(app, 4);
		AlertDialog confirm = dialog();
		assertEquals("Restore Purchased Content", title(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> "Restored Purchases".equals(title(dialog())), 20000);
		Host.screenshot(app, "restored");
		ListView items = dialog().getListView();
		String[] shown = new String[items.getCount()];
		for (int i = 0; i < shown.length; i++)
			shown[i] = String.valueOf(items.getItemAtPosition(i));
		java.util.Arrays.sort(shown);
		return java.util.Arrays.toString(shown);
	}

	static void menu(App app, int row) {
		app.mainMenuIcon.performClick();
		Host.idle();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(row);
		Host.idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog dialog) {
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	/** What the server recorded for the signed-in user (GET /purchases.json with the app's session). */
	static JSONArray serverPurchases() throws Exception {
		return new JSONArray(JsonClient.SendHttpGet(URLMaker.getPurchasesURL()));
	}
}
