/*
 * Checks the gates that AdEngine keeps for the banner, the interstitial and the promotion dialog.
 * Each test works on the shared singleton, reset to a fresh install, and steps it through
 * sessions, closes, blocks, purchases and logout to see when each ad may show.
 */
package com.welberia.ebible.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When the banner and the interstitials may show. */
@RunWith(RobolectricTestRunner.class)
public class AdEngineTest {

	/**
	 * The engine is a process-wide singleton, so every test works on the same instance.
	 */
	AdEngine engine;

	/**
	 * Resetting and then opening a session puts the singleton back to a fresh install's first
	 * session, whatever an earlier test left.
	 */
	@Before
	public void freshInstall() {
		engine = AdEngine.getInstance();
		engine.reset();
		engine.onNewSession();
	}

	/**
	 * Each pass opens a session and counts two resumes in it.
	 */
	void useSessions(int count) {
		for (int i = 0; i < count; i++) {
			engine.onNewSession();
			engine.addUsedFreeSessionsCount();
			engine.addUsedFreeSessionsCount(); // a second resume in the same session
		}
	}

	@Test
	public void bannerGate() {
		assertTrue(engine.shouldShowAdView());
		engine.updateAdViewClosedStatus();
		assertFalse(engine.shouldShowAdView());
		engine.onNewSession();
		assertTrue(engine.shouldShowAdView());

		engine.updateAdFreePurchasedStatus(true);
		assertFalse(engine.shouldShowAdView());
		engine.onLogout();
		assertTrue(engine.shouldShowAdView());
	}

	@Test
	public void interstitialGates() {
		useSessions(3);
		// After three such sessions the interstitial is still held back; a fourth lets it through.
		assertFalse(engine.shouldShowInterstitialDialog()); // free sessions
		useSessions(1);
		assertTrue(engine.shouldShowInterstitialDialog());
		engine.updateBlockInterstitialStatus();
		assertFalse(engine.shouldShowInterstitialDialog());
		engine.cleanBlockInterstitialStatus();
		engine.updateInterstitialDialogStatus();
		// Once one interstitial has been recorded, no other shows, even with the block cleared.
		assertFalse(engine.shouldShowInterstitialDialog()); // one a day
		engine.reset();
		useSessions(4);
		engine.updateAdFreePurchasedStatus(true);
		assertFalse(engine.shouldShowInterstitialDialog());

		// the promotion offer: ad-free through a promotion, once a session
		assertFalse(engine.shouldShowPromotionDialog());
		engine.updatePromotionStatus("promotion");
		assertTrue(engine.shouldShowPromotionDialog());
		engine.keepInterstitialType(ServerImageURL.ServerImageType.PROMOTION);
		assertFalse(engine.shouldShowPromotionDialog());
		engine.onNewSession();
		assertTrue(engine.shouldShowPromotionDialog());
	}
}
