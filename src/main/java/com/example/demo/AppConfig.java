/*
 * Holds fixed application constants and picks the trial length at compile time from a test flag.
 */
package com.example.demo;

/**
 * Central runtime configuration for build-specific behavior.
 */
public final class AppConfig {
    public static final String APP_NAME = "AlMohamy";
    public static final String APP_VERSION = "4.8.8.0";
    public static final String WHATSAPP_URL = "https://iwtsp.com/200000000000";
    public static final String WEBSITE_URL = "https://vendor.example/";

    /**
     * These are compile-time constants that Java inlines into code reading them, so flipping this
     * flag needs those callers recompiled.
     */
    public static final boolean TRIAL_TEST_MODE = false;
    public static final long TEST_TRIAL_PERIOD_MS = 2 * 60 * 1000L;
    public static final long PRODUCTION_TRIAL_PERIOD_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * With the flag false this is 7 days, or 604,800,000 ms; with it true it is 2 minutes, or
     * 120,000 ms.
     */
    public static final long TRIAL_PERIOD_MS = TRIAL_TEST_MODE ? TEST_TRIAL_PERIOD_MS : PRODUCTION_TRIAL_PERIOD_MS;

    private AppConfig() {
    }
}
