/*
 * Runs a three-screen app: a start screen, a screen for choosing one of five spiral images, and a
 * screen where the chosen spiral spins at a speed set by a seek bar. TypeChooser owns the choice
 * and its locks; picking a locked spiral, or moving the seek bar above 31 while its lock shows,
 * opens the offer dialog. Agreeing plays a Unity video ad, and an ad that ends unskipped calls
 * typeChooser.unlock. Rotation runs on a background thread that posts angle updates to the main
 * thread every 10 ms until isRotating is cleared.
 */
package com.alrerex.dogandcathypnotizersimulator;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.alrerex.LauferAds;
import com.alrerex.ScreenController;
import com.alrerex.TypeChooser;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class MainActivity extends AppCompatActivity implements IUnityAdsListener {


    private Handler rotationHandler;
    /**
     * Current rotation in degrees, kept in [0, 360).
     */
    private float angle;
    /**
     * Degrees added to angle on each 10 ms tick.
     */
    private float speed;
    /**
     * Volatile because the rotation thread reads it while the main thread sets and clears it.
     */
    private volatile boolean isRotating;

    ScreenController screenController;
    TypeChooser typeChooser;
    LauferAds lauferAds;

    ImageView hypnoImage;
    private SeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        init();

    }

    private void init() {
        initScreens();
        initButtons();
        initTypes();
        initGame();
        initAds();
    }

    private void initAds() {
        lauferAds = new LauferAds(this);
        lauferAds.addBannerAds(R.id.adVi);
        lauferAds.addInterstitialAds(R.string.ads_interstitial);
        lauferAds.addInnerAds();
        screenController.addAds(lauferAds);
        // Unity reports ad events back to this activity through the IUnityAdsListener methods at
        // the end of the class.
        UnityAds.initialize(this, getString(R.string.ads_unity_video), this);
    }

    private void initGame(){
        seekBar = (SeekBar) findViewById(R.id.hypno_seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Above 31 while the seek-bar lock shows, the offer opens and the thumb snaps back
                // to 31. That setProgress call re-enters this method with fromUser false; 31
                // passes the check, so speed becomes 1 + 31/25 = 2.24.
                if (progress > 31 && typeChooser.isSeekbarLockVisible()) {
                    typeChooser.showOffer(false);
                    seekBar.setProgress(31);
                } else {
                    // Maps progress to degrees per tick, e.g. progress 10 gives 1.4 and progress
                    // 50 gives 3.
                    speed = 1 + progress / 25f;
                }
                if (fromUser) {
                    lauferAds.action();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Created on the main thread, so runnables posted to it run there, where the image view
        // may be changed.
        rotationHandler = new Handler();
        isRotating = false;
        angle = 0;
        speed = 1;

        hypnoImage = (ImageView) findViewById(R.id.hypnoImage);
        hypnoImage.setImageResource(R.mipmap.img_spiral_0);
        hypnoImage.setScaleX(2);
        hypnoImage.setScaleY(2);
    }

    void startRotate(){
        // The guard keeps this to at most one rotation thread.
        if (!isRotating) {
            isRotating = true;
            Thread thread = new Thread(){
                @Override
                public void run() {
                    while (isRotating) {
                        rotationHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                angle = (angle + speed) % 360;
                                hypnoImage.setRotation(angle);
                            }
                        });

                        try {
                            // Each loop posts one update and then waits 10 ms; at speed 1 a full
                            // turn takes at least 360 ticks, about 3.6 s.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            thread.start();
        }
    }


    private void initTypes() {
        // true makes TypeChooser store seek-bar locks along with type locks.
        typeChooser = new TypeChooser(this, true, R.mipmap.check, R.mipmap.lock, R.id.btn_choose_forward,
                new TypeChooser.TypeChooserEventListener() {
                    @Override
                    public void onTypeChanged(int type) {
                        // The cases follow the addType order below, e.g. type 2 is btn_state_2 and
                        // shows img_spiral_2.
                        switch (type) {
                            case 0:
                                hypnoImage.setImageResource(R.mipmap.img_spiral_0);
                                break;
                            case 1:
                                hypnoImage.setImageResource(R.mipmap.img_spiral_1);
                                break;
                            case 2:
                                hypnoImage.setImageResource(R.mipmap.img_spiral_2);
                                break;
                            case 3:
                                hypnoImage.setImageResource(R.mipmap.img_spiral_3);
                                break;
                            case 4:
                                hypnoImage.setImageResource(R.mipmap.img_spiral_4);
                                break;
                        }
                    }

                    @Override
                    public void onOfferAgree() {
                        // When no ad is ready, only an error toast appears and nothing is
                        // unlocked.
                        if (UnityAds.isReady()) {
                            UnityAds.show(MainActivity.this);
                        } else {
                            Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Spirals 0 and 1 start unlocked and 2–4 locked, and all five start with the seek-bar
        // limit locked; loadLocks then applies the saved state, so it must follow these calls.
        typeChooser.addType(R.id.btn_state_0, false, true);
        typeChooser.addType(R.id.btn_state_1, false, true);
        typeChooser.addType(R.id.btn_state_2, true, true);
        typeChooser.addType(R.id.btn_state_3, true, true);
        typeChooser.addType(R.id. btn_state_4, true, true);

        typeChooser.setSeekBarLockView(R.id.lock_speed);

        typeChooser.loadLocks();
    }

    private void initButtons() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.img_start_cat:
                        screenController.showRateDialog();
                        break;
                    case R.id.btn_start_start:
                        screenController.toNextScreen();
                        break;
                    case R.id.btn_start_more:
                        screenController.moreGames();
                        break;
                    case R.id.btn_type_0:
                        typeChooser.chooseType(0);
                        break;
                    case R.id.btn_type_1:
                        typeChooser.chooseType(1);
                        break;
                    case R.id.btn_type_2:
                        typeChooser.chooseType(2);
                        break;
                    case R.id.btn_type_3:
                        typeChooser.chooseType(3);
                        break;
                    case R.id.btn_type_4:
                        typeChooser.chooseType(4);
                        break;
                    case R.id.btn_choose_back:
                        screenController.toPreviousScreen();
                        break;
                    case R.id.btn_choose_forward:
                        screenController.toNextScreen();
                        break;
                }

                // Every click handled here, whichever button, is reported to the ads as an action.
                lauferAds.action();
            }
        };

        findViewById(R.id.img_start_cat).setOnClickListener(listener);
        findViewById(R.id.btn_start_start).setOnClickListener(listener);
        findViewById(R.id.btn_start_more).setOnClickListener(listener);

        findViewById(R.id.btn_choose_back).setOnClickListener(listener);
        findViewById(R.id.btn_choose_forward).setOnClickListener(listener);

        findViewById(R.id.btn_type_0).setOnClickListener(listener);
        findViewById(R.id.btn_type_1).setOnClickListener(listener);
        findViewById(R.id.btn_type_2).setOnClickListener(listener);
        findViewById(R.id.btn_type_3).setOnClickListener(listener);
        findViewById(R.id.btn_type_4).setOnClickListener(listener);
    }

    private void initScreens() {
        screenController = new ScreenController(this);

        screenController.addScreen(R.id.screen_start);
        screenController.addScreen(R.id.screen_choose);
        screenController.addScreen(R.id.screen_hypnosis);

        screenController.setBackgroundImage(R.id.img_bg);
        screenController.setScreenChooseListener(new ScreenController.ScreenChooseListener() {
            @Override
            public void beforeScreenSwitch(int aFrom, int aTo) {
                // Entering the chooser screen clears the selection, which hides the forward button
                // until a spiral is picked again.
                if (aTo == 1) {
                    typeChooser.chooseType(-1);
                }
                if (aTo == 2) {
                    // Entering the spiral screen starts rotation if it isn't running and resets
                    // speed to 1. setProgress(10) fires the listener only when progress changes,
                    // in which case speed becomes 1.4.
                    startRotate();
                    speed = 1;
                    seekBar.setProgress(10);
                }
            }

            @Override
            public void afterScreenSwitch(int aFrom, int aTo) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the rotation thread, which would otherwise keep running for the destroyed activity.
        isRotating = false;
    }

    @Override
    public void onBackPressed() {
        // The activity's default back handling runs only when the screen controller returns false.
        if (!screenController.toPreviousScreen()) {
            super.onBackPressed();
        }
        lauferAds.action();
    }

    @Override
    public void onUnityAdsReady(String placementId) {

    }

    @Override
    public void onUnityAdsStart(String placementId) {
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        // Any finish state other than SKIPPED unlocks whatever the offer was shown for.
        if (finishState != UnityAds.FinishState.SKIPPED) {
            typeChooser.unlock();
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {

    }
}
