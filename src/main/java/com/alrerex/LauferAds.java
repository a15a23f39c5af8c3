/*
 * Decides when to show an AdMob interstitial or the in-house promotion dialog during screen
 * changes, and also loads a banner. Callers count user actions with action(). showAd does nothing
 * until more than one action has been counted, and then it clears the count. After an
 * interstitial, the next eligible show tries the inner dialog first when the caller allows it, and
 * falls back to an interstitial otherwise. When either kind of ad closes, the attached
 * ScreenController's onAdClosed finishes the pending screen switch.
 */
package com.alrerex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.alrerex.lauferlib.R;

public class LauferAds extends Application {

    private final Activity activity;

    private int actionCounter;
    private InterstitialAd mInterstitialAd;
    private AdView mBannerAdsView;

    private InnerLauferAds innerLauferAds;
    private boolean innerAdsTurn = false;

    private ScreenController screenController;
    private AdRequest adRequest;

    /**
     * The context must be an Activity, because the cast here throws otherwise.
     */
    public LauferAds(Context context){
        activity = (Activity) context;
        actionCounter = 0;
    }

    /**
     * Registers each id from the test_devices string array so that those devices receive test ads.
     */
    public void addBannerAds(int adViewID) {
        mBannerAdsView = (AdView)activity.findViewById(adViewID);
        AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
        for (String device : activity.getResources().getStringArray(R.array.test_devices)) {
            adRequestBannerBuilder.addTestDevice(device);
        }
        AdRequest adRequestBanner = adRequestBannerBuilder.build();
        mBannerAdsView.loadAd(adRequestBanner);
    }


    /**
     * The argument is a string resource id that holds the ad unit id, not the unit id itself.
     */
    public void addInterstitialAds(int interstitialAdUnitID) {
        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(activity.getString(interstitialAdUnitID));

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        for (String device : activity.getResources().getStringArray(R.array.test_devices)) {
            adRequestBuilder.addTestDevice(device);
        }
        adRequest = adRequestBuilder.build();
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requests the next interstitial as soon as one closes, so a later showAd can find
                // it loaded.
                mInterstitialAd.loadAd(adRequest);
                if (screenController!=null)
                    screenController.onAdClosed();
            }
        });
        mInterstitialAd.loadAd(adRequest);
    }

    public void addInnerAds() {
        innerLauferAds = new InnerLauferAds();
        innerLauferAds.init(activity);
        innerLauferAds.setAdListener(new InnerLauferAds.InnerAdlistener() {
            @Override
            public void onClose() {
                if (screenController!=null)
                    screenController.onAdClosed();
            }
        });
    }

    void setScreenController(ScreenController screenController) {
        this.screenController = screenController;
    }

    public void action() {
        actionCounter++;
    }

    /**
     * Checking readiness also consumes it. For example, two action() calls give a count of 2,
     * which returns true and resets the count to 0. A single call gives 1, which returns false and
     * keeps the count.
     */
    public boolean isReady() {
        boolean result;

        if (actionCounter > 1) {
            result = true;
            actionCounter = 0;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * If the counter allows and it is the inner ad's turn, the inner dialog is tried, then the
     * interstitial. Otherwise only the interstitial is tried. A false result means nothing was
     * shown.
     */
    public boolean showAd(boolean canShowInnerAds) {
        boolean result = false;

        if (isReady())
            if (canShowInnerAds && innerAdsTurn) {
                if (showInnerAd())
                    result = true;
                else if (showInterstitial())
                    result = true;
            } else if (showInterstitial())
                result = true;

        return result;
    }

    private boolean showInnerAd() {
        boolean result  = false;
        if (innerLauferAds != null && innerLauferAds.isReady()) {
            // The dialog's own readiness was checked just above, so its return value is not needed
            // here.
            innerLauferAds.showAd(activity.getFragmentManager(), "innerLauferAds");
            innerAdsTurn = false;
            result = true;
        }

        return result;
    }

    private boolean showInterstitial() {
        boolean result;

        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            // Hands the next turn to the inner dialog.
            innerAdsTurn = true;
            result = true;
        } else
            result = false;

        return result;
    }

    public void resetActions() {
        actionCounter = 0;
    }

    /**
     * A value of 1 makes the next isReady false, since it needs more than 1. After that, a single
     * further action() makes the following check true.
     */
    public void setActionCounter(int counter) {
        actionCounter = counter;
    }
}
