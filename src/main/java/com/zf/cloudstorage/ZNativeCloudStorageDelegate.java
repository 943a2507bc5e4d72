/*
 * Delegate that forwards both callbacks to native code; the native merge may return null, which
 * the Google storage answers by keeping the cloud map.
 */
package com.zf.cloudstorage;

import java.util.Iterator;
import java.util.Map;

public class ZNativeCloudStorageDelegate implements CloudStorageDelegate {

	@Override
	public void onRefreshed(int slot, boolean success) {
		nativeOnRefreshed(slot, success);
	}

	@Override
	public Map<String, Object> resolveConflict(
			Iterator<Map.Entry<String, Object>> local,
			Iterator<Map.Entry<String, Object>> cloud) {
		return nativeResolveConflict(local, cloud);
	}
	
	private static native Map<String, Object> nativeResolveConflict(
			Iterator<Map.Entry<String, Object>> local,
			Iterator<Map.Entry<String, Object>> cloud);
	private static native void nativeOnRefreshed(int slot, boolean success);

}
