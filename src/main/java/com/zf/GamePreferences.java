/*
 * Keeps unwritten changes in a map in front of one SharedPreferences file. Reads look in the map
 * first, so a pending value wins over the stored one, and apply or flush drain the whole map into
 * one editor. Every method that touches the map holds the instance lock.
 */
package com.zf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's preferences over the SharedPreferences of one name. A change waits, readable at once,
 * until apply() (asynchronous) or flush() (synchronous) writes it, unless its setter's last flag
 * asks to write it through at once. While disabled, the setters change nothing.
 */
public class GamePreferences {
	/** The instance built last. */
	public static GamePreferences instance;

	private final SharedPreferences prefs;
	/**
	 * Holds boxed Integer, Long, Float, Boolean or String values by key; a later set of the same
	 * key replaces the earlier one.
	 */
	private final HashMap<String, Object> pending = new HashMap<String, Object>();
	private boolean enabled = true;

	public GamePreferences(Activity activity, String name) {
		prefs = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
		instance = this;
	}

	private synchronized void set(String key, Object value, boolean now) {
		if (!enabled)
			return;
		if (now) {
			// Dropping the queued value first stops a later apply from overwriting this write with
			// an older one.
			pending.remove(key);
			SharedPreferences.Editor editor = prefs.edit();
			put(editor, key, value);
			editor.apply();
		} else {
			pending.put(key, value);
		}
	}

	/**
	 * Chooses the editor method by runtime type; anything else, including null, goes to putString,
	 * so a non-String object throws ClassCastException.
	 */
	private static void put(SharedPreferences.Editor editor, String key, Object value) {
		if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else if (value instanceof Float)
			editor.putFloat(key, (Float) value);
		else if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
	}

	/**
	 * Copies all pending changes into a fresh editor and empties the map under the lock; the
	 * caller applies or commits that editor afterwards.
	 */
	private synchronized SharedPreferences.Editor takePending() {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, Object> change : pending.entrySet())
			put(editor, change.getKey(), change.getValue());
		pending.clear();
		return editor;
	}

	private synchronized Object get(String key, Object defaultValue) {
		if (pending.containsKey(key))
			return pending.get(key);
		// One getAll lookup serves every type; the typed getters cast the result, so asking for a
		// key stored as another type throws ClassCastException.
		Object value = prefs.getAll().get(key);
		return value != null ? value : defaultValue;
	}

	public void apply() {
		takePending().apply();
	}

	public void flush() {
		takePending().commit();
	}

	public synchronized void clear() {
		// Works even while disabled, and drops queued changes too, so none of them reappear after
		// the file is wiped.
		pending.clear();
		prefs.edit().clear().apply();
	}

	public synchronized boolean contains(String key) {
		return pending.containsKey(key) || prefs.contains(key);
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setInt(String key, int value, boolean now) {
		set(key, value, now);
	}

	public void setLong(String key, long value, boolean now) {
		set(key, value, now);
	}

	public void setFloat(String key, float value, boolean now) {
		set(key, value, now);
	}

	public void setString(String key, String value, boolean now) {
		set(key, value, now);
	}

	public void setBoolean(String key, boolean value) {
		set(key, value, false);
	}

	public void setBooleanWithFlag(String key, boolean value, boolean now) {
		set(key, value, now);
	}

	public synchronized void setDefaultBoolean(String key, boolean value) {
		// Queues the default only when the key is neither pending nor stored; calling contains
		// re-enters the same lock.
		if (!contains(key))
			set(key, value, false);
	}

	public int getInt(String key) {
		return getIntWithDefault(key, 0);
	}

	public int getIntWithDefault(String key, int defaultValue) {
		return (Integer) get(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return (Long) get(key, defaultValue);
	}

	public float getFloat(String key, float defaultValue) {
		return (Float) get(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return (Boolean) get(key, defaultValue);
	}

	public String getString(String key) {
		return getStringOr(key, "");
	}

	public String getStringOr(String key, String defaultValue) {
		return (String) get(key, defaultValue);
	}
}
