package com.iwlkiy.udlzck216804;

/**
 * Stand-in for the ad network SDK's settings (not served by any registry): it keeps the listener
 * so that Main can tell it that there is no ad; the other settings are accepted and unused.
 */
public class AdConfig {
    public enum EulaLanguage { ENGLISH }

    public enum AdType { smartwall }

    static AdListener adListener;

    public static void setAppId(int appId) {
    }

    public static void setApiKey(String apiKey) {
    }

    public static void setEulaListener(EulaListener eulaListener) {
    }

    public static void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public static void setCachingEnabled(boolean cachingEnabled) {
    }

    public static void setPlacementId(int placementId) {
    }

    public static void setEulaLanguage(EulaLanguage language) {
    }
}
