// Stand-in for the app's AdMob interstitial manager. The ad service is not rebuilt and its SDK is
// not served: no ad is ever loaded here, so mInterstitialAd stays null and a story tap goes on.
package com.bravira.chelseatransfer.activity;

public class AdmobManager {

    private static final AdmobManager instance = new AdmobManager();

    public boolean allowShowQCFull;

    public Object mInterstitialAd;

    public static AdmobManager getInstance() {
        return instance;
    }

    public void showQuangCaoFull(int from) {
    }
}
