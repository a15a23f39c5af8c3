/*
 * Stores strings, booleans and Float arrays in the app's private SharedPreferences file, which is
 * named after the package. All callers share one lazily created instance. Every value is stored as
 * a string: booleans through String.valueOf, and arrays as space-separated numbers that the
 * loaders parse back. A missing key reads as "", which loadFloatArray turns into null and
 * loadBoolean turns into false.
 */
package com.alrerex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class DataKeeper {
    private static DataKeeper instance;

    private Activity activity;
    private SharedPreferences sPref;


    private DataKeeper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The activity argument is used only on the first call. Later calls return the existing
     * instance and ignore whatever activity they pass.
     */
    public static DataKeeper getInstance(Activity activity) {
        if (instance == null)
            instance = new DataKeeper(activity);

        return instance;
    }

    /**
     * Returns "" when the key is absent, and also when anything in the lookup throws.
     */
    String loadString(String key) {
        String value = "";

        try {
            sPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            value = sPref.getString(key, "");
        } catch (Exception ex) {
        }
        return value;
    }

    void save(String key, String text) {
        sPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(key, text);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate loadString already sees the new value.
        ed.apply();
    }

    public void save(String key, Float[] array) {
        Log.d("DataKeeper", "save, key: " + key + ", array: " + Arrays.toString(array));

        // Each element is followed by a space, so {1.5, 2.0} becomes "1.5 2.0 ". On load, split
        // drops the trailing empty token.
        StringBuilder s = new StringBuilder();
        for (Float f : array) {
            s.append(f).append(" ");
        }

        save(key, s.toString());
    }

    public Float[] loadFloatArray(String key) {
        Log.d("DataKeeper", "load: " + loadString(key));

        Float[] result;
        // An absent or empty value yields null rather than an empty array.
        if (loadString(key).equals(""))
            result = null;
        else {
            String[] strings = loadString(key).split(" ");
            ArrayList<Float> floats = new ArrayList<>();
            for (String s : strings) {
                // Tokens that do not parse are skipped. A null element was saved as "null", so it
                // disappears on reload, and the array comes back shorter.
                if (isFloat(s))
                    floats.add(Float.parseFloat(s));
            }

            Log.d("DataKeeper", "load: " + Arrays.toString(floats.toArray(new Float[floats.size()])));
            result = floats.toArray(new Float[floats.size()]);
        }
        return result;
    }

    private boolean isFloat(String s) {
        boolean result = false;

        try{
            Float.parseFloat(s);
            result = true;
        } catch (NumberFormatException ex){
        }

        return result;
    }

    public void save(String key, boolean value) {
        save(key, String.valueOf(value));
    }

    public boolean loadBoolean(String key) {
        // parseBoolean is true only for "true" (case ignored), so a missing key gives false.
        return Boolean.parseBoolean(loadString(key));
    }
}
