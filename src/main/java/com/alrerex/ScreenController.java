/*
 * Shows one of several full-screen views of an Activity at a time and may place an ad between
 * switches. toScreen hides the current view and records the target. If LauferAds shows an ad, the
 * new view appears only when that ad closes and calls onAdClosed. Otherwise onAdClosed runs at
 * once. The class also offers a rating dialog, whose result is kept under the "rated" key through
 * DataKeeper, and a link to the store. The activity and the rated flag are static so the nested
 * static RateDialog can reach them.
 */
package com.alrerex;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.alrerex.lauferlib.R;

import java.util.ArrayList;

public class ScreenController {
    /**
     * This field is shared by all instances, so each new controller replaces the activity used by
     * earlier ones and by RateDialog.
     */
    static Activity activity;
    private ArrayList<View> mScreens;
    private int mRequestedScreen;
    private int mCurrentScreen;

    /**
     * Holds the time of the last accepted switch, in milliseconds. toScreen uses it to drop
     * switches that come too quickly.
     */
    private long lastScreenSwitchTime = 0;

    private LauferAds lauferAds;

    /**
     * Loaded from storage when the controller is built. RateDialog also sets it to true in memory.
     */
    private static boolean rated = false;
    private ScreenChooseListener screenChooseListener;

    private ImageView backgroundImage;

    public ScreenController(Activity activity) {
        ScreenController.activity = activity;
        // Hides the status bar and keeps the screen on for as long as this activity's window is
        // shown.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mScreens = new ArrayList<>();

        mCurrentScreen = 0;
        mRequestedScreen = 0;
        rated = DataKeeper.getInstance(activity).loadBoolean("rated");
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    public void addAds(LauferAds lauferAds) {
        this.lauferAds = lauferAds;
        lauferAds.setScreenController(this);
    }

    /**
     * Screens are indexed in the order they are added. If the new view is visible, it becomes
     * current through toScreen. For index 0, that hides and re-shows the same view.
     */
    public void addScreen(int screenViewID) {
        View v = activity.findViewById(screenViewID);
        mScreens.add(v);
        if (v.getVisibility() == View.VISIBLE)
            toScreen(mScreens.indexOf(v));
    }

    private void toScreen(int index) {
        // Switch requests within 300 ms of the last accepted one are dropped silently. For
        // example, after a switch at 1000, a request at 1200 is ignored and one at 1300 is
        // accepted. Math.abs also treats a backwards clock jump as elapsed time.
        if (lastScreenSwitchTime == 0 || Math.abs(System.currentTimeMillis() - lastScreenSwitchTime) >= 300) {
            lastScreenSwitchTime = System.currentTimeMillis();
            // Out-of-range indexes above the list are ignored, and no listener is called for them.
            if (index < mScreens.size()) {
                if (screenChooseListener != null)
                    screenChooseListener.beforeScreenSwitch(mCurrentScreen, index);

                mScreens.get(mCurrentScreen).setVisibility(View.INVISIBLE);
                setBackgroundImageVisibility(false);
                mRequestedScreen = index;
                // The inner ad is allowed only when moving to a lower index, e.g. from 2 to 1. If
                // no ad is shown, the switch completes right away.
                if (lauferAds == null || !lauferAds.showAd(mCurrentScreen > index))
                    onAdClosed();
            }
        }
    }

    public boolean toPreviousScreen() {
        boolean result;

        if (mCurrentScreen == 0)
            result = false;
        else {
            toScreen(mCurrentScreen - 1);
            result = true;
        }

        return result;
    }

    public boolean toNextScreen() {
        boolean result;

        if (mCurrentScreen >= mScreens.size() - 1)
            result = false;
        else {
            toScreen(mCurrentScreen + 1);
            result = true;
        }

        return result;
    }

    /**
     * The listener receives the old and new index before mCurrentScreen is updated, so
     * getCurrentScreen still returns the old one inside the callback.
     */
    public void onAdClosed() {
        setBackgroundImageVisibility(true);
        mScreens.get(mRequestedScreen).setVisibility(View.VISIBLE);
        if (screenChooseListener != null)
            screenChooseListener.afterScreenSwitch(mCurrentScreen, mRequestedScreen);
        mCurrentScreen = mRequestedScreen;
    }

    public void setBackgroundImageVisibility(boolean visibility) {
        if (backgroundImage != null)
            backgroundImage.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    public void setScreenChooseListener(ScreenChooseListener screenChooseListener) {
        this.screenChooseListener = screenChooseListener;
    }

    /**
     * Setting the counter to 1 keeps LauferAds.isReady false for this switch. One more action then
     * makes the next switch eligible for an ad.
     */
    public void toPreviousScreenWithNoAds() {
        if (lauferAds != null)
            lauferAds.setActionCounter(1);
        toPreviousScreen();
    }

    public void setBackgroundImage(int backgroundImageID) {
        backgroundImage = (ImageView) activity.findViewById(backgroundImageID);
    }

    /**
     * Tries the store-app link from resources first and falls back to the web link if no app
     * handles it.
     */
    public void moreGames() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.market_app))));
        } catch (ActivityNotFoundException ex) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.market_web))));
        }
    }

    public void showRateDialog() {
        if (!rated) {
            RateDialog rateDialog = new RateDialog();
            rateDialog.show(activity.getFragmentManager(), "RateDialog");
        } else
            Toast.makeText(activity, R.string.thxforrating, Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves "rated" before opening the store page, so on later launches the constructor loads true
     * and only the thanks toast appears.
     */
    private static void rateApp() {
        if (!rated) {
            DataKeeper.getInstance(activity).save("rated", true);
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException ex) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
        } else
            Toast.makeText(activity, R.string.thxforrating, Toast.LENGTH_SHORT).show();
    }


    public static class RateDialog extends DialogFragment implements View.OnClickListener {

        RatingBar ratingBar;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NORMAL, R.style.rate_dialog);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.rate_dialog, container, false);

            view.findViewById(R.id.btn_rate).setOnClickListener(this);
            view.findViewById(R.id.btn_cancel).setOnClickListener(this);

            ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);

            setStyle(STYLE_NORMAL, getTheme());
            return view;
        }

        @Override
        public void onClick(View v) {
            // Only the Rate button with a rating above 2.5 leads to the store. Every other click
            // shows a sad toast.
            if (v.getId() == R.id.btn_rate && ratingBar.getRating() > 2.5) {
                if (ratingBar.getRating() == 0)
                    return;
                rateApp();
            } else
                Toast.makeText(activity, ":(", Toast.LENGTH_SHORT).show();

            dismiss();

            // This is set in memory on every click, including cancel. It is persisted only when
            // rateApp ran, so after a cancel the dialog returns on the next launch.
            rated = true;
        }
    }

    /**
     * The before callback fires before the old view is hidden. The after callback fires once the
     * new view is visible. Both receive screen indexes.
     */
    public interface ScreenChooseListener {
        void afterScreenSwitch(int from, int to);

        void beforeScreenSwitch(int from, int to);
    }
}
