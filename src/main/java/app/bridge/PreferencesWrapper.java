/*
 * Passes each call one to one to the GamePreferences given at construction, with keys, values and
 * flags unchanged. Getters come in pairs: one form takes only a key, and the other
 * (getIntWithDefault, getStringOr) takes a caller default. The wrapper holds no state of its own,
 * so results come straight from GamePreferences.
 */
package app.bridge;

import com.zf.GamePreferences;

public class PreferencesWrapper {
    /**
     * This field is public, so callers can reach the underlying GamePreferences directly and skip
     * the wrapper.
     */
    public final GamePreferences sdk;

    /**
     * Declared native with no Java body, so either overload throws UnsatisfiedLinkError unless a
     * native library providing it is loaded first.
     */
    public static native void bq();

    public static native void bq(String value);

    public PreferencesWrapper(GamePreferences gamePreferences) {
        this.sdk = gamePreferences;
    }

    /**
     * Takes no caller default, so whatever GamePreferences gives for an absent key comes back
     * unchanged. Use getIntWithDefault to supply one.
     */
    public int getInt(String key) {
        return this.sdk.getInt(key);
    }

    public void flush() {
        this.sdk.flush();
    }

    /**
     * The trailing boolean is passed through as is; GamePreferences decides what it means.
     */
    public void setFloat(String key, float value, boolean flag) {
        this.sdk.setFloat(key, value, flag);
    }

    public void setInt(String key, int value, boolean flag) {
        this.sdk.setInt(key, value, flag);
    }

    public void setLong(String key, long value, boolean flag) {
        this.sdk.setLong(key, value, flag);
    }

    public void setString(String key, String value, boolean flag) {
        this.sdk.setString(key, value, flag);
    }

    /**
     * Unlike the other setters, this one takes no flag; setBooleanWithFlag passes one through.
     */
    public void setBoolean(String key, boolean value) {
        this.sdk.setBoolean(key, value);
    }

    public void setBooleanWithFlag(String key, boolean value, boolean apply) {
        this.sdk.setBooleanWithFlag(key, value, apply);
    }

    public void setEnabled(boolean enabled) {
        this.sdk.setEnabled(enabled);
    }

    public int getIntWithDefault(String key, int defaultValue) {
        return this.sdk.getIntWithDefault(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return this.sdk.getLong(key, defaultValue);
    }

    public void clear() {
        this.sdk.clear();
    }

    public void setDefaultBoolean(String key, boolean value) {
        this.sdk.setDefaultBoolean(key, value);
    }

    public float getFloat(String key, float defaultValue) {
        return this.sdk.getFloat(key, defaultValue);
    }

    public void apply() {
        this.sdk.apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return this.sdk.getBoolean(key, defaultValue);
    }

    /**
     * Takes no caller default; getStringOr accepts one.
     */
    public String getString(String key) {
        return this.sdk.getString(key);
    }

    public String getStringOr(String key, String defaultValue) {
        return this.sdk.getStringOr(key, defaultValue);
    }

    public boolean contains(String key) {
        return this.sdk.contains(key);
    }
}
