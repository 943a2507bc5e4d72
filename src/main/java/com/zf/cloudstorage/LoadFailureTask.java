/*
 * GL-thread callback queued when snapshot loading throws, telling the delegate that the refresh of
 * the requested slot failed.
 */
package com.zf.cloudstorage;

class LoadFailureTask implements Runnable {
	final SnapshotLoader loader;
	
	LoadFailureTask(SnapshotLoader loader) {
		this.loader = loader;
	}
	
    @Override
    public void run() {
    	loader.storage.delegate.onRefreshed(loader.slot, false);
    }
	
}//LoadFailureTask
