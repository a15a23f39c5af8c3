/*
 * Keeps a row of selectable types, each with a state icon, of which at most one is checked at a
 * time; picking a locked type opens a yes/no offer dialog instead of checking it. The listener
 * hears about type changes and about agreement to the offer, and the caller answers later by
 * calling unlock, which frees either the requested type or the current type's seek-bar limit.
 * Locks are stored through DataKeeper as one string of '0'/'1' characters: type locks first, then
 * seek-bar locks when seek bars are enabled. All addType calls must come before loadLocks,
 * chooseType or unlock, since those index the list by position.
 */
package com.alrerex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.alrerex.lauferlib.R;

import java.util.ArrayList;

public class TypeChooser {

    private Activity mainActivity;

    private boolean haveSeekBars;

    private int checkDrawableID;

    private int lockDrawableID;

    private View nextScreenButton;

    private View seekBarLockView;

    private ArrayList<Type> types;

    /**
     * Index into types of the checked type, or -1 when none is checked.
     */
    private int currentType;

    /**
     * Locked type the user last tried to pick; unlock frees this one when the offer was shown for
     * a type.
     */
    private int requestedType;

    private AlertDialog.Builder offer;

    /**
     * Non-null while the offer is on screen; showOffer checks it so a second dialog is never
     * stacked on the first.
     */
    private AlertDialog dialog;

    /**
     * Set by showOffer: true when the offer is for a locked type, false when it is for the
     * seek-bar limit; unlock reads it to decide what to free.
     */
    private boolean unlockingType;

    private final DataKeeper dataKeeper;

    private TypeChooserEventListener typeChooserEventListener;

    public TypeChooser(Activity mainActivity, boolean haveSeekBars, int checkDrawableID, int lockDrawableID, int nextScreenButtonID,
                       TypeChooserEventListener typeChooserEventListener) {
        this.mainActivity = mainActivity;
        this.haveSeekBars = haveSeekBars;
        this.checkDrawableID = checkDrawableID;
        this.lockDrawableID = lockDrawableID;
        nextScreenButton = mainActivity.findViewById(nextScreenButtonID);
        // Hidden until a type is checked, so the user can't move on without a selection.
        nextScreenButton.setVisibility(View.INVISIBLE);

        currentType = -1;

        types = new ArrayList<>();

        dataKeeper = DataKeeper.getInstance(mainActivity);

        setOffer();

        this.typeChooserEventListener = typeChooserEventListener;
    }

    public void addType(int viewID, boolean isLocked, boolean isSeekBarLocked) {
        View stateView = mainActivity.findViewById(viewID);
        types.add(new TypeChooser.Type(stateView, isLocked, isSeekBarLocked));
    }

    public void chooseType(int type) {
        // -1 means "no selection": the checked type, if any, is unchecked and the forward button
        // is hidden.
        if (type == -1) {
            nextScreenButton.setVisibility(View.INVISIBLE);
            if (currentType != -1) {
                types.get(currentType).setState(State.UNCHECKED);
                currentType = -1;
            }
        } else if (types.get(type).isLocked()) {
            // A locked type is never checked here: its index is kept for unlock, the current
            // selection is cleared, and the offer is shown for a type.
            requestedType = type;
            chooseType(-1);
            showOffer(true);
        } else {
            if (seekBarLockView != null) {
                // The seek-bar lock icon follows the newly chosen type's own seek-bar lock flag.
                seekBarLockView.setVisibility(types.get(type).isSeekBarLocked() ? View.VISIBLE : View.INVISIBLE);
            }

            if (currentType != -1) {
                types.get(currentType).setState(State.UNCHECKED);
            }
            types.get(type).setState(State.CHECKED);
            nextScreenButton.setVisibility(View.VISIBLE);

            currentType = type;

            if (typeChooserEventListener != null) {
                typeChooserEventListener.onTypeChanged(type);
            }
        }
    }

    /**
     * Builds the offer once; both buttons set dialog back to null so showOffer can open it again
     * later.
     */
    private void setOffer() {
        offer = new AlertDialog.Builder(mainActivity);
        offer.setTitle(R.string.offerTitle);
        offer.setMessage(R.string.offerMessage);
        offer.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                typeChooserEventListener.onOfferAgree();
                TypeChooser.this.dialog = null;
            }
        });
        offer.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                TypeChooser.this.dialog = null;
            }
        });

        // Back presses and outside touches can't dismiss it, so it closes only through the two
        // buttons, and each of them clears dialog.
        offer.setCancelable(false);
    }

    public void showOffer(boolean forType) {
        if (dialog == null) {
            unlockingType = forType;
            dialog = offer.show();
        }
    }

    public void setSeekBarLockView(int viewID) {
        seekBarLockView = mainActivity.findViewById(viewID);
    }

    /**
     * After a type offer, requestedType is unlocked and then chosen, which checks it and fires
     * onTypeChanged; after a seek-bar offer, the current type's seek bar is freed and the lock
     * icon hidden. Either way the new locks are saved.
     */
    public void unlock() {
        if (unlockingType) {
            types.get(requestedType).unlockType();
            chooseType(requestedType);
        } else {
            types.get(currentType).unlockSeekBar();
            seekBarLockView.setVisibility(View.INVISIBLE);
        }
        saveLocks();
    }

    /**
     * Writes one character per type, '1' for locked, then one per type for seek-bar locks; e.g.
     * five types with 2–4 locked and every seek bar locked give "00111" + "11111".
     */
    private void saveLocks() {
        StringBuilder s = new StringBuilder();
        for (Type type: types) {
            if (type.isLocked()) {
                s.append('1');
            } else {
                s.append('0');
            }
        }
        if (haveSeekBars){
            for (Type type: types) {
                if (type.isSeekBarLocked()) {
                    s.append('1');
                } else {
                    s.append('0');
                }
            }
        }
        dataKeeper.save("locks", s.toString());
    }

    public void loadLocks() {
        String s = dataKeeper.loadString("locks");
        // An empty string is treated as nothing stored yet, so the starting locks are written out.
        if("".equals(s)) {
            saveLocks();
        } else {
            int i;
            // A shorter stored string, e.g. one saved before more types were added, leaves the
            // types past its end as they started.
            for (i=0; i<types.size() && i<s.length();i++) {
                // Only '0' changes anything: it unlocks; '1' leaves the flag given to addType.
                if (s.charAt(i) == '0') {
                    types.get(i).unlockType();
                }
            }
            if (haveSeekBars){
                // Seek-bar characters start right after the type characters; with five types,
                // character 5 belongs to type 0 and character 9 to type 4.
                for (i=0; i<types.size() && types.size() + i<s.length();i++) {
                    if (s.charAt(types.size() + i) == '0') {
                        types.get(i).unlockSeekBar();
                    }
                }
            }
        }
    }

    public int getType() {
        return currentType;
    }

    public boolean isSeekBarLocked() {
        // Reports false when no type is chosen.
        return currentType == -1 ? false : types.get(currentType).isSeekBarLocked();
    }

    public boolean isSeekbarLockVisible() {
        return seekBarLockView.getVisibility() == View.VISIBLE ? true : false;
    }

    public interface TypeChooserEventListener {
        void onTypeChanged(int type);

        void onOfferAgree();
    }

    /**
     * LOCKED shows the lock drawable, CHECKED the check drawable, UNCHECKED hides the icon.
     */
    private enum State {UNCHECKED, CHECKED, LOCKED}

    private class Type {
        ImageView stateView;

        State state;

        private boolean isSeekBarLocked;

        Type(View stateView, boolean startLocked, boolean seekBarLocked) {
            this.stateView = (ImageView) stateView;
            state = startLocked ? State.LOCKED : State.UNCHECKED;
            isSeekBarLocked = seekBarLocked;
        }

        boolean isLocked() {
            return state == State.LOCKED;
        }

        boolean isSeekBarLocked() {
            return isSeekBarLocked;
        }

        /**
         * Stores the state and updates the icon to match it in the same step.
         */
        void setState(State s) {
            state = s;
            switch (s) {
                case UNCHECKED:
                    stateView.setVisibility(View.INVISIBLE);
                    break;
                case CHECKED:
                    stateView.setVisibility(View.VISIBLE);
                    stateView.setImageDrawable(mainActivity.getResources().getDrawable(checkDrawableID));
                    break;
                case LOCKED:
                    stateView.setVisibility(View.VISIBLE);
                    stateView.setImageDrawable(mainActivity.getResources().getDrawable(lockDrawableID));
                    break;
            }
        }

        void unlockSeekBar() {
            isSeekBarLocked = false;
        }

        void unlockType() {
            // Returning to UNCHECKED also hides the lock icon.
            setState(State.UNCHECKED);
        }
    }
}
