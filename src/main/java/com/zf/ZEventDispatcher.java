/*
 * Holds one pending event id in a static field shared by all instances. addEvent overwrites it,
 * and getNextEvent returns it and optionally resets it to 0, so only the latest id is kept.
 */
package com.zf;

import android.content.Context;

import logging.Logger;

public class ZEventDispatcher {

	private Context context;
	private static int event;

	public ZEventDispatcher(Context context) {
		this.context = context;
	}

	public void addEvent(int id) {
		event = id;
		Logger.log("Event Dispatcher", "event added: " + id);
	}

	public void clearEvent() {
		Logger.log("Event Dispatcher", "event cleared");
		event = 0;
	}

	public int getNextEvent(boolean clear) {
		int id = event;
		Logger.log("Event Dispatcher", "event id read: " + id);
		if (clear) {
			clearEvent();
		}
		return id;
	}
}
