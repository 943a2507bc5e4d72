/*
 * GL-thread callback that installs the loaded maps into the storage cache for every slot,
 * replacing even those not requested, then reports the refresh outcome for the requested slot.
 */
package com.zf.cloudstorage;

import java.util.List;
import java.util.Map;

class LoadSuccessTask implements Runnable {
	final List<Map<String, Object>> maps;
	final boolean success;
	final SnapshotLoader loader;
	
	LoadSuccessTask(SnapshotLoader loader, 
					List<Map<String, Object>> maps, 
					boolean success) {
		this.loader = loader;
		this.maps = maps;
		this.success = success;
	}
	
    @Override
    public void run() {
    	for(int i=0;i<ZCloudStorage.SLOTS;++i) {
    		loader.storage.snapshots.set(i, maps.get(i));
    	}

    	loader.storage.delegate.onRefreshed(loader.slot, success);
    }
    
}//LoadSuccessTask
