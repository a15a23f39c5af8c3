/*
 * Shows a full-screen dialog that promotes other apps listed in a Firebase Realtime Database. init
 * reads the "promoting" flag stored under this app's package key. Only when that flag is true does
 * it read the database root once, build a priority-sorted list of the other apps, and mark itself
 * ready. showAd displays the dialog only once it is ready. The view shows the entry at currentApp,
 * and each dismissal notifies the listener and advances to the next entry whose advertised flag is
 * true. The No button fades in after two seconds, and only then can the dialog be cancelled.
 */
package com.alrerex;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.koushikdutta.ion.Ion;
import com.alrerex.lauferlib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InnerLauferAds extends DialogFragment implements View.OnClickListener {

    TextView appTitleTV;
    TextView appOfferTV;
    ImageView appIconIV;
    Button downloadBtn;
    Button noBtn;
    private View dialogView;

    /**
     * Points at <package_with_underscores>/promoting. It is read once to decide whether this app
     * shows promotions at all.
     */
    private DatabaseReference isPromoteRef;
    private ValueEventListener promotingListener;

    private Context context;

    private DatabaseReference rootRef;
    private ValueEventListener rootListener;
    /**
     * Holds the whole database root from its single read. getAppList and isAdvertisedAppsExist
     * both scan its children.
     */
    private DataSnapshot rootSnapshot;

    /**
     * Stays null until the root read finds at least one other advertised app. Once built, it is
     * sorted by descending priority and includes non-advertised entries too.
     */
    private ArrayList<AdvertisedApp> advertisedApps;
    private int currentApp = 0;

    private boolean isRus = false;
    private InnerAdlistener adListener;
    /**
     * Becomes true when the root read has been processed, whether or not any app was found. It is
     * reset to false if the promoting callback throws.
     */
    private boolean isReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.inner_lauferads);
        // The dialog stays non-cancellable so that back presses and outside touches cannot close
        // it before the No button has appeared.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.inner_ad, container, false);

        dialogView.findViewById(R.id.btn_download).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_no).setOnClickListener(this);

        appTitleTV = (TextView) dialogView.findViewById(R.id.title_textview);
        appOfferTV = (TextView) dialogView.findViewById(R.id.offer_textview);
        appIconIV = (ImageView) dialogView.findViewById(R.id.icon_imageview);
        downloadBtn = (Button) dialogView.findViewById(R.id.btn_download);
        noBtn = (Button) dialogView.findViewById(R.id.btn_no);

        setStyle(STYLE_NORMAL, getTheme());

        // Needs the views bound above, because it writes the current app's title, offer and icon
        // into them.
        loadNewApp();
        return dialogView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Each dismissal, from either button or a cancel, advances to the next app and notifies
        // the listener.
        onClose();
    }

    public void init(final Activity activity) {
        Thread loader = new Thread() {
            public void run() {
                context = activity;
                // Only the exact locale string "ru_RU" selects the Russian texts. A locale such as
                // "ru" or "ru_UA" gets the English ones.
                isRus = context.getResources().getConfiguration().locale.toString().equals("ru_RU");
                rootRef = FirebaseDatabase.getInstance().getReference();
                // Dots become underscores for the database key, e.g. package "com.example.game"
                // reads "com_example_game/promoting".
                isPromoteRef = rootRef.child(context.getPackageName().replace(".", "_")).child("promoting");

                promotingListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            // A missing flag makes getValue return null, and unboxing it throws,
                            // which sends control to the catch block below.
                            if (dataSnapshot.getValue(Boolean.class)) {
                                rootListener = new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        rootSnapshot = dataSnapshot;
                                        if (isAdvertisedAppsExist())
                                            getAppList();
                                        // The listener is removed after its first snapshot, so the
                                        // root is read once. Later database changes are not picked
                                        // up.
                                        rootRef.removeEventListener(rootListener);
                                        isReady = true;
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                };
                                rootRef.addValueEventListener(rootListener);
                            }
                            // The promoting flag is also read only once. Its listener is dropped
                            // whether the flag was true or false.
                            isPromoteRef.removeEventListener(promotingListener);
                        } catch (Exception ex) {
                            // Clears the references so the ad stays not ready after a failure.
                            isReady = false;
                            if (rootRef != null && rootListener != null)
                                rootRef.removeEventListener(rootListener);
                            rootListener = null;
                            rootRef = null;
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                };
                isPromoteRef.addValueEventListener(promotingListener);
            }
        };
        loader.start();
    }

    /**
     * Returns false until the root read finishes. The isAdded guard stops a second show while the
     * fragment is already attached. In that case the method still returns true.
     */
    public boolean showAd(FragmentManager fragmentManager, String tag) {
        boolean result;

        if (!isReady)
            result = false;
        else {
            if (!isAdded()) {
                super.show(fragmentManager, tag);
            }
            result = true;
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The No button starts hidden. After 2000 ms it fades in over 500 ms, and the dialog
        // becomes cancellable only when that animation ends.
        noBtn.setVisibility(View.INVISIBLE);
        setCancelable(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(500);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        noBtn.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setCancelable(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                noBtn.startAnimation(fadeIn);
                noBtn.setVisibility(View.VISIBLE);
            }
        }, 2000);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Keeps every child key containing "com" except this app's own. Entries whose advertised flag
     * is false are kept too, and loadNewApp skips them when displaying.
     */
    private void getAppList() {
        advertisedApps = new ArrayList<>();
        for (DataSnapshot s : rootSnapshot.getChildren()) {
            if (isApp(s.getKey()) && !isCurrentApp((s.getKey()))) {
                advertisedApps.add(snapshotToApp(s));
            }
        }
        Collections.sort(advertisedApps, new Comparator<AdvertisedApp>() {
            @Override
            public int compare(AdvertisedApp o1, AdvertisedApp o2) {
                // Sorts by descending priority, so priority 5 comes before 3. Collections.sort is
                // stable, so equal priorities keep the database order.
                return (o1.priority < o2.priority) ? 1 : (o1.priority == o2.priority) ? 0 : -1;
            }
        });
    }

    private boolean isApp(String key) {
        // Any top-level key containing "com", such as "com_example_game", counts as an app entry.
        // Other top-level nodes like settings are ignored.
        return key.contains("com");
    }

    private AdvertisedApp snapshotToApp(DataSnapshot s) {
        AdvertisedApp res = new AdvertisedApp();
        // A missing advertised or promoting child reads as false, a missing priority as 0.
        res.advertised = Boolean.TRUE.equals(s.child("advertised").getValue(Boolean.class));
        res.icon = s.child("icon").getValue(String.class);
        Integer priority = s.child("priority").getValue(Integer.class);
        res.priority = priority == null ? 0 : priority;
        res.promoting = Boolean.TRUE.equals(s.child("promoting").getValue(Boolean.class));
        // The key's underscores become dots again, e.g. "com_example_game" becomes
        // "com.example.game". This is the package used for the store link.
        res.packageName = s.getKey().replace('_', '.');

        if (isRus) {
            res.offer = s.child("offer_ru").getValue(String.class);
            res.title = s.child("title_ru").getValue(String.class);
        } else {
            res.offer = s.child("offer_eng").getValue(String.class);
            res.title = s.child("title_eng").getValue(String.class);
        }
        return res;
    }

    /**
     * Guarantees the list will contain at least one entry with advertised true. loadNewApp's skip
     * loop depends on that to terminate.
     */
    private boolean isAdvertisedAppsExist() {
        boolean result = false;
        for (DataSnapshot app : rootSnapshot.getChildren()) {
            // Only keys that getAppList keeps count; a missing "advertised" child reads as false.
            if (isApp(app.getKey()) && Boolean.TRUE.equals(app.child("advertised").getValue(Boolean.class)) && !isCurrentApp(app.getKey())) {
                result = true;
                break;
            }
        }

        return result;
    }

    private boolean isCurrentApp(String key) {
        return key.equals(context.getPackageName().replace(".", "_"));
    }

    @Override
    public void onClick(View v) {
        // Download works only when a list exists. Both buttons then dismiss, which triggers
        // onClose through onDismiss.
        if (isDownloadButton(v) && advertisedApps != null)
            download();

        dismiss();
    }

    /**
     * Notifies the listener first, then advances with wrap-around. For example, with 3 apps and
     * currentApp 2, the index becomes 3 and wraps to 0.
     */
    private void onClose() {
        if (adListener != null)
            adListener.onClose();
        currentApp++;
        if (advertisedApps == null || currentApp >= advertisedApps.size())
            currentApp = 0;

        loadNewApp();
    }

    /**
     * Starting at currentApp, steps forward with wrap-around past entries whose advertised flag is
     * false. For [A(false), B(true)] at index 0, it settles on 1.
     */
    private void loadNewApp() {
        // the list stays unset when no other app is advertised
        if (advertisedApps != null && !advertisedApps.isEmpty()) {
            while (!advertisedApps.get(currentApp).advertised) {
                currentApp++;
                if (currentApp >= advertisedApps.size())
                    currentApp = 0;
            }
            appTitleTV.setText(advertisedApps.get(currentApp).title);
            appOfferTV.setText(advertisedApps.get(currentApp).offer);
            Ion.with(appIconIV).load(advertisedApps.get(currentApp).icon);
        }
    }

    private void download() {
        try {
            // The market: URI opens the Play Store app. If no activity handles it, startActivity
            // throws and the https page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + advertisedApps.get(currentApp).packageName)));
        } catch (Exception ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + advertisedApps.get(currentApp).packageName)));
        }
    }

    private boolean isDownloadButton(View v) {
        return v == downloadBtn;
    }

    public boolean isReady() {
        return isReady;
    }

    public void setAdListener(InnerAdlistener adListener) {
        this.adListener = adListener;
    }

    interface InnerAdlistener {
        void onClose();
    }

    /**
     * Holds one app node from the database root. Texts come from the _ru or _eng children
     * depending on isRus.
     */
    private class AdvertisedApp {
        boolean advertised;
        String icon;
        String offer;
        int priority;
        boolean promoting;
        String packageName;
        String title;
    }
}
