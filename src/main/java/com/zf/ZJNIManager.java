package com.zf;

import java.util.HashMap;

/**
 * The services the engine reaches through JNI, by key.
 */
public class ZJNIManager {
	private final HashMap<String, Object> objects = new HashMap<String, Object>();

	public synchronized void put(String key, Object object) {
		objects.put(key, object);
	}

	public synchronized Object get(String key) {
		return objects.get(key);
	}
}
