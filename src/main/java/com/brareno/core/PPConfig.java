/*
 * Holds the settings the SDK is started with: the app's id, key and secret, the target server, the
 * country, and a group of optional settings. The constructor stores each argument as given, except
 * that a null OptionalConfig is replaced by a fresh one holding its defaults: AUTO orientation,
 * WARN logging, not standalone, and the CYBERPAY gateway.
 */
package com.brareno.core;

import android.content.res.Configuration;

public class PPConfig {
	public enum ApiServer {
		QA, REAL, REAL_GLOBAL
	}

	/** The platform country; CHINA uses Weibo and Kaixin instead of Facebook and Twitter. */
	public enum Country {
		KOREA, JAPAN, CHINA, GLOBAL
	}

	/** Payment gateways. */
	public enum PG {
		MOBILI, CYBERPAY, PAYGATE, MOP, CHINAPAYMENT
	}

	public enum ScreenOrientation {
		LANDSCAPE(Configuration.ORIENTATION_LANDSCAPE),
		PORTRAIT(Configuration.ORIENTATION_PORTRAIT),
		/**
		 * AUTO maps to Configuration.ORIENTATION_UNDEFINED rather than to a fixed orientation.
		 */
		AUTO(Configuration.ORIENTATION_UNDEFINED);

		public final int configOrientation;

		ScreenOrientation(int configOrientation) {
			this.configOrientation = configOrientation;
		}
	}

	public static class OptionalConfig {
		public ScreenOrientation screenOrientation = ScreenOrientation.AUTO;
		public LogLevel logLevel = LogLevel.WARN;
		public boolean isStandalone = false;
		public PG pg = PG.CYBERPAY;
	}

	public final long appId;
	public final String appKey;
	public final String appSecret;
	public final ApiServer targetServer;
	public final Country country;
	public final OptionalConfig optionalConfig;

	public PPConfig(long appId, String appKey, String appSecret, ApiServer targetServer, Country country,
			OptionalConfig optionalConfig) {
		this.appId = appId;
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.targetServer = targetServer;
		this.country = country;
		this.optionalConfig = optionalConfig != null ? optionalConfig : new OptionalConfig();
	}
}
