package com.welberia.ebible;

import com.welberia.ebible.httpclients.CustomHttpClient;

/**
 * What App keeps across a configuration change (onRetainNonConfigurationInstance).
 */
public class Session {
	public CustomHttpClient httpClient;
}
