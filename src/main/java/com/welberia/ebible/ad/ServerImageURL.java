package com.welberia.ebible.ad;

import com.welberia.ebible.App;

import java.util.Locale;

/**
 * Address of each interstitial image on the app's server, for example
 * https://reader-app.example/images/interstitials/ad_free_for_life.png.
 */
public class ServerImageURL {

	public enum ServerImageType {
		AD_FREE_FOR_LIFE,
		PROMOTION,
		ULTIMATE_VALUE_PACK
	}

	public static String getURL(ServerImageType type) {
		return "https://" + App.getServer() + "/images/interstitials/" + type.name().toLowerCase(Locale.US) + ".png";
	}
}
