package com.mm.neopanicguard.neopg;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in the "pg_storage" SharedPreferences file. Every setter is applied at once,
 * so a getter sees the new value even before save(); save() and release() keep the call chains of
 * the callers.
 */
public class Storage {

    public enum AppState {
        TRACK, ALARM, TEST_ALARM, DANGER_ALARM
    }

    private static final String PREFS_NAME = "pg_storage";

    private static Storage instance;

    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    private Storage(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static synchronized Storage getInstance(Context context) {
        if (instance == null) {
            instance = new Storage(context);
        }
        return instance;
    }

    public synchronized Storage save() {
        editor.apply();
        return this;
    }

    /**
     * Drops the shared instance; the next getInstance opens a new one. This object stays usable.
     */
    public void release() {
        synchronized (Storage.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private synchronized Storage put(String key, Object value) {
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        return save();
    }

    public String getLogin() {
        return prefs.getString("login", "");
    }

    public Storage setLogin(String login) {
        return put("login", login);
    }

    public String getPass() {
        return prefs.getString("pass", "");
    }

    public Storage setPass(String pass) {
        return put("pass", pass);
    }

    /** The PIN is the date of birth as "ddMM". */
    public String getPin() {
        return prefs.getString("pin", "");
    }

    public Storage setPin(String pin) {
        return put("pin", pin);
    }

    /** "personal", "deterrent" or "stealth". */
    public String getProfile() {
        return prefs.getString("profile", "personal");
    }

    public Storage setProfile(String profile) {
        return put("profile", profile);
    }

    public boolean getSoftAlertStatus() {
        return prefs.getBoolean("soft_alert", false);
    }

    public Storage setSoftAlertStatus(boolean on) {
        return put("soft_alert", on);
    }

    public int getRedialCount() {
        return prefs.getInt("redial_count", 1);
    }

    public Storage setRedialCount(int count) {
        return put("redial_count", count);
    }

    /** LocationService.TrakingLevel id: 0 low, 1 normal, 2 high. */
    public int getTrakingLevel() {
        return prefs.getInt("traking_level", 1);
    }

    public Storage setTrakingLevel(int level) {
        return put("traking_level", level);
    }

    public boolean getUOMIsMetric() {
        return prefs.getBoolean("uom_metric", true);
    }

    public Storage setUOMIsMetric(boolean metric) {
        return put("uom_metric", metric);
    }

    public String getAvatarPath() {
        return prefs.getString("avatar_path", null);
    }

    public Storage setAvatarPath(String path) {
        return put("avatar_path", path);
    }

    public String getUrlAvatarPath() {
        return prefs.getString("url_avatar_path", "");
    }

    public Storage setUrlAvatarPath(String url) {
        return put("url_avatar_path", url);
    }

    /** FallingSensorManager.WorkingMode id: 0 off, 2 all the time. */
    public int getFallingMode() {
        return prefs.getInt("falling_mode", 2);
    }

    public Storage setFallingMode(int mode) {
        return put("falling_mode", mode);
    }

    /** Milliseconds between the free fall and the impact. */
    public int getFallingDelay() {
        return prefs.getInt("falling_delay", 300);
    }

    public Storage setFallingDelay(int millis) {
        return put("falling_delay", millis);
    }

    /** Impact threshold in m/s². */
    public int getSensitivity() {
        return prefs.getInt("sensitivity", 25);
    }

    public Storage setSensitivity(int sensitivity) {
        return put("sensitivity", sensitivity);
    }

    /** Full path of the fake-desktop picture of the profile whose prefs file is profilePrefsName. */
    public Storage setWallpaperPath(String path, String profilePrefsName) {
        return put("wallpaper_" + profilePrefsName, path);
    }
}
