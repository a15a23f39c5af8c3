/*
 * Drives MainActivity under Robolectric and checks its behaviour from outside: which screen views
 * are shown, the lines the ad classes under stubs log with the tag "Ads", strings kept in shared
 * preferences, toasts, dialogs and the intents the activity starts. Before each test, setUp points
 * the Firebase classes under stubs at stubs/database.json and launches a fresh activity, clearing
 * the DataKeeper singleton first. Helpers move the shadow clock 300 ms before each click so the
 * screen-switch guard lets the click through. They also idle the main looper so posted work runs
 * before the assertions. Private state of MainActivity and LauferAds is read by reflection.
 */
package com.alrerex.dogandcathypnotizersimulator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrerex.DataKeeper;
import com.alrerex.InnerLauferAds;
import com.alrerex.LauferAds;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of shared/JOBS.md, each run through MainActivity as the app joins its classes, then the
 * rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both are replaced by each launch() and the earlier controller is left as it was, so a test
     * that relaunches must act only through these fields afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The property is read again at each listen, so toChooseWith can swap in a temporary file
        // later in a test; setting it here undoes such a swap made by an earlier test in the same
        // JVM.
        System.setProperty("firebase.database", "stubs/database.json");
        launch();
    }

    private void launch() throws Exception {
        // DataKeeper keeps the first activity it is given for the whole process.
        Field instance = DataKeeper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target is null; the next getInstance call then starts from
        // null instead of holding the previous test's activity.
        instance.set(null, null);
        // setup() creates, starts and resumes the activity and makes it visible, so its views are
        // attached and isShown reflects the layout.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    // Job 1
    @Test
    public void startsFullScreenOnTheStartScreen() {
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The order is background, start, choose, hypnosis, and only the first two may be visible.
        assertEquals(List.of(true, true, false, false), shown(R.id.img_bg, R.id.screen_start, R.id.screen_choose, R.id.screen_hypnosis));
        // This is true only if MainActivity called UnityAds.initialize at launch, since the
        // UnityAds class under stubs starts not ready.
        assertTrue(UnityAds.isReady());
    }

    // Job 2
    @Test
    public void navigatesBetweenTheScreens() {
        click(R.id.btn_start_start);
        assertEquals(List.of(false, true, false), screens());
        // The forward button stays hidden until a type is picked.
        assertFalse(shown(R.id.btn_choose_forward).get(0));
        click(R.id.btn_type_0);
        click(R.id.btn_choose_forward);
        assertEquals(List.of(false, false, true), screens());
        // onBackPressed does not go through click(), so the clock is moved here to clear the
        // guard.
        later();
        activity.onBackPressed();
        assertEquals(List.of(false, true, false), screens());
        // No ad on this switch.
        activity.lauferAds.resetActions();
        click(R.id.btn_choose_back);
        assertEquals(List.of(true, false, false), screens());
        // Back on the start screen closes the activity instead of switching.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchesWithin300msAreIgnored() {
        click(R.id.btn_start_start);
        // This is clicked without later(), so the switch comes within 300 ms of the last one and
        // the screens must not change.
        activity.findViewById(R.id.btn_choose_back).performClick();
        assertEquals(List.of(false, true, false), screens());
    }

    @Test
    public void toPreviousScreenWithNoAdsShowsNoInterstitial() {
        click(R.id.btn_start_start);
        click(R.id.btn_type_0);
        // Adds an action on top of the clicks before it, raising the count that decides
        // interstitials; the no-ads switch must still log none.
        activity.lauferAds.action();
        later();
        activity.screenController.toPreviousScreenWithNoAds();
        assertEquals(List.of(true, false, false), screens());
        assertEquals(0, adLogs("interstitial").size());
    }

    // Job 3
    @Test
    public void choosingATypeChecksItAndShowsItsSpiral() {
        click(R.id.btn_start_start);
        click(R.id.btn_type_0);
        click(R.id.btn_type_1);
        // Picking type 1 after type 0 moves the check mark, so only one type is marked.
        assertEquals(List.of(false, true, true), shown(R.id.btn_state_0, R.id.btn_state_1, R.id.btn_choose_forward));
        // getCreatedFromResId gives the resource the drawable was built from, which is how images
        // are compared throughout.
        assertEquals(R.mipmap.check, shadowOf(((ImageView) activity.findViewById(R.id.btn_state_1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.img_spiral_1, shadowOf(activity.hypnoImage.getDrawable()).getCreatedFromResId());
        click(R.id.btn_choose_back);
        click(R.id.btn_start_start);
        // Leaving the choose screen and coming back clears the pick and hides forward again.
        assertEquals(List.of(false, false), shown(R.id.btn_state_1, R.id.btn_choose_forward));
    }

    // Job 4
    @Test
    public void aVideoUnlocksALockedType() {
        click(R.id.btn_start_start);
        assertEquals(R.mipmap.lock, shadowOf(((ImageView) activity.findViewById(R.id.btn_state_2)).getDrawable()).getCreatedFromResId());
        click(R.id.btn_type_2);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.offerTitle), shadowOf(offer).getTitle());
        assertEquals(activity.getString(R.string.offerMessage), shadowOf(offer).getMessage());
        // The video class under stubs plays to the end at once, so a yes here unlocks type 2 and
        // selects it straight away.
        answer(offer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, activity.typeChooser.getType());
        assertEquals(R.mipmap.img_spiral_2, shadowOf(activity.hypnoImage.getDrawable()).getCreatedFromResId());
        assertTrue(shown(R.id.btn_choose_forward).get(0));
    }

    @Test
    public void noOrNoVideoLeavesATypeLocked() {
        click(R.id.btn_start_start);
        click(R.id.btn_type_0);
        click(R.id.btn_type_3);
        // Clicking a locked type drops the earlier pick before the offer is even answered.
        assertEquals(List.of(false, false), shown(R.id.btn_state_0, R.id.btn_choose_forward));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        answer(offer, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(offer.isShowing());
        // A skipped video must unlock nothing; the locks string below still shows type 3 locked.
        activity.onUnityAdsFinish("rewardedVideo", UnityAds.FinishState.SKIPPED);
        // The video for type 4 uses up the ready one; the next is not ready yet for type 3.
        click(R.id.btn_type_4);
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        click(R.id.btn_type_3);
        // After type 4's video, ready comes back only 1000 ms later, and each click advances the
        // clock by just 300 ms, so this answer finds no video and the error toast shows.
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // The string holds one digit per lock, with '0' for open and the five types first; only
        // index 4 (type 4) differs from the starting 0011111111.
        assertEquals("0011011111", preferences("locks"));
    }

    // Job 5
    @Test
    public void theSpiralTurnsAtTheSpeedOfTheBar() throws Exception {
        toHypnosis();
        Thread.sleep(50);
        shadowOf(getMainLooper()).idle();
        // Real time has passed and the looper has run what was due, so the spiral must have
        // turned.
        assertTrue(activity.hypnoImage.getRotation() > 0);
        SeekBar bar = activity.findViewById(R.id.hypno_seek_bar);
        bar.setProgress(30);
        // A progress of 30 gives 2.2 and, further down, 50 gives 3; both fit 1 + progress × 0.04.
        assertEquals(2.2f, speed(), 0.001f);
        bar.setProgress(50);
        // While the speed of type 0 is locked, the bar stops at 31 and the offer dialog opens.
        assertEquals(31, bar.getProgress());
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.typeChooser.isSeekbarLockVisible());
        bar.setProgress(50);
        assertEquals(3f, speed(), 0.001f);
        // Index 5 is now '0'. The digits after the five types hold one speed lock per type, at
        // index 5 plus the type, so this one belongs to type 0.
        assertEquals("0011101111", preferences("locks"));
        // The spiral stops turning once the activity is gone.
        controller.pause().stop().destroy();
        Thread.sleep(50);
        shadowOf(getMainLooper()).idle();
        // Whatever angle the spiral had after destroy must stay the same 50 ms later.
        float angle = activity.hypnoImage.getRotation();
        Thread.sleep(50);
        shadowOf(getMainLooper()).idle();
        assertEquals(angle, activity.hypnoImage.getRotation(), 0);
    }

    // Job 6
    @Test
    public void unlockedTypesStayUnlockedAtTheNextStart() throws Exception {
        // This is the value a first start stores: types 0 and 1 are open and the other eight locks
        // are shut.
        assertEquals("0011111111", preferences("locks"));
        click(R.id.btn_start_start);
        click(R.id.btn_type_2);
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // A new activity must take the opened type 2 from the stored string rather than from the
        // default.
        launch();
        click(R.id.btn_start_start);
        click(R.id.btn_type_2);
        assertEquals(2, activity.typeChooser.getType());
        assertEquals("0001111111", preferences("locks"));
    }

    @Test
    public void storedLocksOnlyUnlock() throws Exception {
        // Index 1 is '1' although type 1 starts open, while the '0's at indices 2, 5 and 7 open
        // type 2 and the speeds of types 0 and 2.
        preferences().edit().putString("locks", "0101101011").commit();
        launch();
        click(R.id.btn_start_start);
        click(R.id.btn_type_2);
        assertEquals(2, activity.typeChooser.getType());
        assertFalse(activity.typeChooser.isSeekbarLockVisible());
        click(R.id.btn_type_1);
        // The speed lock of type 1 sits at index 6, which is '1', so the lock shows.
        assertTrue(activity.typeChooser.isSeekbarLockVisible());
        click(R.id.btn_type_3);
        // Index 3 is '1' and type 3 is locked by default, so the pick is refused and the type
        // stays -1.
        assertEquals(-1, activity.typeChooser.getType());
        // A shorter stored string, without the speed block, changes only the types it holds.
        preferences().edit().putString("locks", "00101").commit();
        launch();
        click(R.id.btn_start_start);
        click(R.id.btn_type_3);
        // Index 3 of 00101 is '0', so type 3 opens, while its speed lock has no stored digit and
        // stays shut.
        assertEquals(3, activity.typeChooser.getType());
        assertTrue(activity.typeChooser.isSeekbarLockVisible());
    }

    // Job 7
    @Test
    public void aGoodRatingOpensTheStorePageOnce() {
        // A rating of 4 counts as good, so the store page is started and rated is saved.
        rate(4, R.id.btn_rate);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
        assertEquals("true", preferences("rated"));
        // Once rated, a second tap on the cat only shows thanks and starts nothing.
        click(R.id.img_start_cat);
        assertEquals(activity.getString(R.string.thxforrating), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRatingOf2Point5OrCancelOpensNothing() throws Exception {
        rate(2.5f, R.id.btn_rate);
        // 2.5 stars is not enough for the store, so the result is a sad toast.
        assertEquals(":(", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", preferences("rated"));
        launch();
        // Cancel with 5 stars set still counts as no rating.
        rate(5, R.id.btn_cancel);
        assertEquals(":(", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aGoodRatingFallsBackToTheWebPage() {
        // With checkActivities on, starting an intent that nothing resolves throws, so the market:
        // link fails and only the web intent registered below can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        rate(4, R.id.btn_rate);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    // Job 8
    @Test
    public void moreGamesOpensTheMakersStorePage() {
        click(R.id.btn_start_more);
        assertEquals(Uri.parse(activity.getString(R.string.market_app)), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void moreGamesFallsBackToTheWebPage() {
        // As above, the market link cannot start, so the web address from the resources must start
        // instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.market_web)));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        click(R.id.btn_start_more);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    // Job 9
    @Test
    public void anInterstitialComesAfterMoreThanOneAction() {
        click(R.id.btn_start_start);
        // The first switch alone brings no interstitial.
        assertEquals(0, adLogs("interstitial").size());
        click(R.id.btn_type_0);
        click(R.id.btn_choose_forward);
        // The interstitial under stubs logs its unit id and closes at once, so the switch to
        // hypnosis completes.
        assertEquals(List.of("interstitial shown: " + activity.getString(R.string.ads_interstitial)), adLogs("interstitial"));
        assertEquals(List.of(false, false, true), screens());
        // Without the promotion, the turn it would take falls to an interstitial.
        LauferAds interstitialsOnly = new LauferAds(activity);
        interstitialsOnly.addInterstitialAds(R.string.ads_interstitial);
        for (boolean back : new boolean[]{false, true}) {
            // A count of 2 is enough for an ad in either direction, and showAd reports true when
            // one was shown.
            interstitialsOnly.setActionCounter(2);
            assertTrue(interstitialsOnly.showAd(back));
        }
    }

    // Job 10
    @Test
    public void thePromotionComesOnABackSwitchAfterAnInterstitial() throws Exception {
        // Promotion data is read off the main thread; without this wait, the back switch could
        // find it not ready.
        waitForDatabase();
        click(R.id.btn_start_start);
        DialogFragment ad = promotionOnTheWayBack();
        // There is one interstitial, from the forward switch; the back switch took the promotion
        // instead.
        assertEquals(1, adLogs("interstitial").size());
        // No screen is visible while the promotion shows, and the switch finishes when the
        // promotion closes.
        assertEquals(List.of(false, false, false), screens());
        assertEquals(List.of("Cat Runner", "Run with the cat across the roofs!"), texts(ad));
        ImageView icon = ad.getView().findViewById(R.id.icon_imageview);
        // Ion loads the icon once the view is drawn; until then its drawable has no size.
        for (int i = 0; i < 200 && icon.getDrawable().getIntrinsicWidth() <= 0; i++) {
            // Drawing into a 10-by-10 bitmap counts as drawing the view; the loop gives up after
            // 200 rounds of 10 ms.
            icon.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(icon.getDrawable().getIntrinsicWidth() > 0);
        View no = ad.getView().findViewById(R.id.btn_no);
        // The no button is hidden at first and appears once 2 seconds of looper time have passed.
        assertEquals(View.INVISIBLE, no.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, no.getVisibility());
        ad.getView().findViewById(R.id.btn_download).performClick();
        shadowOf(getMainLooper()).idle();
        // Download opens the store page for the promoted app's package and completes the switch to
        // the choose screen.
        assertEquals(Uri.parse("market://details?id=com.example.catrunner"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(List.of(false, true, false), screens());
        // The promotion has had its turn: the next back switch takes an interstitial.
        activity.lauferAds.setActionCounter(2);
        later();
        activity.onBackPressed();
        assertEquals(2, adLogs("interstitial").size());
        click(R.id.btn_start_start);
        // The next promotion shows a different app from the first.
        assertEquals(List.of("Spiral Puzzle", "Turn the spirals until they line up!"), texts(promotionOnTheWayBack()));
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void thePromotionListsAdvertisedOtherAppsByPriorityInRussianForRu() throws Exception {
        // This app's own node and the settings node are not offered, even though settings is
        // advertised with priority 7.
        toChooseWith("{"
                + "\"com_alrerex_dogandcathypnotizersimulator\": {\"promoting\": true},"
                + "\"com_a\": {\"advertised\": true, \"priority\": 1, \"promoting\": false, \"title_ru\": \"А\", \"offer_ru\": \"а\"},"
                + "\"com_b\": {\"advertised\": false, \"priority\": 8, \"promoting\": false, \"title_ru\": \"Б\", \"offer_ru\": \"б\"},"
                + "\"com_c\": {\"advertised\": true, \"priority\": 4, \"promoting\": false, \"title_ru\": \"В\", \"offer_ru\": \"в\"},"
                + "\"com_d\": {\"advertised\": true, \"title_ru\": \"Д\", \"offer_ru\": \"д\"},"
                + "\"settings\": {\"advertised\": true, \"priority\": 7, \"promoting\": false, \"title_ru\": \"Г\", \"offer_ru\": \"г\"}}");
        List<String> texts = new ArrayList<>();
        // Three back switches show three different apps in turn.
        for (int i = 0; i < 3; i++) {
            DialogFragment ad = promotionOnTheWayBack();
            texts.addAll(texts(ad));
            // A close by the back key completes the switch as well.
            ad.getDialog().cancel();
            shadowOf(getMainLooper()).idle();
            assertEquals(List.of(false, true, false), screens());
        }
        // Advertised apps come by falling priority, with a missing priority last: com_c (4), com_a
        // (1), then com_d; com_b is not advertised and is skipped.
        assertEquals(List.of("В", "в", "А", "а", "Д", "д"), texts);
    }

    @Test
    public void aPromotionWithNoOtherAdvertisedAppOpensNothing() throws Exception {
        toChooseWith("{\"com_alrerex_dogandcathypnotizersimulator\": {\"promoting\": true},"
                + "\"settings\": {\"advertised\": true}, \"com_b\": {\"advertised\": false, \"priority\": 1}}");
        // The only other app is not advertised, so download starts nothing but still ends the
        // switch.
        promotionOnTheWayBack().getView().findViewById(R.id.btn_download).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of(false, true, false), screens());
    }

    @Test
    public void noPromotionWhileThisAppIsNotPromoting() throws Exception {
        toChooseWith("{\"com_alrerex_dogandcathypnotizersimulator\": {\"promoting\": false},"
                + "\"com_a\": {\"advertised\": true, \"priority\": 1, \"promoting\": true, \"title_eng\": \"A\"}}");
        // With promoting set to false, no promotion fragment is made and both switches take
        // interstitials.
        assertNull(promotionOnTheWayBack());
        assertEquals(2, adLogs("interstitial").size());
        assertEquals(List.of(false, true, false), screens());
    }

    // Job 11
    @Test
    public void theBannerIsLoadedForTheTestDevices() {
        // The banner under stubs logs the test devices its request names, and these must be
        // exactly the test_devices array.
        assertEquals(List.of("banner loaded for test devices " + List.of(activity.getResources().getStringArray(R.array.test_devices))),
                adLogs("banner"));
    }

    // Job 12
    @Test
    public void dataKeeperKeepsValuesAcrossStarts() throws Exception {
        DataKeeper keeper = DataKeeper.getInstance(activity);
        keeper.save("flag", true);
        // The null inside the array is saved too, and loading must drop it.
        keeper.save("floats", new Float[]{1.5f, null, 2f});
        launch();
        // The keeper is fetched again because launch cleared the singleton, so the values come
        // back from storage.
        keeper = DataKeeper.getInstance(activity);
        assertTrue(keeper.loadBoolean("flag"));
        // Keys that were never saved give false and null.
        assertFalse(keeper.loadBoolean("other"));
        assertEquals(List.of(1.5f, 2f), List.of(keeper.loadFloatArray("floats")));
        assertNull(keeper.loadFloatArray("other"));
    }

    /** Keeps the next screen switch clear of the 300 ms guard. */
    private void later() {
        // 300 ms is enough, since a gap of exactly 300 ms is not ignored.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
    }

    private void click(int id) {
        later();
        activity.findViewById(id).performClick();
        // Runs the click's posted work, such as dialogs and fragment transactions, before the
        // caller checks anything.
        shadowOf(getMainLooper()).idle();
    }

    private void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void toHypnosis() {
        click(R.id.btn_start_start);
        click(R.id.btn_type_0);
        click(R.id.btn_choose_forward);
    }

    private void rate(float stars, int button) {
        click(R.id.img_start_cat);
        // The rating dialog is a fragment tagged RateDialog, and its view holds the bar and both
        // buttons.
        View dialog = activity.getFragmentManager().findFragmentByTag("RateDialog").getView();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(stars);
        dialog.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** From the choose screen: an interstitial on the way to hypnosis, then back, where the promotion may come. */
    private DialogFragment promotionOnTheWayBack() {
        // Each switch is made due for an ad: forward takes an interstitial, and back may take the
        // promotion.
        activity.lauferAds.setActionCounter(2);
        click(R.id.btn_choose_forward);
        activity.lauferAds.setActionCounter(2);
        later();
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // This is null when no promotion was shown.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("innerLauferAds");
    }

    private List<String> texts(DialogFragment ad) {
        return List.of(((TextView) ad.getView().findViewById(R.id.title_textview)).getText().toString(),
                ((TextView) ad.getView().findViewById(R.id.offer_textview)).getText().toString());
    }

    private List<Boolean> shown(int... ids) {
        List<Boolean> result = new ArrayList<>();
        for (int id : ids)
            result.add(activity.findViewById(id).isShown());
        return result;
    }

    private List<Boolean> screens() {
        return shown(R.id.screen_start, R.id.screen_choose, R.id.screen_hypnosis);
    }

    private List<String> adLogs(String kind) {
        List<String> result = new ArrayList<>();
        // Only the Ads tag is read, which is the tag the banner and interstitial classes under
        // stubs log to; kind is matched at the start of each message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads"))
            if (item.msg.startsWith(kind))
                result.add(item.msg);
        return result;
    }

    private android.content.SharedPreferences preferences() {
        return activity.getSharedPreferences(activity.getPackageName(), 0);
    }

    private String preferences(String key) {
        return preferences().getString(key, "");
    }

    private float speed() throws Exception {
        // speed is private, so it is read by reflection.
        Field speed = MainActivity.class.getDeclaredField("speed");
        speed.setAccessible(true);
        return speed.getFloat(activity);
    }

    private String database(String json) throws Exception {
        File file = File.createTempFile("database", ".json");
        // The file is removed when the JVM exits, not after the test.
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json);
        }
        return file.getPath();
    }

    /** Starts anew on the given database and goes to the choose screen once it is read. */
    private void toChooseWith(String json) throws Exception {
        // The property is set before launch so that the new activity's ad code reads this file.
        System.setProperty("firebase.database", database(json));
        launch();
        waitForDatabase();
        click(R.id.btn_start_start);
    }

    /** InnerLauferAds reads the database on a thread of its own and hears it on the main thread. */
    private void waitForDatabase() throws Exception {
        // LauferAds keeps its InnerLauferAds private, so reflection reaches it in order to poll
        // isReady.
        Field field = LauferAds.class.getDeclaredField("innerLauferAds");
        field.setAccessible(true);
        InnerLauferAds ads = (InnerLauferAds) field.get(activity.lauferAds);
        // Waits at most 100 rounds of 10 ms, about a second, and returns without failing if the
        // data is still not ready.
        for (int i = 0; i < 100 && !ads.isReady(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
