/*
 * Reads and writes single values in the shared preferences file named Common.pref_name, and the
 * getters return a fixed default (null, false or 1) for keys never written. Besides ad unit ids
 * and flags, it keeps a millisecond timestamp for each kind of ad click. A setLastTime method
 * stores the current time under its own key, and a checkTime method reports for its key whether
 * intervalTime hours have passed since then. Setters use apply, which updates the in-memory values
 * at once and writes to disk in the background.
 */
package com.cyrovan.lyricalVideoMaker.Edata;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrovan.lyricalVideoMaker.Edata.help.Common;

/**
 * The app's preferences, in the file that the screens read directly too (Common.pref_name).
 */
public class Utils {

    private static final long HOUR_MILLIS = 60 * 60 * 1000L;

    private final SharedPreferences preferences;

    /**
     * Android hands back the same SharedPreferences object for the same file name within a
     * process, so the many short-lived Utils instances all see one another's writes.
     */
    public Utils(Context context) {
        preferences = context.getSharedPreferences(Common.pref_name, Context.MODE_PRIVATE);
    }

    public int getLanguage_index() {
        // Index 1 when none is stored.
        return preferences.getInt("language_index", 1);
    }

    public void setLanguage_index(int languageIndex) {
        preferences.edit().putInt("language_index", languageIndex).apply();
    }

    public void setCountLimit(int countLimit) {
        preferences.edit().putInt("countLimit", countLimit).apply();
    }

    public void setIntervalTime(int hours) {
        preferences.edit().putInt("intervalTime", hours).apply();
    }

    public String gBannerId() {
        return preferences.getString("banner", null);
    }

    public String fbbanneradId() {
        return preferences.getString("fbbanneradId", null);
    }

    public String fbadId() {
        return preferences.getString("fbadId", null);
    }

    public String gInterstitialId() {
        return preferences.getString("key", null);
    }

    public String nadId() {
        return preferences.getString("nadId", null);
    }

    public String fbnadId() {
        return preferences.getString("fbnadId", null);
    }

    public boolean getVisibleGoogleAd() {
        return preferences.getBoolean("visibleGoogleAd", false);
    }

    public boolean getVisibleFacebookAd() {
        return preferences.getBoolean("visibleFacebookAd", false);
    }

    public void setnClicked(boolean clicked) {
        preferences.edit().putBoolean("nClicked", clicked).apply();
    }

    public boolean getnClicked() {
        return preferences.getBoolean("nClicked", false);
    }

    public void setLastTimeB() {
        setNow("lastTimeB");
    }

    public void setLastTimeBf() {
        setNow("lastTimeBf");
    }

    public void setLastTimef() {
        setNow("lastTimef");
    }

    public void setLastTimeGNative() {
        setNow("lastTimeGNative");
    }

    public void setLastTimeFBNative() {
        setNow("lastTimeFBNative");
    }

    public boolean checkTimeB() {
        return intervalPassed("lastTimeB");
    }

    public boolean checkTimeBf() {
        return intervalPassed("lastTimeBf");
    }

    public boolean checkTimeGNative() {
        return intervalPassed("lastTimeGNative");
    }

    public boolean checkTimeFBNative() {
        return intervalPassed("lastTimeFBNative");
    }

    private void setNow(String key) {
        preferences.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    /**
     * True when no click of this kind is stored, or intervalTime hours have passed since it.
     */
    private boolean intervalPassed(String key) {
        if (!preferences.contains(key)) {
            return true;
        }
        long elapsed = System.currentTimeMillis() - preferences.getLong(key, 0);
        // An int of hours times a long gives a long product. Example: a stamp 2 hours old is
        // 7,200,000 ms, which is below 3 × 3,600,000 but at least 1 × 3,600,000; with intervalTime
        // 0 a stamp passes at once.
        return elapsed >= preferences.getInt("intervalTime", 1) * HOUR_MILLIS;
    }
}
