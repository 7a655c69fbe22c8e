package com.iwlkiy.udlzck216804;

import android.app.Activity;

/**
 * Stand-in for the ad network SDK's ad starter: it serves no ad and reaches no network, it only
 * tells the registered listener that there is none.
 */
public class Main {
    public Main(Activity activity) {
    }

    public void startInterstitialAd(AdConfig.AdType adType) {
        noAd();
    }

    public void start360BannerAd(Activity activity) {
        noAd();
    }

    private static void noAd() {
        if (AdConfig.adListener != null) {
            AdConfig.adListener.noAdListener();
        }
    }
}
