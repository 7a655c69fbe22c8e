package com.iwlkiy.udlzck216804;

/** Stand-in for the ad network SDK's EULA callbacks, as the app implements them. */
public interface EulaListener {
    void optinResult(boolean accepted);

    void showingEula();
}
