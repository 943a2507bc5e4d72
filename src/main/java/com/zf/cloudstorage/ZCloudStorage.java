/*
 * Base for slot-based cloud saves with two slots, progress and purchases, each a string-keyed map.
 * backup queues a write on the executor after stamping a marker entry; restore reads through
 * readFromSlot and accepts only maps that carry that marker; flush polls until queued work is
 * done. Subclasses supply the storage; the defaults here report nothing stored, unavailable, and
 * writes failing.
 */
package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

import logging.Logger;
import utils.ThreadPools;

abstract public class ZCloudStorage implements CloudFlushable{
	
	public static final int SLOT_PROGRESS = 0;
	public static final int SLOT_PURCHASES = 1;

	public static final int SLOTS = 2;

	private static final String TAG = "ZCloudStorage"; 
	
	
	protected final GLSurfaceView view;
	
	/**
	 * Never null after setDelegate; a null argument is replaced by DefaultCloudStorageDelegate.
	 */
	protected CloudStorageDelegate delegate;
	
	protected ThreadPoolExecutor exe = ThreadPools.createExecutor(1, 59);
	
	public ZCloudStorage(GLSurfaceView view, CloudStorageDelegate delegate) {
		this.view = view;
		setDelegate(delegate);
	}
	
	public void setDelegate(CloudStorageDelegate delegate) {
		this.delegate = delegate;
		if(null==delegate) {
			this.delegate = new DefaultCloudStorageDelegate();
		}
	}
	protected Map<String, Object> readFromSlot(int slot) {
		return null;
	}
	protected boolean writeToSlot(int slot, Map<String, Object> map) {
		return false;
	}
	public boolean isAvailable() {
		return false;
	}
	public String getMetaData() {
		return null;
	}
	public Iterator<Map.Entry<String, Object>> restore(int slot) {
		Logger.d(TAG, "Restore called " + slot);
		Map<String, Object> map = readFromSlot(slot);
		if(null==map) return null;
		// Copying keeps the marker removal below from altering the map readFromSlot returned.
		map = new HashMap<String, Object>(map);
		
		// only data written by backup carries the marker entry
		if(!map.containsKey("CUTTHEROPE2") ||
		   !map.get("CUTTHEROPE2").equals("ZhYgv3XDPkFgIyco7QNG4Yy52X847OYF7zrT1AaMDvVV7VFzw735vwJOBwHAXpga")) {
			Logger.d(TAG, "Restore broken " + slot);
		    return null;
		}
		Logger.d(TAG, "Restore done " + slot);

		map.remove("CUTTHEROPE2");
		
		return map.entrySet().iterator();
	}
	/**
	 * The caller's map is changed on the executor thread by adding the marker, so it should not be
	 * modified after being handed over.
	 */
	public void backup(final Map<String, Object> map, final int slot) {
		Logger.d(TAG, "Backup called " + slot);
		exe.execute(new Runnable() {
			@Override
			public void run() {
				Logger.d(TAG, "Real backup called" + slot);
				map.put("CUTTHEROPE2", "ZhYgv3XDPkFgIyco7QNG4Yy52X847OYF7zrT1AaMDvVV7VFzw735vwJOBwHAXpga");
				Logger.d(TAG, writeToSlot(slot, map)?
						"Backup done "+slot:
						"Backup failed "+slot);
			}
		});
	}
	public abstract void refresh(int slot);
	public void setup() {}
	public void resetCloudData() {
		Map<String, Object> map = new TreeMap<String, Object>();
		backup(map, ZCloudStorage.SLOT_PROGRESS);
		backup(map, ZCloudStorage.SLOT_PURCHASES);
	}

	@Override
	public void flush() {
		try {
			// Polls every 500 ms until completed tasks equal submitted tasks; an interrupt ends
			// the wait early.
			while(exe.getTaskCount() != exe.getCompletedTaskCount()) {
				Thread.sleep(500);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public CloudStorageDelegate getDelegate() {
		return delegate;
	}
}
