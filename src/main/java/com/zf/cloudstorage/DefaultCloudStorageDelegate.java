/*
 * Fallback delegate that ignores refresh notifications and resolves every conflict by taking the
 * cloud entries wholesale.
 */
package com.zf.cloudstorage;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DefaultCloudStorageDelegate implements CloudStorageDelegate {

	public DefaultCloudStorageDelegate() {
	}

	@Override
	public void onRefreshed(int slot, boolean success) {
	}

	@Override
	public Map<String, Object> resolveConflict(
			Iterator<Map.Entry<String, Object>> local,
			Iterator<Map.Entry<String, Object>> cloud) {
		
		// A null cloud iterator leaves this map empty, so the result is never null and local
		// entries are always dropped.
		Map<String, Object> map = new TreeMap<String, Object>();
		while(cloud != null && cloud.hasNext()) {
			Map.Entry<String, Object> e = cloud.next(); 
			map.put(e.getKey(), e.getValue());
		}
		return map;
	}
}
