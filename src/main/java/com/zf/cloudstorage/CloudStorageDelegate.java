/*
 * Callback contract storage uses to report refresh outcomes and to merge conflicting local and
 * cloud save maps.
 */
package com.zf.cloudstorage;

import java.util.Iterator;
import java.util.Map;

public interface CloudStorageDelegate {
	void onRefreshed(int slot, boolean success);
	Map<String, Object> resolveConflict(Iterator<Map.Entry<String, Object>> local,
			Iterator<Map.Entry<String, Object>> cloud);

}
