package com.iwlkiy.udlzck216804;

/** Stand-in for the ad network SDK's ad callbacks, as the app implements them. */
public interface AdListener {
    void onAdCached(AdConfig.AdType adType);

    void onAdLoadedListener();

    void noAdListener();

    void onAdError(String message);

    void onAdShowing();

    void onAdClosed();

    void onAdClickedListener();

    void onAdExpandedListner();

    void onCloseListener();

    void onAdLoadingListener();

    void onIntegrationError(String message);
}
